package com.jalnetro.jalnetro.fragment;

/**
 * A screen of FragmentOptions whose content is not part of this project.
 */
public class ZipCodeNoMatchFragment extends BaseFragment {

    public static ZipCodeNoMatchFragment newInstance() {
        return new ZipCodeNoMatchFragment();
    }
}
