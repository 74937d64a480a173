/*
 * Stand-in for the SlidingMenu library's SlidingSherlockFragmentActivity (com.slidingmenu.lib.app),
 * which no registry serves: an ActionBarSherlock fragment activity, here the app's ActivityBase, whose
 * content view lies above a SlidingMenu's behind view. Both are in the window, so findViewById finds
 * views of either.
 */
package com.slidingmenu.lib.app;

import android.view.View;

import com.elrivo.commons.ActivityBase;
import com.slidingmenu.lib.SlidingMenu;

public class SlidingSherlockFragmentActivity extends ActivityBase {

    private SlidingMenu slidingMenu;

    public SlidingMenu getSlidingMenu() {
        if (slidingMenu == null) {
            slidingMenu = new SlidingMenu(this);
        }
        return slidingMenu;
    }

    @Override
    public void setContentView(int layoutResId) {
        setContentView(getLayoutInflater().inflate(layoutResId, null));
    }

    @Override
    public void setContentView(View view) {
        getSlidingMenu().setContent(view);
        attachSlidingMenu();
    }

    public void setBehindContentView(int layoutResId) {
        getSlidingMenu().setMenu(getLayoutInflater().inflate(layoutResId, null));
        attachSlidingMenu();
    }

    /** Shows the menu when it is hidden and hides it when it is shown. */
    public void toggle() {
        getSlidingMenu().toggle();
    }

    private void attachSlidingMenu() {
        if (slidingMenu.getParent() == null) {
            super.setContentView(slidingMenu);
        }
    }
}
