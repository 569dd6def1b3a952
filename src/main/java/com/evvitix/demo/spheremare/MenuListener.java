/*
 * Any dialog button switches the game thread to state 2, then calls GameThread.unloadAll.
 */
package com.evvitix.demo.spheremare;

import android.content.DialogInterface;

// Button alerts
final class MenuListener implements DialogInterface.OnClickListener{
	@Override
	public final void onClick(DialogInterface dialog, int id) {
			GameView.gameThread.setState(2);
			GameThread.unloadAll();
	}
}
