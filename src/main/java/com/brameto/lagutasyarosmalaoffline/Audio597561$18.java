package com.brameto.lagutasyarosmalaoffline;

final class Audio597561$18 implements Runnable {

    final Audio597561 outer;
    final AudioItem audioItem;

    Audio597561$18(final Audio597561 outer, final AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio597561.access$5300(this.outer);
        Audio597561.access$5500(this.outer);
        this.outer.infoTitle = this.audioItem.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoGenre = "";
        this.outer.infoExtra = "";
        this.outer.infoDetails = this.audioItem.details;
        Audio597561.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
