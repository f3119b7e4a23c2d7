/*
 * Checks the test backend's answers through the app's RetrofitApiClient and through a raw OkHttp
 * call. It covers zip code prefix search by country, promo codes per restaurant, fee pricing of
 * payment methods, storing user data under the token kept in the profile, and refusal of a bad
 * security token.
 */
package com.jalnetro.jalnetro;

import static com.jalnetro.jalnetro.TestApp.app;
import static com.jalnetro.jalnetro.TestApp.shown;
import static com.jalnetro.jalnetro.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.fragment.NewOrderFragment;
import com.jalnetro.jalnetro.models.NewOrderInfo;
import com.jalnetro.jalnetro.models.PaymentMethod;
import com.jalnetro.jalnetro.models.PromoCodeResponse;
import com.jalnetro.jalnetro.network.RetrofitApiClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class BackendTest {
    private MainActivity activity;
    private RetrofitApiClient client;

    @Before
    public void setUp() throws Exception {
        activity = TestApp.start();
        client = RetrofitApiClient.getInstance(app());
    }

    @Test
    public void zipCodesAreTheCountrysThatStartWithTheText() throws Exception {
        // execute() makes the call synchronously. Only the DK codes that start with "8" come back,
        // in order.
        assertEquals(Arrays.asList("8000", "8200"), client.getZipCodes("8", "DK").execute().body());
    }

    @Test
    public void promoCodeIsFoundForItsRestaurantOnly() {
        // A known code for restaurant 1 returns its id and percentage. An unknown code, or the
        // same code for restaurant 2, gives a reply whose promo code is null rather than an error.
        PromoCodeResponse known = client.checkPromoCode("WELCOME10", 1).toBlocking().first();
        assertEquals(7, known.getPromoCode().getId());
        assertEquals(10, known.getPromoCode().getDiscountPercent());
        assertNull(client.checkPromoCode("UNKNOWN", 1).toBlocking().first().getPromoCode());
        assertNull(client.checkPromoCode("WELCOME10", 2).toBlocking().first().getPromoCode());
    }

    @Test
    public void paymentFeesArePricedOnTheOrder() {
        // Pricing an order of 100 gives four methods. Cash comes first with no fee, the second has
        // paid-by 0 and a fee of 2.5, and the fourth has paid-by 2 and payment type id 4.
        List<PaymentMethod> methods = client.calculatePaymentFees(new NewOrderInfo(1, 100)).toBlocking().first();
        assertEquals(4, methods.size());
        assertEquals("cash", methods.get(0).getSubtype());
        assertEquals(0, methods.get(0).getFee(), 0);
        assertEquals(0, methods.get(1).getPaidBy());
        assertEquals(2.5, methods.get(1).getFee(), 0);
        assertEquals(2, methods.get(3).getPaidBy());
        assertEquals(4, methods.get(3).getPaymentTypeId());
    }

    @Test
    public void requestsOfAUserWithATokenAreKeptUnderIt() throws Exception {
        // Writes the token under the same file and key that ProfileUtils reads. commit() stores it
        // synchronously, before the address is validated.
        app().getSharedPreferences("profile", Context.MODE_PRIVATE).edit().putString("iwaiter_token", "token-1").commit();
        TestApp.validateAddress(activity, "5550101", "Main St 1", "2200");
        waitFor(() -> shown(activity) instanceof NewOrderFragment);
        // The fee for zip code 2200 is 29, against 25 for 2100 in the delivery address tests.
        assertEquals(29, app().getZipcodeFee(), 0);
        // The phone is stored for the user under token-1, and the user that TestApp.user() returns
        // gets no info. So the request was sent with the token from the profile.
        assertEquals("5550101", TestApp.backend.getUser("token-1").info.get("phone").getAsString());
        assertNull(TestApp.user().info);
    }

    @Test
    public void wrongSecurityTokenIsRefused() throws Exception {
        // Calls the backend directly with a token it does not accept, bypassing the app's client.
        Request request = new Request.Builder().url(TestApp.backend.getUrl() + "User/GetCreditCard")
                .header("Security-Token", "0123").build();
        // try-with-resources closes the response body after the checks.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            assertEquals(401, response.code());
            // Even a refused call answers with a JSON body whose resultIsOK is false.
            assertTrue(response.body().string().contains("\"resultIsOK\":false"));
        }
    }
}
