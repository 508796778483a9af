package com.renvafen.ufashifa;

import android.widget.Toast;

final class Audio438760$19 implements Runnable {
    final Audio438760 outer;

    Audio438760$19(Audio438760 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
