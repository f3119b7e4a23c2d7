package com.jalnetro.jalnetro.listeners;

import android.view.MotionEvent;
import android.view.View;

/**
 * Calls onSwipeRight when a touch moves to the right further than it moves up or down.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {
    private static final float SWIPE_DISTANCE = 100;

    private float mDownX, mDownY;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mDownX = event.getX();
            mDownY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - mDownX;
            if (dx > SWIPE_DISTANCE && dx > Math.abs(event.getY() - mDownY)) {
                onSwipeRight();
            }
        }
        return true;
    }

    public void onSwipeRight() {
    }
}
