package com.jalnetro.jalnetro.fragment;

/**
 * A screen of FragmentOptions whose content is not part of this project.
 */
public class SelectServerFragment extends BaseFragment {

    public static SelectServerFragment newInstance() {
        return new SelectServerFragment();
    }
}
