package com.jalnetro.jalnetro.fragment;

/**
 * A screen of FragmentOptions whose content is not part of this project.
 */
public class UpdateFragment extends BaseFragment {

    public static UpdateFragment newInstance() {
        return new UpdateFragment();
    }
}
