package com.evvitix.demo.spheremare;

import static android.view.KeyEvent.KEYCODE_ENTER;
import static android.view.KeyEvent.KEYCODE_S;
import static android.view.KeyEvent.KEYCODE_Z;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.class, Device.Dialogs.class})
public class TimeAttackTest {
    @After
    public void tearDown() throws InterruptedException {
        Device.stop();
    }

    /** Hides the spheres, one still counted, so that none hits the player. */
    static void calm() {
        synchronized (GameView.gameThread) {
            for (Ball ball : GameThread.balls) {
                ball.visible = false;
            }
            GameThread.activeBalls = 1;
        }
    }

    /** Spawns a sphere of the tier at (x, y) as the game does. */
    static void sphere(int tier, float x, float y) {
        synchronized (GameView.gameThread) {
            for (Ball ball : GameThread.balls) {
                if (!ball.visible) {
                    ball.spawn(tier, Ball.cachedColor, (int) x, (int) y, true, true);
                    GameThread.activeBalls++;
                    return;
                }
            }
        }
    }

    /** Job 4: loading, fade in, stage dialog, play by keys and touch bar, the run's end. */
    @Test
    public void playsATimeAttackRun() throws InterruptedException {
        android.view.View view = Device.startTimeAttack(480, 320, "Ann");
        assertTrue(Device.runUntil(() -> GameThread.getGameState() == 13
                && Device.screen.getPixel(150, 165) == 0xFF40C040, 20000)); // progress bar
        assertTrue(Device.runUntil(() -> GameThread.getGameState() == 5, 30000));
        assertTrue(Device.play());
        assertTrue(Device.runUntil(() -> Device.screen.getPixel(320, 260) == 0xFFE0C020, 2000)); // ladder
        assertEquals("x 3 Score 00000000", GameThread.livesText + " " + GameThread.scoreText);
        calm();
        SpherePlayer player = GameThread.board;

        // A key walks right; the bar's fire button breaks a plain brick, whose coin is caught.
        assertTrue(Device.hold(view, KEYCODE_S, () -> player.posX >= 100, 3000));
        Device.tap(view, 460, 300);
        assertTrue(Device.runUntil(() -> !GameView.bricks[1].active && GameThread.coins > 0, 5000));
        synchronized (GameView.gameThread) {
            assertEquals("Coins " + GameThread.coins, GameThread.coinsText);
        }
        // The bar's right arrow walks to the ladder; a shot stops at the highlighted brick above.
        Device.touch(view, 0, 100, 300);
        assertTrue(Device.runUntil(() -> player.posX >= 292, 5000));
        Device.touch(view, 1, 100, 300);
        Device.key(view, KEYCODE_ENTER, true);
        assertTrue(Device.runUntil(() -> player.cannons[0].running == 0, 2000));
        assertTrue(GameView.bricks[0].active && player.cannons[0].spheres[0].posY > 150);
        // Climb onto that brick, stand on it, walk off and fall.
        assertTrue(Device.hold(view, KEYCODE_Z, () -> player.posY <= 90, 4000));
        assertTrue(Device.hold(view, KEYCODE_S, () -> player.posX >= 340, 2000));
        Device.runUntil(() -> false, 300);
        assertEquals(90, player.posY, 0.01);
        assertTrue(Device.hold(view, KEYCODE_S, () -> player.posX >= 400, 2000));
        assertTrue(Device.runUntil(() -> player.posY == 210, 2000));

        // The last life lost past stage 1, named and first: dialog 6; "no" goes to the menu.
        synchronized (GameView.gameThread) {
            GameThread.stage = 2;
            player.setShots(0);
        }
        sphere(0, player.posX, player.posY + 10);
        assertTrue(Device.runUntil(() -> Device.showing(2131230749), 10000));
        assertEquals("Your score is number 1 in the list.\nSend it to the online list?", Device.message());
        assertEquals("Ann", GameData.getHighScoreName(0));
        Device.click(android.content.DialogInterface.BUTTON_NEGATIVE);
        assertTrue(Device.runUntil(() -> GameView.menuView != null, 5000));
        assertNull(GameThread.board);
        assertNull(GameThread.balls);
    }
}
