/*
 * Shows the settings screen. Four checkboxes mirror sound, music, vibration and reduced-mode flags
 * and share one toggle listener. Ten buttons show the labels of key bindings 1 to 10 from GameData
 * and share one button listener with reset and about. A radio group shows the stored control
 * scheme. Dialog id 1 is the about box. canAssign and getKeyCodeLabel are static helpers for
 * checking and labelling a key binding.
 */
package com.evvitix.demo.spheremare;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioGroup;

public class Settings extends Activity {
  /**
   * Created in onCreate as a KeyRebindListener bound to this activity. It is not attached to
   * anything in this class.
   */
  DialogInterface.OnKeyListener keyListener;
  /**
   * Static and not assigned in this class.
   */
  static int pendingButtonId;

  /**
   * A key is allowed if it is the binding's current key or matches none of the ten GameThread
   * bindings. This blocks binding one key twice, except when keyCode equals currentKeyCode.
   */
  public static boolean canAssign(int keyCode, int currentKeyCode) {
    return (keyCode == currentKeyCode || (keyCode != GameThread.keySlotLeft && keyCode != GameThread.keySlotRight && keyCode != GameThread.keyDrop && keyCode != GameThread.keyFire && keyCode != GameThread.keyMoveLeft && keyCode != GameThread.keyMoveRight && keyCode != GameThread.keyClimb && keyCode != GameThread.keyCannon1 && keyCode != GameThread.keyCannon2 && keyCode != GameThread.keyCannon3));
  }
  /**
   * Eleven keys get fixed labels. Any other key uses the event's display label, upper-cased. For
   * example, a key whose display label is 'q' is shown as "Q". A null event is replaced with a
   * synthesized ACTION_DOWN event for keyCode, so callers that have only a code can pass null.
   */
  public static String getKeyCodeLabel(int keyCode, KeyEvent event) {
    if (event == null) {
      event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
    }
    String label;
    if (keyCode == KeyEvent.KEYCODE_ENTER) {
      label = "Enter";
    } else if (keyCode == KeyEvent.KEYCODE_SPACE) {
      label = "Space";
    } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
      label = "DPad C";
    } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
      label = "DPad L";
    } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
      label = "DPad R";
    } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
      label = "DPad U";
    } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
      label = "DPad D";
    } else if (keyCode == KeyEvent.KEYCODE_ALT_LEFT) {
      label = "Alt L";
    } else if (keyCode == KeyEvent.KEYCODE_ALT_RIGHT) {
      label = "Alt R";
    } else if (keyCode == KeyEvent.KEYCODE_SHIFT_LEFT) {
      label = "Shift L";
    } else if (keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT) {
      label = "Shift R";
    } else {
      // getDisplayLabel returns a char, so String.valueOf makes a one-character string.
      label = String.valueOf(event.getDisplayLabel()).toUpperCase();
    }
    return label;
  }
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must be called before setContentView, because the platform rejects window feature requests
    // once content is set.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.settings);
    SettingsToggleListener sTListener = new SettingsToggleListener();
    CheckBox checkBox = (CheckBox) findViewById(R.id.music_box);
    checkBox.setChecked(GameThread.musicOn);
    checkBox.setOnCheckedChangeListener(sTListener);
    checkBox = (CheckBox) findViewById(R.id.sound_box);
    checkBox.setChecked(GameThread.soundOn);
    checkBox.setOnCheckedChangeListener(sTListener);
    checkBox = (CheckBox) findViewById(R.id.vibrate_box);
    checkBox.setChecked(GameThread.vibrateOn);
    checkBox.setOnCheckedChangeListener(sTListener);
    checkBox = (CheckBox) findViewById(R.id.lk_box);
    checkBox.setChecked(GameData.isReducedMode());
    checkBox.setOnCheckedChangeListener(sTListener);
    keyListener = new KeyRebindListener(this);
    SettingsButtonListener sBListener = new SettingsButtonListener(this);
    // Buttons map to binding indices in order: key_left 1, key_right 2, key1 to key6 3 to 8,
    // key_accel 9 and key_brake 10. Each shows its current binding's label.
    Button button = ((Button) findViewById(R.id.key_left));
    int ref = GameData.getKeyBinding(1);
    button.setOnClickListener(sBListener);
    button.setText(getKeyCodeLabel(ref, null));
    button = ((Button) findViewById(R.id.key_right));
    ref = GameData.getKeyBinding(2);
    button.setOnClickListener(sBListener);
    button.setText(getKeyCodeLabel(ref, null));
    button = ((Button) findViewById(R.id.key1));
    ref = GameData.getKeyBinding(3);
    button.setOnClickListener(sBListener);
    button.setText(getKeyCodeLabel(ref, null));
    button = ((Button) findViewById(R.id.key2));
    ref = GameData.getKeyBinding(4);
    button.setOnClickListener(sBListener);
    button.setText(getKeyCodeLabel(ref, null));
    button = ((Button) findViewById(R.id.key3));
    ref = GameData.getKeyBinding(5);
    button.setOnClickListener(sBListener);
    button.setText(getKeyCodeLabel(ref, null));
    button = ((Button) findViewById(R.id.key4));
    ref = GameData.getKeyBinding(6);
    button.setOnClickListener(sBListener);
    button.setText(getKeyCodeLabel(ref, null));
    button = ((Button) findViewById(R.id.key5));
    ref = GameData.getKeyBinding(7);
    button.setOnClickListener(sBListener);
    button.setText(getKeyCodeLabel(ref, null));
    button = ((Button) findViewById(R.id.key6));
    ref = GameData.getKeyBinding(8);
    button.setOnClickListener(sBListener);
    button.setText(getKeyCodeLabel(ref, null));
    button = (Button) findViewById(R.id.key_accel);
    ref = GameData.getKeyBinding(9);
    button.setOnClickListener(sBListener);
    button.setText(getKeyCodeLabel(ref, null));
    button = (Button) findViewById(R.id.key_brake);
    ref = GameData.getKeyBinding(10);
    button.setOnClickListener(sBListener);
    button.setText(getKeyCodeLabel(ref, null));
    ((Button) findViewById(R.id.reset)).setOnClickListener(sBListener);
    ((Button) findViewById(R.id.about_button)).setOnClickListener(sBListener);
    int scheme = GameData.getKeyScheme();
    RadioGroup group = (RadioGroup) findViewById(R.id.key_scheme);
    // The listener is attached before check, so the initial selection below also reaches it.
    group.setOnCheckedChangeListener(new ControlSchemeListener());
    // Scheme 0 selects user and 1 selects gyro. Any other value, including negative ones, selects
    // left.
    if (scheme == 0) {
      group.check(R.id.user);
    } else if (scheme == 1) {
      group.check(R.id.gyro);
    } else {
      group.check(R.id.left);
    }
  }
  @Override
  protected Dialog onCreateDialog(int id ) {
    switch (id) {
      case 1:
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.about_title).setMessage(R.string.about_about)
          .setNeutralButton(R.string.ok, null);
        return builder.create();
      default:
        return super.onCreateDialog(id);
    }
  }
}
