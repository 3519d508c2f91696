/*
 * Reads a remote track's tags with MediaMetadataRetriever in doInBackground and passes the array's
 * four entries to TrackInfoListener as title, album, artist and year.
 */
package com.brameto.lagutasyarosmalaoffline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track at a URL.
 */
class RemoteInfoTask extends InfoTask<String, String[]> {

    private final TrackInfoListener listener;

    RemoteInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An empty header map is passed, and a source that cannot be opened throws a
            // RuntimeException.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // On failure the array holds four nulls, so onPostExecute can still index 0 to 3.
            return new String[4];
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException e) {
                // already released
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
    }
}
