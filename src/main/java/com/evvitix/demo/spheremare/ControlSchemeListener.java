package com.evvitix.demo.spheremare;

import android.content.SharedPreferences;
import android.widget.RadioGroup;

/**
 * This is a key scheme listener. There are two predefined control schemes
 * and one customizable one. 
 */
final class ControlSchemeListener implements android.widget.RadioGroup.OnCheckedChangeListener 
{
	/**
	 * Depending on the selected key scheme, commits a change in shared 
	 * preferences.  
	 */
    @Override
	public void onCheckedChanged(RadioGroup group, int checkedId) 
    {
    	int controlIndex;
    	
    	// Any id other than gyro or user maps to scheme 2, which is also the default that
    	// GameData.getKeyScheme returns when nothing is stored.
    	if (checkedId == R.id.gyro)
    		controlIndex = 1;
    	else if (checkedId == R.id.user)
    		controlIndex = 0;
    	else
    		controlIndex = 2;
    	
		// The file "settings" and key "skeys" must stay the same as GameData's STORAGE_NAME and
		// the key read in getKeyScheme. Mode 0 is MODE_PRIVATE.
		SharedPreferences.Editor editor = SphereActivity.getInstance().
			getApplicationContext().getSharedPreferences("settings", 0).edit();
		
		editor.putInt("skeys", controlIndex);
		editor.commit();
	}
}
