/*
 * Lets the user add, replace or remove the payment card stored on their profile. onCreateView
 * finds the views, shows the masked stored card if there is one, installs the listeners and hides
 * the scan option when card.io cannot use the camera. The register button validates the number and
 * then the expiry, encrypts both and sends a request. The remove link confirms in a dialog and
 * then sends its own request. Replies from both requests come back through
 * OnFragmentReceivedResponse, which updates the stored masked number and navigates. The month and
 * year fields share the refocuced flag so that focus moves between them as digits are typed or
 * erased.
 */
package com.jalnetro.jalnetro.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.listeners.OnBackButtonPressedListener;
import com.jalnetro.jalnetro.listeners.OnFragmentReceivedResponseListener;
import com.jalnetro.jalnetro.listeners.OnSwipeTouchListener;
import com.jalnetro.jalnetro.models.PaymentMethod;
import com.jalnetro.jalnetro.other.AnalyticsHelper;
import com.jalnetro.jalnetro.other.FragmentOptions;
import com.jalnetro.jalnetro.other.IWLogs;
import com.jalnetro.jalnetro.other.IWaiterFonts;
import com.jalnetro.jalnetro.other.IWaiterRequest;
import com.jalnetro.jalnetro.other.ProfileUtils;
import com.jalnetro.jalnetro.other.ServerResponse;
import com.jalnetro.jalnetro.other.Util;
import com.jalnetro.jalnetro.response.RemoveCreditCardResponse;
import com.jalnetro.jalnetro.response.UpdateCreditCardResponse;
import com.jalnetro.jalnetro.views.CreditCardNumberEditText;

import io.card.payment.CardIOActivity;
import io.card.payment.CardType;
import io.card.payment.CreditCard;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Class with logic & presentation for adding credit card
 */
public class AddCreditCardFragment extends BaseFragment implements OnBackButtonPressedListener, OnFragmentReceivedResponseListener {

    private static final String TAG = "AddCreditCardFragment";

    /**
     * Passed to startActivityForResult in scanCard, so onActivityResult can tell a card.io scan
     * result apart from other results.
     */
    private static final int MY_SCAN_REQUEST_CODE = 100;
    private static final String MY_CARDIO_APP_TOKEN = "YOUR_CARDIO_APP_TOKEN";

    private CreditCardNumberEditText mCreditCardNumberEt;
    private EditText mExpiryMonthEd;
    private EditText mExpiryYearEd;
    private Button mRegisterCardBtn;
    private Button mScanYourCardBtn;
    private TextView mCurrentCardNumberTv;
    private View mCurrentCardView;
    private TextView mAddCreditCardTv;
    private TextView mDoItInEasyWayTitleTv;
    private TextView mRemoveCreditCardTv;
    private View mScanYourCardView;
    private CoordinatorLayout mSnackbarConteiner;
    /**
     * Shared by the month key listener and both expiry watchers. It is true once focus has moved
     * from month to year on its own. That stops the month watcher from moving focus again, and it
     * lets an emptied year field send focus back to the month.
     */
    boolean refocuced = false;
    /**
     * Maps card.io type names to the subtype strings compared with PaymentMethod.getSubtype in
     * switchPaymentMethod. It has only Visa and MasterCard entries, so a Maestro card looks up to
     * null.
     */
    private static final HashMap<String, String> cardTypes = new HashMap<String, String>();
    static {
        cardTypes.put(CardType.VISA.name, "visa");
        cardTypes.put(CardType.MASTERCARD.name, "master-card");
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.add_credit_card_fragment_layout, container, false);

        mCreditCardNumberEt = (CreditCardNumberEditText) root.findViewById(R.id.credit_card_number_et);
        mExpiryMonthEd = (EditText) root.findViewById(R.id.expiryMonthEt);
        mScanYourCardView = root.findViewById(R.id.scanYourCardView);
        mExpiryYearEd = (EditText) root.findViewById(R.id.expiryYearEt);
        mRegisterCardBtn = (Button) root.findViewById(R.id.register_card_btn);
        mScanYourCardBtn = (Button) root.findViewById(R.id.onScanPressBtn);
        mCurrentCardView = root.findViewById(R.id.current_card_view);
        mAddCreditCardTv = (TextView) root.findViewById(R.id.add_credit_card_title_tv);
        mCurrentCardNumberTv = (TextView) root.findViewById(R.id.current_credit_card_number_tv);
        mDoItInEasyWayTitleTv = (TextView) root.findViewById(R.id.do_it_in_easy_way_tv);
        mRemoveCreditCardTv = (TextView) root.findViewById(R.id.current_credit_remove_credit_card);
        mSnackbarConteiner = (CoordinatorLayout) root.findViewById(R.id.conteiner);
        // Whether the keyboard moves next, down or right, it goes from the card number to the
        // month field.
        mCreditCardNumberEt.setNextFocusForwardId(mExpiryMonthEd.getId());
        mCreditCardNumberEt.setNextFocusDownId(mExpiryMonthEd.getId());
        mCreditCardNumberEt.setNextFocusRightId(mExpiryMonthEd.getId());
        // These three calls use the fields looked up above, so they must come after the
        // findViewById lines.
        checkIfCardAlreadyAdded();
        setListeners();
        checkCanReadCardWithCamera();
        setTypefaces(root);

        // A right swipe anywhere on the root view acts the same as the back button.
        root.findViewById(R.id.add_credit_card_root_view).setOnTouchListener(new OnSwipeTouchListener() {
            @Override
            public void onSwipeRight() {
                onBackButtonPressed();
            }
        });

        return root;
    }

    /**
     * Shown after a card is removed: a long snackbar with a red background, pinned to the top,
     * with centred 18sp text. The cast to CoordinatorLayout.LayoutParams depends on
     * mSnackbarConteiner being a CoordinatorLayout, and setting the gravity only takes effect once
     * the params are set back at the end.
     */
    private void createCustomSnackbar() {
        Snackbar snackbar = Snackbar.make(mSnackbarConteiner, getResources().getString(R.string.credit_card_remove_successfully_removed), Snackbar.LENGTH_LONG);

        View sbView = snackbar.getView();
        sbView.setBackgroundColor(Color.RED);

        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) sbView.getLayoutParams();
        params.gravity = Gravity.TOP;

        // snackbar_text is the design library's id for the message view. The null check skips
        // restyling if the view is not found.
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        if (textView != null) {
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        }

        sbView.setLayoutParams(params);

        snackbar.show();
    }

    /**
     * Instance creation of this fragment
     *
     * @return instance of this fragment
     */
    public static AddCreditCardFragment newInstance() {
        AddCreditCardFragment fragment = new AddCreditCardFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Checks if credit card is already added to current profile
     */
    private void checkIfCardAlreadyAdded() {
        String iWaiterCCNumber = ProfileUtils.getProfileIWaiterCCNumber(getActivity());
        // The text "null" or a single character counts as no card. Any other value shows the
        // current-card block with a "change card" title.
        if (iWaiterCCNumber.equals("null") || iWaiterCCNumber.length() == 1) {
            mCurrentCardView.setVisibility(View.GONE);
            mAddCreditCardTv.setText(getActivity().getString(R.string.add_credit_card_add_card));
        } else {
            mCurrentCardView.setVisibility(View.VISIBLE);
            mAddCreditCardTv.setText(getActivity().getString(R.string.add_credit_card_change_credit_card));
            try {
                // Shows only the last four characters. For example, a stored "4111 **** **** 1111"
                // becomes "**** **** **** 1111". A value shorter than four characters makes
                // substring throw, and the catch then shows ERROR instead.
                mCurrentCardNumberTv.setText("**** **** **** " + iWaiterCCNumber.substring(iWaiterCCNumber.length() - 4, iWaiterCCNumber.length()));
            } catch (Exception e) {
                e.printStackTrace();
                mCurrentCardNumberTv.setText("**** **** **** ERROR");
            }

        }
    }

    /**
     * Sets correct fonts for each view
     *
     * @param root
     */
    private void setTypefaces(View root) {
        ((TextView) root.findViewById(R.id.add_credit_card_title_tv)).setTypeface(
                IWaiterFonts.get(getActivity()).getDaxCompactRegular());
        ((TextView) root.findViewById(R.id.current_credit_card_title_tv)).setTypeface(
                IWaiterFonts.get(getActivity()).getDaxCompactRegular());
        ((TextView) root.findViewById(R.id.do_it_in_easy_way_tv)).setTypeface(
                IWaiterFonts.get(getActivity()).getDaxCompactRegular());
        ((TextView) root.findViewById(R.id.credit_card_tv)).setTypeface(
                IWaiterFonts.get(getActivity()).getDaxCompactBold());
        ((TextView) root.findViewById(R.id.credit_card_number_et)).setTypeface(
                IWaiterFonts.get(getActivity()).getDaxCompactMedium());
        ((TextView) root.findViewById(R.id.current_credit_card_number_tv)).setTypeface(
                IWaiterFonts.get(getActivity()).getDaxCompactMedium());
        ((TextView) root.findViewById(R.id.expiry_date_tv)).setTypeface(
                IWaiterFonts.get(getActivity()).getDaxCompactBold());
        mExpiryMonthEd.setTypeface(
                IWaiterFonts.get(getActivity()).getDaxCompactMedium());
        mExpiryYearEd.setTypeface(
                IWaiterFonts.get(getActivity()).getDaxCompactMedium());
        mRegisterCardBtn.setTypeface(
                IWaiterFonts.get(getActivity()).getDaxCompactRegular());
        mScanYourCardBtn.setTypeface(
                IWaiterFonts.get(getActivity()).getDaxCompactMedium());
    }

    /**
     * Set all listeners for all views
     */
    private void setListeners() {
        mRegisterCardBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.getInstance(getMainActivity()).logEvent("My credit card screen", "Action", "Add Card");

                String creditCardNumber = mCreditCardNumberEt.getText().toString();
                String expiryDateMonth = mExpiryMonthEd.getText().toString();
                String expiryDateYear = mExpiryYearEd.getText().toString();

                // The number is checked first, and the expiry only when the number passes. So at
                // most one error dialog appears per click, and a request is sent only when both
                // checks pass.
                if (validateCreditCardNumber(creditCardNumber)) {
                    if (validateExpiryDate(expiryDateMonth, expiryDateYear)) {
                        registerCreditCard(creditCardNumber, expiryDateMonth, expiryDateYear);
                    }
                }
            }
        });

        mScanYourCardBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanCard();
            }
        });

        mExpiryMonthEd.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // When a printing key is pressed and the month already has two characters, that
                // key's character starts the year field and focus moves there. Returning false
                // leaves default key handling in place.
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.isPrintingKey()) {
                    if (mExpiryMonthEd.getText().toString().length() == 2) {
                        // getUnicodeChar is given the current meta state, so shifted keys give
                        // their shifted character.
                        int keyunicode = event.getUnicodeChar(event.getMetaState());
                        char character = (char) keyunicode;
                        mExpiryYearEd.setText(character + "");
                        mExpiryYearEd.requestFocus();
                        // Marks the jump as done so the month watcher does not request year focus
                        // a second time.
                        refocuced = true;
                        // Puts the cursor after the character just inserted, so further typing
                        // appends to it.
                        mExpiryYearEd.setSelection(mExpiryYearEd.getText().toString().length());
                        IWLogs.d(TAG, "char = "+character);
                    }
                }
                return false;
            }
        });

        // textLength keeps the length seen on the previous call. Comparing it with the new length
        // tells typing from erasing; an equal length counts as erasing.
        mExpiryMonthEd.addTextChangedListener(new TextWatcher() {
            int textLength = 0;
            boolean erase = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {


                String str = s.toString();

                if (textLength < str.length()) {
                    erase = false;
                } else {
                    erase = true;
                }


                textLength = str.length();

                // A single digit from 2 to 9 can only start a month, so it is padded with a
                // leading zero. Typing "5" calls setText("05"), which re-enters this watcher with
                // length 2. That call sets textLength to 2, sets refocuced and moves focus to the
                // year. When the outer call resumes, setSelection(textLength) puts the cursor at
                // 2, and the later refocus check is skipped.
                if (textLength == 1) {
                    for (int i = 2; i <= 9; i++) {
                        IWLogs.d(TAG, "i = " + i + " text = " + str);
                        if (str.equals(String.valueOf(i))) {
                            IWLogs.d(TAG, "i = text erace = " + erase);
                            if (!erase) {
                                mExpiryMonthEd.setText("0" + str);
                                str = "0" + str;
                                mExpiryMonthEd.setSelection(textLength);
                            }
                        }

                    }

                    // Erasing down to a lone "0" clears the field. For example, backspace on "05"
                    // leaves "0", then "". The flag is reset so the next two digits jump to the
                    // year again.
                    if (str.equals("0") && erase) {
                        mExpiryMonthEd.setText("");
                        refocuced = false;
                        mExpiryMonthEd.setSelection(0);
                    }
                }

                // When the month reaches two characters, focus jumps to the year once. The flag
                // stops a repeat while the month stays at two characters.
                if (textLength == 2 && !refocuced) {

                    refocuced = true;
                    mExpiryYearEd.requestFocus();


                }
                // An empty month re-enables the automatic jump.
                if (textLength == 0) {
                    refocuced = false;
                }

                // The text takes one colour once two or more characters are entered and another
                // while fewer are present, as a completeness hint.
                if (textLength >= 2) {
                    mExpiryMonthEd.setTextColor(Color.parseColor("#006400"));
                } else {
                    mExpiryMonthEd.setTextColor(Color.parseColor("#8B0000"));
                }
            }
        });

        mExpiryYearEd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                String str = s.toString();

                // Erasing the year completely after an automatic jump sends focus back to the
                // month. The flag is cleared so this happens only once.
                if (str.length() == 0 && refocuced) {

                    refocuced = false;
                    mExpiryMonthEd.requestFocus();
                }
                if (str.length() >= 2) {
                    mExpiryYearEd.setTextColor(Color.parseColor("#006400"));
                } else {
                    mExpiryYearEd.setTextColor(Color.parseColor("#8B0000"));
                }
            }
        });

        mRemoveCreditCardTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRemoveCardDialog();
            }
        });
    }

    /**
     * Shows dialog for removing credit card and sets listeners for yes/no button
     */
    private void showRemoveCardDialog() {
        String iWaiterCCNumber = ProfileUtils.getProfileIWaiterCCNumber(getActivity());
        // saveCreditCardToPreferences keeps the first four digits of the masked number, so the
        // type is taken from them.
        CardType cardType = CardType.fromCardNumber(iWaiterCCNumber);
        // fromCardNumber works on the stored masked string, so the name shown reflects only its
        // first digits.
        String type = cardType.name;

        String title = getResources().getString(R.string.credit_card_remove_card_dialog_title);
        // The message lists the card type and the last four characters of the stored value. A
        // stored value shorter than four characters makes substring throw here.
        String message =
                getResources().getString(R.string.credit_card_massage1) + "\n"
                        + getApplication().getString(R.string.credit_card_massage2) + "\n"
                        + type + " **** **** **** " + iWaiterCCNumber.substring(iWaiterCCNumber.length() - 4, iWaiterCCNumber.length()) + "\n\n"
                        + getApplication().getString(R.string.credit_card_massage3);
        // "Yes" starts the removal request.
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                removeCreditCard();
            }
        };
        // "Cancel" does nothing beyond the dialog's own dismissal.
        DialogInterface.OnClickListener onClickListener2 = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        };
        String buttonText1 = getResources().getString(R.string.credit_card_remove_yes);
        String buttonText2 = getResources().getString(R.string.credit_card_remove_cancel);

        Util.showDialogForRemoveCard(title, message, getActivity(), onClickListener, buttonText1, onClickListener2, buttonText2);
    }

    /**
     * Remove credit card
     */
    private void removeCreditCard() {
        AnalyticsHelper.getInstance(getMainActivity()).logEvent("My credit card screen", "Action", "Remove Card");
        // This fragment is passed as the listener, so the server's reply is handled in
        // OnFragmentReceivedResponse.
        new IWaiterRequest(13, null, this, getActivity()).makeRequest();
    }

    /**
     * Validates entered credit card number
     *
     * @param creditCardNumber credit card number
     * @return true if valid, false if not
     */
    private boolean validateCreditCardNumber(String creditCardNumber) {
        // Basic credit card validation
        boolean cardNumberIsCorrect = true;
        // Text of at least 19 characters with a supported type passes. Shorter text gets the
        // invalid-card dialog. Text that is long enough but of another type gets the type-error
        // dialog.
        if (creditCardNumber.length() >= 19 && checkSupportedCreditCardType(creditCardNumber)) {
            // card number is valid
        } else {
            if (creditCardNumber.length() < 19) {
                cardNumberIsCorrect = false;
                Util.showDialog(getActivity().getString(R.string.add_credit_card_invalid_card), getActivity().getString(R.string.add_credit_card_invalid_card_message), getActivity(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                }, getString(R.string.dialog_btn_ok_cap), null, null);
            } else {
                cardNumberIsCorrect = false;
                Util.showDialog(null, getActivity().getString(R.string.add_credit_card_screen_cc_type_error_message), getActivity(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                }, getString(R.string.dialog_btn_ok_cap), null, null);
            }
        }

        return cardNumberIsCorrect;
    }

    /**
     * Makes sure that supported credit card will be used
     *
     * @param creditCardNumber entered by user
     * @return true if credit card is supported (visa, mastercard, maestro), false otherwise.
     */
    private boolean checkSupportedCreditCardType(String creditCardNumber) {
        CardType cardType = CardType.fromCardNumber(creditCardNumber);
        // Maestro is accepted here, but cardTypes has no Maestro entry, so switchPaymentMethod
        // finds no subtype for it.
        return (cardType.equals(CardType.MASTERCARD) || cardType.equals(CardType.MAESTRO) || cardType.equals(CardType.VISA));
    }

    /**
     * Validates expiry date of entered credit card
     *
     * @param  expiryDateMonth month
     * @param  expiryDateYear  year
     * @return true if valid, false if not
     */
    private boolean validateExpiryDate(String expiryDateMonth, String expiryDateYear) {
        IWLogs.e(TAG, "month = " + expiryDateMonth + " year = " + expiryDateYear);
        boolean isDateValid = true;
        // Integer.parseInt is reached only when the month has two characters, because &&
        // short-circuits. The month must be 01 to 12, and the year is only checked for length.
        if (!(expiryDateMonth.length() == 2 && (Integer.parseInt(expiryDateMonth) >= 1) && (Integer.parseInt(expiryDateMonth) <= 12) && expiryDateYear.length() == 2)) {
            isDateValid = false;
            Util.showDialog(getString(R.string.add_credit_card_invalid_date_title), getString(R.string.add_credit_card_invalid_date_msg), getActivity(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // do nothing
                }
            }, getString(R.string.dialog_btn_ok_cap), null, null);
        }
        return isDateValid;
    }

    /**
     * When card.io reports that it cannot read cards with the camera, the scan button area and its
     * title are hidden, leaving manual entry only.
     */
    private void checkCanReadCardWithCamera() {
        if (!CardIOActivity.canReadCardWithCamera()) {
            mScanYourCardView.setVisibility(View.GONE);
            mDoItInEasyWayTitleTv.setVisibility(View.GONE);
        } else {
            mScanYourCardView.setVisibility(View.VISIBLE);
            mDoItInEasyWayTitleTv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The fields are cleared so entered card data does not stay on screen after the user leaves.
     * Clearing the month first resets refocuced through its watcher. The year watcher then sees an
     * empty field with the flag already false, so it does not pull focus to the month.
     */
    public void onPause() {
        super.onPause();
        // clear all data
        mCreditCardNumberEt.setText("");
        mExpiryMonthEd.setText("");
        mExpiryYearEd.setText("");
        Util.hideKeyboard(getActivity(), mCreditCardNumberEt);
        Util.hideKeyboard(getActivity(), mExpiryMonthEd);
        Util.hideKeyboard(getActivity(), mExpiryYearEd);
    }

    /**
     * Encrypts entered card number & expiration date, after that send it to server, so it will be added to users profile
     * @param creditCardNumber credit card number
     * @param expirationMonth month
     * @param expirationYear year
     */
    private void registerCreditCard(String creditCardNumber, String expirationMonth, String expirationYear) {
        // A LinkedHashMap keeps "number" ahead of "expDate" in insertion order.
        Map<String, Object> params = new LinkedHashMap<>();

        // Prepare values that should be sent to server
        params.put("number", getApplication().getBraintree().encrypt(creditCardNumber));
        // The year gets a "20" prefix. For example, month "05" and year "27" are encrypted as
        // "05/2027".
        params.put("expDate", getApplication().getBraintree().encrypt(expirationMonth + "/20" + expirationYear));

        // Start updating process
        new IWaiterRequest(5, params, this, getActivity()).makeRequest();
    }

    /**
     * Starts activity for scanning credit card
     */
    private void scanCard() {
        Intent scanIntent = new Intent(getActivity(), CardIOActivity.class);

        // card.io must capture the expiry, but neither the CVV nor the postal code is requested.
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);

        startActivityForResult(scanIntent, MY_SCAN_REQUEST_CODE);

        AnalyticsHelper.getInstance(getMainActivity()).logEvent("My credit card screen", "Action", "Scan Card");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled scan, a result for another request code or a result without a scan extra is
        // ignored.
        if (requestCode == MY_SCAN_REQUEST_CODE && data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
            CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);
            // When the scanned expiry is invalid, no field is filled.
            if (scanResult.isExpiryValid()) {
                // Converts to the two-character forms that validateExpiryDate requires: a year of
                // 2027 becomes "27", and a month of 5 becomes "05".
                String year = Integer.toString(scanResult.expiryYear).substring(2);
                String month = String.format("%02d", scanResult.expiryMonth);

                onCreditCardScanned(scanResult.getFormattedCardNumber(), month, year);
            }
        }
    }

    /**
     * Returns to whichever fragment id the application recorded as the previous one.
     */
    public void onBackButtonPressed() {
        getMainActivity().showFragment(getApplication().getPreviousFragmentId());
        AnalyticsHelper.getInstance(getMainActivity()).logEvent("Credit Card Payment", "Navigation", "Go back");
    }

    /**
     * Setting the texts fires the expiry watchers. A two-character month moves focus to the year
     * field.
     */
    public void onCreditCardScanned(String creditCardNumber, String expiryMonth, String expiryYear) {
        mCreditCardNumberEt.setText(creditCardNumber);
        mExpiryMonthEd.setText(expiryMonth);
        mExpiryYearEd.setText(expiryYear);
    }

    /**
     * On success, the masked number is saved and a toast is shown. With no payment method chosen,
     * the user goes to settings. Otherwise the chosen method is adjusted to match the new card and
     * the CVV screen opens. On failure, the server's error text is shown in a dialog.
     */
    private void onUpdateCreditCardResponseReceived(UpdateCreditCardResponse serverResponse) {
        if (serverResponse.isResultIsOK()) {
            // Reads the number still in the input field, so this must run before onPause clears
            // it.
            saveCreditCardToPreferences();
            Toast.makeText(getActivity(), getString(R.string.add_credit_card_success), Toast.LENGTH_LONG).show();
            PaymentMethod selectedPaymentMethod = getApplication().getMethod();
            if (selectedPaymentMethod == null) {
                getMainActivity().showFragment(FragmentOptions.ID_MY_SETTINGS);
            } else {
                switchPaymentMethod(selectedPaymentMethod);
                getMainActivity().showFragment(FragmentOptions.ID_CVV);
            }
        } else {
            Util.showDialog(getString(R.string.add_credit_card_error), serverResponse.getErrorString(), getActivity(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // do nothing
                }
            }, getString(R.string.dialog_btn_ok_cap), null, null);
        }
    }

    /**
     * Keeps the selected method if its subtype already matches the new card's. Otherwise it picks
     * the first application method with a matching subtype, or clears the selection if none
     * matches. For example, with "visa" selected and a MasterCard entered, it looks for
     * "master-card". A Maestro card gives a null cardName, no subtype equals it, and the method
     * becomes null.
     */
    private void switchPaymentMethod(PaymentMethod selectedPaymentMethod) {
        CardType type = CardType.fromCardNumber(mCreditCardNumberEt.getText().toString());
        String cardName = cardTypes.get(type.name);
        if (!selectedPaymentMethod.getSubtype().equals(cardName)) {
            for (PaymentMethod paymentMethod : getApplication().getPaymentMethods()) {
                if (paymentMethod.getSubtype().equals(cardName)) {
                    getApplication().setMethod(paymentMethod);
                    return;
                }
            }
            getApplication().setMethod(null);
        }
    }

    /**
     * On success, a snackbar is shown, an empty string is stored as the card number and the
     * current-card block is refreshed. On failure, the server's error text is shown.
     */
    private void onRemoveCreditCardResponseRecived(RemoveCreditCardResponse serverResponse) {
        if (serverResponse.isResultIsOK()) {
            createCustomSnackbar();
            ProfileUtils.saveCreditCardToPreferences(getActivity(), "");
            checkIfCardAlreadyAdded(); // This will remove card from screen
        } else {
            Util.showDialog("Remove credit card error", serverResponse.getErrorString(), getActivity(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // do nothing
                }
            }, getString(R.string.dialog_btn_ok_cap), null, null);
        }
    }

    private void saveCreditCardToPreferences() {
        String iWaiterCCNumber = mCreditCardNumberEt.getText().toString();
        // Only the first and last four digits are kept, e.g. "4111 **** **** 1111": the first ones
        // let showRemoveCardDialog tell the card type. A number shorter than four characters
        // throws here.
        String cardType = iWaiterCCNumber.substring(0, 4) + " **** **** " + iWaiterCCNumber.substring(iWaiterCCNumber.length() - 4, iWaiterCCNumber.length());
        ProfileUtils.saveCreditCardToPreferences(getActivity(), cardType);
    }

    /**
     * Dispatches on the runtime type of the reply. Any other ServerResponse subtype is ignored.
     */
    @Override
    public void OnFragmentReceivedResponse(ServerResponse serverResponse) {
        if (serverResponse instanceof UpdateCreditCardResponse) {
            onUpdateCreditCardResponseReceived((UpdateCreditCardResponse) serverResponse);

        } else if (serverResponse instanceof RemoveCreditCardResponse) {
            onRemoveCreditCardResponseRecived((RemoveCreditCardResponse) serverResponse);

        }
    }
}
