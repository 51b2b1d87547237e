/*
 * Loads, expands and saves a playlist on a background worker, one request at a time, and reports
 * each outcome through local broadcasts. onHandleIntent chooses the path by intent action. Load
 * reads and parses a file through PlaylistLoader. Expand builds a new playlist from string-array
 * resources with PlaylistExpander, starting from the current playlist. Save writes the current
 * playlist through PlaylistLoader. Every step records a PlaylistStatus in a volatile field and in
 * shared preferences, so the static helpers can report progress without a service instance, and
 * the static current playlist is replaced by successful loads and expansions and read by expand
 * and save.
 */
package com.mivorio.dev663676.app797303;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev663676.app797303.Playlist.PlaylistExpander;
import com.mivorio.dev663676.app797303.Playlist.PlaylistLoader;
import com.mivorio.dev663676.app797303.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio316396_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names are built from getPrefix(), while the EXTRA keys below use their
	 * own literal prefix, so changing getPrefix() renames only the actions and broadcasts.
	 */
	public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	public static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.mivorio.dev663676.app797303.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev663676.app797303.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev663676.app797303.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev663676.app797303.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev663676.app797303.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev663676.app797303.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev663676.app797303.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev663676.app797303.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Holds mLoadStatus.name() in not-loaded and error broadcasts, so receivers get the status
	 * value that was current when the broadcast was sent.
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev663676.app797303.PlaylistManager.extra.STATUS";

	private static final String SHARED_PREFS_NAME = "com.mivorio.dev663676.app797303.Audio316396.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Static, so it is shared by every instance and outlives the service; expand and save read it,
	 * and a null value makes them end in ERROR_EXPANDING or ERROR_SAVING.
	 */
	private static Playlist mCurrentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistLoader theLoader;
	private volatile PlaylistExpander theExpander;
	private volatile PlaylistStatus mLoadStatus = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request; nothing here clears it, so later load or expand requests
	 * handled by the same instance end as cancelled.
	 */
	private volatile boolean mCancelled;
	private LocalBroadcastManager mBroadcastManager;

	public Audio316396_PlaylistManager() {
		super("Audio316396_PlaylistManager");
	}

	/**
	 * Passes a max age of 0, which turns off the staleness check in loadPlaylist; an intent
	 * without this extra instead gets 86400000 ms, one day.
	 */
	static Intent buildLoadIntent(final Context context, final String theFilename) {
		Intent intent = new Intent(Audio316396_PlaylistManager.ACTION_LOAD, null, context, Audio316396_PlaylistManager.class);
		intent.putExtra(Audio316396_PlaylistManager.EXTRA_FILENAME, theFilename);
		intent.putExtra(Audio316396_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the parsed playlist only when loading was not cancelled or failed and the file is
	 * young enough; otherwise returns null after setting STALE, NOT_FOUND or ERROR_LOADING, or
	 * leaves LOADING in place when the loader failed without throwing.
	 */
	private Playlist loadPlaylist(final String theFilename, long theMaxAgeMilliSecs) {
		Playlist thePlaylist = null;
		theLoader = new PlaylistLoader();
		if (theLoader != null) {
			try {
				// The time is taken before loading, so the time spent loading does not count
				// toward the file's age.
				long theCurrentTime = System.currentTimeMillis();
				theLoader.load(this, theFilename);
				if (!theLoader.isCancelled() && !theLoader.isFailed()) {
					long theDeltaTime = theCurrentTime - theLoader.lastModified;
					// Example: with a max age of 86400000 and a file last modified 90000000 ms
					// before the load began, the delta exceeds the limit and the result is STALE;
					// a negative delta (a future timestamp) is also stale.
					if (theMaxAgeMilliSecs > 0L && (theDeltaTime < 0L || theDeltaTime > theMaxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						thePlaylist = theLoader.parse(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent checks for cancellation, so
						// it can receive a playlist that is then reported as cancelled and never
						// becomes current.
						AudioService.onPlaylistLoaded(thePlaylist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return thePlaylist;
	}

	/**
	 * commit() finishes writing before it returns, so the stored status is up to date before any
	 * broadcast that follows.
	 */
	private void setStatus(final PlaylistStatus theLoadStatus) {
		mLoadStatus = theLoadStatus;
		saveStatus(PREF_STATUS, theLoadStatus);
	}

	/**
	 * Returns UNKNOWN when no status has been stored; valueOf accepts the stored string because
	 * saveStatus writes only enum names.
	 */
	static PlaylistStatus readStatus(ContextWrapper theContext) {
		PlaylistStatus theLoadStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences thePrefs = theContext.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (thePrefs != null && thePrefs.contains(PREF_STATUS)) {
			theLoadStatus = PlaylistStatus.valueOf(thePrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return theLoadStatus;
	}

	static Playlist getCurrentPlaylist() {
		return mCurrentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist theCurrentPlaylist) {
		Audio316396_PlaylistManager.mCurrentPlaylist = theCurrentPlaylist;
	}

	public static String getPrefix() {
		return "com.mivorio.dev663676.app797303.Audio316396.PlaylistManager.";
	}

	static boolean isExpanding(final ContextWrapper theContext) {
		return readStatus(theContext) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, because an expansion can end
	 * with a save.
	 */
	static boolean isLoading(final ContextWrapper theContext) {
		PlaylistStatus thePlaylistStatus = readStatus(theContext);
		return thePlaylistStatus == PlaylistStatus.LOADING || thePlaylistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper theContext) {
		PlaylistStatus thePlaylistStatus = readStatus(theContext);
		return thePlaylistStatus == PlaylistStatus.SAVING || thePlaylistStatus == PlaylistStatus.EXPANDING;
	}

	private void saveStatus(final String theName, final PlaylistStatus thePlaylistStatus) {
		SharedPreferences thePrefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (thePrefs != null) {
			SharedPreferences.Editor theEditor = thePrefs.edit();
			if (theEditor != null) {
				theEditor.putString(theName, thePlaylistStatus.name());
				theEditor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Get a handle to the LocalBroadcastManager.
		mBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is the one created by savePlaylist and is not marked cancelled;
		// otherwise a pending or running loader is set to CANCELLED.
		if (mLoadStatus != PlaylistStatus.SAVING) {
			if (theLoader != null && (theLoader.isPending() || theLoader.isRunning())) {
				theLoader.state = LoaderState.CANCELLED;
			}
		}
		if (theExpander != null && (theExpander.isPending() || theExpander.isRunning())) {
			theExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent theIntent) {
		if (theIntent != null) {
			final String theAction = theIntent.getAction();
			if (ACTION_LOAD.equals(theAction)) {
				// LOADING is stored before the filename is checked, so isLoading reports true for
				// the whole request.
				setStatus(PlaylistStatus.LOADING);
				final String theFilename = theIntent.getStringExtra(EXTRA_FILENAME);
				long theMillisecs = theIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (theFilename != null && !"".equals(theFilename)) {
					Playlist thePlaylist = loadPlaylist(theFilename, theMillisecs);
					// A cancel from the service flag, the loader or the expander takes priority
					// over a parsed playlist; in that case the current playlist is not replaced
					// and CANCELLED_LOADING is reported.
					if (!mCancelled && (theLoader == null || !theLoader.isCancelled()) && (theExpander == null || !theExpander.isCancelled())) {
						if (thePlaylist != null) {
							if (thePlaylist != null) {
								Intent theBroadcastIntent = new Intent();
								theBroadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								theBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(thePlaylist);
								theBroadcastIntent.putExtra(EXTRA_FILENAME, theFilename);
								theBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, thePlaylist.id);
								mBroadcastManager.sendBroadcast(theBroadcastIntent);
							}
						} else {
							// The status extra tells why nothing loaded, for example "STALE" for
							// an old file or "NOT_FOUND" for a missing one.
							Intent theBroadcastIntent = new Intent();
							theBroadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							theBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							theBroadcastIntent.putExtra(EXTRA_STATUS, mLoadStatus.name());
							theBroadcastIntent.putExtra(EXTRA_FILENAME, theFilename);
							mBroadcastManager.sendBroadcast(theBroadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(theFilename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(theFilename, null);
				}
			} else if (ACTION_EXPAND.equals(theAction)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist theSourcePlaylist = getCurrentPlaylist();
				if (theSourcePlaylist != null) {
					// The id is captured before expanding so the cancelled broadcast can still
					// name the source playlist.
					String thePlaylistId = theSourcePlaylist.id;
					Playlist theNewPlaylist = null;
					// All four array ids must be supplied; the default 0 is not a valid resource
					// id, so getStringArray would throw for it.
					int theFilesResId = theIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int theTitlesResId = theIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int theDescriptionsResId = theIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int theTrackTypesResId = theIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String theFilename = theIntent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test; savePlaylist then rejects it
					// and reports ERROR_SAVING.
					boolean theShouldSave = !"".equals(theFilename) && theIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (mCancelled) {
						theNewPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, theSourcePlaylist.id);
						return;
					} else if (theSourcePlaylist != null) {
						Resources theResources = getResources();
						if (theResources != null) {
							theExpander = new PlaylistExpander(theSourcePlaylist.id, theSourcePlaylist.title);
							if (theExpander != null) {
								String[] theFiles = theResources.getStringArray(theFilesResId);
								String[] theTitles = theResources.getStringArray(theTitlesResId);
								String[] theDescriptions = theResources.getStringArray(theDescriptionsResId);
								String[] theTrackTypes = theResources.getStringArray(theTrackTypesResId);
								// The source playlist's display settings are copied so the
								// expanded playlist keeps them.
								theExpander.fitWidth = theSourcePlaylist.fitWidth;
								theExpander.scaleType = theSourcePlaylist.scaleType;
								theExpander.fitHeight = theSourcePlaylist.fitHeight;
								theExpander.quality = theSourcePlaylist.quality;
								theNewPlaylist = theExpander.expand(theFiles, theTitles, theDescriptions, theTrackTypes).build();
							}
						}
					}

					if (theExpander == null || !theExpander.isCancelled()) {
						if (theNewPlaylist != null) {
							// The order matters here: EXPANDED is stored, AudioService is told,
							// the current playlist is replaced and broadcast, and only then does
							// an optional save move the status to SAVING and then SAVED or
							// ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told about the expanded playlist.
							AudioService.onPlaylistExpanded(theNewPlaylist);
							if (theNewPlaylist != null) {
								Intent theBroadcastIntent = new Intent();
								theBroadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								theBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(theNewPlaylist);
								theBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, theNewPlaylist.id);
								mBroadcastManager.sendBroadcast(theBroadcastIntent);
							}
							if (theShouldSave) {
								savePlaylist(theNewPlaylist, theFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, theSourcePlaylist.id);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, thePlaylistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error broadcast
					// carries neither a filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(theAction)) {
				// Saves the static current playlist; a null playlist or a missing filename ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist theCurrentPlaylist = getCurrentPlaylist();
				String theFilename = theIntent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(theCurrentPlaylist, theFilename);
			} else if (ACTION_CANCEL.equals(theAction)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Only a successful write returns early, after SAVED and its broadcast; a null playlist, a
	 * null or empty filename, or an IOException all fall through to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist theCurrentPlaylist, String theFilename) {

		if (theCurrentPlaylist != null && theFilename != null && !"".equals(theFilename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing theLoader here means a cancel that arrives during the save targets this
			// saving loader.
			theLoader = new PlaylistLoader(theCurrentPlaylist);
			if (theLoader == null) {
				return;
			}
			try {
				theLoader.save(this, theFilename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(theFilename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(theFilename, null);
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		final String theAction = intent != null ? intent.getAction() : null;
		if (ACTION_CANCEL.equals(theAction)) {
			mCancelled = true;
			if (theLoader != null) {
				theLoader.state = LoaderState.CANCELLED;
			}
			if (theExpander != null) {
				theExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastSaved(final String theFilename) {
		Intent theBroadcastIntent = new Intent();
		theBroadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		theBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		theBroadcastIntent.putExtra(EXTRA_FILENAME, theFilename);
		mBroadcastManager.sendBroadcast(theBroadcastIntent);
	}


	/**
	 * Always carries the current status; the filename and playlist id are added only when
	 * non-null, so receivers must allow for either extra being absent.
	 */
	private void broadcastError(final String theFilename, final String thePlaylistId) {
		Intent theBroadcastIntent = new Intent();
		theBroadcastIntent.setAction(BROADCAST_ERROR);
		theBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		theBroadcastIntent.putExtra(EXTRA_STATUS, mLoadStatus.name());

		if (theFilename != null) {
			theBroadcastIntent.putExtra(EXTRA_FILENAME, theFilename);
		}

		if (thePlaylistId != null) {
			theBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, thePlaylistId);
		}

		mBroadcastManager.sendBroadcast(theBroadcastIntent);
	}
}
