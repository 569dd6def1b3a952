/*
 * Replays a scripted session against the game's own code under Robolectric and records it as
 * images plus one line of text per step. launch sets up the display, the sensors and a per-tick
 * hook, then for each step calls step, lets 100 ms of game time pass, calls follow to move
 * activities on and off the top, and calls report. The fields carry state between these calls: top
 * and hostController pick the activity that steps act on, away and the dialog showing decide where
 * the tick hook puts focus, and menuShown and failed are cleared before every step and read by
 * report. Window internals such as the options panel's state are reached by reflection.
 */
package com.evvitix.demo.spheremare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The device's part, from the command line: starts SphereActivity on a display and a drawing
 * surface of -Dsize (default 480x320), feeds -Dsteps (comma separated; @FILE gives a file's, one a line)
 * and after each step writes target/launch/NN-surface.png, NN-window.png and NN-dialog.png (while
 * a dialog shows). Steps: wait:MS (game time), until:STATE (game time until GameThread is in that
 * state), key:NAME|CODE (ENTER, BACK, DPAD_DOWN, 66 ...), hold:KEY:MS (a key held down for MS of
 * game time), tap:X:Y (on the surface), click:ID (a tap on the view with that id name),
 * select:ID:POS (a spinner), text:ID:TEXT, button:yes|no|neutral (the dialog's), menu:ID (the
 * options menu opened and its item picked), tilt:X:Y (the accelerometer's reading from now on),
 * home and return (the activity leaves the screen and comes back), keyboard:open|closed.
 * An activity the game starts is started on top; it is destroyed once it finishes. The window
 * has the focus while no dialog shows over it and it is on the screen.
 * SphereActivity itself is never destroyed: its onDestroy ends the process.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    private SphereActivity host; // SphereActivity, started as the device starts it
    /**
     * Drives the host's lifecycle for the home and return steps.
     */
    private ActivityController<SphereActivity> hostController;
    /**
     * Controller of the activity started over the host, or null while the host is in front;
     * current and controller both switch on it.
     */
    private ActivityController<? extends Activity> top;
    private final File dir = new File("target/launch");
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    /**
     * Sent to the accelerometer's listeners on every tick; a tilt step replaces the array, and
     * each send passes a copy.
     */
    private float[] reading = {0, 0, 0};
    private boolean away; // between home and return
    private String menuShown; // the titles the last menu step showed
    private String failed; // why the last step did nothing
    private Random rolls; // the game's dice, seeded at each load
    /**
     * Counts the Randoms put in place so far and seeds the next one: 0 at the first load, 1 at the
     * second.
     */
    private int loads;

    @Test
    public void launch() throws Exception {
        // -Dsize must be WIDTHxHEIGHT: "480x320" splits into "480" and "320", and a value without
        // an x makes size[1] throw.
        String[] size = System.getProperty("size", "480x320").split("x");
        int width = Integer.parseInt(size[0]), height = Integer.parseInt(size[1]);
        // At mdpi one dp is one pixel, so the configuration matches the surface size in pixels.
        RuntimeEnvironment.setQualifiers("w" + width + "dp-h" + height + "dp-land-mdpi");
        Device.prepareMedia();
        ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(accelerometer);
        // Runs on every tick of game time: it feeds the current reading, sets focus by what is in
        // front and swaps in a seeded Random.
        Device.everyTick = () -> {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(reading.clone()).build());
            focus();
            if (GameThread.random != null && GameThread.random != rolls) { // made at a load, before play
                // Comparing with rolls keeps the hook from replacing its own Random; a new one
                // from the game becomes new Random(loads), so the game's rolls depend only on how
                // many loads came before.
                GameThread.random = rolls = new Random(loads++);
            }
        };
        // setup takes the host through creation to resumed and visible before its surface is made.
        hostController = Robolectric.buildActivity(SphereActivity.class).setup();
        host = hostController.get();
        Device.startSurface(host, width, height);
        dir.mkdirs();
        List<String> steps = new ArrayList<>();
        // Steps split on commas with any spaces around them; an entry starting with @ is replaced
        // by its file's lines, so "wait:500, @more.txt" gives wait:500 followed by each line of
        // more.txt.
        for (String given : System.getProperty("steps", "wait:3000").trim().split("\\s*,\\s*")) {
            steps.addAll(given.startsWith("@") ? Files.readAllLines(Paths.get(given.substring(1))) : List.of(given));
        }
        // Blank entries, from empty lines or doubled commas, are dropped so they are neither run
        // nor numbered.
        steps.removeIf(String::isBlank);
        // Replay stops early once the host is finishing.
        for (int i = 0; i < steps.size() && !host.isFinishing(); i++) {
            menuShown = failed = null;
            // A limit of 3 keeps colons in the last part: "text:name:a:b" gives "text", "name" and
            // "a:b".
            step(steps.get(i).trim().split(":", 3));
            // 100 ms of game time lets the step's effects settle before follow and report look at
            // them.
            Device.runUntil(() -> false, 100);
            follow();
            // Steps are numbered in two digits from 01, the NN of the image file names.
            report(String.format("%02d", i + 1), steps.get(i));
        }
        System.out.println(host.isFinishing() ? "SphereActivity finished" : "end of steps");
        Device.stop();
    }

    /** The activity on top. */
    private Activity current() {
        return top != null ? top.get() : host;
    }

    private ActivityController<? extends Activity> controller() {
        // The controller of the activity current returns, so lifecycle steps reach the one on top.
        return top != null ? top : hostController;
    }

    private View view(String name) {
        // Resolves an id name in the host's package and searches the activity on top;
        // getIdentifier gives 0 for an unknown name.
        return current().findViewById(current().getResources().getIdentifier(name, "id", host.getPackageName()));
    }

    private void step(String[] s) throws Exception {
        // The dialog is read once before the step runs, so button, key and menu act on what showed
        // when the step began.
        Dialog dialog = Device.showing();
        switch (s[0]) {
            case "wait":
                // A condition that never holds makes runUntil just pass the given game time.
                Device.runUntil(() -> false, Long.parseLong(s[1]));
                break;
            case "until":
                int state = Integer.parseInt(s[1]);
                // Waits at most 60000 ms of game time; if the state never comes, failed stays null
                // and replay goes on.
                Device.runUntil(() -> GameThread.getGameState() == state, 60000);
                break;
            case "tap":
                // Taps always go to the host's game view, even while another activity is on top.
                Device.tap(Device.gameView(host), Float.parseFloat(s[1]), Float.parseFloat(s[2]));
                break;
            case "click":
                Device.click(view(s[1]));
                break;
            case "select":
                ((Spinner) view(s[1])).setSelection(Integer.parseInt(s[2]));
                break;
            case "text":
                ((EditText) view(s[1])).setText(s[2]);
                break;
            case "button":
                if (dialog == null) {
                    failed = "no dialog shows";
                    break;
                }
                // "yes" gives the positive button, "no" the negative, and any other word the
                // neutral.
                int which = s[1].equals("yes") ? DialogInterface.BUTTON_POSITIVE
                        : s[1].equals("no") ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_NEUTRAL;
                Device.click(which); // the window has its focus back once the dialog goes, as on a device
                break;
            case "key":
                // A closed options panel is marked first, so a menu key that opens it lays it out
                // anew; the key itself goes to the window in front.
                reopen(current().getWindow());
                Device.key(front(dialog), code(s[1]));
                break;
            case "hold":
                // A held key goes to the activity's window even while a dialog shows, and is held
                // for the whole MS since its condition never holds.
                Device.hold(current().getWindow().getDecorView(), code(s[1]), () -> false, Long.parseLong(s[2]));
                break;
            case "menu":
                if (dialog != null) {
                    failed = "a dialog shows"; // the menu key goes to the dialog
                    break;
                }
                menu(Integer.parseInt(s[1]));
                break;
            case "tilt":
                // The new reading is sent from the next tick on; the third axis stays 0.
                reading = new float[] {Float.parseFloat(s[1]), Float.parseFloat(s[2]), 0};
                break;
            case "home":
                // away is set before focus runs so the window loses its focus before the pause.
                away = true;
                focus();
                // Order as on a device leaving the screen: pause, then for the host its surface is
                // destroyed, then stop; an activity on top leaves the host's surface alone.
                controller().pause();
                if (top == null) {
                    surface(false);
                }
                controller().stop();
                break;
            case "return":
                away = false;
                // Coming back runs restart, start and resume, and only then does the host get a
                // new surface.
                controller().restart().start().resume();
                if (top == null) {
                    surface(true);
                }
                break;
            case "keyboard":
                boolean open = s[1].equals("open");
                // A copy of the current configuration is changed, so its other settings stay as
                // they are.
                Configuration config = new Configuration(current().getResources().getConfiguration());
                config.keyboard = Configuration.KEYBOARD_QWERTY;
                config.keyboardHidden = open ? Configuration.KEYBOARDHIDDEN_NO : Configuration.KEYBOARDHIDDEN_YES;
                config.hardKeyboardHidden = open ? Configuration.HARDKEYBOARDHIDDEN_NO : Configuration.HARDKEYBOARDHIDDEN_YES;
                controller().configurationChange(config); // onConfigurationChanged, or a new activity
                break;
            default:
                throw new IllegalArgumentException("unknown step " + String.join(":", s));
        }
    }

    /** Opens the options menu as the menu key does and taps the item with this id, if it shows. */
    private void menu(int id) {
        Window window = current().getWindow();
        reopen(window);
        // Opened with a menu key-up event, as a press of the menu key would open it.
        window.openPanel(Window.FEATURE_OPTIONS_PANEL, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        Menu menu = panel(window);
        if (menu == null) {
            failed = "no menu";
            return;
        }
        // The visible titles are kept even when the item is missing, so report lists what was on
        // offer.
        menuShown = titles(menu);
        if (shown(menu, id) == null) {
            failed = "no item " + id + " shows";
            // The panel is closed so the next step does not find it in front.
            window.closePanel(Window.FEATURE_OPTIONS_PANEL);
            return;
        }
        window.performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0); // the tap; the menu closes
    }

    /** The window's options panel, or null before it first opens. */
    private static Object panelState(Window window) {
        return ReflectionHelpers.callInstanceMethod(window, "getPanelState",
                ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL), ClassParameter.from(boolean.class, false));
    }

    /** The options menu while it is open, or null. */
    private static Menu panel(Window window) {
        Object state = panelState(window);
        // The open flag and the menu are fields of the panel state read by reflection; a closed
        // panel gives null even when it once had a menu.
        return state != null && ReflectionHelpers.<Boolean>getField(state, "isOpen") ? ReflectionHelpers.getField(state, "menu") : null;
    }

    /** A closed options panel lays its items out anew when it opens again, as on a device (here
     *  the platform's code would keep the views it cleared on closing and show nothing). */
    private static void reopen(Window window) {
        Object state = panelState(window);
        // Only a state that exists and is closed is marked; before the first opening there is
        // nothing to lay out again.
        if (state != null && !ReflectionHelpers.<Boolean>getField(state, "isOpen")) {
            ReflectionHelpers.setField(state, "refreshDecorView", true);
        }
    }

    private static String titles(Menu menu) {
        // Only visible items are named, in menu order; a menu with none gives "".
        List<CharSequence> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                titles.add(menu.getItem(i).getTitle());
            }
        }
        return String.join(", ", titles);
    }

    /** The item with this id that shows in the menu or in one of its submenus, or null. */
    private static MenuItem shown(Menu menu, int id) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // A hidden item is skipped along with its submenu, and the search goes depth first, so
            // the first match in menu order wins.
            MenuItem found = !item.isVisible() ? null : item.getItemId() == id ? item
                    : item.hasSubMenu() ? shown(item.getSubMenu(), id) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The window in front: the dialog's, else the open options menu's, else the activity's. */
    private View front(Dialog dialog) {
        Window window = current().getWindow();
        return dialog != null ? dialog.getWindow().getDecorView()
                : panel(window) != null ? ReflectionHelpers.getField(panelState(window), "decorView") : window.getDecorView();
    }

    /** The window in front has the focus while the activity is on the screen. */
    private void focus() {
        // The activity's window has focus only while nothing is in front of it and it is not away;
        // otherwise whatever is in front takes it.
        View front = front(Device.showing()), root = current().getWindow().getDecorView();
        focus(root, !away && front == root);
        if (!away && front != root) {
            focus(front, true);
        }
    }

    private static void focus(View root, boolean focus) {
        // Nothing is sent when the focus is already right or the view has no ViewRootImpl; idling
        // the main looper delivers the change at once.
        if (root.hasWindowFocus() != focus && root.getViewRootImpl() != null) {
            ((ShadowViewRootImpl) Shadow.extract(root.getViewRootImpl())).callWindowFocusChanged(focus);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The game's window hidden with its drawing surface destroyed, or shown with a new one. */
    private void surface(boolean shown) {
        host.getWindow().getDecorView().dispatchWindowVisibilityChanged(shown ? View.VISIBLE : View.GONE);
        if (shown) {
            // The new surface takes Device.screen's size, so it matches the one destroyed at home.
            Device.startSurface(host, Device.screen.getWidth(), Device.screen.getHeight());
            return;
        }
        Device.Holder holder = (Device.Holder) Device.gameView(host).getHolder();
        // Every callback registered on the holder is told the surface is gone, as on hiding the
        // window.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
    }

    /** A key code by its number or its name without KEYCODE_. */
    private static int code(String key) throws ReflectiveOperationException {
        // Digits are read as the code itself; a name is looked up as a KeyEvent field, so
        // "dpad_down" reads KEYCODE_DPAD_DOWN, and an unknown name throws NoSuchFieldException.
        return key.matches("\\d+") ? Integer.parseInt(key) : KeyEvent.class.getField("KEYCODE_" + key.toUpperCase()).getInt(null);
    }

    /** Starts the activity the game asked for on top, or takes a finished one away. */
    private void follow() throws ClassNotFoundException {
        // A finished activity on top is taken through pause, stop and destroy before any new
        // intent is looked at, which puts the host in front again.
        if (top != null && top.get().isFinishing()) {
            top.pause().stop().destroy();
            top = null;
        }
        // One started intent is taken per call, so at most one activity is started per step.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent != null && intent.getComponent() == null) {
            System.out.println("  intent: " + intent); // for another app
        } else if (intent != null) {
            // The class named in the intent is built with that intent, set up and made the
            // activity on top.
            top = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        }
    }

    private void report(String n, String step) throws IOException {
        Bitmap surface = Device.frame();
        // The window image is the size of the surface, so the two line up pixel for pixel.
        Bitmap window = Bitmap.createBitmap(surface.getWidth(), surface.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(window);
        ViewGroup decor = (ViewGroup) current().getWindow().getDecorView();
        if (top == null) { // GameView's surface shows through a hole in the window's background
            canvas.drawBitmap(surface, 0, 0, null);
            // Each child is drawn at its own left and top; the decor view itself, which draws the
            // background, is left out.
            for (int i = 0; i < decor.getChildCount(); i++) { // the window without its background
                View child = decor.getChildAt(i);
                canvas.drawBitmap(draw(child), child.getLeft(), child.getTop(), null);
            }
        } else {
            // An activity on top covers the game, so its whole window is drawn, background
            // included.
            canvas.drawBitmap(draw(decor), 0, 0, null);
        }
        write(surface, n + "-surface.png");
        write(window, n + "-window.png");
        Dialog dialog = Device.showing();
        String shown = "none";
        if (dialog != null) {
            write(draw(dialog.getWindow().getDecorView()), n + "-dialog.png");
            // Only an AlertDialog's title is read; other dialogs show an empty title.
            CharSequence title = dialog instanceof AlertDialog ? shadowOf((AlertDialog) dialog).getTitle() : "";
            shown = Device.dialogId(current(), dialog) + " \"" + title + "\"";
            TextView message = dialog.findViewById(android.R.id.message);
            if (message != null && message.getText().length() > 0) {
                // Newlines become spaces so the message stays on the step's one output line.
                shown += " \"" + message.getText().toString().replace('\n', ' ') + "\"";
            }
        }
        Menu menu = panel(current().getWindow());
        // The titles a menu step saw come first, since its tap closes the menu; otherwise an open
        // menu's are shown.
        String shownMenu = menuShown != null ? menuShown : menu != null ? titles(menu) : null;
        // Score, lives and coins appear only while a board exists.
        System.out.println(n + " " + step + ": state " + GameThread.getGameState() + ", activity "
                + current().getClass().getSimpleName() + ", dialog " + shown
                + (shownMenu != null ? ", menu [" + shownMenu + "]" : "")
                + (GameThread.board != null ? ", " + GameThread.scoreText + " " + GameThread.livesText
                        + ", coins " + GameThread.coins : "")
                + (failed != null ? " (step failed: " + failed + ")" : ""));
    }

    /** Draws a window at the display's frame time, which animations run by (Robolectric leaves it 0). */
    private static Bitmap draw(View root) {
        // The frame time is set just before drawing, so each image shows animations as of that
        // moment.
        ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
        // Bitmap sizes must be positive, so a view not yet laid out is drawn into 1x1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    private void write(Bitmap bitmap, String name) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            // PNG is lossless, so the quality of 100 has no effect on the image.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
