/*
 * Keeps the one FirebaseAnalytics reference that event logging goes through.
 * AnalyticsHelper.disable writes the field and clears it.
 */
package com.brameto.lagutasyarosmalaoffline;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Holds the analytics instance while analytics is enabled; null while it is off.
 */
final class AnalyticsHolder {

    static FirebaseAnalytics firebaseAnalytics;

    private AnalyticsHolder() {
    }

    /**
     * Logs the action as an event with its category and label; nothing is sent while analytics is
     * off.
     */
    static void logEvent(String category, String action, String label) {
        // The field is read once into a local, so clearing it between the null check and the
        // logEvent call cannot cause a NullPointerException.
        FirebaseAnalytics analytics = firebaseAnalytics;
        if (analytics != null) {
            // The action becomes the Firebase event name; category and label go along as string
            // parameters of that event.
            Bundle params = new Bundle();
            params.putString("category", category);
            params.putString("label", label);
            analytics.logEvent(action, params);
        }
    }
}
