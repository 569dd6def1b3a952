package com.evvitix.demo.spheremare;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.Button;

/**
 * Listens to key presses in the rebind key dialog; a pressed key is 
 * registered as the new binding and shown on the settings button.   
 */
final class KeyRebindListener implements DialogInterface.OnKeyListener 
{
	private Settings activity;
	
	/**
	 * Stores activity for later reference.
	 * @param activity Settings activity integrating various views and dialogs
	 * in the settings screen.
	 */
    KeyRebindListener(Settings activity)
    {
    	this.activity = activity;
    }
    
    /**
     * Responds to a key event while the bind key dialog is up. The back key
     * closes the dialog, reserved keys are consumed and ignored, and any
     * other key is stored as the binding of the pending button.
     */
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, 
    	KeyEvent event) 
    {
    	// onKey is called for both key down and key up. Only ACTION_DOWN is handled, so an up
    	// event returns false.
    	boolean result = false;
    	int res = -1;
    	String keystring;
		
    	// when the key is down
        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
            // if the user wants to cancel the keybind
            if (keyCode == KeyEvent.KEYCODE_BACK)
            {
                // Back is never bindable. It always closes the dialog and leaves the binding
                // unchanged.
                dialog.dismiss();
                result = true;
            }
            // else identify the keypress and bind it; reserved is 
            // ignored 
            else if (
            	keyCode != KeyEvent.KEYCODE_MENU && 
            	
            	// hardware keys
            	keyCode != KeyEvent.KEYCODE_POWER && 
            	keyCode != KeyEvent.KEYCODE_CAMERA && 
            	keyCode != KeyEvent.KEYCODE_ENDCALL && 
            	keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && 
            	keyCode != KeyEvent.KEYCODE_VOLUME_UP && 
            	keyCode != KeyEvent.KEYCODE_CALL && 
            	keyCode != KeyEvent.KEYCODE_HOME) 
            {
       	 		// res is the GameData binding index used by getKeyBinding, with the slot keys as 9
       	 		// and 10. A button id not listed here leaves res at -1, which
       	 		// setKeyBinding ignores.
       	 		switch (Settings.pendingButtonId)
                {
                	case R.id.key_accel: 
                	{ 
                		// When canAssign refuses the key, returning true consumes it and keeps the
                		// dialog open so another key can be tried. Nothing is stored and the
                		// button label is not touched.
                		if (Settings.canAssign(keyCode, GameThread.keySlotLeft))
                		{
                			GameThread.keySlotLeft = keyCode;
                			res = 9;
                		}
                		else
                			return true;
                		break; 
                	}
                	case R.id.key_brake: 
                	{ 
                		if (Settings.canAssign(keyCode, GameThread.keySlotRight))
                		{
                			GameThread.keySlotRight = keyCode;
                			res = 10;
                		}
                		else
                			return true;
                		break; 
                	}
                	case R.id.key_left: 
                	{ 
                		if (Settings.canAssign(keyCode, GameThread.keyFire))
                		{
                			GameThread.keyFire = keyCode;
                			res = 1;
                		}
                		else
                			return true;
                		break; 
                	}
                	case R.id.key_right: 
                	{ 
                		if (Settings.canAssign(keyCode, GameThread.keyMoveLeft))
                		{
                			GameThread.keyMoveLeft = keyCode;
                			res = 2;
                		}
                		else
                			return true;
                		break; 
                	}
                	case R.id.key1: 
                	{ 
                		if (Settings.canAssign(keyCode, GameThread.keyMoveRight))
                		{
                			GameThread.keyMoveRight = keyCode;
                			res = 3;
                		}
                		else
                			return true;
                		break; 
                	}
                	case R.id.key2: 
                	{
                		if (Settings.canAssign(keyCode, GameThread.keyDrop))
                		{
                			GameThread.keyDrop = keyCode;
                			// keyDrop is stored under index 4, and keyClimb below under
                			// index 5.
                			res = 4;
                		}
                		else
                			return true;
                		break; 
                	}
                	case R.id.key3: 
                	{ 
                		if (Settings.canAssign(keyCode, GameThread.keyClimb))
                		{
                			GameThread.keyClimb = keyCode;
                			res = 5;
                		}
                		else
                			return true;
                		break; 
                	}
                	case R.id.key4: 
                	{ 
                		if (Settings.canAssign(keyCode, GameThread.keyCannon1))
                		{
                			GameThread.keyCannon1 = keyCode;
                			res = 6;
                		}
                		else
                			return true;
                		break; 
                	}
                	case R.id.key5: 
                	{ 
                		if (Settings.canAssign(keyCode, GameThread.keyCannon2))
                		{
                			GameThread.keyCannon2 = keyCode;
                			res = 7;
                		}
                		else
                			return true;
                		break; 
                	}
                	case R.id.key6: 
                	{ 
                		if (Settings.canAssign(keyCode, GameThread.keyCannon3))
                		{
                			GameThread.keyCannon3 = keyCode;
                			res = 8;
                		}
                		else
                			return true;
                		break; 
                	}
                }
       	 		
       	 		// The new key is persisted before the button label is updated and the dialog is
       	 		// dismissed.
       	 		GameData.setKeyBinding(res, keyCode);
       	 		
   	 			// The label is written to the button whose id is in pendingButtonId, which is the
   	 			// button that opened this dialog.
   	 			keystring = Settings.getKeyCodeLabel(keyCode, event);
   	 		    ((Button)activity.findViewById(
   	 		    	Settings.pendingButtonId)).setText(keystring);

   	 		    dialog.dismiss();
   	 		    
   	 		    result = true;
            }
            else
            {
            	// reserved keys are consumed
            	result = true;
            }
        }
        
        return result;
    }
}
