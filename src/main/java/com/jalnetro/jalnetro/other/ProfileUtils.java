package com.jalnetro.jalnetro.other;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * The user's profile, kept in SharedPreferences. A value that is not stored reads as "null".
 */
public class ProfileUtils {
    private static final String PREFERENCES_NAME = "profile";
    private static final String KEY_TOKEN = "iwaiter_token";
    private static final String KEY_NAME = "name";
    private static final String KEY_ADDRESS = "address";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_POSTCODE = "postcode";
    private static final String KEY_CC_NUMBER = "iwaiter_cc_number";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private static String get(Context context, String key) {
        return getPreferences(context).getString(key, "null");
    }

    public static String getProfileIWaiterToken(Context context) {
        return get(context, KEY_TOKEN);
    }

    public static String getProfileName(Context context) {
        return get(context, KEY_NAME);
    }

    public static String getProfileAddress(Context context) {
        return get(context, KEY_ADDRESS);
    }

    public static String getProfilePhone(Context context) {
        return get(context, KEY_PHONE);
    }

    public static String getProfilePostcode(Context context) {
        return get(context, KEY_POSTCODE);
    }

    public static String getProfileIWaiterCCNumber(Context context) {
        return get(context, KEY_CC_NUMBER);
    }

    /** Keeps the masked card number; an empty one means the card is gone. */
    public static void saveCreditCardToPreferences(Context context, String maskedCard) {
        if (TextUtils.isEmpty(maskedCard)) {
            getPreferences(context).edit().remove(KEY_CC_NUMBER).apply();
        } else {
            getPreferences(context).edit().putString(KEY_CC_NUMBER, maskedCard).apply();
        }
    }

    /**
     * True when phone, address or postcode differ from the profile; the profile then holds the
     * new values, which the update request that follows sends.
     */
    public static boolean needUpdateData(Context context, String phone, String address, String postcode) {
        if (phone.equals(getProfilePhone(context)) && address.equals(getProfileAddress(context))
                && postcode.equals(getProfilePostcode(context))) {
            return false;
        }
        getPreferences(context).edit()
                .putString(KEY_PHONE, phone)
                .putString(KEY_ADDRESS, address)
                .putString(KEY_POSTCODE, postcode)
                .apply();
        return true;
    }
}
