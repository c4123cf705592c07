/*
 * Closes dialog 3 on the owner and shows a long toast saying track info could not be obtained.
 */
package com.draderen.theweekndofflinealbums;

import android.widget.Toast;

	final class TrackInfoErrorRunnable implements Runnable {

final Audio472455 owner;

TrackInfoErrorRunnable(Audio472455 owner) {
this.owner = owner;
}

@Override
public final void run() {
owner.removeDialog(3);
Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
