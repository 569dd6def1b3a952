/*
 * Any dialog button, whichever was pressed, clears SphereGame.finished and plays sound 3.
 */
package com.evvitix.demo.spheremare;

import android.content.DialogInterface;

final class NewGameListener implements DialogInterface.OnClickListener{

	@Override
	public final void onClick(DialogInterface dialog, int id) {
		SphereGame.finished = false;
		SphereGame.playSound(3);
	}
}
