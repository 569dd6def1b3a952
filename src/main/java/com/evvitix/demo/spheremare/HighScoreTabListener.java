package com.evvitix.demo.spheremare;

import android.content.DialogInterface;

/**
 * The tab switcher listener for the high scores screen
 * 
 *
 */
final class HighScoreTabListener implements DialogInterface.OnClickListener {
	
	HighScoreTabListener(HighScore highScore) {
		this.highScore = highScore;
	}
	
	private HighScore highScore;

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		highScore.tabHost.setCurrentTab(0);
	}
}
