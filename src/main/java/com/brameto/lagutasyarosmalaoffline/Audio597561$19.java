package com.brameto.lagutasyarosmalaoffline;

import android.widget.Toast;

final class Audio597561$19 implements Runnable {

    final Audio597561 outer;

    Audio597561$19(final Audio597561 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
