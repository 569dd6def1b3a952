package com.evvitix.demo.spheremare;

import android.content.DialogInterface;

/**
 * Handles the confirming click of a dialog. In time attack mode it passes
 * the current game's state to the GameData class' save method.
 */
final class SaveOnConfirmListener implements DialogInterface.OnClickListener
{
	/**
	 * Saves the current game's state into a list of primitives and sets the
	 * game's state. 
	 */
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Only time attack writes a save. The stored score and coins are the running totals minus
		// levelScore and levelCoins.
		if (GameThread.timeAttack)
		{
			GameData.saveGame(
				GameThread.stage,
				GameThread.phase,
				GameThread.board.getLives(),
				GameThread.score - GameThread.levelScore,
				GameThread.coins - GameThread.levelCoins,
				GameThread.board.cannons[0].getStage(),
				GameThread.board.cannons[1].getStage(),
				GameThread.board.cannons[2].getStage(),
				GameThread.board.fastMode,
				GameThread.board.quickSwitch,
				GameThread.difficulty,
				GameThread.hardMode);
		}
		
		// Both modes end by switching the view to state 2 and notifying the game thread.
		GameView.gameThread.setState(2);
		GameThread.unloadAll();
	}
}
