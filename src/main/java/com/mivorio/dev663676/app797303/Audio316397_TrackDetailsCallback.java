package com.mivorio.dev663676.app797303;

final class Audio316397_TrackDetailsCallback implements TrackInfoTask.Listener {

	final AudioItem item;
	final Audio316397 aActivity;

	Audio316397_TrackDetailsCallback(final Audio316397 aActivity, final AudioItem item) {
		super();
		this.aActivity = aActivity;
		this.item = item;
	}

	/**
	 * Absent tags arrive as "" and blank artist, album and year. Title and description always come
	 * from the item. showingTrackInfo is set after trackInfoScrollY and before dialog 2 is shown.
	 */
	@Override
	public final void onTrackInfo(final String title, final String album, final String artist, final String year) {
		aActivity.removeDialog(3);
		aActivity.trackInfoTask = null;
		aActivity.trackInfoTitle = item.title;
		aActivity.trackInfoArtist = artist;
		aActivity.trackInfoAlbum = album;
		aActivity.trackInfoYear = year;
		aActivity.trackInfoShoutcast = "";
		aActivity.trackInfoDescription = item.description;
		aActivity.trackInfoScrollY = 0;
		aActivity.showingTrackInfo = true;
		aActivity.pendingTrackInfoItem = null;
		aActivity.showDialog(2);
	}

}
