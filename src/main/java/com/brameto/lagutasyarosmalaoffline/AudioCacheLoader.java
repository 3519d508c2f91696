/*
 * Each request runs on the IntentService worker thread, one after another. The FILENAME extra
 * names the private file. AudioCacheMap.load parses that file, and AudioCacheService.registerCache
 * publishes the map under the same name, where the saver, the updater and the player look it up
 * with getCache. The outcome goes out as a local broadcast whose action ends in the result word.
 */
package com.brameto.lagutasyarosmalaoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the app's private file FILENAME, written by AudioCacheSaver, and registers it with
 * AudioCacheService under that name. Reports LOADED, FILE_NOT_FOUND or ERROR, each with the
 * MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.brameto.lagutasyarosmalaoffline.extra.FILENAME");
        String result;
        try {
            // If load throws, registerCache is never reached, so a cache already registered under
            // the name stays as it was.
            AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | RuntimeException e) {
            result = "ERROR";
        }
        // The result word is part of the action itself, for example
        // "...AudioCacheLoader.broadcast.LOADED", so a receiver registers for the outcomes it
        // wants.
        Intent broadcast = new Intent("com.brameto.lagutasyarosmalaoffline.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.brameto.lagutasyarosmalaoffline.extra.FILENAME", filename);
        // MERGE_AND_DELETE is only echoed back, false when absent; this service does nothing with
        // it.
        broadcast.putExtra("com.brameto.lagutasyarosmalaoffline.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.brameto.lagutasyarosmalaoffline.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
