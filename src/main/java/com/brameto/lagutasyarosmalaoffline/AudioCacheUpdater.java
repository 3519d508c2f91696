/*
 * Marks one URI as downloaded and writes the change to disk. It prefers the map registered in
 * AudioCacheService, so the live map and the file stay in step. With none registered it loads the
 * file, changes that copy and writes it back without registering it. Requests run one at a time on
 * the IntentService worker thread, and every outcome goes out as a local broadcast.
 */
package com.brameto.lagutasyarosmalaoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download (KEY, the URI; PATH, its file) in the cache file
 * AUDIO_CACHE_FILENAME: in the cache registered under that name, else in the file itself. Reports
 * SAVED, CANCELLED when there is neither, or ERROR, each with the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Started with startForegroundService, so it enters the foreground at once, on the channel
     * AudioCacheService made.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // The same foreground notification setup as AudioCacheSaver, under its own resource id.
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, or none, is dropped without a broadcast.
        if (!"com.brameto.lagutasyarosmalaoffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.brameto.lagutasyarosmalaoffline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.brameto.lagutasyarosmalaoffline.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                // With no registered map and no file, load throws FileNotFoundException, which
                // becomes CANCELLED.
                cache = AudioCacheMap.load(this, filename);
            }
            // The path and the merged flag are set before the status, so a statusCallback fired by
            // setStatus already finds the item cached, since isCached needs both.
            cache.setPath(key, intent.getStringExtra("com.brameto.lagutasyarosmalaoffline.extra.PATH"));
            cache.setMerged(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            // Saving a registered map writes all of its entries, including changes other code made
            // to it.
            cache.save(this, filename);
        } catch (FileNotFoundException e) {
            result = "CANCELLED";
        } catch (IOException | JSONException | RuntimeException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.brameto.lagutasyarosmalaoffline.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All of the request's extras are copied back, so receivers get KEY, PATH and
        // AUDIO_CACHE_FILENAME with the result.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
