/*
 * Helpers shared by the screens: alert dialogs, hiding the keyboard, reading profile strings,
 * request parameters, money and zip code text. The id overload of showDialog keeps one static map
 * from id to the last dialog it built, so a second call with the same id reuses a dialog that is
 * still showing. showDialogForRemoveCard builds on the plain overload, and the state in that map
 * lives as long as the class.
 */
package com.jalnetro.jalnetro.other;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.List;
import java.util.Map;

public class Util {
    /**
     * Upper bound on how many delivery zip codes getExamplesZipCodes joins.
     */
    private static final int EXAMPLE_ZIP_CODES = 3;

    /** The dialogs shown with an id, so that one id shows one dialog at a time. */
    private static final SparseArray<AlertDialog> shownDialogs = new SparseArray<>();

    /**
     * Builds a dialog the user cannot dismiss by back or outside touch, shows it and returns it.
     * The negative button is added only when negativeText is non-null, so passing null gives a
     * one-button dialog.
     */
    public static AlertDialog showDialog(String title, String message, Context context,
                                         DialogInterface.OnClickListener positiveListener, String positiveText,
                                         DialogInterface.OnClickListener negativeListener, String negativeText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positiveText, positiveListener);
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, negativeListener);
        }
        return builder.show();
    }

    public static AlertDialog showDialog(String title, String message, Context context,
                                         DialogInterface.OnClickListener positiveListener, String positiveText,
                                         DialogInterface.OnClickListener negativeListener, String negativeText,
                                         int dialogId) {
        // A dialog under this id that is still showing is returned as is, and the new title,
        // message and listeners are ignored. A dismissed one is replaced by a fresh dialog stored
        // under the same id.
        AlertDialog shown = shownDialogs.get(dialogId);
        if (shown != null && shown.isShowing()) {
            return shown;
        }
        shown = showDialog(title, message, context, positiveListener, positiveText, negativeListener, negativeText);
        shownDialogs.put(dialogId, shown);
        return shown;
    }

    /** The dialog that confirms a card removal, its removing button in red. */
    public static void showDialogForRemoveCard(String title, String message, Context context,
                                               DialogInterface.OnClickListener yesListener, String yesText,
                                               DialogInterface.OnClickListener noListener, String noText) {
        // getButton only returns a button once the dialog is shown, and the plain overload has
        // already called show().
        showDialog(title, message, context, yesListener, yesText, noListener, noText)
                .getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.RED);
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** Profile values that are not stored read as "null". */
    public static boolean isEmptyProfileString(String value) {
        // null, "" and the literal "null" all count as empty, so a field that was never stored is
        // treated like a blank one.
        return TextUtils.isEmpty(value) || value.equals("null");
    }

    /**
     * Writes three fixed keys into the caller's map, overwriting any values already under them.
     */
    public static void addDeviceInfoToParams(Map<String, Object> params) {
        params.put("platform", "Android");
        params.put("osVersion", Build.VERSION.RELEASE);
        params.put("deviceModel", Build.MODEL);
    }

    /**
     * Division by a double, so fractions are kept: 2550 cents gives 25.5.
     */
    public static double centsToDouble(double cents) {
        return cents / 100;
    }

    /** A few zip codes the restaurant delivers to, e.g. "2100, 2200, 8000". */
    public static String getExamplesZipCodes(IWaiterApplication application) {
        List<String> zipCodes = application.getRestaurantBean().getDeliveryZipCodes();
        // The sublist end is capped at the list size: 5 codes give the first 3, 2 codes give both,
        // and an empty list gives "".
        return TextUtils.join(", ", zipCodes.subList(0, Math.min(EXAMPLE_ZIP_CODES, zipCodes.size())));
    }
}
