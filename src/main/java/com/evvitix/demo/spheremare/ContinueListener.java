/*
 * Dialog click handler that restores full alpha through GameThread and sets the game thread to
 * state 4.
 */
package com.evvitix.demo.spheremare;

import android.content.DialogInterface;

final class ContinueListener implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        GameThread.setFullAlpha();
        GameView.getGameThread().setState(4);
    }

}
