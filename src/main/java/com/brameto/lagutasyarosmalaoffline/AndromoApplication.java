package com.brameto.lagutasyarosmalaoffline;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.multidex.MultiDex;
import android.support.v7.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Date;

import a.a.a.a_2;
import a.a.a.e;

public class AndromoApplication extends AirBopApplication {

    private static Context appContext;
    private static Resources appResources;

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * When the flag is true, analytics is disabled and "enable_analytics_fa" is saved as false;
     * otherwise analytics is enabled and the shared FirebaseAnalytics instance is set.
     */
    static void configureAnalytics(final boolean empty) {
        if (empty) {
            AnalyticsHelper.disable();
            // The preference write is skipped while appContext is still null, which holds until
            // onCreate stores it.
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
        // Stored first so getAppContext() already returns this context during the initialization
        // below.
        appResources = this.getResources();
        appContext = this.getApplicationContext();
        AppInitializer.initialize(this);
        final a_2 appRate = a_2.a(this);
        appRate.c = 1;
        appRate.d = 0;
        appRate.e_3 = 7;
        appRate.b_3.g_3 = R.string.rate_popup_text;
        // Store the install date on the first launch only
        final long installDate = appRate.a_5.getSharedPreferences("android_rate_pref_file", 0).getLong("android_rate_install_date", 0L);
        // Zero is the getLong default, meaning no install date has been stored yet.
        if (installDate == 0L) {
            final SharedPreferences.Editor installEditor = e.a(appRate.a_5);
            installEditor.putLong("android_rate_install_date", new Date().getTime());
            installEditor.apply();
        }
        final Context rateContext = appRate.a_5;
        // Every process start writes back e.c's value plus one.
        final int launchTimes = e.c(appRate.a_5) + 1;
        final SharedPreferences.Editor launchEditor = e.a(rateContext);
        launchEditor.putInt("android_rate_launch_times", launchTimes);
        launchEditor.apply();
    }

    @Override
    protected void attachBaseContext(final Context context) {
        super.attachBaseContext(context);
        // Must follow super.attachBaseContext, since MultiDex needs the base context, and precede
        // use of classes from secondary dex files.
        MultiDex.install(this);
    }
}
