package com.mivorio.dev663676.app797303;

/**
 * Used when no details are available: clears artist, album, year and shoutcast, then shows dialog
 * 2 with the item's title and description.
 */
final class Audio316398$18 implements Runnable {
	final Audio316398 outer;
	final AudioItem item;

	Audio316398$18(Audio316398 paramAudio316398, AudioItem paramAudioItem) {
		this.outer = paramAudio316398;
		this.item = paramAudioItem;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.clearTrackLists();
		this.outer.matchTitleToTrack();
		this.outer.title = this.item.title;
		this.outer.artist = "";
		this.outer.album = "";
		this.outer.year = "";
		this.outer.shoutcast = "";
		this.outer.description = this.item.description;
		this.outer.refreshTrackLists();
		this.outer.detailsReady = true;
		this.outer.showDialog(2);
	}
}
