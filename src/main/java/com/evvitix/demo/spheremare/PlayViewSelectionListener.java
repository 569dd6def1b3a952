/*
 * Reacts to the game-mode spinner on the play screen: the selected position is stored as
 * GameThread.gameMode and decides which of four buttons are shown, hidden or kept invisible.
 */
package com.evvitix.demo.spheremare;

import android.view.View;
import android.widget.AdapterView;

/**
 * The listener for selection on the Play View
 * 
 *
 */
final class PlayViewSelectionListener implements AdapterView.OnItemSelectedListener {

	PlayViewSelectionListener(PlayView playView) {
		this.playView = playView;
	}

	private PlayView playView;
	
	@Override
	public final void onItemSelected(AdapterView adapter, View v, int position, long id) {
		
		GameThread.gameMode = position;
		
		// Position 2 shows only the awards button: play and free-play are GONE and continue is
		// INVISIBLE.
		if(position == 2) {
			playView.findViewById(R.id.playbutton).setVisibility(View.GONE);
			playView.findViewById(R.id.freeplaybutton).setVisibility(View.GONE);
			playView.findViewById(R.id.awardsbutton).setVisibility(View.VISIBLE);
			playView.findViewById(R.id.continue_game).setVisibility(View.INVISIBLE);
		}
		else if(position == 1) {
			playView.findViewById(R.id.playbutton).setVisibility(View.VISIBLE);
			playView.findViewById(R.id.awardsbutton).setVisibility(View.GONE);
			playView.findViewById(R.id.freeplaybutton).setVisibility(View.VISIBLE);
			playView.findViewById(R.id.continue_game).setVisibility(View.INVISIBLE);
		}
		else {
			// Position 0, and any other value, shows only the play button, plus continue when
			// GameData reports a save.
			playView.findViewById(R.id.playbutton).setVisibility(View.VISIBLE);
			playView.findViewById(R.id.awardsbutton).setVisibility(View.GONE);
			playView.findViewById(R.id.freeplaybutton).setVisibility(View.GONE);
			// INVISIBLE rather than GONE keeps the continue button's space in the layout, so the
			// other buttons don't shift when it appears.
			int visibility = (GameData.hasSave()) ? View.VISIBLE : View.INVISIBLE;
			playView.findViewById(R.id.continue_game).setVisibility(visibility);
		}
	}

	@Override
	public final void onNothingSelected(AdapterView adapter) { }
}
