/*
 * Any dialog button marks the game finished, then posts message (4, 10) to GameView.
 */
package com.evvitix.demo.spheremare;

import android.content.DialogInterface;

final class ContinueGameListener implements DialogInterface.OnClickListener{
	
	@Override
	public final void onClick(DialogInterface dialog, int id) {
			SphereGame.finished = true;
			GameView.sendMessage(4, 10);
	}
}
