/*
 * Shows a track list in a RecyclerView with a bar of transport controls, and drives playback
 * through a bound AudioService using intents for commands and local broadcasts for state. The
 * playlist is either built straight from resource arrays or, when Playlist.isExpandable says so,
 * loaded, expanded and saved by Audio316399_PlaylistManager, whose results reach
 * PlaylistManagerReceiver and replace the playlist field. AudioServiceReceiver, onServiceConnected
 * and a one-second progressUpdater keep the title, seek bar, play/pause buttons and blinking time
 * in step with the service. A per-track context menu opens a track info dialog filled by
 * background tasks, sets ringtone, notification or alarm sounds once permissions are granted,
 * shares a track and drives AudioCacheService downloads. onStart binds the service and registers
 * the receivers, and onStop saves, unbinds and unregisters them, so they exist only between those
 * two calls.
 */
package com.mivorio.dev663676.app797303;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity implements all three listener interfaces itself, and refreshPlaylistAdapter passes
 * this same instance to PlaylistAdapter as the click, track click and track menu listener.
 */
public class Audio316399 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
	/**
	 * Menu group ids that onCreateTrackMenu adds and onContextItemSelected switches on. The item
	 * id of each menu entry carries the track index, so the group picks the action and the id
	 * picks the track.
	 */
	private static final int TAG_RINGTONE = 1;
	private static final int TAG_NOTIFICATION = 2;
	private static final int TAG_ALARM = 3;
	private static final int TAG_SHARE = 4;
	private static final int TAG_TRACK_INFO = 6;

	/**
	 * These values serve both as runtime permission request codes and as the value kept in
	 * pendingPermissionRequest. setRingtoneWithPermission and onRequestPermissionsResult map each
	 * one to a RingtoneManager sound type.
	 */
	private static final int REQUEST_CODE_RINGTONE = 1;
	private static final int REQUEST_CODE_NOTIFICATION = 2;
	private static final int REQUEST_CODE_ALARM = 3;

	/**
	 * Ids of managed dialogs. Showing DIALOG_ID_GETTING_TRACK_INFO also starts the info fetch,
	 * because onPrepareDialog launches the task.
	 */
	private static final int DIALOG_ID_TRACK_INFO = 2;
	private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;
	/**
	 * The result code used for the system write-settings screen. onActivityResult watches for it
	 * so it can resume a pending sound request.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * onCreate passes 0 instead of this age when the activity is recreated while the track info
	 * dialog is showing or still being fetched.
	 */
	private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000; // 24 hours

	private static boolean sDefaultEnabled = true;
	private static MivorioActivity.ParentNavigator parentNavigator = new MivorioActivity.ParentNavigator();

	private int toolbarColor;
	/**
	 * Holds the last text passed to setTrackTitle, even when no title view exists. It is saved in
	 * instance state and compared against the no_track string to decide whether service text may
	 * replace it.
	 */
	private String statusText;
	/**
	 * Set in onServiceConnected from the binder and cleared in onDestroy. It stays set after
	 * onStop unbinds, which is why playTrack checks serviceBound separately before rebinding.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	/**
	 * When this is null, download, delete and download-then-play actions fall back to sending
	 * intents to AudioCacheService instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated by onCreateDialog for the info dialog. onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo fields hold what the info dialog shows. A fetch listener or fillTrackInfo sets
	 * them before DIALOG_ID_TRACK_INFO is shown, and they survive recreation through the instance
	 * state bundle.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. onContextItemSelected must set it before showing
	 * DIALOG_ID_GETTING_TRACK_INFO. Every completion, cancel and failure path clears it, so a
	 * non-null value restored in onCreate means a fetch was interrupted.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info task. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * isNewUrl compares a live item's URI against this value. A match skips the Shoutcast request
	 * and shows item-only info. It is saved under LastBad7Html.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource tracks need the playlist manager. It makes onStop save the playlist
	 * and onRestart reload or re-expand it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, playTrack(0) runs after the service connects or after the adapter is refreshed,
	 * and then the flag is reset.
	 */
	private boolean autoPlayPending;
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu runs, and also when the refresh item was removed. In either
	 * case showRefreshButton records the request in startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * A deferred request to expand the refresh action view. onCreateOptionsMenu replays it once
	 * the menu item exists, and it is kept in instance state across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
	 * managed by the playlist manager.
	 */
	private boolean needRefreshAction;
	/**
	 * True from the moment the info dialog is shown until its OK button or cancel clears it.
	 * onSaveInstanceState and onCreate use it to restore the dialog and its scroll position.
	 */
	boolean showingTrackInfo;
	/**
	 * Either built in onCreate, replaced by the manager's loaded playlist in
	 * PlaylistManagerReceiver, or swapped for the service's instance in onServiceConnected when
	 * both describe the same playlist.
	 */
	private Playlist playlist;
	private CacheController cacheBinding;
	/**
	 * updateSeekBar looks this up again on every call, and onStop nulls it, which stops
	 * progressUpdater from touching the bar or rescheduling.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not yet resolved. onCreate fills it from AppName, and the share fallbacks use it
	 * for the app name.
	 */
	int appNameRes = -1;

	/**
	 * -1 means nothing is pending.
	 * onActivityResult resumes the request only when both fields are set.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * Holds the context-menu item id, which is the track index, to act on after the permission
	 * answer arrives.
	 */
	private int pendingPermissionTrack = -1;

	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerMode playerType = PlayerMode.STREAM;

	/**
	 * A single Toast reused by showToast, so quick mode changes replace the text on screen instead
	 * of queuing several toasts.
	 */
	private Toast toast = null;

	/**
	 * These starting values are overwritten by applyThemeColors, which onCreate calls and
	 * onToolbarSwatchReady calls again.
	 */
	private int activeTintColor = (0xffffffff & ~0x20000000);
	private int inactiveTintColor = (0xffffffff & ~0x20000000);

	/**
	 * serviceBinding is set before bindService and serviceBound in onServiceConnected. onStart
	 * binds only when both are false, so a bind still pending is not repeated. onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Each flag gates both adding the entry in onCreateTrackMenu and acting on it in
	 * onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Toggled on each blink tick to flip the current time view's visibility.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created along with the activity on its main thread. Dialog work from task callbacks is
	 * posted here so it runs on that thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Taken from the AutoPlayTrack intent extra, with -1 meaning none. It is consumed once, by
	 * onServiceConnected or refreshPlaylistAdapter, whichever finds both a playlist and a service
	 * first.
	 */
	private int autoPlayTrack = -1;

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Answered by the shared static navigator for the "material" key.
		return parentNavigator.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio316399_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio316399_activity_title);

		// The controls come from a ViewStub. Setting the inflated id to NO_ID keeps the root id
		// defined in the controls layout, and onToolbarSwatchReady later looks up that id.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Play and pause are kept in fields because updatePlayPauseButtons switches their
		// visibility. The other buttons only need their click listener.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		// Every control button sends its clicks to onClick, which tells them apart by view id.
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameRes == -1)
		{
			appNameRes = AppName.getResourceId(this);
		}

		// True when the activity is recreated with the info dialog showing or an info fetch in
		// progress. The playlist load below then gets age 0 instead of the 24-hour limit.
		boolean gettingDuringConfigChange = false;
		if (savedInstanceState != null)
		{
			// These keys mirror the ones written in onSaveInstanceState, and both must change
			// together.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingDuringConfigChange = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
			{
				gettingDuringConfigChange = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the saved title back onto the newly created title view.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		autoPlayPending = false;

		// There are three cases. If the manager is idle and the tracks are expandable, the manager
		// loads them. If the manager is idle and they are not, the playlist is built here. If the
		// manager is busy loading, only the flags are set and the result arrives later by
		// broadcast.
		if (!Audio316399_PlaylistManager.isLoading(this))
		{
			// The playlist is not currently loading.
			// Does it need to be saved and/or expanded?
			playlistExpandable = Playlist.isExpandable(
				this,
				R.array.Audio316399_track_types,
				R.array.Audio316399_track_files);

			if (playlistExpandable)
			{
				// We need to do playlist management to load the playlist.
				needRefreshAction = true;
				// For example, a fresh launch asks for a reload only if the saved file is older
				// than 86400000 ms, while a recreation with the dialog up passes 0.
				loadPlaylistIfStale(!showingTrackInfo && !gettingDuringConfigChange ? DEFAULT_PLAYLIST_MAX_AGE_MILLISECS : 0);
			}
			else
			{
				// Build the playlist directly from the resources.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// startPlaylistExpand uses the same id string for the playlist it builds.
				expander.id = "Audio316399/playlist_5";
				// The rest of the setup goes through the expander that addTracks returns.
				final Playlist.PlaylistExpander trackExpander = expander.addTracks(
					this,
					R.array.Audio316399_track_files,
					R.array.Audio316399_track_titles,
					R.array.Audio316399_track_descriptions,
					R.array.Audio316399_track_types);
				trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				// The modes come from preferences first, through getShuffleMode and getRepeatMode.
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.ownerClassName = getClass().getName();
				playlist = trackExpander.build();

				// On this first call the adapter is created. It may also start auto-play if the
				// service has already connected.
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// The playlist is loading right now. Just restore the
			// state of the expandable flag and continue the load.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio316399_track_types,
					R.array.Audio316399_track_files);
				needRefreshAction = playlistExpandable;
			}

			// The menu does not exist yet, so showRefreshButton only sets startProgressWhenReady,
			// and onCreateOptionsMenu expands the spinner later.
			if (Audio316399_PlaylistManager.isExpanding(this))
			{
				showRefreshButton();
			}
		}

		// Let the volume keys control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Remember the screen's current rotation.
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		// The rotation is kept in displayRotation, with -1 remaining if no display is returned.
		Display display = windowManager.getDefaultDisplay();
		if (display != null) displayRotation = display.getRotation();

		// White takes the white branch of applyThemeColors, which reads the tint from the toolbar
		// theme.
		applyThemeColors(Color.WHITE);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
		// Both the OK button and cancel clear showingTrackInfo, so a later recreation does not
		// reopen a dialog the user closed.
		case DIALOG_ID_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int which)
					{
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						showingTrackInfo = false;
					}
				})
				.create();
			break;
		// An indeterminate spinner shown while an info task runs. The task itself is started in
		// onPrepareDialog, not here.
		case DIALOG_ID_GETTING_TRACK_INFO:
		{
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialogInterface)
				{
					// Cancelling removes the managed dialog so the next showDialog builds a fresh
					// one. This cleanup only runs while a task is recorded.
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
					}
				}
			});
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// onPrepareDialog runs on every showDialog, so the info dialog is refilled from the
		// trackInfo fields each time it appears.
		if (id == DIALOG_ID_TRACK_INFO)
		{
			// Each section has a heading, a line and a text view. A null or empty value hides all
			// three, and a non-empty value shows them with the text.
			if (showingTrackInfo && (trackInfoView != null))
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					// An empty or null title shows the track_has_no_title string instead.
					titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Restore the scroll position once the dialog is laid out.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_ID_GETTING_TRACK_INFO)
		{
			// A copy is kept in a final local so the anonymous listener below can use the item
			// after trackInfoItem is cleared.
			final AudioItem item = trackInfoItem;
			if (item != null)
			{
				// Live sources get Shoutcast status instead of file tags. A URI equal to
				// lastBadHtml, or a null URI, goes straight to item-only info.
				if (item.source.isLive())
				{
					if (isNewUrl(item.uri))
					{
						ShoutcastInfoTask.Listener shoutcastListener = new TrackInfoTaskListener(this, item);
						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(shoutcastListener);
						// The task is recorded first, so cancelling the progress dialog can stop
						// it.
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[] { item.uri });
						return;
					}
					showShoutcastInfo(item, ShoutcastInfo.empty());
					return;
				}
				// This listener serves both the asset and URL tasks. It clears the fetch state,
				// removes the spinner and shows the info dialog, using the item's title when the
				// tag title is null or empty.
				TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener()
				{
					@Override
					public void onTrackInfo(String title, String album, String artist, String year)
					{
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
						trackInfoTitle = (title != null) && (title.length() > 0) ? title : item.title;
						trackInfoAlbum = album;
						trackInfoArtist = artist;
						trackInfoYear = year;
						// An empty Shoutcast text hides that section in onPrepareDialog.
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_ID_TRACK_INFO);
					}
				};
				if (item.isAsset())
				{
					AssetTrackInfoTask assetTask = new AssetTrackInfoTask(infoListener);
					trackInfoTask = assetTask;
					try
					{
						String uri = item.uri;
						String folder = playlist.audioFolder;
						// Assets live under the playlist's audioFolder. For example, folder
						// "audio" and uri "a.mp3" give "audio/a.mp3", and a null or empty folder
						// leaves the uri alone.
						String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
						// openFd throws IOException when the asset cannot be opened as a file
						// descriptor, for example when the path does not exist.
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();
						// After a failure the fetch state is cleared first, and the item is handed
						// to TrackInfoFallback, which runs on the handler after this callback
						// returns.
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null)
						{
							handler.post(new TrackInfoFallback(this, item));
						}
						return;
					}
				}
				// Items that are neither live nor assets are read from their URI.
				UrlTrackInfoTask urlTask = new UrlTrackInfoTask(infoListener);
				trackInfoTask = urlTask;
				urlTask.execute(new String[] { item.uri });
				return;
			}
			// Nothing was requested. The dialog's removal is posted so it happens after the
			// prepare call, not during it.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// With sharing enabled, the share entry is always shown as an action with its own icon.
		// Otherwise it is removed from the menu.
		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item stays only for managed playlists. A spinner request made before the
		// menu existed is replayed here.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				showRefreshButton();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The submenus are checked to match the stored modes each time the menu opens.
		MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
		if (modeItem != null)
		{
			SubMenu modeMenu = modeItem.getSubMenu();
			if (modeMenu != null)
			{
				int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem modeSubItem = modeMenu.findItem(itemId);
				if (modeSubItem != null)
				{
					modeSubItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null)
			{
				int itemId = R.id.repeat_mode_off;
				// Unknown modes share the OFF branch, so the "off" entry gets checked for them.
				switch (getRepeatMode())
				{
				default:
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				}
				MenuItem repeatSubItem = repeatMenu.findItem(itemId);
				if (repeatSubItem != null)
				{
					repeatSubItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		boolean handled = true;
		switch (item.getItemId())
		{
		// The goto entry only shows a toast.
		case R.id.goto_current_track:
			Toast.makeText(this,
				R.string.no_current_track,
				Toast.LENGTH_LONG).show();
			break;
		case R.id.refresh:
			// The scroll position is saved first, because refreshPlaylistAdapter restores it once
			// the expanded playlist arrives.
			saveListPosition();
			startPlaylistExpand();
			break;
		case R.id.share:
		{
			String text = "";
			if ((audioService != null) && (audioService.isPrepared()))
			{
				String nowPlaying = audioService.getNowPlayingText();
				// The no_track placeholder is never shared as a track name.
				if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track))))
				{
					text = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if ((currentItem != null) && (currentItem.hasShareableUri()))
				{
					if (text.length() > 0) text = text + " ";
					text = text + currentItem.uri;
				}
			}
			else
			{
				if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					AudioItem currentTrack = playlist.getCurrentItem();
					text = buildNowPlayingText(currentTrack);
				}
			}
			// When nothing could be built, the share text names the app instead.
			if (text.length() == 0)
			{
				String appName = AppName.getString(this, appNameRes);
				text = getString(R.string.listening_to, appName);
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(shareIntent);
			break;
		}
		case R.id.stop:
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		// handled stays false for the mode entries, so the base class also sees the selection.
		// Repeat changes apply only when a playlist exists.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			else
			{
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			else
			{
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			else
			{
				handled = false;
			}
			break;
		default:
			handled = false;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int contextItemId = item.getItemId();

		// An id of -1 carries no track and goes to the base class.
		if (contextItemId != -1)
		{
			switch (item.getGroupId())
			{
			default:
				return super.onContextItemSelected(item);
			// Changing a system sound needs write-settings access, which is granted on the system
			// settings screen rather than through a runtime permission dialog. When it is missing,
			// the request is kept and onActivityResult resumes it.
			case TAG_RINGTONE:
				if (ringtoneMenuEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(REQUEST_CODE_RINGTONE, contextItemId);
					}
					else
					{
						// Try again after we get permission.
						requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, contextItemId);
					}
				}
				break;
			case TAG_NOTIFICATION:
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(REQUEST_CODE_NOTIFICATION, contextItemId);
					}
					else
					{
						// Try again after we get permission.
						requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION, contextItemId);
					}
				}
				break;
			case TAG_ALARM:
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(REQUEST_CODE_ALARM, contextItemId);
					}
					else
					{
						// Try again after we get permission.
						requestWriteSettingsPermission(REQUEST_CODE_ALARM, contextItemId);
					}
				}
				break;
			// Sharing formats the selected track, not the playing one, and reports a missing
			// playlist or track by toast.
			case TAG_SHARE:
			{
				if (shareMenuEnabled)
				{
					Intent shareIntent = null;
					int error = 0;
					if (playlist != null)
					{
						AudioItem currentTrack = playlist.getItem(contextItemId);
						if (currentTrack != null)
						{
							String text = buildNowPlayingText(currentTrack);
							if (text.length() == 0)
							{
								String appName = AppName.getString(this, appNameRes);
								text = getString(R.string.listening_to, appName);
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							error = R.string.error_could_not_get_selected_item;
						}
					}
					else
					{
						error = R.string.error_no_playlist;
					}
					if (error != 0)
					{
						Toast.makeText(this, error, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				break;
			}
			case TAG_TRACK_INFO:
			{
				if (playlist != null)
				{
					AudioItem currentTrack = playlist.getItem(contextItemId);
					if (currentTrack != null)
					{
						// trackInfoItem must be set before showDialog, because onPrepareDialog
						// reads it to choose and start the fetch.
						trackInfoItem = currentTrack;
						showDialog(DIALOG_ID_GETTING_TRACK_INFO);
					}
				}
				break;
			}
			case 11:
			{
				// Download the track, then play it.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(contextItemId);
					// Items that are live or cannot be downloaded are ignored.
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLive())
					{
						// Each PendingIntent gets its own code from RequestCodes.next, so the play
						// intent and the nested load intent do not match each other.
						int requestCode = RequestCodes.next();
						Playlist subPlaylist = playlist;
						String subTitle = audioItem.title;
						// The play intent carries the track index, player type 0, playlist id,
						// manager prefix, optional title and a pending intent that reloads the
						// playlist file. It is handed to the cache service to fire after the
						// download.
						Intent playIntentBuilder = new Intent("com.mivorio.dev663676.app797303.audio.action.PLAY", null, this, AudioService.class);
						playIntentBuilder.putExtra("com.mivorio.dev663676.app797303.extra.TRACK_INDEX", contextItemId);
						playIntentBuilder.putExtra("com.mivorio.dev663676.app797303.extra.PLAYER_TYPE", 0);
						if (subPlaylist != null)
						{
							playIntentBuilder.putExtra("com.mivorio.dev663676.app797303.extra.PLAYLIST_ID", subPlaylist.id);
						}
						playIntentBuilder.putExtra("com.mivorio.dev663676.app797303.extra.PLAYLIST_MANAGER_PREFIX", Audio316399_PlaylistManager.getPrefix());
						if ((subTitle != null) && (!subTitle.isEmpty()))
						{
							playIntentBuilder.putExtra("com.mivorio.dev663676.app797303.extra.TITLE", subTitle);
						}
						Intent loadIntent = Audio316399_PlaylistManager.newLoadIntent(this, "Audio316399_playlist.json");
						playIntentBuilder.putExtra(
							"com.mivorio.dev663676.app797303.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent playIntent = PendingIntent.getService(this, requestCode, playIntentBuilder, 0);
						if (playIntent != null)
						{
							// A bound cache service is called directly. Otherwise an equivalent
							// DOWNLOAD intent with the autoplay extras starts it.
							if (audioCacheService != null)
							{
								audioCacheService.downloadItem(audioItem.uri, false, true, playIntent);
							}
							else
							{
								Intent cacheIntent = new Intent("com.mivorio.dev663676.app797303.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev663676.app797303.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.mivorio.dev663676.app797303.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev663676.app797303.extra.AUTOPLAY_INTENT", playIntent);
								startService(cacheIntent);
							}
						}
						else
						{
							Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12:
			{
				// Download the track.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(contextItemId);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLive())
					{
						// Same as the previous case, but with AUTOPLAY false and no play intent.
						if (audioCacheService == null)
						{
							Intent cacheIntent = new Intent("com.mivorio.dev663676.app797303.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev663676.app797303.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.mivorio.dev663676.app797303.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
						else
						{
							audioCacheService.download(audioItem.uri);
						}
					}
				}
				break;
			}
			case 13:
			{
				// Cancel the download.
				if ((playlist != null) && (audioCacheService != null))
				{
					AudioItem audioItem = playlist.getItem(contextItemId);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			// Both groups play the track the same way through playTrack.
			case 14:
			case 15:
				playTrack(contextItemId);
				break;
			case 16:
			{
				// Pause and stop apply only when the service is playing this playlist and the
				// chosen track is its current one. Auto-advance is turned off first.
				if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextItemId))
				{
					audioService.retryCount = 0;
					audioService.setAutoAdvance(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case 17:
			{
				if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextItemId))
				{
					audioService.retryCount = 0;
					audioService.setAutoAdvance(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case 18:
			{
				if ((audioService != null) && (playlist != null))
				{
					// On the current track the service seeks to 0 and the cached progress is
					// cleared. On any other track only the cached progress is cleared, which needs
					// a bound cache service. The list is redrawn only when one of these happened.
					boolean needRefresh = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextItemId))
					{
						audioService.retryCount = 0;
						audioService.setAutoAdvance(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getItemUri(contextItemId), 0);
						}
						needRefresh = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getItemUri(contextItemId), 0);
						needRefresh = true;
					}
					if (needRefresh)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19:
			{
				// Delete the downloaded file.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(contextItemId);
					if (audioItem != null)
					{
						// Without a bound cache service the delete goes through a DELETE intent
						// carrying the same URI.
						if (audioCacheService == null)
						{
							Intent cacheIntent = new Intent("com.mivorio.dev663676.app797303.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev663676.app797303.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
						}
						else
						{
							audioCacheService.deleteItem(audioItem.uri);
						}
					}
				}
				break;
			}
			}
			// Every group handled here returns true, even when a guard skipped the action.
			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreateTrackMenu(ContextMenu menu, int contentViewId)
	{
		// Invalid indexes add no entries. Each entry's item id is the track index, so
		// onContextItemSelected can find the track again.
		if ((playlist != null) && playlist.isValidIndex(contentViewId))
		{
			AudioItem currentTrack = playlist.getItem(contentViewId);
			if (currentTrack != null)
			{
				String title = currentTrack.title;
				menu.setHeaderTitle(title);
				menu.add(TAG_TRACK_INFO, contentViewId, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs phone hardware, while the notification and alarm
			// entries do not.
			if (ringtoneMenuEnabled && hasPhoneHardware())
			{
				menu.add(TAG_RINGTONE, contentViewId, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled)
			{
				menu.add(TAG_NOTIFICATION, contentViewId, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled)
			{
				menu.add(TAG_ALARM, contentViewId, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled)
			{
				menu.add(TAG_SHARE, contentViewId, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onTrackClicked(int contentViewId)
	{
		// Negative positions, such as a row with no valid index, are ignored.
		if (contentViewId < 0)
		{
			return;
		}
		playTrack(contentViewId);
	}

	private void playTrack(int contentViewId)
	{
		if (playlist != null)
		{
			// The index is set on the local playlist even when the service is missing, so the list
			// still marks the track.
			playlist.setCurrentIndex(contentViewId);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// Playback starts only when the adapter returns an item for the index and the service
		// reference exists.
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(contentViewId) : null;
		if ((item != null) && (audioService != null))
		{
			// The service receives the activity's playlist before the play intent, so the index in
			// TRACK_INDEX refers to that list.
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoAdvance(false);

			final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev663676.app797303.extra.TRACK_INDEX", contentViewId);
			startService(playIntent);

			// Clearing the cached view makes the next setTrackTitle look it up again.
			trackTitleView = null;
			// After onStop the reference remains but the binding is gone, so the play intent also
			// rebinds. onServiceConnected then refreshes the controls.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(playIntent, audioServiceConnection, android.content.Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	/**
	 * For example, title "T", artist "A" and year "Y" with no album give "T (A, Y)", followed by a
	 * space and the URI when it is shareable. Without a title, only the URI is used. The result is
	 * always wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem currentTrack)
	{
		String metaData = "";
		if (currentTrack != null)
		{
			final String title = currentTrack.title;
			if ((title != null) && (title.length() > 0))
			{
				metaData = title;
				final String metaArtist = currentTrack.artist;
				final String metaAlbum = currentTrack.album;
				final String metaYear = currentTrack.year;
				final boolean hasArtist = (metaArtist != null) && (metaArtist.length() > 0);
				final boolean hasAlbum = (metaAlbum != null) && (metaAlbum.length() > 0);
				final boolean hasYear = (metaYear != null) && (metaYear.length() > 0);
				if (hasArtist || hasAlbum || hasYear)
				{
					metaData = metaData + " (";
					if (hasArtist)
					{
						metaData = metaData + metaArtist;
						if (hasAlbum)
						{
							metaData = metaData + ", " + metaAlbum;
						}
						if (hasYear)
						{
							metaData = metaData + ", " + metaYear;
						}
					}
					else if (hasAlbum)
					{
						metaData = metaData + metaAlbum;
						if (hasYear)
						{
							metaData = metaData + ", " + metaYear;
						}
					}
					else if (hasYear)
					{
						metaData = metaData + metaYear;
					}
					metaData = metaData + ")";
				}
				if (currentTrack.hasShareableUri())
				{
					if (metaData.length() > 0) metaData = metaData + " ";
					metaData = metaData + currentTrack.uri;
				}
			}
			else
			{
				final String streamTitle = currentTrack.uri;
				if ((streamTitle != null) && (streamTitle.length() > 0))
				{
					metaData = currentTrack.uri;
				}
			}
		}
		return getString(R.string.listening_to, metaData);
	}

	private void setRingtoneWithPermission(int requestId, int contentViewId)
	{
		// The pending request is recorded before any dialog, because the permission callbacks and
		// onActivityResult resume from these fields.
		pendingPermissionRequest = requestId;
		pendingPermissionTrack = contentViewId;

		// Writing the copied sound file needs external storage permission. If the user declined
		// before, a rationale dialog comes first.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// If the user has previously turned down the permission, show a dialog before
			// requesting it again. If not, just request it.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show the dialog.
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						// The pending request code is reused as the permission request code, so
						// onRequestPermissionsResult can map it back to a sound type.
						case DialogInterface.BUTTON_POSITIVE:
							// Ask the system for the permission.
							ActivityCompat.requestPermissions(
								Audio316399.this,
								new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
								pendingPermissionRequest);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Forget the pending request.
							pendingPermissionRequest = -1;
							pendingPermissionTrack = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				};
				final int messageId = R.string.file_save_permission_request;
				String message = getString(messageId);
				showConfirmDialog(
					message,
					clickListener,
					cancelListener);
			}
			else
			{
				// Request the permission.
				ActivityCompat.requestPermissions(
					this,
					new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestId);
			}
		}
		else
		{
			// With the permission held, the sound is set at once and the pending fields are
			// cleared. An unknown request id sets nothing.
			switch (requestId)
			{
			case REQUEST_CODE_RINGTONE:
				setSystemSound(contentViewId, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_CODE_NOTIFICATION:
				setSystemSound(contentViewId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_CODE_ALARM:
				setSystemSound(contentViewId, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Both buttons use the same listener, which tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private boolean canWriteSettings()
	{
		// Before Android M there is no write-settings grant, so this returns true there.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
			Settings.System.canWrite(this);
	}

	private boolean hasPhoneHardware()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as phone hardware, so the ringtone entry stays
		// available in that case.
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void requestWriteSettingsPermission(int requestId, int contentViewId)
	{
		pendingPermissionRequest = requestId;
		pendingPermissionTrack = contentViewId;

		// Show the dialog.
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					// This call starts the Write Settings permission screen.
					Intent intent = new Intent(
						android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS,
						Uri.parse("package:com.mivorio.dev663676.app797303"));
					startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					// Forget the pending request.
					pendingPermissionRequest = -1;
					pendingPermissionTrack = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		};
		final int messageId = R.string.write_settings_permission_request;
		String message = getString(messageId);
		showConfirmDialog(
			message,
			clickListener,
			cancelListener);
	}

	private void setSystemSound(int contentViewId, int ringtoneType)
	{
		// Setting a system sound needs mounted external storage.
		if ((!isExternalStorageMounted()))
		{
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
		else
		{
			AudioItem currentTrack = null;
			int error = 0;
			if (playlist != null)
			{
				if (playlist.isValidIndex(contentViewId))
				{
					currentTrack = playlist.getItem(contentViewId);
				}
				if (currentTrack != null)
				{
					// Live streams cannot become system sounds, and a ringtone also needs phone
					// hardware. Notification and alarm sounds do not.
					if (currentTrack.source.isLive())
					{
						// Can't mess with live HTTP streams.
						String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else if ((hasPhoneHardware()) || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
					{
						// Let the service copy the file and set the sound.
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.mivorio.dev663676.app797303.SetRingtoneService.AUDIO_ITEM", currentTrack);
						setRingtoneIntent.putExtra("com.mivorio.dev663676.app797303.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
						setRingtoneIntent.putExtra("com.mivorio.dev663676.app797303.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(setRingtoneIntent);
					}
					else
					{
						// This device has no phone capabilities and we tried to set a ringtone.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					error = R.string.error_could_not_get_selected_item;
				}
			}
			else
			{
				error = R.string.error_no_playlist;
			}
			if (error != 0)
			{
				Toast.makeText(this, error, Toast.LENGTH_LONG).show();
			}
		}
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		int nameId = 0;
		switch (ringtoneType)
		{
		default:
			// Only the three RingtoneManager types are accepted. Any other value throws.
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		case RingtoneManager.TYPE_RINGTONE:
			nameId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			nameId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			nameId = R.string.alarm_sound;
			break;
		}
		return getString(nameId);
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case REQUEST_CODE_RINGTONE:
			// An empty result array, as when the request is interrupted, counts as a denial.
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setSystemSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_CODE_NOTIFICATION:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setSystemSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_CODE_ALARM:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setSystemSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending request is cleared after every result, including codes handed to the base
		// class.
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION)
		{
			// The settings screen reports no result of its own, so the grant is checked again. The
			// request resumes only when both pending fields are set, and it may then go on to ask
			// for storage permission.
			if (canWriteSettings())
			{
				if ((pendingPermissionRequest != -1) && (pendingPermissionTrack != -1))
				{
					setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionTrack);
				}
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onDestroy()
	{
		// The running info task is cancelled so its listener does not act on a destroyed activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The list position is saved at every pause so the next refreshPlaylistAdapter can restore
		// it.
		saveListPosition();
		configChanging = false;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only managed playlists are refreshed on return. An EXPANDED status re-expands, SAVED
		// reloads if the file is older than 24 hours, and other statuses do nothing.
		if (playlistExpandable)
		{
			AdLoader.reset();
			PlaylistStatus status = Audio316399_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				startPlaylistExpand();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylistIfStale(DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);

		// Save data used by track info dialog.
		if (trackInfoItem != null)
		{
			bundle.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing. Otherwise the
		// stored value is not written.
		if (showingTrackInfo && (trackInfoView != null))
		{
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);

		// Save data used for playlist management.
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save data used for status text.
		bundle.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration change in progress. onPause clears the flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerMode(this);

		// Bind to the playback service if we need to.
		if ((!serviceBound) && (!serviceBinding))
		{
			serviceBinding = true;

			final Intent startIntent = new Intent("com.mivorio.dev663676.app797303.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev663676.app797303.extra.PLAYER_TYPE", 0);
			bindService(
				startIntent,
				audioServiceConnection,
				android.content.Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered only when the field is null. onStop nulls them after
		// unregistering, so each start and stop pair registers each receiver once.
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev663676.app797303.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev663676.app797303.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev663676.app797303.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev663676.app797303.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev663676.app797303.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev663676.app797303.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev663676.app797303.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev663676.app797303.Audio316399.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev663676.app797303.Audio316399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev663676.app797303.Audio316399.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev663676.app797303.Audio316399.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev663676.app797303.Audio316399.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Until the service connects, this shows the idle state: disabled bar, 0:00 and the
		// no_track title.
		updateSeekBar();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Save the playlist if we need to.
		if (playlistExpandable && !Audio316399_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Dropping the views stops progressUpdater, and the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshButton();
	}

	@Override
	protected void onUserLeaveHint()
	{

	}

	@Override
	protected void onToolbarSwatchReady(int toolbarBg, int toolbarText)
	{
		// A white background is ignored, leaving the controls' background as it was. The text
		// colour always goes to applyThemeColors.
		if (toolbarBg != Color.WHITE)
		{
			toolbarColor = toolbarBg;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(toolbarText);
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}

		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Play resumes at the playlist's current index, or 0 when there is no playlist.
				intent.putExtra("com.mivorio.dev663676.app797303.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev663676.app797303.extra.PLAYER_TYPE", 0);
				startService(intent);
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// When the service is playing this playlist, the command goes to it. Otherwise only
			// the local index moves and the list is redrawn.
			if (isPlayingCurrentPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each
			// step.
			Playlist.RepeatMode currentMode = getRepeatMode();
			switch (currentMode)
			{
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	private void savePlaylist()
	{
		// Start the playlist saving service and save the current playlist objects.
		Intent intent = new Intent(
			"com.mivorio.dev663676.app797303.Audio316399.PlaylistManager.action.SAVE",
			null,
			this,
			Audio316399_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev663676.app797303.PlaylistManager.extra.FILENAME", "Audio316399_playlist.json");
		// Only the file name travels in the intent. The playlist object itself is handed over
		// through the manager's static setLoadedPlaylist.
		Audio316399_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private void loadPlaylistIfStale(long maxAgeMillisecs)
	{
		Intent intent = new Intent(
			"com.mivorio.dev663676.app797303.Audio316399.PlaylistManager.action.LOAD",
			null,
			this,
			Audio316399_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev663676.app797303.PlaylistManager.extra.FILENAME", "Audio316399_playlist.json");
		// The manager decides from this age whether to reload. Its result arrives as
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		intent.putExtra("com.mivorio.dev663676.app797303.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	private void applyThemeColors(int toolbarTextColor)
	{
		// White means no swatch colour is available, so the text colour is taken from the toolbar
		// theme. Any other value is used as it is.
		if (toolbarTextColor == Color.WHITE)
		{
			int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
			{
				activeTintColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarThemeId));
			}
		}
		else
		{
			activeTintColor = toolbarTextColor;
		}
		inactiveTintColor = activeTintColor;

		// The inactive tint is derived from the theme and the active tint. It stays equal to the
		// active tint when there is no toolbar theme.
		int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0)
		{
			inactiveTintColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, toolbarThemeId), activeTintColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(
				activeTintColor,
				PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(
				activeTintColor,
				PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
		{
			trackTitleView.setTextColor(activeTintColor);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
		{
			currentTimeView.setTextColor(activeTintColor);
		}

		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setColorFilter(
				activeTintColor,
				PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setColorFilter(
				activeTintColor,
				PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start out inactive. updateShuffleIcon and updateRepeatIcon switch
		// them to the active tint when their mode is on.
		ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setColorFilter(
				inactiveTintColor,
				PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setColorFilter(
				inactiveTintColor,
				PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
		if (totalTimeTextView != null)
		{
			totalTimeTextView.setTextColor(activeTintColor);
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev663676.app797303.Audio316399.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Whether the service plays this playlist is checked before the field is replaced,
				// because the comparison is against the old playlist. A service with no playlist
				// counts as a match.
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio316399_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					// The loaded playlist takes on the modes from preferences, not the ones stored
					// in the file.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergeWithServicePlaylist(playlist);

					refreshPlaylistAdapter();
					updateModeIcons();
					// The loaded playlist is saved again and handed to the service. If the service
					// is paused on it, the time starts blinking.
					savePlaylist();
					if (isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updateSeekBar();
					if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
					{
						startBlinking();
					}
				}
			}
			else if ("com.mivorio.dev663676.app797303.Audio316399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved file exists, so the playlist is built from the resources.
				startPlaylistExpand();
			}
			else if ("com.mivorio.dev663676.app797303.Audio316399.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handling as a load, except for the save, because startPlaylistExpand asks
				// the manager to save after expanding.
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio316399_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergeWithServicePlaylist(playlist);

					refreshPlaylistAdapter();
					updateModeIcons();
					if (isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				// Hide the progress spinner
				hideRefreshButton();
			}
			else if (!"com.mivorio.dev663676.app797303.Audio316399.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.mivorio.dev663676.app797303.Audio316399.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only the ERROR_EXPANDING status needs handling here: it hides the spinner.
				// valueOf throws on names the enum does not contain.
				String stateString = intent.getStringExtra("com.mivorio.dev663676.app797303.PlaylistManager.extra.STATUS");
				if (stateString != null)
				{
					PlaylistStatus state = PlaylistStatus.valueOf(stateString);
					switch (state)
					{
					case ERROR_EXPANDING:
						hideRefreshButton();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			// Broadcasts are ignored unless the service is playing this activity's playlist.
			if (!isPlayingCurrentPlaylist())
			{
				return;
			}

			if ("com.mivorio.dev663676.app797303.broadcast.STATE_CHANGED".equals(action))
			{
				final String stateString = intent.getStringExtra("com.mivorio.dev663676.app797303.extra.STATE");
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state)
				{
				// Preparing shows the service's title, the pause button and a zeroed bar. Stopped
				// clears the title unless it is the placeholder. Playing restarts progress
				// updates, and Paused starts blinking.
				case Preparing:
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
					if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
					{
						setTrackTitle("");
					}
					break;
				case Playing:
					updateSeekBar();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				default:
					break;
				}

				// Rows are redrawn after every state change, so they show the new playing state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev663676.app797303.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					final int position = intent.getIntExtra("com.mivorio.dev663676.app797303.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev663676.app797303.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				final String nowPlayingText = intent.getStringExtra("com.mivorio.dev663676.app797303.extra.NOW_PLAYING_TEXT");
				String nowPlaying;
				// Empty text shows no_track. While stopped, a title other than no_track is blanked
				// rather than replaced.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
				{
					nowPlaying = getString(R.string.no_track);
				}
				else
				{
					nowPlaying = (audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track))) ?
						"" :
						nowPlayingText;
				}
				setTrackTitle(nowPlaying);
			}
			else if (!"com.mivorio.dev663676.app797303.broadcast.TRACK_CHANGED".equals(action)
				&& "com.mivorio.dev663676.app797303.broadcast.ERROR".equals(action))
			{
				// The error text replaces the title when present.
				final String errorMessage = intent.getStringExtra("com.mivorio.dev663676.app797303.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev663676.app797303.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev663676.app797303.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder exposes the service through its reference field.
			audioService = (AudioService) ((ServiceBinder) service).reference.get();
			serviceBound = true;
			updateSeekBar();
			if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
			{
				startBlinking();
			}
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// The playlists are reconciled here. An empty service takes the activity's
				// playlist. When both are the same playlist, the activity and the adapter adopt
				// the service's instance so the two share one object. Different playlists are left
				// alone.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
				{
					// Initialize the service's playlist.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoAdvance(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.retryCount = 0;
					audioService.setAutoAdvance(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// The intent's auto-play track takes priority over autoPlayPending, and both are
				// consumed here.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
			cacheServiceBound = true;

			// Selects the shared cache file and merges the per-activity one into it.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio316399_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			cacheBinding = null;
		}
	};

	private void setTrackTitle(String title)
	{
		// statusText is updated even when no view exists, so the saved state keeps the latest
		// text.
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private void startPlaylistExpand()
	{
		final Intent intent = new Intent(
			"com.mivorio.dev663676.app797303.Audio316399.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio316399_PlaylistManager.class);
		// An empty playlist with the same id and modes is handed over first. The manager receives
		// only the resource ids of the arrays and expands them into it.
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio316399/playlist_5";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio316399_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev663676.app797303.PlaylistManager.extra.FILES_RES_ID", R.array.Audio316399_track_files);
		intent.putExtra("com.mivorio.dev663676.app797303.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio316399_track_titles);
		intent.putExtra("com.mivorio.dev663676.app797303.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio316399_track_descriptions);
		intent.putExtra("com.mivorio.dev663676.app797303.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio316399_track_types);
		intent.putExtra("com.mivorio.dev663676.app797303.PlaylistManager.extra.FILENAME", "Audio316399_playlist.json");
		intent.putExtra("com.mivorio.dev663676.app797303.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner is shown until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
		showRefreshButton();
	}

	private void refreshPlaylistAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}

		// The first call creates the adapter with this activity as its three listeners. Later
		// calls only swap its playlist.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(
				this,
				this,
				this,
				playlist,
				R.layout.audio_list_row_audio316399));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		// Auto-play needs both a playlist and a service. It starts only when the service is
		// stopped, or paused on a different playlist. For example, with the service playing
		// elsewhere, autoPlayTrack is cleared without playing.
		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				final boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				final boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
				{
					playTrack(0);
				}
			}
			else
			{
				// Nothing is pending, so autoPlayPending stays untouched.
				return;
			}
			autoPlayPending = false;
		}
	}

	private SharedPreferences getPrefs()
	{
		// This named preference file holds the modes. The list position uses getPreferences
		// instead.
		return getSharedPreferences("com.mivorio.dev663676.app797303.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// Preferences take priority, with defaults SEQUENTIAL and OFF. The playlist and service
		// are consulted only when preferences return null.
		Playlist.ShuffleMode mode = loadShuffleMode();
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = loadRepeatMode();
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			// The service playlist is shuffled separately only when it is a different object, so a
			// shared instance is not shuffled twice.
			if ((mode == Playlist.ShuffleMode.SHUFFLE) && (playlist != null ? !servicePlaylist.isSameInstance(playlist) : true))
			{
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the next getShuffleMode reads the new value.
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			// valueOf throws if the stored name matches no enum constant.
			mode = Playlist.ShuffleMode.valueOf(name);
		}
		return mode;
	}

	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(name);
		}
		return mode;
	}

	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and
			// that is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
			{
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						// The player state and current index are saved alongside the list
						// position.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingCurrentPlaylist()
	{
		return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private boolean isNewUrl(String url)
	{
		// A null URL never counts as new.
		return (url != null) && !url.equals(lastBadHtml);
	}

	private boolean cacheFileExists(String fileName)
	{
		// The cached file is looked up by name inside the cache service's directory. It needs a
		// bound service and a non-empty name.
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(audioCacheService.getCacheDirectory(), fileName).exists();
	}

	// Fills the track info fields from the item and, if available, its Shoutcast status.
	private void fillTrackInfo(AudioItem item, ShoutcastInfo info)
	{
		String shoutcastText;
		// With usable Shoutcast info, the title gets the song title after a blank line, followed
		// by status and listener counts. A null or empty info gives item-only info. Artist, album
		// and year are always blanked.
		if ((info != null) && (info != ShoutcastInfo.empty()))
		{
			String separator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
				.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
				.append(separator)
				.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
				.append(separator)
				.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
				.append(separator)
				.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
				.append(separator)
				.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
				.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	void showShoutcastInfo(final AudioItem item, final ShoutcastInfo info)
	{
		// The fetch fields are cleared at once. The dialog changes are posted to the handler so
		// they run on its thread.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_ID_TRACK_INFO);
				}
			});
		}
	}

	// Keeps the service's current track when the loaded playlist replaces the service's one.
	private void mergeWithServicePlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// If the service playlist already has the same content as the current one, only
				// the player state is copied.
				Playlist.beginMerge();
				if (!servicePlaylist.contentEquals(playlist))
				{
					// A different playlist returns without calling setPlaylist, so the service
					// keeps its own.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// When the service's index no longer points at its current item, that item is
					// found in the new list by item, then by URI. For example, an item found at 5
					// makes 5 the current index.
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes on the service's playback state before the service
				// receives it.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	private void showRefreshButton()
	{
		// Without a menu item yet, the request is only recorded, and onCreateOptionsMenu replays
		// it.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshButton()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// The bar is enabled only while the service plays this playlist. Its maximum is the
			// service's duration, and a position or duration of -1 shows 0 and 0:00.
			if ((audioService != null) && (isPlayingCurrentPlaylist()))
			{
				seekBar.setEnabled(true);

				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());

					// The service title replaces the shown one only when nothing or the
					// placeholder is shown.
					if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					String timeStr = "0:00";
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						timeStr = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText(timeStr);
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						timeStr = TimeFormatter.format(duration);
					}
					else
					{
						timeStr = "0:00";
					}
					setTotalTimeText(timeStr);
					// While playing, progressUpdater is scheduled one second out and then
					// reschedules itself.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromTouch)
					{
						// Only touch changes seek, and only while the service plays this playlist.
						// The time text follows the thumb either way.
						if (fromTouch && audioService != null)
						{
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Otherwise the controls show the idle state and the rows are redrawn.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Playing counts only when the service is on this playlist. Exactly one of play and pause
		// is visible.
		isPlaying = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleIndicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicatorButton != null)
		{
			switch (mode)
			{
			case SEQUENTIAL:
				shuffleIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicatorButton.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
				break;
			// Shuffle on keeps the current drawable and only switches to the active tint.
			case SHUFFLE:
				shuffleIndicatorButton.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicatorButton.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView repeatIndicatorButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicatorButton != null)
		{
			switch (mode)
			{
			case OFF:
				repeatIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicatorButton.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				// ONE_TRACK uses the repeat-one drawable, and ALL_TRACKS uses the plain repeat
				// drawable with the active tint.
				repeatIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicatorButton.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicatorButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				repeatIndicatorButton.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicatorButton.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Updates stop on their own once the service stops playing or onStop nulls the seek
			// bar.
			if (audioService != null)
			{
				if ((seekBar != null))
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						// A position of -1 is passed to the bar and shown as 0:00.
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Blinking runs while the service is paused on this playlist. stopBlinking leaves the time
	 * visible.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
	{
		// Toggles the current time text on each tick.
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private void startBlinking()
	{
		if (progressBlinker != null)
		{
			progressBlinker.start();
		}
	}

	private void stopBlinking()
	{
		// Stopping needs the time view, because it also forces the view back to visible.
		if (progressBlinker != null && currentTimeView != null)
		{
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Brings cache entries for the playlist's tracks in line with the files on disk and the player
	 * state, off the main thread. Results are handled in onPostExecute.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio316399 activity;

		@Override
		protected final Object doInBackground(Object[] arg0)
		{
			boolean gotChange = false;

			// Bring the cached state of every track in line with the files and the player.
			if (activity.playlist != null && (activity.audioCacheService != null))
			{
				// Files are checked only when CachePrefs enables it. A flag with a missing file is
				// cleared. A DOWNLOADED state without the flag gets the flag when the file exists
				// or checks are off, and is reset to NONE otherwise.
				boolean doCheckFileExists = CachePrefs.isFileCheckEnabled();
				boolean doAutoCache = CachePrefs.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					final boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, the current item is empty, so no
					// track counts as current.
					AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int trackCount = activity.playlist.size();
					// isCancelled is checked on every pass, so a cancel from onStop ends the loop
					// early.
					for (int i = 0; i < trackCount && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String mediaUri = item.uri;
							boolean equalsCurrent = item.matches(currentItem);
							if (activity.audioCacheService.containsItem(mediaUri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(mediaUri);
								if (cacheItem.downloaded)
								{
									// Make sure the file exists if we're supposed to check.
									if (doCheckFileExists && !activity.cacheFileExists(cacheItem.fileName))
									{
										// File is gone. Remove the flag.
										activity.audioCacheService.setItemFlag(mediaUri, false);
										gotChange = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Make sure the file exists if we're supposed to check.
									if (!doCheckFileExists || activity.cacheFileExists(cacheItem.fileName))
									{
										// File exists. Set flag.
										activity.audioCacheService.setItemFlag(mediaUri, true);
									}
									else
									{
										// File is gone. Clear the DOWNLOADED status.
										activity.audioCacheService.setItemState(mediaUri, CacheItem.CacheState.NONE);
									}
									gotChange = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued items that can be downloaded and
								// are not live are moved into the download queue.
								if (doAutoCache && state == CacheItem.CacheState.QUEUED)
								{
									// Move items into the download queue.
									if (item.isDownloadable() && !item.source.isLive())
									{
										activity.audioCacheService.download(item.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									// An entry marked playing or streaming that is not the current
									// track of this playlist is set to STOPPED.
									if (!playingPlaylist || !equalsCurrent)
									{
										// Not supposed to be playing. Stop it.
										activity.audioCacheService.setItemState(mediaUri, CacheItem.CacheState.STOPPED);
										gotChange = true;
									}
								}
							}
							// The current track gets STREAMING or PLAYING while playing and PAUSED
							// while paused.
							if (playingPlaylist && equalsCurrent)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setItemState(mediaUri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService.setItemState(mediaUri, CacheItem.CacheState.PLAYING);
									}
									gotChange = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemState(mediaUri, CacheItem.CacheState.PAUSED);
									gotChange = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service, only the downloaded flags are reconciled and no playback
					// state changes.
					final int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String mediaUri = item.uri;
							if (activity.audioCacheService.containsItem(mediaUri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(mediaUri);
								if (cacheItem.downloaded)
								{
									// Make sure the file exists if we're supposed to check.
									if (doCheckFileExists && !activity.cacheFileExists(cacheItem.fileName))
									{
										// File is gone. Remove the flag.
										activity.audioCacheService.setItemFlag(mediaUri, false);
										gotChange = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Make sure the file exists if we're supposed to check.
									if (!doCheckFileExists || activity.cacheFileExists(cacheItem.fileName))
									{
										// File exists. Set flag.
										activity.audioCacheService.setItemFlag(mediaUri, true);
									}
									else
									{
										// File is gone. Clear the DOWNLOADED status.
										activity.audioCacheService.setItemState(mediaUri, CacheItem.CacheState.NONE);
									}
									gotChange = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}

			return gotChange;
		}

		@Override
		protected final void onCancelled()
		{

		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// The result is the boxed gotChange. The rows are redrawn only when something changed
			// and the task was not cancelled.
			Boolean gotChange = (Boolean) result;
			if (!isCancelled() && gotChange && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Loads the content ad again into the same layout used in onCreate.
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
}
