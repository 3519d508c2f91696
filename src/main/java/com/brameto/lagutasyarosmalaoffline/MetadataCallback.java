/*
 * Receives a track's metadata once it has been loaded.
 */
package com.brameto.lagutasyarosmalaoffline;

interface MetadataCallback {
    void onInfoLoaded(TrackMetadata trackMetadata);
}
