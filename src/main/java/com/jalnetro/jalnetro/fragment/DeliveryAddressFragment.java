/*
 * Collects a delivery phone number, address and postcode, prefilled from the stored profile and
 * offered as autocomplete from a saved history, then checks the postcode with the server before
 * moving on in the ordering flow. Pressing validate or Done checks that no field is blank and
 * sends request 14; the reply comes back through OnFragmentReceivedResponse and is routed to
 * onZipCodeChecked. On a full match the fields are saved to the session and history, and request 8
 * is sent only if the profile changed; its reply leads to the new order screen. mHistoryHelper is
 * loaded in onCreateView and then used by setupAutoFill and saveUserProfileData, so the view must
 * be created before either runs.
 */
package com.jalnetro.jalnetro.fragment;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.adapters.AutoCompleteDeliveryPostCodeAdapter;
import com.jalnetro.jalnetro.listeners.OnBackButtonPressedListener;
import com.jalnetro.jalnetro.listeners.OnFragmentReceivedResponseListener;
import com.jalnetro.jalnetro.other.DeliveryAddressesHistory;
import com.jalnetro.jalnetro.other.FragmentOptions;
import com.jalnetro.jalnetro.other.IWLogs;
import com.jalnetro.jalnetro.other.IWaiterFonts;
import com.jalnetro.jalnetro.other.IWaiterRequest;
import com.jalnetro.jalnetro.other.ProfileUtils;
import com.jalnetro.jalnetro.other.ServerResponse;
import com.jalnetro.jalnetro.other.Util;
import com.jalnetro.jalnetro.response.CheckZipCodeResponse;
import com.jalnetro.jalnetro.response.UpdateUserInfoResponse;
import com.jalnetro.jalnetro.views.DeliveryPostCodeAutoCompleteView;

import java.util.LinkedHashMap;
import java.util.Map;

public class DeliveryAddressFragment extends BaseFragment implements OnBackButtonPressedListener,
                                                                     OnFragmentReceivedResponseListener {
    private static final String TAG = "DeliveryAddressFragment";

    private View mInflaterView;
    private TextView mValidateTv;
    private AutoCompleteTextView mDeliveryTelephoneEt;
    private AutoCompleteTextView mDeliveryAddressEt;
    private DeliveryPostCodeAutoCompleteView mDeliveryPostcodeEt;
    
    /**
     * Loaded from file in onCreateView; supplies the address and phone suggestion lists and is
     * written back to file after each save.
     */
    private DeliveryAddressesHistory mHistoryHelper;
    
    // stack navigation menu components
    private TextView mOverviewNavigationStack, mTimeNavigationStack, mAdressNavigationStack, mCheckoutNavigationStack;
    /**
     * Marker for the current step in the navigation strip; createStackNavigationMenu hides it
     * while showing the tick instead.
     */
    private ImageView mCurrentPositionInStack;
    private ImageView mCurrentPositionTick;

    /**
     * One filter instance is shared by all three fields.
     */
    private InputFilter filter = new InputFilter() {
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String blockCharacterSet = "\"~#^|$%*!@':;?{}=!$^'×÷<>{}€£¥₩%~`¤♡♥_|《》¡¿°•○●□■◇◆♧♣▲▼▶◀↑↓←→☆★▪";
            // The inserted text as a whole is looked up as a substring of the blocked set; typing
            // "#" alone matches, so returning an empty string drops it, while returning null keeps
            // the source unchanged.
            if (source != null && blockCharacterSet.contains(("" + source))) {
                return "";
            }
            return null;
        }
    };

    /**
     * Takes no parameters; the argument bundle is set but left empty.
     */
    public static DeliveryAddressFragment newInstance() {
        DeliveryAddressFragment fragment = new DeliveryAddressFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        IWLogs.d(TAG, "onCreateView called");
        mInflaterView = inflater.inflate(R.layout.delivery_address_fragment_layout, container, false);

        // Must run before setupAutoFill below, which reads the saved addresses and phones from
        // this helper.
        mHistoryHelper = DeliveryAddressesHistory.loadFromFile(getActivity());

        mValidateTv = (TextView) mInflaterView.findViewById(R.id.delivery_address_validate_tv);
        mDeliveryTelephoneEt = (AutoCompleteTextView) mInflaterView.findViewById(R.id.delivery_address_telephone_et);
        mDeliveryAddressEt = (AutoCompleteTextView) mInflaterView.findViewById(R.id.delivery_address_address_et);
        mDeliveryPostcodeEt = (DeliveryPostCodeAutoCompleteView) mInflaterView.findViewById(R.id.delivery_address_postcode_et);
        // The postcode view is handed its own progress bar.
        mDeliveryPostcodeEt.setProgressBar((ProgressBar) mInflaterView.findViewById(R.id.delivery_address_postcode_progressBar));

        // Pressing Next on the phone field moves focus to the address, and Next on the address
        // moves it to the postcode; the postcode field handles Done itself below.
        mDeliveryTelephoneEt.setOnEditorActionListener(new CustomEditorActionListener(mDeliveryAddressEt));
        mDeliveryAddressEt.setOnEditorActionListener(new CustomEditorActionListener(mDeliveryPostcodeEt));

        mValidateTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onValidate();
            }
        });

        mDeliveryPostcodeEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only Done triggers validation; returning false for other actions leaves them to
                // the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard();
                    onValidate();
                    return true;
                }
                return false;
            }
        });

        addCharFilters();

        createStackNavigationMenu();
        setupFonts(mInflaterView);
        
        // Runs last because it needs the history helper and all three fields in place; it runs
        // again in onViewStateRestored.
        setupAutoFill();

        return mInflaterView;
    }

    private void setupFonts(View rootView) {
        Typeface font = IWaiterFonts.get(getActivity()).getDaxCompactRegular();

        mDeliveryTelephoneEt.setTypeface(font);
        mDeliveryAddressEt.setTypeface(font);
        mDeliveryPostcodeEt.setTypeface(font);
        // These listeners open the suggestion list when a field with no text changes focus.
        mDeliveryPostcodeEt.setOnFocusChangeListener(new OnEditTextFocused());
        mDeliveryTelephoneEt.setOnFocusChangeListener(new OnEditTextFocused());
        mDeliveryAddressEt.setOnFocusChangeListener(new OnEditTextFocused());

        ((TextView) rootView.findViewById(R.id.delivery_address_telephone_tv)).setTypeface(font);
        ((TextView) rootView.findViewById(R.id.delivery_address_address_tv)).setTypeface(font);
        ((TextView) rootView.findViewById(R.id.delivery_address_postcode_tv)).setTypeface(font);

        ((TextView) rootView.findViewById(R.id.delivery_address_title_tv)).setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
        mValidateTv.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
    }

    private void createStackNavigationMenu() {

        // init text views

        mOverviewNavigationStack = (TextView) mInflaterView.findViewById(R.id.stack_activities_menu);
        mTimeNavigationStack = (TextView) mInflaterView.findViewById(R.id.stack_activities_time);
        mAdressNavigationStack = (TextView) mInflaterView.findViewById(R.id.stack_activities_place);
        mCheckoutNavigationStack = (TextView) mInflaterView.findViewById(R.id.stack_activities_checkout);

        // Called only after the four text views are found, since it uses each of them.
        setTypefaceNavigationMenu();

        // init images views
        mCurrentPositionInStack = (ImageView) mInflaterView.findViewById(R.id.iv_place_navigation_stack);
        mCurrentPositionTick = (ImageView) mInflaterView.findViewById(R.id.iv_tick_place);

        // set visibility
        mCurrentPositionTick.setVisibility(View.VISIBLE);
        mCurrentPositionInStack.setVisibility(View.INVISIBLE);
    }

    private void setTypefaceNavigationMenu(){

        mOverviewNavigationStack.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
        mTimeNavigationStack.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
        // The address entry is bold and the rest medium, marking this screen's step in the strip.
        mAdressNavigationStack.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactBold());
        mCheckoutNavigationStack.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
    }

    private void setPostcode(String postcode) {
        mDeliveryPostcodeEt.setText(postcode);
    }

    private String getPostcode() {
        return mDeliveryPostcodeEt.getText().toString();
    }

    private String getTelephone() {
        return mDeliveryTelephoneEt.getText().toString();
    }

    private String getAddress() {
        return mDeliveryAddressEt.getText().toString();
    }

    private void onValidate() {
        // Only input with no blank field reaches the network; otherwise an error dialog with a
        // no-op OK button is shown.
        if (fieldsValidated()) {
            checkZipCode();
        } else {
            Util.showDialog(getString(R.string.dilog_error_title),
                    getString(R.string.delivery_address_verify_error_msg),
                    getActivity(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    }, getString(R.string.dialog_btn_ok_cap), null, null );
        }
    }

    /**
     * Sends request 14 with the untrimmed postcode and the restaurant id, passing this fragment as
     * listener so the reply arrives in OnFragmentReceivedResponse; the LinkedHashMap keeps the
     * parameters in insertion order.
     */
    private void checkZipCode() {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("zipCode", getPostcode());
        params.put("restaurantId", getApplication().getRestaurantBean().getId());
        new IWaiterRequest(14, params, this, getActivity()).makeRequest();
    }

    private void gotoNextScreen(int fragmentId) {
        getMainActivity().showFragment(fragmentId);
    }


    /**
     * Adapters are rebuilt from the history on each call, and each field is overwritten with its
     * profile value, or cleared when Util.isEmptyProfileString judges that value empty, so any
     * typed text is replaced.
     */
    private void setupAutoFill() {
        String address = ProfileUtils.getProfileAddress(getActivity());
        String phone = ProfileUtils.getProfilePhone(getActivity());
        String postcode = ProfileUtils.getProfilePostcode(getActivity());

        mDeliveryAddressEt.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, mHistoryHelper.getAddresses()));
        mDeliveryTelephoneEt.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, mHistoryHelper.getPhones()));
        // Postcode suggestions come from a dedicated adapter built with the restaurant's country
        // id rather than from the history.
        mDeliveryPostcodeEt.setAdapter(new AutoCompleteDeliveryPostCodeAdapter(getActivity(),
                getApplication().getRestaurantBean().getCountryId()));

        if (!Util.isEmptyProfileString(phone))
            mDeliveryTelephoneEt.setText(phone);
        else
            mDeliveryTelephoneEt.setText("");

        if (!Util.isEmptyProfileString(address))
            mDeliveryAddressEt.setText(address);
        else
            mDeliveryAddressEt.setText("");

        if (!Util.isEmptyProfileString(postcode))
            setPostcode(postcode);
        else
            setPostcode("");

    }

    /**
     * Each field is trimmed first, so an address of three spaces counts as blank and fails
     * validation.
     */
    private boolean fieldsValidated() {
        return !getTelephone().trim().isEmpty() &&
               !getAddress().trim().isEmpty() &&
               !getPostcode().trim().isEmpty() &&
               !getPostcode().trim().isEmpty();
    }

    @Override
    public void onBackButtonPressed() {
        // Going back to the delivery or takeaway choice also clears the delivery flag in the
        // application state.
        getMainActivity().showFragment(FragmentOptions.ID_DELIVERY_TAKEAWAY_FRAGMENT);
        getApplication().setWantDelivery(false);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // This runs after the system restores widget text, so the profile values set by
        // setupAutoFill win over any restored input.
        setupAutoFill();
    }

    private void onUserInfoUpdated(UpdateUserInfoResponse response) {
        // A successful profile update leads to the new order screen; a failure shows a connection
        // error dialog and leaves the user here.
        if (response.isResultIsOK()) {
            gotoNextScreen(FragmentOptions.ID_SHOW_NEW_ORDER_FRAGMENT);
        } else {
            Util.showDialog(getString(R.string.dilog_error_title),
                    getString(R.string.dilog_connection_error_msg),
                    getActivity(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }, getString(R.string.dialog_btn_ok_cap), null, null,
                    101);
        }
    }

    @Override
    public void OnFragmentReceivedResponse(ServerResponse serverResponse) {
        // Replies are dispatched by runtime type; any other response type is ignored.
        if (serverResponse instanceof UpdateUserInfoResponse) {
            onUserInfoUpdated((UpdateUserInfoResponse) serverResponse);
        } else if (serverResponse instanceof CheckZipCodeResponse) {
            onZipCodeChecked((CheckZipCodeResponse) serverResponse);
        }
    }

    /**
     * A zip code that is valid and known in the DB updates the profile and records a full match
     * with its fee. A valid code that is not in the DB only saves session and history data before
     * showing the partial match screen. An invalid code saves nothing and shows the no match
     * screen.
     */
    private void onZipCodeChecked(CheckZipCodeResponse serverResponse) {
        // The DB check is tested first, so the second branch covers only codes that are valid but
        // unknown.
        if (serverResponse.isValid() && serverResponse.isExistingInDB()) {
            updateUserProfileAndMakeRequest();
            getApplication().setZipcodeFullMatch(true);
            getApplication().setZipcodeFee(serverResponse.getPrice());
        } else if (serverResponse.isValid()) {
            saveUserProfileData(getTelephone(), getAddress(), getPostcode());
            gotoNextScreen(FragmentOptions.ID_ZIP_CODE_PARTIAL_MATCH);
        } else {
            gotoNextScreen(FragmentOptions.ID_ZIP_CODE_NO_MATCH);
        }
    }

    private void updateUserProfileAndMakeRequest() {
        String code = getPostcode();
        String address = getAddress();
        String phone = getTelephone();
        // Session and history are saved before the comparison, so they are updated even when no
        // request is sent.
        saveUserProfileData(phone, address, code);
        // Request 8 is sent only when the profile data differs; otherwise the flow goes straight
        // to the new order screen, as a successful update would.
        if (ProfileUtils.needUpdateData(getMainActivity(), phone, address, code)){
            Map<String, Object> params = new LinkedHashMap<>();
            // Values are read back from the profile helpers rather than the fields, and the
            // postcode is not among them.
            params.put("name", ProfileUtils.getProfileName(getActivity()));
            params.put("address", ProfileUtils.getProfileAddress(getActivity()));
            params.put("phone", ProfileUtils.getProfilePhone(getActivity()));
            Util.addDeviceInfoToParams(params);

            new IWaiterRequest(8, params, this, getActivity()).makeRequest();
        } else {
            gotoNextScreen(FragmentOptions.ID_SHOW_NEW_ORDER_FRAGMENT);
        }
    }

    private void saveUserProfileData(String phone, String address, String code) {
        // save data to current session
        getApplication().setDeliveryPostcode(code);
        getApplication().setDeliveryAddress(address);
        getApplication().setDeliveryTelephone(phone);
        // The delivery price is always set to the restaurant's default fee here; the full match
        // path records the zip code fee separately.
        getApplication().setDeliveryPrice(getApplication().getRestaurantBean().getDeliveryFee());
        // save data to history for later use
        mHistoryHelper.addToHistory(address.trim(), phone.trim());
        mHistoryHelper.saveToFile(getActivity());
    }

    /**
     * Focus may be in any of the three fields, so the keyboard is hidden for each one.
     */
    private void hideKeyboard() {
        Util.hideKeyboard(getActivity(), mDeliveryPostcodeEt);
        Util.hideKeyboard(getActivity(), mDeliveryAddressEt);
        Util.hideKeyboard(getActivity(), mDeliveryTelephoneEt);
    }

    private void addCharFilters() {
        // setFilters replaces any filters a field already had with the single shared character
        // filter.
        mDeliveryTelephoneEt.setFilters(new InputFilter[] { filter });
        mDeliveryAddressEt.setFilters(new InputFilter[] { filter });
        mDeliveryPostcodeEt.setFilters(new InputFilter[] { filter });
    }

    /**
     * Moves focus to a fixed next view when the keyboard's Next action is pressed, and reports the
     * event as handled.
     */
    private class CustomEditorActionListener implements TextView.OnEditorActionListener {
        private final View mNextView;

        private CustomEditorActionListener(View nextView) {
            mNextView = nextView;
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                mNextView.requestFocus();
                return true;
            }
            return false;
        }
    }

    /**
     * Only onFocusChange does anything; the text watcher methods are empty.
     */
    private class OnEditTextFocused implements View.OnFocusChangeListener, TextWatcher {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // The cast means this listener may only be attached to AutoCompleteTextView instances,
            // as it is in setupFonts.
            AutoCompleteTextView tv = (AutoCompleteTextView) v;
            // hasFocus is not checked, so an empty field shows its suggestions both when it gains
            // focus and when it loses it.
            if (tv.getText().length() == 0)
                tv.showDropDown();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
