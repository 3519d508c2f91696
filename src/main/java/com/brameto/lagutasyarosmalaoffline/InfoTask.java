/*
 * Base for AsyncTasks that take Params and produce a Result with no progress values. Subclasses
 * supply the work, and readTags gives them a retriever's tags in the fixed order title, album,
 * artist, year.
 */
package com.brameto.lagutasyarosmalaoffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A background look-up of a track's or a station's details, reported on the main thread.
 */
abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Title, album, artist and year of the retriever's source.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        // An entry is null when the source lacks that tag, so callers index the array by position
        // and check each entry for null.
        return new String[]{
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }
}
