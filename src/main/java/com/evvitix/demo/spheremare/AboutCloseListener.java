package com.evvitix.demo.spheremare;

import android.view.View;

final class AboutCloseListener implements View.OnClickListener {
	private About activity;
	
	AboutCloseListener(About acti) {
		activity = acti;
	}

	@Override
	public final void onClick(View v) {
		// A brief vibration, then the About activity closes.
		GameThread.vibrateBrief();
		activity.finish();
	}
}
