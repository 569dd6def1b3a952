package com.evvitix.demo.spheremare;

import android.app.ProgressDialog;
import android.view.View;

/**
 * Responds to a settings button being clicked. It closes the settings 
 * screen, shows the about dialog or shows a dialog that waits for the
 * new key of a binding.  
 */
final class SettingsButtonListener implements View.OnClickListener 
{
	private Settings activity;
	
	/**
	 * Stores activity for later reference.
	 * @param activity Settings activity integrating various views and dialogs
	 * in the settings screen.
	 */
    SettingsButtonListener(Settings activity)
    {
    	this.activity = activity;
    }
    
    /**
     * Handles the clicked button by its id.
     */
    @Override
    public void onClick(View v)
    {
    	// store the clicked button's id for the key listener to access
    	Settings.pendingButtonId = v.getId();

    	GameThread.vibrateBrief();
    	
    	if (Settings.pendingButtonId == R.id.reset)
    	{
    		// end the activity
    		activity.finish();
    	}
    	else if (Settings.pendingButtonId == R.id.about_button)
    	{
    		// show the about dialog
    		activity.showDialog(1);
    	}
    	else 
    	{
    		// show a dialog waiting for the new key
    	    ProgressDialog pd = ProgressDialog.show(
    	    	activity,
    	    	activity.getText(R.string.settings_rebind_title),
    	    	activity.getText(R.string.settings_rebind_text),
    	    	true,
    	    	true);
    	    
    	    // The rebind dialog is indeterminate and cancelable, and a touch outside it also
    	    // cancels it without changing any binding.
    	    pd.setCanceledOnTouchOutside(true);
    	    // Key presses reach KeyRebindListener only while this dialog is showing.
    	    pd.setOnKeyListener(activity.keyListener);
    	}
    }
}
