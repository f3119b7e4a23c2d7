package com.jalnetro.jalnetro.fragment;

/**
 * A screen of FragmentOptions whose content is not part of this project.
 */
public class UserLoginFragment extends BaseFragment {

    public static UserLoginFragment newInstance() {
        return new UserLoginFragment();
    }
}
