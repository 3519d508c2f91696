/*
 * Drives AudioCacheService through Host against a local HTTP server. Each test sends actions, lets
 * Host run until the item is no longer pending, then checks the collected broadcasts, the item's
 * status and the files on disk. The receiver records each AudioCache broadcast by its short action
 * name and keeps the last progress byte count separately. The tests cover download, repeat
 * download, bad content, cancel, delete, saving and reloading, cache-file switching, binding from
 * the playlist screen and having no network.
 */
package com.brameto.lagutasyarosmalaoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    private static final String PACKAGE_PREFIX = "com.brameto.lagutasyarosmalaoffline.";
    private static final String BROADCAST_PREFIX = PACKAGE_PREFIX + "AudioCache.broadcast.";
    /**
     * 20000 bytes, refilled from seed 7 before each test, so the served and expected content
     * always match.
     */
    private static final byte[] TRACK = new byte[20000];
    private final List<String> sent = new ArrayList<>();
    private long progress;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Progress broadcasts only update the byte count, so sent holds just the state
            // changes, in order.
            if (intent.hasExtra(PACKAGE_PREFIX + "extra.PROGRESS_BYTES")) {
                progress = intent.getLongExtra(PACKAGE_PREFIX + "extra.PROGRESS_BYTES", 0);
            } else {
                sent.add(intent.getAction().substring(BROADCAST_PREFIX.length()));
            }
        }
    };
    private Application app;
    private HttpServer server;
    private String base;
    private Host host;
    private AudioCacheService cacheService;

    @Before
    public void setUp() throws IOException {
        new Random(7).nextBytes(TRACK);
        app = RuntimeEnvironment.getApplication();
        // Port 0 takes a free port, and base is built from the port chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", ex -> reply(ex, 200, "audio/mpeg", 0));
        // A text/html answer with status 200, which htmlOrHttpErrorGivesErrorAndNoFile expects to
        // end in ERROR.
        server.createContext("/page", ex -> reply(ex, 200, "text/html; charset=utf-8", 0));
        server.createContext("/gone.mp3", ex -> reply(ex, 404, "audio/mpeg", 0));
        // Served in 100 chunks of 200 bytes with 100 ms pauses, about 10 s in total, so a download
        // is still running when a cancel is sent.
        server.createContext("/slow.mp3", ex -> reply(ex, 200, "audio/mpeg", 100));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Host clears LocalBroadcastManager's instance, so it must be created before the receiver
        // registers, or the receiver would sit on a discarded instance.
        host = new Host();
        IntentFilter filter = new IntentFilter(PACKAGE_PREFIX + "FileDownloader.broadcast.PROGRESS");
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED"}) {
            filter.addAction(BROADCAST_PREFIX + name);
        }
        // Needed for broadcasts that carry CATEGORY_DEFAULT, since every category of an intent
        // must be in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // This is the same instance that Host bound and delivers starts to.
        cacheService = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        cacheService.onDestroy();
        // Resets the static registration under audio_cache.dat that
        // playlistScreenBindsAndSyncsTheCache makes.
        AudioCacheService.registerCache("audio_cache.dat", null);
        server.stop(0);
    }

    /**
     * Serves TRACK, slowly (pauses of delayMs every 200 bytes) when delayMs is above 0.
     */
    private static void reply(HttpExchange ex, int code, String type, int delayMs) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // The length is always TRACK.length, even for the 404 and the HTML page.
        ex.sendResponseHeaders(code, TRACK.length);
        try (OutputStream out = ex.getResponseBody()) {
            for (int i = 0; i < TRACK.length; i += 200) {
                out.write(TRACK, i, 200);
                out.flush();
                Thread.sleep(delayMs);
            }
        } catch (IOException | InterruptedException e) {
            // The client went away.
        }
    }

    private void send(String action, String extra, String value) {
        // Calls onStartCommand directly with start id 1, then lets Host deliver whatever the
        // command started or posted.
        cacheService.onStartCommand(new Intent(PACKAGE_PREFIX + "AudioCache.action." + action).putExtra(PACKAGE_PREFIX + "extra." + extra, value), 0, 1);
        host.run();
    }

    private String download(String path) {
        send("DOWNLOAD", "FROM_URI", base + path);
        // Waits while the item is pending, up to Host's 20 s limit.
        host.runWhile(() -> cacheService.isPending(base + path));
        return base + path;
    }

    @Test
    public void downloadFetchesTheTrackIntoTheCache() throws IOException {
        String uri = download("/track.mp3");
        // Exactly two state broadcasts, with no ALREADY_IN_CACHE or ERROR in between.
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED"), sent);
        // The last progress report covers the whole 20000 bytes.
        assertEquals(TRACK.length, progress);
        assertTrue(cacheService.isCached(uri));
        assertTrue(cacheService.getCachedPath(uri).startsWith(cacheService.currentCache.getDirectory()));
        assertArrayEquals(TRACK, Files.readAllBytes(new File(cacheService.getCachedPath(uri)).toPath()));
    }

    @Test
    public void secondDownloadIsAlreadyInCache() {
        String uri = download("/track.mp3");
        download("/track.mp3");
        assertEquals("ALREADY_IN_CACHE", sent.get(sent.size() - 1));
        assertEquals(CacheItem.Status.READY, cacheService.getItem(uri).status);
        // A request that needs no download still leaves the foreground state.
        assertTrue(shadowOf(cacheService).isForegroundStopped());
    }

    @Test
    public void htmlOrHttpErrorGivesErrorAndNoFile() {
        // A 200 answer with an HTML type and a 404 must both end in ERROR and leave no file at the
        // cached path.
        for (String path : new String[] {"/page", "/gone.mp3"}) {
            sent.clear();
            String uri = download(path);
            assertEquals("ERROR", sent.get(sent.size() - 1));
            assertEquals(CacheItem.Status.ERROR, cacheService.getItem(uri).status);
            assertFalse(new File(cacheService.getCachedPath(uri)).exists());
        }
    }

    @Test
    public void cancelStopsTheDownload() {
        String uri = base + "/slow.mp3";
        send("DOWNLOAD", "FROM_URI", uri);
        // Waits until the download has started, so the cancel reaches a running transfer rather
        // than a queued one.
        host.runWhile(() -> cacheService.getItem(uri).status == CacheItem.Status.QUEUED);
        assertEquals(CacheItem.Status.DOWNLOADING, cacheService.getItem(uri).status);
        // Goes through app.startService so Host delivers it to FileDownloader like a real start.
        // The cache filename names the map the item belongs to.
        app.startService(new Intent(PACKAGE_PREFIX + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(PACKAGE_PREFIX + "extra.FROM_URI", uri)
                .putExtra(PACKAGE_PREFIX + "extra.TIMESTAMP", System.currentTimeMillis())
                .putExtra(PACKAGE_PREFIX + "extra.AUDIO_CACHE_FILENAME", cacheService.currentFile));
        host.runWhile(() -> cacheService.isPending(uri));
        assertEquals(CacheItem.Status.CANCELLED, cacheService.getItem(uri).status);
        assertFalse(new File(cacheService.getCachedPath(uri)).exists());
    }

    @Test
    public void cancelAfterASwitchToAnotherCacheFileLeavesTheForeground() {
        cacheService.setCurrentFile("first.dat", false);
        String uri = base + "/slow.mp3";
        // Downloads for first.dat, then switches to second.dat while the slow transfer runs, and
        // the cancel carries no cache filename.
        assertTrue(cacheService.download(uri, false, false, null));
        host.runWhile(() -> cacheService.getItem(uri).status == CacheItem.Status.QUEUED);
        cacheService.setCurrentFile("second.dat", false);
        app.startService(new Intent(PACKAGE_PREFIX + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(PACKAGE_PREFIX + "extra.FROM_URI", uri)
                .putExtra(PACKAGE_PREFIX + "extra.TIMESTAMP", System.currentTimeMillis()));
        host.runWhile(() -> cacheService.isPending(uri));
        assertFalse(cacheService.isPending(uri));
        // Even though the item's map is no longer current, the service must leave the foreground
        // once nothing is pending.
        assertTrue(shadowOf(cacheService).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFile() {
        String uri = download("/track.mp3");
        File file = new File(cacheService.getCachedPath(uri));
        send("DELETE", "FROM_URI", uri);
        // Checked right after send, since Host.run has already delivered the delete.
        assertFalse(file.exists());
        assertFalse(cacheService.isCached(uri));
        assertEquals("DELETED", sent.get(sent.size() - 1));
    }

    @Test
    public void savedCacheLoadsIntoANewService() {
        String uri = download("/track.mp3");
        send("SAVE_CACHE", "FILENAME", "saved.dat");
        assertEquals("SAVED", sent.get(sent.size() - 1));
        cacheService.onDestroy();
        // A fresh instance built outside Host, and send() uses the field, so the following
        // commands go to it.
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        cacheService.currentFile = "saved.dat";
        send("LOAD_CACHE", "FILENAME", "saved.dat");
        assertTrue(cacheService.isCached(uri));
        assertTrue(new File(cacheService.getCachedPath(uri)).exists());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        cacheService.setCurrentFile("first.dat", false);
        String uri = base + "/track.mp3";
        assertTrue(cacheService.download(uri, false, false, null));
        cacheService.setCurrentFile("second.dat", false);
        host.runWhile(() -> cacheService.isPending(uri));
        // The finished item is recorded in first.dat's saved map, not in the now current
        // second.dat map.
        assertFalse(cacheService.hasItem(uri));
        assertTrue(AudioCacheMap.load(app, "first.dat").isCached(uri));
        assertTrue(sent.contains("DOWNLOADED"));
    }

    @Test
    public void playlistScreenBindsAndSyncsTheCache() throws Exception {
        // The first bundled track of the playlist screen.
        String uri = app.getResources().getStringArray(R.array.Audio597561_track_files)[0];
        AudioCacheMap stale = new AudioCacheMap(null);
        // Points the track at a file that does not exist and marks it merged, so the screen's sync
        // has something to correct.
        stale.setPath(uri, new File(stale.getDirectory(), "gone.wav").getPath());
        stale.setMerged(uri, true);
        AudioCacheService.registerCache("audio_cache.dat", stale);
        ActivityController<Audio597561> screen = host.launch();
        // These are AudioService and AudioCacheService, the two binders Host registered.
        assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
        assertEquals("audio_cache.dat", cacheService.currentFile);
        // Waits for the sync to clear the merged flag on the registered map.
        host.runWhile(() -> stale.getItem(uri).merged);
        assertFalse(stale.getItem(uri).merged);
        screen.pause().stop();
        // Stopping the screen must unbind both services.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void withoutNetworkDownloadIsRefused() {
        // With no active network, download() must return false and leave the foreground.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(cacheService.download(base + "/track.mp3", false, false, null));
        assertTrue(shadowOf(cacheService).isForegroundStopped());
    }
}
