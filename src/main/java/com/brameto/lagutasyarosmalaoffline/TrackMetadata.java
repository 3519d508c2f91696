/*
 * Plain holder for a track's artist, album and genre, whose fields stay null until assigned.
 */
package com.brameto.lagutasyarosmalaoffline;

final class TrackMetadata {
    String artist;
    String album;
    String genre;
}
