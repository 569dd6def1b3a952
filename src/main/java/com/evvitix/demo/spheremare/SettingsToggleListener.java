/*
 * Applies settings checkbox changes by the view's id: sound and vibration set GameThread flags,
 * music goes through setMusic, and the lk box is stored as "uselk" in the "settings" preferences.
 */
package com.evvitix.demo.spheremare;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

final class SettingsToggleListener implements CompoundButton.OnCheckedChangeListener{
	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Ids not listed here match no case and change nothing.
		switch(buttonView.getId()){
			case R.id.sound_box:
				GameThread.soundOn = isChecked;break;
			case R.id.vibrate_box: 
				GameThread.vibrateOn = isChecked;break;
			case R.id.music_box:
				GameThread.setMusic(isChecked);break;
			case R.id.lk_box:
				SharedPreferences settings = SphereActivity.getInstance().getApplicationContext().getSharedPreferences("settings", 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("uselk", isChecked);
				// commit writes synchronously, so the value is saved before this returns.
				editor.commit();
				break;
		}
	}
}
