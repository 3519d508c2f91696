/*
 * Writes a registered in-memory cache to disk, one request at a time on the IntentService worker
 * thread. The FILENAME extra both finds the map in AudioCacheService and names the private file,
 * so the loader, the saver and the updater all address one cache by one name. The result word ends
 * the broadcast action, and FILENAME is echoed so receivers can tell caches apart.
 */
package com.brameto.lagutasyarosmalaoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Saves the cache registered under FILENAME (AudioCacheService.getCache) to the app's private file
 * of that name. Reports SAVED, CANCELLED when no cache is registered under the name, or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so it enters the foreground at once, on the channel
     * AudioCacheService made.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // The notification id is an app resource id, so it cannot clash with other notification
        // ids in the app. Only a small icon is set, and a notification without one is rejected.
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.brameto.lagutasyarosmalaoffline.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // The result stays CANCELLED when nothing is registered under the name, and then no file
        // is touched.
        String result = "CANCELLED";
        if (cache != null) {
            try {
                cache.save(this, filename);
                result = "SAVED";
            } catch (IOException | JSONException | RuntimeException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.brameto.lagutasyarosmalaoffline.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.brameto.lagutasyarosmalaoffline.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
