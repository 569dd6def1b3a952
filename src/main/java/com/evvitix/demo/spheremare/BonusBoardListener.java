/*
 * Stores the spinner's position in the static PlayView.bonusSelection; when nothing is selected,
 * the last stored value stays, so readers still see the previous choice.
 */
package com.evvitix.demo.spheremare;

import android.view.View;
import android.widget.AdapterView;

/**
 * The listener for the bonus board selection box
 * 
 *
 */
final class BonusBoardListener implements AdapterView.OnItemSelectedListener {

	@Override
	public final void onItemSelected(AdapterView adapter, View v, int position, long id) {

		// Only records the position; nothing else changes on selection.
		PlayView.bonusSelection = position;
	}

	@Override
	public final void onNothingSelected(AdapterView adapter) { }
}
