/*
 * Tests the settings screen opened from the menu. The check boxes flip GameThread flags and the
 * "settings" preferences. Each key-binding button opens a waiting dialog that takes the next key
 * pressed. press clicks a binding button and sends key-down events straight to the dialog that
 * click opened, and returns that dialog so the test can see whether it closed.
 */
package com.evvitix.demo.spheremare;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.KeyEvent;
import android.widget.Button;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @After
    public void tearDown() throws InterruptedException {
        Device.stop();
    }

    private static Dialog press(Settings settings, int button, int... keys) {
        settings.findViewById(button).performClick();
        // The dialog the click just opened; the keys go to it directly, not through the activity.
        Dialog wait = ShadowDialog.getLatestDialog();
        for (int key : keys) {
            // Only key-down events are sent.
            wait.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
        return wait;
    }

    /** Settings: check boxes and key bindings, with the refusal of a key bound elsewhere or reserved, and Back
     *  keeping the old one. */
    @Test
    public void settingsKeepChoicesAndRebindKeys() throws InterruptedException {
        SphereActivity game = Device.toMenu();
        Settings settings = Device.openFromMenu(game, R.id.settings, Settings.class);
        // Each box is clicked once from its default. The assertions show that music, sound and
        // vibration start on and reduced mode starts off.
        for (int box : new int[] {R.id.music_box, R.id.sound_box, R.id.vibrate_box, R.id.lk_box}) {
            settings.findViewById(box).performClick();
        }
        assertFalse(GameThread.musicOn || GameThread.soundOn || GameThread.vibrateOn);
        assertFalse(game.getSharedPreferences("settings", 0).getBoolean("music", true));
        assertTrue(GameData.isReducedMode());

        Button drop = settings.findViewById(R.id.key2);
        assertEquals("W", drop.getText().toString());
        assertEquals("9", ((Button) settings.findViewById(R.id.key_brake)).getText().toString());
        // Both keys are refused: the dialog stays open and the button still reads W.
        Dialog wait = press(settings, R.id.key2, KeyEvent.KEYCODE_S, KeyEvent.KEYCODE_VOLUME_UP);
        assertTrue(wait.isShowing());
        assertEquals("W", drop.getText().toString());
        // An accepted key closes the dialog. It updates the label, GameThread.keyDrop and binding
        // 4 together, and leaves binding 5 as it was.
        wait.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_X));
        assertFalse(wait.isShowing());
        assertEquals("X", drop.getText().toString());
        assertEquals(KeyEvent.KEYCODE_X, GameThread.keyDrop);
        assertEquals(KeyEvent.KEYCODE_X, GameData.getKeyBinding(4));
        assertEquals(KeyEvent.KEYCODE_Z, GameData.getKeyBinding(5));
        // Back closes the dialog without rebinding, so binding 1 keeps ENTER.
        assertFalse(press(settings, R.id.key_left, KeyEvent.KEYCODE_BACK).isShowing());
        assertEquals(KeyEvent.KEYCODE_ENTER, GameData.getKeyBinding(1));

        // The gyro button switches the key scheme to 1.
        settings.findViewById(R.id.gyro).performClick();
        assertEquals(1, GameData.getKeyScheme());
        settings.findViewById(R.id.about_button).performClick();
        assertEquals(settings.getString(R.string.about_title),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        // Reset finishes the settings activity.
        settings.findViewById(R.id.reset).performClick();
        assertTrue(settings.isFinishing());
    }
}
