/*
 * Receives the metadata loaded for one track and fills the Audio597561 screen's track-info fields
 * from it, together with the track's own title and details. It then clears infoTask and
 * trackInfoItem, marks the info as showing and opens the details dialog. The screen's fields are
 * what the dialog shows, so they must be set before showDialog.
 */
package com.brameto.lagutasyarosmalaoffline;

final class Audio597561_TrackInfoCallback implements MetadataCallback {

    final Audio597561 outer;
    final AudioItem audioItem;

    Audio597561_TrackInfoCallback(final Audio597561 outer, final AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onInfoLoaded(final TrackMetadata trackMetadata) {
        // The progress dialog is removed before the info fields are filled and the details dialog
        // is shown.
        this.outer.removeDialog(Audio597561.DIALOG_TRACK_INFO_PROGRESS);
        this.outer.infoTask = null;
        // The title always comes from the playlist item, never from the tags.
        this.outer.trackInfoTitle = this.audioItem.title;
        // A null result still shows the dialog, with artist, album and genre set empty so none
        // carry over from an earlier track.
        if (trackMetadata != null) {
            this.outer.trackInfoArtist = trackMetadata.artist;
            this.outer.trackInfoAlbum = trackMetadata.album;
            this.outer.trackInfoYear = trackMetadata.genre;
        }
        else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // trackInfoShoutcast is reset to empty on this path whatever the metadata holds.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.audioItem.details;
        // Each track's details dialog starts scrolled to the top.
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.trackInfoItem = null;
        this.outer.showDialog(Audio597561.DIALOG_TRACK_INFO_DETAILS);
    }
}
