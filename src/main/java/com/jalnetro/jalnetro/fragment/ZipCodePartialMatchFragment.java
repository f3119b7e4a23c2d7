/*
 * Shows the screen for a delivery zip code that was only partly recognised, with example zip codes
 * and two ways out. "Order anyway" clears the application's full-match flag and then either moves
 * straight to the new-order screen or first posts the stored profile name, address and phone
 * through IWaiterRequest. The result comes back through OnFragmentReceivedResponse: success opens
 * the new-order screen, and failure shows a connection-error dialog. "Review" and the back button
 * both return to the delivery-address screen.
 */
package com.jalnetro.jalnetro.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.listeners.OnBackButtonPressedListener;
import com.jalnetro.jalnetro.listeners.OnFragmentReceivedResponseListener;
import com.jalnetro.jalnetro.other.FragmentOptions;
import com.jalnetro.jalnetro.other.IWaiterFonts;
import com.jalnetro.jalnetro.other.IWaiterRequest;
import com.jalnetro.jalnetro.other.ProfileUtils;
import com.jalnetro.jalnetro.other.ServerResponse;
import com.jalnetro.jalnetro.other.Util;
import com.jalnetro.jalnetro.response.UpdateUserInfoResponse;

import java.util.LinkedHashMap;
import java.util.Map;

public class ZipCodePartialMatchFragment extends BaseFragment implements OnFragmentReceivedResponseListener,
        OnBackButtonPressedListener {
    /**
     * Every view field is null until initializeViews runs from onCreateView, so the helpers below
     * must not be called before that.
     */
    private TextView snapTextView, weDontRecogniseTextView, didYouTypeItTextView, hereAreSomeExamplesTextView,
            zipCodeExamplesTextView;
    private Button orderAnywayButton, reviewButton;

    /**
     * Arguments are set to an empty Bundle, so getArguments() returns a Bundle rather than null
     * even though nothing is passed.
     */
    public static ZipCodePartialMatchFragment newInstance() {
        ZipCodePartialMatchFragment fragment = new ZipCodePartialMatchFragment();

        Bundle arguments = new Bundle();
        fragment.setArguments(arguments);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_dialog_zip_code_partial_match, container, false);

        initializeUI(rootView);
        return rootView;
    }

    /**
     * Views must be looked up first, since setTypeFace, setOnClickListener and setExampleZipCodes
     * all dereference the fields it fills.
     */
    private void initializeUI(View rootView) {
        initializeViews(rootView);
        setTypeFace();
        setOnClickListener();
        setExampleZipCodes();
    }

    private void initializeViews(View rootView) {
        snapTextView = (TextView) rootView.findViewById(R.id.zip_code_partial_match_snap);
        weDontRecogniseTextView = (TextView) rootView.findViewById(R.id.zip_code_partial_match_top_we_dont_recognise);
        didYouTypeItTextView = (TextView) rootView.findViewById(R.id.zip_code_partial_match_did_you_type);
        hereAreSomeExamplesTextView = (TextView) rootView.findViewById(R.id.zip_code_partial_match_here_are_some);
        zipCodeExamplesTextView = (TextView) rootView.findViewById(R.id.zip_code_partial_match_zip_code_examples);

        orderAnywayButton = (Button) rootView.findViewById(R.id.zip_code_partial_match_order_anyway_btn);
        reviewButton = (Button) rootView.findViewById(R.id.zip_code_partial_match_review_btn);
    }

    private void setExampleZipCodes() {
        zipCodeExamplesTextView.setText(Util.getExamplesZipCodes(getApplication()));
    }

    /**
     * Set type face for text view
     */
    private void setTypeFace() {
        // The typeface is requested once per view; all seven views, the examples text included,
        // get the same medium typeface.
        snapTextView.setTypeface(IWaiterFonts.getMediumTypeface(getMainActivity()));
        weDontRecogniseTextView.setTypeface(IWaiterFonts.getMediumTypeface(getMainActivity()));
        didYouTypeItTextView.setTypeface(IWaiterFonts.getMediumTypeface(getMainActivity()));
        hereAreSomeExamplesTextView.setTypeface(IWaiterFonts.getMediumTypeface(getMainActivity()));

        orderAnywayButton.setTypeface(IWaiterFonts.getMediumTypeface(getMainActivity()));
        reviewButton.setTypeface(IWaiterFonts.getMediumTypeface(getMainActivity()));

        zipCodeExamplesTextView.setTypeface(IWaiterFonts.getMediumTypeface(getMainActivity()));
    }

    /**
     * set on click listener to buttons
     */
    private void setOnClickListener() {
        orderAnywayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is cleared before orderAnyway, so it is already false whichever screen
                // comes next.
                getApplication().setZipcodeFullMatch(false);
                orderAnyway();
            }
        });

        reviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMainActivity().showFragment(FragmentOptions.ID_DELIVERY_ADDRESS_FRAGMENT);
            }
        });
    }

    private void orderAnyway() {
        // The update request is sent only when ProfileUtils reports that the delivery phone,
        // address or postcode differ from what it needs; otherwise the user goes on to the new
        // order directly.
        if (ProfileUtils.needUpdateData(getMainActivity(), getApplication().getDeliveryTelephone(),
                getApplication().getDeliveryAddress(), getApplication().getDeliveryPostcode())) {
            // LinkedHashMap keeps insertion order, so the parameters stay in the order name,
            // address, phone, followed by the device fields.
            Map<String, Object> params = new LinkedHashMap<String, Object>();
            params.put("name", ProfileUtils.getProfileName(getActivity()));
            params.put("address", ProfileUtils.getProfileAddress(getActivity()));
            params.put("phone", ProfileUtils.getProfilePhone(getActivity()));

            Util.addDeviceInfoToParams(params);

            // Passing this as the listener routes the server reply to OnFragmentReceivedResponse
            // below.
            new IWaiterRequest(8,
                    params, this, getActivity()).makeRequest();
        } else {
            getMainActivity().showFragment(FragmentOptions.ID_SHOW_NEW_ORDER_FRAGMENT);
        }
    }

    @Override
    public void onBackButtonPressed() {
        getMainActivity().showFragment(FragmentOptions.ID_DELIVERY_ADDRESS_FRAGMENT);
    }

    @Override
    public void OnFragmentReceivedResponse(ServerResponse serverResponse) {
        // Only UpdateUserInfoResponse is handled; any other response type is ignored and the
        // screen stays as it is.
        if (serverResponse instanceof UpdateUserInfoResponse) {
            onUserInfoUpdated((UpdateUserInfoResponse) serverResponse);
        }

    }

    private void onUserInfoUpdated(UpdateUserInfoResponse serverResponse) {
        // On a failed update the user stays on this screen after dismissing the dialog, because
        // the OK handler does nothing.
        if (serverResponse.isResultIsOK()) {
            getMainActivity().showFragment(FragmentOptions.ID_SHOW_NEW_ORDER_FRAGMENT);
        } else {
            Util.showDialog(getString(
                    R.string.dilog_error_title), getString(
                    R.string.dilog_connection_error_msg), getActivity(),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Nothing
                        }
                    }, getString(R.string.dialog_btn_ok_cap), null, null, 101);
        }
    }
}
