package com.evvitix.demo.spheremare;

import android.content.DialogInterface;

final class ExitConfirmListener implements DialogInterface.OnClickListener{

	@Override
	public final void onClick(DialogInterface dialog, int button) {
		// Negative reopens the exit prompt. Every other button finishes the game.
		if(button == DialogInterface.BUTTON_NEGATIVE){
			//Open Exit Prompt
            SphereGame.showExitPrompt();
        }
		else{
			SphereGame.finishGame();
		}
	}
}
