/*
 * Ties a retry dialog to one HighScore object: that instance shows the waiting dialog, while the
 * upload goes through the static HighScore.uploadScore with values read from GameData.
 */
package com.evvitix.demo.spheremare;

import android.content.DialogInterface;

/**
 * The listener for the upload retry dialog
 * 
 *
 */
final class HighScoreUploadRetryListener implements DialogInterface.OnClickListener {
	
	HighScoreUploadRetryListener(HighScore highScore) {
		this.highScore = highScore;
	}
	
	/**
	 * The only per-instance state; the upload call does not use it.
	 */
	private HighScore highScore;

	/**
	 * The pressed button is not checked, so any button routed here shows the wait dialog, then
	 * uploads the current difficulty's best score again.
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		
		// show the wait dialog
		highScore.showLoadingDialog();
		
		// retry the upload
		HighScore.uploadScore(GameData.getHighScore(HighScore.scoreType), GameData.getHighScoreName(HighScore.scoreType));
	}
}
