package com.mivorio.dev663676.app797303;

final class Audio316394$18
    implements Runnable
{
    final   Audio316394 audio;
    final   AudioItem item;

     Audio316394$18(Audio316394 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Fallback that shows dialog 2 with only the item's title and description; access$5500 runs
     * here before the fields are set.
     */
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio316394.access$5300(audio);
        Audio316394.access$5500(audio);
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackImageUrl = "";
        audio.trackComment = "";
        audio.trackDescription = item.description;
        Audio316394.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
