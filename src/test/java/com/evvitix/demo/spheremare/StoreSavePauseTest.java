/*
 * Tests the store, saving and continuing, pause, the options menu and window events. Each test
 * opens the play setup screen at 480x320, starts a time-attack game through
 * Device.play(R.id.really_go), and then works on the game's static state in GameThread and
 * GameView. Blocks that write several values hold the game thread's monitor so the values change
 * together. openStore brings up dialog 10 and answers yes. shown reads a store view back as its
 * visibility, its picture's resource id or its text, so a single assertEquals can check any of the
 * three.
 */
package com.evvitix.demo.spheremare;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_NEUTRAL;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The store, save and continue, pause, the options menu and the device's events. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class StoreSavePauseTest {
    @After
    public void tearDown() throws InterruptedException {
        Device.stop();
    }

    /** Dialog 10 (as after the bonus board) with the given coins, and its "yes". */
    private static void openStore(int coins) throws InterruptedException {
        // Set before the dialog opens, so the store shows this amount.
        GameThread.coins = coins;
        // Device.answer runs the action, answers the dialog it brings up with the given button,
        // and returns that dialog. With 0 the tests keep the returned dialog and read or press it
        // themselves.
        Device.answer(() -> GameView.sendMessage(4, 10), BUTTON_POSITIVE);
        assertTrue(Device.runUntil(() -> GameView.storeView != null, 20000));
    }

    private static void click(int id) {
        GameView.storeView.findViewById(id).performClick();
    }

    /** What the store shows at a view: hidden, its picture or its text. */
    private static Object shown(int id) {
        View view = GameView.storeView.findViewById(id);
        // A hidden view gives a boxed Integer, so it compares equal to View.INVISIBLE. A visible
        // ImageView gives the resource its drawable was made from, and any other view must be a
        // TextView.
        return view.getVisibility() != View.VISIBLE ? (Object) view.getVisibility()
                : view instanceof ImageView ? shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId()
                : ((TextView) view).getText().toString();
    }

    /** The store shows cannons, pips, coins and lives, sells a life; "done" plays the next level. */
    @Test
    public void storeSellsALifeAndGoesOnToTheNextLevel() throws InterruptedException {
        Device.openPlayView(480, 320);
        Device.play(R.id.really_go);
        openStore(130);
        assertEquals(R.drawable.slot_cannon1, shown(R.id.cannon1_image));
        assertEquals(R.drawable.store_pip, shown(R.id.cannon1_pip1));
        assertEquals(R.drawable.slot_cannon2_off, shown(R.id.cannon2_image));
        // "Coins 130" and "x 3" are joined with a space, so one string checks both labels.
        assertEquals("Coins 130 x 3", shown(R.id.store_coins) + " " + shown(R.id.store_lives));
        click(R.id.buy_item4);
        // Buying a life: 130 - 100 = 30 coins, and the lives go from 3 to 4.
        assertEquals("Coins 30 x 4", shown(R.id.store_coins) + " " + shown(R.id.store_lives));
        Device.answer(() -> click(R.id.buy_cancel), BUTTON_NEUTRAL);
        // State 4 is the next level: phase 2 with the bought life and the remaining coins kept.
        assertTrue(Device.runUntil(() -> GameThread.getGameState() == 4, 20000));
        assertTrue(GameThread.assetsLoaded && GameView.storeView == null);
        assertEquals("2 4 30", GameThread.phase + " " + GameThread.getBoard().getLives() + " " + GameThread.coins);
    }

    /** Store rules: cannon levels cost 30, 50, 100, a life 100, an ability 50; short coins give dialog 11. */
    @Test
    public void storeCostsRefusalAndReopening() throws InterruptedException {
        SphereActivity activity = Device.openPlayView(480, 320).get();
        Device.play(R.id.really_go);
        openStore(370);
        SpherePlayer board = GameThread.getBoard();
        // Three purchases of cannon 2's level, at 30, 50 and 100: 370 → 340 → 290 → 190. After
        // that the button is hidden and the third pip is shown.
        for (int coins : new int[] {340, 290, 190}) {
            click(R.id.buy_item2);
            assertEquals(coins, GameThread.coins);
        }
        assertEquals(View.INVISIBLE, shown(R.id.buy_item2));
        assertEquals(R.drawable.store_pip, shown(R.id.cannon2_pip3));
        // Two abilities at 50 each and cannon 1's next level at 50: 190 - 150 = 40.
        click(R.id.buy_item5);
        click(R.id.buy_item6);
        click(R.id.buy_item1);
        assertEquals(40, GameThread.coins);
        assertTrue(board.fastMode && board.quickSwitch && board.getCannonStage(0) == 2 && board.getCannonStage(1) == 3);
        // The fast ability's row disappears once it is bought.
        assertEquals(View.INVISIBLE, shown(R.id.fast_row));
        // A life costs 100 and only 40 coins remain, so the refusal dialog is returned still open,
        // and coins and lives stay the same.
        AlertDialog refusal = Device.answer(() -> click(R.id.buy_item4), 0);
        assertEquals(activity.getString(2131230867), shadowOf(refusal).getTitle().toString());
        assertEquals("40 3", GameThread.coins + " " + board.getLives());

        Device.answer(() -> click(R.id.buy_cancel), BUTTON_NEUTRAL);
        assertTrue(Device.runUntil(() -> GameThread.getGameState() == 4, 20000));
        // Reopening with the same 40 coins shows the bought upgrades kept: the second pip, cannon
        // 2's hidden buy button and the hidden switch row.
        openStore(40);
        assertEquals(R.drawable.store_pip, shown(R.id.cannon1_pip2));
        assertEquals(View.INVISIBLE, shown(R.id.buy_item2));
        assertEquals(View.INVISIBLE, shown(R.id.switch_row));
    }

    /** Save and continue: Back in play, dialog 4's "yes" saves; PlayView's continue resumes every saved value. */
    @Test
    public void backSavesAndContinueResumesEveryValue() throws InterruptedException {
        SphereActivity activity = Device.openPlayView(480, 320).get();
        ((Spinner) GameView.playView.findViewById(R.id.diff)).setSelection(2);
        GameView.playView.findViewById(R.id.toggle_2).performClick();
        Device.play(R.id.really_go);
        // Holding the loop's monitor makes the loop see all these values in one tick.
        synchronized (GameView.getGameThread()) {
            SpherePlayer board = GameThread.getBoard();
            GameThread.stage = 2;
            GameThread.phase = 3;
            GameThread.score = 7000;
            GameThread.addScore(500); // this level's points and coins are not kept
            // The expected values below, 7000 and 60, show that the 500 points and 5 coins added
            // by addScore and addCoins are dropped.
            GameThread.coins = 60;
            GameThread.addCoins(5);
            board.setLives(4);
            board.upgradeCannon(0);
            board.upgradeCannon(0);
            board.upgradeCannon(1);
            board.upgradeCannon(1);
            board.setFastMode();
        }
        // Back during play opens the save dialog; its positive button saves and goes to the menu.
        Device.answer(() -> Device.key(activity, KeyEvent.KEYCODE_BACK), BUTTON_POSITIVE);
        assertTrue(Device.runUntil(() -> GameView.menuView != null, 20000));
        GameView.menuView.findViewById(R.id.start).performClick();
        assertTrue(Device.runUntil(() -> GameView.playView != null, 20000));
        Device.play(R.id.continue_game);

        SpherePlayer board = GameThread.getBoard();
        // Difficulty 2 comes from the spinner set before the game started.
        assertEquals("2 3 7000 60 4 2", GameThread.stage + " " + GameThread.phase + " " + GameThread.score + " "
                + GameThread.coins + " " + board.getLives() + " " + GameThread.difficulty);
        assertEquals("2 3 0", board.getCannonStage(0) + " " + board.getCannonStage(1) + " " + board.getCannonStage(2));
        // Fast mode was set and quick switch never was; toggle_2 cleared hardMode before the
        // start.
        assertTrue(board.fastMode && !board.quickSwitch && GameThread.timeAttack && !GameThread.hardMode);
    }

    /** Pause: 'P' shows dialog 3, the clock stands still until its button resumes play. */
    @Test
    public void pauseKeyHoldsTheClockUntilResumed() throws InterruptedException {
        SphereActivity activity = Device.openPlayView(480, 320).get();
        Device.play(R.id.really_go);
        // 0 leaves the pause dialog open, so the clock can be watched while it shows.
        AlertDialog pause = Device.answer(() -> Device.key(activity, KeyEvent.KEYCODE_P), 0);
        String time = GameThread.timeText;
        Device.runUntil(() -> false, 3000);
        // Three seconds pass and the clock text stays the same.
        assertTrue(GameThread.isPaused && time.equals(GameThread.timeText));
        pause.getButton(BUTTON_NEUTRAL).performClick();
        // After resuming, the clock text must change within 60 s.
        assertTrue(Device.runUntil(() -> !GameThread.timeText.equals(time), 60000));
        assertFalse(GameThread.isPaused);
    }

    /**
     * Opens the options menu again on each call and returns the menu the shadow holds.
     */
    private static Menu menu(SphereActivity activity) {
        activity.openOptionsMenu();
        return shadowOf(activity).getOptionsMenu();
    }

    /** The options menu in play: toggles kept in prefs, item 5 pauses, item 4 asks, item 6 switches cannons. */
    @Test
    public void optionsMenuInPlay() throws InterruptedException {
        SphereActivity activity = Device.openPlayView(480, 320).get();
        Device.play(R.id.really_go);
        Menu menu = menu(activity);
        // Item 6 stays hidden while only one cannon is available.
        assertFalse(menu.findItem(6).isVisible());
        // Items 1 to 3 turn off music, sound and vibration; the check below covers both the
        // preferences and the GameThread flags.
        for (int item = 1; item <= 3; item++) {
            menu.performIdentifierAction(item, 0);
        }
        SharedPreferences prefs = activity.getSharedPreferences("settings", 0);
        assertFalse(prefs.getBoolean("music", true) || prefs.getBoolean("sound", true) || prefs.getBoolean("vibra", true)
                || GameThread.musicOn || GameThread.soundOn || GameThread.vibrateOn);

        Device.answer(() -> menu(activity).performIdentifierAction(5, 0), BUTTON_NEUTRAL);
        assertTrue(GameThread.isPaused); // until the button's click is handled
        // Item 4 opens the quit dialog; its negative answer keeps the game running.
        AlertDialog quit = Device.answer(() -> menu(activity).performIdentifierAction(4, 0), BUTTON_NEGATIVE);
        assertEquals(activity.getString(2131230746), shadowOf(quit).getTitle().toString());
        assertFalse(GameThread.isPaused);

        SpherePlayer board = GameThread.getBoard();
        // With a second cannon, item 6 becomes visible; choosing it makes the fire key use cannon
        // 1.
        board.upgradeCannon(1);
        assertTrue(menu(activity).findItem(6).isVisible());
        menu(activity).performIdentifierAction(6, 0);
        // The fire key is pressed on each poll until cannon 1 reports that it is running.
        assertTrue(Device.runUntil(() -> {
            Device.key(activity, GameThread.keyFire);
            return board.cannons[1].isRunning();
        }, 60000));
        assertFalse(board.cannons[0].isRunning());
    }

    /** The device's events: window focus pauses play, visibility the music and ambient loop, a lost surface only
     *  pauses the loop; a keyboard swaps the touch bar. */
    @Test
    public void windowEventsAndKeyboard() throws Exception {
        ActivityController<SphereActivity> controller = Device.openPlayView(480, 320);
        Device.play(R.id.really_go);
        synchronized (GameView.getGameThread()) { // a rising-spheres bonus falls on the player
            // Kind 9 is spawned right at the player's position, so it is caught at once.
            GameThread.bonuses[0].spawn((int) GameThread.getBoard().posX, (int) GameThread.getBoard().posY, 9);
        }
        assertTrue(Device.runUntil(() -> Ball.rising, 30000));
        // Device.read reads a private static field of GameThread by name.
        MediaPlayer music = (MediaPlayer) Device.read(GameThread.class, "music");
        MediaPlayer ambient = ((MediaPlayer[]) Device.read(GameThread.class, "sounds"))[17];
        assertTrue(music.isPlaying() && ambient.isPlaying());
        View decor = controller.get().getWindow().getDecorView();
        // Losing focus and hiding the window pauses play and stops both players; the reverse steps
        // below restart them.
        controller.windowFocusChanged(false);
        decor.dispatchWindowVisibilityChanged(View.GONE);
        assertTrue(GameThread.isPaused && !music.isPlaying() && !ambient.isPlaying());
        decor.dispatchWindowVisibilityChanged(View.VISIBLE);
        controller.windowFocusChanged(true);
        assertTrue(!GameThread.isPaused && music.isPlaying() && ambient.isPlaying());

        // The surface lost as the loop locks it, then between the loop's check and
        // surfaceDestroyed's pause: the loop lives on and plays once the surface is back.
        GameThread loop = GameView.getGameThread();
        Device.lost = true;
        Device.runUntil(() -> true, 20);
        GameView.surfaceReady = false; // surfaceDestroyed's first line
        Device.runUntil(() -> true, 20); // the loop draws this tick's frame, then finds it gone
        // join returns after 200 ms while the thread still runs, so isAlive proves the loop
        // survived the lost surface.
        loop.join(200);
        assertTrue(loop.isAlive());
        GameView view = Device.gameView(controller.get());
        // Destroying and restarting the surface must get the clock moving again within 2 s.
        view.surfaceDestroyed(view.getHolder());
        Device.startSurface(controller.get(), 480, 320);
        String time = GameThread.timeText;
        assertTrue(Device.runUntil(() -> !time.equals(GameThread.timeText), 2000));

        // With no hardware keyboard, the compact touch layout and its HUD bitmap are in use.
        assertTrue(GameThread.compactLayout);
        Configuration config = new Configuration(controller.get().getResources().getConfiguration());
        config.keyboard = Configuration.KEYBOARD_QWERTY;
        config.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
        controller.configurationChange(config);
        // With a visible hardware keyboard, the compact layout is turned off and the HUD bitmap is
        // released; hiding the keyboard brings both back.
        assertFalse(GameThread.compactLayout || Device.read(GameThread.class, "hudBitmap") != null);
        config.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_YES;
        controller.configurationChange(config);
        assertTrue(GameThread.compactLayout && Device.read(GameThread.class, "hudBitmap") != null);
    }
}
