/*
 * Shows a track's details dialog without reading any tags. It closes the progress dialog, takes
 * the title and details from the playlist item, and sets artist, album, year and station text
 * empty so nothing carries over from an earlier track. It then opens the dialog at the top. The
 * end state is the same as Audio597561_TrackInfoCallback's null-metadata case.
 */
package com.brameto.lagutasyarosmalaoffline;

final class Audio597561_TrackInfoWithoutTags implements Runnable {

    final Audio597561 outer;
    final AudioItem audioItem;

    Audio597561_TrackInfoWithoutTags(final Audio597561 outer, final AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(Audio597561.DIALOG_TRACK_INFO_PROGRESS);
        this.outer.infoTask = null;
        this.outer.trackInfoItem = null;
        this.outer.trackInfoTitle = this.audioItem.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.audioItem.details;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(Audio597561.DIALOG_TRACK_INFO_DETAILS);
    }
}
