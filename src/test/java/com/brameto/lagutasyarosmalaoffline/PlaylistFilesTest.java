/*
 * Checks the playlist manager's file and broadcast protocol from the outside: tests start the
 * manager with load, save, expand and cancel intents, record every local broadcast it sends, and
 * compare the recorded list and the file on disk with what is expected. run() keeps idling the
 * Host, the manager's own looper and the main looper until no further broadcast arrives, because
 * one step can queue the next, as when an expand is followed by a save. Static playlist state is
 * cleared before and after each test so tests cannot see each other's playlists.
 */
package com.brameto.lagutasyarosmalaoffline;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistFilesTest {

    /**
     * Action and broadcast names are built as this prefix plus "action." or "broadcast." plus the
     * name.
     */
    private static final String MANAGER_PREFIX = "com.brameto.lagutasyarosmalaoffline.Audio597561.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.brameto.lagutasyarosmalaoffline.PlaylistManager.extra.";
    private static final String FILE = "Audio597561_playlist.json";
    /**
     * The usual maximum age passed with a load; files aged past it are reported as STALE.
     */
    private static final long DAY = DateUtils.DAY_IN_MILLIS;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each entry is the broadcast name without its prefix, followed by ":STATUS" when the intent
     * carries a status extra, such as "PLAYLIST_NOT_LOADED:STALE".
     */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * The titles in the resource array; a playlist expanded from the arrays must show exactly
     * these.
     */
    private final List<String> arrayTitles = asList(app.getResources().getStringArray(R.array.Audio597561_track_titles));
    private Host host;
    private Looper managerLooper;

    @After
    public void freshProcess() {
        // Robolectric keeps app statics between tests; a process start would not.
        Playlist.resetCache();
        Audio597561_PlaylistManager.setLoadedPlaylist(null);
    }

    @Before
    public void listen() {
        // Clearing static state before each test as well means the first test in a run also starts
        // with no loaded playlist.
        freshProcess();
        host = new Host();
        // The manager handles its intents on its own looper, read by reflection from
        // mServiceLooper, so run() can idle it directly.
        managerLooper = ReflectionHelpers.getField(host.service(Audio597561_PlaylistManager.class), "mServiceLooper");
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(MANAGER_PREFIX + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA_PREFIX + "STATUS");
                // The cut after MANAGER_PREFIX skips 10 more characters, the length of
                // "broadcast.", leaving names such as "PLAYLIST_LOADED".
                broadcasts.add(intent.getAction().substring(MANAGER_PREFIX.length() + 10) + (status != null ? ":" + status : ""));
            }
        }, filter);
    }

    @Test
    public void saveThenLoadGivesTheSamePlaylist() throws Exception {
        Playlist saved = tracks("A", "B", "C");
        saved.playOrder = Playlist.PlayOrder.SHUFFLE;
        saved.shuffle();
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.setCurrentIndex(2);
        save(saved);
        send(load(DAY));
        Playlist loaded = Audio597561_PlaylistManager.getLoadedPlaylist();
        assertEquals(asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), broadcasts);
        // The loaded playlist is a new object read from the file, yet it has the same id, items,
        // shuffle order, modes and current index as the saved one.
        assertTrue(loaded != saved && loaded.id.equals(saved.id));
        assertEquals(saved.items, loaded.items);
        assertEquals(saved.shuffled, loaded.shuffled);
        assertEquals(Playlist.PlayOrder.SHUFFLE, loaded.playOrder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(2, loaded.currentIndex());
    }

    @Test
    public void staleFileIsNotLoadedAndTheScreenExpandsTheArrays() throws Exception {
        save(tracks("Old"));
        age(2 * DAY);
        // The screen's launch makes the manager load the day-old limit, reject the two-day-old
        // file as STALE, expand the resource arrays and save the result, which gives the last
        // three broadcasts.
        Audio597561 screen = host.<Audio597561>launch().get();
        run();
        assertEquals(asList("PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(arrayTitles, shown(screen));
    }

    @Test
    public void loadWithoutFileGivesNotFound() {
        send(load(DAY));
        assertEquals(asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), broadcasts);
    }

    @Test
    public void expandBuildsTheArraysThenSaves() throws Exception {
        // The template has only an id, so every track comes from the arrays passed in the expand
        // intent.
        Audio597561_PlaylistManager.setLoadedPlaylist(template());
        send(expand(R.array.Audio597561_track_types, true));
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        Playlist expanded = Audio597561_PlaylistManager.getLoadedPlaylist();
        assertEquals(arrayTitles, titles(expanded));
        assertEquals(expanded.items, read().items);
        // The player takes the expanded list for a play of that playlist's id.
        AudioService player = host.service(AudioService.class);
        // A PLAY intent carrying the expanded playlist's id and track index 1 must make the player
        // use the expanded list, so its title is the second array title.
        player.onStartCommand(new Intent("com.brameto.lagutasyarosmalaoffline.audio.action.PLAY")
                .putExtra("com.brameto.lagutasyarosmalaoffline.extra.PLAYLIST_ID", expanded.id)
                .putExtra("com.brameto.lagutasyarosmalaoffline.extra.TRACK_INDEX", 1), 0, 1);
        assertEquals(arrayTitles.get(1), player.getTitle());
    }

    @Test
    public void cancelGivesTheCancelledStatus() {
        // The cancel is queued ahead of the load and the expand, and each later request reports
        // its own cancelled status; the status stored last, CANCELLED_EXPANDING, is what
        // readStatus returns.
        Audio597561_PlaylistManager.setLoadedPlaylist(template());
        app.startService(manager("CANCEL"));
        app.startService(load(DAY));
        app.startService(expand(R.array.Audio597561_track_types, false));
        run();
        assertEquals(asList("ERROR:CANCELLED_LOADING", "ERROR:CANCELLED_EXPANDING"), broadcasts);
        assertEquals(LoadStatus.CANCELLED_EXPANDING, Audio597561_PlaylistManager.readStatus(app));
    }

    @Test
    public void badTrackTypeGivesErrorExpanding() {
        Audio597561_PlaylistManager.setLoadedPlaylist(template());
        // Passing the titles array where track types are expected makes expansion fail, and
        // because it failed nothing is saved, so the file must not exist.
        send(expand(R.array.Audio597561_track_titles, true));
        assertEquals(asList("ERROR:ERROR_EXPANDING"), broadcasts);
        assertFalse(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void refreshSpinsUntilExpandedThenShowsTheRebuiltList() throws Exception {
        save(tracks("Old"));
        Audio597561 screen = host.<Audio597561>launch().get();
        run();
        assertEquals(asList("Old"), shown(screen));
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        MenuItem refresh = menu.findItem(R.id.refresh);
        assertTrue(refresh.isVisible());
        // Refresh shows its action view as a busy sign while the expand runs; it must collapse
        // once the manager has finished and the rebuilt list is shown.
        assertTrue(menu.performIdentifierAction(R.id.refresh, 0));
        assertTrue(refresh.isActionViewExpanded());
        run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(arrayTitles, shown(screen));
    }

    @Test
    public void restartReloadsOrReExpandsAsTheStatusSays() throws Exception {
        save(tracks("Old"));
        ActivityController<Audio597561> screen = host.launch();
        run();
        screen.pause().stop();
        run();
        save(tracks("New"));
        // A restart after the file changed reloads it and shows "New"; a restart after an expand
        // has stored EXPANDED shows the array titles instead.
        screen.restart().resume();
        run();
        assertEquals(asList("New"), shown(screen.get()));
        screen.pause().stop();
        run();
        send(expand(R.array.Audio597561_track_types, false));
        assertEquals(LoadStatus.EXPANDED, Audio597561_PlaylistManager.readStatus(app));
        screen.restart().resume();
        run();
        assertEquals(arrayTitles, shown(screen.get()));
    }

    @Test
    public void fileRoundTripKeepsEveryField() throws Exception {
        Playlist playlist = tracks("A", "B");
        playlist.folder = "music";
        playlist.directory = "dir";
        playlist.creator = "me";
        playlist.sortOrder = 3;
        playlist.trigger = Playlist.Trigger.MANUAL;
        playlist.playerState = AudioService.PlayerState.Paused;
        playlist.shuffle();
        playlist.setCurrentIndex(1);
        AudioItem item = playlist.items.get(1);
        item.details = "details";
        item.artist = "artist";
        item.album = "album";
        item.year = "1999";
        item.kind = AudioItem.Kind.LIVE_STREAM;
        Playlist.PlaylistFile out = new Playlist.PlaylistFile(playlist);
        try (DataOutputStream stream = new DataOutputStream(app.openFileOutput(FILE, Context.MODE_PRIVATE))) {
            out.write(stream);
        }
        Playlist.PlaylistFile in = new Playlist.PlaylistFile();
        in.load(app, FILE);
        assertEquals(out.timeStamp, in.timeStamp);
        Playlist loaded = new Playlist(in, app, (byte) 0);
        // Every non-static Playlist field is compared by reflection, so a field added to Playlist
        // but not written to the file fails here under its own name.
        for (Field field : Playlist.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                assertEquals(field.getName(), field.get(playlist), field.get(loaded));
            }
        }
    }

    @Test
    public void futureFileIsStaleNoMaxAgeLoadsAnyAgeAndBadTextIsAnError() throws Exception {
        save(tracks("A"));
        // A negative age moves the timestamp an hour into the future, and such a file is reported
        // STALE even though it is younger than the limit.
        age(-DateUtils.HOUR_IN_MILLIS);
        send(load(DAY));
        age(10 * DAY);
        // The intent from buildLoadIntent carries no maximum age, so a file ten days old still
        // loads.
        send(Audio597561_PlaylistManager.buildLoadIntent(app, FILE));
        // Text that is not a valid playlist gives ERROR_LOADING and does not fall back to another
        // result.
        Files.write(app.getFileStreamPath(FILE).toPath(), "not a playlist".getBytes(UTF_8));
        send(load(DAY));
        assertEquals(asList("PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_LOADED",
                "PLAYLIST_NOT_LOADED:ERROR_LOADING"), broadcasts);
    }

    private Intent manager(String action) {
        // An explicit component plus the FILENAME extra, so every request goes to the manager and
        // works on the same test file.
        return new Intent(MANAGER_PREFIX + "action." + action, null, app, Audio597561_PlaylistManager.class)
                .putExtra(EXTRA_PREFIX + "FILENAME", FILE);
    }

    private Intent load(long maxAge) {
        return manager("LOAD").putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expand(int typesId, boolean save) {
        return manager("EXPAND")
                .putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.Audio597561_track_files)
                .putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Audio597561_track_titles)
                .putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Audio597561_track_descriptions)
                .putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", typesId)
                .putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", save);
    }

    private void send(Intent intent) {
        app.startService(intent);
        run();
    }

    /**
     * Runs the host until the manager's queue has been handled and no new broadcast comes.
     */
    private void run() {
        // seen starts at -1 so at least one pass always runs; the loop stops on the first pass
        // that adds no broadcast, which means no new work was started.
        for (int seen = -1; seen != broadcasts.size(); ) {
            seen = broadcasts.size();
            host.run();
            shadowOf(managerLooper).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * SAVE writes the statically loaded playlist, so the playlist is set there first.
     */
    private void save(Playlist playlist) {
        Audio597561_PlaylistManager.setLoadedPlaylist(playlist);
        send(manager("SAVE"));
    }

    private Playlist template() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = "Audio597561/playlist_1037747_804629_597561";
        return expander.build();
    }

    private Playlist tracks(String... titles) {
        // Every entry uses the same file and the AUDIO type, and the titles double as
        // descriptions, so tests only need to choose titles.
        String[] files = new String[titles.length], types = new String[titles.length];
        for (int i = 0; i < titles.length; ++i) {
            files[i] = "tone_a.wav";
            types[i] = "AUDIO";
        }
        // The same id as template(), so a saved playlist and an expanded one are the same
        // playlist.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio597561/playlist_1037747_804629_597561", "T");
        expander.ownerClass = Audio597561.class.getName();
        return expander.setEntries(files, titles, titles, types).build();
    }

    private void age(long millis) throws Exception {
        File file = app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), UTF_8));
        // Subtracting from the stored timestamp ages the file: age(2 * DAY) makes it two days
        // older than when it was saved, past a one-day load limit.
        json.put("timeStamp", json.getLong("timeStamp") - millis);
        Files.write(file.toPath(), json.toString().getBytes(UTF_8));
    }

    private Playlist read() throws Exception {
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, FILE);
        // Reads the file through the same path the manager uses, independent of the statically
        // loaded playlist.
        return new Playlist(file, app, (byte) 0);
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (AudioItem item : playlist.items) {
            titles.add(item.title);
        }
        return titles;
    }

    private static List<String> shown(Audio597561 screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Without measure and layout the RecyclerView has no children; only rows that fit the
        // 480x800 area are returned.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); ++i) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }
}
