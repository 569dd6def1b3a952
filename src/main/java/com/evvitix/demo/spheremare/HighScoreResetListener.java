package com.evvitix.demo.spheremare;

import android.content.DialogInterface;

/**
 * The listener for the reset high scores dialog
 * 
 *
 */
final class HighScoreResetListener implements DialogInterface.OnClickListener {
	
	HighScoreResetListener(HighScore highScore) {
		this.highScore = highScore;
	}
	
	private HighScore highScore;

	/**
	 * The pressed button is not checked, so any button routed here resets, then the display shows
	 * the current difficulty's scores.
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		
		// reset the scores
		highScore.resetScores();
		
		// update display
		HighScore.displayHighScore(GameData.getHighScore(HighScore.difficulty), GameData.getHighScoreName(HighScore.difficulty));
	}
}
