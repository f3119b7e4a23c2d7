/*
 * Hosts the app's screens in one container and shows one at a time. onCreate fills mFragments
 * through FragmentOptions and opens the restaurant selection screen. showFragment then swaps the
 * container's fragment by id and records the id it leaves in IWaiterApplication. A back press goes
 * to the current fragment when that fragment implements OnBackButtonPressedListener.
 */
package com.jalnetro.jalnetro.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.listeners.OnBackButtonPressedListener;
import com.jalnetro.jalnetro.other.FragmentOptions;
import com.jalnetro.jalnetro.other.IWLogs;
import com.jalnetro.jalnetro.other.IWaiterApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * The one activity: it holds every screen of FragmentOptions and shows one at a time.
 */
public class MainActivity extends FragmentActivity {
    private static final String TAG = "MainActivity";

    private final List<Fragment> mFragments = new ArrayList<>();
    /**
     * Starts at the first screen's id, so the first showFragment call from onCreate records that
     * same id as the previous screen.
     */
    private int mCurrentFragmentId = FragmentOptions.ID_SELECT_RESTAURANT_FRAGMENT;
    private boolean mCountDownEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must run before showFragment, which reads from this list.
        FragmentOptions.initFragmentsList(mFragments);
        showFragment(FragmentOptions.ID_SELECT_RESTAURANT_FRAGMENT);
    }

    /**
     * Replaces the shown screen with the screen of that id and keeps the one it leaves as the
     * previous screen.
     */
    public void showFragment(int fragmentId) {
        ((IWaiterApplication) getApplication()).setPreviousFragmentId(mCurrentFragmentId);
        mCurrentFragmentId = fragmentId;
        // The id is used as a position in mFragments, so it must lie within the list
        // FragmentOptions filled. An unknown id throws IndexOutOfBoundsException after the
        // previous id and mCurrentFragmentId have already been updated.
        Fragment fragment = mFragments.get(fragmentId);
        IWLogs.i(TAG, "showFragment " + fragmentId + " " + fragment.getClass().getSimpleName());
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_fragment_container, fragment)
                .commit();
    }

    public void setCountDownEnabled(boolean countDownEnabled) {
        mCountDownEnabled = countDownEnabled;
    }

    @Override
    public void onBackPressed() {
        // Finds the screen by the last id passed to showFragment, not by what the fragment manager
        // currently holds.
        Fragment fragment = mFragments.get(mCurrentFragmentId);
        if (fragment instanceof OnBackButtonPressedListener) {
            ((OnBackButtonPressedListener) fragment).onBackButtonPressed();
        } else {
            super.onBackPressed();
        }
    }
}
