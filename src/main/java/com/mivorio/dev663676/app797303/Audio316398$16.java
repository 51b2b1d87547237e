package com.mivorio.dev663676.app797303;

/**
 * Listener tied to one AudioItem; a completed download plays that item with the returned track
 * data.
 */
final class Audio316398$16 implements TrackDataLoader.DownloadListener {
	final Audio316398 outer;
	final AudioItem item;

	Audio316398$16(Audio316398 paramAudio316398, AudioItem paramAudioItem) {
		this.outer = paramAudio316398;
		this.item = paramAudioItem;
	}

	@Override
	public final void onComplete(TrackData trackData) {
		this.outer.playTrack(this.item, trackData);
	}

	/**
	 * Any error code other than -3 or -1 leaves lastBadHtml unchanged and has no other effect.
	 */
	@Override
	public final void onError(String html, int errCode) {
		// Keep the response text for these failure codes
		if (errCode == -3) {
			this.outer.lastBadHtml = html;
		}
		else if (errCode == -1) {
			this.outer.lastBadHtml = html;
		}				
	}
}
