package com.evvitix.demo.spheremare;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;

/**
 * The message handler for the main GameView
 * 
 *
 */
final class GameViewMessageHandler extends Handler {
	
	GameViewMessageHandler(GameView gameView) {
		this.gameView = gameView;
	}

	private GameView gameView;

	/* (non-Javadoc)
	 * @see android.os.Handler#handleMessage(android.os.Message)
	 */
	@Override
	public final void handleMessage(Message message) {

		// Action under "a", detail under "d"; a missing key reads as 0, which matches no action.
		int action = message.getData().getInt("a");
		int tag = message.getData().getInt("d");

		switch(action)
		{
		case 7:
			// keep the screen on unless told otherwise
			if(tag == 2) {
				gameView.setKeepScreenOn(false);
			}
			else {
				gameView.setKeepScreenOn(true);
			}
			break;
		case 1:
			// attach the menu view to the UI
			if(tag == 1) {
				GameView.menuView = (MenuView)LayoutInflater.from(gameView.getContext()).inflate(R.layout.menu, null);
				
				GameView.menuView.setUp();
				
				SphereActivity.gameLayout.addView(GameView.menuView);
				GameView.menuView.requestFocus();
			}
			// destroy the menu view and detach from UI
			else if (tag == 2) {
				
				// Teardown hides and unloads the view before removing it and clears the field
				// last; a second tag 2 without a tag 1 in between throws on the null field.
				GameView.menuView.setVisibility(View.GONE);
				
				GameView.menuView.unload();
				
				SphereActivity.gameLayout.removeView(GameView.menuView);
				GameView.menuView.removeAllViews();
				GameView.menuView = null;
			}
			break;
		case 2:
			// do the same for the play view
			if(tag == 1) {
				GameView.playView = (PlayView) LayoutInflater.from(gameView.getContext()).inflate(R.layout.play, null);
				GameView.playView.setUp();
				SphereActivity.gameLayout.addView(GameView.playView);
				GameView.playView.requestFocus();
			}
			else if (tag == 2) {
				
				GameView.playView.setVisibility(View.GONE);
				
				GameView.playView.unload();
				
				SphereActivity.gameLayout.removeView(GameView.playView);
				GameView.playView.removeAllViews();
				GameView.playView = null;
			}
			break;
		case 3:
			{
				// attach the main game's view to the UI (make it visible, bring it to the front and take focus)
				gameView.setVisibility(View.VISIBLE);
				gameView.requestFocus();
				gameView.bringToFront();

				// start the game logic
				if(GameThread.gameMode == 0)
				{
					// Modes 0 and 1 both use state 13 and differ only in timeAttack; 2 uses state
					// 17; any other value only shows the view.
					GameView.gameThread.setState(13);

					GameThread.timeAttack = true;
				}
				else if (GameThread.gameMode == 1)
				{
					GameThread.timeAttack = false;
					GameView.gameThread.setState(13);
				}
				else if (GameThread.gameMode == 2)
				{
					GameView.gameThread.setState(17);
				}
				break;
			}
		case 4:
			// show a wait dialog or the requested dialog
			if(tag == 9) {
				// Tag 9 builds a cancelable wait dialog whose cancel listener is attached after
				// show(); any other tag goes to showDialog as a dialog id.
				GameThread.progressDialog = new ProgressDialog(gameView.getContext());
				GameThread.progressDialog.setMessage(SphereActivity.getStringRes(R.string.sending_score));
				GameThread.progressDialog.setCancelable(true);
				GameThread.progressDialog.show();
				GameThread.progressDialog.setOnCancelListener(new CancelTaskListener());
			} else {
				SphereActivity.getInstance().showDialog(tag);
			}
			break;
		case 5:
			if (tag == 1) {
				// attach the store to the UI
				GameView.storeView = (StoreView) LayoutInflater.from(gameView.getContext()).inflate(R.layout.store, null);
				GameView.storeView.setup();
				SphereActivity.gameLayout.addView(GameView.storeView);
				// While the store is up, the game view is hidden and the game assets are unloaded.
				gameView.setVisibility(View.INVISIBLE);
				GameView.storeView.requestFocus();
				GameThread.unloadGameAssets();
			}
			else if(tag == 2) {
				// GameThread is told the store closed before the store view is removed and the
				// game view is shown again.
				GameThread.reloadAssets();

				// detach the store and show the game view again
				GameView.storeView.setVisibility(View.GONE);
				SphereActivity.gameLayout.removeView(GameView.storeView);
				GameView.storeView.removeAllViews();
				GameView.storeView = null;
				gameView.setVisibility(View.VISIBLE);
				gameView.requestFocus();

				GameThread.addCoins(0);
				GameView.gameThread.setState(8);
			}
			break;
		}
	}
}
