/*
 * Shared helpers for the Robolectric tests. start brings up the backend server once per JVM on a
 * free port and publishes its URL as a system property. On each call it clears the server's users
 * and the two cached API clients, sets restaurant 1, then builds and starts MainActivity. The
 * other helpers read the application, the backend user the tests use, and the fragment in the main
 * container. waitFor keeps idling the main looper until a condition holds or ten seconds pass,
 * which is how tests wait for asynchronous replies.
 */
package com.jalnetro.jalnetro;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.jalnetro.backend.BackendServer;
import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.beans.RestaurantBean;
import com.jalnetro.jalnetro.network.RetrofitApiClient;
import com.jalnetro.jalnetro.other.FragmentOptions;
import com.jalnetro.jalnetro.other.IWaiterApplication;
import com.jalnetro.jalnetro.other.IWaiterRequest;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.concurrent.Callable;

/** Starts the backend stand-in and the app the way a user does, and waits for its replies. */
public final class TestApp {
    /**
     * Static, so a single server outlives each test and is shared by all tests in the JVM; start
     * clears its users each time instead of restarting it.
     */
    public static BackendServer backend;

    public static MainActivity start() throws Exception {
        if (backend == null) {
            backend = BackendServer.start(0);
            System.setProperty("iwaiter.server", backend.getUrl());
        }
        backend.reset();
        // A new process: the clients are built again with this test's application.
        ReflectionHelpers.setStaticField(RetrofitApiClient.class, "instance", null);
        ReflectionHelpers.setStaticField(IWaiterRequest.class, "client", null);
        // Restaurant id 1 matches the id the payment tests send when loading fees and checking
        // promo codes. It is set before the activity is built, so the first screen already sees
        // it.
        app().setRestaurantBean(new RestaurantBean(1, "DK", "DKK", 39.0, Arrays.asList("2100", "2200", "2300")));
        // setup takes the activity through create, start and resume, so its first screen is in
        // place when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static IWaiterApplication app() {
        return (IWaiterApplication) RuntimeEnvironment.getApplication();
    }

    public static BackendServer.User user() {
        // Returns the user stored under the empty token, creating it if needed; the orders and
        // card the tests read and write all belong to this user.
        return backend.getUser(null);
    }

    public static Fragment shown(MainActivity activity) {
        // Idling first commits pending fragment transactions; without it the container could still
        // hold the previous screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T show(MainActivity activity, int fragmentId) {
        activity.showFragment(fragmentId);
        return (T) shown(activity);
    }

    /** Opens the delivery address screen, types the three fields and taps validate. */
    public static void validateAddress(MainActivity activity, String phone, String address, String postcode) {
        show(activity, FragmentOptions.ID_DELIVERY_ADDRESS_FRAGMENT);
        ((TextView) activity.findViewById(R.id.delivery_address_telephone_et)).setText(phone);
        ((TextView) activity.findViewById(R.id.delivery_address_address_et)).setText(address);
        ((TextView) activity.findViewById(R.id.delivery_address_postcode_et)).setText(postcode);
        activity.findViewById(R.id.delivery_address_validate_tv).performClick();
    }

    /** Runs the main looper until the condition holds, as replies come in from the backend. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms until ten seconds of wall-clock time pass. The condition is checked
        // after each idle, so one that already holds returns after a single idle.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
        }
        // fail throws an AssertionError, which ends the test as failed instead of letting it read
        // an unready state.
        fail("timed out");
    }
}
