/*
 * Stand-in for the SlidingMenu library's SlidingMenu (com.slidingmenu.lib), which no registry serves:
 * a side menu whose behind view lies under the content (the above view). toggle() slides the content
 * to the right to show the menu, leaving the behind offset of it in view, and slides it back; in
 * TOUCHMODE_FULLSCREEN a horizontal swipe over the content does the same.
 */
package com.slidingmenu.lib;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int TOUCHMODE_FULLSCREEN = 1;

    private final FrameLayout behind;
    private final FrameLayout above;
    private int behindOffset;
    private float behindScrollScale;
    private int touchModeAbove;
    private boolean showing;
    private float downX;
    private float downY;

    public SlidingMenu(Context context) {
        super(context);
        behind = new FrameLayout(context);
        above = new FrameLayout(context);
        addView(behind, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(above, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        behind.setVisibility(INVISIBLE);
    }

    public void setMenu(View view) {
        behind.removeAllViews();
        behind.addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setContent(View view) {
        above.removeAllViews();
        above.addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** The width of content left in view beside the open menu. */
    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        ((LayoutParams) behind.getLayoutParams()).rightMargin = behindOffset;
        behind.requestLayout();
    }

    /** How far the closed menu sits to the left, as a part of its width. */
    public void setBehindScrollScale(float scale) {
        behindScrollScale = scale;
        place();
    }

    public void setTouchModeAbove(int mode) {
        touchModeAbove = mode;
    }

    public void toggle() {
        showing = !showing;
        place();
    }

    private void place() {
        int menuWidth = Math.max(0, getWidth() - behindOffset);
        behind.setVisibility(showing ? VISIBLE : INVISIBLE);
        behind.setTranslationX(showing ? 0 : -menuWidth * behindScrollScale);
        above.setTranslationX(showing ? menuWidth : 0);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        place();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (touchModeAbove != TOUCHMODE_FULLSCREEN) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float dx = event.getX() - downX;
            if (Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledTouchSlop()
                    && Math.abs(dx) > Math.abs(event.getY() - downY) && (dx > 0) != showing) {
                toggle();
                return true;
            }
        }
        return false;
    }
}
