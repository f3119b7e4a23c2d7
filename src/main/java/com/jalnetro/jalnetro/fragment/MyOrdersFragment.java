package com.jalnetro.jalnetro.fragment;

/**
 * A screen of FragmentOptions whose content is not part of this project.
 */
public class MyOrdersFragment extends BaseFragment {

    public static MyOrdersFragment newInstance() {
        return new MyOrdersFragment();
    }
}
