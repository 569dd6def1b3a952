package com.evvitix.demo.spheremare;

import android.os.Handler;
import android.os.Message;

/**
 * The response handler for the high scores screen
 * 
 *
 */
final class HighScoreResponseHandler extends Handler {

	HighScoreResponseHandler(HighScore highScore) {
		this.highScore = highScore;
	}

	private HighScore highScore;
	
	/* (non-Javadoc)
	 * @see android.os.Handler#handleMessage(android.os.Message)
	 */
	@Override
	public final void handleMessage(Message message) {

		String response = message.getData().getString("response");

		// A null or empty response is dropped and the wait dialog stays open; only a non-empty
		// response is handled and dismisses it.
		if(response != null && !response.equals("")) {

			HighScore.showGlobalScores(highScore, response);

			// dismiss the wait dialog
			if(HighScore.loadingDialog != null) {
				HighScore.loadingDialog.dismiss();
			}
		}
	}
}
