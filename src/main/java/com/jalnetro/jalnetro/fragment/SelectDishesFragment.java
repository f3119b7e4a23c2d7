package com.jalnetro.jalnetro.fragment;

/**
 * A screen of FragmentOptions whose content is not part of this project.
 */
public class SelectDishesFragment extends BaseFragment {

    public static SelectDishesFragment newInstance() {
        return new SelectDishesFragment();
    }
}
