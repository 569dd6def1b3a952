/*
 * Hosts the game screen and routes platform callbacks into static game code. onCreate stores the
 * running activity in a static field that the static helpers read, so those helpers work only
 * between onCreate and onDestroy, which clears the field and exits the process. Dialog ids are
 * created and refreshed either by GameThread or SphereGame, or built here for ids 15 and 17. The
 * options menu puts settings toggles in group 1 and game actions in group 2; each toggle writes
 * its new value to a GameThread flag and to the "settings" preferences.
 */
package com.evvitix.demo.spheremare;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;

public class SphereActivity extends Activity {
	private static SphereActivity instance;
	public static FrameLayout gameLayout;
	public static int versionCode;
	public static String versionName;

	public static SphereActivity getInstance() {
		return instance;
	}

	/**
	 * Each helper dereferences instance and throws NullPointerException if called before onCreate
	 * or after onDestroy.
	 */
	public static void finishGame() {
		instance.finish();
	}

	public static Bitmap loadBitmap(int rID) {
		return BitmapFactory.decodeResource(instance.getResources(), rID);
	}
	
	public static MediaPlayer createMediaPlayer(int id) {
		return MediaPlayer.create(instance.getApplicationContext(), id);
	}
	
	public static String getStringRes(int id) {
		return instance.getString(id);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The game thread sees the new configuration before the superclass handles it.
		GameThread.onConfigChanged(newConfig);
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Stored first so the static helpers can reach this activity from any later call.
	    instance = this;
	    setContentView(R.layout.main);
	    gameLayout = (FrameLayout)findViewById(R.id.game_frame);
	    try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = pi.versionName;
			versionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	    GameThread.setVibrator(getSystemService(VIBRATOR_SERVICE));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Stays null for any id not listed below.
		Dialog dialog = null;
		switch (id) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 16:
				dialog = GameThread.createDialog(this, id);
				break;
			case 12:
			case 13:
			case 14:
				dialog = SphereGame.createDialog(this, id);
				break;
			// Ids 15 and 17 are built here; the OK button has no listener, so pressing it only
			// dismisses the dialog.
			case 15:
				// quit confirmation
				dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.demo_title)
                .setMessage(R.string.demo_text)
		        .setIcon(android.R.drawable.ic_dialog_alert)
		        .setNeutralButton(R.string.button_ok, null)
		        .create();
				break;	
			// The hint text is parsed as HTML; yes hands off to SettingsOpener, and no only
			// dismisses.
			case 17:
				// hint
				dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
	    			.setTitle(R.string.hint_title)
	    			.setMessage(Html.fromHtml(getString(R.string.hint_text)))
	    			.setNegativeButton(R.string.no, null)
	    			.setPositiveButton(R.string.yes, new SettingsOpener())
	    			.create();
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Each item is added with the title and icon that match its current flag; ids 1-3 form
		// group 1 and ids 4-6 form group 2, and onPrepareOptionsMenu shows or hides these groups
		// by game state.
		super.onCreateOptionsMenu(menu);
		if (GameThread.musicOn) { 
	    	menu.add(1, 1, 0, R.string.menu_music_on).setIcon(R.drawable.menu_music_on); 
	    } else { 
	    	menu.add(1, 1, 0, R.string.menu_music_off).setIcon(R.drawable.menu_music_off); 
	    }
	    if (GameThread.soundOn) { 
	    	menu.add(1, 2, 0, R.string.menu_sound_on).setIcon(R.drawable.menu_sound_on); 
	    } else { 
	    	menu.add(1, 2, 0, R.string.menu_sound_off).setIcon(R.drawable.menu_sound_off); 
	    }
	    if (GameThread.vibrateOn) { 
	    	menu.add(1, 3, 0, R.string.menu_vibrate_on).setIcon(R.drawable.menu_vibrate_on); 
	    } else { 
	    	menu.add(1, 3, 0, R.string.menu_vibrate_off).setIcon(R.drawable.menu_vibrate_off); 
	    }
	    menu.add(2, 4, 0, R.string.menu_quit).setIcon(R.drawable.menu_stop);
	    menu.add(2, 5, 0, R.string.menu_pause).setIcon(R.drawable.menu_stop);
	    menu.add(2, 6, 0, R.string.menu_switch_cannon).setIcon(R.drawable.menu_switch);
	    return true;
	}
	
	@Override
	protected void onDestroy() {
		// Stops the game loop and clears the static references before the superclass runs;
		// System.exit then ends the whole process, so no static state carries over into a new
		// activity.
		GameView.getGameThread().stopLoop();
		instance = null;
		gameLayout = null;
		super.onDestroy();
		System.exit(1);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
			case 1: // music
	            // The boolean that toggleMusic returns decides the label: true shows the music-on
	            // title and icon.
	            if (GameThread.toggleMusic()) {
	                item.setTitle(R.string.menu_music_on);
	                item.setIcon(R.drawable.menu_music_on);
	            } else {
	                item.setTitle(R.string.menu_music_off);
	                item.setIcon(R.drawable.menu_music_off);
	            }
	        	break;
			case 2: { // sound
				// Flips soundOn and writes it synchronously with commit under key "sound"; while
				// Ball.rising, turning sound on plays sound 17 and turning it off calls
				// pauseAmbient.
				boolean sound = false;
                if (!GameThread.soundOn) {
                	sound = true;
                }
                GameThread.soundOn = sound;
                getApplicationContext().getSharedPreferences("settings", MODE_PRIVATE).edit().putBoolean("sound", sound).commit();
                if (GameThread.soundOn) {
                    item.setTitle(R.string.menu_sound_on);
                    item.setIcon(R.drawable.menu_sound_on);
                    if (Ball.rising) {
                    	GameThread.playSound(17);
                    }
                } else {
                    item.setTitle(R.string.menu_sound_off);
                    item.setIcon(R.drawable.menu_sound_off);
                    if (Ball.rising) {
                    	GameThread.pauseAmbient();
                    }
                }
	        	} break;
			case 3: { // vibration
				// Same flip-and-persist steps as sound, under key "vibra", with no sound side
				// effect.
				boolean vibrate = false;
                if (!GameThread.vibrateOn) {
                    vibrate = true;
                }
                GameThread.vibrateOn = vibrate;
                getApplicationContext().getSharedPreferences("settings", MODE_PRIVATE).edit().putBoolean("vibra", vibrate).commit();
                if (GameThread.vibrateOn) {
                    item.setTitle(R.string.menu_vibrate_on);
                    item.setIcon(R.drawable.menu_vibrate_on);
                } else {
                    item.setTitle(R.string.menu_vibrate_off);
                    item.setIcon(R.drawable.menu_vibrate_off);
                }
	        	} break;
			// Pause shows dialog 3 and raises isPaused; quit (id 4) only shows dialog 4.
			case 5:
				showDialog(3);
				GameThread.isPaused = true;
				break;
			case 4:
				showDialog(4);
				break;
			case 6:
				// The same more-than-one-cannon rule that decides whether item 6 is visible in
				// onPrepareOptionsMenu.
				if (GameThread.getCannonCount() > 1) {
					GameThread.switchCannon();
				}
				break;
		}
		return true;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs each time a dialog is shown, so the ids listed here are refreshed on every showing;
		// ids 7-11, 15 and 17 keep the state they were built with.
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 16:
			GameThread.updateDialog(id, dialog);
			break;
			case 12:
			case 13:
			case 14:
				SphereGame.updateDialog(id, dialog);
				break;
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// States 2 and 3 show only the settings. State 4 also shows group 2, with item 6 only
		// while more than one cannon is unlocked. Every other state shows no items.
		int state = GameThread.getGameState();
		if (state == 2 || state == 3) {
			menu.setGroupVisible(1, true);
			menu.setGroupVisible(2, false);
		} else if (GameThread.getGameState() == 4) {
			menu.setGroupVisible(1, true);
			menu.setGroupVisible(2, true);
			boolean allow = false;
			if (GameThread.getCannonCount() > 1) {
				allow = true;
			}
			menu.findItem(6).setVisible(allow);
		} else {
			menu.setGroupVisible(1, false);
			menu.setGroupVisible(2, false);
		}
		return true;
	}	
}
