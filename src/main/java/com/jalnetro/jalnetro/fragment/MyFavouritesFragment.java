package com.jalnetro.jalnetro.fragment;

/**
 * A screen of FragmentOptions whose content is not part of this project.
 */
public class MyFavouritesFragment extends BaseFragment {

    public static MyFavouritesFragment newInstance() {
        return new MyFavouritesFragment();
    }
}
