/*
 * Sends one POST to the backend and delivers the parsed reply to a fragment. The constructor maps
 * an integer request type to an endpoint path and to the ServerResponse subclass to parse into.
 * makeRequest serializes the params map with Gson and enqueues the call on a shared OkHttpClient.
 * Network failures and unparseable bodies become a response with resultIsOK false and an
 * errorString. Each reply is posted to the main thread and handed over only while the fragment is
 * still added.
 */
package com.jalnetro.jalnetro.other;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.jalnetro.jalnetro.listeners.OnFragmentReceivedResponseListener;
import com.jalnetro.jalnetro.network.RetrofitApiClient;
import com.jalnetro.jalnetro.response.CheckZipCodeResponse;
import com.jalnetro.jalnetro.response.CreateOrderResponse;
import com.jalnetro.jalnetro.response.GetCreditCardResponse;
import com.jalnetro.jalnetro.response.RemoveCreditCardResponse;
import com.jalnetro.jalnetro.response.UpdateCreditCardResponse;
import com.jalnetro.jalnetro.response.UpdateUserInfoResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * One request to the backend: its params go as a JSON body, off the main thread, and the reply,
 * parsed into the response class of the request type, goes to the fragment on the main thread.
 */
public class IWaiterRequest {
    private static final String TAG = "IWaiterRequest";

    /** The backend's address, from the system property iwaiter.server; this machine by default. */
    public static final String SERVER_START_POINT = System.getProperty("iwaiter.server", "http://localhost:8080/");

    /**
     * The content type of every request body sent by makeRequest.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Created on first use by getClient and shared by every instance.
     */
    private static OkHttpClient client;

    private final Map<String, Object> mParams;
    /**
     * Must be a Fragment that implements OnFragmentReceivedResponseListener, because onReply casts
     * it without checking.
     */
    private final Fragment mListener;
    private final Context mContext;
    private final String mPath;
    private final Class<? extends ServerResponse> mResponseClass;

    public IWaiterRequest(int type, Map<String, Object> params, Fragment listener, Context context) {
        // A null params map is sent as an empty JSON object, {}.
        mParams = params == null ? new HashMap<String, Object>() : params;
        mListener = listener;
        // Holds the application context, which outlives the fragment while the call is in flight.
        mContext = context.getApplicationContext();
        // Only the six type codes below are known. Any other, such as 7, throws
        // IllegalArgumentException.
        switch (type) {
            case 4:
                mPath = "Order/Create";
                mResponseClass = CreateOrderResponse.class;
                break;
            case 5:
                mPath = "User/UpdateCreditCard";
                mResponseClass = UpdateCreditCardResponse.class;
                break;
            case 6:
                mPath = "User/GetCreditCard";
                mResponseClass = GetCreditCardResponse.class;
                break;
            case 8:
                mPath = "User/UpdateUserInfo";
                mResponseClass = UpdateUserInfoResponse.class;
                break;
            case 13:
                mPath = "User/RemoveCreditCard";
                mResponseClass = RemoveCreditCardResponse.class;
                break;
            case 14:
                mPath = "Restaurant/CheckZipCode";
                mResponseClass = CheckZipCodeResponse.class;
                break;
            default:
                throw new IllegalArgumentException("Unknown request type " + type);
        }
    }

    public void makeRequest() {
        // The path is appended directly, so SERVER_START_POINT must end with a slash.
        Request request = new Request.Builder()
                .url(SERVER_START_POINT + mPath)
                .post(RequestBody.create(JSON, new Gson().toJson(mParams)))
                .build();
        // enqueue runs the call on an OkHttp worker thread, so both callbacks below run off the
        // main thread.
        getClient(mContext).newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                onReply(error(e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read whatever the HTTP status, so an error status with a valid JSON
                // body is parsed like a success.
                String body = response.body().string();
                try {
                    onReply(new Gson().fromJson(body, mResponseClass));
                } catch (JsonParseException e) {
                    // Malformed JSON becomes an error that carries only the status code, such as
                    // "HTTP 500".
                    onReply(error("HTTP " + response.code()));
                }
            }
        });
    }

    /** The headers and timeouts of RetrofitApiClient, shared by every request. */
    private static synchronized OkHttpClient getClient(Context context) {
        if (client == null) {
            client = RetrofitApiClient.getInstance(context).getOkHttpClient(context);
        }
        return client;
    }

    private ServerResponse error(String message) {
        IWLogs.e(TAG, mPath + " failed: " + message);
        // Builds the failure through Gson, so the result is an instance of the request's own
        // response class with only resultIsOK and errorString set.
        JsonObject json = new JsonObject();
        json.addProperty("resultIsOK", false);
        json.addProperty("errorString", message);
        return new Gson().fromJson(json, mResponseClass);
    }

    private void onReply(final ServerResponse response) {
        // Posts to the main looper because the OkHttp callbacks arrive on a worker thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Drops the reply if the fragment was removed in the meantime, so a late reply
                // never reaches a detached screen.
                if (mListener.isAdded()) {
                    ((OnFragmentReceivedResponseListener) mListener).OnFragmentReceivedResponse(response);
                }
            }
        });
    }
}
