/*
 * Clears GameThread.isPaused on any click of the dialog it is attached to, whichever button was
 * pressed.
 */
package com.evvitix.demo.spheremare;

import android.content.DialogInterface;

final class ResumeListener implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Only clears the pause flag. No other game state changes.
        GameThread.isPaused = false;
    }
}
