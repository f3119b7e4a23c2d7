package com.jalnetro.jalnetro.fragment;

/**
 * A screen of FragmentOptions whose content is not part of this project.
 */
public class MyProfileFragment extends BaseFragment {

    public static MyProfileFragment newInstance() {
        return new MyProfileFragment();
    }
}
