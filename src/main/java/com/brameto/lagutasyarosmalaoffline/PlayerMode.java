/*
 * Picks one of two ways the player fetches remote audio, STREAM or DOWNLOAD.
 */
package com.brameto.lagutasyarosmalaoffline;

/**
 * How the player gets remote tracks: streamed as they play, or downloaded first.
 */
enum PlayerMode {
    STREAM,
    DOWNLOAD
}
