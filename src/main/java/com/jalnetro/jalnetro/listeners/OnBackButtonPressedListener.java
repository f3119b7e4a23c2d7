package com.jalnetro.jalnetro.listeners;

/**
 * A screen that handles the back key itself; MainActivity hands the key on to it.
 */
public interface OnBackButtonPressedListener {
    void onBackButtonPressed();
}
