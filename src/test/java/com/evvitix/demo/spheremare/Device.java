package com.evvitix.demo.spheremare;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The device's part under Robolectric: a drawing surface whose canvas draws into a bitmap, media
 * players that prepare, and time that passes. Registered as the shadow of SurfaceView.
 */
@Implements(SurfaceView.class)
public class Device extends ShadowSurfaceView {
    static Bitmap screen;
    private final Holder holder = new Holder();

    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    static final class Holder extends FakeSurfaceHolder {
        @Override
        public Canvas lockCanvas() {
            return new Canvas(screen);
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, screen.getWidth(), screen.getHeight());
        }
    }

    /** Every sound resource prepares as a one-second clip. */
    static void prepareMedia() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Gives the activity's GameView a surface of the given size, which starts the game loop. */
    static GameView startSurface(SphereActivity activity, int width, int height) {
        screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        GameView view = find(activity.getWindow().getDecorView());
        Holder surface = (Holder) view.getHolder();
        for (SurfaceHolder.Callback callback : surface.getCallbacks()) {
            callback.surfaceCreated(surface);
        }
        surface.emitSurfaceChanged(PixelFormat.RGBA_8888, width, height);
        return view;
    }

    private static GameView find(View view) {
        if (view instanceof GameView) {
            return (GameView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                GameView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A finger touching the view at (x, y) and lifting again. */
    static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Lets time pass in 20 ms steps, running the UI thread's messages, until the condition holds. */
    static boolean runUntil(BooleanSupplier condition, long maxMillis) throws InterruptedException {
        for (long t = 0; t < maxMillis; t += 20) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /** Ends the game loop, as losing the surface does. */
    static void stop() throws InterruptedException {
        GameThread thread = GameView.getGameThread();
        thread.stopLoop();
        thread.join(2000);
    }

    /** Launch, title tap and the main menu's "start": the PlayView is shown. */
    static ActivityController<SphereActivity> openPlayView() throws InterruptedException {
        prepareMedia();
        GameView.menuView = null; // the views a previous test in the class left in the statics
        GameView.playView = null;
        GameView.storeView = null;
        ActivityController<SphereActivity> controller = Robolectric.buildActivity(SphereActivity.class).setup();
        GameView view = startSurface(controller.get(), 480, 320);
        assertTrue(runUntil(() -> GameThread.getGameState() == 1, 20000));
        tap(view, 240, 160);
        assertTrue(runUntil(() -> GameView.menuView != null, 60000));
        GameView.menuView.findViewById(R.id.start).performClick();
        assertTrue(runUntil(() -> GameView.playView != null, 20000));
        return controller;
    }

    /** A PlayView button that starts a game, then the stage dialog's button: play in state 4. */
    static void play(int button) throws InterruptedException {
        answer(() -> GameView.playView.findViewById(button).performClick(), AlertDialog.BUTTON_NEUTRAL);
        assertTrue(runUntil(() -> GameThread.getGameState() == 4, 20000));
    }

    /** Runs the action, waits for the dialog it brings up and presses the given button (0: none). */
    static AlertDialog answer(Runnable action, int button) throws InterruptedException {
        Dialog old = ShadowDialog.getLatestDialog();
        action.run();
        assertTrue(runUntil(() -> ShadowDialog.getLatestDialog() != old && ShadowDialog.getLatestDialog().isShowing(), 200000));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (button != 0) {
            dialog.getButton(button).performClick();
        }
        return dialog;
    }

    /** A key pressed and released on the activity's window. */
    static void key(Activity activity, int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** A static field the game keeps private, such as its media players. */
    static Object read(Class<?> owner, String name) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
