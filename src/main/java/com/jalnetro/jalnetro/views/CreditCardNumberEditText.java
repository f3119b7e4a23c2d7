/*
 * A watcher rebuilds the whole text after every change. It drops everything that is not a digit
 * and regroups what is left, so typed, pasted or mid-text edits all end up with the same spacing.
 */
package com.jalnetro.jalnetro.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A card number field that groups the digits in fours with spaces as they are typed:
 * 16 digits show as 19 characters.
 */
public class CreditCardNumberEditText extends EditText {

    public CreditCardNumberEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            // Set while the watcher rewrites the text. replace() calls afterTextChanged again, and
            // this flag makes that nested call return at once.
            private boolean mFormatting;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mFormatting) {
                    return;
                }
                // Also strips the spaces added earlier, so "4111 11" becomes "411111" before
                // regrouping.
                String digits = s.toString().replaceAll("\\D", "");
                StringBuilder grouped = new StringBuilder();
                for (int i = 0; i < digits.length(); i++) {
                    // A space goes before every fourth digit except the first: "411111" becomes
                    // "4111 11".
                    if (i > 0 && i % 4 == 0) {
                        grouped.append(' ');
                    }
                    grouped.append(digits.charAt(i));
                }
                // The text is rewritten only when it differs from the grouped form, so text that
                // is already grouped causes no further change event.
                if (!grouped.toString().equals(s.toString())) {
                    mFormatting = true;
                    s.replace(0, s.length(), grouped);
                    mFormatting = false;
                }
            }
        });
    }
}
