/*
 * Animates menu items as focus moves between them. A view that gains focus becomes the MenuView's
 * selectedId and triggers updateTextSwitcher before its focus animation. A view that loses focus
 * gets the blur animation.
 */
package com.evvitix.demo.spheremare;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/**
 * The listener for focus in the menu
 * 
 *
 */
final class MenuFocusListener implements View.OnFocusChangeListener {
	
	MenuFocusListener(MenuView menuView) {
		this.menuView = menuView;
	}

	private MenuView menuView;
	
	/* (non-Javadoc)
	 * @see android.view.View.OnFocusChangeListener#onFocusChange(android.view.View, boolean)
	 */
	@Override
	public final void onFocusChange(View view, boolean gained) {
		
		Animation anim;
		if(gained) {
			menuView.selectedId = view.getId();
			menuView.updateTextSwitcher();
			// focus gained animation
			anim = AnimationUtils.loadAnimation(menuView.getContext(), R.anim.menu_focus);
		}
		else {
			// focus lost animation
			anim = AnimationUtils.loadAnimation(menuView.getContext(), R.anim.menu_blur);
		}
		// Fill-after keeps each view in its animation's end state, so a focused item stays
		// highlighted until its blur animation replaces it.
		anim.setFillAfter(true);
		view.startAnimation(anim);
	}
}
