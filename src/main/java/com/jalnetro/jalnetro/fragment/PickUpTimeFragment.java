package com.jalnetro.jalnetro.fragment;

/**
 * A screen of FragmentOptions whose content is not part of this project.
 */
public class PickUpTimeFragment extends BaseFragment {

    public static PickUpTimeFragment newInstance() {
        return new PickUpTimeFragment();
    }
}
