package com.evvitix.demo.spheremare;

import android.content.DialogInterface;

// Button alerts
final class PromptDialogListener implements DialogInterface.OnClickListener{
	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
        // Positive shows wait dialog 9 (message (4, 9)) and sends the score. Negative switches to
        // state 2 like MenuListener. Other buttons do nothing.
        if(whichButton == DialogInterface.BUTTON_POSITIVE){
			GameView.sendMessage(4, 9);
        	GameThread.submitScore();
        } else if(whichButton == DialogInterface.BUTTON_NEGATIVE){
			GameView.gameThread.setState(2);
			GameThread.unloadAll();
        }
	}
}
