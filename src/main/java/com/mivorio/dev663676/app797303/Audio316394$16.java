package com.mivorio.dev663676.app797303;

final class Audio316394$16
    implements TrackDownloader.DownloadListener
{
    final   Audio316394 audio;
    final   AudioItem item;

     Audio316394$16(Audio316394 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Hands the finished track and its item to the owning activity.
     */
    @Override
    public final void onFinished(TrackData trackData)
    {
        Audio316394.access$3300(audio, item, trackData);
    }

    @Override
    public final void onError(String error, int status)
    {
        // Only statuses -3 and -1 store the message; other error statuses are ignored.
        if (status == -3 || status == -1)
        {
            audio.downloadError = error;
        }
    }
}
