/*
 * Handles the confirmation dialog's buttons. A positive click sends a view message and submits the
 * score. A negative click sets the game thread's state and calls GameThread.unloadAll.
 */
package com.evvitix.demo.spheremare;

import android.content.DialogInterface;

final class ConfirmDialogListener implements DialogInterface.OnClickListener {
  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // A neutral click does nothing.
    switch(which) {
      case DialogInterface.BUTTON_POSITIVE:
        GameView.sendMessage(4, 9);
        GameThread.submitScore();
        break;
      case DialogInterface.BUTTON_NEGATIVE:
        // The state is set before unloading, so the thread holds the new state when unloadAll
        // runs.
        GameView.gameThread.setState(2);
        GameThread.unloadAll();
    }
  }
}
