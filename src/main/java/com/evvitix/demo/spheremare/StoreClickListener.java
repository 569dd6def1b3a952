/*
 * Dispatches taps on the store screen. After a brief vibration, the buttons buy_item1 to buy_item6
 * map to storeView.buy indexes 0 to 5, and the cancel button closes the store.
 */
package com.evvitix.demo.spheremare;

import android.view.View;

/**
 * The listener for click events on the store GUI (view)
 * 
 *
 */
final class StoreClickListener implements View.OnClickListener {

	StoreClickListener(StoreView storeView) {
		this.storeView = storeView;
	}
	
	private StoreView storeView;

	@Override
	public final void onClick(View v) {
		
		GameThread.vibrateBrief();
		
		switch(v.getId()) {
		case R.id.buy_item1:
			storeView.buy(0);
			break;
		case R.id.buy_item2:
			storeView.buy(1);
			break;
		case R.id.buy_item3:
			storeView.buy(2);
			break;
		case R.id.buy_item4:
			storeView.buy(3);
			break;
		case R.id.buy_item5:
			storeView.buy(4);
			break;
		case R.id.buy_item6:
			storeView.buy(5);
			break;
		// Action 5 with tag 2 is the pair that GameViewMessageHandler treats as store teardown.
		case R.id.buy_cancel:
			// close the store
			GameView.sendMessage(5, 2);
			break;
		}	
	}
}
