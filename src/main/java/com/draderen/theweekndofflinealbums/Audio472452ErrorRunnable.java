/*
 * Dismisses dialog 3 on the owner and then shows a long toast saying the track information could
 * not be fetched.
 */
package com.draderen.theweekndofflinealbums;

import android.widget.Toast;

final class Audio472452ErrorRunnable implements Runnable {
    final Audio472452 owner;

    Audio472452ErrorRunnable(final Audio472452 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
