/*
 * Application class for Robolectric runs that resets the rate library's static singleton before
 * the app's own onCreate.
 */
package com.brameto.lagutasyarosmalaoffline;

import org.robolectric.util.ReflectionHelpers;

import hotchemi.android.rate.AppRate;

/**
 * The app's application as Robolectric runs it: each start is a new process, so the rate library
 * holds no instance from an earlier one.
 */
public class HostApplication extends AndromoApplication {

    @Override
    public void onCreate() {
        ReflectionHelpers.setStaticField(AppRate.class, "singleton", null);
        super.onCreate();
    }
}
