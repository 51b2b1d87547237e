/*
 * Runs playlist work on the IntentService worker thread. LOAD reads and parses a named playlist
 * file, EXPAND builds a larger playlist from the current one plus four string-array resources, and
 * SAVE writes the current playlist under a name. Each step records a PlaylistStatus both in a
 * field and in a private preferences file, so the static queries can read it from any
 * ContextWrapper. Results go out as local broadcasts, and a loaded or expanded playlist is kept in
 * a static field that getCurrentPlaylist exposes. A CANCEL intent is acted on in onStartCommand by
 * flagging the shared loader and expander that the worker checks.
 */
package com.mivorio.dev663676.app797303;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio316398_PlaylistManager extends IntentService
{
    /**
     * Last status set by this instance. sendError and the not-loaded broadcast both read it, so
     * setStatus must run before either.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a CANCEL intent and read by the worker; volatile makes the write
     * visible across the two threads.
     */
    private volatile boolean cancelled;
    /**
     * Held in fields so onStartCommand and onDestroy can cancel whatever load, save or expansion
     * the worker is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Shared by every instance and the rest of the package. It is replaced when a load or
     * expansion succeeds, and it is the source for EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Created in onCreate, so it is ready before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio316398_PlaylistManager()
    {
        super("Audio316398_PlaylistManager");
    }

    /**
     * Builds a LOAD intent for the given file. The max age of 0 turns off the freshness check in
     * load, so the file is parsed however old it is.
     */
    static Intent loadIntent(final Context context, final String filename)
    {
        final Intent i = new Intent(prefix() + "action.LOAD", null, context, Audio316398_PlaylistManager.class);
        i.putExtra("com.mivorio.dev663676.app797303.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.mivorio.dev663676.app797303.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    /**
     * Dispatches on the action. LOAD, EXPAND and SAVE each set a working status first and end with
     * a final status and a broadcast. CANCEL was already handled in onStartCommand and needs
     * nothing here. A null intent or an unknown action does nothing.
     */
    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ((prefix() + "action.LOAD").equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev663676.app797303.PlaylistManager.extra.FILENAME");
                // Intents without this extra default to one day, 24*60*60*1000 = 86,400,000 ms;
                // loadIntent always sets 0 instead.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev663676.app797303.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L); // 1 day (in milliseconds)
                Playlist playlist;

                // A null or empty name sets ERROR_LOADING and sends an error without creating a
                // loader.
                if ((filename != null) && (!"".equals(filename)))
                {
                    playlist = load(filename, maxAgeMillis);
                    // Cancellation can arrive through the flag, the loader state or the expander,
                    // so all three are checked. A cancelled load reports an error even when a
                    // playlist was parsed.
                    if ((cancelled) || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        // loading cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    }
                    else
                    {
                        // loading completed
                        if (playlist != null)
                        {
                            sendPlaylistLoadedBroadcast(playlist, filename);
                        }
                        else
                        {
                            // Reached when load returns null without a cancel. The STATUS extra
                            // then tells why: STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                            // when the loader itself reported failure.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(prefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.mivorio.dev663676.app797303.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.mivorio.dev663676.app797303.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                }
            }

            else if ((prefix() + "action.EXPAND").equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so the whole expansion works on one playlist object.
                final Playlist playlist = currentPlaylist;
                if (playlist != null)
                {
                    final String id = playlist.id;
                    Playlist expandedPlaylist = null;
                    // getStringArray needs a real array id, so all four ids must be supplied. A
                    // missing extra gives 0.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev663676.app797303.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev663676.app797303.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev663676.app797303.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev663676.app797303.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String expandedPlaylistName = intent.getStringExtra("com.mivorio.dev663676.app797303.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a name that is not the empty string. A null name
                    // still passes this check, and save then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(expandedPlaylistName)
                            && intent.getBooleanExtra("com.mivorio.dev663676.app797303.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A CANCEL that arrived before this point ends the request here, before any
                    // expander is created.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        final Resources r = getResources();
                        if (r != null)
                        {
                            // Stored in the field before expanding so a CANCEL or onDestroy can
                            // stop it mid-run. The display settings copied below carry the current
                            // playlist's layout into the result.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null)
                            {
                                final String[] expandedItems = r.getStringArray(filesResId);
                                final String[] expandedTitles = r.getStringArray(titlesResId);
                                final String[] expandedDescriptions = r.getStringArray(descriptionsResId);
                                final String[] trackTypes = r.getStringArray(trackTypesResId);
                                expander.fitWidth = playlist.fitWidth;
                                expander.scaleType = playlist.scaleType;
                                expander.fitHeight = playlist.fitHeight;
                                expander.quality = playlist.quality;
                                expandedPlaylist = expander.expand(expandedItems, expandedTitles, expandedDescriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked before the result, so a cancelled expansion is reported as cancelled
                    // even if build produced a playlist.
                    if (expander != null && expander.isCancelled())
                    {
                        // expanding cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, id);
                    }
                    else if (expandedPlaylist != null)
                    {
                        // expanding completed
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, which becomes current
                        // inside sendPlaylistExpandedBroadcast().
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null)
                            sendPlaylistExpandedBroadcast(expandedPlaylist);
                        // Saving runs after the broadcast, so the status goes EXPANDED, then
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                        {
                            save(expandedPlaylist, expandedPlaylistName);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, id);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
            }

            else if ((prefix() + "action.SAVE").equals(action))
            {
                // Saves whatever playlist is current when this intent is handled. With none
                // loaded, save reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlistToSave = currentPlaylist;
                final String playlistName = intent.getStringExtra("com.mivorio.dev663676.app797303.PlaylistManager.extra.FILENAME");
                save(playlistToSave, playlistName);
            }

            else if ((prefix() + "action.CANCEL").equals(action))
            {
                // ignore
            }
        }
    }

    /**
     * Reads the file through a new loader and parses it only when the load ended without cancel or
     * failure and the file is fresh enough. In every other case it returns null, leaving STALE,
     * NOT_FOUND, ERROR_LOADING or the caller's LOADING as the status.
     */
    private Playlist load(final String filename, final long maxAgeMillis)
    {
        Playlist playlist = null;
        PlaylistStatus errorStatus;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before the load, so the age is measured from the request time, not from
                // when reading finished.
                long timeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if ((!loader.isCancelled()) && (!loader.isFailed()))
                {
                    long fileAgeMillis = timeMillis - loader.lastModified;
                    // A max age of 0 or less accepts any file. Otherwise the age must lie between
                    // 0 and the limit. With the one-day limit of 86,400,000 ms, a file changed two
                    // hours ago (age 7,200,000) is fresh, one changed two days ago is stale, and a
                    // future modification time gives a negative age and is stale too.
                    if ((maxAgeMillis <= 0L) || ((fileAgeMillis >= 0L) && (fileAgeMillis <= maxAgeMillis)))
                    {
                        // AudioService is told right after parsing; the static current playlist is
                        // replaced later, in sendPlaylistLoadedBroadcast.
                        playlist = loader.parse(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (final FileNotFoundException e)
            {
                // FileNotFoundException is caught before its parent IOException, so a missing file
                // gets its own status.
                errorStatus = PlaylistStatus.NOT_FOUND;
                setStatus(errorStatus);
            }
            catch (final IOException e)
            {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(errorStatus);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist through a loader built around it. A null playlist, or a null or empty
     * name, fails at once with ERROR_SAVING. On success the status becomes SAVED and a saved
     * broadcast carries the name.
     */
    private void save(final Playlist playlistToSave, final String playlistName)
    {
        if ((playlistToSave == null) || (playlistName == null) || ("".equals(playlistName)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(playlistName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Putting the save loader in the field lets a CANCEL reach it. onDestroy leaves it alone
        // while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlistToSave);
        try
        {
            if (loader == null) return;
            loader.save(this, playlistName);
            setStatus(PlaylistStatus.SAVED);
            sendPlaylistSavedBroadcast(playlistName);
        }
        catch (final IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(playlistName, null);
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect at once
     * instead of waiting behind the running request. The intent is still passed to super, so it
     * also reaches onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ((prefix() + "action.CANCEL").equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish. Otherwise a pending or running loader is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null)
            {
                if (loader.isPending() || loader.isRunning())
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // The expander is cancelled whatever the status is.
        if (expander != null)
        {
            if (expander.isPending() || expander.isRunning())
            {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * These checks read the persisted status, so they work from any ContextWrapper without a
     * reference to the service instance.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper cw)
    {
        final PlaylistStatus status = getStatus(cw);
        return ((status == PlaylistStatus.LOADING)
            || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(final ContextWrapper cw)
    {
        final PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper cw)
    {
        final PlaylistStatus status = getStatus(cw);
        return ((status == PlaylistStatus.SAVING)
            || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Keeps the field and the persisted copy in step; this is the only place the status field is
     * assigned.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        putStatus("STATUS", status);
    }

    static PlaylistStatus getStatus(final ContextWrapper cw)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences file name is the prefix without its trailing dot.
        final SharedPreferences prefs = cw.getSharedPreferences(prefix().substring(0, prefix().length() - 1), MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS")))
        {
            // setStatus stores the constant's name, which valueOf turns back into the enum. With
            // no stored value, the result is UNKNOWN.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void putStatus(final String key, final PlaylistStatus status)
    {
        final SharedPreferences prefs = getSharedPreferences(prefix().substring(0, prefix().length() - 1), MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously, so a later getStatus call sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Base for the action and broadcast names. Without its last character, it is also the
     * preferences file name.
     */
    public static String prefix()
    {
        return "com.mivorio.dev663676.app797303.Audio316398.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }
 
    private void sendPlaylistLoadedBroadcast(final Playlist playlist, final String filename)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(prefix() + "broadcast.PLAYLIST_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current playlist is replaced before sending, so a receiver calling
        // getCurrentPlaylist sees the new one.
        Audio316398_PlaylistManager.setCurrentPlaylist(playlist);
        broadcastIntent.putExtra("com.mivorio.dev663676.app797303.PlaylistManager.extra.FILENAME", filename);
        broadcastIntent.putExtra("com.mivorio.dev663676.app797303.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendPlaylistSavedBroadcast(final String filename)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(prefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev663676.app797303.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendPlaylistExpandedBroadcast(final Playlist expandedPlaylist)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(prefix() + "broadcast.PLAYLIST_EXPANDED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Same order as in sendPlaylistLoadedBroadcast: the expanded playlist becomes current
        // before receivers run.
        Audio316398_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
        broadcastIntent.putExtra("com.mivorio.dev663676.app797303.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends the error broadcast with the current status name. The file name and playlist id extras
     * are added only when they are not null, so receivers must handle their absence.
     */
    private void sendError(final String filename, final String playlistId)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(prefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev663676.app797303.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra("com.mivorio.dev663676.app797303.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra("com.mivorio.dev663676.app797303.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

}
