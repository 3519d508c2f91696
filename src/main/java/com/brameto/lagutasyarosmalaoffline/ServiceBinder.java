/*
 * Gives bound clients the service object through a weak reference, so get() may return null once
 * the service is collected.
 */
package com.brameto.lagutasyarosmalaoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of the app's local services: hands the bound client the service itself.
 */
public class ServiceBinder<T> extends Binder {

    final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
