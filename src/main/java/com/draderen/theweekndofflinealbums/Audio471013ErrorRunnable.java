/*
 * Dismisses dialog 3 on the owner and then shows a long toast saying the track information could
 * not be fetched.
 */
package com.draderen.theweekndofflinealbums;

import android.widget.Toast;

final class Audio471013ErrorRunnable implements Runnable {
    final Audio471013 owner;

    Audio471013ErrorRunnable(final Audio471013 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
