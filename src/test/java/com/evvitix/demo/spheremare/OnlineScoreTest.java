/*
 * Drives the game's score-sending flow from the menu, through a time-attack game, to the
 * high-score screen. The play helper starts a game, waits for game state 5 with the expected
 * dialog title, and then asks the game view to show a chosen dialog. The test first sends a score
 * while no server listens, so the send fails. It then retries once a stub score server is up. Next
 * it cancels a send through its progress dialog while the async work is held back, and last it
 * reads the online tab. The game view and thread keep their state in static fields, so Device.stop
 * runs after every test to clear them.
 */
package com.evvitix.demo.spheremare;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import stubs.ScoreServer;

@RunWith(RobolectricTestRunner.class)
public class OnlineScoreTest {
    @After
    public void tearDown() throws InterruptedException {
        Device.stop();
    }

    private static AlertDialog latest() {
        // The cast throws ClassCastException if the latest dialog is not an AlertDialog, so
        // callers only use this after bringing up an alert.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static boolean titled(int title) {
        // String.valueOf turns a missing title into the text "null", so a dialog without a title
        // simply does not match instead of throwing.
        return SphereActivity.getStringRes(title).equals(String.valueOf(shadowOf(latest()).getTitle()));
    }

    /** Starts a time-attack game from the menu and, at its stage dialog, brings up the given dialog. */
    private static AlertDialog play(int dialog) throws InterruptedException {
        GameView.menuView.findViewById(R.id.start).performClick();
        assertTrue(Device.runUntil(() -> GameView.playView != null, 10000));
        ((EditText) GameView.playView.findViewById(R.id.name)).setText("Zed Lee");
        GameView.playView.findViewById(R.id.really_go).performClick();
        // Both the state and the dialog title must hold at once, for up to 60 s, before the
        // requested dialog is sent.
        assertTrue(Device.runUntil(() -> GameThread.getGameState() == 5 && titled(2131230738), 60000));
        // Message 4 carries the wanted dialog number as its argument.
        GameView.sendMessage(4, dialog);
        // The condition never holds, so this is a fixed pause that lets the dialog be built before
        // latest() reads it.
        Device.runUntil(() -> false, 200);
        return latest();
    }

    private static void backAtMenuReleased() throws InterruptedException {
        assertTrue(Device.runUntil(() -> GameThread.getGameState() == 2 && GameView.menuView != null, 10000));
        assertNull(GameView.bricks);
    }

    /** Sending a game's score: a failed send retried (dialogs 6, 8, 7), a cancelled send (16), the score online. */
    @Test
    public void gameScoresGoOnline() throws Exception {
        SphereActivity game = Device.toMenu();
        // No server is running yet, so this first send has to fail and lead to the next dialog.
        play(6).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Device.runUntil(() -> titled(2131230755), 10000));
        // The server is only started after the failure is seen; finally stops it even when an
        // assertion fails.
        ScoreServer server = ScoreServer.start(8642);
        try {
            latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(Device.runUntil(() -> titled(2131230753), 10000));
            latest().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            backAtMenuReleased();

            List<Runnable> held = new ArrayList<>();
            // AsyncTask work is queued in this list instead of being run, so the cancel below
            // happens before the send has done anything.
            ShadowPausedAsyncTask.overrideExecutor(held::add);
            play(16).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Device.runUntil(() -> GameThread.progressDialog != null, 2000);
            GameThread.progressDialog.cancel();
            backAtMenuReleased();
            // The held work runs only after the cancel. The check below then makes sure the dialog
            // title seen after the successful retry does not appear again.
            held.forEach(Runnable::run);
            // Restores the default executor so later tasks run normally.
            ShadowPausedAsyncTask.reset();
            Device.runUntil(() -> false, 500);
            assertFalse(titled(2131230753));

            HighScore scores = Device.openFromMenu(game, R.id.hall, HighScore.class);
            scores.getTabHost().setCurrentTab(1);
            // Tab 1 loads the online list; waiting for the loading dialog to close makes sure the
            // rows are filled before they are read.
            Device.runUntil(() -> !HighScore.loadingDialog.isShowing(), 10000);
            // The name typed in play() must come back from the stub server, which shows the
            // retried score arrived.
            assertEquals("Zed Lee", ((TextView) scores.findViewById(R.id.score2)).getText().toString());
        } finally {
            server.stop();
        }
    }
}
