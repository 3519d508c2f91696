package com.brameto.lagutasyarosmalaoffline;

final class Audio597561$17 implements MetadataCallback {

    final Audio597561 outer;
    final AudioItem audioItem;

    Audio597561$17(final Audio597561 outer, final AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onInfoLoaded(final TrackMetadata trackMetadata) {
        // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
        this.outer.removeDialog(3);
        Audio597561.access$5300(this.outer);
        this.outer.infoTitle = this.audioItem.title;
        // A null result still shows the dialog, with artist, album and genre set empty so none
        // carry over from an earlier track.
        if (trackMetadata != null) {
            this.outer.infoArtist = trackMetadata.artist;
            this.outer.infoAlbum = trackMetadata.album;
            this.outer.infoGenre = trackMetadata.genre;
        }
        else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
        }
        this.outer.infoExtra = "";
        this.outer.infoDetails = this.audioItem.details;
        Audio597561.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        Audio597561.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
