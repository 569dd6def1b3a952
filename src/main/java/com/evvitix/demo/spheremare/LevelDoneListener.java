/*
 * Decides where play goes once its dialog is answered: in time attack by stage and phase,
 * otherwise back to state 3 with the title music, followed by unloadAll.
 */
package com.evvitix.demo.spheremare;

import android.content.DialogInterface;

final class LevelDoneListener implements DialogInterface.OnClickListener{

	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
        // Time attack picks a state from stage and phase. Phase 3 gives state 19 on stage 1,
        // message (4, 10) on stages other than 2, and state 6 otherwise.
        if(GameThread.timeAttack){
			if(GameThread.stage == 1 && GameThread.phase == 3){
				GameView.gameThread.setState(19);
			}
			else if(GameThread.stage != 2 && GameThread.phase == 3){
				// Stage 1 with phase 3 never reaches here, because the first branch takes it.
				GameView.sendMessage(4, 10);
			}
			else{
				GameView.gameThread.setState(6);
			}
		}
		else{
			// Music is stopped before both resumes, then the view is messaged and state 3 applied.
			GameThread.stopMusic();
			GameThread.playTitleMusic();
			GameThread.resumeMusic();
			GameView.sendMessage(6, 0);
			GameView.sendMessage(2, 1);
			GameView.gameThread.setState(3);
			GameThread.unloadAll();
		}
	}
}
