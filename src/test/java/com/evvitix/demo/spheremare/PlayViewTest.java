/*
 * Tests the play setup screen on a small landscape screen. toPlay and again move from the menu to
 * that screen and count it as reached once the go_back button exists. select and click each act
 * and then pause 100 ms so the game can handle the input. backInMenu waits until the start button
 * is back and GameView.playView has been cleared. The tests check that the name and difficulty are
 * kept, that the character toggles set GameThread.hardMode, that modes 1 and 2 are refused until a
 * preference unlocks mode 2, and that Continue appears only with a save.
 */
package com.evvitix.demo.spheremare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class PlayViewTest {
    /**
     * Set by toPlay; every other helper assumes toPlay has already run.
     */
    private SphereActivity activity;
    /**
     * The window's decor view, so findViewById searches whichever screen is inflated at the
     * moment, menu or setup.
     */
    private View root;

    @After
    public void tearDown() throws InterruptedException {
        Device.stop();
    }

    /** The menu, its hint left with "no", then "start": the play setup screen. */
    private void toPlay() throws InterruptedException {
        activity = Device.toMenu();
        root = activity.getWindow().getDecorView();
        ((AlertDialog) Device.showing()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        again();
    }

    /** From the menu to the play setup screen. */
    private void again() throws InterruptedException {
        click(R.id.start);
        // go_back only exists on the setup screen, so its presence marks the arrival.
        assertTrue(Device.runUntil(() -> root.findViewById(R.id.go_back) != null, 5000));
    }

    private void select(int spinner, int position) throws InterruptedException {
        ((Spinner) root.findViewById(spinner)).setSelection(position);
        // The condition never holds: a fixed pause that lets the selection's listener run.
        Device.runUntil(() -> false, 100);
    }

    private void click(int id) throws InterruptedException {
        Device.click(root.findViewById(id));
        Device.runUntil(() -> false, 100);
    }

    private boolean backInMenu() throws InterruptedException {
        // Both must hold: the menu's start button is present and the setup view has been released.
        return Device.runUntil(() -> root.findViewById(R.id.start) != null && GameView.playView == null, 5000);
    }

    /** Play setup: the name and the difficulty are kept, the characters toggle, Back and "back" return. */
    @Test
    public void playSetup() throws Exception {
        toPlay();
        ((EditText) root.findViewById(R.id.name)).setText("Ada");
        select(R.id.diff, 2);
        // The difficulty is written to the "settings" preferences as soon as it is selected, not
        // only when play starts.
        assertEquals(2, activity.getSharedPreferences("settings", 0).getInt("diff", 0));
        // toggle_2 clears hardMode and toggle_1 sets it again.
        click(R.id.toggle_2);
        assertFalse(GameThread.hardMode);
        click(R.id.toggle_1);
        assertTrue(GameThread.hardMode);
        click(R.id.go_back);
        assertTrue(backInMenu());

        again();
        // Reopening the setup screen restores the typed name and the spinner position from before.
        assertEquals("Ada", ((EditText) root.findViewById(R.id.name)).getText().toString());
        assertEquals(2, ((Spinner) root.findViewById(R.id.diff)).getSelectedItemPosition());
        Device.key(root, KeyEvent.KEYCODE_BACK);
        assertTrue(backInMenu());
        // Back on the setup screen returns to the menu instead of closing the activity.
        assertFalse(activity.isFinishing());
    }

    /** Mode 1 is always refused with dialog 15, mode 2 until bonus board 0 is unlocked. */
    @Test
    public void modeRefusal() throws Exception {
        toPlay();
        for (int mode = 1; mode <= 2; mode++) {
            // Spinner positions 1 and 2 are the two refused modes; each pass must end back on the
            // setup screen.
            select(R.id.reward, mode);
            click(R.id.really_go);
            assertTrue(Device.runUntil(() -> Device.showing() != null, 2000));
            Dialog refusal = Device.showing();
            // Device.dialogId maps the showing dialog back to the id it was created with.
            assertEquals(15, Device.dialogId(activity, refusal));
            ((AlertDialog) refusal).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            assertTrue(Device.runUntil(() -> Device.showing() == null, 2000));
            assertNotNull(GameView.playView);
        }
        // commit() writes at once, so the reopened setup screen sees the unlock.
        activity.getSharedPreferences("ubl", 0).edit().putBoolean("blvl0", true).commit();
        click(R.id.go_back);
        assertTrue(backInMenu());
        again();
        select(R.id.reward, 2);
        click(R.id.really_go);
        // This time the setup view is released, and the game starts in mode 2 instead of showing a
        // refusal.
        assertTrue(Device.runUntil(() -> GameView.playView == null, 2000));
        assertEquals(2, GameThread.gameMode);
        assertTrue(Device.runUntil(() -> GameThread.getGameState() == 18, 30000)); // the board loaded
    }

    /** "Continue" shows only with a save, and only for time attack. */
    @Test
    public void continueNeedsSave() throws Exception {
        toPlay();
        // INVISIBLE, not GONE, so the button keeps its place in the layout.
        assertEquals(View.INVISIBLE, root.findViewById(R.id.continue_game).getVisibility());
        activity.getSharedPreferences("save", 0).edit().putBoolean("save0", true).commit();
        // Going back to the menu and reopening is what makes the screen read the save flag written
        // just above.
        Device.key(root, KeyEvent.KEYCODE_BACK);
        assertTrue(backInMenu());
        again();
        View resume = root.findViewById(R.id.continue_game);
        // With a save present, position 0 shows Continue and position 2 hides it again.
        select(R.id.reward, 0);
        assertEquals(View.VISIBLE, resume.getVisibility());
        select(R.id.reward, 2);
        assertEquals(View.INVISIBLE, resume.getVisibility());
    }
}
