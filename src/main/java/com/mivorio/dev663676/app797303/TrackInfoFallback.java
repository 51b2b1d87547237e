package com.mivorio.dev663676.app797303;

final class TrackInfoFallback implements Runnable
{
    final Audio316399 owner;
    final AudioItem item;

    TrackInfoFallback(final Audio316399 paramOwner, final AudioItem paramItem)
    {
        owner = paramOwner;
        item = paramItem;
    }

    @Override
    public final void run()
    {
        // Shows the same dialog as TrackDetailsCallback without any details, but clears the item
        // before the fields are filled rather than after.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
