package com.jalnetro.jalnetro.fragment;

/**
 * A screen of FragmentOptions whose content is not part of this project.
 */
public class CustomizeOrderFragment extends BaseFragment {

    public static CustomizeOrderFragment newInstance() {
        return new CustomizeOrderFragment();
    }
}
