/*
 * Lets the user choose how to pay for the current order, then submits it to the server.
 * onCreateView fills a wheel picker from the application's payment methods. The order button sends
 * the chosen method down one of three paths: a card-request lookup, a direct cash order, or a
 * MobilePay app round trip that ends in onActivityResult. Every server reply comes back through
 * OnFragmentReceivedResponse. A created order clears the application's order state and shows the
 * thank-you screen, while a card reply leads to the CVV or add-card screen. The static
 * sendNewOrderRequest, getOrderAsJson and fee helpers build the order request, and take the
 * application and listener as arguments.
 */
package com.jalnetro.jalnetro.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.beans.MenuAddonBean;
import com.jalnetro.jalnetro.beans.MenuCategoryBean;
import com.jalnetro.jalnetro.beans.MenuItemBean;
import com.jalnetro.jalnetro.beans.RestaurantBean;
import com.jalnetro.jalnetro.listeners.OnBackButtonPressedListener;
import com.jalnetro.jalnetro.listeners.OnFragmentReceivedResponseListener;
import com.jalnetro.jalnetro.models.PaymentMethod;
import com.jalnetro.jalnetro.models.PromoCode;
import com.jalnetro.jalnetro.other.AnalyticsHelper;
import com.jalnetro.jalnetro.other.FragmentOptions;
import com.jalnetro.jalnetro.other.IWLogs;
import com.jalnetro.jalnetro.other.IWaiterApplication;
import com.jalnetro.jalnetro.other.IWaiterFonts;
import com.jalnetro.jalnetro.other.IWaiterRequest;
import com.jalnetro.jalnetro.other.ProfileUtils;
import com.jalnetro.jalnetro.other.ServerResponse;
import com.jalnetro.jalnetro.other.Util;
import com.jalnetro.jalnetro.response.CreateOrderResponse;
import com.jalnetro.jalnetro.response.GetCreditCardResponse;

import dk.danskebank.mobilepay.sdk.MobilePay;
import dk.danskebank.mobilepay.sdk.ResultCallback;
import dk.danskebank.mobilepay.sdk.model.FailureResult;
import dk.danskebank.mobilepay.sdk.model.Payment;
import dk.danskebank.mobilepay.sdk.model.SuccessResult;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the back-button and server-response listener, so request results arrive in
 * OnFragmentReceivedResponse.
 */
public class SelectPaymentMethodFragment extends BaseFragment implements OnBackButtonPressedListener, OnFragmentReceivedResponseListener {

    private TextView mTotalTv, mTotalSum;
    /**
     * Taken from the application; picker index i always maps to element i of this list.
     */
    private ArrayList<PaymentMethod> mPaymentMethodList;
    private NumberPicker mPaymentMethodsPicker;
    private static final String TAG = "SelectPaymentMethodFragment";
    /**
     * Static, so it is shared by all instances and refilled from string resources on every
     * onCreateView. A subtype with no entry maps to null.
     */
    private static final HashMap<String, String> paymentMethodNames = new HashMap<>();
    /**
     * Set just before the preliminary MobilePay order is sent, so that the next
     * CreateOrderResponse is swallowed instead of ending the flow.
     */
    private boolean isMobilePayFirstFirstRequestSended = false;

    /**
     * The arguments bundle is empty; all data comes from the application object.
     */
    public static SelectPaymentMethodFragment newInstance() {
        SelectPaymentMethodFragment fragment = new SelectPaymentMethodFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_select_payment_method, container, false);
        Button mOrderBtn = (Button) v.findViewById(R.id.select_payment_method_order_btn);
        TextView title = (TextView) v.findViewById(R.id.select_payment_method_order_title);
        title.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
        mOrderBtn.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
        mTotalTv = (TextView) v.findViewById(R.id.select_payment_tot_tv);
        mTotalSum = (TextView) v.findViewById(R.id.select_payment_total_sum_tv);
        mTotalTv.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
        mTotalSum.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
        // Shows the order total with fees, without the fee of any payment method, since none is
        // chosen yet.
        setTotalSum(mTotalSum, getApplication().getTotalOrderSumWithFees());
        mPaymentMethodList = getApplication().getPaymentMethods();
        initPaymentMethodNames();
        // With no payment methods the picker stays unconfigured and the branch below decides the
        // flow on its own.
        if (mPaymentMethodList.size() != 0) {
            final String[] mPaymentMethodsNames = new String[mPaymentMethodList.size()];
            String currency = getApplication().getRestaurantBean().getCurrency();
            for (int i = 0; i < mPaymentMethodList.size(); i++) {
                PaymentMethod paymentMethod = mPaymentMethodList.get(i);
                // Cash entries (paidBy 1) show only their name. Other entries add the fee and
                // currency, e.g. fee 2.5 shows as "name (2.50 EUR)", with the decimal separator
                // taken from the default locale.
                if(paymentMethod.getPaidBy() == 1) {
                    mPaymentMethodsNames[i] = String.format(Locale.getDefault(), "%1$s",
                            paymentMethodNames.get(paymentMethod.getSubtype()));
                } else {
                    mPaymentMethodsNames[i] = String.format(Locale.getDefault(), "%1$s (%2$.2f %3$s)",
                            paymentMethodNames.get(paymentMethod.getSubtype()),
                            paymentMethod.getFee(), currency);
                }
            }
            mPaymentMethodsPicker = (NumberPicker) v.findViewById(R.id.select_payment_method_picker);
            // The picker's minimum stays at its default of 0, so values 0..length-1 double as list
            // indices and displayed labels.
            mPaymentMethodsPicker.setMaxValue(mPaymentMethodsNames.length - 1);
            mPaymentMethodsPicker.setDisplayedValues(mPaymentMethodsNames);
            mPaymentMethodsPicker.setWrapSelectorWheel(false);
            mOrderBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stores the chosen method in the application before dispatching, because the
                    // pay paths and sendNewOrderRequest read it back through getMethod().
                    PaymentMethod paymentMethod = mPaymentMethodList.get(mPaymentMethodsPicker.getValue());
                    getApplication().setMethod(paymentMethod);
                    // paidBy 0 starts the card flow, 1 sends the order at once, 2 hands off to
                    // MobilePay; any other value does nothing but still logs the analytics event.
                    switch (paymentMethod.getPaidBy()) {
                        case 0:
                            payByCard();
                            break;
                        case 1:
                            payByCash();
                            break;
                        case 2:
                            payByMobilePay();
                            break;
                        default:
                            break;
                    }
                    AnalyticsHelper.getInstance(getMainActivity()).logEvent("Payment Screen",
                            "Payment Type",
                            paymentMethodNames.get(paymentMethod.getSubtype()));
                }
            });
            // Preselects the second entry when there is more than one; a single method stays at
            // index 0.
            if (mPaymentMethodsNames.length > 1) {
                mPaymentMethodsPicker.setValue(1);
            }
        } else {
            // With no methods, the isBackNeed flag alternates between visits. The first visit sets
            // it and starts the card flow. The next visit clears it and returns to the new-order
            // screen, so that coming back from the card screens does not restart the card flow.
            if (!getApplication().isBackNeed()) {
                getApplication().setIsBackNeed(true);
                payByCard();
            } else {
                getApplication().setIsBackNeed(false);
                onBackButtonPressed();
            }
        }
        return v;
    }

    /**
     * Maps server subtype keys to localized labels used both in the picker and as the analytics
     * value.
     */
    private void initPaymentMethodNames() {
        paymentMethodNames.put(
                "cash",
                getString(R.string.payment_method_cash));
        paymentMethodNames.put(
                "visa",
                getString(R.string.payment_method_visa));
        paymentMethodNames.put(
                "master-card",
                getString(R.string.payment_method_master_card));
        paymentMethodNames.put(
                "mobile-pay",
                getString(R.string.payment_method_mobile_pay));
    }

    /**
     * Formats as currency code, a space, then two decimals, e.g. 12.5 becomes "EUR 12.50".
     */
    private void setTotalSum(TextView totalTv, double value) {
        totalTv.setText(getApplication().getRestaurantBean().getCurrency()
                + " " + String.format("%.2f", value));
    }

    /**
     * Lets onActivityResult recognise the MobilePay activity's result.
     */
    private static final int MOBILE_PAY_PAYMENT_REQUEST_CODE  = 111;

    private void payByMobilePay() {
        boolean isMobilePayInstalled = MobilePay.getInstance().
                isMobilePayInstalled(getApplication());
        // Asks the MobilePay app to return after one second.
        MobilePay.getInstance().setReturnSeconds(1);
        if (isMobilePayInstalled) {
            Payment payment = new Payment();
            // The charged price adds the chosen method's fee on top of the total with fees, e.g.
            // 100.00 + 1.50 gives 101.50.
            payment.setProductPrice(new BigDecimal(getApplication().getTotalOrderSumWithFees() +
            getApplication().getMethod().getFee()));
            payment.setProductName(getString(R.string.payment_mobilepay_product_name));
            payment.setReceiptMessage(getString(R.string.payment_mobilepay_receipt_message));
            String orderId  = UUID.randomUUID().toString();
            payment.setOrderId(orderId);
            // First send the order with an empty result; the response to this request
            // is skipped in OnFragmentReceivedResponse
            isMobilePayFirstFirstRequestSended = true;
            // Placeholder result carrying only the new order id, with empty signature and
            // transaction id and a zero amount. It is sent before the app opens so the server
            // already knows the MobilePay order id.
            SuccessResult result = new SuccessResult("", orderId, "", new BigDecimal(0));
            sendNewOrderRequest(getActivity(), this, null, getApplication(),
                    getApplication().getMethod(), result);
            // Started for a result so that onActivityResult with MOBILE_PAY_PAYMENT_REQUEST_CODE
            // receives success, failure or cancel.
            Intent paymentIntent = MobilePay.getInstance().createPaymentIntent(payment);
            startActivityForResult(paymentIntent, MOBILE_PAY_PAYMENT_REQUEST_CODE);
        } else {
            // When the app is missing, only the download intent is opened; no order is sent and
            // the user has to press the order button again afterwards.
            Intent intent = MobilePay.getInstance().
                    createDownloadMobilePayIntent(getActivity().getApplicationContext());
            startActivity(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes are ignored here after the superclass has handled them.
        if (requestCode == MOBILE_PAY_PAYMENT_REQUEST_CODE) {
            // On success the order is sent again, now with the real signature, order id and
            // transaction id. The flag is clear by then, so its response completes the order.
            MobilePay.getInstance().handleResult(resultCode, data, new ResultCallback() {
                @Override
                public void onSuccess(SuccessResult result) {
                    // The payment succeeded
                    sendNewOrderRequest(getActivity(), SelectPaymentMethodFragment.this,
                            null, getApplication(), getApplication().getMethod(), result);
                }

                @Override
                public void onFailure(FailureResult result) {
                    // A failed payment only shows a toast with the MobilePay error message; the
                    // order state is kept for another try.
                    Toast.makeText(getActivity(),
                            getString(R.string.payment_method_payment_failed) + " "
                                    + result.getErrorMessage(), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onCancel() {
                    // The payment was cancelled by the user
                    showInterruptionDialog();
                }
            });
        }
    }

    /**
     * Not cancelable, so the user has to choose between retrying and staying on this screen.
     */
    private void showInterruptionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
        builder.setCancelable(false).setMessage(R.string.mobile_pay_interruption_dialog_message).
                setPositiveButton(R.string.mobile_pay_interruption_dialog_yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Each retry creates a new order id and sends a new preliminary
                                // order before reopening the app.
                                payByMobilePay();
                            }
                        }).
                setNegativeButton(R.string.mobile_pay_interruption_dialog_no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing
                            }
                        }).show();
    }

    /**
     * Request type 6 carries no parameters. Its GetCreditCardResponse is routed through
     * OnFragmentReceivedResponse to onCreditCardResponseReceived.
     */
    private void payByCard() {
        new IWaiterRequest(6, null, SelectPaymentMethodFragment.this, getActivity()).makeRequest();
    }

    private void payByCash() {
        sendNewOrderRequest(getActivity(), SelectPaymentMethodFragment.this, null, getApplication(),
                getApplication().getMethod(), null);
    }

    /**
     * Builds the create-order request as type 4, with the given fragment receiving the response.
     * Callers pass a cvvCode to include an encrypted CVV, and must pass non-null mobilePayParams
     * when paidBy is 2. Key order is kept by the LinkedHashMap.
     */
    public static void sendNewOrderRequest(Context context, Fragment fragment, String cvvCode,
                                            IWaiterApplication application, PaymentMethod paymentMethod,
                                           SuccessResult mobilePayParams) {
        ArrayList<MenuCategoryBean> mOrderedMenu = application.getOrderedMenu();
        Map<String, Object> params = new LinkedHashMap<>();
        RestaurantBean restaurantBean = application.getRestaurantBean();
        // Delivery address, postcode, phone and fee are only sent for delivery orders.
        if (application.isWantDelivery()) {
            params.put("deliveryAddress1", application.getDeliveryAddress());
            params.put("deliveryAddress2", application.getDeliveryPostcode());
            params.put("deliveryPhone", application.getDeliveryTelephone());
            params.put("deliveryAmount", getDeliveryFee(application));
        }
        // The discount amount is computed from the ordered items' total in cents and the promo
        // percent, then sent in currency units.
        if(application.getPromoCodeResponse() != null) {
            PromoCode promoCode = application.getPromoCodeResponse().getPromoCode();
            if (promoCode != null) {
                params.put("promoCodeId", promoCode.getId());
                params.put("promoCodeDiscountAmount", calculatePromoCodeDiscountAmount(
                        NewOrderFragment.calculateTotalSumCents(mOrderedMenu), promoCode.getDiscountPercent()));
            }
        }
        // This uses the delivery-aware total, not the on-screen total.
        params.put("amount", application.getTotalOrderSumWithFeesForDelivery());
        params.put("table", application.getTable());
        params.put("restaurantId", restaurantBean.getId());
        // The order id and type are always sent as the fixed strings "0".
        params.put("orderId", "0");
        params.put("items", getOrderAsJson(mOrderedMenu));
        params.put("type", "0");
        params.put("isDelivery", application.isWantDelivery());
        params.put("isTakeaway", application.isWantTakeaway());
        params.put("asap", application.isUserPressAssapButton());
        // Pads both parts to two digits, e.g. hour 9 and minute 5 become "09:05".
        params.put("pickupTime", String.format("%02d:%02d", application.getPickUpHour(), application.getPickUpMinute()));
        // Each double quote in the user's note becomes backslash plus quote, e.g. say "hi" becomes
        // say \"hi\".
        params.put("customizeOrder", application.getAdditionalInfo().
                replaceAll("\"", "\\\\\""));
        params.put("paidBy", paymentMethod.getPaidBy());
        params.put("paymentSubType", paymentMethod.getSubtype());
        params.put("paymentFee", paymentMethod.getFee());
        params.put("paymentTypeId", paymentMethod.getPaymentTypeId());
        // Only MobilePay orders carry the MobilePay signature, order id and transaction id.
        if (paymentMethod.getPaidBy() == 2) {
            params.put("mobilePaySignature", mobilePayParams.getSignature());
            params.put("mobilePayOrderId", mobilePayParams.getOrderId());
            params.put("mobilePayTransactionId", mobilePayParams.getTransactionId());
        }
        // The CVV is encrypted with the application's Braintree instance before it goes into the
        // parameters.
        if (cvvCode != null) {
            params.put("cvv", application.getBraintree().encrypt(cvvCode));
        }
        // Device info is added last, right before the request is sent.
        Util.addDeviceInfoToParams(params);
        new IWaiterRequest(4, params, fragment, context).makeRequest();
    }

    /**
     * The discount percent of a cents total is rounded to a whole cent and returned in currency
     * units. For 2599 cents at 15%, 15*2599/100 = 389.85, which rounds to 390 and returns 3.90.
     */
    public static float calculatePromoCodeDiscountAmount(float totalSumInCents, int discount) {
        float discountAmount = Math.round(discount * totalSumInCents / 100);
        return discountAmount / 100;
    }

    /**
     * Flattens the ordered menu into a JSON array string with one entry per distinct addon
     * combination of each item; an empty menu yields "[]".
     */
    public static String getOrderAsJson(ArrayList<MenuCategoryBean> mOrderedMenu) {
        JSONArray res = new JSONArray();
        for (MenuCategoryBean categoryItem : mOrderedMenu) {
            for (MenuItemBean menuItem : categoryItem.getMenuItems()) {
                // The same item with two different addon sets produces two entries, each with its
                // own quantity.
                for (List<MenuAddonBean.MenuAddonItem> orderedAddons : menuItem.getOrderedAddonsSet()) {
                    int q = menuItem.getQuantityForOrderedAddons(orderedAddons);
                    try {
                        JSONObject json = new JSONObject();
                        json.put("id", menuItem.getRestaurantMenuItemId());
                        json.put("qty", q);
                        double price = menuItem.getPriceWithAddonWithoutDiscountCents(orderedAddons);
                        // Takes the category's percent discount off the undiscounted price with
                        // addons, then converts cents to units. For example, 1000 cents at 10%
                        // becomes 900 cents before conversion.
                        json.put("price", Util.centsToDouble(price - categoryItem.getDiscount() * price / 100));
                        JSONArray addonsArr = new JSONArray();
                        for (MenuAddonBean.MenuAddonItem addon : orderedAddons) {
                            addonsArr.put(addon.toJSONObject());
                        }
                        json.put("addons", addonsArr);
                        res.put(json);
                    } catch (JSONException e) {
                        IWLogs.e(TAG, String.format("Could not add menu item %s to order: %s",
                                menuItem.toString(), e.getMessage()));
                        e.printStackTrace();
                    }
                }
            }
        }
        return res.toString();
    }

    /**
     * On success, resets the application's order, delivery, time, promo and payment state to the
     * values a new order starts with. It then enables the activity's countdown and shows the
     * thank-you screen. On failure it only shows a toast, so the cart stays intact.
     */
    private void onOrderWasCreated(CreateOrderResponse response) {
        if (response.isResultIsOK()) {
            getApplication().getOrderedMenu().clear();
            getApplication().getOrderedIds().clear();
            getApplication().getRestaurantList().clear();
            getApplication().setAdditionalInfo(null);
            getApplication().setZeroQuantityInMenu();
            getApplication().setOrderList(null);
            getApplication().setWantDelivery(false);
            getApplication().setUserPressChooseTimeButton(false);
            getApplication().setUserPressAssapButton(true);
            getApplication().setWantTakeaway(true);
            getApplication().setPickUpHour(-1);
            getApplication().setPickUpMinute(-1);
            getApplication().setGetRestaurantMenuResponse(null);
            getApplication().setZipcodeFullMatch(false);
            getMainActivity().setCountDownEnabled(true);
            getApplication().setPromoCodeResponse(null);
            getApplication().setMethod(null);
            getMainActivity().showFragment(FragmentOptions.ID_THANK_YOU_FOR_ORDER_FRAGMENT);
        } else {
            // The server's error text is shown after the CVV error prefix.
            Toast.makeText(getActivity(), getString(R.string.cvv_error_msg_prefix) + ": " + response.getErrorString(),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Always goes back to the new-order screen, including when the empty-method branch calls it
     * directly.
     */
    @Override
    public void onBackButtonPressed() {
        getMainActivity().showFragment(FragmentOptions.ID_SHOW_NEW_ORDER_FRAGMENT);
    }

    @Override
    public void OnFragmentReceivedResponse(ServerResponse serverResponse) {
        // A response of this type is skipped once after the preliminary MobilePay request, and the
        // flag is cleared so the next one completes the order.
        if (serverResponse instanceof CreateOrderResponse) {
            if (!isMobilePayFirstFirstRequestSended) {
                onOrderWasCreated((CreateOrderResponse) serverResponse);
            } else {
                isMobilePayFirstFirstRequestSended = false;
            }
        }
        if (serverResponse instanceof GetCreditCardResponse) {
            onCreditCardResponseReceived((GetCreditCardResponse) serverResponse);
        }
    }

    private void onCreditCardResponseReceived(GetCreditCardResponse serverResponse) {
        IWLogs.d(TAG, "onCreditCardResponseReceived() called");
        boolean wasCardSaved = false;
        // A stored card counts only when its type equals the selected method's subtype. Its masked
        // number is then saved to preferences for the CVV screen.
        if (serverResponse.isCardFound() && serverResponse.getCreditCard().getCardType().
                equals(getApplication().getMethod().getSubtype())) {
            ProfileUtils.saveCreditCardToPreferences(getActivity(), serverResponse.getCreditCard().
                    getMaskedCard());
            wasCardSaved = true;
            IWLogs.d(TAG, "Credit card = " + serverResponse.getCreditCard().
                    getMaskedCard());
        } else {
            IWLogs.d(TAG, "Credit card is not added");
        }
        goToTheNextFragment(wasCardSaved);
    }

    /**
     * A saved card leads to CVV entry; otherwise the user is sent to add a card. Each path logs
     * its own analytics type.
     */
    private void goToTheNextFragment(boolean wasCardSaved) {
        if (wasCardSaved) {
            getMainActivity().showFragment(FragmentOptions.ID_CVV);
            AnalyticsHelper.getInstance(getMainActivity()).logEvent("Credit Card Payment",
                    "Type", "CVV");
        } else {
            getMainActivity().showFragment(FragmentOptions.ID_ADD_CREDIT_CARD);
            AnalyticsHelper.getInstance(getMainActivity()).logEvent("Credit Card Payment",
                    "Type", "No card");
        }
    }

    /**
     * A full zipcode match uses the zipcode-specific fee; otherwise the general delivery fee
     * applies.
     */
    public static double getDeliveryFee(IWaiterApplication application) {
        double deliveryFee;
        if(application.isZipcodeFullMatch()) {
            deliveryFee = application.getZipcodeFee();
        } else {
            deliveryFee = application.getDeliveryFee();
        }
        return deliveryFee;
    }
}
