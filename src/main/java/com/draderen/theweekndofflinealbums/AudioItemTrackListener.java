package com.draderen.theweekndofflinealbums;

	final class AudioItemTrackListener implements PlaylistListener {

final Audio472455 owner;
final AudioItem item;

AudioItemTrackListener(Audio472455 owner, AudioItem item) {
this.owner = owner;
this.item = item;
}

@Override
public final void onResult(PlaylistResult playlistResult) {
owner.onTrackResult(item, playlistResult);
}

@Override
public final void onStatus(String message, int code) {
// Only codes -3 and -1 record the message; every other code is ignored.
switch (code) {
	case -3:
	case -1:
		owner.statusMessage = message;
		break;
}
}
}
