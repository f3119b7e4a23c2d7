/*
 * Builds one shared Retrofit client and exposes three calls: zip-code lookup, promo-code check and
 * payment-fee calculation. OkHttp sends each request through a header interceptor, which adds JSON
 * content type on POST, the stored authorization token, a date-based security token and
 * app/platform headers. It then passes through a logging interceptor. Responses are parsed with
 * Gson, and Observable calls are scheduled on Schedulers.io.
 */
package com.jalnetro.jalnetro.network;

import android.content.Context;
import android.os.Build;

import com.jalnetro.jalnetro.models.NewOrderInfo;
import com.jalnetro.jalnetro.models.PaymentMethod;
import com.jalnetro.jalnetro.models.PromoCodeResponse;
import com.jalnetro.jalnetro.other.IWLogs;
import com.jalnetro.jalnetro.other.IWaiterRequest;
import com.jalnetro.jalnetro.other.ProfileUtils;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;
import rx.schedulers.Schedulers;

public class RetrofitApiClient {
    /**
     * Both timeouts are in milliseconds (15 seconds), matching the TimeUnit passed in
     * getOkHttpClient.
     */
    private static final int CONNECTION_TIMEOUT = 15_000;
    private static final int RESPONSE_TIMEOUT = 15_000;
    private static final String VERSION_HEADER_FIELD_NAME = "version";
    private static final String BUILD_HEADER_FIELD_NAME = "build";
    private static final String PLATFORM_HEADER_FIELD_NAME = "platform";
    private static final String API_VERSION_HEADER_FIELD_NAME = "api_version";
    private static final String API_VERSION = "1.0";

    /**
     * volatile lets getInstance read the field without locking while still seeing a fully
     * constructed client.
     */
    private static volatile RetrofitApiClient instance;

    private IwaiterService service;

    /**
     * Double-checked locking: the second null check inside the lock stops two threads from each
     * building a client. Only the context from the first call is kept; later contexts are ignored.
     */
    public static RetrofitApiClient getInstance(Context context) {
        RetrofitApiClient apiClient = instance;
        if (apiClient == null) {
            synchronized (RetrofitApiClient.class) {
                apiClient = instance;
                if (apiClient == null) {
                    apiClient = new RetrofitApiClient(context);
                    instance = apiClient;
                }
            }
        }

        return apiClient;
    }

    private RetrofitApiClient(Context context) {
        service = getRetrofit(context).create(IwaiterService.class);
    }

    private Retrofit getRetrofit(Context context) {
        return new Retrofit.Builder()
                .baseUrl(IWaiterRequest.SERVER_START_POINT)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.createWithScheduler(Schedulers.io()))
                .client(getOkHttpClient(context))
                .build();
    }

    public OkHttpClient getOkHttpClient(Context context) {
        return new OkHttpClient.Builder()
                .connectTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
                .readTimeout(RESPONSE_TIMEOUT, TimeUnit.MILLISECONDS)
                .addInterceptor(getInterceptor(context))
                .addInterceptor(getHttpLoggingInterceptor())
                .build();
    }

    private Interceptor getInterceptor(Context context) {
        return new Interceptor() {

            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                Request.Builder builder = chain.request().newBuilder();

                if (request.method().equals("POST")) {
                    builder.addHeader("Content-Type", "application/json; charset=utf-8");
                }

                // The token is read on every request, so a token saved after the client was built
                // is still sent.
                if (context != null) {
                    String iwaiterToken = ProfileUtils.getProfileIWaiterToken(context);
                    // The header is left out when the stored token is the literal string "null".
                    if (!iwaiterToken.equals("null")) {
                        builder.addHeader("Authorization-Token", iwaiterToken);
                    }
                }

                // The security token is recomputed on each request because it depends on the
                // current date.
                builder.addHeader("Security-Token", getSecurityToken())
                        .addHeader(VERSION_HEADER_FIELD_NAME, "4.7.1")
                        .addHeader(BUILD_HEADER_FIELD_NAME, Integer.toString(289))
                        .addHeader(PLATFORM_HEADER_FIELD_NAME, "Android " + Build.VERSION.RELEASE)
                        .addHeader(API_VERSION_HEADER_FIELD_NAME, API_VERSION);

                return chain.proceed(builder.build());
            }
        };
    }

    private Interceptor getHttpLoggingInterceptor() {
        // Level NONE makes this interceptor log nothing.
        return new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.NONE);
    }

    public Call<ArrayList<String>> getZipCodes(String text, String countryId) {
        Map<String, String> zipCodesQueryParameters = new HashMap<>();

        zipCodesQueryParameters.put("zipcode", text);
        zipCodesQueryParameters.put("countryId", countryId);
        // The limit is passed as a string because the query map holds only strings.
        zipCodesQueryParameters.put("limit", "10");

        return service.getZipCodes(zipCodesQueryParameters);
    }

    public Observable<PromoCodeResponse> checkPromoCode(String promoCode, long restaurantId) {
        return service.checkPromoCode(promoCode, restaurantId);
    }

    public Observable<ArrayList<PaymentMethod>> calculatePaymentFees(NewOrderInfo newOrderInfo) {
        return service.calculatePaymentFees(newOrderInfo);
    }

    /**
     * Hashes the current date, formatted dd/MM/yyyy in GMT, with MD5 and returns the digest as
     * lowercase hex. The value changes once per GMT day, not per request.
     */
    private static String getSecurityToken() {
        StringBuilder sb = new StringBuilder();
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            String md5_orig = sdf.format(new Date());

            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(md5_orig.getBytes());
            byte[] digest = md.digest();
            for (byte b : digest) {
                // Masking with 0xff turns a negative byte into 0–255, so byte -1 becomes 255 and
                // prints as "ff". The 16 digest bytes give 32 hex characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            IWLogs.i("IWaiterRequest", "UTC Date = " + sdf.format(new Date()));

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // If MD5 is unavailable, this fixed message is returned and sent as the Security-Token
            // header.
            return "getSecurityCode() error";
        }

        return sb.toString();
    }
}
