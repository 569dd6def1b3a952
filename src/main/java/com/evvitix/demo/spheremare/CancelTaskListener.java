/*
 * When the dialog is cancelled and a score task exists, cancels that task with interruption
 * allowed, sets state 2 and calls unloadAll.
 */
package com.evvitix.demo.spheremare;

import android.content.DialogInterface;

final class CancelTaskListener implements DialogInterface.OnCancelListener {
	@Override
	public final void onCancel(DialogInterface dialog) {
		if (GameThread.scoreTask != null) {
			GameThread.scoreTask.cancel(true);
			GameView.gameThread.setState(2);
			GameThread.unloadAll();
		}
	}
}
