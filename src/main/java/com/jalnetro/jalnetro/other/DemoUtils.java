/*
 * Holds static demo helpers that share mutable static state. takeScreenshot captures the window,
 * draws two panel images over the capture and writes it as a numbered PNG. wait runs a callback
 * once after a delay on a Timer thread. changeLanguage switches the app locale to Danish on its
 * first call only, guarded by a static flag.
 */
package com.jalnetro.jalnetro.other;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import com.jalnetro.jalnetro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class DemoUtils {

    /**
     * The current language code, compared against mLangStatusEn (0) and mLangStatusDa (1).
     */
    private static int mLangStatus = 0;

    private static int mLangStatusEn = 0;

    private static int mLangStatusDa = 1;

    public static String LANGUAGE_ENGLISH = "en";

    public static String LANGUAGE_DANSK = "da";

    /**
     * Starts at 0 in every process, so a new run writes 0.png, 1.png and so on again and replaces
     * the files already there.
     */
    private static int SCREENSHOT_INDEX = 0;

    /**
     * Set once Danish is loaded; from then on changeLanguage returns false without touching the
     * configuration.
     */
    private static boolean LANGUAGE_CHANGED = false;

    /**
     * Public and non-final, so any class can change both the count and the limit of 3.
     */
    public static int SELECTED_DISHES_NUMBER = 0;

    public static int SELECTED_DISHES_MAX_NUMBER = 3;


    public static boolean isDemo() {
        return "release".equals("restaurantBuilder");
    }

    public static void takeScreenshot(Activity activity) {
        try {
            String restaurantName = "SampleRestaurant";
            String mDirPath = Environment.getExternalStorageDirectory().toString() + "/iwaiter_screenshots/" + restaurantName;
            String mPath = mDirPath + "/" + (SCREENSHOT_INDEX++) + ".png";

            // create bitmap screen capture
            View v1 = activity.getWindow().getDecorView();
            v1.setDrawingCacheEnabled(true);
            // Copies the drawing cache, so the copy stays usable after the cache is switched off
            // below.
            Bitmap bitmap = Bitmap.createBitmap(v1.getDrawingCache());

            Bitmap topPanelBm;
            Bitmap bottomPanelBm;

            topPanelBm = BitmapFactory.decodeResource(activity.getResources(), R.drawable.screenshot_top_part );
            bottomPanelBm = BitmapFactory.decodeResource(activity.getResources(), R.drawable.screenshot_bottom_part );

            Bitmap bmOverlay = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
            Canvas canvas = new Canvas(bmOverlay);
            canvas.drawBitmap(bitmap, new Matrix(), null);
            canvas.drawBitmap(topPanelBm, new Matrix(), null);
            // Aligns the bottom panel with the lower edge: with a 1920 px capture and a 200 px
            // panel it is drawn at y = 1720.
            canvas.drawBitmap(bottomPanelBm, 0, bmOverlay.getHeight() - bottomPanelBm.getHeight(), null);

            v1.setDrawingCacheEnabled(false);

            File imageDir = new File(mDirPath);
            File imageFile = new File(mPath);

            imageDir.mkdirs();

            // FileOutputStream truncates an existing file. Try-with-resources closes the stream
            // even when compress throws.
            try (FileOutputStream outputStream = new FileOutputStream(imageFile)) {
                int quality = 100;
                bmOverlay.compress(Bitmap.CompressFormat.PNG, quality, outputStream);
                outputStream.flush();
            }

            Log.d(DemoUtils.class.toString(), "file = " + mPath);
        } catch (Throwable e) {
            // Errors may come from bitmap or file handling
            e.printStackTrace();
        }
    }


    public interface OnWaitListener {
        void onTimer();
    }

    /**
     * Schedules one task after sec * 1000 ms on a new Timer's background thread, so
     * listener.onTimer does not run on the UI thread. A null listener schedules nothing.
     */
    public static void wait(int sec, final OnWaitListener listener) {
        if (listener != null) {
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.d(getClass().toString(), "timer 5 sec executed");
                    listener.onTimer();
                }
            }, sec * 1000);
        }
    }

    private static void openScreenshot(File imageFile, Activity activity) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri uri = Uri.fromFile(imageFile);
        intent.setDataAndType(uri, "image/*");
        activity.startActivity(intent);
    }






    public static boolean changeLanguage(Context context) {
        if (LANGUAGE_CHANGED) {
            return false;
        }

        String languageToLoad = LANGUAGE_ENGLISH;
        // On the first call mLangStatus is 0, which equals mLangStatusEn, so it becomes 1, "da" is
        // chosen and the flag is set; the method returns true.
        if (mLangStatus == mLangStatusEn) {
            mLangStatus = mLangStatusDa;
            languageToLoad = LANGUAGE_DANSK;
            LANGUAGE_CHANGED = true;
        }

        Locale locale = new Locale(languageToLoad);
        Locale.setDefault(locale);
        // A fresh Configuration carries only the new locale into updateConfiguration.
        Configuration config = new Configuration();
        config.locale = locale;
        context.getResources().updateConfiguration(config,
                context.getResources().getDisplayMetrics());

        return true;
    }

}
