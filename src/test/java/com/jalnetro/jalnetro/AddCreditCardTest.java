/*
 * Robolectric tests of the add credit card screen: showing the current card, registering a card
 * with the test backend, and the validation dialogs. They also cover the expiry fields, how the
 * selected payment method follows the card type, scan results, card removal, and leaving by swipe
 * or back. Each test starts a fresh activity whose payment methods come from the backend's fee
 * calculation, and it waits with waitFor wherever the screen depends on an asynchronous backend
 * reply.
 */
package com.jalnetro.jalnetro;

import static com.jalnetro.jalnetro.TestApp.app;
import static com.jalnetro.jalnetro.TestApp.shown;
import static com.jalnetro.jalnetro.TestApp.user;
import static com.jalnetro.jalnetro.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.fragment.AddCreditCardFragment;
import com.jalnetro.jalnetro.fragment.CvvNumberFragment;
import com.jalnetro.jalnetro.fragment.MyProfileFragment;
import com.jalnetro.jalnetro.fragment.MySettingsFragment;
import com.jalnetro.jalnetro.models.NewOrderInfo;
import com.jalnetro.jalnetro.models.PaymentMethod;
import com.jalnetro.jalnetro.network.RetrofitApiClient;
import com.jalnetro.jalnetro.other.FragmentOptions;
import com.jalnetro.jalnetro.other.ProfileUtils;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AddCreditCardTest {
    private MainActivity activity;
    private List<PaymentMethod> methods;

    @Before
    public void setUp() throws Exception {
        activity = TestApp.start();
        methods = app().getPaymentMethods();
        // toBlocking().first() waits for the first emitted list, so the methods are in place
        // before any test runs. The second method is then selected as the baseline that the method
        // switching tests compare against.
        methods.addAll(RetrofitApiClient.getInstance(app()).calculatePaymentFees(new NewOrderInfo(1, 28.0)).toBlocking().first());
        app().setMethod(methods.get(1));
    }

    /** Opens the add credit card screen from the profile screen. */
    private AddCreditCardFragment open() {
        // The profile screen is shown first, so it is the screen that swipe and back return to.
        TestApp.show(activity, FragmentOptions.ID_MY_PROFILE);
        return TestApp.show(activity, FragmentOptions.ID_ADD_CREDIT_CARD);
    }

    private EditText field(int id) {
        return (EditText) activity.findViewById(id);
    }

    /**
     * Reopens the screen on each call, so one test can register twice.
     */
    private void register(String number, String month, String year) {
        open();
        field(R.id.credit_card_number_et).setText(number);
        field(R.id.expiryMonthEt).setText(month);
        field(R.id.expiryYearEt).setText(year);
        activity.findViewById(R.id.register_card_btn).performClick();
    }

    /**
     * Reads the message of the most recent alert dialog that Robolectric recorded.
     */
    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void showsNoCardOrTheCurrentOne() {
        open();
        // With no card saved, the current card view and the scan view are hidden and the title
        // offers to add a card.
        assertEquals(View.GONE, activity.findViewById(R.id.current_card_view).getVisibility());
        assertEquals("Add card", text(activity.findViewById(R.id.add_credit_card_title_tv)));
        assertEquals(View.GONE, activity.findViewById(R.id.scanYourCardView).getVisibility());
        // Saves a masked number straight into the profile and reopens the screen. The screen shows
        // "4111 **** **** 1234" as "**** **** **** 1234" and retitles itself to change the card.
        ProfileUtils.saveCreditCardToPreferences(app(), "4111 **** **** 1234");
        open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.current_card_view).getVisibility());
        assertEquals("**** **** **** 1234", text(activity.findViewById(R.id.current_credit_card_number_tv)));
        assertEquals("Change card", text(activity.findViewById(R.id.add_credit_card_title_tv)));
    }

    @Test
    public void registeredCardIsSavedAndTheCvvIsAsked() throws Exception {
        register("4111111111111111", "12", "30");
        // Sixteen typed digits come back grouped in fours by the number field.
        assertEquals("4111 1111 1111 1111", text(activity.findViewById(R.id.credit_card_number_et)));
        // The backend answers asynchronously, so the test polls until the CVV screen appears.
        waitFor(() -> shown(activity) instanceof CvvNumberFragment);
        // The profile keeps the masked number from the backend: the first four and last four
        // digits, with the middle masked.
        assertEquals("4111 **** **** 1111", ProfileUtils.getProfileIWaiterCCNumber(app()));
        assertEquals("The card was registered.", ShadowToast.getTextOfLatestToast());
        // The backend stored the card as visa, and the selected method's subtype was switched to
        // visa as well.
        assertEquals("visa", user().creditCard.get("cardType").getAsString());
        assertEquals("visa", app().getMethod().getSubtype());
    }

    @Test
    public void refusedCardShowsTheBackendsError() throws Exception {
        // An expiry of 01/20 passes the screen's own checks but is refused by the backend. Its
        // error text is shown in a dialog and no card is stored for the user.
        register("4111111111111111", "01", "20");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("The card has expired or its expiry date is wrong", dialogMessage());
        assertNull(user().creditCard);
    }

    @Test
    public void shortNumberAndUnsupportedTypeShowTheirDialogs() {
        // Spaces are ignored, so this is 12 digits, which is too short for the screen.
        register("4111 1111 1111", "12", "30");
        assertEquals(activity.getString(R.string.add_credit_card_invalid_card_message), dialogMessage());
        // A 16-digit number of a type the screen does not accept gives the type error dialog
        // instead.
        register("3782822463100051", "12", "30");
        assertEquals(activity.getString(R.string.add_credit_card_screen_cc_type_error_message), dialogMessage());
    }

    @Test
    public void monthOverTwelveAndShortYearShowTheDateDialog() {
        register("4111111111111111", "13", "30");
        assertEquals(activity.getString(R.string.add_credit_card_invalid_date_msg), dialogMessage());
        // Clears the recorded dialog, so the second check cannot pass on the first dialog's
        // message if no new dialog appears.
        ShadowAlertDialog.reset();
        register("4111111111111111", "12", "3");
        assertEquals(activity.getString(R.string.add_credit_card_invalid_date_msg), dialogMessage());
    }

    @Test
    public void monthIsPaddedAndFocusMovesBetweenMonthAndYear() {
        open();
        EditText month = field(R.id.expiryMonthEt);
        EditText year = field(R.id.expiryYearEt);
        month.setText("5");
        // A single month digit of 5 is padded to "05", and focus jumps to the year.
        assertEquals("05", month.getText().toString());
        assertTrue(year.isFocused());
        year.setText("3");
        // Emptying the year sends focus back to the month.
        year.setText("");
        assertTrue(month.isFocused());
        month.setText("1");
        // Unlike 5, a 1 is left unpadded.
        assertEquals("1", month.getText().toString());
    }

    @Test
    public void cardOfAnotherTypeSwitchesTheMethodOrClearsIt() throws Exception {
        // Starting from the method at index 2, registering a visa card switches the selection to
        // the visa method.
        app().setMethod(methods.get(2));
        register("4111111111111111", "12", "30");
        waitFor(() -> shown(activity) instanceof CvvNumberFragment);
        assertEquals("visa", app().getMethod().getSubtype());

        // After the method at index 1 is removed from the list, the same visa registration leaves
        // the app with no method selected at all.
        methods.remove(1);
        app().setMethod(methods.get(1));
        register("4111111111111111", "12", "30");
        waitFor(() -> app().getMethod() == null);
    }

    @Test
    public void withNoMethodTheCardGoesToTheSettings() throws Exception {
        app().setMethod(null);
        // With no method selected, registering this card opens the settings screen instead of the
        // CVV screen, and the backend stores it as master-card.
        register("5555555555554444", "12", "30");
        waitFor(() -> shown(activity) instanceof MySettingsFragment);
        assertEquals("master-card", user().creditCard.get("cardType").getAsString());
    }

    @Test
    public void scanResultFillsTheFields() {
        AddCreditCardFragment fragment = open();
        // Simulates a card scan result for request code 100. The expiry year 2030 is cut to "30"
        // and month 7 is padded to "07".
        fragment.onActivityResult(100, Activity.RESULT_OK, new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT,
                new CreditCard("4111111111111111", 7, 2030, null, null, null)));
        assertEquals("4111 1111 1111 1111", text(activity.findViewById(R.id.credit_card_number_et)));
        assertEquals("07", text(activity.findViewById(R.id.expiryMonthEt)));
        assertEquals("30", text(activity.findViewById(R.id.expiryYearEt)));
    }

    @Test
    public void removedCardShowsTheSnackbarAndNoCard() throws Exception {
        // Gives the backend user a non-null card first, so the later null shows that the backend
        // cleared it.
        user().creditCard = new JsonObject();
        ProfileUtils.saveCreditCardToPreferences(app(), "4111 **** **** 1111");
        open();
        activity.findViewById(R.id.current_credit_remove_credit_card).performClick();
        // The confirmation names the card type and shows the masked number.
        assertTrue(dialogMessage().contains("Visa **** **** **** 1111"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.findViewById(R.id.current_card_view).getVisibility() == View.GONE);
        assertNull(user().creditCard);
        assertEquals("The card was removed", text(activity.findViewById(R.id.snackbar_text)));
    }

    @Test
    public void refusedRemovalShowsTheError() throws Exception {
        // Only the profile holds a card here and the backend user has none. Confirming the removal
        // brings the backend's refusal as a new dialog.
        ProfileUtils.saveCreditCardToPreferences(app(), "4111 **** **** 1111");
        open();
        activity.findViewById(R.id.current_credit_remove_credit_card).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for a dialog other than the confirmation, which is still the latest one until the
        // reply arrives.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm);
        assertEquals("No credit card to remove", dialogMessage());
    }

    @Test
    public void rightSwipeAndBackShowThePreviousScreenAndClearTheFields() {
        open();
        EditText number = field(R.id.credit_card_number_et);
        number.setText("4111");
        View root = activity.findViewById(R.id.add_credit_card_root_view);
        long now = SystemClock.uptimeMillis();
        // A down at x 10 and an up at x 300 within 50 ms, with y moving only 10, make a rightward
        // swipe of 290 pixels.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 100, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 300, 110, 0));
        assertTrue(shown(activity) instanceof MyProfileFragment);
        // The same field object is checked after the screen is left, so the swipe must also clear
        // what was typed.
        assertEquals("", number.getText().toString());
        open();
        activity.onBackPressed();
        assertTrue(shown(activity) instanceof MyProfileFragment);
    }
}
