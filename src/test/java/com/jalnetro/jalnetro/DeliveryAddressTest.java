/*
 * Robolectric tests of the delivery address flow. They cover filling the fields from the profile
 * and the address history, dropping blocked characters, and the empty-field check. They also cover
 * the three zip code outcomes (full match, partial match, no match), sending a profile update only
 * when the data changed, back navigation, postcode suggestions with their progress bar, and the
 * actions of the partial match screen.
 */
package com.jalnetro.jalnetro;

import static com.jalnetro.jalnetro.TestApp.app;
import static com.jalnetro.jalnetro.TestApp.shown;
import static com.jalnetro.jalnetro.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.fragment.DeliveryAddressFragment;
import com.jalnetro.jalnetro.fragment.DeliveryTakeawayFragment;
import com.jalnetro.jalnetro.fragment.NewOrderFragment;
import com.jalnetro.jalnetro.fragment.ZipCodeNoMatchFragment;
import com.jalnetro.jalnetro.fragment.ZipCodePartialMatchFragment;
import com.jalnetro.jalnetro.other.DeliveryAddressesHistory;
import com.jalnetro.jalnetro.other.FragmentOptions;
import com.jalnetro.jalnetro.other.ProfileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DeliveryAddressTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = TestApp.start();
    }

    private AutoCompleteTextView field(int id) {
        return (AutoCompleteTextView) activity.findViewById(id);
    }

    @Test
    public void opensWithTheProfileAndTheHistoryAndDropsBlockedCharacters() {
        // needUpdateData writes the values because they differ from the empty profile, which is
        // how the profile gets filled here.
        ProfileUtils.needUpdateData(app(), "5550101", "Main St 1", "2100");
        // The history is saved to its file before the screen opens, so the screen loads the extra
        // entry.
        DeliveryAddressesHistory history = DeliveryAddressesHistory.loadFromFile(app());
        history.addToHistory("Old Road 2", "5550202");
        history.saveToFile(app());
        TestApp.show(activity, FragmentOptions.ID_DELIVERY_ADDRESS_FRAGMENT);
        AutoCompleteTextView address = field(R.id.delivery_address_address_et);
        assertEquals("Main St 1", address.getText().toString());
        assertEquals("5550101", field(R.id.delivery_address_telephone_et).getText().toString());
        assertEquals("2100", field(R.id.delivery_address_postcode_et).getText().toString());
        // An appended "#" is dropped, and the text stays as it was.
        address.append("#");
        assertEquals("Main St 1", address.getText().toString());
        // Typing "Old" puts the history address first among the suggestions.
        address.setText("Old");
        assertEquals("Old Road 2", address.getAdapter().getItem(0));
    }

    @Test
    public void opensBlankWithoutProfile() {
        TestApp.show(activity, FragmentOptions.ID_DELIVERY_ADDRESS_FRAGMENT);
        // Without a stored profile the field is empty, not the "null" text that ProfileUtils
        // returns for a missing value.
        assertEquals("", field(R.id.delivery_address_address_et).getText().toString());
    }

    @Test
    public void emptyFieldShowsTheErrorAndSendsNothing() {
        // An address of only a space counts as empty. The error dialog shows, the screen stays,
        // and no delivery address reaches the app.
        TestApp.validateAddress(activity, "5550101", " ", "2100");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.delivery_address_verify_error_msg),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(shown(activity) instanceof DeliveryAddressFragment);
        assertNull(app().getDeliveryAddress());
    }

    @Test
    public void fullMatchSavesTheSessionUpdatesTheProfileAndShowsTheOrder() throws Exception {
        // A full match for 2100 sends the profile update to the backend and records the match, the
        // zip code fee of 25, the delivery fee of 39 and the postcode. It also adds the phone to
        // the history.
        TestApp.validateAddress(activity, "5550101", "Main St 1", "2100");
        waitFor(() -> shown(activity) instanceof NewOrderFragment);
        assertEquals("Main St 1", TestApp.user().info.get("address").getAsString());
        assertTrue(app().isZipcodeFullMatch());
        assertEquals(25.0, app().getZipcodeFee(), 0);
        assertEquals(39.0, app().getDeliveryFee(), 0);
        assertEquals("2100", app().getDeliveryPostcode());
        assertTrue(DeliveryAddressesHistory.loadFromFile(app()).getPhones().contains("5550101"));
    }

    @Test
    public void fullMatchWithTheSameProfileSendsNoUpdate() throws Exception {
        // The first call stores the values and returns true, and the same values then return
        // false. Validation therefore finds the profile unchanged and the backend user gets no
        // info.
        assertTrue(ProfileUtils.needUpdateData(app(), "5550101", "Main St 1", "2100"));
        assertFalse(ProfileUtils.needUpdateData(app(), "5550101", "Main St 1", "2100"));
        TestApp.validateAddress(activity, "5550101", "Main St 1", "2100");
        waitFor(() -> shown(activity) instanceof NewOrderFragment);
        assertNull(TestApp.user().info);
    }

    @Test
    public void refusedProfileUpdateShowsTheErrorDialog() throws Exception {
        // The backend refuses this phone, so an error dialog shows, the screen stays, and no info
        // is stored.
        TestApp.validateAddress(activity, "no phone", "Main St 1", "2100");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(shown(activity) instanceof DeliveryAddressFragment);
        assertNull(TestApp.user().info);
    }

    @Test
    public void unknownValidZipCodeShowsThePartialMatch() throws Exception {
        // 2450 is valid but not delivered to, so the partial match screen opens with the postcode
        // kept. It lists three example zip codes.
        TestApp.validateAddress(activity, "5550101", "Main St 1", "2450");
        waitFor(() -> shown(activity) instanceof ZipCodePartialMatchFragment);
        assertEquals("2450", app().getDeliveryPostcode());
        assertEquals("2100, 2200, 2300",
                ((TextView) activity.findViewById(R.id.zip_code_partial_match_zip_code_examples)).getText().toString());
    }

    @Test
    public void invalidZipCodeShowsTheNoMatch() throws Exception {
        // 9999 is not a valid zip code, so the no match screen opens.
        TestApp.validateAddress(activity, "5550101", "Main St 1", "9999");
        waitFor(() -> shown(activity) instanceof ZipCodeNoMatchFragment);
    }

    @Test
    public void backShowsDeliveryOrTakeaway() {
        // Back from the address screen shows the delivery or takeaway choice and clears the wish
        // for delivery.
        app().setWantDelivery(true);
        TestApp.show(activity, FragmentOptions.ID_DELIVERY_ADDRESS_FRAGMENT);
        activity.onBackPressed();
        assertTrue(shown(activity) instanceof DeliveryTakeawayFragment);
        assertFalse(app().isWantDelivery());
    }

    @Test
    public void typedPostcodeListsTheCountrysZipCodesWithProgress() {
        TestApp.show(activity, FragmentOptions.ID_DELIVERY_ADDRESS_FRAGMENT);
        AutoCompleteTextView postcode = field(R.id.delivery_address_postcode_et);
        View progress = activity.findViewById(R.id.delivery_address_postcode_progressBar);
        // An array, so the anonymous observer can write the value that the test reads afterwards.
        int[] progressWhileListing = {-1};
        postcode.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // Records the bar's visibility at the moment the adapter's data changes, which is
                // before onFilterComplete hides the bar.
                progressWhileListing[0] = progress.getVisibility();
            }
        });
        // "21" gives the single suggestion "2100", and the bar is hidden once filtering is done.
        postcode.setText("21");
        assertEquals(View.VISIBLE, progressWhileListing[0]);
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(1, postcode.getAdapter().getCount());
        assertEquals("2100", postcode.getAdapter().getItem(0));
    }

    @Test
    public void orderAnywayUpdatesTheProfileAndShowsTheOrder() throws Exception {
        // Sets up the session as if a full match had been found for 2450. "Order anyway" then
        // clears that flag and still sends the profile update.
        app().setZipcodeFullMatch(true);
        app().setDeliveryTelephone("5550101");
        app().setDeliveryAddress("Main St 1");
        app().setDeliveryPostcode("2450");
        TestApp.show(activity, FragmentOptions.ID_ZIP_CODE_PARTIAL_MATCH);
        activity.findViewById(R.id.zip_code_partial_match_order_anyway_btn).performClick();
        waitFor(() -> shown(activity) instanceof NewOrderFragment);
        assertFalse(app().isZipcodeFullMatch());
        assertEquals("Main St 1", TestApp.user().info.get("address").getAsString());
    }

    @Test
    public void reviewAndBackShowTheAddress() {
        TestApp.show(activity, FragmentOptions.ID_ZIP_CODE_PARTIAL_MATCH);
        // Both the review button and back return to the address screen.
        activity.findViewById(R.id.zip_code_partial_match_review_btn).performClick();
        assertTrue(shown(activity) instanceof DeliveryAddressFragment);
        TestApp.show(activity, FragmentOptions.ID_ZIP_CODE_PARTIAL_MATCH);
        activity.onBackPressed();
        assertTrue(shown(activity) instanceof DeliveryAddressFragment);
    }
}
