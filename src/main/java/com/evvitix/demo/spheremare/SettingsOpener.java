/*
 * Dialog click handler that opens the Settings activity, building the intent from SphereActivity's
 * application context.
 */
package com.evvitix.demo.spheremare;

import android.content.DialogInterface;
import android.content.Intent;

final class SettingsOpener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(SphereActivity.getInstance().getApplicationContext(), Settings.class);
        SphereActivity.getInstance().startActivity(intent);
    }
}
