package com.mivorio.dev663676.app797303;

final class TrackInfoTaskListener implements ShoutcastInfoTask.Listener
{
    final Audio316399 owner;
    final AudioItem item;

    TrackInfoTaskListener(final Audio316399 paramOwner, final AudioItem paramItem)
    {
        owner = paramOwner;
        item = paramItem;
    }

    @Override
    public final void onResult(final ShoutcastInfo result)
    {
        owner.showShoutcastInfo(item, result);
    }

    @Override
    public final void onError(final String url, final int loadError)
    {
        // Only load errors -3 and -1 keep the stream URL on the owner. Every other code is
        // ignored.
        switch (loadError)
        {
            case -3:
            case -1:
            {
                owner.lastBadHtml = url;
                break;
            }
        }
    }
}
