/*
 * Feeds an auto-complete field with zip codes that the backend returns for the typed text and for
 * the country given at construction. The Filter from getFilter makes a blocking Retrofit call in
 * performFiltering. publishResults then swaps in the list that getCount and getItem read. Those
 * two methods read mZipCodes rather than the ArrayAdapter's own item storage.
 */
package com.jalnetro.jalnetro.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.jalnetro.jalnetro.network.RetrofitApiClient;
import com.jalnetro.jalnetro.other.IWLogs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

/**
 * Suggests the zip codes of the country that start with the typed text, as the backend lists them.
 */
public class AutoCompleteDeliveryPostCodeAdapter extends ArrayAdapter<String> {
    private static final String TAG = "AutoCompleteDeliveryPostCodeAdapter";

    private final String mCountryId;
    /**
     * Replaced as a whole, never appended, on each successful lookup. It starts empty, so getCount
     * is 0 before any typing.
     */
    private List<String> mZipCodes = new ArrayList<>();

    public AutoCompleteDeliveryPostCodeAdapter(Context context, String countryId) {
        super(context, android.R.layout.simple_dropdown_item_1line);
        mCountryId = countryId;
    }

    @Override
    public int getCount() {
        return mZipCodes.size();
    }

    @Override
    public String getItem(int position) {
        return mZipCodes.get(position);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            // Runs on the filter's own thread, so the request waits for its reply here.
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // A null constraint, as when the field is cleared, skips the request and leaves
                // results.values null.
                if (constraint != null) {
                    try {
                        Response<ArrayList<String>> response = RetrofitApiClient.getInstance(getContext())
                                .getZipCodes(constraint.toString(), mCountryId).execute();
                        // A failed HTTP status or an empty body also leaves values null.
                        // publishResults then keeps the previous list and only calls
                        // notifyDataSetInvalidated.
                        if (response.isSuccessful() && response.body() != null) {
                            results.values = response.body();
                            results.count = response.body().size();
                        }
                    } catch (IOException e) {
                        // A network error is only logged, and the result stays empty.
                        IWLogs.e(TAG, "getZipCodes failed: " + e.getMessage());
                    }
                }
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (results.values != null) {
                    // Takes the response's list itself as the backing list.
                    mZipCodes = (List<String>) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }
}
