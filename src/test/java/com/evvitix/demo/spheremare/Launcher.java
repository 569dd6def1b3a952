package com.evvitix.demo.spheremare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's part, from the command line: starts SphereActivity on a display and a drawing
 * surface of -Dsize (default 480x320), feeds -Dsteps (comma separated, or @FILE with one a line)
 * and after each step writes target/launch/NN-surface.png, NN-window.png and NN-dialog.png (while
 * a dialog shows). Steps: wait:MS (game time), until:STATE (game time until GameThread is in that
 * state), key:NAME|CODE (ENTER, BACK, DPAD_DOWN, 66 ...), hold:KEY:MS (a key held down for MS of
 * game time), tap:X:Y (on the surface), click:ID (a tap on the view with that id name),
 * select:ID:POS (a spinner), text:ID:TEXT, button:yes|no|neutral (the dialog's).
 * An activity the game starts is started on top; it is destroyed once it finishes.
 * SphereActivity itself is never destroyed: its onDestroy ends the process.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    private SphereActivity host; // SphereActivity, started as the device starts it
    private ActivityController<? extends Activity> top;
    private final File dir = new File("target/launch");

    @Test
    public void launch() throws Exception {
        String[] size = System.getProperty("size", "480x320").split("x");
        int width = Integer.parseInt(size[0]), height = Integer.parseInt(size[1]);
        RuntimeEnvironment.setQualifiers("w" + width + "dp-h" + height + "dp-land-mdpi");
        Device.prepareMedia();
        Device.paceFrames(); // the same steps play the same way every time
        host = Robolectric.buildActivity(SphereActivity.class).setup().get();
        Device.startSurface(host, width, height);
        dir.mkdirs();
        String given = System.getProperty("steps", "wait:3000");
        String[] steps = (given.startsWith("@") ? new String(Files.readAllBytes(Paths.get(given.substring(1)))).trim()
                : given).split("\\s*[,\n]\\s*");
        for (int i = 0; i < steps.length && !host.isFinishing(); i++) {
            step(steps[i].trim().split(":", 3));
            Device.runUntil(() -> false, 100);
            follow();
            report(String.format("%02d", i + 1), steps[i]);
        }
        System.out.println(host.isFinishing() ? "SphereActivity finished" : "end of steps");
        Device.stop();
    }

    /** The activity on top. */
    private Activity current() {
        return top != null ? top.get() : host;
    }

    private View view(String name) {
        return current().findViewById(current().getResources().getIdentifier(name, "id", host.getPackageName()));
    }

    private void step(String[] s) throws Exception {
        Dialog dialog = Device.showing();
        switch (s[0]) {
            case "wait":
                Device.runUntil(() -> false, Long.parseLong(s[1]));
                break;
            case "until":
                int state = Integer.parseInt(s[1]);
                Device.runUntil(() -> GameThread.getGameState() == state, 60000);
                break;
            case "tap":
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
                int which = s[1].equals("yes") ? DialogInterface.BUTTON_POSITIVE
                        : s[1].equals("no") ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_NEUTRAL;
                Device.click(which); // the window has its focus back once the dialog goes, as on a device
                break;
            case "key":
                Device.key((dialog != null ? dialog.getWindow() : current().getWindow()).getDecorView(), code(s[1]));
                break;
            case "hold":
                Device.hold(current().getWindow().getDecorView(), code(s[1]), () -> false, Long.parseLong(s[2]));
                break;
            default:
                throw new IllegalArgumentException("unknown step " + String.join(":", s));
        }
    }

    /** A key code by its number or its name without KEYCODE_. */
    private static int code(String key) throws ReflectiveOperationException {
        return key.matches("\\d+") ? Integer.parseInt(key) : KeyEvent.class.getField("KEYCODE_" + key.toUpperCase()).getInt(null);
    }

    /** Starts the activity the game asked for on top, or takes a finished one away. */
    private void follow() throws ClassNotFoundException {
        if (top != null && top.get().isFinishing()) {
            top.pause().stop().destroy();
            top = null;
        }
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent != null && intent.getComponent() == null) {
            System.out.println("  intent: " + intent); // for another app
        } else if (intent != null) {
            top = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        }
    }

    private void report(String n, String step) throws IOException, InterruptedException {
        Bitmap surface = Device.frame();
        Bitmap window = Bitmap.createBitmap(surface.getWidth(), surface.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(window);
        ViewGroup decor = (ViewGroup) current().getWindow().getDecorView();
        if (top == null) { // GameView's surface shows through a hole in the window's background
            canvas.drawBitmap(surface, 0, 0, null);
            for (int i = 0; i < decor.getChildCount(); i++) { // the window without its background
                View child = decor.getChildAt(i);
                canvas.drawBitmap(draw(child), child.getLeft(), child.getTop(), null);
            }
        } else {
            canvas.drawBitmap(draw(decor), 0, 0, null);
        }
        write(surface, n + "-surface.png");
        write(window, n + "-window.png");
        Dialog dialog = Device.showing();
        String shown = "none";
        if (dialog != null) {
            write(draw(dialog.getWindow().getDecorView()), n + "-dialog.png");
            CharSequence title = dialog instanceof AlertDialog ? shadowOf((AlertDialog) dialog).getTitle() : "";
            shown = Device.dialogId(current(), dialog) + " \"" + title + "\"";
        }
        System.out.println(n + " " + step + ": state " + GameThread.getGameState() + ", activity "
                + current().getClass().getSimpleName() + ", dialog " + shown
                + (GameThread.board != null ? ", " + GameThread.scoreText + " " + GameThread.livesText : ""));
    }

    /** Draws a window at the display's frame time, which animations run by (Robolectric leaves it 0). */
    private static Bitmap draw(View root) {
        ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    private void write(Bitmap bitmap, String name) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
