package com.jalnetro.jalnetro.fragment;

/**
 * A screen of FragmentOptions whose content is not part of this project.
 */
public class RestaurantInfoFragment extends BaseFragment {

    public static RestaurantInfoFragment newInstance() {
        return new RestaurantInfoFragment();
    }
}
