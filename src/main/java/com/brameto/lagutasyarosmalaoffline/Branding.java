/*
 * Reads the app's label and theme from the context's application info. themeIndex gives 0 when the
 * application's theme is AppTheme and -1 otherwise, and label loads the app name through the
 * package manager.
 */
package com.brameto.lagutasyarosmalaoffline;

import android.content.Context;

/**
 * The app's name and theme as its screens show them.
 */
final class Branding {

    private Branding() {
    }

    /**
     * Index of the theme the context uses among the app's themes; the app has one, AppTheme.
     */
    static int themeIndex(Context context) {
        return context.getApplicationInfo().theme == R.style.AppTheme ? 0 : -1;
    }

    static String label(Context context, int themeIndex) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
