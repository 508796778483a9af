/*
 * Runnable for a failed track-info lookup: it closes the progress dialog and shows a long error
 * toast.
 */
package com.renvafen.ufashifa;

import android.widget.Toast;

final class Audio438760$19 implements Runnable {
    final Audio438760 outer;

    Audio438760$19(Audio438760 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio438760.AUDIO_GETTING_TRACK_INFO_DIALOG);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
