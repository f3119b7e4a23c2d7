package com.jalnetro.jalnetro.fragment;

/**
 * A screen of FragmentOptions whose content is not part of this project.
 */
public class RestaurantMainMenuFragment extends BaseFragment {

    public static RestaurantMainMenuFragment newInstance() {
        return new RestaurantMainMenuFragment();
    }
}
