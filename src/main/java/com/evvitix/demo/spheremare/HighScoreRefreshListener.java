package com.evvitix.demo.spheremare;

import android.content.DialogInterface;

/**
 * The listener for the global high score refresh dialog
 * 
 *
 */
final class HighScoreRefreshListener implements DialogInterface.OnClickListener {
	
	HighScoreRefreshListener(HighScore highScore) {
		this.highScore = highScore;
	}
	
	private HighScore highScore;

	/**
	 * Any button routed here starts a new global refresh, whichever button was pressed.
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		highScore.fetchRemoteScores();
	}
}
