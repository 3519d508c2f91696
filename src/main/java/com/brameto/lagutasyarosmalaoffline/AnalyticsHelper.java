/*
 * Turns Firebase Analytics collection on or off for the app. Enabling goes straight to the
 * Firebase instance for the given context. Disabling stops collection through the reference
 * AnalyticsHolder keeps, if there is one, and then clears that reference so
 * AnalyticsHolder.logEvent sends nothing.
 */
package com.brameto.lagutasyarosmalaoffline;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Turns analytics collection on and off.
 */
final class AnalyticsHelper {

    private AnalyticsHelper() {
    }

    static void enable(Context context) {
        FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(true);
    }

    static void disable() {
        if (AnalyticsHolder.firebaseAnalytics != null) {
            AnalyticsHolder.firebaseAnalytics.setAnalyticsCollectionEnabled(false);
        }
        // The field is cleared even when it was already null, so after disable it is always null.
        AnalyticsHolder.firebaseAnalytics = null;
    }
}
