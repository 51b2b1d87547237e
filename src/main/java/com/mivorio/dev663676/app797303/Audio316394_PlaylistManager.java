/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Each step records a PlaylistStatus both
 * in a field and in SharedPreferences, so other components can check progress through the static
 * helpers without holding the service. The current playlist sits in a static field shared by all
 * instances: a load or expansion replaces it, expand starts from it, and save writes it out.
 * Cancel requests arrive through onStartCommand on the main thread and reach the running work
 * through volatile fields and the loader and expander objects.
 */
package com.mivorio.dev663676.app797303;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio316394_PlaylistManager extends IntentService
{
	 /**
	  * All action and broadcast names share the prefix from getActionPrefix. Calling it in these
	  * static initialisers works because it returns a literal and reads no static field.
	  */
	 private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	 private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	 private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	 private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	 private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	 private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	 private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	 private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	 private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	 private static final String EXTRA_FILENAME = "com.mivorio.dev663676.app797303.PlaylistManager.extra.FILENAME";
	 private static final String EXTRA_STATUS = "com.mivorio.dev663676.app797303.PlaylistManager.extra.STATUS";
	 private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev663676.app797303.PlaylistManager.extra.PLAYLIST_ID";
	 private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev663676.app797303.PlaylistManager.extra.FILES_RES_ID";
	 private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev663676.app797303.PlaylistManager.extra.TITLES_RES_ID";
	 private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev663676.app797303.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	 private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev663676.app797303.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	 private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev663676.app797303.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	 private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev663676.app797303.PlaylistManager.extra.MAX_AGE_MILLISECS";
	 private static final String PREFS_NAME = "com.mivorio.dev663676.app797303.Audio316394.PlaylistManager";
	 private static final String PREFS_STATUS = "STATUS";
	 /**
	  * Static, so it outlives any single service instance. It is replaced after a successful load
	  * or expansion, and by setCurrentPlaylist.
	  */
	 private static Playlist currentPlaylist = null;
	 /**
	  * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on
	  * the worker thread.
	  */
	 private volatile PlaylistStatus status;
	 private LocalBroadcastManager broadcaster;
	 /**
	  * Kept in fields so that a cancel request or onDestroy can reach the object doing the current
	  * work.
	  */
	 private volatile Playlist.PlaylistLoader loader;
	 private volatile Playlist.PlaylistExpander expander;
	 /**
	  * Set by a cancel intent and checked by the load and expand paths once their work returns.
	  */
	 private volatile boolean cancelled;

	 public Audio316394_PlaylistManager()
	 {
	  super("Audio316394_PlaylistManager");
	  status = PlaylistStatus.UNKNOWN;
	 }

	 /**
	  * A maximum age of 0 turns off the staleness check in loadPlaylist. A load intent built
	  * without this extra gets one day instead.
	  */
	 static Intent createLoadIntent(Context context, String filename)
	 {
	  Intent intent = new Intent(ACTION_LOAD, null, context, Audio316394_PlaylistManager.class);
	  intent.putExtra(EXTRA_FILENAME, filename);
	  intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	  return intent;
	 }

	 /**
	  * Returns null when the load is cancelled or failed, the file is stale, or an exception is
	  * caught. Only a successful parse sets FRESH and notifies AudioService.
	  */
	 private Playlist loadPlaylist(String filename, long maxAgeMillis)
	 {
	  loader = new Playlist.PlaylistLoader();
	  Playlist playlist = null;
	  if (loader != null)
	  {
	   PlaylistStatus playliststatus;
	   try
	   {
	    long loadStarted = System.currentTimeMillis();
	    loader.load(this, filename);
	    if (!loader.isCancelled() && !loader.isFailed())
	    {
	     // Example: with a one-day limit of 86,400,000 ms, a file last modified two days before
	     // the load started has an age of 172,800,000 ms and ends as STALE.
	     long ageMillis = loadStarted - loader.lastModified;
	     // a positive maximum age rejects files that are too old or dated in the future
	     if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis))
	     {
	      setStatus(PlaylistStatus.STALE);
	      return playlist;
	     }
	     playlist = loader.parse(this);
	     setStatus(PlaylistStatus.FRESH);
	     AudioService.onPlaylistLoaded(playlist);
	    }
	    return playlist;
	   }
	   catch (FileNotFoundException filenotfoundexception)
	   {
	    playliststatus = PlaylistStatus.NOT_FOUND;
	   }
	   catch (IOException ioexception)
	   {
	    ioexception.printStackTrace();
	    playliststatus = PlaylistStatus.ERROR_LOADING;
	   }
	   setStatus(playliststatus);
	  }
	  return playlist;
	 }

	 /**
	  * Reads the persisted status so it can be queried from any context, and returns UNKNOWN when
	  * nothing has been stored yet. The stored string must be a PlaylistStatus name, because
	  * valueOf throws IllegalArgumentException otherwise.
	  */
	 static PlaylistStatus readStatus(ContextWrapper contextwrapper)
	 {
	  PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
	  SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	  return sharedpreferences != null && sharedpreferences.contains(PREFS_STATUS)
	    ? PlaylistStatus.valueOf(sharedpreferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name())) : playliststatus;
	 }

	 private void putStatus(String s, PlaylistStatus playliststatus)
	 {
	  SharedPreferences sharedpreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	  if (sharedpreferences != null)
	  {
	   SharedPreferences.Editor editor = sharedpreferences.edit();
	   if (editor != null)
	   {
	    editor.putString(s, playliststatus.name());
	    // commit writes synchronously on the calling thread, so the status is stored before the
	    // worker moves on.
	    editor.commit();
	   }
	  }
	 }

	 /**
	  * Keeps the in-memory status, used by broadcasts and onDestroy, in step with the persisted
	  * one, which the static helpers read. After construction, every status change in this class
	  * goes through here.
	  */
	 private void setStatus(PlaylistStatus playliststatus)
	 {
	  status = playliststatus;
	  putStatus(PREFS_STATUS, playliststatus);
	 }

	 public static String getActionPrefix()
	 {
	  return "com.mivorio.dev663676.app797303.Audio316394.PlaylistManager.";
	 }

	 static void setCurrentPlaylist(Playlist playlist)
	 {
	  currentPlaylist = playlist;
	 }

	 static Playlist getCurrentPlaylist()
	 {
	  return currentPlaylist;
	 }

	 private void savePlaylist(Playlist playlist, String filename)
	 {
	  // A null playlist, or a null or empty filename, skips the save and ends in ERROR_SAVING with
	  // an error broadcast.
	  if (playlist != null && filename != null && !"".equals(filename))
	  {
	   // While the status is SAVING, onDestroy leaves the loader running, so the file write is not
	   // cancelled.
	   setStatus(PlaylistStatus.SAVING);
	   loader = new Playlist.PlaylistLoader(playlist);
	   if (loader == null)
	   {
	    return;
	   }
	   try
	   {
	    loader.save(this, filename);
	    setStatus(PlaylistStatus.SAVED);
	    broadcastSaved(filename);
	    return;
	   }
	   catch (IOException ioexception)
	   {
	    ioexception.printStackTrace();
	   }
	  }
	  // Reached both for rejected input and after an IOException from save.
	  setStatus(PlaylistStatus.ERROR_SAVING);
	  broadcastError(filename, null);
	 }

	 private void broadcastSaved(String filename)
	 {
	  Intent intent = new Intent();
	  intent.setAction(BROADCAST_PLAYLIST_SAVED);
	  intent.addCategory(Intent.CATEGORY_DEFAULT);
	  intent.putExtra(EXTRA_FILENAME, filename);
	  broadcaster.sendBroadcast(intent);
	 }

	 private void broadcastError(String filename, String playlistId)
	 {
	  Intent intent = new Intent();
	  intent.setAction(BROADCAST_ERROR);
	  intent.addCategory(Intent.CATEGORY_DEFAULT);
	  // The status name tells receivers which failure occurred, so callers set the status before
	  // calling this.
	  intent.putExtra(EXTRA_STATUS, status.name());
	  if (filename != null)
	  {
	   intent.putExtra(EXTRA_FILENAME, filename);
	  }
	  if (playlistId != null)
	  {
	   intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	  }
	  broadcaster.sendBroadcast(intent);
	 }

	 /**
	  * These helpers read the persisted status, so they report the last value written by any
	  * instance of this service.
	  */
	 static boolean isExpanding(ContextWrapper contextwrapper)
	 {
	  return readStatus(contextwrapper) == PlaylistStatus.EXPANDING;
	 }

	 static boolean isLoadingOrExpanding(ContextWrapper contextwrapper)
	 {
	  PlaylistStatus playliststatus = readStatus(contextwrapper);
	  return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
	 }

	 static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
	 {
	  PlaylistStatus playliststatus = readStatus(contextwrapper);
	  return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
	 }

	 @Override
	 public void onCreate()
	 {
	  super.onCreate();
	  // Obtained before any intent is handled, since every broadcast sent here goes through it.
	  broadcaster = LocalBroadcastManager.getInstance(this);
	 }

	 @Override
	 public void onDestroy()
	 {
	  // A save in progress is not cancelled on destroy, but any other pending or running load is,
	  // as is any active expansion.
	  if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
	  {
	   loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	  }
	  if (expander != null && (expander.isPending() || expander.isRunning()))
	  {
	   expander.cancel();
	  }
	  super.onDestroy();
	 }

	 @Override
	 public int onStartCommand(Intent intent, int flags, int startId)
	 {
	  // Cancel is handled here, on the main thread, because the worker thread may still be busy
	  // with an earlier intent; the worker sees the change through the volatile fields. The intent
	  // is still queued, where onHandleIntent matches no action and ignores it.
	  if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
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
	  return super.onStartCommand(intent, flags, startId);
	 }

	 @Override
	 protected void onHandleIntent(Intent intent)
	 {
	  if (intent == null)
	  {
	   return;
	  }
	  String action = intent.getAction();
	  if (ACTION_LOAD.equals(action))
	  {
	   // LOADING is set before any check, so isLoadingOrExpanding reports true for the whole
	   // request.
	   setStatus(PlaylistStatus.LOADING);
	   String filename = intent.getStringExtra(EXTRA_FILENAME);
	   // A missing extra defaults to one day.
	   long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
	   if (filename == null || "".equals(filename))
	   {
	    setStatus(PlaylistStatus.ERROR_LOADING);
	    broadcastError(filename, null);
	    return;
	   }
	   Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	   // Cancellation is checked after the load returns, so a cancel during loading overrides even
	   // a successful parse and is reported as CANCELLED_LOADING.
	   if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
	   {
	    setStatus(PlaylistStatus.CANCELLED_LOADING);
	    broadcastError(filename, null);
	    return;
	   }
	   if (playlist != null)
	   {
	    if (playlist != null)
	    {
	     Intent loadedIntent = new Intent();
	     loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	     loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	     // The loaded playlist becomes the base for later expand and save requests.
	     currentPlaylist = playlist;
	     loadedIntent.putExtra(EXTRA_FILENAME, filename);
	     loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	     broadcaster.sendBroadcast(loadedIntent);
	    }
	    return;
	   }
	   // Carries whatever status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING, or still
	   // LOADING when the loader stopped as failed without an exception.
	   Intent notLoadedIntent = new Intent();
	   notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	   notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	   notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
	   notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
	   broadcaster.sendBroadcast(notLoadedIntent);
	   return;
	  }
	  if (ACTION_EXPAND.equals(action))
	  {
	   setStatus(PlaylistStatus.EXPANDING);
	   // Expansion always starts from the shared current playlist, and fails at once when there is
	   // none.
	   Playlist basePlaylist = currentPlaylist;
	   if (basePlaylist == null)
	   {
	    setStatus(PlaylistStatus.ERROR_EXPANDING);
	    broadcastError(null, null);
	    return;
	   }
	   // Captured before expansion so that error broadcasts name the base playlist.
	   String basePlaylistId = basePlaylist.id;
	   boolean saveAfterExpanding = false;
	   // Each of the four ids must name a string array resource, because getStringArray is called
	   // with them as given, including the default 0.
	   int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	   int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	   int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	   int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	   String filename = intent.getStringExtra(EXTRA_FILENAME);
	   // A null filename passes this check, so a save can still be requested; savePlaylist then
	   // rejects it with ERROR_SAVING.
	   if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
	   {
	    saveAfterExpanding = true;
	   }
	   Playlist expandedPlaylist;
	   if (cancelled)
	   {
	    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    broadcastError(null, basePlaylist.id);
	    return;
	   } else if (basePlaylist != null)
	   {
	    Resources resources = getResources();
	    if (resources != null)
	    {
	     expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
	     if (expander != null)
	     {
	      String[] files = resources.getStringArray(filesResId);
	      String[] titles = resources.getStringArray(titlesResId);
	      String[] descriptions = resources.getStringArray(descriptionsResId);
	      String[] trackTypes = resources.getStringArray(trackTypesResId);
	      // The expanded playlist takes on the base playlist's display settings.
	      expander.fitWidth = basePlaylist.fitWidth;
	      expander.scaleType = basePlaylist.scaleType;
	      expander.fitHeight = basePlaylist.fitHeight;
	      expander.quality = basePlaylist.quality;
	      expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
	     } else
	     {
	      expandedPlaylist = null;
	     }
	    } else
	    {
	     expandedPlaylist = null;
	    }
	   } else
	   {
	    expandedPlaylist = null;
	   }
	   // A cancel during expansion throws the result away.
	   if (expander != null && expander.isCancelled())
	   {
	    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    broadcastError(null, basePlaylistId);
	    return;
	   }
	   if (expandedPlaylist != null)
	   {
	    setStatus(PlaylistStatus.EXPANDED);
	    AudioService.onPlaylistExpanded(expandedPlaylist);
	    if (expandedPlaylist != null)
	    {
	     Intent expandedIntent = new Intent();
	     expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	     expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	     // The expanded playlist replaces the base as the current one before any save.
	     currentPlaylist = expandedPlaylist;
	     expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	     broadcaster.sendBroadcast(expandedIntent);
	    }
	    // The save runs within the same request, so the status moves from EXPANDED to SAVING and
	    // then to SAVED or ERROR_SAVING.
	    if (saveAfterExpanding)
	    {
	     savePlaylist(expandedPlaylist, filename);
	     return;
	    }
	   } else
	   {
	    setStatus(PlaylistStatus.ERROR_EXPANDING);
	    broadcastError(null, basePlaylistId);
	   }
	   return;
	  }
	  if (ACTION_SAVE.equals(action))
	  {
	   // savePlaylist sets SAVING again itself, and saves whatever playlist is current at this
	   // point.
	   setStatus(PlaylistStatus.SAVING);
	   String filename = intent.getStringExtra(EXTRA_FILENAME);
	   savePlaylist(currentPlaylist, filename);
	   return;
	  }
	 }
}
