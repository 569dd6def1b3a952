package com.evvitix.demo.spheremare;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener for menu
 */
final class MenuTouchListener implements View.OnTouchListener {
    private MenuView menu;

    /**
     * Create a listener for the specified menu
     * @param menu menu component
     */
    MenuTouchListener(MenuView menu) {
        this.menu = menu;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        if (menu.selectedId != view.getId()) {
            view.requestFocus();
        }
        if (event.getAction() == MotionEvent.ACTION_UP)
            view.performClick();
        return true;
    }
}
