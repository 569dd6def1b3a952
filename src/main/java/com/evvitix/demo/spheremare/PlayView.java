/*
 * Shows the setup screen shown before a game. setUp reads the saved name, save state, unlocked
 * levels and current GameThread choices into buttons and spinners. onClick then writes the
 * player's choices back into GameThread's static fields and switches screens with view messages.
 * The mode buttons and the name field are static, so they are valid only between setUp and unload.
 * ownsBackgroundAnim records whether leaving this screen should free the shared menu background.
 */
package com.evvitix.demo.spheremare;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Spinner;

public class PlayView extends FrameLayout implements View.OnClickListener {
  /**
   * Selection applied to the bonus spinner when optional items exist. It is not assigned in this
   * class.
   */
  public static int bonusSelection;
  /**
   * Set in setUp from GameData.isLevelUnlocked(0) and read by onClick when it checks the reward
   * position.
   */
  private static boolean hasOptionalItems;
  /**
   * True after starting a game, because nothing else then draws the background. False after going
   * back, because the menu keeps drawing it.
   */
  private static boolean ownsBackgroundAnim;
  private static ImageButton firstModeButton;
  private static ImageButton secondModeButton;
  private static EditText nameField;

  public PlayView(Context context) {
    this(context, null);
  }
  public PlayView(Context context, AttributeSet attrs) {
    super(context, attrs);
    MenuView.loadBackgroundAnim(context);
  }
  /**
   * Works only after setUp has stored nameField.
   */
  public static void setPlayerNameView(String name) {
    nameField.setText(name);
  }
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      // The two mode buttons act as one toggle: each click sets hardMode and swaps both images, so
      // exactly one button shows its active image.
      case R.id.toggle_1:
        GameThread.hardMode = true;
        firstModeButton.setImageResource(R.drawable.play_easy);
        secondModeButton.setImageResource(R.drawable.play_normal_off);
        GameThread.vibrateBrief();
        break;
      case R.id.toggle_2:
        GameThread.hardMode = false;
        firstModeButton.setImageResource(R.drawable.play_easy_off);
        secondModeButton.setImageResource(R.drawable.play_normal);
        GameThread.vibrateBrief();
        break;
      // No break here: continue_game sets resumeSave, then runs the same start path as really_go.
      case R.id.continue_game:
        GameThread.resumeSave = true;
        GameThread.vibrateBrief();
      case R.id.really_go:
      {
        // && binds tighter than ||, so position 1 is always rejected and position 2 is rejected
        // only while level 0 is locked. For example, position 2 with level 0 locked sends message
        // (4, 15) and changes nothing else. Position 0 always proceeds.
        int currentRewardPosition = ((Spinner) findViewById(R.id.reward)).getSelectedItemPosition();
        if (currentRewardPosition == 2 && !hasOptionalItems || currentRewardPosition == 1) {
          GameView.sendMessage(4, 15);
        } else {
          // gameMode and difficulty are stored as spinner positions, so they are indices into
          // reward_list and diff_list. setUp uses them to restore the selections later.
          GameThread.gameMode = currentRewardPosition;
          GameThread.difficulty = ((Spinner) findViewById(R.id.diff)).getSelectedItemPosition();
          GameView.sendMessage(2, 2);
          GameView.sendMessage(3, 1);
          // The name is saved on both the start path and the back path, so an edit survives either
          // way out.
          GameData.setPlayerName(nameField.getText().toString());
          ownsBackgroundAnim = true;
          GameThread.vibrateBrief();
        }
        break;
      }
      // Keeps the background, since the menu shown next goes on drawing it.
      case R.id.go_back:
        GameView.sendMessage(2, 2);
        GameView.sendMessage(1, 1);
        GameData.setPlayerName(nameField.getText().toString());
        ownsBackgroundAnim = false;
        GameThread.vibrateBrief();
        break;
    }
  }
  @Override
  protected void onDraw(Canvas canvas) {
    MenuView.drawBackgroundAnim(canvas, this);
  }
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Sends the same two messages as go_back, but does not save the name or change
    // ownsBackgroundAnim.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      GameView.sendMessage(2, 2);
      GameView.sendMessage(1, 1);
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }
  public void setUp() {
    // Reset on each visit, so only a click on continue_game turns resumeSave on.
    GameThread.resumeSave = false;
    ((Button) findViewById(R.id.really_go)).setOnClickListener(this);
    ((Button) findViewById(R.id.go_back)).setOnClickListener(this);
    Button continueButton = (Button) findViewById(R.id.continue_game);
    if (GameData.hasSave()) {
      continueButton.setVisibility(VISIBLE);
      continueButton.setOnClickListener(this);
    } else {
      // INVISIBLE keeps the button's space in the layout, so the other widgets stay in place.
      continueButton.setVisibility(INVISIBLE);
    }
    firstModeButton = (ImageButton) findViewById(R.id.toggle_1);
    firstModeButton.setOnClickListener(this);
    secondModeButton = (ImageButton) findViewById(R.id.toggle_2);
    secondModeButton.setOnClickListener(this);
    nameField = (EditText) findViewById(R.id.name);
    String playerName = GameData.getPlayerName();
    nameField.setText(playerName);
    // Each visit starts with hardMode true, whatever was chosen last time.
    GameThread.hardMode = true;
    Spinner rewardSpinner = (Spinner) findViewById(R.id.reward);
    ArrayAdapter adapter = ArrayAdapter.createFromResource(SphereActivity.getInstance().getApplicationContext(), R.array.reward_list, android.R.layout.simple_spinner_item);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    rewardSpinner.setAdapter(adapter);
    rewardSpinner.setSelection(GameThread.gameMode);
    rewardSpinner.setOnItemSelectedListener(new PlayViewSelectionListener(this));
    Spinner difficultySpinner = (Spinner) findViewById(R.id.diff);
    ArrayAdapter difficultyAdapter = ArrayAdapter.createFromResource(SphereActivity.getInstance().getApplicationContext(), R.array.diff_list, android.R.layout.simple_spinner_item);
    difficultyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    difficultySpinner.setAdapter(difficultyAdapter);
    difficultySpinner.setSelection(GameThread.difficulty);
    difficultySpinner.setOnItemSelectedListener(new DifficultyListener());
    Spinner extraSpinner = (Spinner) findViewById(R.id.extra);
    ArrayAdapter extraAdapter = ArrayAdapter.createFromResource(SphereActivity.getInstance().getApplicationContext(), R.array.extra_list, android.R.layout.simple_spinner_item);
    extraAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    extraSpinner.setAdapter(extraAdapter);
    // The extra spinner is filled but is disabled and removed from the layout.
    extraSpinner.setEnabled(false);
    extraSpinner.setVisibility(GONE);
    Spinner bonusSpinner = ((Spinner) findViewById(R.id.bonus));
    // The assignment stores the level-0 unlock result in hasOptionalItems and branches on it in
    // one step.
    if (hasOptionalItems = GameData.isLevelUnlocked(0)) {
      CharSequence[] levelNames = SphereActivity.getInstance().getResources().getTextArray(R.array.bonus_list);
      ArrayAdapter filteredBonusAdapter = new ArrayAdapter(SphereActivity.getInstance(), android.R.layout.simple_spinner_item);
      filteredBonusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      // Only the unlocked levels among the first four are added, so adapter positions can differ
      // from the indices in levelNames. For example, with levels 0 and 2 unlocked the adapter
      // holds names 0 and 2 at positions 0 and 1. bonusSelection counts positions in this filtered
      // list.
      for (int i=0; i<4; i++) {
        if (GameData.isLevelUnlocked(i)) {
          filteredBonusAdapter.add(levelNames[i]);
        }
      }
      bonusSpinner.setAdapter(filteredBonusAdapter);
      bonusSpinner.setSelection(bonusSelection);
      bonusSpinner.setOnItemSelectedListener(new BonusBoardListener());
    } else {
      ArrayAdapter bonusAdapter = ArrayAdapter.createFromResource(SphereActivity.getInstance().getApplicationContext(), R.array.bonus_list, android.R.layout.simple_spinner_item);
      bonusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      bonusSpinner.setAdapter(bonusAdapter);
      bonusSpinner.setEnabled(false);
    }
    // The bonus spinner is hidden in both branches.
    bonusSpinner.setVisibility(GONE);
  }
  public void unload() {
    firstModeButton = null;
    secondModeButton = null;
    nameField = null;
    // Frees the shared background only when a game was started from here.
    if (ownsBackgroundAnim) {
      MenuView.unloadBackgroundAnim();
    }
  }
}
