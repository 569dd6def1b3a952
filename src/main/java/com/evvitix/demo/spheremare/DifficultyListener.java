/*
 * Records the difficulty chosen in a menu spinner: the selected position becomes
 * GameThread.difficulty and is also saved as "diff" in the private "settings" preferences.
 */
package com.evvitix.demo.spheremare;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

/**
 * The listener for selecting new difficulties in the menu
 * 
 *
 */
final class DifficultyListener implements AdapterView.OnItemSelectedListener {
	
	@Override
	public final void onItemSelected(AdapterView adapter, View v, int position, long id) {
	
		GameThread.difficulty = position;
		
		Context context = SphereActivity.getInstance().getApplicationContext();
		SharedPreferences flagsFile = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		// commit() writes to storage synchronously on the calling thread, and its success result
		// is ignored.
		flagsFile.edit().putInt("diff", position).commit();
	}

	@Override
	public final void onNothingSelected(AdapterView adapter) { }
}
