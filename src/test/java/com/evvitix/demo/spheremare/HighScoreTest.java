/*
 * Drives the HighScore activity under Robolectric. Device reaches the main menu and opens the
 * screen, GameData seeds and reads local lists, and a ScoreServer stub lets network calls succeed.
 * The first test is one long sequence whose steps depend on each other: menu actions are fired by
 * id on the static HighScore.optionsMenu, and each result is read back as the id of the last
 * dialog shown. The second test checks list placement through GameData directly and feeds score
 * strings straight to showGlobalScores.
 */
package com.evvitix.demo.spheremare;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Menu;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import stubs.ScoreServer;

@RunWith(RobolectricTestRunner.class)
public class HighScoreTest {
    /**
     * The activity under test; text and shown both read from it, so each test sets it before
     * calling them.
     */
    private HighScore hs;

    @After
    public void tearDown() throws InterruptedException {
        Device.stop();
    }

    /**
     * Joins the texts of the given views with "|" in order: views showing "x" and "y" build
     * "|x|y", and cutting the leading bar gives "x|y". At least one id is needed, since cutting
     * the first character of an empty string throws.
     */
    private String text(int... ids) {
        String s = "";
        for (int id : ids) {
            s += "|" + ((TextView) hs.findViewById(id)).getText();
        }
        return s.substring(1);
    }

    private AlertDialog shown(int id) throws InterruptedException {
        // The network result is read only after the loading dialog has closed, waiting up to 10000
        // ms of game time for that.
        Device.runUntil(() -> !HighScore.loadingDialog.isShowing(), 10000);
        assertEquals(id, (int) shadowOf((Activity) hs).getLastShownDialogId());
        return (AlertDialog) shadowOf((Activity) hs).getDialogById(id);
    }

    /** High scores: local rows, menu, upload and fetch failing then retried, a cancelled fetch, back, clear. */
    @Test
    public void localAndGlobalScores() throws Exception {
        SphereActivity game = Device.toMenu();
        GameData.addHighScore("Ann Lee", 900, 0);
        hs = Device.openFromMenu(game, R.id.hall, HighScore.class);
        // The seeded score is the only one in its list, so it heads both the name column and the
        // score column, and the next row shows a zero score.
        assertTrue(text(R.id.lists1, R.id.lists2).startsWith("Ann Lee\n\n\n\n\n\n\n\n\n\n|900\n0\n"));
        hs.openOptionsMenu();
        Menu menu = HighScore.optionsMenu;
        menu.performIdentifierAction(2, 0);
        // Before the stub server starts, the upload ends in dialog 4 and item 2 is hidden
        // afterwards.
        AlertDialog uploadFailed = shown(4);
        assertFalse(menu.findItem(2).isVisible());
        menu.performIdentifierAction(7, 0);
        assertFalse(text(R.id.lists1).contains("Ann"));
        menu.performIdentifierAction(6, 0);
        assertTrue(menu.findItem(2).isVisible());
        hs.getTabHost().setCurrentTab(1);
        // Switching to tab 1 starts a fetch, which also fails here and shows dialog 2.
        AlertDialog fetchFailed = shown(2);

        // From here the stub answers on port 8642, so the positive buttons of both failure dialogs
        // retry and end in dialog 3.
        ScoreServer server = ScoreServer.start(8642);
        try {
            uploadFailed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shown(3);
            assertTrue(GameData.isHighScoreUploaded(0));
            fetchFailed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shown(3);
            assertEquals("1.|Ann Lee|900", text(R.id.score1, R.id.score2, R.id.score3));
            menu.performIdentifierAction(4, 0); // weekly
            shown(3);
            assertEquals("Ann Lee", text(R.id.score2));
            // The fetch's task is queued in held instead of running, the loading dialog is
            // cancelled, and only then is the task run; the list must still show what the earlier
            // fetch put there.
            List<Runnable> held = new ArrayList<>();
            ShadowPausedAsyncTask.overrideExecutor(held::add);
            menu.performIdentifierAction(7, 0);
            HighScore.loadingDialog.cancel();
            held.forEach(Runnable::run);
            ShadowPausedAsyncTask.reset();
            // A condition that never holds makes runUntil simply pass 500 ms of game time.
            Device.runUntil(() -> false, 500);
            assertEquals("Ann Lee", text(R.id.score2));
        } finally {
            server.stop();
        }
        menu.performIdentifierAction(3, 0);
        // Dialog 2's negative button must bring the tab host back to tab 0, checked after 200 ms
        // of game time.
        shown(2).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Device.runUntil(() -> false, 200);
        assertEquals(0, hs.getTabHost().getCurrentTab());
        menu.performIdentifierAction(1, 0);
        assertFalse(text(R.id.lists1).contains("Ann"));
    }

    /** Placement and shifting in a local list; a global list, an empty one, one without its arrays. */
    @Test
    public void scoreListRules() {
        Robolectric.buildActivity(SphereActivity.class).setup();
        for (int i = 1; i <= 10; i++) {
            // Scores 10 to 100 arrive in rising order, so each new one tops list 1 and its
            // returned place is 0.
            assertEquals(0, GameData.addHighScore("p" + i, i * 10, 1));
        }
        // The list is full from 100 down to 10 and 5 is below its lowest score, so the return is
        // -1 and nothing changes.
        assertEquals(-1, GameData.addHighScore("low", 5, 1));
        // A tying 50 goes ahead of the 50 already there: five scores (100 to 60) lie above it, so
        // it lands at place 5, the old entry moves to 6 and the 10 at the end drops off.
        assertEquals(5, GameData.addHighScore("tie", 50, 1));
        String[] names = new String[10];
        int[] scores = new int[10];
        GameData.loadHighScores(names, scores, new String[10], 1);
        assertArrayEquals(new int[] {100, 90, 80, 70, 60, 50, 50, 40, 30, 20}, scores);
        assertEquals("tie p5", names[5] + " " + names[6]);

        hs = Robolectric.buildActivity(HighScore.class).setup().get();
        // Each of the four columns gets one line per entry, joined by newlines: rank, name, score,
        // date.
        HighScore.showGlobalScores(hs, "{'scr':['9','7'],'nam':['A','B'],'dat':['2026-1-2','2026-1-1']}");
        assertEquals("1.\n2.|A\nB|9\n7|2026-1-2\n2026-1-1", text(R.id.score1, R.id.score2, R.id.score3, R.id.score4));
        // With only the scores array given, the name column keeps what the previous call showed.
        HighScore.showGlobalScores(hs, "{'scr':['1']}");
        assertEquals("A\nB", text(R.id.score2));
        // Empty arrays clear all four columns; four empty texts join to "|||".
        HighScore.showGlobalScores(hs, "{'scr':[],'nam':[],'dat':[]}");
        assertEquals("|||", text(R.id.score1, R.id.score2, R.id.score3, R.id.score4));
    }
}
