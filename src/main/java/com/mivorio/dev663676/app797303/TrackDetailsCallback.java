/*
 * Takes fetched details for one AudioItem and copies them, with the item's own title and
 * description, into the owner's track-info fields. It then clears the pending task and swaps
 * dialog 3 for dialog 2.
 */
package com.mivorio.dev663676.app797303;

final class TrackDetailsCallback implements TrackInfoTask.Listener
{
    final Audio316399 owner;
    final AudioItem item;

    TrackDetailsCallback(Audio316399 paramOwner, AudioItem paramItem)
    {
        owner = paramOwner;
        item = paramItem;
    }

    @Override
    public final void onTrackInfo(final String title, final String album, final String artist, final String year)
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // An absent artist, album or year becomes an empty string. The shoutcast field is always
        // cleared.
        owner.trackInfoArtist = artist != null ? artist : "";
        owner.trackInfoAlbum = album != null ? album : "";
        owner.trackInfoYear = year != null ? year : "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // owner.trackInfoItem is cleared after the fields are set, and showingTrackInfo is true
        // before dialog 2 is shown.
        owner.trackInfoItem = null;
        owner.showDialog(2);
    }
}
