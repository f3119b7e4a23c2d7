/*
 * Base for fragments hosted by MainActivity, giving typed access to the host activity and to the
 * IWaiterApplication instance.
 */
package com.jalnetro.jalnetro.fragment;

import android.support.v4.app.Fragment;

import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.other.IWaiterApplication;

public class BaseFragment extends Fragment {
    protected MainActivity getMainActivity() {

        return (MainActivity) getActivity();
    }


    protected IWaiterApplication getApplication() {

        return (IWaiterApplication) getActivity().getApplication();
    }
}
