/*
 * Lazily creates one process-wide wrapper around a Facebook AppEventsLogger and forwards named
 * events to it. An event can carry a single string parameter or an optional bundle. The logger is
 * built from the context passed to the first getInstance call; contexts passed later are ignored.
 */
package com.jalnetro.jalnetro.other;

import android.content.Context;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;

public class AnalyticsHelper {
    /**
     * Volatile so that a thread reading it outside the lock sees a fully constructed instance.
     */
    private static volatile AnalyticsHelper instance;

    private AppEventsLogger appEventsLogger;

    private AnalyticsHelper(AppEventsLogger appEventsLogger) {
        this.appEventsLogger = appEventsLogger;
    }

    public static AnalyticsHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (AnalyticsHelper.class) {
                // The second check stops two threads that both passed the first check from each
                // creating a logger.
                if (instance == null) {
                    instance = new AnalyticsHelper(AppEventsLogger.newLogger(context));
                }
            }
        }
        return instance;
    }

    public void logEvent(String eventName, String paramName, String paramValue) {
        Bundle params = new Bundle();
        params.putString(paramName, paramValue);
        appEventsLogger.logEvent(eventName, params);
    }

    public void logEvent(String eventName, Bundle params) {
        // A null bundle logs the bare event name with no parameters.
        if (params != null) {
            appEventsLogger.logEvent(eventName, params);
        } else {
            appEventsLogger.logEvent(eventName);
        }
    }


}
