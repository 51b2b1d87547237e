package com.mivorio.dev663676.app797303;

final class Audio316397$17 implements MetadataCallback {

	final AudioItem item;
	final Audio316397 aActivity;

	Audio316397$17(final Audio316397 aActivity, final AudioItem item) {
		super();
		this.aActivity = aActivity;
		this.item = item;
	}

	/**
	 * A null TrackInfo blanks artist, album and year. Title and description always come from the
	 * item. trackInfoLoaded is set after the views are updated and before dialog 2 is shown.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo theTrackInfo) {
		aActivity.removeDialog(3);
		Audio316397.resetTrackInfo(aActivity);
		aActivity.trackInfoTitle = item.title;
		if (theTrackInfo != null) {
			aActivity.trackInfoArtist = theTrackInfo.artist;
			aActivity.trackInfoAlbum = theTrackInfo.album;
			aActivity.trackInfoYear = theTrackInfo.year;
		} else {
			aActivity.trackInfoArtist = "";
			aActivity.trackInfoAlbum = "";
			aActivity.trackInfoYear = "";
		}
		aActivity.trackInfoShoutcast = "";
		aActivity.trackInfoDescription = item.description;
		Audio316397.updateTrackViews(aActivity);
		aActivity.trackInfoLoaded = true;
		Audio316397.clearTrackInfoState(aActivity);
		aActivity.showDialog(2);
	}

}
