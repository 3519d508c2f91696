/*
 * Started and bound service that owns one MediaPlayer and plays the tracks of one Playlist.
 * Commands arrive as start intents: play, pause, stop, previous and next. Bound screens read the
 * state and set the playlist, repeat mode and auto play through package methods. play picks the
 * source, which is an asset under the playlist folder, a cached file from the "audio_cache.dat"
 * cache, or the URL, and prepares it asynchronously. onPrepared starts playback, onCompletion lets
 * the playlist pick what follows, and onError stops. Every state change is copied into the
 * playlist and announced as a local broadcast.
 */
package com.brameto.lagutasyarosmalaoffline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The app's player: plays a playlist's bundled assets, URLs and cached downloads with MediaPlayer,
 * follows the repeat mode and play order when a track ends, and tells the screens through local
 * broadcasts.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * State names go out as strings through name() in STATE_CHANGED broadcasts.
     */
    public enum PlayerState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String PREFIX = "com.brameto.lagutasyarosmalaoffline.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    /**
     * Every STATE_CHANGED broadcast carries 0 under this extra.
     */
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";

    /**
     * The playlist the playlist manager loaded or expanded last.
     */
    private static volatile Playlist lastPlaylist;

    int queueIndex;
    private boolean autoPlay;
    private Playlist playlist;
    /**
     * Kept even while there is no playlist, so defaultRepeatMode returns the last mode set.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private AudioItem currentItem;
    /**
     * True when the current item plays from its URL; reset on every play.
     */
    private boolean streaming;
    private LocalBroadcastManager broadcastManager;

    /**
     * Lets a later PLAY intent carrying the same id adopt this playlist without sending its load
     * intent. The field is volatile, so a write from another thread is seen by onStartCommand.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        lastPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        lastPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind builds a new ServiceBinder around this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing except return.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // The playlist changes only when the intent names an id other than the current
            // playlist's.
            if (id != null && (playlist == null || !id.equals(playlist.id))) {
                Playlist loaded = lastPlaylist;
                if (loaded != null && id.equals(loaded.id)) {
                    playlist = loaded;
                } else {
                    // When the named playlist has not been loaded yet, its load PendingIntent is
                    // sent and this command goes on with the current playlist. If that playlist is
                    // null, nothing plays.
                    PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                    sendPending(load);
                }
            }
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            // Play on the paused track resumes it; another track starts from its beginning.
            if (state == PlayerState.Paused && (index == -1 || playlist == null || playlist.itemAt(index) == currentItem)) {
                resume();
            } else if (playlist != null) {
                // An invalid index, including the -1 default, resets the playlist to -1 and
                // advances it manually, so the playlist's own order picks the track.
                if (!playlist.isValidIndex(index)) {
                    playlist.setCurrentIndex(-1);
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    index = playlist.currentIndex();
                }
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action) || ACTION_NEXT.equals(action)) {
            // PREV calls previous and NEXT makes a manual advance. When neither can move, nothing
            // changes.
            boolean moved = playlist != null && (ACTION_PREV.equals(action) ? playlist.previous()
                    : playlist.advance(Playlist.AdvanceReason.MANUAL));
            // While stopped only the current track moves; the screen redraws on the state.
            if (moved && state == PlayerState.Stopped) {
                setState(PlayerState.Stopped);
            } else if (moved) {
                play(playlist.currentIndex());
            }
        }
        // If the process is killed, the system does not re-create the service, so playback does
        // not come back by itself.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        // The state is set directly rather than through setState, so no broadcast and no playlist
        // update happen on destroy.
        state = PlayerState.Stopped;
        super.onDestroy();
    }

    private static void sendPending(PendingIntent intent) {
        if (intent != null) {
            try {
                // A cancelled PendingIntent is ignored.
                intent.send();
            } catch (PendingIntent.CanceledException e) {
                // nothing to load
            }
        }
    }

    /**
     * Starts preparing the track at the index; it plays once prepared.
     */
    private void play(int index) {
        // With no playlist, or no item at the index, nothing changes and no broadcast is sent.
        AudioItem item = playlist != null ? playlist.itemAt(index) : null;
        if (item == null) {
            return;
        }
        // The index and current item are updated before the source is opened, so sendError names
        // this track if opening fails.
        playlist.setCurrentIndex(index);
        currentItem = item;
        if (player == null) {
            // The player is created once and then reused for every track; its listeners are this
            // service.
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        }
        // reset returns the player to the idle state from any state, which setDataSource requires.
        player.reset();
        streaming = false;
        try {
            if (item.isLocal()) {
                String folder = playlist.folder;
                // A local URI is an asset path under the playlist folder: folder "songs" and uri
                // "a.mp3" give "songs/a.mp3", and with no folder the path is just "a.mp3".
                String path = folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor can be closed right after setDataSource, because the player does
                // not depend on it staying open.
                fd.close();
            } else {
                AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
                // The cached copy is used only when the cache lists the URI as cached and the file
                // still exists. A cached entry whose file was deleted sets streaming to true, and
                // the URL plays instead.
                String cached = cache != null && cache.isCached(item.uri) ? cache.getPath(item.uri) : null;
                streaming = cached == null || !new File(cached).exists();
                player.setDataSource(streaming ? item.uri : cached);
            }
            // prepareAsync returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A source that fails to open stops with an error broadcast, and no Preparing state or
            // track broadcasts are sent.
            setState(PlayerState.Stopped);
            sendError();
            return;
        }
        setState(PlayerState.Preparing);
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", item.title));
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            // Playing and Paused are reached only after play has created the player, so it is
            // non-null here and in resume.
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void resume() {
        if (state == PlayerState.Paused) {
            player.start();
            setState(PlayerState.Playing);
        }
    }

    private void stop() {
        if (player != null) {
            player.reset();
        }
        // With currentItem null, hasTrack becomes false and getTitle returns the no-track text.
        currentItem = null;
        setState(PlayerState.Stopped);
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", ""));
    }

    private void sendError() {
        // The title is read before currentItem is cleared, so the message names the failed track,
        // or is empty when there was none.
        String title = currentItem != null ? currentItem.title : "";
        currentItem = null;
        broadcast(new Intent(PREFIX + "broadcast.ERROR")
                .putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.error_playing_track, title)));
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // The state is copied into the playlist too, where code holding the playlist can read
            // it.
            playlist.playerState = newState;
        }
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, 0));
    }

    private void broadcast(Intent intent) {
        // Every intent sent here carries CATEGORY_DEFAULT, and an intent matches only a filter
        // that lists all of its categories, so every receiver's IntentFilter must include it.
        broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Reached only after a prepareAsync started in play.
        mp.start();
        setState(PlayerState.Playing);
    }

    /**
     * At a track's end the playlist decides what follows; with no next track playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // The TRACK_ENDED reason lets the playlist apply its repeat mode and play order; false
        // means nothing follows, so playback stops.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.currentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        mp.reset();
        setState(PlayerState.Stopped);
        sendError();
        return true;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        // Replaces the playlist without stopping the player or changing the current item.
        this.playlist = playlist;
    }

    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            // The mode is also stored on the current playlist. A playlist set later keeps its own
            // mode.
            playlist.repeatMode = mode;
        }
    }

    Playlist.RepeatMode defaultRepeatMode() {
        return repeatMode;
    }

    Playlist.PlayOrder defaultPlayOrder() {
        return playlist != null ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
    }

    void seek(int ms) {
        // A seek made while Preparing or Stopped is dropped without a broadcast.
        if (state == PlayerState.Playing || state == PlayerState.Paused) {
            player.seekTo(ms);
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", ms));
        }
    }

    PlayerState getState() {
        return state;
    }

    /**
     * Position in milliseconds, -1 when nothing is playing or paused.
     */
    int getPosition() {
        // The player is asked only in Playing or Paused; in any other state the result is -1
        // without calling the player.
        return state == PlayerState.Playing || state == PlayerState.Paused ? player.getCurrentPosition() : -1;
    }

    /**
     * Duration in milliseconds, -1 when unknown.
     */
    int getDuration() {
        return state == PlayerState.Playing || state == PlayerState.Paused ? player.getDuration() : -1;
    }

    boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    boolean isPaused() {
        return state == PlayerState.Paused;
    }

    boolean isActive() {
        // Preparing counts as active, so a track that has not started sounding yet is still
        // active.
        return state == PlayerState.Playing || state == PlayerState.Preparing;
    }

    /**
     * True while the current track plays from its URL rather than from an asset or the cache.
     */
    boolean isStreaming() {
        // The streaming flag left over from the last play counts only while a track is current.
        return currentItem != null && streaming;
    }

    boolean hasTrack() {
        return currentItem != null;
    }

    String getTitle() {
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The actions are exposed so that other code builds start intents with exactly the strings
     * onStartCommand compares against.
     */
    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPrevAction() {
        return ACTION_PREV;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }
}
