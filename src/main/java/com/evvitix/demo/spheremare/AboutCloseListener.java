package com.evvitix.demo.spheremare;

import android.view.View;

final class AboutCloseListener implements View.OnClickListener {
	private About activity;
	
	AboutCloseListener(About acti) {
		activity = acti;
	}

	@Override
	public final void onClick(View v) {
		// The game returns to the menu before the About activity closes.
		GameThread.returnToMenu();
		activity.finish();
	}
}
