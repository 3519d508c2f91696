/*
 * Gives Robolectric tests a device-like loop. The constructor registers binders for AudioService
 * and AudioCacheService and sets a fixed media duration. launch() starts the manifest's launcher
 * activity. run() alternates idling the main looper with delivering queued service starts, until
 * no start has arrived for 300 ms. Services live in one map, so host.service(), binding and
 * started intents all reach the same instance. A Host must be created before the app binds or
 * starts anything, since the binders are registered in its constructor.
 */
package com.brameto.lagutasyarosmalaoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.Map;

/**
 * The device's part under Robolectric: launches the manifest's launcher activity, runs the services
 * that the app starts and binds (one live instance each, as Android keeps them), gives media a
 * duration, and lets the main looper and the app's background threads run until they are quiet.
 */
public final class Host {

    /**
     * Duration in milliseconds, 2.5 minutes, that every media source reports.
     */
    public static final int TRACK_MS = 150000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Robolectric lists bind requests among the started services: these are not starts.
     */
    private final List<Intent.FilterComparison> bindIntents = new ArrayList<>();
    /**
     * Grows by one for each delivered start, like the start ids Android hands a service.
     */
    private int startId;

    public Host() {
        // Each start of the app is a new process: no receivers of an earlier one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Every data source is reported as TRACK_MS long with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        bindable(AudioService.class, "com.brameto.lagutasyarosmalaoffline.audio.action.START");
        bindable(AudioCacheService.class, null);
    }

    /**
     * Registers the service's binder for this intent so bindService connects at once, and records
     * the intent so run() does not treat the matching queue entry as a start.
     */
    private void bindable(Class<? extends Service> type, String action) {
        Intent intent = new Intent(action, null, app, type);
        bindIntents.add(new Intent.FilterComparison(intent));
        Service service = service(type);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), service.onBind(intent));
    }

    /**
     * The running instance of a service, created on first use.
     */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            // create() runs onCreate once, and later calls return the same instance.
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /**
     * Starts the launcher activity as Android does and runs until the app is quiet.
     */
    public <T extends Activity> ActivityController<T> launch() throws ClassNotFoundException {
        // Needs a launcher activity in the manifest, and the intent carries its class name.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) Class.forName(launch.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible before run() drains
        // the remaining work.
        ActivityController<T> controller = Robolectric.buildActivity(type, launch).setup();
        run();
        return controller;
    }

    /**
     * Delivers started services' intents, posted work and broadcasts until nothing happens for a
     * while (background threads included).
     */
    public void run() {
        long quietSince = System.currentTimeMillis();
        // The window only restarts when a start is delivered, so looper work alone does not extend
        // it, and each run() lasts at least 300 ms.
        while (System.currentTimeMillis() - quietSince < 300) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowApp.getNextStartedService();
            // A bind request taken from the queue is dropped here, since bindable already answered
            // it.
            if (intent != null && !bindIntents.contains(new Intent.FilterComparison(intent))) {
                try {
                    @SuppressWarnings("unchecked")
                    Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                    service(type).onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                quietSince = System.currentTimeMillis();
            } else if (intent == null) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and gives up rather than going on looping.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
        // One last idle delivers whatever the final pass posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs while the condition holds (work on the app's own threads), for at most twenty seconds.
     */
    public void runWhile(BooleanSupplier condition) {
        // The condition is only checked between runs, so checks are at least 300 ms apart. After
        // 20 s the method returns even if the condition still holds.
        for (long end = System.currentTimeMillis() + 20000; condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            run();
        }
    }
}
