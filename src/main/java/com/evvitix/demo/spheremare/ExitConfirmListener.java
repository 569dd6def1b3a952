package com.evvitix.demo.spheremare;

import android.content.DialogInterface;

final class ExitConfirmListener implements DialogInterface.OnClickListener{

	@Override
	public final void onClick(DialogInterface dialog, int button) {
		// Negative ("proceed") plays another round. Every other button finishes the game.
		if(button == DialogInterface.BUTTON_NEGATIVE){
            SphereGame.resetGame();
        }
		else{
			SphereGame.endGame();
		}
	}
}
