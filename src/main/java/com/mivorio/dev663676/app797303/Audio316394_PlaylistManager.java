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

/**
 * IntentService that handles one load, expand or save intent at a time on a worker thread, reports
 * results by local broadcast, and stores its status in SharedPreferences for the static is*
 * queries.
 */
public class Audio316394_PlaylistManager extends IntentService
{
	 private static final String ACTION_LOAD = (new StringBuilder()).append(getActionPrefix()).append("action.LOAD").toString();
	 private static final String ACTION_EXPAND = (new StringBuilder()).append(getActionPrefix()).append("action.EXPAND").toString();
	 private static final String ACTION_SAVE = (new StringBuilder()).append(getActionPrefix()).append("action.SAVE").toString();
	 private static final String ACTION_CANCEL = (new StringBuilder()).append(getActionPrefix()).append("action.CANCEL").toString();
	 private static final String BROADCAST_PLAYLIST_LOADED = (new StringBuilder()).append(getActionPrefix()).append("broadcast.PLAYLIST_LOADED").toString();
	 private static final String BROADCAST_PLAYLIST_NOT_LOADED = (new StringBuilder()).append(getActionPrefix()).append("broadcast.PLAYLIST_NOT_LOADED").toString();
	 private static final String BROADCAST_PLAYLIST_SAVED = (new StringBuilder()).append(getActionPrefix()).append("broadcast.PLAYLIST_SAVED").toString();
	 private static final String BROADCAST_PLAYLIST_EXPANDED = (new StringBuilder()).append(getActionPrefix()).append("broadcast.PLAYLIST_EXPANDED").toString();
	 private static final String BROADCAST_ERROR = (new StringBuilder()).append(getActionPrefix()).append("broadcast.ERROR").toString();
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
	  * Static, so it outlives service instances; load and expand replace it, and save and expand
	  * read it.
	  */
	 private static Playlist currentPlaylist = null;
	 /**
	  * These are volatile because onStartCommand and onDestroy run on the main thread while
	  * onHandleIntent runs on the worker.
	  */
	 private volatile PlaylistStatus status;
	 private LocalBroadcastManager broadcaster;
	 private volatile Playlist.PlaylistLoader loader;
	 private volatile Playlist.PlaylistExpander expander;
	 /**
	  * Set only by ACTION_CANCEL and never reset for the life of this service instance.
	  */
	 private volatile boolean cancelled;

	 public Audio316394_PlaylistManager()
	 {
	  super("Audio316394_PlaylistManager");
	  status = PlaylistStatus.UNKNOWN;
	 }

	 /**
	  * A maximum age of 0 disables the age check; without this extra, a load would default to one
	  * day.
	  */
	 static Intent createLoadIntent(Context context, String s)
	 {
	  Intent intent = new Intent(ACTION_LOAD, null, context, Audio316394_PlaylistManager.class);
	  intent.putExtra(EXTRA_FILENAME, s);
	  intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	  return intent;
	 }

	 /**
	  * Returns null when the file is stale, missing, unreadable, cancelled or failed; on cancel or
	  * failure the status is left as it was.
	  */
	 private Playlist loadPlaylist(String s, long l)
	 {
	  loader = new Playlist.PlaylistLoader();
	  Playlist playlist = null;
	  if (loader != null)
	  {
	   PlaylistStatus playliststatus;
	   try
	   {
	    long l1 = System.currentTimeMillis();
	    loader.load(this, s);
	    if (!loader.isCancelled() && !loader.isFailed())
	    {
	     // Age is now minus the file timestamp: with a one-day limit, a file written two days ago
	     // is 172800000 ms old and is STALE.
	     long l2 = l1 - loader.lastModified;
	     // a positive maximum age rejects files that are too old or dated in the future
	     if (l > 0L && (l2 < 0L || l2 > l))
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

	 static PlaylistStatus readStatus(ContextWrapper contextwrapper)
	 {
	  PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
	  SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences(PREFS_NAME, 0);
	  // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
	  // constant name.
	  return sharedpreferences != null && sharedpreferences.contains(PREFS_STATUS)
	    ? PlaylistStatus.valueOf(sharedpreferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name())) : playliststatus;
	 }

	 private void putStatus(String s, PlaylistStatus playliststatus)
	 {
	  SharedPreferences sharedpreferences = getSharedPreferences(PREFS_NAME, 0);
	  if (sharedpreferences != null)
	  {
	   android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
	   if (editor != null)
	   {
	    editor.putString(s, playliststatus.name());
	    // commit writes synchronously, so readStatus sees the new value once this returns.
	    editor.commit();
	   }
	  }
	 }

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

	 private void savePlaylist(Playlist playlist, String s)
	 {
	  // A null playlist or a null or empty name falls through to ERROR_SAVING and an error
	  // broadcast.
	  if (playlist != null && s != null && !"".equals(s))
	  {
	   setStatus(PlaylistStatus.SAVING);
	   loader = new Playlist.PlaylistLoader(playlist);
	   if (loader == null)
	   {
	    return;
	   }
	   try
	   {
	    loader.save(this, s);
	    setStatus(PlaylistStatus.SAVED);
	    broadcastSaved(s);
	    return;
	   }
	   catch (IOException ioexception)
	   {
	    ioexception.printStackTrace();
	   }
	  }
	  setStatus(PlaylistStatus.ERROR_SAVING);
	  broadcastError(s, null);
	 }

	 private void broadcastSaved(String s)
	 {
	  Intent intent = new Intent();
	  intent.setAction(BROADCAST_PLAYLIST_SAVED);
	  intent.addCategory("android.intent.category.DEFAULT");
	  intent.putExtra(EXTRA_FILENAME, s);
	  broadcaster.sendBroadcast(intent);
	 }

	 private void broadcastError(String s, String s1)
	 {
	  Intent intent = new Intent();
	  intent.setAction(BROADCAST_ERROR);
	  intent.addCategory("android.intent.category.DEFAULT");
	  // The broadcast carries the current status, so callers must call setStatus before
	  // broadcastError.
	  intent.putExtra(EXTRA_STATUS, status.name());
	  if (s != null)
	  {
	   intent.putExtra(EXTRA_FILENAME, s);
	  }
	  if (s1 != null)
	  {
	   intent.putExtra(EXTRA_PLAYLIST_ID, s1);
	  }
	  broadcaster.sendBroadcast(intent);
	 }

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
	  broadcaster = LocalBroadcastManager.getInstance(this);
	 }

	 @Override
	 public void onDestroy()
	 {
	  // A save in progress is allowed to finish; only a pending or running load is cancelled here.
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
	 public int onStartCommand(Intent intent, int i, int j)
	 {
	  // Cancel acts here on the main thread because onHandleIntent would see it only after the
	  // queued work ends; the intent still reaches onHandleIntent afterwards.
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
	  return super.onStartCommand(intent, i, j);
	 }

	 @Override
	 protected void onHandleIntent(Intent intent)
	 {
	  if (intent == null)
	  {
	   return;
	  }
	  String s = intent.getAction();
	  if (ACTION_LOAD.equals(s))
	  {
	   setStatus(PlaylistStatus.LOADING);
	   String s4 = intent.getStringExtra(EXTRA_FILENAME);
	   // A missing extra defaults to one day (86400000 ms).
	   long l = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
	   if (s4 == null || "".equals(s4))
	   {
	    setStatus(PlaylistStatus.ERROR_LOADING);
	    broadcastError(s4, null);
	    return;
	   }
	   Playlist playlist = loadPlaylist(s4, l);
	   // Cancellation is checked after loading, so a cancelled run reports CANCELLED_LOADING even
	   // if a playlist was built.
	   if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
	   {
	    setStatus(PlaylistStatus.CANCELLED_LOADING);
	    broadcastError(s4, null);
	    return;
	   }
	   if (playlist != null)
	   {
	    if (playlist != null)
	    {
	     Intent intent3 = new Intent();
	     intent3.setAction(BROADCAST_PLAYLIST_LOADED);
	     intent3.addCategory("android.intent.category.DEFAULT");
	     // currentPlaylist is set before the broadcast so receivers calling getCurrentPlaylist see
	     // the new playlist.
	     currentPlaylist = playlist;
	     intent3.putExtra(EXTRA_FILENAME, s4);
	     intent3.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	     broadcaster.sendBroadcast(intent3);
	    }
	    return;
	   }
	   Intent intent2 = new Intent();
	   intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	   intent2.addCategory("android.intent.category.DEFAULT");
	   // The status tells receivers why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING, or
	   // LOADING when the loader was cancelled or failed.
	   intent2.putExtra(EXTRA_STATUS, status.name());
	   intent2.putExtra(EXTRA_FILENAME, s4);
	   broadcaster.sendBroadcast(intent2);
	   return;
	  }
	  if (ACTION_EXPAND.equals(s))
	  {
	   setStatus(PlaylistStatus.EXPANDING);
	   Playlist playlist1 = currentPlaylist;
	   if (playlist1 == null)
	   {
	    setStatus(PlaylistStatus.ERROR_EXPANDING);
	    broadcastError(null, null);
	    return;
	   }
	   String s1 = playlist1.id;
	   boolean flag = false;
	   int i = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	   int j = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	   int k = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	   int i1 = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	   String s2 = intent.getStringExtra(EXTRA_FILENAME);
	   // A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
	   if (!"".equals(s2) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
	   {
	    flag = true;
	   }
	   Playlist playlist2;
	   if (cancelled)
	   {
	    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    broadcastError(null, playlist1.id);
	    return;
	   } else if (playlist1 != null)
	   {
	    Resources resources = getResources();
	    if (resources != null)
	    {
	     expander = new Playlist.PlaylistExpander(playlist1.id, playlist1.title);
	     if (expander != null)
	     {
	      // All four array ids must be supplied; an absent extra gives 0, which is not a valid
	      // resource id.
	      String as[] = resources.getStringArray(i);
	      String as1[] = resources.getStringArray(j);
	      String as2[] = resources.getStringArray(k);
	      String as3[] = resources.getStringArray(i1);
	      Playlist.PlaylistExpander playlistexpander = expander;
	      playlistexpander.fitWidth = playlist1.fitWidth;
	      playlistexpander.scaleType = playlist1.scaleType;
	      playlistexpander.fitHeight = playlist1.fitHeight;
	      playlistexpander.quality = playlist1.quality;
	      playlist2 = playlistexpander.expand(as, as1, as2, as3).build();
	     } else
	     {
	      playlist2 = null;
	     }
	    } else
	    {
	     playlist2 = null;
	    }
	   } else
	   {
	    playlist2 = null;
	   }
	   if (expander != null && expander.isCancelled())
	   {
	    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    broadcastError(null, s1);
	    return;
	   }
	   if (playlist2 != null)
	   {
	    setStatus(PlaylistStatus.EXPANDED);
	    AudioService.onPlaylistExpanded(playlist2);
	    if (playlist2 != null)
	    {
	     Intent intent1 = new Intent();
	     intent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
	     intent1.addCategory("android.intent.category.DEFAULT");
	     // The expanded playlist replaces the current one before receivers are told.
	     currentPlaylist = playlist2;
	     intent1.putExtra(EXTRA_PLAYLIST_ID, playlist2.id);
	     broadcaster.sendBroadcast(intent1);
	    }
	    if (flag)
	    {
	     // The save runs within this intent, so the status goes EXPANDED, then SAVING, then SAVED
	     // or ERROR_SAVING.
	     savePlaylist(playlist2, s2);
	     return;
	    }
	   } else
	   {
	    setStatus(PlaylistStatus.ERROR_EXPANDING);
	    broadcastError(null, s1);
	   }
	   return;
	  }
	  if (ACTION_SAVE.equals(s))
	  {
	   setStatus(PlaylistStatus.SAVING);
	   String s3 = intent.getStringExtra(EXTRA_FILENAME);
	   savePlaylist(currentPlaylist, s3);
	   return;
	  }
	  // onStartCommand has already acted on cancel intents, so nothing is left to do when they
	  // arrive here.
	  ACTION_CANCEL.equals(s);
	 }
}
