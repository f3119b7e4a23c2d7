package com.jalnetro.jalnetro.fragment;

/**
 * A screen of FragmentOptions whose content is not part of this project.
 */
public class DeliveryTakeawayFragment extends BaseFragment {

    public static DeliveryTakeawayFragment newInstance() {
        return new DeliveryTakeawayFragment();
    }
}
