/*
 * Checks a cold start of SphereActivity with media prepared and a 480x320 drawing surface. The
 * game must reach state 1, and a tap in the middle of the surface moves it on. Once it is in state
 * 2 with the menu view built, the menu must hold six entries and the latest dialog must be showing
 * with the title of a given string resource.
 */
package com.evvitix.demo.spheremare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.LinearLayout;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @After
    public void tearDown() throws InterruptedException {
        Device.stop();
    }

    /** Launch: logo and title fades, then the main menu with its six entries and the first-run hint. */
    @Test
    public void launchReachesMainMenuWithFirstRunHint() throws InterruptedException {
        Device.prepareMedia();
        SphereActivity activity = Robolectric.buildActivity(SphereActivity.class).setup().get();
        GameView view = Device.startSurface(activity, 480, 320);
        // Up to 10000 ms of game time is allowed for state 1 and 30000 for the menu, since the
        // fades run in between.
        assertTrue(Device.runUntil(() -> GameThread.getGameState() == 1, 10000));
        Device.tap(view, 240, 160);

        assertTrue(Device.runUntil(() -> GameThread.getGameState() == 2 && GameView.menuView != null, 30000));
        LinearLayout entries = GameView.menuView.findViewById(R.id.layout);
        assertEquals(6, entries.getChildCount());
        Dialog hint = ShadowDialog.getLatestDialog();
        assertTrue(hint != null && hint.isShowing());
        assertEquals(activity.getString(2131230776), shadowOf((AlertDialog) hint).getTitle().toString());
    }
}
