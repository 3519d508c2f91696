/*
 * In-memory record of the download cache, keyed by URI; each entry is a CacheItem with status,
 * merged flag, file path and progress. Setters ignore null URIs and create a missing entry on
 * demand. Getters return CacheItem.empty() for unknown URIs, so callers never get null. load and
 * save move the whole map to and from a JSON file under one class-wide lock, and merge folds in
 * the entries of another map. ConcurrentHashMap lets several threads read and write entries
 * without extra locking.
 */
package com.brameto.lagutasyarosmalaoffline;

import android.content.Context;
import android.support.v4.util.AtomicFile;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download cache's items by URI.
 */
class AudioCacheMap {

    interface FileDeleteCallback {
        void onFileDeleted(String uri, String path, boolean success);
    }

    /**
     * One shared instance with no delete callback, seen by every holder of EMPTY.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    /**
     * Told about every setStatus with a non-null URI, after the item has changed.
     */
    StatusCallback statusCallback;
    FileDeleteCallback deleteCallback;

    AudioCacheMap(FileDeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    boolean has(String uri) {
        // ConcurrentHashMap rejects null keys, so null is checked first and answers false.
        return uri != null && items.containsKey(uri);
    }

    CacheItem getItem(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        // A null or unknown URI reads as CacheItem.empty(), so the status and path getters below
        // need no null checks.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Returns the stored item, storing a new CacheItem first when the URI has none. Callers must
     * pass a non-null URI because the map rejects null keys.
     */
    private CacheItem itemFor(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    void setStatus(String uri, CacheItem.Status status) {
        if (uri == null) {
            return;
        }
        // The status is stored before the callback runs, so the callback sees the new value
        // through getStatus.
        itemFor(uri).status = status;
        if (statusCallback != null) {
            statusCallback.onStatusChanged(uri, status);
        }
    }

    void setMerged(String uri, boolean merged) {
        if (uri != null) {
            itemFor(uri).merged = merged;
        }
    }

    void setProgress(String uri, int progress) {
        if (uri != null) {
            itemFor(uri).progress = progress;
        }
    }

    /**
     * Downloaded into the cache, with a file name recorded.
     */
    boolean isCached(String uri) {
        CacheItem item = getItem(uri);
        // Both conditions are needed: an item with merged true but a path of "" or null is not
        // cached, and neither is one with a path but merged false.
        return item.merged && item.path != null && !item.path.isEmpty();
    }

    String getPath(String uri) {
        String path = getItem(uri).path;
        // Unknown URIs and unset paths give "" rather than null.
        return path != null ? path : "";
    }

    void setPath(String uri, String path) {
        if (uri != null) {
            itemFor(uri).path = path;
        }
    }

    /**
     * A path in the cache folder named after the URI, keeping its extension.
     */
    String createPath(String uri) {
        String name = AudioItem.normalize(uri);
        int slash = name.lastIndexOf('/');
        int dot = name.lastIndexOf('.');
        String extension = dot > slash && name.length() - dot <= 5 ? name.substring(dot) : "";
        // The name is the hex of the lower-cased URI's String hash, so URIs that differ only in
        // case share one file.
        return new File(getDirectory(), Integer.toHexString(name.toLowerCase().hashCode()) + extension).getPath();
    }

    String getDirectory() {
        File dir = AndromoApplication.getAppContext().getExternalFilesDir("audio_cache");
        // The app-specific external folder is used when getExternalFilesDir returns one, and
        // internal storage otherwise; neither folder is created here.
        return (dir != null ? dir : new File(AndromoApplication.getAppContext().getFilesDir(), "audio_cache")).getPath();
    }

    /**
     * Takes the other cache's items that this one lacks or has not downloaded.
     */
    void merge(AudioCacheMap other) {
        // Another map's entry replaces ours only when we have none, or when ours is not merged and
        // theirs is. A merged entry here is never overwritten. The other map's CacheItem object is
        // stored itself, so both maps then share it.
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem mine = items.get(entry.getKey());
            if (mine == null || (!mine.merged && entry.getValue().merged)) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Reads the app's private file filename, written by save. FileNotFoundException when there is
     * none.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException, JSONException {
        byte[] text;
        // save takes the same class lock, so within this process a read never overlaps a write of
        // any cache file.
        synchronized (AudioCacheMap.class) {
            text = new AtomicFile(context.getFileStreamPath(filename)).readFully();
        }
        // A status string that is not a CacheItem.Status name makes valueOf throw
        // IllegalArgumentException, which fails the whole load. A missing "status", "merged" or
        // "progress" throws JSONException.
        JSONObject json = new JSONObject(new String(text, "UTF-8"));
        AudioCacheMap cache = new AudioCacheMap(null);
        for (Iterator<String> uris = json.keys(); uris.hasNext(); ) {
            String uri = uris.next();
            JSONObject entry = json.getJSONObject(uri);
            CacheItem item = new CacheItem();
            item.status = CacheItem.Status.valueOf(entry.getString("status"));
            item.merged = entry.getBoolean("merged");
            // An absent "filename" reads back as a null path.
            item.path = entry.optString("filename", null);
            item.progress = entry.getInt("progress");
            cache.items.put(uri, item);
        }
        return cache;
    }

    /**
     * Writes the items to the app's private file filename as JSON text, an object of items by
     * URI. The old file stays whole until the new one is written.
     */
    void save(Context context, String filename) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // JSONObject.put with a null value removes the key, so a null path leaves "filename"
            // out and load later restores it as null.
            json.put(entry.getKey(), new JSONObject().put("status", item.status.name()).put("merged", item.merged)
                    .put("filename", item.path).put("progress", item.progress));
        }
        // The text is built outside the lock, so only the file write itself is serialized.
        byte[] text = json.toString().getBytes("UTF-8");
        synchronized (AudioCacheMap.class) {
            AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
            // AtomicFile keeps the previous file until finishWrite. On a write error failWrite
            // restores it, and the exception is rethrown so the caller learns of the failure.
            FileOutputStream out = file.startWrite();
            try {
                out.write(text);
            } catch (IOException e) {
                file.failWrite(out);
                throw e;
            }
            file.finishWrite(out);
        }
    }
}
