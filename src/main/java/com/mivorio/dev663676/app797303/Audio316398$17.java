package com.mivorio.dev663676.app797303;

/**
 * Fills the track fields for one item, replaces dialog 3 with dialog 2, and sets detailsReady
 * before matching the title.
 */
final class Audio316398$17 implements DetailsCallback {
	final Audio316398 outer;
	final AudioItem item;

	Audio316398$17(Audio316398 paramAudio316398, AudioItem paramAudioItem) {
		this.outer = paramAudio316398;
		this.item = paramAudioItem;
	}

	@Override
	public final void onDetails(TrackDetails details) {
		this.outer.removeDialog(3);
		this.outer.clearTrackLists();
		this.outer.title = this.item.title;
		if (details != null) {
			this.outer.artist = details.artist;
			this.outer.album = details.album;
			this.outer.year = details.year;
		}
		else {
			// Without details, artist, album and year become empty so values from an earlier item
			// are not shown.
			this.outer.artist = "";
			this.outer.album = "";
			this.outer.year = "";
		}
		this.outer.shoutcast = "";
		this.outer.description = this.item.description;
		this.outer.refreshTrackLists();
		this.outer.detailsReady = true;
		this.outer.matchTitleToTrack();
		this.outer.showDialog(2);
	}
}
