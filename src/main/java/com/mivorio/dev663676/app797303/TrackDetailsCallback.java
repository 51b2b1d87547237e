package com.mivorio.dev663676.app797303;

final class TrackDetailsCallback implements DetailsCallback
{
    final Audio316399 owner;
    final AudioItem item;

    TrackDetailsCallback(Audio316399 paramOwner, AudioItem paramItem)
    {
        owner = paramOwner;
        item = paramItem;
    }

    @Override
    public final void onDetails(final TrackDetails details)
    {
        // Dialog 3 is removed before the owner's fields are filled and dialog 2 is shown.
        owner.removeDialog(3);
        Audio316399.access$5300(owner);
        owner.trackInfoTitle = item.title;
        // When details are null, artist, album and year become empty strings rather than null. The
        // shoutcast field is always cleared.
        if (details != null)
        {
            owner.trackInfoArtist = details.artist;
            owner.trackInfoAlbum = details.album;
            owner.trackInfoYear = details.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio316399.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio316399.access$5500(owner);
        owner.showDialog(2);
    }
}
