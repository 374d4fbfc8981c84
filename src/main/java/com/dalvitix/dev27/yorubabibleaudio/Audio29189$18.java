package com.dalvitix.dev27.yorubabibleaudio;

final class Audio29189$18 implements Runnable {
	Audio29189$18(Audio29189 audio29189, AudioItem audioitem) {
		this.this$0 = audio29189;
		this.val$item = audioitem;
	}

	@Override
	public final void run() {
		// Shows track info with only title and description; the other fields are cleared so an
		// earlier track's values do not remain.
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.pendingItem = null;
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
		// The analytics label tells this path apart from the metadata path.
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	final Audio29189 this$0;
	final AudioItem val$item;
}
