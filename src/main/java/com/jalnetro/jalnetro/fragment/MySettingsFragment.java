package com.jalnetro.jalnetro.fragment;

/**
 * A screen of FragmentOptions whose content is not part of this project.
 */
public class MySettingsFragment extends BaseFragment {

    public static MySettingsFragment newInstance() {
        return new MySettingsFragment();
    }
}
