/*
 * Runs downloads one at a time on the IntentService worker thread. Each intent opens an HTTP
 * connection to FROM_URI, rejects non-2xx statuses and unwanted content types, then copies the
 * body into TO_PATH while sending local broadcasts. CANCEL intents are caught in onStartCommand on
 * the main thread and recorded in cancelTimes, which the copy loop checks between buffers, so the
 * two threads share that map. A failed or cancelled download deletes its partial file.
 */
package com.brameto.lagutasyarosmalaoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH for AudioCacheService and reports DOWNLOADING, PROGRESS, then
 * DOWNLOADED, CANCELLED or ERROR. Each broadcast carries back the extras of its download intent.
 */
public class FileDownloader extends IntentService {

    /**
     * Intents with this action are only recorded in onStartCommand; onHandleIntent drops them.
     */
    private static final String ACTION_CANCEL = "com.brameto.lagutasyarosmalaoffline.FileDownloader.action.CANCEL";
    /**
     * Each broadcast action is this prefix followed by the event name, such as PROGRESS.
     */
    private static final String BROADCAST_PREFIX = "com.brameto.lagutasyarosmalaoffline.FileDownloader.broadcast.";

    /**
     * Time of the last CANCEL by URI: downloads of that URI started up to then are cancelled.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL is acted on here, on the main thread, because onHandleIntent() runs one intent at a
     * time and would only see it after the download it cancels.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.brameto.lagutasyarosmalaoffline.extra.FROM_URI");
            if (uri != null) {
                // A CANCEL without TIMESTAMP uses the time it arrives, so it stops every running
                // or queued download of that URI whose own timestamp is not later.
                cancelTimes.put(uri, intent.getLongExtra("com.brameto.lagutasyarosmalaoffline.extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The superclass queues every intent, CANCEL included, for onHandleIntent, which then
        // ignores CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra("com.brameto.lagutasyarosmalaoffline.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.brameto.lagutasyarosmalaoffline.extra.TO_PATH"));
        // 0 when the intent has no TIMESTAMP, so any recorded cancel of this URI stops it, since
        // every cancel time is at least 0.
        long timestamp = intent.getLongExtra("com.brameto.lagutasyarosmalaoffline.extra.TIMESTAMP", 0);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra("com.brameto.lagutasyarosmalaoffline.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Integer division keeps only the status class: 200 and 206 give 2 and pass, while 304
            // gives 3 and 404 gives 4, both reported as ERROR.
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.brameto.lagutasyarosmalaoffline.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, trimmed and lower-cased:
            // "Audio/MPEG; charset=x" becomes "audio/mpeg", so the list must hold bare lower-case
            // types.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type " + type);
            }
            // Sent only after both checks pass, so an ERROR for a bad status or type arrives with
            // no DOWNLOADING before it.
            broadcast("DOWNLOADING", intent);
            // getContentLength gives -1 when the server sends no length, and PROGRESS then carries
            // -1 as TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            long lastProgress = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                for (int read; (read = in.read(buffer)) != -1; ) {
                    // Checked before each write, so a cancel takes effect within one buffer of at
                    // most 8192 bytes.
                    Long cancelTime = cancelTimes.get(uri);
                    if (cancelTime != null && cancelTime >= timestamp) {
                        // The stream is closed before the delete so the partial file is no longer
                        // held open; the later try-with-resources close then does nothing more.
                        out.close();
                        file.delete();
                        broadcast("CANCELLED", intent);
                        // Returning here still runs the finally block, which disconnects.
                        return;
                    }
                    out.write(buffer, 0, read);
                    done += read;
                    // At most four progress reports a second, and one at the end.
                    if (System.currentTimeMillis() - lastProgress >= 250 || done == total) {
                        lastProgress = System.currentTimeMillis();
                        // A copy of the intent gets the byte counts, so the original's extras,
                        // which later broadcasts reuse, stay unchanged.
                        broadcast("PROGRESS", new Intent(intent)
                                .putExtra("com.brameto.lagutasyarosmalaoffline.extra.PROGRESS_BYTES", done)
                                .putExtra("com.brameto.lagutasyarosmalaoffline.extra.TOTAL_BYTES", total));
                    }
                }
            }
            broadcast("DOWNLOADED", intent);
        } catch (IOException | RuntimeException e) {
            // Any failure, unchecked exceptions included, removes the partial file and reports
            // ERROR with the exception's text in a copy of the intent.
            file.delete();
            broadcast("ERROR", new Intent(intent).putExtra("com.brameto.lagutasyarosmalaoffline.extra.ERROR_MESSAGE", e.toString()));
        } finally {
            // connection stays null when opening the URL failed.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Copies every extra of the given intent onto a new intent whose action names the event.
     * Because CATEGORY_DEFAULT is added, only receivers whose filters include that category match.
     * LocalBroadcastManager delivers only inside this app's process.
     */
    private void broadcast(String name, Intent extras) {
        Intent broadcast = new Intent(BROADCAST_PREFIX + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
