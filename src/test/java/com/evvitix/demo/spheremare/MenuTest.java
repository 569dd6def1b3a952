/*
 * Exercises SphereActivity's main menu at a fixed 480x320 landscape size: key navigation and its
 * label, what each entry starts, and when the first-run hint dialog appears. Started activities
 * are read from the application's shadow and not launched, apart from About, which is built from
 * its intent to test its close button. The hint test keeps SharedPreferences between its steps and
 * goes through the play setup screen and back, which builds the menu again and decides whether the
 * hint shows.
 */
package com.evvitix.demo.spheremare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextSwitcher;
import android.widget.TextView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class MenuTest {
    @After
    public void tearDown() throws InterruptedException {
        Device.stop();
    }

    /** The next activity the game starts, once it starts one. */
    private static Intent started() throws InterruptedException {
        // A one-element array lets the lambda store the intent it polls for; if nothing starts
        // within 5000 ms of game time the test fails.
        Intent[] started = new Intent[1];
        assertTrue(Device.runUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 5000));
        return started[0];
    }

    private static Intent clickAndStart(View entry) throws InterruptedException {
        Device.click(entry);
        return started();
    }

    /** The main menu: focus moves with the keys and the text switcher names it, Back stays, every entry does its
     *  part. */
    @Test
    public void menuEntries() throws Exception {
        SphereActivity activity = Device.toMenu();
        // The first-run hint shows over the menu and is dismissed first, so the keys reach the
        // menu.
        View root = activity.getWindow().getDecorView();
        ((AlertDialog) Device.showing()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        View start = root.findViewById(R.id.start), hall = root.findViewById(R.id.hall);
        TextSwitcher label = root.findViewById(R.id.text);
        assertEquals("Start game", ((TextView) label.getCurrentView()).getText().toString());

        // DPAD_DOWN moves focus from start to hall; after 300 ms hall's animation keeps its end
        // state, start has one too, and the label names the new entry.
        Device.key(root, KeyEvent.KEYCODE_DPAD_DOWN);
        Device.runUntil(() -> false, 300);
        assertTrue(hall.hasFocus() && hall.getAnimation().getFillAfter() && start.getAnimation() != null);
        assertEquals("High scores", ((TextView) label.getCurrentView()).getText().toString());
        // Back on the main menu must leave the activity running and the menu in place.
        Device.key(root, KeyEvent.KEYCODE_BACK);
        Device.runUntil(() -> false, 300);
        assertFalse(activity.isFinishing());
        assertTrue(hall.isAttachedToWindow());

        // Each click must start an activity within 5000 ms; the intents are checked, not followed.
        assertEquals(HighScore.class.getName(), clickAndStart(hall).getComponent().getClassName());
        assertEquals(Settings.class.getName(), clickAndStart(root.findViewById(R.id.settings)).getComponent().getClassName());
        Intent rate = clickAndStart(root.findViewById(R.id.rate));
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // The rate entry views a market URI, which another app handles.
        assertEquals("market", rate.getData().getScheme());
        Intent about = clickAndStart(root.findViewById(R.id.about));
        // About is built from the started intent so its close button can be tested.
        About box = Robolectric.buildActivity(About.class, about).setup().get();
        Device.click(box.findViewById(R.id.about_close));
        assertTrue(Device.runUntil(box::isFinishing, 2000));

        Device.click(root.findViewById(R.id.quit));
        // Quit must finish SphereActivity itself.
        assertTrue(Device.runUntil(activity::isFinishing, 5000));
    }

    /** The first-run hint: shown on the first run, once, and again for a new versionCode; "yes" opens Settings. */
    @Test
    public void hintOncePerVersion() throws Exception {
        SphereActivity activity = Device.toMenu();
        View root = activity.getWindow().getDecorView();
        // A fresh run shows dialog 17 as soon as the menu is up.
        assertEquals(17, Device.dialogId(activity, Device.showing()));
        ((AlertDialog) Device.showing()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Settings.class.getName(), started().getComponent().getClassName());
        SharedPreferences prefs = activity.getSharedPreferences("settings", 0);
        // Once the hint is answered, the "settings" preferences hold the current versionCode under
        // "version".
        assertEquals(SphereActivity.versionCode, prefs.getInt("version", -1));

        // With the stored version matching, the rebuilt menu shows no dialog.
        viaPlaySetup(root);
        assertNull(Device.showing());
        prefs.edit().putInt("version", SphereActivity.versionCode + 1).commit(); // an older or newer build ran
        // With a stored version that differs, the rebuilt menu shows dialog 17 again.
        viaPlaySetup(root);
        assertEquals(17, Device.dialogId(activity, Device.showing()));
    }

    /** To the play setup screen and back, which builds the menu again. */
    private static void viaPlaySetup(View root) throws InterruptedException {
        Device.click(root.findViewById(R.id.start));
        // Each wait looks for a view that only the next screen has, for up to 5000 ms.
        assertTrue(Device.runUntil(() -> root.findViewById(R.id.go_back) != null, 5000));
        Device.click(root.findViewById(R.id.go_back));
        assertTrue(Device.runUntil(() -> root.findViewById(R.id.start) != null, 5000));
    }
}
