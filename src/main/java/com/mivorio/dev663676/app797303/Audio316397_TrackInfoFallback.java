/*
 * Shows the track info dialog 2 for an item whose tags were not read. Title and description come
 * from the item, and artist, album, year and shoutcast text are blank.
 */
package com.mivorio.dev663676.app797303;

final class Audio316397_TrackInfoFallback implements Runnable {

	final AudioItem item;
	final Audio316397 aThis;

	Audio316397_TrackInfoFallback(final Audio316397 aThis, final AudioItem item) {
		super();
		this.aThis = aThis;
		this.item = item;
	}

	@Override
	public final void run() {
		aThis.removeDialog(3);
		// The task and pending item are cleared, and every field is set, before showDialog(2) is
		// called.
		aThis.trackInfoTask = null;
		aThis.pendingTrackInfoItem = null;
		aThis.trackInfoTitle = item.title;
		aThis.trackInfoArtist = "";
		aThis.trackInfoAlbum = "";
		aThis.trackInfoYear = "";
		aThis.trackInfoShoutcast = "";
		aThis.trackInfoDescription = item.description;
		aThis.trackInfoScrollY = 0;
		aThis.showingTrackInfo = true;
		aThis.showDialog(2);
	}

}
