/*
 * Plays time-attack runs through the real game loop and checks them through game state, texts and
 * pixels of Device.screen. calm and drop work on GameThread's sphere and bonus arrays while
 * holding GameView.gameThread's monitor, so the loop never sees a half-made change. calm hides
 * every sphere but leaves activeBalls at 1. drop reuses the first hidden sphere or spawns a bonus
 * through bonus slot 7. The tests cover walking, climbing and shooting, the points and drops of
 * each split under a scripted Random, the shield, lives, clock and local high-score table, and all
 * ten rebound keys.
 */
package com.evvitix.demo.spheremare;

import static android.view.KeyEvent.KEYCODE_ENTER;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Random;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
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

    /** Spawns a sphere (or, tier < 0, a bonus of kind -tier) at (x, y) as the game does. */
    static void drop(int tier, float x, float y) {
        synchronized (GameView.gameThread) {
            if (tier < 0) {
                // The bonus kind is the negated tier, so drop(-6, ...) spawns kind 6; slot 7 is
                // always the one used.
                GameThread.bonuses[7].spawn((int) x, (int) y, -tier);
                return;
            }
            for (Ball ball : GameThread.balls) {
                // The first hidden sphere is reused, and activeBalls grows with it. If none is
                // hidden, nothing spawns.
                if (!ball.visible) {
                    ball.spawn(tier, Ball.cachedColor, (int) x, (int) y, true, true);
                    GameThread.activeBalls++;
                    return;
                }
            }
        }
    }

    /** A time-attack game: loading, fade in, stage dialog, play by the touch bar, the run's end. */
    @Test
    public void playsATimeAttackRun() throws InterruptedException {
        View view = Device.startTimeAttack(480, 320, "Ann");
        assertTrue(Device.runUntil(() -> GameThread.getGameState() == 13
                && Device.screen.getPixel(150, 165) == 0xFF40C040, 20000)); // progress bar
        assertTrue(Device.runUntil(() -> GameThread.getGameState() == 5, 30000));
        assertTrue(Device.play());
        assertTrue(Device.runUntil(() -> Device.screen.getPixel(320, 260) == 0xFFE0C020, 2000)); // ladder
        // Three lives and a zero score padded to eight digits at the start.
        assertEquals("x 3 Score 00000000", GameThread.livesText + " " + GameThread.scoreText);
        calm();
        SpherePlayer player = GameThread.board;
        // Walk right, fire: the plain brick breaks and its coin is caught.
        assertTrue(touch(view, 100, () -> player.posX >= 100));
        Device.tap(view, 460, 300);
        // Brick 1 must be broken and at least one coin caught; the coins text is then read under
        // the lock so it matches the count.
        assertTrue(Device.runUntil(() -> !GameView.bricks[1].active && GameThread.coins > 0, 5000));
        synchronized (GameView.gameThread) {
            assertEquals("Coins " + GameThread.coins, GameThread.coinsText);
        }
        // At the ladder a shot stops at the highlighted brick above; climb, stand on it, walk off.
        assertTrue(touch(view, 100, () -> player.posX >= 292));
        Device.tap(view, 460, 300);
        // running back at 0 means the shot has ended; it must have stopped below y 150 with brick
        // 0 still standing.
        assertTrue(Device.runUntil(() -> player.cannons[0].running == 0, 2000));
        assertTrue(GameView.bricks[0].active && player.cannons[0].shots[0].posY > 150);
        assertTrue(touch(view, 390, () -> player.posY <= 90));
        assertTrue(touch(view, 100, () -> player.posX >= 340));
        Device.runUntil(() -> false, 300);
        // Still at y 90 after 300 ms, so the player is standing on the brick instead of falling.
        assertEquals(90, player.posY, 0.01);
        assertTrue(touch(view, 100, () -> player.posX >= 400));
        // Walking off the brick drops the player back to floor height 210.
        assertTrue(Device.runUntil(() -> player.posY == 210, 2000));
        // The last life lost past stage 1, named and first: dialog 6; "no" goes to the menu.
        synchronized (GameView.gameThread) {
            // Stage 2 and no lives left, so the next hit ends the run.
            GameThread.stage = 2;
            player.setLives(0);
        }
        drop(0, player.posX, player.posY + 10);
        assertTrue(Device.runUntil(() -> Device.showing(2131230749), 10000));
        // The only score in the table ranks first, and the typed name is stored at index 0.
        assertEquals("Your score is number 1 in the list.\nSend it to the online list?", Device.message());
        assertEquals("Ann", GameData.getHighScoreName(0));
        Device.click(android.content.DialogInterface.BUTTON_NEGATIVE);
        assertTrue(Device.runUntil(() -> GameView.menuView != null, 5000));
        // Returning to the menu releases the board and the sphere array.
        assertNull(GameThread.board);
        assertNull(GameThread.balls);
    }

    /** Holds the touch bar at x until the condition holds. */
    private static boolean touch(View view, int x, java.util.function.BooleanSupplier until)
            throws InterruptedException {
        // Action 0 presses and action 1 lifts. The lift is always sent, even when the condition
        // times out, so the bar is never left held.
        Device.touch(view, 0, x, 300);
        boolean reached = Device.runUntil(until, 5000);
        Device.touch(view, 1, x, 300);
        return reached;
    }

    /** Shots split a sphere into two of the next tier for 125..500 points; drops follow the roll. */
    @Test
    public void shotsSplitSpheresScoreAndDropBonuses() throws InterruptedException {
        View view = Device.startTimeAttack(800, 480, "");
        assertTrue(Device.play());
        ArrayDeque<Integer> rolls = new ArrayDeque<>(Arrays.asList(9, 4, 4, 8, 8));
        synchronized (GameView.gameThread) {
            GameThread.timeFrozen = true;
            GameThread.random = new Random() {
                @Override
                public int nextInt(int bound) {
                    // Only calls with bound 20 are scripted. They return the queued rolls 9, 4, 4,
                    // 8, 8 in order and then 19; every other bound stays random.
                    return bound != 20 ? super.nextInt(bound) : rolls.isEmpty() ? 19 : rolls.poll();
                }
            };
        }
        SpherePlayer player = GameThread.board;
        int[] widths = {Ball.widthTier0, Ball.widthTier1, Ball.widthTier2, Ball.widthTier3};
        int[] tiers = {3, 2, 1, 0, 1, 1};
        int[] points = {125, 250, 350, 500, 350, 350};
        int[] drops = {-1, 4, -1, -1, 8, 8}; // 9 needs the layout's gravity; only 8 drops twice a level
        for (int i = 0; i < tiers.length; i++) {
            calm();
            int tier = tiers[i];
            // Centres the sphere over the player, 60 px above, so shots straight up hit it.
            drop(tier, player.posX + SpherePlayer.width / 2 - widths[tier] / 2, player.posY - 60);
            int before = GameThread.score;
            // Up to five shots, stopping as soon as the score changes.
            for (int shot = 0; shot < 5 && GameThread.score == before; shot++) {
                Device.key(view, KEYCODE_ENTER, true);
                Device.runUntil(() -> GameThread.score != before, 1000);
            }
            synchronized (GameView.gameThread) {
                assertEquals(points[i], GameThread.score - before);
                // A tier-0 pop leaves only the sphere counted by calm. A split leaves 1 + 2
                // children = 3.
                assertEquals(tier == 0 ? 1 : 3, GameThread.activeBalls);
                int children = 0;
                for (Ball ball : GameThread.balls) {
                    children += ball.visible && ball.tier == tier - 1 ? 1 : 0;
                }
                assertEquals(tier == 0 ? 0 : 2, children);
                int dropped = -1;
                for (Bonus bonus : GameThread.bonuses) {
                    // Keeps the kind of the last active bonus and deactivates every bonus, so the
                    // next round starts with none.
                    dropped = bonus.active ? bonus.kind : dropped;
                    bonus.active = false;
                }
                assertEquals(drops[i], dropped);
            }
        }
    }

    /** The shield pops a sphere; a touch or the clock's end costs a life; the last ends the run. */
    @Test
    public void shieldLivesClockAndGameOverInTheLocalTable() throws Exception {
        Device.startTimeAttack(320, 240, "");
        // 1000 and 300 already in the table, so this run's 500 ranks second.
        GameData.addHighScore("B", 1000, 0);
        GameData.addHighScore("C", 300, 0);
        assertTrue(Device.play());
        calm();
        SpherePlayer player = GameThread.board;
        SpherePlayer.startEffect();
        drop(0, player.posX, player.posY + 5);
        assertTrue(Device.runUntil(() -> SpherePlayer.effectEnded, 2000));
        // The shield pops the tier-0 sphere for 500 points and leaves only calm's counted one.
        assertEquals("500 1", GameThread.score + " " + GameThread.activeBalls);
        assertTrue(Device.runUntil(() -> !SpherePlayer.effectActive, 5000));
        // Kind 6 caught just above the player raises the lives from 3 to 4.
        drop(-6, player.posX + 10, player.posY - 30);
        assertTrue(Device.runUntil(() -> GameThread.livesText.equals("x 4"), 3000)); // extra life

        // A tier-3 sphere on the player costs a life and leads to state 7, from 4 lives to 3.
        drop(3, player.posX, player.posY);
        assertTrue(Device.runUntil(() -> GameThread.getGameState() == 7, 5000));
        assertEquals("x 3", GameThread.livesText);
        assertTrue(Device.play());
        assertEquals(1, GameThread.activeBalls); // the level restarted from its layout

        calm();
        Field time = GameThread.class.getDeclaredField("timeLeftMs");
        time.setAccessible(true);
        synchronized (GameView.gameThread) {
            // Writes the private static timeLeftMs under the lock, leaving 2 s on the clock.
            time.setInt(null, 2000);
        }
        assertTrue(Device.runUntil(() -> GameThread.timeText.equals("Time 1") && red(), 3000));
        assertTrue(Device.runUntil(() -> GameThread.getGameState() == 7, 5000));
        // The clock running out costs a life: 3 → 2.
        assertEquals(2, player.getLives());

        assertTrue(Device.play());
        calm();
        player.setLives(0);
        drop(0, player.posX, player.posY + 5);
        assertTrue(Device.runUntil(() -> Device.showing(2131230749), 10000));
        assertEquals("Your score is number 2 in the list.", Device.message());
        int[] scores = new int[10];
        GameData.loadHighScores(new String[10], scores, new String[10], 0);
        // loadHighScores fills the arrays; the first four entries are 1000, the run's 500, 300 and
        // an empty 0.
        assertArrayEquals(new int[] {1000, 500, 300, 0}, Arrays.copyOf(scores, 4));
        Device.click(android.content.DialogInterface.BUTTON_NEUTRAL);
        assertTrue(Device.runUntil(() -> GameView.menuView != null, 5000));
        assertNull(GameThread.board);
    }

    /** Whether the timer, top right, shows red. */
    private static boolean red() {
        // Scans from the timer's x to the right edge over the top 16 rows for a fully opaque pure
        // red pixel.
        for (int x = GameThread.timerTextX; x < Device.screen.getWidth(); x++) {
            for (int y = 0; y < 16; y++) {
                if (Device.screen.getPixel(x, y) == 0xFFFF0000) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Each of the ten bindings, rebound in the settings, reaches its action; the old fire key not. */
    @Test
    public void reboundKeysReachTheirActions() throws InterruptedException {
        // Index 0 is unused, so keys[i] lines up with the preference "key_" + i.
        int[] keys = {0, KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_J, KeyEvent.KEYCODE_L, KeyEvent.KEYCODE_K,
            KeyEvent.KEYCODE_I, KeyEvent.KEYCODE_U, KeyEvent.KEYCODE_O, KeyEvent.KEYCODE_Y,
            KeyEvent.KEYCODE_Q, KeyEvent.KEYCODE_E};
        for (int i = 1; i <= 10; i++) {
            // Committed before the game starts, so the new bindings are in place when play begins.
            RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
                    .putInt("key_" + i, keys[i]).commit();
        }
        View view = Device.startTimeAttack(480, 320, "");
        assertTrue(Device.play());
        calm();
        SpherePlayer player = GameThread.board;
        Device.key(view, KEYCODE_ENTER, true);
        Device.runUntil(() -> false, 100);
        // ENTER, the old fire key, no longer fires; the new fire key starts cannon 0 at once.
        assertEquals(0, player.cannons[0].running);
        Device.key(view, keys[1], true);
        assertEquals(1, player.cannons[0].running);
        float x = player.posX;
        // The new left and right keys move the player, then up and down at the ladder climb to y
        // 90 and back to 210.
        assertTrue(Device.hold(view, keys[2], () -> player.posX < x - 20, 2000));
        assertTrue(Device.hold(view, keys[3], () -> player.posX >= 292, 5000)); // at the ladder
        assertTrue(Device.hold(view, keys[5], () -> player.posY <= 90, 4000));
        assertTrue(Device.hold(view, keys[4], () -> player.posY >= 210, 4000));

        synchronized (GameView.gameThread) {
            player.upgradeCannon(1);
            player.upgradeCannon(2);
        }
        // Key 6 + n selects cannon n, and fire is repeated until that cannon runs; cannons 1 and 2
        // were upgraded first so they can be chosen.
        for (int cannon : new int[] {1, 2, 0}) {
            assertTrue(Device.runUntil(() -> {
                Device.key(view, keys[6 + cannon], true);
                Device.key(view, keys[1], true);
                return player.cannons[cannon].running > 0;
            }, 5000));
        }
        // Bonus kinds 4 and 5 fill the left and right slots.
        drop(-4, player.posX + 20, player.posY - 40);
        assertTrue(Device.runUntil(() -> GameThread.leftSlotFull, 3000));
        drop(-5, player.posX + 20, player.posY - 40);
        assertTrue(Device.runUntil(() -> GameThread.rightSlotFull, 3000));
        // The left slot's key slows the spheres and empties the slot; the right slot's key empties
        // it and adds 1000 points.
        Device.key(view, keys[9], true);
        assertTrue(Ball.slowed && !GameThread.leftSlotFull);
        int score = GameThread.score;
        Device.key(view, keys[10], true);
        assertTrue(!GameThread.rightSlotFull && GameThread.score == score + 1000); // blast with banner
        assertTrue(Device.runUntil(() -> !Ball.slowed, 6000)); // the banner's end ends the slow-down
    }
}
