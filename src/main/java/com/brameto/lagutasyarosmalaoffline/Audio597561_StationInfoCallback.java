/*
 * Binds an Audio597561 screen and the track that was asked about to a DataRequest. A result goes
 * with that track to the screen's showTrackInfo. An error only changes the screen's
 * trackInfoShoutcast, under the code filter in onError.
 */
package com.brameto.lagutasyarosmalaoffline;

final class Audio597561_StationInfoCallback implements DataRequest.ResultCallback {

    /**
     * Both references are fixed at construction, so the answer is applied to the track that was
     * asked about, whatever the screen shows by then.
     */
    final Audio597561 outer;
    final AudioItem audioItem;

    Audio597561_StationInfoCallback(final Audio597561 outer, final AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(final ResultData resultData) {
        this.outer.showTrackInfo(this.audioItem, resultData);
    }

    @Override
    public final void onError(final String message, final int code) {
        // Only codes -3 and -1 store the message on the outer activity; every other error is
        // dropped without effect.
        if (code != -3 && code != -1) {
            return;
        }
        this.outer.trackInfoShoutcast = message;
    }
}
