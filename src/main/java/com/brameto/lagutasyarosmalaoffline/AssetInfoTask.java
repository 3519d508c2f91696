/*
 * Reads the tags of a bundled track from its asset descriptor on a background thread and hands
 * four values to the listener on the main thread. readTags does the reading from the prepared
 * retriever. A runtime failure yields four nulls instead of a crash.
 */
package com.brameto.lagutasyarosmalaoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track.
 */
class AssetInfoTask extends InfoTask<AssetFileDescriptor, String[]> {

    private final TrackInfoListener listener;

    AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            AssetFileDescriptor fd = params[0];
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // The four-slot array of nulls keeps indexes 0 to 3 valid in onPostExecute, so the
            // listener still receives four (null) values.
            return new String[4];
        } finally {
            // The retriever and the descriptor are released on success and on failure alike.
            // Errors from closing them are swallowed, so they cannot replace the result.
            try {
                retriever.release();
                params[0].close();
            } catch (IOException | RuntimeException e) {
                // already closed
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
    }
}
