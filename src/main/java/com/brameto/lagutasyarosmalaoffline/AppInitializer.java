/*
 * Start-up helper, and the holder of the last banner ad. initialize reads the stored analytics
 * preference and passes its negation to AndromoApplication.configureAnalytics. loadAd fills a
 * screen's ad slot with a new banner and remembers it weakly, so refreshAd can reload it later
 * without keeping a closed screen alive.
 */
package com.brameto.lagutasyarosmalaoffline;

import android.app.Activity;
import android.app.Application;
import android.support.v7.preference.PreferenceManager;
import android.widget.LinearLayout;

import adservice.BannerAd;

import java.lang.ref.WeakReference;

/**
 * Start-up work of the app, and the ad slot of its screens.
 */
final class AppInitializer {

    /**
     * This is a weak reference, so the banner of a finished activity can be collected; refreshAd
     * then finds null and does nothing.
     */
    private static WeakReference<BannerAd> banner = new WeakReference<>(null);

    private AppInitializer() {
    }

    /**
     * Applies the stored analytics choice, on by default.
     */
    static void initialize(Application application) {
        boolean enabled = PreferenceManager.getDefaultSharedPreferences(application)
                .getBoolean("enable_analytics_fa", true);
        // The argument is the negation of the stored flag: a stored true, which is also the
        // default, passes false.
        AndromoApplication.configureAnalytics(!enabled);
    }

    /**
     * Puts a banner into the ad slot and loads it.
     */
    static void loadAd(Activity activity, LinearLayout adLayout) {
        // A screen without an ad slot passes null; then no banner is created and the remembered
        // one stays.
        if (adLayout == null) {
            return;
        }
        BannerAd ad = new BannerAd(activity);
        // The slot is cleared first, so calling this again leaves exactly one banner in it.
        adLayout.removeAllViews();
        adLayout.addView(ad);
        banner = new WeakReference<>(ad);
        ad.load();
    }

    /**
     * Loads the last banner again.
     */
    static void refreshAd() {
        BannerAd ad = banner.get();
        if (ad != null) {
            ad.load();
        }
    }
}
