/*
 * Handles taps on menu items: each tap vibrates, stores the tapped view's id in the MenuView, and
 * plays a click animation whose listener is the MenuView itself.
 */
package com.evvitix.demo.spheremare;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/**
 * The listener for touch clicks in the menu
 * 
 *
 */
final class MenuClickListener implements View.OnClickListener {

	MenuClickListener(MenuView menuView) {
		this.menuView = menuView;
	}
	
	private MenuView menuView;

	@Override
	public final void onClick(View v) {
			
		GameThread.vibrateBrief();
		
		// Set before the animation starts, so the id is already in place when the MenuView
		// receives the animation callbacks.
		menuView.selectedId = v.getId();
		
		// run our pulse/click animation
		Animation anim;
		if(v.hasFocus()) anim = AnimationUtils.loadAnimation(menuView.getContext(), R.anim.menu_click_focused);
		else anim = AnimationUtils.loadAnimation(menuView.getContext(), R.anim.menu_click);
		anim.setAnimationListener(menuView);
		v.startAnimation(anim);
	}
}
