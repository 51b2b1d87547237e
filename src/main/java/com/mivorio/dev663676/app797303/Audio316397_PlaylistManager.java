/*
 * An IntentService that loads, expands and saves playlists on its worker thread, records a status
 * in SharedPreferences and reports each outcome through local broadcasts. onHandleIntent picks the
 * work from the intent action: load reads a file through a Playlist.PlaylistLoader and checks the
 * file's age, expand builds a fuller playlist from string-array resources with a
 * Playlist.PlaylistExpander, and save writes the static current playlist. The static
 * currentPlaylist carries results between requests and to other code. Cancellation arrives in
 * onStartCommand on the main thread, so it sets volatile fields that the worker thread checks
 * after its work.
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

public class Audio316397_PlaylistManager extends IntentService {
	/**
	 * Actions and broadcasts use this prefix, while the public extras use EXTRA_PREFIX, which
	 * lacks the Audio316397 segment.
	 */
	private static final String PREFIX = "com.mivorio.dev663676.app797303.Audio316397.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev663676.app797303.PlaylistManager.";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * Preferences file that holds the single STATUS key, so components outside the service can
	 * read progress through readStatus.
	 */
	private static final String SHARED_PREFS_NAME = "com.mivorio.dev663676.app797303.Audio316397.PlaylistManager";
	private static final String STATUS = "STATUS";
	/**
	 * Static, so it is shared by every instance of the service and outlives onDestroy for as long
	 * as the process lives.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
	 * hence volatile; nothing in this class clears it.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio316397_PlaylistManager() {
		super("Audio316397_PlaylistManager");
	}
	
	/**
	 * A max age of 0 makes loadPlaylist skip the age check; without the extra, onHandleIntent
	 * would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio316397_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the loader is cancelled or failed, the file is stale or missing, or
	 * reading fails, setting status for each case except cancelled or failed, which leaves the
	 * earlier LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		long now;
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so age is measured from the start of the request.
				now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					return playlist;
				}
				else {
					long age = (now - loader.lastModified);
					// Example: maxAgeMillis 86400000 and a file modified two hours earlier gives
					// age 7200000, which is parsed as FRESH; a modification time after now gives a
					// negative age, which counts as STALE unless maxAgeMillis is 0 or less.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = loader.parse(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent sends its
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads only the persisted value, so it answers even while the service is not running; valueOf
	 * throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getPrefix() {
		return PREFIX;		
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null or empty filename or a null playlist is reported as ERROR_SAVING without touching the
	 * loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if( playlist == null ||
			filename == null ||
			"".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, and the SAVING status set above keeps onDestroy from
			// cancelling this loader.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Keeps the field, used in broadcasts, and the persisted copy, used by the static readers, in
	 * step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS, status);
	}
	
	private void broadcastSaved(String filename) {
		// Broadcast that we've saved the playlist
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void putStatus(String fieldName, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if( ed !=  null) {
				ed.putString(fieldName, status.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// the broadcast that follows.
				ed.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers must call setStatus first for receivers to see
	 * the reason.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent;
		// Broadcast the failure together with the current status
		intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method depends on this being set before onHandleIntent runs.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled, while a running or pending load is.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
					.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillis = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// If we were cancelled or already loading a new
					// playlist then we don't want to set the current
					// one and send out a broadcast saying it is.
					if (!cancelled &&
						(loader == null || !loader.isCancelled()) &&
						(expander == null || !expander.isCancelled())) {
						// Broadcast that we've either loaded the playlist
						// or not
						Intent broadcastIntent = null; 
						// A null playlist covers stale, missing and unreadable files alike; the
						// status extra below tells receivers which.
						if (playlist != null) {
							// If we have a playlist send out a broadcast 
							if (playlist != null) {
								broadcastIntent = new Intent();
								broadcastIntent.setAction(
									BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(
									Intent.CATEGORY_DEFAULT);
								// Set this to be the current playlist
								// so that it can be accessed by any 
								// pending subsequently started 
								// AudioService
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
									broadcaster.sendBroadcast(broadcastIntent);
							}
						}
						else {
							// No playlist to send out a broadcast with
							broadcastIntent = new Intent();
							broadcastIntent.setAction(
								BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(
								Intent.CATEGORY_DEFAULT);
							// For example STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if
							// the loader failed.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// We were cancelled during playlist loading.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Reads the shared playlist once, so later changes to currentPlaylist don't affect
				// this expansion.
				final Playlist compactPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (compactPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					final String compactPlaylistId = compactPlaylist.id;
					// A missing id extra defaults to 0, which is not a valid resource id, so
					// callers must supply all four ids for getStringArray below to succeed.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, in which case savePlaylist reports
					// ERROR_SAVING.
					final boolean saveExpandedPlaylist = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Checked before reading resources so a cancel already received skips the
					// expansion.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, compactPlaylistId);
						return;
					} else {
						if (compactPlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(
									compactPlaylist.id,
									compactPlaylist.title);
								if (expander != null) {
									final String[] files =
											resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions =
											resources.getStringArray(descriptionsResId);
									final String[] types =
											resources.getStringArray(typesResId);
									// Display settings are copied from the compact playlist, since
									// the expander is built from only its id and title.
									expander.fitWidth = compactPlaylist.fitWidth;
									expander.scaleType = compactPlaylist.scaleType;
									expander.fitHeight = compactPlaylist.fitHeight;
									expander.quality = compactPlaylist.quality;
									expander.ownerClassName = compactPlaylist.ownerClassName;
									expandedPlaylist = 
											expander.expand(files, titles, descriptions, types)
										.build();
								}
							}
						}
					}
					// A cancel that arrived during expand discards the result, leaving
					// currentPlaylist unchanged.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, compactPlaylistId);
					}
					else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// Notified with the expanded playlist before it replaces
							// currentPlaylist.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								// Broadcast that we've expanded the playlist
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(
									BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(
									Intent.CATEGORY_DEFAULT);
								// Set this to be the current playlist so that
								// it can be accessed by any pending subsequently
								// started AudioService
								setCurrentPlaylist(expandedPlaylist);
								// Unlike the loaded broadcast, this one carries no filename.
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
							// Saves the expanded playlist directly rather than reading
							// currentPlaylist again.
							if (saveExpandedPlaylist) {
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, compactPlaylistId);
						}
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// currentPlaylist may be null here, which savePlaylist reports as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				final String filename = intent
					.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while
		// onHandleIntent is still busy with earlier work.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Do any cancellation specific actions required to stop
				// the work already in progress
				cancelled = true;
				if (loader != null) {
					// The loader is marked cancelled by setting its state directly, while the
					// expander uses cancel().
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping leads to onDestroy, which repeats the cancellation for any loader or
				// expander still pending or running.
				stopSelf();
			}
		}
		// The base call queues the intent for onHandleIntent, which does nothing for
		// ACTION_CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
