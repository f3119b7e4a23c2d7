package com.jalnetro.jalnetro.fragment;

/**
 * A screen of FragmentOptions whose content is not part of this project.
 */
public class CvvNumberFragment extends BaseFragment {

    public static CvvNumberFragment newInstance() {
        return new CvvNumberFragment();
    }
}
