/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent dispatches by action: a load
 * reads and parses a named file, an expand builds a larger playlist from the currently loaded one
 * plus four string-array resources, and a save writes the loaded playlist to a file. The static
 * loadedPlaylist hands data between these steps; a successful load or expand sets it, and expand
 * and save read it. Each status change is written both to a field and to shared preferences, so
 * the static isLoading, isExpanding and isSaving checks can read it from other components. Cancel
 * requests are caught in onStartCommand, which flags the current loader or expander.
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

public class Audio316399_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and mark these objects
	 * cancelled while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel request and never reset in this class, so any later load or expand
	 * handled by the same service instance also ends as cancelled.
	 */
	private volatile boolean cancelled;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist outlives this service instance, which stops once its queue is empty.
	 */
	private static Playlist loadedPlaylist;

	// Action strings
	private static final String PREFIX =
		"com.mivorio.dev663676.app797303.Audio316399.PlaylistManager.";

	private static final String ACTION_LOAD =
		PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND =
		PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE =
		PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL =
		PREFIX + "action.CANCEL";

	private static final String EXTRA_FILENAME =
		"com.mivorio.dev663676.app797303.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE =
		"com.mivorio.dev663676.app797303.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID =
		"com.mivorio.dev663676.app797303.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.mivorio.dev663676.app797303.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		"com.mivorio.dev663676.app797303.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.mivorio.dev663676.app797303.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS =
		"com.mivorio.dev663676.app797303.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
		"com.mivorio.dev663676.app797303.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * 24 h × 60 min × 60 s × 1000 ms.
	 */
	static final long MILLISECS_PER_DAY = 86400000;

	private static final String BROADCAST_PREFIX =
		"com.mivorio.dev663676.app797303.Audio316399.PlaylistManager.broadcast.";

	private static final String BROADCAST_ERROR =
		BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
		BROADCAST_PREFIX + "PLAYLIST_SAVED";

	/**
	 * lastIndexOf finds the trailing dot of PREFIX, so the preference file name is the prefix with
	 * that dot removed.
	 */
	private static final String STATUS_PREF_NAME =
		PREFIX.substring(0, PREFIX.lastIndexOf('.'));
	private static final String STATUS_PREF_KEY = "STATUS";

	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio316399_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, whereas a load intent
		// without this extra gets the one-day default.
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * Returns the parsed playlist, or null when the loader was cancelled or failed, the file is
	 * stale or missing, or reading throws. In the cancelled or failed case no status is set here,
	 * so the caller's LOADING remains.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader == null)
			return playlist;

		try {
			// Taken before loading, so age is measured from the start of the request.
			long loadStarted = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.isFailed()) {
				return playlist;
			}
			// Example: start 1,000,000, lastModified 400,000 gives age 600,000 ms, which passes a
			// one-day limit; a negative age (file dated in the future) is treated as stale too.
			long ageMillis = loadStarted - loader.lastModified;
			if ((maxAgeMillis > 0)
				&& ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = loader.parse(this);

			setStatus(PlaylistStatus.FRESH);

			// AudioService is told before the caller stores the result in loadedPlaylist.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(STATUS_PREF_NAME, Context.MODE_PRIVATE);
		if (pref == null)
			return status;
		if (!pref.contains(STATUS_PREF_KEY))
			return status;
		// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
		// constant name; missing preferences or key give UNKNOWN instead.
		String statusString = pref.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name());
		status = PlaylistStatus.valueOf(statusString);
		return status;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as loading, and isSaving also counts it as saving.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	public static String getPrefix() { return PREFIX; }

	public Audio316399_PlaylistManager() {
		super("Audio316399_PlaylistManager");
	}

	/**
	 * The field feeds the status extra in broadcasts; the preference feeds readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatusPref(STATUS_PREF_KEY, status);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader doing a save is left running, so destroying the service does not cut a save
		// short; an expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending() ) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a work Intent request.
	 *
	 * @param intent The value passed to
	 *               {@link Context#startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing max-age extra defaults to one day.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, MILLISECS_PER_DAY);
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendError(filename, null);
			} else {
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked after loading and wins over the result, so even a parsed
				// playlist is dropped and reported as an error.
				if (cancelled
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled()) ){
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendError(filename, null);
				} else if (playlist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Stored before the broadcast, so receivers calling getLoadedPlaylist see the
					// new playlist.
					loadedPlaylist = playlist;
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					broadcastManager.sendBroadcast(loadedIntent);
				} else {
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
					// when the loader failed.
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist basePlaylist = loadedPlaylist;
			if (basePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendError(null, null);
				return;
			}
			// Captured so the error broadcasts below can name the base playlist.
			String basePlaylistId = basePlaylist.id;
			// All four ids must be supplied: the default 0 is not a valid resource id, and
			// getStringArray throws Resources.NotFoundException for it.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding =
				(!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendError(null, basePlaylist.id);
				return;
			} else if (basePlaylist != null) {
				Resources res = getResources();
				if (res != null) {
					expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						// Display settings are copied so the expanded playlist keeps the base
						// playlist's layout and quality.
						expander.fitWidth = basePlaylist.fitWidth;
						expander.scaleType = basePlaylist.scaleType;
						expander.fitHeight = basePlaylist.fitHeight;
						expander.quality = basePlaylist.quality;
						expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Cancellation is checked first, so a cancelled expansion reports CANCELLED_EXPANDING
			// even if a playlist was built.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendError(null, basePlaylistId);
			} else if (expandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendError(null, basePlaylistId);
			} else {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);

				Intent expandedIntent = new Intent();
				expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// Replaces the loaded playlist, so a later SAVE writes the expanded version.
				loadedPlaylist = expandedPlaylist;
				expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

				broadcastManager.sendBroadcast(expandedIntent);

				// Saving runs after the expanded broadcast, so receivers get EXPANDED before SAVED
				// or an error.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Uses whatever loadedPlaylist holds; if it is null, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// This is handled in onStartCommand()
		}
	}

	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.mivorio.dev663676.app797303.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Called on the main thread for every start before the intent is queued, so a cancel reaches
	 * running work instead of waiting behind it. The cancel intent is still queued by super, and
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action) ){
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Wraps the playlist in a new loader, stored in the loader field so cancel and onDestroy act
	 * on it, and writes the file. SAVED is set only after save returns; a null playlist, a null or
	 * empty filename, or an IOException ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null) {
			if (filename != null) {
				if (!"".equals(filename)) {
					setStatus(PlaylistStatus.SAVING);
					loader = new Playlist.PlaylistLoader(playlist);
					if (loader == null)
						return;
					try {
						loader.save(this, filename);
						saved = true;
						setStatus(PlaylistStatus.SAVED);
						sendPlaylistSaved(filename);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
		}
	}

	private void sendPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries the current status name so receivers can tell which step failed; filename and
	 * playlist id are added only when non-null.
	 */
	private void sendError(String filename, String basePlaylistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (basePlaylistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, basePlaylistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	private void putStatusPref(String key, PlaylistStatus status) {
		SharedPreferences pref = getSharedPreferences(STATUS_PREF_NAME, Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus that follows sees the new value.
				editor.commit();
			}
		}
	}
}
