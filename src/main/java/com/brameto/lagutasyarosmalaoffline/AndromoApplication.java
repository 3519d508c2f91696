/*
 * Application subclass that, in onCreate, saves the application context and resources in static
 * fields, runs AppInitializer and sets up the AppRate prompt; attachBaseContext installs MultiDex
 * first. configureAnalytics reads the saved context, so it relies on onCreate having run.
 */
package com.brameto.lagutasyarosmalaoffline;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.multidex.MultiDex;
import android.support.v7.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import hotchemi.android.rate.AppRate;

public class AndromoApplication extends AirBopApplication {

    /**
     * Null until onCreate assigns it; getAppContext returns whatever is stored here.
     */
    private static Context appContext;
    private static Resources appResources;

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Disabling turns analytics off and, when a context exists, persists false under
     * enable_analytics_fa; enabling instead stores a FirebaseAnalytics instance in AnalyticsHolder
     * for other code.
     */
    static void configureAnalytics(final boolean disable) {
        if (disable) {
            AnalyticsHelper.disable();
            if (AndromoApplication.appContext != null) {
                final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AndromoApplication.appContext);
                if (sharedPreferences != null) {
                    final SharedPreferences.Editor edit = sharedPreferences.edit();
                    edit.putBoolean("enable_analytics_fa", false);
                    edit.apply();
                }
            }
            return;
        }
        AnalyticsHelper.enable(AndromoApplication.appContext);
        AnalyticsHolder.firebaseAnalytics = FirebaseAnalytics.getInstance(AndromoApplication.appContext);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before AppInitializer.initialize, so getAppContext already returns the context
        // while initialization runs.
        appResources = this.getResources();
        appContext = this.getApplicationContext();
        AppInitializer.initialize(this);
        final AppRate appRate = AppRate.with(this);
        // Prompt becomes eligible after one installed day with no launch minimum; choosing to be
        // reminded later waits seven days.
        appRate.setInstallDays(1);
        appRate.setLaunchTimes(0);
        appRate.setRemindInterval(7);
        appRate.setMessage(R.string.rate_popup_text);
        // Stores the install date on the first launch, and counts this launch.
        appRate.monitor();
    }

    @Override
    protected void attachBaseContext(final Context context) {
        super.attachBaseContext(context);
        // Runs after super.attachBaseContext because it needs the attached base context.
        MultiDex.install(this);
    }
}
