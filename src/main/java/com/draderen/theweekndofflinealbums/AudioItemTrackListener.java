package com.draderen.theweekndofflinealbums;

	final class AudioItemTrackListener implements PlaylistListener {

final Audio472455 owner;
final AudioItem item;

AudioItemTrackListener(Audio472455 owner, AudioItem item) {
this.owner = owner;
this.item = item;
}

@Override
public final void onResult(PlaylistResult trackInfoResult) {
owner.onTrackResult(item, trackInfoResult);
}

@Override
public final void onStatus(String id, int status) {
// Only status codes -3 and -1 record the id; every other code is ignored.
switch (status) {
	case -3:
	case -1:
		owner.failedLookupId = id;
		break;
}
}
}
