/*
 * Declares the Retrofit endpoints. Each path is resolved against the base URL configured in
 * RetrofitApiClient, and the Observable methods run on the IO scheduler set there.
 */
package com.jalnetro.jalnetro.network;

import com.jalnetro.jalnetro.models.NewOrderInfo;
import com.jalnetro.jalnetro.models.PaymentMethod;
import com.jalnetro.jalnetro.models.PromoCodeResponse;

import java.util.ArrayList;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

import rx.Observable;

public interface IwaiterService {
    @GET("Restaurant/GetZipCodes")
    Call<ArrayList<String>> getZipCodes(@QueryMap Map<String, String> parameters);

    /**
     * Both values go in the query string; the POST has no body.
     */
    @POST("PromoCode/Check")
    Observable<PromoCodeResponse> checkPromoCode(@Query("code") String code, @Query("restaurantId") long restaurantId);

    /**
     * The order is serialised to JSON by the Gson converter as the request body.
     */
    @POST("Order/CalculatePaymentFees")
    Observable<ArrayList<PaymentMethod>> calculatePaymentFees(@Body NewOrderInfo newOrderInfo);
}
