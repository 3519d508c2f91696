/*
 * Holds a track list with its settings, a current index and an optional shuffled order, and moves
 * through the tracks by play order. A playlist comes either from PlaylistExpander, which turns
 * four resource arrays into AudioItems and calls the private constructor, or from a PlaylistFile
 * whose load() must run first so that its json is set. PlaylistFile.write serializes through
 * toJson, and each write clears the static savedFiles cache that hasSaved fills. previous() and
 * advance() map play-order positions to item indices through indexAt and currentPosition.
 */
package com.brameto.lagutasyarosmalaoffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A list of tracks with its play order, repeat mode and current track.
 */
public class Playlist {

    enum Trigger {
        AUTOMATIC,
        MANUAL
    }

    enum PlayOrder {
        SEQUENTIAL,
        SHUFFLE
    }

    enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * Why the playlist moves on: the user asked, or the track ended.
     */
    enum AdvanceReason {
        MANUAL,
        TRACK_ENDED
    }

    /**
     * Saved-playlist checks by file path; cleared when a playlist file is written.
     */
    private static final Map<String, Boolean> savedFiles = new ConcurrentHashMap<>();

    /**
     * toJson leaves null strings out and the file constructor reads absent keys back as null, so a
     * null survives a save and load.
     */
    String id;
    String title;
    String directory;
    String creator;
    String folder;
    int sortOrder;
    String ownerClass;
    Trigger trigger = Trigger.AUTOMATIC;
    PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    PlaylistExpander.ExpandState expandState = PlaylistExpander.ExpandState.IDLE;
    long createdAt;
    /**
     * Null when no items were read or built; size() and isValidIndex treat that as an empty list.
     */
    List<AudioItem> items;
    /**
     * Shuffled play order: a permutation of the item indices.
     */
    List<Integer> shuffled;
    /**
     * Saved and restored with the playlist; nothing in this class changes it otherwise.
     */
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * An index into items, not a play-order position; -1 means no current track. setCurrentIndex
     * and the file constructor store only a valid index or -1.
     */
    private int current = -1;

    /**
     * Takes the expander's item list itself rather than a copy, and builds a fresh shuffled order
     * when the order is SHUFFLE. A null play order or repeat mode falls back to SEQUENTIAL or OFF.
     */
    private Playlist(PlaylistExpander expander) {
        id = expander.id;
        title = expander.title;
        directory = expander.directory;
        creator = expander.creator;
        folder = expander.folder;
        sortOrder = expander.sortOrder;
        ownerClass = expander.ownerClass;
        trigger = expander.trigger;
        playOrder = expander.playOrder != null ? expander.playOrder : PlayOrder.SEQUENTIAL;
        repeatMode = expander.repeatMode != null ? expander.repeatMode : RepeatMode.OFF;
        expandState = expander.state;
        createdAt = expander.createdAt;
        items = expander.items;
        if (playOrder == PlayOrder.SHUFFLE) {
            shuffle();
        }
    }

    /**
     * A playlist read from a file.
     */
    Playlist(PlaylistFile file, Context context, byte flags) throws IOException {
        try {
            JSONObject json = file.json;
            id = json.optString("id", null);
            title = json.optString("title", null);
            directory = json.optString("directory", null);
            creator = json.optString("creator", null);
            folder = json.optString("folder", null);
            sortOrder = json.optInt("sortOrder");
            ownerClass = json.optString("ownerClass", null);
            // getString throws JSONException when a key is missing, and valueOf throws
            // IllegalArgumentException for an unknown name. Both are caught below, so renaming an
            // enum constant makes files saved earlier fail to load.
            trigger = Trigger.valueOf(json.getString("trigger"));
            playOrder = PlayOrder.valueOf(json.getString("playOrder"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            expandState = PlaylistExpander.ExpandState.valueOf(json.getString("expandState"));
            playerState = AudioService.PlayerState.valueOf(json.getString("playerState"));
            createdAt = json.getLong("createdAt");
            // A file without items leaves items null, which size() counts as 0.
            JSONArray array = json.optJSONArray("items");
            if (array != null) {
                items = new ArrayList<>(array.length());
                for (int i = 0; i < array.length(); ++i) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    item.uri = o.optString("uri", null);
                    item.title = o.optString("title", null);
                    item.description = o.optString("description", null);
                    item.details = o.optString("details", null);
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    item.kind = AudioItem.Kind.valueOf(o.getString("kind"));
                    items.add(item);
                }
            }
            // shuffled is taken as stored; indexAt ignores it when its length differs from the
            // item count.
            array = json.optJSONArray("shuffled");
            if (array != null) {
                shuffled = new ArrayList<>(array.length());
                for (int i = 0; i < array.length(); ++i) {
                    shuffled.add(array.getInt(i));
                }
            }
            // Must come after items is read, since isValidIndex checks against it: a stored
            // current of 5 with three items becomes -1.
            current = isValidIndex(json.optInt("current", -1)) ? json.optInt("current", -1) : -1;
        } catch (JSONException | IllegalArgumentException e) {
            // Marks the file as failed before the error is passed on as an IOException.
            file.state = PlaylistFile.FileState.ERROR;
            throw new IOException(e);
        }
    }

    /**
     * Writes the same keys the file constructor reads, with enums by name and current as an index.
     * The only exception is timeStamp, which PlaylistFile.write adds.
     */
    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("title", title);
        json.put("directory", directory);
        json.put("creator", creator);
        json.put("folder", folder);
        json.put("sortOrder", sortOrder);
        json.put("ownerClass", ownerClass);
        json.put("trigger", trigger.name());
        json.put("playOrder", playOrder.name());
        json.put("repeatMode", repeatMode.name());
        json.put("expandState", expandState.name());
        json.put("playerState", playerState.name());
        json.put("createdAt", createdAt);
        json.put("current", current);
        if (items != null) {
            JSONArray array = new JSONArray();
            for (AudioItem item : items) {
                array.put(new JSONObject()
                        .put("uri", item.uri)
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("details", item.details)
                        .put("artist", item.artist)
                        .put("album", item.album)
                        .put("year", item.year)
                        .put("kind", item.kind.name()));
            }
            json.put("items", array);
        }
        if (shuffled != null) {
            json.put("shuffled", new JSONArray(shuffled));
        }
        return json;
    }

    /**
     * Whether the context's screen has saved its playlist ("ClassName_playlist.json").
     */
    static boolean hasSaved(Context context) {
        // Looks in the app's private files directory under the simple class name of the context,
        // so two classes with the same simple name share one file.
        File file = context.getFileStreamPath(context.getClass().getSimpleName() + "_playlist.json");
        Boolean saved = savedFiles.get(file.getPath());
        // The first answer for a path is kept until resetCache runs, so a file removed afterwards
        // by other means is still reported as saved.
        if (saved == null) {
            saved = file.exists();
            savedFiles.put(file.getPath(), saved);
        }
        return saved;
    }

    /**
     * Called after every write so that the next hasSaved call checks the disk again.
     */
    static void resetCache() {
        savedFiles.clear();
    }

    boolean isValidIndex(int index) {
        return items != null && index >= 0 && index < items.size();
    }

    AudioItem itemAt(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String uriAt(int index) {
        AudioItem item = itemAt(index);
        return item != null ? item.uri : null;
    }

    int size() {
        return items != null ? items.size() : 0;
    }

    /**
     * Same playlist: same id, whatever its contents (an expanded copy has no owner).
     */
    boolean matches(Playlist other) {
        // Two playlists whose ids are both null also match, since Equality treats two nulls as
        // equal.
        return other != null && Equality.equal(id, other.id);
    }

    boolean isCurrent(int index) {
        // -1 is never current, even when no track is selected.
        return index != -1 && index == current;
    }

    int currentIndex() {
        return current;
    }

    void setCurrentIndex(int index) {
        // An out-of-range index clears the selection: 3 on a three-item list sets -1.
        current = isValidIndex(index) ? index : -1;
    }

    AudioItem currentItem() {
        return itemAt(current);
    }

    /**
     * Rebuilds a random permutation of 0 to size()-1. Call it again after the items change,
     * because indexAt falls back to list order when the sizes differ.
     */
    void shuffle() {
        shuffled = new ArrayList<>(size());
        for (int i = 0; i < size(); ++i) {
            shuffled.add(i);
        }
        Collections.shuffle(shuffled);
    }

    /**
     * Item index at a position of the play order.
     */
    private int indexAt(int position) {
        // Example: with SHUFFLE and shuffled [2, 0, 1], position 0 plays item 2. If shuffled has
        // three entries but there are four items, position 0 plays item 0.
        boolean useShuffle = playOrder == PlayOrder.SHUFFLE && shuffled != null && shuffled.size() == size();
        return useShuffle ? shuffled.get(position) : position;
    }

    /**
     * Position of the current item in the play order, -1 if none.
     */
    private int currentPosition() {
        // A linear search through the play order. When current is -1 no position matches, so the
        // result is -1.
        for (int position = 0; position < size(); ++position) {
            if (indexAt(position) == current) {
                return position;
            }
        }
        return -1;
    }

    /**
     * Moves to the previous track of the play order. Before the first it wraps to the last with
     * repeat all, and stays otherwise.
     *
     * @return false if the current track did not change
     */
    boolean previous() {
        if (size() == 0) {
            return false;
        }
        // With no current track, currentPosition gives -1 and position becomes -2, which the
        // branch below turns into the first position.
        int position = currentPosition() - 1;
        if (position < 0) {
            if (current != -1 && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // Example with five items and ALL_TRACKS: from position 0, the previous position
            // becomes 4.
            position = current == -1 ? 0 : size() - 1;
        }
        current = indexAt(position);
        return true;
    }

    /**
     * Moves to the next track of the play order. When a track ends, repeat one keeps it; after the
     * last track, repeat all wraps to the first and otherwise there is no next track.
     *
     * @return false if there is no next track
     */
    boolean advance(AdvanceReason reason) {
        if (size() == 0) {
            return false;
        }
        // Repeat one keeps the same track only when a track ends; a MANUAL advance moves on as
        // usual.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && current != -1) {
            return true;
        }
        // With no current track this is position 0, the start of the play order. With three items,
        // repeat OFF and the current track at position 2, position 3 is out of range, so false is
        // returned and current is unchanged.
        int position = currentPosition() + 1;
        if (position >= size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        current = indexAt(position);
        return true;
    }

    /**
     * Builds a playlist from the track resource arrays.
     */
    static class PlaylistExpander {

        /**
         * EXPANDING while setEntries runs, COMPOSING while build() makes the playlist, and then
         * DONE or CANCELLED.
         */
        enum ExpandState {
            IDLE,
            EXPANDING,
            COMPOSING,
            CANCELLED,
            DONE
        }

        String id;
        String title;
        String directory;
        String creator;
        String folder;
        int sortOrder;
        String ownerClass;
        Trigger trigger = Trigger.AUTOMATIC;
        PlayOrder playOrder;
        RepeatMode repeatMode;
        long createdAt;
        List<AudioItem> items;
        /**
         * volatile so that a cancel() from another thread is seen by the loop in setEntries and by
         * build().
         */
        volatile ExpandState state = ExpandState.IDLE;
        /**
         * Set by setEntries when the arrays or a type are bad, and checked by build().
         */
        private boolean failed;

        PlaylistExpander(Context context) {
            // Records the creating object's class name as owner; id and title stay null.
            ownerClass = context.getClass().getName();
        }

        PlaylistExpander(String id, String title) {
            this.id = id;
            // This form sets no owner class.
            this.title = title;
        }

        /**
         * Makes the items from the four arrays, which must have the same length; each type must
         * name an AudioItem.Kind. Otherwise build() gives null.
         */
        PlaylistExpander setEntries(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Entering EXPANDING also replaces an earlier CANCELLED, so a cancelled expander can
            // run again.
            state = ExpandState.EXPANDING;
            // Cleared first so that a failed run does not leave the items of an earlier run
            // behind.
            items = null;
            failed = files == null || titles == null || descriptions == null || types == null
                    || titles.length != files.length || descriptions.length != files.length || types.length != files.length;
            if (failed) {
                return this;
            }
            List<AudioItem> list = new ArrayList<>(files.length);
            // A cancel stops the loop early. The partial list is still stored below, but build()
            // then returns null.
            for (int i = 0; i < files.length && !isCancelled(); ++i) {
                AudioItem.Builder builder = new AudioItem.Builder();
                builder.uri = files[i];
                builder.title = titles[i];
                builder.description = descriptions[i];
                try {
                    // A type that names no Kind, such as a misspelled one, fails the whole
                    // expansion.
                    builder.kind = AudioItem.Kind.valueOf(types[i]);
                } catch (IllegalArgumentException e) {
                    failed = true;
                    return this;
                }
                list.add(builder.build());
            }
            items = list;
            createdAt = System.currentTimeMillis();
            return this;
        }

        /**
         * The playlist, or null if it was cancelled or its entries were bad.
         */
        Playlist build() {
            if (failed || isCancelled()) {
                return null;
            }
            // The private constructor copies this COMPOSING state into the playlist, so
            // expandState is set again once it returns.
            state = ExpandState.COMPOSING;
            Playlist playlist = new Playlist(this);
            // A cancel that arrives while the constructor runs, for example during shuffling,
            // still discards the result.
            if (isCancelled()) {
                return null;
            }
            state = ExpandState.DONE;
            playlist.expandState = state;
            return playlist;
        }

        void cancel() {
            // Only sets the flag; the work stops at the next isCancelled check in setEntries or
            // build().
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }

    /**
     * A playlist's file: JSON text with the time it was written.
     */
    static class PlaylistFile {

        enum FileState {
            LOADING,
            SAVING,
            SAVED,
            CANCELLED,
            ERROR
        }

        /**
         * volatile so that a CANCELLED set from another thread is seen by the read loop in load().
         */
        volatile FileState state;
        /**
         * Taken from the file's timeStamp on load, or set to the write time in write().
         */
        long timeStamp;
        /**
         * Set only by the one-argument constructor, and write() needs it.
         */
        private Playlist playlist;
        /**
         * Set by load() and read by Playlist's file constructor, so load must succeed before that
         * constructor runs.
         */
        JSONObject json;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the app's private file; FileNotFoundException when there is none.
         */
        void load(Context context, String filename) throws IOException {
            state = FileState.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                // Stops reading as soon as the state becomes CANCELLED; the partial buffer is then
                // discarded.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            }
            // A cancelled load returns without error and leaves json and timeStamp as they were,
            // so callers check isCancelled afterwards.
            if (isCancelled()) {
                return;
            }
            try {
                // A file without timeStamp fails like unparseable text, with state ERROR and an
                // IOException. On success the state stays LOADING.
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                timeStamp = json.getLong("timeStamp");
            } catch (JSONException e) {
                state = FileState.ERROR;
                throw new IOException(e);
            }
        }

        void write(DataOutputStream out) throws IOException {
            try {
                // The same time goes into the field and into the JSON, so a later load reads back
                // this value.
                timeStamp = System.currentTimeMillis();
                // The caller owns the stream; it is neither flushed nor closed here.
                out.write(playlist.toJson().put("timeStamp", timeStamp).toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                // Runs even when serializing fails, so hasSaved checks the disk again in either
                // case.
                resetCache();
            }
        }

        boolean isCancelled() {
            return state == FileState.CANCELLED;
        }
    }
}
