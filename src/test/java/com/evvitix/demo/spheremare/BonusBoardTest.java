/*
 * Plays the bonus board end to end on Device's paced surface. Each test opens the PlayView with a
 * shadow accelerometer and starts a board through dialogs. It then moves the ball with sensor
 * events or by writing its position, and checks the dialogs shown and the static fields of
 * SphereGame and GameThread. Dialogs are checked by id: 12 starts a board, 13 ends it without
 * credit, 14 credits it and 10 follows in the campaign. Game state is static, so tearDown must
 * stop the loop before the next test.
 */
package com.evvitix.demo.spheremare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.widget.Spinner;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class BonusBoardTest {
    /**
     * The reward message expected when a round credits nothing.
     */
    private static final String ZERO = "Points: 0\nTime bonus: 0\nCoins: 0";
    private SphereActivity activity;
    private GameView view;
    private ShadowSensorManager sensors;
    /**
     * Registered with the shadow SensorManager in openPlayView; tilt sends events from it to every
     * listener.
     */
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

    @After
    public void tearDown() throws InterruptedException {
        // Stopping and joining the loop keeps this test's game thread from running on into the
        // next test.
        Device.stop();
    }

    /** Launches with an accelerometer, skips to the menu and opens PlayView. */
    private void openPlayView(boolean bonusUnlocked) throws InterruptedException {
        sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(accelerometer);
        if (bonusUnlocked) {
            // Both flags are committed before the activity is built, so they are already stored
            // when the game starts up.
            RuntimeEnvironment.getApplication().getSharedPreferences("ubl", 0).edit()
                    .putBoolean("blvl0", true).putBoolean("blvl1", true).commit();
        }
        activity = Device.openPlayView(480, 320).get();
        view = Device.gameView(activity);
    }

    /** Mode 2 with the bonus spinner's entry, then Start in dialog 12. */
    private AlertDialog startBonus(int entry) throws InterruptedException {
        openPlayView(true);
        ((Spinner) GameView.playView.findViewById(R.id.reward)).setSelection(2);
        ((Spinner) GameView.playView.findViewById(R.id.bonus)).setSelection(entry);
        // A condition that never holds just lets 100 ms pass, five 20 ms ticks, so the spinner
        // selections reach their listeners before go is pressed.
        Device.runUntil(() -> false, 100);
        GameView.playView.findViewById(R.id.really_go).performClick();
        AlertDialog start = shown(12);
        assertEquals(18, GameThread.getGameState());
        start.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // A zero reading puts the accelerometer at rest before the test continues.
        tilt(0, 0);
        return start;
    }

    private AlertDialog shown(int id) throws InterruptedException {
        // Waits up to 30 s of game time for this id to be the last dialog shown and for it to
        // still be showing.
        assertTrue(Device.runUntil(() -> Integer.valueOf(id).equals(shadowOf(activity).getLastShownDialogId())
                && ShadowDialog.getLatestDialog().isShowing(), 30000));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /** The device tilted: values[1] steers x, values[0] y. */
    private void tilt(float y, float x) {
        sensors.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {y, x, 0}).build());
    }

    /** Puts the ball at rest at (x, y) between two frames: the tests' shortcut to a pickup. */
    private static void placeBall(float x, float y) {
        synchronized (GameView.getGameThread()) {
            SphereGame.ballX = x;
            SphereGame.ballY = y;
            SphereGame.velX = SphereGame.velY = 0;
        }
    }

    private void assertBackAtPlayView() throws InterruptedException {
        // State 3 with a PlayView, no bonus board and no sensor listeners means the board was left
        // and torn down.
        assertTrue(Device.runUntil(() -> GameThread.getGameState() == 3 && GameView.playView != null, 10000));
        assertNull(GameThread.bonusBoard);
        assertTrue(sensors.getListeners().isEmpty());
    }

    /** The bonus board from the menu: the spinner's second entry is the gravity board; loss, dialog 13, menu. */
    @Test
    public void menuStartsGravityBoardUntilTheBallIsLost() throws InterruptedException {
        AlertDialog start = startBonus(1);
        assertEquals("Bonus board 2", shadowOf(start).getTitle().toString());
        assertTrue(message(start).contains("falling"));
        int score = GameThread.score;

        // The timer runs down to its warning while the ball rests on the first wall it fell on.
        assertTrue(Device.runUntil(() -> SphereGame.warning, 30000));
        assertTrue(SphereGame.timeLeft < 6000 && SphereGame.ballY < 45 && !SphereGame.finished);

        // A value of -9.8 in values[1] pushes the ball along x until the board loses it and shows
        // dialog 13.
        tilt(0, -9.8f);
        AlertDialog over = shown(13);
        assertFalse(SphereGame.noFailure);
        assertEquals(ZERO, message(over));
        assertEquals(score, GameThread.score);
        over.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertBackAtPlayView();
    }

    /** A pickup's value floats and fades; a target captures the ball, which voids the reward; proceed resets. */
    @Test
    public void targetCapturesBallAndProceedPlaysAgain() throws InterruptedException {
        startBonus(0);
        Pickup points = SphereGame.pickups[3];
        // Placing the ball on the top-left corner of pickups[3]'s bounds collects it; alpha below
        // 255 shows its fade has begun.
        placeBall(points.bounds.left, points.bounds.top);
        assertTrue(Device.runUntil(() -> points.alpha < 255, 5000));
        assertEquals(1000, SphereGame.points);

        placeBall(SphereGame.cellSize, SphereGame.cellSize);
        // From (cellSize, cellSize), a value of 9.8 in values[0] drives the ball along y into a
        // target.
        tilt(9.8f, 0);
        assertTrue(Device.runUntil(() -> SphereGame.captured, 10000));
        AlertDialog over = shown(13);
        // A capture voids the 1000 points, so the message still reads all zeros.
        assertEquals(ZERO, message(over));

        // The negative button replays the board: the timer returns to 30000 ms and every pickup is
        // whole again.
        over.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(Device.runUntil(() -> !SphereGame.finished, 1000));
        assertFalse(SphereGame.captured);
        assertEquals(30000, SphereGame.timeLeft);
        for (Pickup pickup : SphereGame.pickups) {
            assertTrue(pickup.alive && !pickup.floating && pickup.alpha == 255);
        }
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertBackAtPlayView();
    }

    /** The bonus board inside the campaign, every pickup collected, dialog 14 credits, dialog 10 goes on. */
    @Test
    public void campaignBonusBoardCreditsAndGoesToNextStage() throws InterruptedException {
        // No unlock flags are written here; level 0 becomes unlocked when the campaign reaches the
        // board, as checked below.
        openPlayView(false);
        ((Spinner) GameView.playView.findViewById(R.id.reward)).setSelection(0);
        GameView.playView.findViewById(R.id.really_go).performClick();
        shown(1).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertTrue(Device.runUntil(() -> GameThread.getGameState() == 4, 10000));
        int score = GameThread.score, coins = GameThread.coins, phase = GameThread.phase;

        // Stands in for clearing stage 1 phase 3: LevelDoneListener sets state 19 there.
        GameView.gameThread.setState(19);
        shown(12).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals(14, GameThread.getGameState());
        assertTrue(GameData.isLevelUnlocked(0));
        tilt(0, 0);
        for (Pickup pickup : SphereGame.pickups) {
            placeBall(pickup.bounds.left, pickup.bounds.top);
            assertTrue(Device.runUntil(() -> pickup.floating, 5000));
        }
        // The round ends as the last pickup floats, before any fades out.
        AlertDialog reward = shown(14);
        // The time bonus is whole seconds left times 100: 23456 ms gives 23, so 2300.
        int time = SphereGame.timeLeft / 1000 * 100;
        // pickups[0] is still alive, so the round ended before the first value finished fading.
        assertTrue(SphereGame.pickups[0].alive && time > 0);
        assertEquals("Points: 2250\nTime bonus: " + time + "\nCoins: 23", message(reward));
        assertEquals(score + 2250 + time, GameThread.score);
        assertEquals(coins + 23, GameThread.coins);

        reward.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Dialog 10's negative button goes on: state 5, assets loaded, board cleared, phase one
        // higher, and dialog 1 for the next stage.
        shown(10).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(Device.runUntil(() -> GameThread.getGameState() == 5, 10000));
        assertTrue(GameThread.assetsLoaded);
        assertNull(GameThread.bonusBoard);
        assertEquals(phase + 1, GameThread.phase);
        shown(1);
    }
}
