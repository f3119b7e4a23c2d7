package com.jalnetro.jalnetro.fragment;

/**
 * A screen of FragmentOptions whose content is not part of this project.
 */
public class SelectRestaurantFragment extends BaseFragment {

    public static SelectRestaurantFragment newInstance() {
        return new SelectRestaurantFragment();
    }
}
