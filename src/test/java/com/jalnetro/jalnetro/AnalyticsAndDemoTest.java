/*
 * Checks that analytics events reach the Facebook SDK's log and that a demo screenshot is saved as
 * a PNG the size of the window. It also checks that the demo language switch to Danish happens
 * only once and that DemoUtils.wait runs its callback.
 */
package com.jalnetro.jalnetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.other.AnalyticsHelper;
import com.jalnetro.jalnetro.other.DemoUtils;
import com.jalnetro.jalnetro.other.FragmentOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsAndDemoTest {

    /**
     * Scans every message that Robolectric captured from android.util.Log for the given text.
     */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void eventsReachTheFacebookSdk() throws Exception {
        // Debug mode with APP_EVENTS logging makes the SDK write each event to the log that
        // logged() scans.
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        MainActivity activity = TestApp.start();
        // Fills the app's payment methods with those priced for an order, so the payment screen
        // has methods to show.
        TestApp.app().getPaymentMethods().addAll(com.jalnetro.jalnetro.network.RetrofitApiClient.getInstance(activity)
                .calculatePaymentFees(new com.jalnetro.jalnetro.models.NewOrderInfo(1, 10)).toBlocking().first());
        TestApp.show(activity, FragmentOptions.ID_SELECT_PAYMENT_METHOD);
        // Pressing order on the payment screen is expected to log the "Payment Screen" event.
        activity.findViewById(R.id.select_payment_method_order_btn).performClick();
        assertTrue(logged("Payment Screen"));
        AnalyticsHelper.getInstance(activity).logEvent("Demo event", null);
        assertTrue(logged("Demo event"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screenshotHasThePanelsOverTheScreen() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DemoUtils.takeScreenshot(activity);
        // Screenshots are stored under a folder for the restaurant, and exactly one file is
        // expected after one call.
        File[] files = new File(Environment.getExternalStorageDirectory(), "iwaiter_screenshots/SampleRestaurant").listFiles();
        assertEquals(1, files.length);
        byte[] bytes = Files.readAllBytes(files[0].toPath());
        Bitmap png = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        View window = activity.getWindow().getDecorView();
        // The PNG has the decor view's size, and its top-left and bottom-left pixels are compared
        // with two fixed colours.
        assertEquals(window.getWidth(), png.getWidth());
        assertEquals(window.getHeight(), png.getHeight());
        assertEquals(0xFFD32F2F, png.getPixel(0, 0));
        assertEquals(0xFF1565C0, png.getPixel(0, png.getHeight() - 1));
    }

    @Test
    public void languageChangesToDanishOnceAndWaitFires() throws Exception {
        assertFalse(DemoUtils.isDemo());
        // The first call reports a change and sets both the JVM default locale and the app's
        // resource configuration to Danish.
        assertTrue(DemoUtils.changeLanguage(TestApp.app()));
        assertEquals("da", Locale.getDefault().getLanguage());
        assertEquals("da", TestApp.app().getResources().getConfiguration().locale.getLanguage());
        // A second call finds Danish already set and returns false.
        assertFalse(DemoUtils.changeLanguage(TestApp.app()));
        CountDownLatch fired = new CountDownLatch(1);
        // The latch is counted down only by the callback, and await gives up after 5 seconds, so
        // the check also works if the callback runs later or on another thread.
        DemoUtils.wait(0, fired::countDown);
        assertTrue(fired.await(5, TimeUnit.SECONDS));
    }
}
