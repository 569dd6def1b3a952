package com.evvitix.demo.spheremare;

import android.content.DialogInterface;

final class ConfirmDialogListener implements DialogInterface.OnClickListener {
  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE. A neutral click does
    // nothing.
    switch(which) {
      case -1:
        GameView.sendMessage(4, 9);
        GameThread.submitScore();
        break;
      case -2:
        GameView.gameThread.setState(2);
        GameThread.unloadAll();
    }
  }
}
