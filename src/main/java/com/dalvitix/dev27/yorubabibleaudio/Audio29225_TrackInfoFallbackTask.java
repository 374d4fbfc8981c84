package com.dalvitix.dev27.yorubabibleaudio;

final class TrackInfoFallbackTask implements Runnable {

	final Audio29225 owner;
	final AudioItem item;
	
	TrackInfoFallbackTask(Audio29225 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.clearTrackInfo();
		this.owner.prepareTrackInfoDialog();
		this.owner.trackInfoTitle = item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = item.description;
		this.owner.updateTrackInfoViews();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
		Analytics.sendEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
