/*
 * Runs on the UI thread when tag reading throws; it drops wait dialog 3 and shows a long toast,
 * leaving the track fields untouched.
 */
package com.draderen.theweekndofflinealbums;

import android.widget.Toast;

final class Audio472459ErrorRunnable
implements Runnable {
    final Audio472459 outer;

    Audio472459ErrorRunnable(Audio472459 audio472459) {
        this.outer = audio472459;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
