/*
 * Routes clicks to game states through GameView.gameThread; the negative branch reads
 * GameThread.state before any change, so it sees the state that was current when the button was
 * pressed.
 */
package com.evvitix.demo.spheremare;

import android.content.DialogInterface;

final class StorePromptListener implements DialogInterface.OnClickListener {
  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // Positive moves to state 9. Negative moves to 8 when the current state is 14, otherwise to 6.
    switch(which) {
      // Any other button value falls through the switch without a state change.
      case DialogInterface.BUTTON_POSITIVE:
        GameView.gameThread.setState(9);
        break;
      case DialogInterface.BUTTON_NEGATIVE:
        if (GameThread.state == 14) {
          GameThread.reloadAssets();
          GameView.gameThread.setState(8);
        } else {
          GameView.gameThread.setState(6);
        }
        break;
    }
    // The bonus board is unloaded after any button, including a neutral one.
    if (GameThread.bonusBoard != null) {
      GameThread.bonusBoard.unload();
      GameThread.clearBonusBoard();
    }
  }
}
