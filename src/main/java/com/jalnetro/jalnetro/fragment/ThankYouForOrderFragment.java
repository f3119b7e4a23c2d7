package com.jalnetro.jalnetro.fragment;

/**
 * A screen of FragmentOptions whose content is not part of this project.
 */
public class ThankYouForOrderFragment extends BaseFragment {

    public static ThankYouForOrderFragment newInstance() {
        return new ThankYouForOrderFragment();
    }
}
