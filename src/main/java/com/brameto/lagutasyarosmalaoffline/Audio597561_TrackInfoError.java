/*
 * Closes the progress dialog and shows a long toast on the Audio597561 screen when track info
 * could not be read. It touches the screen's dialogs and shows a toast, so it has to run on the
 * main thread.
 */
package com.brameto.lagutasyarosmalaoffline;

import android.widget.Toast;

final class Audio597561_TrackInfoError implements Runnable {

    final Audio597561 outer;

    Audio597561_TrackInfoError(final Audio597561 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(Audio597561.DIALOG_TRACK_INFO_PROGRESS);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
