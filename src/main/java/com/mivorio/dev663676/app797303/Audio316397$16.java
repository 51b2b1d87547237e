package com.mivorio.dev663676.app797303;

final class Audio316397$16 implements ShoutcastInfoTask.Listener {

	final AudioItem item;
	final Audio316397 aActivity;

	Audio316397$16(final Audio316397 aActivity, final AudioItem item) {
		super();
		this.aActivity = aActivity;
		this.item = item;
	}

	@Override
	public final void onResult(final ShoutcastInfo theResult) {
		aActivity.showTrackInfoDialog(item, theResult);
	}

	@Override
	public final void onError(final String theHtml, final int theError) {
		// Only error codes -3 and -1 store the returned HTML. Other errors leave lastBadHtml
		// unchanged.
		if (theError == -3 || theError == -1) {
			aActivity.lastBadHtml = theHtml;
		}
	}

}
