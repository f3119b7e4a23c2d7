/*
 * Drives the payment method screen end to end against the backend, through the TestApp helpers.
 * Before each test, the activity is started and the restaurant's payment methods, with fees worked
 * out for restaurant 1 and 28.0, are loaded by a blocking call. The ordered menu is filled before
 * the screen is shown. Most tests pick a method in the picker and tap order, then poll the main
 * looper until the next screen, a toast or a stored order appears. They then read the order JSON
 * the backend kept for the test user. The card and MobilePay paths are set up by writing a card
 * straight into that user, or by registering the MobilePay package with the shadow package
 * manager. The last three tests call static helpers of the fragment directly.
 */
package com.jalnetro.jalnetro;

import static com.jalnetro.jalnetro.TestApp.app;
import static com.jalnetro.jalnetro.TestApp.shown;
import static com.jalnetro.jalnetro.TestApp.user;
import static com.jalnetro.jalnetro.TestApp.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.beans.MenuAddonBean;
import com.jalnetro.jalnetro.beans.MenuCategoryBean;
import com.jalnetro.jalnetro.beans.MenuItemBean;
import com.jalnetro.jalnetro.fragment.AddCreditCardFragment;
import com.jalnetro.jalnetro.fragment.CvvNumberFragment;
import com.jalnetro.jalnetro.fragment.NewOrderFragment;
import com.jalnetro.jalnetro.fragment.SelectPaymentMethodFragment;
import com.jalnetro.jalnetro.fragment.ThankYouForOrderFragment;
import com.jalnetro.jalnetro.models.NewOrderInfo;
import com.jalnetro.jalnetro.network.RetrofitApiClient;
import com.jalnetro.jalnetro.other.FragmentOptions;
import com.jalnetro.jalnetro.other.ProfileUtils;

import dk.danskebank.mobilepay.sdk.MobilePay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PaymentMethodTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = TestApp.start();
        // The methods must be in place before the screen opens, because the picker is built from
        // this list; the fees in its labels come from the 28.0 sent here. One test clears the list
        // to take the path for a restaurant with no methods.
        app().getPaymentMethods().addAll(RetrofitApiClient.getInstance(app())
                .calculatePaymentFees(new NewOrderInfo(1, 28.0)).toBlocking().first());
        orderMenu();
    }

    /** Two pizzas with cheese and one without, at 20% off: 28.00 in all. */
    private static void orderMenu() {
        // Prices are in hundredths, as the order JSON test shows (1000 gives 10 and 250 gives
        // 2.5). So 2 × (10.00 + 2.50) + 10.00 = 35.00, and 20% off that is the 28.00 the other
        // tests expect.
        MenuItemBean pizza = new MenuItemBean(11, 1000);
        // Each call adds a separate set of addons with its own quantity, which is why item 11
        // appears twice in the order JSON: once with quantity 2 and the cheese addon, once with
        // quantity 1 and none.
        pizza.setQuantityForOrderedAddons(Collections.singletonList(new MenuAddonBean.MenuAddonItem(21, 250)), 2);
        pizza.setQuantityForOrderedAddons(new ArrayList<MenuAddonBean.MenuAddonItem>(), 1);
        app().getOrderedMenu().add(new MenuCategoryBean(20, new ArrayList<>(Arrays.asList(pizza))));
    }

    /** Opens the payment method screen, picks the method at that index and taps order. */
    private SelectPaymentMethodFragment order(int method) {
        SelectPaymentMethodFragment fragment = TestApp.show(activity, FragmentOptions.ID_SELECT_PAYMENT_METHOD);
        ((NumberPicker) activity.findViewById(R.id.select_payment_method_picker)).setValue(method);
        // The order request is answered asynchronously, so callers wait with waitFor before
        // reading the outcome.
        activity.findViewById(R.id.select_payment_method_order_btn).performClick();
        return fragment;
    }

    private JsonObject lastOrder() {
        // The backend appends each accepted order, so the last entry is the newest; with no stored
        // order this throws an index error rather than returning null.
        return user().orders.get(user().orders.size() - 1);
    }

    private void saveCard(String type) {
        // Writes the card straight into the backend's user, skipping the card update request, so
        // no card number or expiry date is involved; only the type and masked number that the app
        // reads back are set.
        user().creditCard = new JsonObject();
        user().creditCard.addProperty("cardType", type);
        user().creditCard.addProperty("maskedCard", "4111 **** **** 1111");
    }

    @Test
    public void showsTheTotalAndTheMethodsWithTheirFees() {
        TestApp.show(activity, FragmentOptions.ID_SELECT_PAYMENT_METHOD);
        // The total is 28.00 with the currency code of the restaurant that TestApp.start sets.
        assertEquals("DKK 28.00", ((TextView) activity.findViewById(R.id.select_payment_total_sum_tv)).getText().toString());
        NumberPicker picker = (NumberPicker) activity.findViewById(R.id.select_payment_method_picker);
        // Each card method's label carries its fee with two decimals, and cash carries none. The
        // fee values are the backend's answer for 28.0.
        assertArrayEquals(new String[] {"Cash", "Visa (1.42 DKK)", "MasterCard (1.49 DKK)", "MobilePay (0.28 DKK)"},
                picker.getDisplayedValues());
        // The preselected entry is index 1, the first card method, not cash at index 0.
        assertEquals(1, picker.getValue());
    }

    @Test
    public void cashOrderIsSentThenTheOrderIsResetAndASecondOneWorks() throws Exception {
        // The promo answer is stored before ordering. The expected figures below follow from it:
        // 2.80 is 10% of 28.00, and 28.00 − 2.80 = 25.2.
        app().setPromoCodeResponse(RetrofitApiClient.getInstance(app()).checkPromoCode("WELCOME10", 1).toBlocking().first());
        app().setAdditionalInfo("say \"hi\"");
        order(0);
        waitFor(() -> shown(activity) instanceof ThankYouForOrderFragment);
        JsonObject sent = lastOrder();
        assertEquals(25.2, sent.get("amount").getAsDouble(), 0);
        assertEquals(2.8, sent.get("promoCodeDiscountAmount").getAsDouble(), 1e-6);
        // The quotes in the extra info reach the backend with a backslash before each one, so the
        // stored text differs from what was set.
        assertEquals("say \\\"hi\\\"", sent.get("customizeOrder").getAsString());
        // A successful order clears the ordered menu, the chosen method and the promo answer, so
        // the second order below starts with none of them.
        assertTrue(app().getOrderedMenu().isEmpty());
        assertNull(app().getMethod());
        assertNull(app().getPromoCodeResponse());

        // The menu was emptied by the first order and has to be filled again. The second order
        // then shows the extra info reset to empty and the full 28.0 charged without the promo.
        orderMenu();
        order(0);
        // The thank-you screen from the first order may still be showing, so the wait also
        // requires a second stored order.
        waitFor(() -> user().orders.size() == 2 && shown(activity) instanceof ThankYouForOrderFragment);
        assertEquals("", lastOrder().get("customizeOrder").getAsString());
        assertEquals(28.0, lastOrder().get("amount").getAsDouble(), 0);
    }

    @Test
    public void refusedOrderShowsTheToast() throws Exception {
        // An empty menu makes the backend refuse the order; the toast adds the backend's error
        // text after its own prefix.
        app().getOrderedMenu().clear();
        order(0);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The order failed: The order has no items", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(activity) instanceof SelectPaymentMethodFragment);
    }

    @Test
    public void cardWithASavedCardOfThatTypeAsksForTheCvv() throws Exception {
        // The saved card's type matches Visa at picker index 1, so the app asks for the CVV and
        // copies the masked number into the profile.
        saveCard("visa");
        order(1);
        waitFor(() -> shown(activity) instanceof CvvNumberFragment);
        assertEquals("4111 **** **** 1111", ProfileUtils.getProfileIWaiterCCNumber(app()));
    }

    @Test
    public void cardWithACardOfAnotherTypeAsksForACard() throws Exception {
        // A MasterCard on file does not match the Visa picked, so the app asks for a card. The
        // profile number then reads as the four-letter text "null", not a null reference.
        saveCard("master-card");
        order(1);
        waitFor(() -> shown(activity) instanceof AddCreditCardFragment);
        assertEquals("null", ProfileUtils.getProfileIWaiterCCNumber(app()));
    }

    @Test
    public void cardOrderSendsTheCvvEncrypted() throws Exception {
        saveCard("visa");
        SelectPaymentMethodFragment fragment = TestApp.show(activity, FragmentOptions.ID_SELECT_PAYMENT_METHOD);
        // Calls the static sender directly with CVV 123 and the Visa method, skipping the picker
        // and the CVV screen.
        SelectPaymentMethodFragment.sendNewOrderRequest(activity, fragment, "123", app(), app().getPaymentMethods().get(1), null);
        waitFor(() -> shown(activity) instanceof ThankYouForOrderFragment);
        // Only shows that the CVV is not sent as typed. The thank-you screen also shows the
        // backend accepted it, which needs a saved card and a CVV it can turn back into three or
        // four digits.
        assertNotEquals("123", lastOrder().get("cvv").getAsString());
    }

    @Test
    public void deliveryFeeIsTheZipCodesOnAFullMatch() throws Exception {
        app().setWantDelivery(true);
        // With a full zip code match, the zip fee of 25 is charged instead of the delivery price
        // of 39, so the amount is 28 + 25 = 53.
        app().setDeliveryPrice(39);
        app().setZipcodeFee(25);
        app().setZipcodeFullMatch(true);
        order(0);
        waitFor(() -> shown(activity) instanceof ThankYouForOrderFragment);
        assertEquals(25, lastOrder().get("deliveryAmount").getAsDouble(), 0);
        assertEquals(53, lastOrder().get("amount").getAsDouble(), 0);

        // Only want-delivery is set again here. The 39 expected below shows the full match from
        // the first order no longer applies, so the restaurant's delivery price is charged.
        orderMenu();
        app().setWantDelivery(true);
        order(0);
        waitFor(() -> user().orders.size() == 2);
        assertEquals(39, lastOrder().get("deliveryAmount").getAsDouble(), 0);
    }

    @Test
    public void mobilePayNotInstalledOpensItsDownload() {
        // With the MobilePay package not installed, tapping order starts an intent to download it
        // and sends no order to the backend.
        order(3);
        assertEquals("market://details?id=dk.danskebank.mobilepay",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(user().orders.isEmpty());
    }

    private Intent payWithMobilePay() throws Exception {
        // Registering the package makes the app start the payment activity for a result instead of
        // the download.
        PackageInfo mobilePay = new PackageInfo();
        mobilePay.packageName = MobilePay.MOBILE_PAY_PACKAGE;
        shadowOf(activity.getPackageManager()).installPackage(mobilePay);
        order(3);
        // The order is stored before any payment result arrives, carrying the same order id as the
        // payment intent, as the assertion below checks.
        Intent payment = shadowOf(activity).getNextStartedActivityForResult().intent;
        // This waits for exactly one stored order, which is why the failure test clears the orders
        // before calling it a second time.
        waitFor(() -> user().orders.size() == 1);
        assertEquals(payment.getStringExtra(MobilePay.EXTRA_ORDER_ID), lastOrder().get("mobilePayOrderId").getAsString());
        return payment;
    }

    @Test
    public void mobilePaySuccessSendsTheOrder() throws Exception {
        Intent payment = payWithMobilePay();
        // The price extra 28.28 is the 28.00 total plus the 0.28 MobilePay fee shown in the
        // picker.
        shadowOf(activity).receiveResult(payment, Activity.RESULT_OK, new Intent()
                .putExtra(MobilePay.EXTRA_TRANSACTION_ID, "T-1").putExtra(MobilePay.EXTRA_SIGNATURE, "S")
                .putExtra(MobilePay.EXTRA_ORDER_ID, payment.getStringExtra(MobilePay.EXTRA_ORDER_ID))
                .putExtra(MobilePay.EXTRA_PRICE, "28.28"));
        waitFor(() -> shown(activity) instanceof ThankYouForOrderFragment);
        assertEquals("T-1", lastOrder().get("mobilePayTransactionId").getAsString());
    }

    @Test
    public void mobilePayFailureShowsTheToastAndCancelAsksToRetry() throws Exception {
        shadowOf(activity).receiveResult(payWithMobilePay(), Activity.RESULT_CANCELED,
                new Intent().putExtra(MobilePay.EXTRA_ERROR_MESSAGE, "Declined"));
        // Idling runs the toast the result handler posted, so the latest toast can be read.
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("Payment failed. Declined", ShadowToast.getTextOfLatestToast());

        user().orders.clear();
        // A cancel with no data intent brings up the interruption dialog instead of a toast, and
        // the payment screen stays shown.
        shadowOf(activity).receiveResult(payWithMobilePay(), Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.mobile_pay_interruption_dialog_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(shown(activity) instanceof SelectPaymentMethodFragment);
    }

    @Test
    public void withoutMethodsTheFirstArrivalAsksForACardAndTheNextGoesBack() throws Exception {
        // With no payment methods loaded, the first time the screen is shown it moves on to the
        // card entry screen. Showing it again goes to the new order screen.
        app().getPaymentMethods().clear();
        TestApp.show(activity, FragmentOptions.ID_SELECT_PAYMENT_METHOD);
        waitFor(() -> shown(activity) instanceof AddCreditCardFragment);
        TestApp.show(activity, FragmentOptions.ID_SELECT_PAYMENT_METHOD);
        assertTrue(shown(activity) instanceof NewOrderFragment);
    }

    @Test
    public void promoDiscountIsRoundedOnCents() {
        // 10% of 2550 hundredths is 255, giving 2.55. 15% of 1999 is 299.85, which rounds to 300
        // and gives 3.0, so rounding happens on whole hundredths.
        assertEquals(2.55f, SelectPaymentMethodFragment.calculatePromoCodeDiscountAmount(2550, 10), 0);
        assertEquals(3.0f, SelectPaymentMethodFragment.calculatePromoCodeDiscountAmount(1999, 15), 0);
    }

    @Test
    public void orderJsonHasOneEntryPerAddonSetAtTheDiscountedPrice() {
        // One entry per addon set, with the quantity given for that set. An addon price of 250
        // appears as 2.5, and the set without cheese has an empty addons array.
        assertEquals("[{\"id\":11,\"qty\":2,\"price\":10,\"addons\":[{\"id\":21,\"price\":2.5}]},"
                        + "{\"id\":11,\"qty\":1,\"price\":8,\"addons\":[]}]",
                SelectPaymentMethodFragment.getOrderAsJson(app().getOrderedMenu()));
    }
}
