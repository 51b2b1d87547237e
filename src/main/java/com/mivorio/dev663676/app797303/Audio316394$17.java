package com.mivorio.dev663676.app797303;

final class Audio316394$17
    implements DetailsCallback
{
    final   Audio316394 audio;
    final   AudioItem item;

     Audio316394$17(Audio316394 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Removes dialog 3, fills the track fields, then shows dialog 2, which is shown even when no
     * details were found.
     */
    @Override
    public final void onDetails(TrackDetails details)
    {
        audio.removeDialog(3);
        Audio316394.access$5300(audio);
        audio.trackTitle = item.title;
        // When details are null, only the title and description are filled; the other fields are
        // blanked.
        if (details != null)
        {
            audio.trackArtist = details.artist;
            audio.trackAlbum = details.album;
            audio.trackImageUrl = details.imageUrl;
        } else
        {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackImageUrl = "";
        }
        audio.trackComment = "";
        audio.trackDescription = item.description;
        Audio316394.access$5100(audio);
        audio.showingTrackInfo = true;
        Audio316394.access$5500(audio);
        audio.showDialog(2);
    }
}
