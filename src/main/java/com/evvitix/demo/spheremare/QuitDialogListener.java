package com.evvitix.demo.spheremare;

import android.content.DialogInterface;

final class QuitDialogListener implements DialogInterface.OnClickListener {
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Positive sends the score. Any other button stops and releases the music and returns to
		// state 2.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			GameView.sendMessage(4, 9);
			GameThread.submitScore();
		} else {
			GameThread.stopMusic();
			GameThread.releaseMusic();
			GameView.gameThread.setState(2);
			GameThread.unloadAll();
		}
	}
}
