package com.evvitix.demo.spheremare;

import android.content.DialogInterface;

/**
 * The cancel listener for global high scores wait dialog
 * 
 *
 */
final class HighScoreCancelListener implements DialogInterface.OnCancelListener {
	
	/**
	 * With no download task, cancelling the dialog triggers nothing else here.
	 */
	@Override
	public final void onCancel(DialogInterface dialog) {

		// cancel the download task if the user aborts
		if(HighScore.scoreLoader != null) {
			HighScore.scoreLoader.cancel(true);
		}
	}
}
