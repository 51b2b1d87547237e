/*
 * Takes a ShoutcastInfoTask's outcome for one item. A result goes with the item to the activity's
 * showTrackInfoDialog, while an error shows nothing and at most records the URL in lastBadHtml.
 */
package com.mivorio.dev663676.app797303;

final class Audio316397_TrackInfoTaskListener implements ShoutcastInfoTask.Listener {

	final AudioItem item;
	final Audio316397 aActivity;

	Audio316397_TrackInfoTaskListener(final Audio316397 aActivity, final AudioItem item) {
		super();
		this.aActivity = aActivity;
		this.item = item;
	}

	@Override
	public final void onResult(final ShoutcastInfo theResult) {
		aActivity.showTrackInfoDialog(item, theResult);
	}

	@Override
	public final void onError(final String theUrl, final int theError) {
		// Only error codes -3 and -1 store the stream URL. Other errors leave lastBadHtml
		// unchanged.
		if (theError == -3 || theError == -1) {
			aActivity.lastBadHtml = theUrl;
		}
	}

}
