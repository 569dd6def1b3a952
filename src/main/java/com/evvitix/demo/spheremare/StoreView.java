/*
 * Drives the in-game store layout. setup reads each cannon's stage, the lives, the coin total and
 * the unlock flags from GameThread's board to set images, labels and visibility, and attaches the
 * click and key listeners, so it must run before the buttons respond. buy checks GameThread.coins
 * against a price, applies the purchase to the board, subtracts the price and updates the views
 * that setup prepared, or sends message (4, 11) when the coins fall short. Back presses are kept
 * inside the store by moving focus to the life button.
 */
package com.evvitix.demo.spheremare;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class StoreView extends LinearLayout implements View.OnKeyListener {
	
	public StoreView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * which: 0-2 are weapon upgrades, 3 is a life for 100 coins, 4 and 5 are unlocks for 50 each.
	 * Any other value buys nothing and only refreshes the coin label.
	 */
	final void buy(int which) {
		// A snapshot used only for the affordability tests; every deduction writes
		// GameThread.coins directly.
		int coins = GameThread.coins;
		boolean fail = false;
		switch (which) {
		case 0:{
			// The price must be read before upgradeCannon, because it depends on the stage that
			// call raises; the price is subtracted only after the upgrade. Example: stage 1 costs
			// 50, so 80 coins leave 30, and the returned level 2 updates one more image.
			int cost = getWeaponUpgradeCost(0);
			if (coins >= cost) {
				// upgradeCannon returns the new level. Level 1 swaps the weapon image and marks
				// the first pip. Any level above 2 marks the last pip and hides the buy button.
				int power = GameThread.getBoard().upgradeCannon(0);
				GameThread.coins -= cost;
				if (power == 1) {
					((ImageView) findViewById(2131361867)).setImageResource(2130837670);
					((ImageView) findViewById(2131361868)).setImageResource(2130837648);
				} else if (power == 2) {
					((ImageView) findViewById(2131361869)).setImageResource(2130837648);
				} else {
					((ImageView) findViewById(2131361870)).setImageResource(2130837648);
					findViewById(2131361871).setVisibility(View.INVISIBLE);
				}
			} else {
				fail = true;
			}
			}break;
		// Cannons 1 and 2 follow the same steps as cannon 0, each with its own view ids.
		case 1: {
			int cost = getWeaponUpgradeCost(1);
			if (coins >= cost) {
				int power = GameThread.getBoard().upgradeCannon(1);
				GameThread.coins -= cost;
				if (power == 1) {
					((ImageView) findViewById(2131361872)).setImageResource(2130837674);
					((ImageView) findViewById(2131361873)).setImageResource(2130837648);
				} else if (power == 2) {
					((ImageView) findViewById(2131361874)).setImageResource(2130837648);
				} else {
					((ImageView) findViewById(2131361875)).setImageResource(2130837648);
					findViewById(2131361876).setVisibility(View.INVISIBLE);
				}
			} else {
				fail = true;
			}
			}break;
		case 2: {
			int cost = getWeaponUpgradeCost(2);
			if (coins >= cost) {
				int power = GameThread.getBoard().upgradeCannon(2);
				GameThread.coins -= cost;
				if (power == 1) {
					((ImageView) findViewById(2131361877)).setImageResource(2130837679);
					((ImageView) findViewById(2131361878)).setImageResource(2130837648);
				} else if (power == 2) {
					((ImageView) findViewById(2131361879)).setImageResource(2130837648);
				} else {
					((ImageView) findViewById(2131361880)).setImageResource(2130837648);
					findViewById(2131361881).setVisibility(View.INVISIBLE);
				}
			} else {
				fail = true;
			}
			}break;
		case 3:{
			if (coins >= 100) {
				// Adds the life, refreshes the game's lives text, then the store's own count
				// label.
				GameThread.getBoard().addLife();
				GameThread.updateLivesText();
				GameThread.coins -= 100;
				((TextView) findViewById(2131361885)).setText("x "+GameThread.getBoard().getLives());
			} else {
				fail = true;
			}
			} break;
		// Fast mode and quick switch are one-time unlocks: buying hides their row, and setup keeps
		// the row hidden on later visits.
		case 4: {
			if (coins >= 50) {
				GameThread.coins -= 50;
				findViewById(2131361887).setVisibility(View.INVISIBLE);
				GameThread.getBoard().setFastMode();
			} else {
				fail = true;
			}
			}break;
		case 5: {
			if (coins >= 50) {
				GameThread.coins -= 50;
				findViewById(2131361889).setVisibility(View.INVISIBLE);
				GameThread.getBoard().setQuickSwitch();
			} else {
				fail = true;
			}
			}break;
		}
		// On success the coin label is rebuilt from GameThread.coins; on failure it is left as it
		// was.
		if (fail) {
			GameView.sendMessage(4, 11);
		} else {
			((TextView) findViewById(2131361883)).setText(SphereActivity.getStringRes(2131230818)+" "+GameThread.coins);
		}
	}

	/**
	 * Maps a cannon's current stage to the next upgrade's price: stage 0 gives 30, 1 gives 50, 2
	 * gives 100, and any other stage gives 0.
	 */
	private int getWeaponUpgradeCost(int which) {
		int power = GameThread.getBoard().getCannonStage(which);
		int cost=0;
		if (power == 0) {
			cost = 30;
		} else if (power == 1) {
			cost = 50;
		} else if (power == 2) {
			cost = 100;
		}
		return cost;
	}

	/**
	 * Registered by setup on each wired button and on the store view, so back pressed while any of
	 * them has focus lands here.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Back is consumed and moves focus to the life buy button instead of leaving the store.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			findViewById(2131361882).requestFocus();
			return true;
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Handles back when the store view itself receives the key; other keys go to
		// LinearLayout's default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			findViewById(2131361882).requestFocus();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	public void setup() {
		StoreClickListener scl = new StoreClickListener(this);
		// Each cannon block mirrors buy: stage 0 sets a weapon image and the button text, stages 1
		// and 2 mark that many pips, and any higher stage marks all three and hides the button.
		int power = GameThread.getBoard().getCannonStage(0);
		Button buy_upg = (Button) findViewById(2131361871);
		buy_upg.setOnClickListener(scl);
		buy_upg.setOnKeyListener(this);
		if (power == 0) {
			((ImageView) findViewById(2131361867)).setImageResource(2130837672);
			buy_upg.setText(2131230865);
		} else if (power == 1) {
			((ImageView) findViewById(2131361868)).setImageResource(2130837648);
		} else if (power == 2) {
			((ImageView) findViewById(2131361868)).setImageResource(2130837648);
			((ImageView) findViewById(2131361869)).setImageResource(2130837648);
		} else {
			((ImageView) findViewById(2131361868)).setImageResource(2130837648);
			((ImageView) findViewById(2131361869)).setImageResource(2130837648);
			((ImageView) findViewById(2131361870)).setImageResource(2130837648);
			buy_upg.setVisibility(View.INVISIBLE);
		}
		
		power = GameThread.getBoard().getCannonStage(1);
		buy_upg = (Button) findViewById(2131361876);
		buy_upg.setOnClickListener(scl);
		buy_upg.setOnKeyListener(this);
		if (power == 0) {
			((ImageView) findViewById(2131361872)).setImageResource(2130837676);
			buy_upg.setText(2131230865);
		} else if (power == 1) {
			((ImageView) findViewById(2131361873)).setImageResource(2130837648);
		} else if (power == 2) {
			((ImageView) findViewById(2131361873)).setImageResource(2130837648);
			((ImageView) findViewById(2131361874)).setImageResource(2130837648);
		} else {
			((ImageView) findViewById(2131361873)).setImageResource(2130837648);
			((ImageView) findViewById(2131361874)).setImageResource(2130837648);
			((ImageView) findViewById(2131361875)).setImageResource(2130837648);
			buy_upg.setVisibility(View.INVISIBLE);
		}	
		
		power = GameThread.getBoard().getCannonStage(2);
		buy_upg = (Button) findViewById(2131361881);
		buy_upg.setOnClickListener(scl);
		buy_upg.setOnKeyListener(this);
		if (power == 0) {
			((ImageView) findViewById(2131361877)).setImageResource(2130837681);
			buy_upg.setText(2131230865);
		} else if (power == 1) {
			((ImageView) findViewById(2131361878)).setImageResource(2130837648);
		} else if (power == 2) {
			((ImageView) findViewById(2131361878)).setImageResource(2130837648);
			((ImageView) findViewById(2131361879)).setImageResource(2130837648);
		} else {
			((ImageView) findViewById(2131361878)).setImageResource(2130837648);
			((ImageView) findViewById(2131361879)).setImageResource(2130837648);
			((ImageView) findViewById(2131361880)).setImageResource(2130837648);
			buy_upg.setVisibility(View.INVISIBLE);
		}
		
		((TextView) findViewById(2131361883)).setText(SphereActivity.getStringRes(2131230818)+" "+GameThread.coins);

		Button buy_life = (Button) findViewById(2131361882);
		buy_life.setOnClickListener(scl);
		buy_life.setOnKeyListener(this);
		// The life button gets the first focus. Back also returns focus to it.
		buy_life.requestFocus();
		
		((TextView) findViewById(2131361885)).setText("x "+GameThread.getBoard().getLives());
		
		Button buy_cancel = (Button) findViewById(2131361886);
		buy_cancel.setOnClickListener(scl);
		buy_cancel.setOnKeyListener(this);
		// When fast moves are already unlocked their row is hidden and button 2131361888 gets no
		// listeners. Button 2131361886 is always wired.
		if (GameThread.getBoard().fastMode) {
			findViewById(2131361887).setVisibility(View.INVISIBLE);
		} else {
			Button buy_fast = (Button) findViewById(2131361888);
			buy_fast.setOnClickListener(scl);
			buy_fast.setOnKeyListener(this);
		}
		if (GameThread.getBoard().quickSwitch) {
			findViewById(2131361889).setVisibility(View.INVISIBLE);
		} else {
			Button buy_switch = (Button) findViewById(2131361890);
			buy_switch.setOnClickListener(scl);
			buy_switch.setOnKeyListener(this);
		}
		// The face image depends only on hardMode.
		int face;
		if (GameThread.hardMode) {
			face = 2130837610;
		} else {
			face = 2130837627;
		}
		((ImageView) findViewById(2131361884)).setImageResource(face);
		
		// The store view also gets the key listener, so back is handled whether the key reaches
		// the view or a wired button.
		setOnKeyListener(this); 
		requestFocus(FOCUS_DOWN);
	}
}
