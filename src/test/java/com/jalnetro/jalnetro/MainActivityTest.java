/*
 * Checks that the main activity opens on the restaurant selection screen, that the screen list
 * puts each screen at the index of its id, and that showing a screen and pressing back walks a
 * fixed chain of screens. The two activity tests get a fresh activity from TestApp.start, which
 * also clears the backend's users; the list test needs no activity.
 */
package com.jalnetro.jalnetro;

import static com.jalnetro.jalnetro.TestApp.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.fragment.DeliveryAddressFragment;
import com.jalnetro.jalnetro.fragment.DeliveryTakeawayFragment;
import com.jalnetro.jalnetro.fragment.SelectRestaurantFragment;
import com.jalnetro.jalnetro.fragment.ZipCodePartialMatchFragment;
import com.jalnetro.jalnetro.other.FragmentOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Also the start command: it launches the app and prints the screen it shows. */
    @Test
    public void appStartsOnTheFirstScreen() throws Exception {
        MainActivity activity = TestApp.start();
        // shown idles the main looper before reading the container, so the first screen's pending
        // fragment transaction has been committed by the time it is checked.
        Fragment fragment = shown(activity);
        // The id printed is the constant itself, not read from the fragment; the assertion below
        // is what proves the match.
        System.out.println("MainActivity shows screen " + FragmentOptions.ID_SELECT_RESTAURANT_FRAGMENT
                + ": " + fragment.getClass().getSimpleName() + " (backend stand-in at " + TestApp.backend.getUrl() + ")");
        assertTrue(fragment instanceof SelectRestaurantFragment);
    }

    @Test
    public void listHoldsTheScreensInIdOrder() {
        List<Fragment> fragments = new ArrayList<>();
        FragmentOptions.initFragmentsList(fragments);
        // Screens are fetched by using their id as a list index, so the count of 23 and the two
        // positions checked here pin the order in which initFragmentsList adds them.
        assertEquals(23, fragments.size());
        assertTrue(fragments.get(FragmentOptions.ID_DELIVERY_ADDRESS_FRAGMENT) instanceof DeliveryAddressFragment);
        assertTrue(fragments.get(FragmentOptions.ID_ZIP_CODE_PARTIAL_MATCH) instanceof ZipCodePartialMatchFragment);
    }

    @Test
    public void showFragmentAndBackReachTheRightScreens() throws Exception {
        MainActivity activity = TestApp.start();
        TestApp.show(activity, FragmentOptions.ID_ZIP_CODE_PARTIAL_MATCH);
        // Showing a screen records the screen it replaced, here the start screen, as the previous
        // id.
        assertEquals(FragmentOptions.ID_SELECT_RESTAURANT_FRAGMENT, TestApp.app().getPreviousFragmentId());
        // Back from the partial match screen lands on the delivery address screen, not on the
        // recorded previous screen, and the previous id then names the screen just left.
        activity.onBackPressed();
        assertTrue(shown(activity) instanceof DeliveryAddressFragment);
        assertEquals(FragmentOptions.ID_ZIP_CODE_PARTIAL_MATCH, TestApp.app().getPreviousFragmentId());
        activity.onBackPressed();
        assertTrue(shown(activity) instanceof DeliveryTakeawayFragment);
    }
}
