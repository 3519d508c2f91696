/*
 * Callback for the four tags read from one track, any of which may be null.
 */
package com.brameto.lagutasyarosmalaoffline;

/**
 * Receives the tags read from a track.
 */
interface TrackInfoListener {
    void onTrackInfo(String title, String album, String artist, String year);
}
