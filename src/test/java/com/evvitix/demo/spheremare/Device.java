package com.evvitix.demo.spheremare;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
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

    /** Hour-long clips: Robolectric's player posts two events per loop of a looping clip. */
    static void prepareLongMedia() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
    }

    /** Clicks a button of the dialog on top; the window then has its focus back, as on a device. */
    static void click(int which) throws InterruptedException {
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(which).performClick();
        View root = SphereActivity.getInstance().getWindow().getDecorView();
        ((org.robolectric.shadows.ShadowViewRootImpl) org.robolectric.shadow.api.Shadow.extract(root.getViewRootImpl()))
                .callWindowFocusChanged(true);
        runUntil(() -> true, 20);
    }

    /** Android creates a managed dialog's views at once and prepares it at each show; Robolectric doesn't. */
    @Implements(android.app.Activity.class)
    public static class Dialogs extends org.robolectric.shadows.ShadowActivity {
        @org.robolectric.annotation.RealObject private android.app.Activity real;
        private final java.util.Map<Integer, android.app.Dialog> dialogs = new java.util.HashMap<>();

        @Implementation
        protected boolean showDialog(int id, android.os.Bundle args) {
            if (!(real instanceof SphereActivity)) {
                return super.showDialog(id, args);
            }
            android.app.Dialog dialog = dialogs.get(id);
            if (dialog == null && (dialog = ((SphereActivity) real).onCreateDialog(id)) != null) {
                dialog.create();
                dialogs.put(id, dialog);
            }
            if (dialog != null) {
                ((SphereActivity) real).onPrepareDialog(id, dialog);
                dialog.show();
            }
            return dialog != null;
        }
    }

    /** Launches the game and starts a time-attack run the user's way: menu "start", name, "go". */
    static GameView startTimeAttack(int width, int height, String name) throws InterruptedException {
        prepareLongMedia();
        GameView view = startSurface(
                org.robolectric.Robolectric.buildActivity(SphereActivity.class).setup().get(), width, height);
        runUntil(() -> GameThread.getGameState() == 1, 10000);
        tap(view, 1, 1);
        runUntil(() -> GameView.menuView != null, 30000);
        click(android.content.DialogInterface.BUTTON_NEGATIVE);
        GameView.menuView.findViewById(R.id.start).performClick();
        runUntil(() -> GameView.playView != null, 10000);
        ((android.widget.TextView) GameView.playView.findViewById(R.id.name)).setText(name);
        GameView.playView.findViewById(R.id.really_go).performClick();
        return view;
    }

    /** Whether the dialog on top shows with this title. */
    static boolean showing(int title) {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && SphereActivity.getStringRes(title)
                .equals(String.valueOf(shadowOf((android.app.AlertDialog) d).getTitle()));
    }

    /** The message of the dialog on top. */
    static String message() {
        return String.valueOf(((android.widget.TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message)).getText());
    }

    /** Confirms the stage dialog (1): play (state 4) follows. */
    static boolean play() throws InterruptedException {
        runUntil(() -> showing(2131230738), 30000);
        click(android.content.DialogInterface.BUTTON_NEUTRAL);
        return runUntil(() -> GameThread.getGameState() == 4, 5000);
    }

    /** A key going down or up. */
    static void key(View view, int code, boolean down) {
        view.dispatchKeyEvent(new android.view.KeyEvent(down ? 0 : 1, code));
    }

    /** Holds a key until the condition holds (or maxMillis passed). */
    static boolean hold(View view, int code, BooleanSupplier until, long maxMillis) throws InterruptedException {
        key(view, code, true);
        boolean reached = runUntil(until, maxMillis);
        key(view, code, false);
        return reached;
    }

    /** One touch event at (x, y). */
    static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }
}
