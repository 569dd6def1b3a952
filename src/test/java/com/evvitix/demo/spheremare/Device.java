/*
 * Shadows SurfaceView so the game loop draws into the static screen bitmap at the pace of the test
 * clock. It also gathers the static helpers tests use to launch the game, tap, press keys, answer
 * dialogs and let time pass. Pacing is a handshake on three volatile longs: runUntil moves the
 * main looper on 20 ms and publishes released. lockCanvas then holds the game thread in awaitFrame
 * until released differs from lastFrame, and unlockCanvasAndPost sets drawn so runUntil stops
 * waiting. Nested shadows hand ViewAnimator, the tab classes and managed dialogs back to platform
 * code. startSurface or openPlayView must run before helpers that read screen or the game's views.
 */
package com.evvitix.demo.spheremare;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.TabActivity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.ViewAnimator;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityGroup;
import java.lang.reflect.Field;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewRootImpl;

/**
 * The device's part under Robolectric: a drawing surface whose canvas draws into a bitmap, media
 * players that prepare, and time that passes. It and its nested shadows are registered for every
 * test in robolectric.properties.
 */
@Implements(SurfaceView.class)
public class Device extends ShadowSurfaceView {
    /**
     * Created by startSurface at the surface size; every locked canvas draws into it, so it holds
     * the latest frame.
     */
    static Bitmap screen;
    /**
     * Set by a test to make the next lockCanvas return null once; lockCanvas clears it again.
     */
    static volatile boolean lost;
    /**
     * getHolder always returns this one instance, so the callbacks registered on it are the ones
     * startSurface invokes.
     */
    private final Holder holder = new Holder();

    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    static final class Holder extends FakeSurfaceHolder {
        @Override
        public Canvas lockCanvas() {
            // Blocks the game thread here until the test clock has moved on by a tick.
            awaitFrame();
            if (lost) { // the surface went as the loop locked it: a device's lock gives null
                lost = false;
                // Marking the tick drawn even without a canvas lets runUntil stop waiting for this
                // frame.
                drawn = lastFrame;
                return null;
            }
            // Each lock gets a new Canvas on screen, so startSurface must have made screen before
            // the loop locks.
            return new Canvas(screen);
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, screen.getWidth(), screen.getHeight());
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            super.unlockCanvasAndPost(canvas);
            // drawn now equals the tick just consumed, which tells runUntil the frame is posted.
            drawn = lastFrame;
        }
    }

    /** The frame the game drew for the last tick of the clock. */
    static Bitmap frame() {
        // The copy is immutable, so later frames drawn into screen leave it unchanged.
        return screen.copy(Bitmap.Config.ARGB_8888, false);
    }

    /** ViewAnimator (the menu's text switcher) runs its own code: Robolectric's shadow of it keeps
     *  the shown child apart from the one getNextView reads, so every other label went unseen. */
    @Implements(ViewAnimator.class)
    public static class Animator extends ShadowViewGroup {
    }

    /** Every sound prepares as an hour-long clip: Robolectric's player posts two events per loop. */
    static void prepareMedia() {
        // MediaInfo takes a duration and a preparation delay: 3600000 ms is one hour, and 0
        // prepares without delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
    }

    /** Gives the activity's GameView a surface of the given size, which starts the game loop. */
    static GameView startSurface(SphereActivity activity, int width, int height) {
        // screen exists before surfaceCreated, since the loop that callback starts locks canvases
        // on it.
        screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        GameView view = find(activity.getWindow().getDecorView());
        Holder surface = (Holder) view.getHolder();
        // surfaceCreated reaches every callback before surfaceChanged reports the size, in the
        // platform's order.
        for (SurfaceHolder.Callback callback : surface.getCallbacks()) {
            callback.surfaceCreated(surface);
        }
        surface.emitSurfaceChanged(PixelFormat.RGBA_8888, width, height);
        return view;
    }

    /** Starts SphereActivity on a 480x320 surface and leaves the title with the fire key (Enter). */
    static SphereActivity toMenu() throws InterruptedException {
        // Media info is set before setup so that players created at launch prepare.
        prepareMedia();
        SphereActivity activity = Robolectric.buildActivity(SphereActivity.class).setup().get();
        startSurface(activity, 480, 320);
        runUntil(() -> GameThread.getGameState() == 1, 30000);
        key(activity.getWindow().getDecorView(), KeyEvent.KEYCODE_ENTER); // leaves touch mode
        key(activity.getWindow().getDecorView(), KeyEvent.KEYCODE_ENTER);
        // The start button existing means the menu layout is in the window.
        runUntil(() -> activity.findViewById(R.id.start) != null, 30000);
        return activity;
    }

    /** The activity's GameView. */
    static GameView gameView(Activity activity) {
        return find(activity.getWindow().getDecorView());
    }

    /** The id under which the activity last showed a dialog (showDialog), if it is this one, or -1. */
    static int dialogId(Activity activity, Dialog dialog) {
        Integer id = shadowOf(activity).getLastShownDialogId();
        // Compares identity with the managed dialog under that id; a dialog not shown through
        // showDialog gives -1.
        return id != null && shadowOf(activity).getDialogById(id) == dialog ? id : -1;
    }

    private static GameView find(View view) {
        // Depth-first search of the view tree: the first GameView in child order wins, and null
        // means none was found.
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
        // Both events share the down time now; the up event is stamped 50 ms later at the same
        // point.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A finger tapping the middle of the view. */
    static void click(View view) {
        tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    /** A key pressed and released on the window of this root view, which gets the focus first. */
    static void key(View root, int keyCode) {
        // Focus is given first and the looper idled, so focus handlers finish before the keys
        // arrive.
        if (!root.hasWindowFocus()) {
            ((ShadowViewRootImpl) Shadow.extract(root.getViewRootImpl())).callWindowFocusChanged(true);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Dispatching through ViewRootImpl runs the whole input path, unlike calling
        // dispatchKeyEvent on a view.
        root.getViewRootImpl().dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        root.getViewRootImpl().dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /** The dialog that is showing, or null. */
    static Dialog showing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Lets time pass in 20 ms steps, running the UI thread's messages and waiting for the game's
     *  frame of each step, until the condition holds. */
    static boolean runUntil(BooleanSupplier condition, long maxMillis) throws InterruptedException {
        // Each 20 ms tick runs everyTick, sleeps 5 ms for the game thread, and gives the main
        // looper 20 ms with its messages; released then publishes the new clock time.
        for (long t = 0; t < maxMillis; t += 20) {
            everyTick.run();
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            released = SystemClock.uptimeMillis();
            // Waits at most 10000 sleeps of 1 ms for the game to post this tick's frame; a stopped
            // loop or a game thread in WAITING ends the wait early.
            for (int i = 0; drawn != released && GameThread.isRunning() && i < 10000
                    && GameView.getGameThread().getState() != Thread.State.WAITING; i++) {
                Thread.sleep(1); // the game's frame for this tick, unless the game is paused
            }
            // The condition is checked only after each tick's frame; with maxMillis 100 that is
            // five checks before false is returned.
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /** Ends the game loop, as losing the surface does. */
    static void stop() throws InterruptedException {
        GameThread thread = GameView.getGameThread();
        // The join bounds the wait at 2 s, so a loop that does not end cannot hang the test.
        thread.stopLoop();
        thread.join(2000);
    }

    /** What the device does at every tick of the clock besides (the launcher's sensor and focus). */
    static Runnable everyTick = () -> {};

    /**
     * lastFrame is the tick the loop last took, released the tick the clock last reached, and
     * drawn the tick whose frame was posted.
     */
    private static volatile long lastFrame, released, drawn;

    /** The surface paces the game loop as a display does: one frame per tick of the clock, drawn
     *  before time passes on, so that game time keeps step with the clock on a slow or busy
     *  machine and the same input plays the same way every time. */
    private static void awaitFrame() {
        // Sleeps 1 ms at a time while no new tick is released; an interrupt returns without
        // consuming a tick.
        while (released == lastFrame && GameThread.isRunning()) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                return;
            }
        }
        // Consuming the tick makes the next lock wait for the following one: one frame per tick.
        lastFrame = released;
    }

    /** Clicks a main menu entry and returns the activity it starts, created and resumed. */
    static <T extends Activity> T openFromMenu(SphereActivity game, int entry, Class<T> type)
            throws InterruptedException {
        GameView.menuView.findViewById(entry).performClick();
        // The peek waits without consuming; getNextStartedActivity then takes that intent to build
        // the activity.
        runUntil(() -> shadowOf(game).peekNextStartedActivity() != null, 10000);
        return Robolectric.buildActivity(type, shadowOf(game).getNextStartedActivity()).setup().get();
    }

    /** Robolectric's TabActivity and TabHost hold no real tabs: these let the platform's code run. */
    @Implements(TabActivity.class)
    public static class Tabs extends ShadowActivityGroup {}

    @Implements(TabHost.class)
    public static class TabHostShadow extends ShadowViewGroup {}

    @Implements(TabHost.TabSpec.class)
    public static class TabSpecShadow {}

    /** Robolectric prepares a managed dialog once, before its content exists: run the platform's. */
    @Implements(Activity.class)
    public static class Dialogs extends ShadowActivity {
        @RealObject private Activity activity;
        private Integer lastShown;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // Records the id, then hands the call to the platform's own showDialog through the
            // @Direct reflector.
            lastShown = id;
            return reflector(Platform.class, activity).showDialog(id, args);
        }

        @Override
        public Integer getLastShownDialogId() {
            return lastShown;
        }

        /** The platform's managed dialog under this id. */
        @Override
        public Dialog getDialogById(int id) {
            // Reads the platform's private mManagedDialogs and the entry's mDialog; with no
            // managed dialogs or no entry, the result is null.
            SparseArray<?> managed = ReflectionHelpers.getField(activity, "mManagedDialogs");
            Object dialog = managed == null ? null : managed.get(id);
            return dialog == null ? null : ReflectionHelpers.getField(dialog, "mDialog");
        }

        @ForType(Activity.class)
        interface Platform {
            @Direct
            boolean showDialog(int id, Bundle args);
        }
    }
    /** Clicks a button of the dialog on top; the window then has its focus back, as on a device. */
    static void click(int which) throws InterruptedException {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // After the click, focus is given back to the main window, then one 20 ms tick runs.
        View root = SphereActivity.getInstance().getWindow().getDecorView();
        ((ShadowViewRootImpl) Shadow.extract(root.getViewRootImpl()))
                .callWindowFocusChanged(true);
        runUntil(() -> true, 20);
    }

    /** Launches the game and starts a time-attack run the user's way: menu "start", name, "go". */
    static GameView startTimeAttack(int width, int height, String name) throws InterruptedException {
        SphereActivity activity = openPlayView(width, height).get();
        click(android.content.DialogInterface.BUTTON_NEGATIVE); // the first-run hint
        ((android.widget.TextView) GameView.playView.findViewById(R.id.name)).setText(name);
        GameView.playView.findViewById(R.id.really_go).performClick();
        return gameView(activity);
    }

    /** Whether the dialog on top shows with this title. */
    static boolean showing(int title) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Compares the resource string with the dialog's title as text; a hidden or missing dialog
        // gives false.
        return d != null && d.isShowing() && SphereActivity.getStringRes(title)
                .equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()));
    }

    /** The message of the dialog on top. */
    static String message() {
        return String.valueOf(((android.widget.TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message)).getText());
    }

    /** Confirms the stage dialog (1): play (state 4) follows. */
    static boolean play() throws InterruptedException {
        // Waits up to 30 s for a dialog with that title resource, presses its neutral button, then
        // waits up to 5 s for state 4.
        runUntil(() -> showing(2131230738), 30000);
        click(android.content.DialogInterface.BUTTON_NEUTRAL);
        return runUntil(() -> GameThread.getGameState() == 4, 5000);
    }

    /** A key going down or up. */
    static void key(View view, int code, boolean down) {
        // 0 and 1 are KeyEvent.ACTION_DOWN and ACTION_UP.
        view.dispatchKeyEvent(new KeyEvent(down ? 0 : 1, code));
    }

    /** Holds a key until the condition holds (or maxMillis passed). */
    static boolean hold(View view, int code, BooleanSupplier until, long maxMillis) throws InterruptedException {
        key(view, code, true);
        // The key is released even when the condition never held.
        boolean reached = runUntil(until, maxMillis);
        key(view, code, false);
        return reached;
    }

    /** One touch event at (x, y). */
    static void touch(View view, int action, float x, float y) {
        // The down time is 0 for every event sent this way.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /** Launch, title tap and the main menu's "start": the PlayView is shown. */
    static ActivityController<SphereActivity> openPlayView(int width, int height) throws InterruptedException {
        prepareMedia();
        GameView.menuView = null; // the views a previous test in the class left in the statics
        GameView.playView = null;
        GameView.storeView = null;
        ActivityController<SphereActivity> controller = Robolectric.buildActivity(SphereActivity.class).setup();
        GameView view = startSurface(controller.get(), width, height);
        assertTrue(runUntil(() -> GameThread.getGameState() == 1, 20000));
        // (240, 160) is the middle of a 480 by 320 surface; other sizes tap off centre.
        tap(view, 240, 160);
        assertTrue(runUntil(() -> GameView.menuView != null, 60000));
        GameView.menuView.findViewById(R.id.start).performClick();
        assertTrue(runUntil(() -> GameView.playView != null, 20000));
        return controller;
    }

    /** A PlayView button that starts a game, then the stage dialog's button: play in state 4. */
    static void play(int button) throws InterruptedException {
        // The neutral button answers the dialog that the PlayView button brings up.
        answer(() -> GameView.playView.findViewById(button).performClick(), AlertDialog.BUTTON_NEUTRAL);
        assertTrue(runUntil(() -> GameThread.getGameState() == 4, 20000));
    }

    /** Runs the action, waits for the dialog it brings up and presses the given button (0: none). */
    static AlertDialog answer(Runnable action, int button) throws InterruptedException {
        // The dialog already on top is remembered, so only a newer one counts.
        Dialog old = ShadowDialog.getLatestDialog();
        action.run();
        assertTrue(runUntil(() -> ShadowDialog.getLatestDialog() != old && ShadowDialog.getLatestDialog().isShowing(), 200000));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A button of 0 leaves the dialog open for the caller.
        if (button != 0) {
            dialog.getButton(button).performClick();
        }
        return dialog;
    }

    /** A key pressed and released on the activity's window. */
    static void key(Activity activity, int code) {
        // Goes through Activity.dispatchKeyEvent, not the view root.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** A static field the game keeps private, such as its media players. */
    static Object read(Class<?> owner, String name) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        // get(null) reads only static fields; an instance field throws NullPointerException.
        return field.get(null);
    }
}
