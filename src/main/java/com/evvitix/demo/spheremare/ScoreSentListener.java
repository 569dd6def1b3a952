/*
 * Handles a dialog click through the static GameView.gameThread, which must already be set when
 * the click arrives, then calls GameThread's static unloadAll.
 */
package com.evvitix.demo.spheremare;

import android.content.DialogInterface;

final class ScoreSentListener implements DialogInterface.OnClickListener {
  /**
   * Ignores which button was pressed: every click sets state 2 and calls unloadAll.
   */
  @Override
  public final void onClick(DialogInterface dialog, int which) {
    GameView.gameThread.setState(2);
    GameThread.unloadAll();
  }
}
