/*
 * Plays a time attack game through two stages of three phases each, ending every phase at once by
 * hiding all balls. It checks the score each phase gains, the dialogs between the stages and the
 * final tally. Device drives the game and presses dialog buttons, and the game's state is read
 * from static fields of GameThread and SphereGame. score keeps the total after the last phase so
 * the final sum can be worked out.
 */
package com.evvitix.demo.spheremare;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LevelFlowTest {
    @After
    public void tearDown() throws InterruptedException {
        Device.stop();
    }

    /** Level flow: cleared levels (time bonus, dialog 2), the bonus board, dialog 10, final dialog 16. */
    @Test
    public void clearedLevelsLeadThroughTheBonusBoardToTheFinalScore() throws InterruptedException {
        Device.startTimeAttack(480, 320, "");
        int score = 0;
        for (int stage = 1; stage <= 2; stage++) {
            for (int phase = 1; phase <= 3; phase++) {
                assertTrue(Device.play());
                // stage*10+phase joins the two into one number, 11 to 13 and then 21 to 23, so one
                // assertion checks both.
                assertEquals(stage * 10 + phase, GameThread.stage * 10 + GameThread.phase);
                int before = GameThread.score;
                // The balls and their count are changed while holding GameView.gameThread's
                // monitor, so code locking the same object sees both changes together.
                synchronized (GameView.gameThread) {
                    for (Ball ball : GameThread.balls) {
                        ball.visible = false;
                    }
                    GameThread.activeBalls = 0;
                }
                assertTrue(Device.runUntil(() -> Device.showing(2131230740), 5000));
                int bonus = (score = GameThread.score) - before;
                // A phase's gain must be a multiple of 75 and at least 75*85 = 6375.
                assertTrue(bonus >= 75 * 85 && bonus % 75 == 0);
                // The message must show that gain both as the score and as the time bonus.
                assertTrue(Device.message().startsWith("Score: " + bonus + "\nTime bonus: " + bonus));
                Device.click(BUTTON_NEUTRAL);
            }
            if (stage == 1) {
                // After stage 1's third phase the game must reach state 14 with a dialog showing,
                // within 30000 ms of game time.
                assertTrue(Device.runUntil(() -> GameThread.getGameState() == 14
                        && ShadowDialog.getLatestDialog().isShowing(), 30000));
                Device.click(BUTTON_NEUTRAL);
                synchronized (GameView.gameThread) {
                    // Setting timeLeft to 1 runs the bonus board's time out almost at once, which
                    // brings the next dialog.
                    SphereGame.timeLeft = 1;
                }
                assertTrue(Device.runUntil(() -> ShadowDialog.getLatestDialog().isShowing(), 5000));
                Device.click(BUTTON_NEUTRAL);
                assertTrue(Device.runUntil(() -> Device.showing(2131230758), 5000));
                Device.click(BUTTON_NEGATIVE);
            }
        }
        assertTrue(Device.runUntil(() -> Device.showing(2131230769), 10000));
        // Each life adds 20000 and each coin 100: with 3 lives and 4 coins the total is score +
        // 60000 + 400.
        int total = score + GameThread.board.getLives() * 20000 + GameThread.coins * 100;
        assertEquals(total, GameThread.score);
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.final_score_text)).getText()
                .toString().contains("3 lives and " + GameThread.coins + " coins counted in: " + total + " points"));
        Device.click(BUTTON_NEGATIVE);
        // Leaving the final dialog must return to the main menu with the board cleared.
        assertTrue(Device.runUntil(() -> GameView.menuView != null, 5000));
        assertNull(GameThread.board);
    }
}
