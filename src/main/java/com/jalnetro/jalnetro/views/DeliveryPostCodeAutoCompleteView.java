/*
 * The progress bar is shown when filtering of the typed text starts and hidden when filtering
 * completes. It is passed in with setProgressBar rather than found by the view.
 */
package com.jalnetro.jalnetro.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;

/**
 * The postcode field: its progress bar shows while the suggestions for the typed text load.
 */
public class DeliveryPostCodeAutoCompleteView extends AutoCompleteTextView {
    /**
     * Null until setProgressBar is called, and both overrides check for that, so the field also
     * works without a bar.
     */
    private ProgressBar mProgressBar;

    public DeliveryPostCodeAutoCompleteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgressBar(ProgressBar progressBar) {
        mProgressBar = progressBar;
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
        super.performFiltering(text, keyCode);
    }

    @Override
    public void onFilterComplete(int count) {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
        super.onFilterComplete(count);
    }
}
