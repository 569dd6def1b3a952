/*
 * Builds the main menu: a layout over an animated background, where each child item shows a label
 * and starts an action. The background drawable, animation and transformation are static, so every
 * MenuView and PlayView draws one shared copy. loadBackgroundAnim must run before
 * drawBackgroundAnim, and again after any unloadBackgroundAnim. setUp must run after the layout is
 * inflated, because it finds the child items and the text switcher by id. The action taken is
 * chosen from selectedId, which this class reads but never assigns, when an animation reports its
 * end.
 */
package com.evvitix.demo.spheremare;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

public class MenuView extends LinearLayout implements View.OnKeyListener, Animation.AnimationListener {
  private TextSwitcher textSwitcher;
  /**
   * Static, so it is shared by all views that draw the background until unloadBackgroundAnim
   * clears it.
   */
  private static Drawable backgroundDrawable;
  private static Animation backgroundAnimation;
  private static Transformation backgroundTransformation;
  /**
   * Guards loadBackgroundAnim so the resources load only once until the next unload.
   */
  private static boolean backgroundLoaded;
  /**
   * Set only when the quit item finishes, which stops this view's onDraw from drawing the
   * background.
   */
  private boolean backgroundDisabled = false;
  /**
   * Holds a view id from R.id. updateTextSwitcher and onAnimationEnd compare it against the menu
   * item ids.
   */
  int selectedId;

  public MenuView(Context context) {
    this(context, null);
  }
  public MenuView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOnKeyListener(this);
    loadBackgroundAnim(context);
  }
  /**
   * Applies the animation's transformation at the current animation time to the canvas and draws
   * the drawable, then restores the canvas. It then invalidates the view, so onDraw runs again and
   * the background keeps moving. The 25 ms sleep on the calling thread limits this loop to about
   * 40 frames per second. An interrupt only ends the sleep early.
   */
  public static void drawBackgroundAnim(Canvas canvas, View view) {
    int state = canvas.save();
    backgroundAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), backgroundTransformation);
    canvas.concat(backgroundTransformation.getMatrix());
    backgroundDrawable.draw(canvas);
    canvas.restoreToCount(state);
    view.invalidate();
    try {
      Thread.sleep(25);
    } catch (InterruptedException e) {
    }
  }
  public static void loadBackgroundAnim(Context context) {
    if (!backgroundLoaded) {
      backgroundDrawable = context.getResources().getDrawable(R.drawable.sphere_bg);
      // Offsets the drawable by 60 px on both axes. For example, a 200×200 drawable gets bounds
      // (60,60) to (260,260).
      backgroundDrawable.setBounds(60, 60, backgroundDrawable.getIntrinsicWidth() + 60, backgroundDrawable.getIntrinsicHeight() + 60);
      backgroundAnimation = AnimationUtils.loadAnimation(context, R.anim.background);
      // The animation is sized against GameView.displayWidth and displayHeight as they are at first
      // load. Those values must be set before then.
      backgroundAnimation.initialize(backgroundDrawable.getIntrinsicWidth(), backgroundDrawable.getIntrinsicHeight(), GameView.displayWidth, GameView.displayHeight);
      backgroundAnimation.start();
      backgroundTransformation = new Transformation();
      backgroundLoaded = true;
    }
  }
  /**
   * Clearing the flag makes the next loadBackgroundAnim reload everything, sized to the display
   * values current at that time.
   */
  public static void unloadBackgroundAnim() {
    backgroundDrawable = null;
    backgroundAnimation = null;
    backgroundTransformation = null;
    backgroundLoaded = false;
  }
  /**
   * Writes the label into the hidden view first, then showNext fades it in over the old one. An id
   * with no case shows empty text. This needs setUp to have run, because textSwitcher is null
   * before setUp and after unload.
   */
  final void updateTextSwitcher() {
    String text;
    switch(selectedId) {
      case R.id.start:
        text = SphereActivity.getStringRes(R.string.start);
        break;
      case R.id.quit:
        text = SphereActivity.getStringRes(R.string.quit);
        break;
      case R.id.hall:
        text = SphereActivity.getStringRes(R.string.hall);
        break;
      case R.id.settings:
        text = SphereActivity.getStringRes(R.string.settings);
        break;
      case R.id.rate:
        text = SphereActivity.getStringRes(R.string.rate);
        break;
      case R.id.about:
        text = SphereActivity.getStringRes(R.string.about);
        break;
      default:
        text = "";
        break;
    }
    ((TextView) textSwitcher.getNextView()).setText(text);
    textSwitcher.showNext();
  }
  @Override
  protected void onDraw(Canvas canvas) {
    if (!backgroundDisabled) {
      drawBackgroundAnim(canvas, this);
    }
  }
  /**
   * Consumes only the back key, so back does nothing on the menu or its items. Other keys return
   * false and get normal handling.
   */
  @Override
  public boolean onKey(View v, int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      return true;
    }
    return false;
  }
  public void setUp() {
    MenuClickListener clickListener = new MenuClickListener(this);
    MenuFocusListener focusListener = new MenuFocusListener(this);
    MenuTouchListener touchListener = new MenuTouchListener(this);
    LinearLayout menuLayout = (LinearLayout) findViewById(R.id.layout);
    // Every child of R.id.layout gets the same listener objects. Making each child focusable in
    // touch mode lets both touch and keys move focus between items.
    for (int i=0; i<menuLayout.getChildCount(); i++) {
      menuLayout.getChildAt(i).setOnClickListener(clickListener);
      menuLayout.getChildAt(i).setOnKeyListener(this);
      menuLayout.getChildAt(i).setFocusable(true);
      menuLayout.getChildAt(i).setFocusableInTouchMode(true);
      menuLayout.getChildAt(i).setOnFocusChangeListener(focusListener);
      menuLayout.getChildAt(i).setOnTouchListener(touchListener);
    }
    textSwitcher = (TextSwitcher) findViewById(R.id.text);
    Animation in = AnimationUtils.loadAnimation(this.getContext(), android.R.anim.fade_in);
    Animation out = AnimationUtils.loadAnimation(this.getContext(), android.R.anim.fade_out);
    textSwitcher.setInAnimation(in);
    textSwitcher.setOutAnimation(out);
    // "frun" defaults to true and "version" to 0, so fresh preferences take this branch. For
    // example, a stored version of 3 with a versionCode of 4 sends message (4, 17) and stores 4.
    // The branch then stays off until the versionCode changes again.
    if (SphereActivity.getInstance().getApplicationContext().getSharedPreferences("settings",0).getBoolean("frun", true) || SphereActivity.versionCode != SphereActivity.getInstance().getApplicationContext().getSharedPreferences("settings",0).getInt("version", 0)) {
      GameView.sendMessage(4, 17);
      // commit writes the value synchronously, before the next read of the same preferences.
      SphereActivity.getInstance().getApplicationContext().getSharedPreferences("settings",0).edit().putBoolean("frun", false).commit();
      int versionCode = SphereActivity.versionCode;
      SphereActivity.getInstance().getApplicationContext().getSharedPreferences("settings",0).edit().putInt("version", versionCode).commit();
    }
  }
  /**
   * After this, updateTextSwitcher needs setUp to run again before it has a switcher to use.
   */
  public void unload() {
    textSwitcher = null;
  }
  /**
   * Runs once the item animation ends. start sends two view messages. settings, hall and about
   * each open an activity through SphereActivity's instance. rate sends a market search URI to
   * whichever activity handles ACTION_VIEW for it. quit ends the game. An id with no case does
   * nothing.
   */
  @Override
  public void onAnimationEnd(Animation animation) {
    switch (selectedId) {
      case R.id.start:
        GameView.sendMessage(1, 2);
        GameView.sendMessage(2, 1);
        break;
      case R.id.settings:
      {
        Intent i = new Intent(SphereActivity.getInstance().getApplicationContext(), Settings.class);
        SphereActivity.getInstance().startActivity(i);
        break;
      }
      case R.id.rate:
      {
        Uri uri = Uri.parse("market://search?q=pname:com.example.spheremare");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        SphereActivity.getInstance().startActivity(intent);
        break;
      }
      case R.id.hall:
      {
        Intent i = new Intent(SphereActivity.getInstance().getApplicationContext(), HighScore.class);
        SphereActivity.getInstance().startActivity(i);
        break;
      }
      case R.id.about:
      {
        Intent i = new Intent(SphereActivity.getInstance().getApplicationContext(), About.class);
        SphereActivity.getInstance().startActivity(i);
        break;
      }
      case R.id.quit:
        // Turning off drawing first also stops this view's invalidate loop before the game
        // finishes.
        backgroundDisabled = true;
        GameThread.stopMusic();
        SphereActivity.finishGame();
    }
  }
  @Override
  public void onAnimationRepeat(Animation animation) {
  }
  @Override
  public void onAnimationStart(Animation animation) {
  }
}
