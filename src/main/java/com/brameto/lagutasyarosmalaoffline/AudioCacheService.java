/*
 * Acts as the single owner of a current in-memory audio cache map, and coordinates other services
 * by intent: FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater. Those
 * services report back through process-local broadcasts, and four inner receivers turn the reports
 * into status changes on currentCache and into this service's own AudioCache broadcasts. The
 * receivers and the public methods share several fields: currentFile and currentCache,
 * savingFilename and loadingFilename (the save and load in flight), queuedFile, the pendingUris
 * set and the activeDownloads count that decides when the service leaves the foreground. A static
 * filename-to-map registry lets a map be handed to other components by name through getCache. Each
 * status change stamps lastChangeTime, and a save runs when that stamp is newer than the one held
 * by the last finished save: on request, on destroy, or when the download count returns to zero.
 */
package com.brameto.lagutasyarosmalaoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheStatusListener
{
    /**
     * Shared by every instance of the service and read through getCache. registerCache creates it
     * lazily as a ConcurrentHashMap, so it stays null until the first registration.
     */
    static private Map<String, AudioCacheMap> caches;
    /**
     * Each receiver field is null while its receiver is unregistered. onCreate registers a
     * receiver only when its field is null, and onDestroy unregisters it and nulls the field, so
     * neither step runs twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Filename whose map is in currentCache, or empty until setCurrentFile runs. download stamps
     * it on every request, so downloader broadcasts can be matched back to the cache that asked
     * for them.
     */
    String currentFile = "";
    /**
     * Name of the save in flight, or empty when none is running. startSaver refuses a second save
     * of the same name, and the saver receiver ignores results for any other name.
     */
    private String savingFilename;
    /**
     * Name of the load in flight, or empty. loadCache skips a repeat request for this name, and
     * loader CANCELLED, FILE_NOT_FOUND and ERROR results count only for this name.
     */
    private String loadingFilename;
    /**
     * When non-empty, this file is loaded as soon as the running save ends, whatever the outcome.
     * It is cleared once that load starts or completes.
     */
    private String queuedFile = "";
    /**
     * Number of download calls that entered the foreground and have not yet been balanced by
     * finishDownload; it is clamped so it never goes below zero.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    /**
     * Built once and then reused. Later content text or progress set on it stays in place until
     * another caller overwrites it.
     */
    private NotificationCompat.Builder notificationBuilder;
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * lastChangeTime when the running save started: the SAVED receiver takes it as lastSaveTime.
     */
    private long savingChangeTime;
    /**
     * Carries every broadcast this service sends or receives. It is assigned in onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * URIs whose download outcome this service is still waiting for. The set is null whenever it
     * is empty, so every read goes through isPending.
     */
    private Set<String> pendingUris;
    /**
     * When non-null, it receives each status change after the STATUS_CHANGE broadcast has been
     * sent.
     */
    private StatusCallback statusListener;

    private void markChanged() {
        lastChangeTime = System.currentTimeMillis();
    }

    /**
     * Takes the change time captured when the save started, not the current time. Example: a save
     * starts at change 1000 and a change at 1200 arrives while it runs; after SAVED, lastSaveTime
     * is 1000, so hasChanged is still true and the later change gets saved too.
     */
    private void markSaved() {
        lastSaveTime = savingChangeTime;
    }

    /**
     * Hands a finished download that belongs to a cache file other than the current one to
     * AudioCacheUpdater, passing the filename, the URI as KEY, and the path. It returns silently
     * if any of the three is null or empty.
     */
    private void updateDownloaded(String cacheFile, String downloadedUri,
                                  String downloadedPath, Intent autoplayIntent) {
        if (cacheFile == null || cacheFile.isEmpty()) {
            return;
        }

        if (downloadedUri == null || downloadedUri.isEmpty()) {
            return;
        }

        if (downloadedPath == null || downloadedPath.isEmpty()) {
            return;
        }

        Intent intent = new Intent("com.brameto.lagutasyarosmalaoffline.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, getApplicationContext(), AudioCacheUpdater.class);
        if (autoplayIntent != null) {
            // Copies every extra of the downloader broadcast, including the autoplay flag and
            // PendingIntent. The puts that follow win over any key they share with it.
            intent.putExtras(autoplayIntent.getExtras());
        }
        intent.putExtra("com.brameto.lagutasyarosmalaoffline.extra.AUDIO_CACHE_FILENAME", cacheFile);
        intent.putExtra("com.brameto.lagutasyarosmalaoffline.extra.KEY", downloadedUri);
        intent.putExtra("com.brameto.lagutasyarosmalaoffline.extra.PATH", downloadedPath);
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Sends the generic error broadcast with an empty FILE extra, for cases with no message or URI
     * at hand.
     */
    private void sendError() {
        Intent intent = new Intent();
        intent.setAction("com.brameto.lagutasyarosmalaoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameto.lagutasyarosmalaoffline.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The filename must be non-empty and must not be the save already in flight; otherwise
     * startSaver drops the request.
     */
    final void saveCache(String filename) {
        startSaver(filename, currentCache);
    }

    /**
     * Applies a downloader broadcast to currentCache only when its AUDIO_CACHE_FILENAME equals
     * currentFile, or when the current map already holds the URI. Every branch returns early if
     * the URI is missing or empty.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.brameto.lagutasyarosmalaoffline.extra.AUDIO_CACHE_FILENAME");
            // A missing filename extra counts as not current.
            boolean isCurrentFile = filename != null && filename.equals(currentFile);

            if ("com.brameto.lagutasyarosmalaoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.brameto.lagutasyarosmalaoffline.extra.FROM_URI");
                if (uri == null || uri.length() == 0) {
                    return;
                }

                // Marks the item as downloading and adds the URI to pendingUris; the set ignores
                // duplicates. Then it rebroadcasts the event as the service's own DOWNLOADING with
                // the same URI and path.
                if (isCurrentFile || currentCache.has(uri)) {
                    String path = intent.getStringExtra("com.brameto.lagutasyarosmalaoffline.extra.TO_PATH");
                    currentCache.setStatus(uri, CacheItem.Status.DOWNLOADING);
                    trackDownload(uri);
                    Intent i = new Intent();
                    i.setAction("com.brameto.lagutasyarosmalaoffline.AudioCache.broadcast.DOWNLOADING");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.brameto.lagutasyarosmalaoffline.extra.FROM_URI", uri);
                    i.putExtra("com.brameto.lagutasyarosmalaoffline.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(i);
                }
            }

            if ("com.brameto.lagutasyarosmalaoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.brameto.lagutasyarosmalaoffline.extra.FROM_URI");
                if (uri == null || uri.length() == 0) {
                    return;
                }

                if (isCurrentFile || currentCache.has(uri)) {
                    String path = intent.getStringExtra("com.brameto.lagutasyarosmalaoffline.extra.TO_PATH");
                    // Marks the item as merged and downloaded in the current map before any
                    // broadcast goes out.
                    currentCache.setMerged(uri, true);
                    currentCache.setStatus(uri, CacheItem.Status.DOWNLOADED);

                    // Fires the requester's PendingIntent only when the downloader echoes AUTOPLAY
                    // as true. A cancelled PendingIntent is ignored.
                    if (intent.getBooleanExtra("com.brameto.lagutasyarosmalaoffline.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.brameto.lagutasyarosmalaoffline.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Do nothing.
                            }
                        }
                    }

                    // Computed before removePending, because after the removal isPending would
                    // return false and the download count would never come back down.
                    boolean shouldFinishDownload = isCurrentFile || isPending(uri);
                    removePending(uri);
                    sendDownloaded(uri, path);
                    if (shouldFinishDownload) {
                        finishDownload();
                    }
                }

                // A download for another cache file is also forwarded to AudioCacheUpdater, even
                // when the current map held the URI and was updated above. A null filename makes
                // updateDownloaded return at once.
                if (!isCurrentFile) {
                    String path = intent.getStringExtra("com.brameto.lagutasyarosmalaoffline.extra.TO_PATH");
                    updateDownloaded(filename, uri, path, intent);
                }
            }

            // Redraws the shared foreground notification with the bytes received so far and the
            // file's last path segment. Example: TO_PATH "/x/y/song.mp3" shows "song.mp3".
            if ("com.brameto.lagutasyarosmalaoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.brameto.lagutasyarosmalaoffline.extra.FROM_URI");
                if (uri == null || uri.length() == 0) {
                    return;
                }

                if (isCurrentFile || currentCache.has(uri)) {
                    long progressBytes = intent.getLongExtra("com.brameto.lagutasyarosmalaoffline.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.brameto.lagutasyarosmalaoffline.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.brameto.lagutasyarosmalaoffline.extra.TO_PATH");
                    String filenameDownloaded = path != null ? getFileName(path) : "";
                    Notification notification = buildNotification().setContentText(filenameDownloaded)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // The status changes only for a matching cache. The pending entry and the count are
            // released separately below.
            if ("com.brameto.lagutasyarosmalaoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.brameto.lagutasyarosmalaoffline.extra.FROM_URI");
                if (uri == null || uri.length() == 0) {
                    return;
                }

                if (isCurrentFile || currentCache.has(uri)) {
                    currentCache.setStatus(uri, CacheItem.Status.CANCELLED);
                }
                // Released even when the current cache no longer holds the URI, as after a switch
                // to another cache file.
                if (isCurrentFile || isPending(uri)) {
                    removePending(uri);
                    finishDownload();
                }
            }

            // A non-empty ERROR_MESSAGE from the downloader is forwarded in the FILE extra;
            // otherwise sendError sends an empty FILE.
            if ("com.brameto.lagutasyarosmalaoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.brameto.lagutasyarosmalaoffline.extra.FROM_URI");
                if (uri == null || uri.length() == 0) {
                    return;
                }

                if (isCurrentFile || currentCache.has(uri)) {
                    currentCache.setStatus(uri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.brameto.lagutasyarosmalaoffline.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent i = new Intent();
                        i.setAction("com.brameto.lagutasyarosmalaoffline.AudioCache.broadcast.ERROR");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.brameto.lagutasyarosmalaoffline.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(i);
                    } else {
                        sendError();
                    }
                }
                // Balances the count just as CANCELLED does, so a failed download still lets the
                // service leave the foreground.
                if (isCurrentFile || isPending(uri)) {
                    removePending(uri);
                    finishDownload();
                }
            }
        }
    }

    /**
     * Handles only results whose FILENAME equals savingFilename. Each outcome clears
     * savingFilename so the same name can be saved again, then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.brameto.lagutasyarosmalaoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.brameto.lagutasyarosmalaoffline.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename)) {
                    return;
                }

                // Only SAVED advances lastSaveTime. After CANCELLED or ERROR, hasChanged stays
                // true, so the next saveIfChanged tries again.
                markSaved();
                Intent i = new Intent();
                i.setAction("com.brameto.lagutasyarosmalaoffline.AudioCache.broadcast.SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.brameto.lagutasyarosmalaoffline.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(i);
                savingFilename = "";
                // A queued load starts only after the running save has ended, whether it
                // succeeded, was cancelled or failed.
                if (queuedFile != null && queuedFile.length() > 0) {
                    loadCache(queuedFile);
                    queuedFile = "";
                }
            }

            if ("com.brameto.lagutasyarosmalaoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.brameto.lagutasyarosmalaoffline.extra.FILENAME");
                if (filename == null ||!filename.equals(savingFilename)) {
                    return;
                }

                sendCancelled(filename);
                savingFilename = "";
                if (queuedFile != null && queuedFile.length() > 0) {
                    loadCache(queuedFile);
                    queuedFile = "";
                }
            }

            if ("com.brameto.lagutasyarosmalaoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.brameto.lagutasyarosmalaoffline.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename)) {
                    return;
                }

                sendError();
                savingFilename = "";
                if (queuedFile != null && queuedFile.length() > 0) {
                    loadCache(queuedFile);
                    queuedFile = "";
                }
            }
        }
    }

    /**
     * A LOADED file either becomes the current cache, or, with MERGE_AND_DELETE, is folded into
     * the current map and its file is removed.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.brameto.lagutasyarosmalaoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.brameto.lagutasyarosmalaoffline.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.brameto.lagutasyarosmalaoffline.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // mergeAndDelete returns false if the name equals currentFile or no map is
                        // registered under it, and then nothing is broadcast.
                        if (!mergeAndDelete(filename)) {
                            return;
                        }

                        markChanged();
                        sendLoaded(filename);

                        return;
                    }

                    // Drops a LOADED result for a file that is no longer currentFile, for example
                    // after a switch made while the load was running.
                    if (!filename.equals(currentFile)) {
                        return;
                    }

                    // Passing true merges the current map's items into the map registered under
                    // this name. If no map is registered, setCurrentFile calls loadCache again,
                    // which is skipped while loadingFilename still names this file (it stays set
                    // until the line below).
                    setCurrentFile(filename, true);
                    if (filename.equals(queuedFile)) {
                        queuedFile = "";
                    }

                    markChanged();
                    sendLoaded(filename);

                    // Only this path clears loadingFilename. Merge-and-delete loads leave it
                    // untouched.
                    loadingFilename = "";
                }
            }

            if ("com.brameto.lagutasyarosmalaoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.brameto.lagutasyarosmalaoffline.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    sendCancelled(filename);
                    loadingFilename = "";
                }
            }

            // For merge-and-delete loads, records in preferences that the file is missing, so
            // isNotFound reports it, and broadcasts nothing.
            if ("com.brameto.lagutasyarosmalaoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.brameto.lagutasyarosmalaoffline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.brameto.lagutasyarosmalaoffline.extra.MERGE_AND_DELETE", false);

                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }

                if (filename != null && filename.equals(loadingFilename)) {
                    sendError();
                    loadingFilename = "";
                }
            }

            // Errors from merge-and-delete loads are dropped without a broadcast.
            if ("com.brameto.lagutasyarosmalaoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.brameto.lagutasyarosmalaoffline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.brameto.lagutasyarosmalaoffline.extra.MERGE_AND_DELETE", false);

                if (mergeAndDelete) {
                    return;
                }

                if (filename != null && filename.equals(loadingFilename)) {
                    sendError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles results for downloads handed to AudioCacheUpdater, keyed by the URI in KEY.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.brameto.lagutasyarosmalaoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.brameto.lagutasyarosmalaoffline.extra.KEY");
                if (key == null || key.length() == 0) {
                    return;
                }

                String path = intent.getStringExtra("com.brameto.lagutasyarosmalaoffline.extra.PATH");

                if (intent.getBooleanExtra("com.brameto.lagutasyarosmalaoffline.extra.AUTOPLAY", false)) {
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.brameto.lagutasyarosmalaoffline.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // Do nothing.
                        }
                    }
                }

                // The downloader receiver may already have removed this key and finished the
                // download. The pending check stops the count from being decremented twice, while
                // DOWNLOADED is broadcast either way.
                if (isPending(key)) {
                    removePending(key);
                    sendDownloaded(key, path);
                    finishDownload();
                } else {
                    sendDownloaded(key, path);
                }
            }

            if ("com.brameto.lagutasyarosmalaoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.brameto.lagutasyarosmalaoffline.extra.KEY");
                if (key == null || key.length() == 0) {
                    return;
                }

                if (isPending(key)) {
                    removePending(key);
                    finishDownload();
                }
            }

            if ("com.brameto.lagutasyarosmalaoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.brameto.lagutasyarosmalaoffline.extra.KEY");
                if (key == null || key.length() == 0) {
                    return;
                }

                if (isPending(key)) {
                    removePending(key);
                    finishDownload();
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new ServiceBinder that wraps this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. The id "audio_cache" must match the one
        // used in buildNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    channelName, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The field initializer already creates a map with the delete callback. It is replaced
        // only if it is null or the EMPTY map, and the status callback is attached here because
        // the initializer does not attach it.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(deleteCallback);
        }
        currentCache.statusCallback = statusCallback;

        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.brameto.lagutasyarosmalaoffline.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.brameto.lagutasyarosmalaoffline.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.brameto.lagutasyarosmalaoffline.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.brameto.lagutasyarosmalaoffline.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.brameto.lagutasyarosmalaoffline.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.brameto.lagutasyarosmalaoffline.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.brameto.lagutasyarosmalaoffline.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.brameto.lagutasyarosmalaoffline.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, saverFilter);
            // Registering the saver receiver starts with no save in flight.
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.brameto.lagutasyarosmalaoffline.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.brameto.lagutasyarosmalaoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.brameto.lagutasyarosmalaoffline.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.brameto.lagutasyarosmalaoffline.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.brameto.lagutasyarosmalaoffline.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.brameto.lagutasyarosmalaoffline.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.brameto.lagutasyarosmalaoffline.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null) {
            // Receivers are unregistered first, so broadcasts that arrive late cannot change state
            // during teardown.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before currentCache is nulled, because startSaver returns without saving when
        // the map is null.
        saveIfChanged();

        if (currentCache != null) {
            // Detaches the callbacks, so a map still held in the static registry does not call
            // into this destroyed service.
            currentCache.statusCallback = null;
            currentCache.deleteCallback = null;
        }

        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // START and SET_ITEM only start the service. Every other action listed reads its extras
        // and calls the matching method.
        String action = intent.getAction();

        if (action.equals("com.brameto.lagutasyarosmalaoffline.AudioCache.action.START")) {
            // Nothing to do.
        } else if (action.equals("com.brameto.lagutasyarosmalaoffline.AudioCache.action.SAVE_CACHE")) {

            String filename = intent.getStringExtra("com.brameto.lagutasyarosmalaoffline.extra.FILENAME");
            // A missing FILENAME falls back to currentFile. If both are empty, saveCache receives
            // an empty or null name and drops the request.
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }

            // With ONLY_IF_CHANGED set, equal stamps skip the save: a last change at 1000 and a
            // last save at 1000 do nothing.
            boolean onlyIfChanged = intent.getBooleanExtra("com.brameto.lagutasyarosmalaoffline.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanged()) {
                saveCache(filename);
            }

        } else if (action.equals("com.brameto.lagutasyarosmalaoffline.AudioCache.action.LOAD_CACHE")) {

            String filename = intent.getStringExtra("com.brameto.lagutasyarosmalaoffline.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }

            loadCache(filename);

        } else if (action.equals("com.brameto.lagutasyarosmalaoffline.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        } else if (action.equals("com.brameto.lagutasyarosmalaoffline.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.brameto.lagutasyarosmalaoffline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.brameto.lagutasyarosmalaoffline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.brameto.lagutasyarosmalaoffline.extra.AUTOPLAY", false);
            PendingIntent pendingAutoplayIntent = intent.getParcelableExtra("com.brameto.lagutasyarosmalaoffline.extra.AUTOPLAY_INTENT");
            download(uri, overwrite, autoplay, pendingAutoplayIntent);
        } else if (action.equals("com.brameto.lagutasyarosmalaoffline.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.brameto.lagutasyarosmalaoffline.extra.FROM_URI");
            deleteCache(fromUri);
        }

        // START_NOT_STICKY: if the system kills the process, the service is not recreated unless
        // new start intents arrive.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind when clients bind again later.
        return true;
    }

    /**
     * This setter and the two below do nothing while currentCache is null, which is the case after
     * onDestroy.
     */
    public final void setProgress(String uri, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(uri, progress);
        }
    }

    public final void setStatus(String uri, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(uri, status);
        }
    }

    public final void setMerged(String uri, boolean merged) {
        if (currentCache != null) {
            currentCache.setMerged(uri, merged);
        }
    }

    /**
     * The first call fixes the title, icon, channel and ongoing flag. Callers then set only the
     * text and progress on this same instance.
     */
    private NotificationCompat.Builder buildNotification() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * ArraySet keeps one entry per URI, so tracking the same URI again changes nothing.
     */
    private void trackDownload(String uri) {
        if (pendingUris == null) {
            pendingUris = new ArraySet<>();
        }
        pendingUris.add(uri);
    }

    /**
     * Drops the set to null once it is empty, which is why isPending checks for null first.
     */
    private void removePending(String uri) {
        if (pendingUris != null) {
            pendingUris.remove(uri);
            if (pendingUris.isEmpty()) {
                pendingUris = null;
            }
        }
    }

    final boolean isPending(String uri) {
        return pendingUris != null && uri != null && pendingUris.contains(uri);
    }

    /**
     * Registers the map under the filename before starting the saver, and only the filename
     * travels in the intent. It also snapshots lastChangeTime so that SAVED can record what this
     * save covered.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0 || cache == null) {
            return;
        }
        if (filename.equals(savingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, cache);
        intent.putExtra("com.brameto.lagutasyarosmalaoffline.extra.FILENAME", filename);
        savingFilename = filename;
        savingChangeTime = lastChangeTime;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * An empty name is ignored, and a null map removes the entry. A later registration under the
     * same name replaces the earlier map.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (caches == null) {
            caches = new ConcurrentHashMap<>();
        }
        if (cache != null) {
            caches.put(filename, cache);
        } else {
            caches.remove(filename);
        }
    }

    /**
     * Notifies listeners of a finished download with its source URI and local path. It is used by
     * the downloader and updater receivers.
     */
    final void sendDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.brameto.lagutasyarosmalaoffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameto.lagutasyarosmalaoffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.brameto.lagutasyarosmalaoffline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Given to every map this service creates or adopts. It reports map-driven deletions as
     * DELETED, or as ERROR with a message naming the path.
     */
    private AudioCacheMap.FileDeleteCallback deleteCallback = new AudioCacheMap.FileDeleteCallback() {
        @Override
        public void onFileDeleted(String uri, String path, boolean success) {
            if (success) {
                sendDeleted(uri, path);
                return;
            }

            sendErrorWithMessage(uri, getString(
                    R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Every status change counts as a change for the next save. The status travels as its enum
     * name in STATUS, with the URI in FILE.
     */
    private StatusCallback statusCallback = new StatusCallback() {
        @Override
        public void onStatusChanged(String cacheUri, CacheItem.Status status) {
            markChanged();
            Intent intent = new Intent();
            intent.setAction("com.brameto.lagutasyarosmalaoffline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.brameto.lagutasyarosmalaoffline.extra.STATUS", status.name());
            intent.putExtra("com.brameto.lagutasyarosmalaoffline.extra.FILE", cacheUri);
            broadcastManager.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(cacheUri, status);
            }
        }
    };

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (caches != null) {
                return caches.get(filename);
            }
        }

        return null;
    }

    /**
     * Instance initializers run in textual order, so deleteCallback, declared above, is already
     * set here. statusCallback is attached later, in onCreate.
     */
    AudioCacheMap currentCache = new AudioCacheMap(deleteCallback);

    /**
     * Stores the flag in the private "AudioCacheService" preferences under "notfound_" plus the
     * name, so "a.dat" becomes "notfound_a.dat". apply() writes it asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putBoolean("notfound_" + filename, true);
                edit.apply();
            }
        }
    }

    /**
     * Returns false for an empty name; otherwise it reads the same key that markNotFound writes.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean isNotFound = false;

        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                isNotFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }

        return isNotFound;
    }

    /**
     * Both times are wall-clock milliseconds; lastSaveTime is the last change that a finished save
     * holds. A change at 1000 with the last save at 900 counts as changed, and equal times do not.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves under currentFile. If currentFile is empty, startSaver ignores the request.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaver(currentFile, currentCache);
        }
    }

    /**
     * Adopts the map registered under filename as the current one: it attaches the callbacks,
     * merges the current map into it, and re-registers it under currentFile. It then deletes the
     * app-private file of that name in the background, marks the name as not found, and drops its
     * registry entry.
     */
    private boolean mergeAndDelete(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(currentFile)) {
            return false;
        }

        AudioCacheMap otherCache = getCache(filename);
        if (otherCache == null) {
            return false;
        }

        otherCache.deleteCallback = deleteCallback;
        otherCache.statusCallback = statusCallback;

        // Merge is skipped when both references are the same map, or when there is no current map
        // to merge.
        if (otherCache != currentCache && currentCache != null) {
            otherCache.merge(currentCache);
        }

        currentCache = otherCache;

        // The merged map becomes what getCache(currentFile) returns. An empty currentFile makes
        // registerCache ignore the call.
        registerCache(currentFile, currentCache);

        // getFileStreamPath resolves the name in the app's private files directory. The delete
        // result is not used.
        File file = getFileStreamPath(filename);
        String path = file.getAbsolutePath();
        if (file.exists()) {
            new AsyncFileDeleter(new AsyncFileDeleter.DeleteCompleteCallback() {
                @Override
                public void onComplete(boolean success) {
                }
            }).execute(path);
        }

        markNotFound(this, filename);

        if (caches != null) {
            caches.remove(filename);
        }

        return true;
    }

    final void setCurrentFile(String filename, boolean doMerge) {
        AudioCacheMap otherCache = getCache(filename);

        // No map is registered, so a fresh empty map is registered under the name and a load
        // starts. currentFile switches right away, so the loader's LOADED result for this name
        // passes the receiver's currentFile check.
        if (otherCache == null) {
            currentCache = new AudioCacheMap(deleteCallback);
            currentCache.statusCallback = statusCallback;
            registerCache(filename, currentCache);
            loadCache(filename);
        } else {
            otherCache.deleteCallback = deleteCallback;
            otherCache.statusCallback = statusCallback;

            // With doMerge false, the adopted map takes over without the current map's items.
            if (doMerge && currentCache != null && otherCache != currentCache) {
                otherCache.merge(currentCache);
            }

            currentCache = otherCache;
        }

        currentFile = filename;
    }

    /**
     * Balances one increment made in download. At zero it saves if changed, then leaves the
     * foreground and removes the notification, since true is passed.
     */
    private void finishDownload() {
        activeDownloads--;

        if (activeDownloads <= 0) {
            // Clamps the count, so extra finish calls cannot push it below zero and delay the next
            // exit from the foreground.
            activeDownloads = 0;

            saveIfChanged();

            stopForeground(true);
        }
    }

    /**
     * Returns true when the URI is already pending, already cached with its file on disk, or a
     * download was started. It returns false when there is no map, the URI is empty, or no network
     * is available.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(uri)) {
            /* Already downloading */
            return true;
        }

        // Clears any file name left in the shared builder by an earlier progress update.
        Notification notification = buildNotification()
                .setContentText("")
                .build();

        // Foreground is entered before anything is checked, so each return that starts no
        // download calls finishDownload, which leaves foreground only when this count drops back
        // to zero.
        activeDownloads++;

        startForeground(R.id.audio_download_notification, notification);

        if (currentCache != null && uri != null && uri.length() > 0) {
            // A cache hit needs both a cached entry and an existing file. If the file is gone, the
            // code falls through and downloads again.
            if (!overwrite && currentCache.isCached(uri)) {
                String cachedPath = currentCache.getPath(uri);

                if (new File(cachedPath).exists()) {
                currentCache.setStatus(uri, CacheItem.Status.READY);

                Intent intent = new Intent();
                intent.setAction("com.brameto.lagutasyarosmalaoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.brameto.lagutasyarosmalaoffline.extra.FROM_URI", uri);
                intent.putExtra("com.brameto.lagutasyarosmalaoffline.extra.TO_PATH", cachedPath);
                broadcastManager.sendBroadcast(intent);

                finishDownload();
                return true;
                }
            }

            // Without network, the code skips to the finish call at the end and returns false.
            if (NetworkChecker.isAvailable()) {
                currentCache.setStatus(uri, CacheItem.Status.QUEUED);

                (new File(currentCache.getDirectory())).mkdirs();
                // The path is created and stored in the map first, so TO_PATH reads the stored
                // value.
                String path = currentCache.createPath(uri);
                currentCache.setPath(uri, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.brameto.lagutasyarosmalaoffline.extra.FROM_URI", uri);
                intent.putExtra("com.brameto.lagutasyarosmalaoffline.extra.TO_PATH", currentCache.getPath(uri));
                intent.putExtra("com.brameto.lagutasyarosmalaoffline.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.brameto.lagutasyarosmalaoffline.extra.AUTOPLAY", autoplay);
                // Lets downloader broadcasts be told apart after currentFile changes: a match
                // updates the current map, and any other name goes to AudioCacheUpdater.
                intent.putExtra("com.brameto.lagutasyarosmalaoffline.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.brameto.lagutasyarosmalaoffline.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.brameto.lagutasyarosmalaoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The overwrite argument only bypasses the cache-hit check above; the downloader
                // always receives false.
                intent.putExtra("com.brameto.lagutasyarosmalaoffline.extra.OVERWRITE", false);
                ArrayList<String> invalidMimeTypes = new ArrayList<>();
                invalidMimeTypes.add("text/html");
                // Lists text/html as an unacceptable MIME type for this request, alongside the
                // audio Accept header.
                intent.putStringArrayListExtra("com.brameto.lagutasyarosmalaoffline.extra.UNACCEPTABLE_MIME_TYPES", invalidMimeTypes);
                startService(intent);

                // The URI stays pending, and the count stays raised, until a downloader or updater
                // result removes it.
                trackDownload(uri);

                return true;
            }
        }

        // Balances the increment made above when no download could start.
        finishDownload();
        return false;
    }

    public final boolean downloadIfNeeded(String uri) {
        // Uses no overwrite, no autoplay and no PendingIntent, so a URI already on disk is only
        // reported as ALREADY_IN_CACHE.
        return download(uri, false, false, null);
    }

    /**
     * Returns true when network is available and the current map has the URI cached. An existing
     * file is deleted in the background with the result broadcast later, and a missing file resets
     * the item at once. Otherwise it returns false.
     */
    public final boolean deleteCache(String uri) {
        if (currentCache != null && uri != null && uri.length() > 0) {
            if (NetworkChecker.isAvailable()) {
                if (currentCache.isCached(uri)) {
                    final String cachedPath = currentCache.getPath(uri);
                    if (cachedPath != null && cachedPath.length() > 0) {
                        File cachedFile = new File(cachedPath);
                        if (cachedFile.exists()) {
                            new AsyncFileDeleter(new AsyncFileDeleter.DeleteCompleteCallback() {
                                @Override
                                public void onComplete(boolean success) {
                                    if (success) {
                                        currentCache.setMerged(uri, false);
                                        currentCache.setStatus(uri, CacheItem.Status.READY);
                                        sendDeleted(uri, cachedPath);
                                    } else {
                                        sendErrorWithMessage(uri, getString(
                                                R.string.unable_to_delete_file,
                                                cachedPath));
                                    }
                                }
                            }).execute(cachedPath);
                            return true;
                        } else {
                            currentCache.setMerged(uri, false);
                            currentCache.setStatus(uri, CacheItem.Status.READY);
                        }
                    }

                    // Also reached when the stored path is empty, in which case nothing changes
                    // but true is still returned.
                    return true;
                }
            }
        }

        return false;
    }

    public final CacheItem getItem(String uri) {
        // Falls back to CacheItem.empty() when there is no current map.
        return currentCache != null ? currentCache.getItem(uri) : CacheItem.empty();
    }

    /**
     * Skips a name that is already loading. Loading a different name replaces loadingFilename, so
     * CANCELLED or ERROR results from the earlier load are then ignored.
     */
    final void loadCache(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.brameto.lagutasyarosmalaoffline.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);

        // A request for the queued file satisfies the queue, so the saver receiver will not load
        // it again.
        if (filename.equals(queuedFile)) {
            queuedFile = "";
        }
    }

    /**
     * Announces a completed load, whether it replaced the current map or was merged into it.
     */
    final void sendLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.brameto.lagutasyarosmalaoffline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameto.lagutasyarosmalaoffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both a cancelled save and a cancelled load; the FILENAME extra says which file it
     * was.
     */
    final void sendCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.brameto.lagutasyarosmalaoffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameto.lagutasyarosmalaoffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a removed file with the URI it came from and the path that was deleted.
     */
    final void sendDeleted(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.brameto.lagutasyarosmalaoffline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameto.lagutasyarosmalaoffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.brameto.lagutasyarosmalaoffline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Puts the message in ERROR_MESSAGE and the URI in FILE. The downloader error path instead
     * puts its message in FILE.
     */
    final void sendErrorWithMessage(String uri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.brameto.lagutasyarosmalaoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameto.lagutasyarosmalaoffline.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.brameto.lagutasyarosmalaoffline.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    public final boolean hasItem(String uri) {
        // False when there is no current map; otherwise the answer depends on whether the map
        // holds an entry for the URI.
        return currentCache != null && currentCache.has(uri);
    }

    public final boolean isCached(String uri) {
        return currentCache != null && currentCache.isCached(uri);
    }

    public final String getCachedPath(String uri) {
        // Returns an empty string when there is no current map.
        return currentCache != null ? currentCache.getPath(uri) : "";
    }

    /**
     * Keeps the part after the last '/', or after the last '\' if there is no '/'. Examples:
     * "a\b.mp3" gives "b.mp3", and "song.mp3" is returned unchanged.
     */
    private static String getFileName(String path) {
        if (path == null) {
            return "";
        }

        int startIndex = path.lastIndexOf('/');
        if (startIndex < 0) {
            startIndex = path.lastIndexOf('\\');
        }
        if (startIndex >= 0) {
            path = path.substring(startIndex + 1);
        }

        return path;
    }
}
