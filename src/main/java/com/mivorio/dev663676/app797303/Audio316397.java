/*
 * Runs a screen that lists a playlist of audio tracks, mirrors the state of a bound AudioService,
 * and lets the user play, pause, seek, shuffle, repeat, share tracks and set them as ringtones.
 * The playlist is built directly from resource arrays, or, when Playlist.isExpandable says so, it
 * is loaded, expanded and saved by Audio316397_PlaylistManager, which reports back through local
 * broadcasts. onStart binds the player service and registers three local receivers, and onStop
 * undoes both, so service-dependent code has to tolerate audioService being null. The activity's
 * list and the service's list are matched through isSamePlaylist when the service connects, when a
 * list loads and when a track is played. Shuffle and repeat modes persist in a named preferences
 * file, and the scroll position in the activity's own preferences.
 */
package com.mivorio.dev663676.app797303;

import android.Manifest;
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
import android.support.v4.view.MenuItemCompat;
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
 * Serves as the click listener for the transport and indicator buttons and as the adapter's
 * row-click and row-menu callback, which is why refreshPlaylistView passes this activity to
 * PlaylistAdapter three times.
 */
public class Audio316397 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Dialog ids for showDialog; onCreateDialog builds and onPrepareDialog fills the dialog for
     * each id.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    /**
     * Storage-permission request codes that also name the sound kind; requestRingtonePermission
     * and onRequestPermissionsResult map 1, 2 and 3 to the RingtoneManager ringtone, notification
     * and alarm types.
     */
    private static final int RQ_RINGTONE = 1;
    private static final int RQ_NOTIFICATION = 2;
    private static final int RQ_ALARM = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult; it is
     * distinct from 1 to 3 so the two permission round trips cannot be confused.
     */
    private static final int RQ_WRITE_SETTINGS = 50;

    /**
     * Shared by every instance of this activity and consulted by isParentReachable.
     */
    private static MivorioActivity.ParentNavigator parentNavigator = new MivorioActivity.ParentNavigator();

    /**
     * Last text passed to setTrackTitle, kept even when the title view cannot be found; it
     * survives recreation and is compared with the no_track string to decide whether a title may
     * be overwritten or blanked.
     */
    private String statusText;

    /**
     * Assigned in onServiceConnected from the binder and set to null in onDestroy; click handlers
     * and broadcasts can arrive before binding completes, so most uses check it for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * When present, the context-menu download, cancel, progress and delete actions call it
     * directly; when null they start AudioCacheService with an intent instead.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled with interruption in onStop and dropped so a stopped activity does not keep
     * reconciling cache entries.
     */
    private PlaylistCacheTask playlistCacheTask;
    /**
     * Obtained at the top of onCreate; onStart and onStop use it to register and unregister the
     * three receivers.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Inflated by onCreateDialog for the info dialog and kept so onPrepareDialog can fill its rows
     * and onSaveInstanceState can read the scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog; saved in onSaveInstanceState, reapplied by a posted
     * scrollTo when a description is shown, and reset to 0 when a new info dialog opens.
     */
    int trackInfoScrollY;
    /**
     * Filled by populateTrackInfo and restored from saved state; onPrepareDialog shows the
     * heading, rule and text for a field only when its string is non-empty.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Track whose details are being fetched; set from the context menu before the progress dialog
     * opens and read by onPrepareDialog to start the fetch. Saving it marks a recreated activity
     * as resuming.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Fetch in flight for the info dialog; cancelling the progress dialog or destroying the
     * activity cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live item's URI in isNewLastBad; when they are equal the Shoutcast fetch is
     * skipped and an empty result is shown straight away. It round-trips through saved state under
     * LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * Result of Playlist.isExpandable; onStop saves the list and onRestart reloads or re-expands
     * it only when this is true.
     */
    private boolean playlistExpandable;
    /**
     * When true, a service connection or a playlist refresh starts track 0 and then clears the
     * flag; autoPlayTrack takes precedence over it.
     */
    private boolean pendingRefresh;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Found in onCreateOptionsMenu only when refreshNeeded; otherwise null and the refresh item is
     * removed from the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to animate the refresh item that came before the menu existed, so
     * onCreateOptionsMenu can replay it; also saved across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable.
     */
    private boolean refreshNeeded;

    /**
     * True while the info dialog is meant to be visible; the dialog's OK and cancel listeners
     * clear it, and when it is restored true the playlist load is requested with maximum age 0.
     */
    boolean showingTrackInfo;

    /**
     * List shown in the RecyclerView; it can be replaced by the service's instance when the two
     * match, or by the manager's result after a load or expansion.
     */
    private Playlist playlist;

    private CacheController cacheController;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resolved once through AppName in onCreate; the share actions use the matching string as
     * fallback text.
     */
    int defaultTitleId = -1;
    /**
     * Request code and row position waiting on a permission round trip; -1 means nothing is
     * pending. Every outcome of the dialogs, the settings screen and the permission result resets
     * both to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;

    private int toolbarColor;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * Created lazily and reused, its text replaced for each message, so shuffle and repeat toggles
     * update one toast instead of stacking new ones.
     */
    private Toast toast = null;
    /**
     * Tint for active controls and for indicators in an active mode; applyControlColors recomputes
     * it from the toolbar theme or the palette swatch.
     */
    private int accentColor = -536870913;
    /**
     * Tint for indicators in their inactive mode, derived from accentColor in applyControlColors.
     */
    private int iconColor = -536870913;

    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called so onStart and playTrack do not bind again while a connection
     * is pending.
     */
    private boolean serviceBindRequested = false;

    /**
     * Gates for the row context-menu entries and the toolbar share action; each is checked both
     * when the menu is built and when an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Visibility the next blink tick applies to the current-time text; toggled after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it from task callbacks
     * run on the main looper where dialogs can be changed.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int displayRotation = -1;
    /**
     * Row index from the AutoPlayTrack extra, -1 for none; it is played once, when both the
     * playlist and the service are available, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playerServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through reference.get(); the null checks below allow
            // for that returning null, in which case no playlist sync is done.
            audioService = (AudioService) ((ServiceBinder) service).reference.get();
            serviceBound = true;
            // Refreshes the seek bar, times, title and play/pause buttons from the newly bound
            // service before the playlist is reconciled.
            updateSeekBar();
            // A service paused on this list resumes the blinking time display that signals pause.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null)
                    progressBlinker.start();
            }
            // Adopt the service's playlist when it matches the activity's playlist
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Worked case: the service still holds this playlist from an earlier visit, so
                    // the activity adopts the service's instance and the adapter shows it, keeping
                    // the current index and state shared by both.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        // useCaching returns false, so auto-advance is switched off in the service
                        // here.
                        audioService.setAutoAdvance(useCaching());
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // An empty or absent service playlist is replaced by the activity's list so
                    // later play requests have something to index into.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoAdvance(useCaching());
                }
                // autoPlayTrack wins over pendingRefresh; both are cleared so the start happens
                // once per connection.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else {
                    if (pendingRefresh) {
                        playTrack(0);
                        pendingRefresh = false;
                    }
                }
            }
            // Indicators are refreshed last because getShuffleMode and getRepeatMode may fall back
            // to the service's values.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
            cacheServiceBound = true;
            // Selects the shared cache file, then folds this screen's own cache file into it and
            // deletes the latter.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio316397_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Cleared so nothing keeps using a controller tied to the lost service.
            cacheController = null;
        }
    };

    // Toggles the current time text on and off while playback is paused
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while playing. It reschedules itself on the seek
     * bar only when isPlaying is true, so it stops by itself on pause or stop. A position of -1 is
     * passed to setProgress, which the SeekBar clamps to zero, and shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Fixed at false, so setAutoAdvance receives false wherever this is passed.
     */
    private static boolean useCaching() {
        return false;
    }

    /**
     * Tests list identity through isSamePlaylist, not playback; false when either the service or
     * the playlist is null.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Worked case: lastBadHtml "x" and html "x" give false; a null html gives false as well.
     */
    private boolean isNewLastBad(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Asks the playlist manager to load the saved JSON list no older than maxAge milliseconds. The
     * answer arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand
     * the list instead.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev663676.app797303.Audio316397.PlaylistManager.action.LOAD",
                null, this, Audio316397_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev663676.app797303.PlaylistManager.extra.FILENAME", "Audio316397_playlist.json");
        intent.putExtra("com.mivorio.dev663676.app797303.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void startRefreshAnimation() {
        // With the menu item present the animation starts now; otherwise refreshAnimating stays
        // true and onCreateOptionsMenu starts it later.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even without a menu item so a later onCreateOptionsMenu does not restart the
        // animation.
        refreshAnimating = false;
    }

    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        // First call creates the adapter with this activity as click and menu listener; later
        // calls only swap in the current playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio316397));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // Restores the first row saved by saveScrollPosition, or row 0 when none was saved.
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on a different list.
                // Worked case: autoPlayTrack 2 while the service plays another list leaves it
                // playing, yet autoPlayTrack is still reset.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending refresh nothing more is done, and pendingRefresh keeps its
                // value.
                if (!pendingRefresh)
                    return;
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            pendingRefresh = false;
        }
    }

    /**
     * Prepares a freshly loaded list before handing it to the service. It carries the service's
     * current track and player state into it, so the swap does not lose the position. When the
     * service list differs in content from the activity's list but is a different playlist from
     * the loaded one, it returns and the service keeps its own list.
     */
    private void applyLoadedPlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called before the comparisons; what it does is defined in Playlist.
                Playlist.beginMerge();
                if (!servicePlaylist.contentEquals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loaded)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service list's index is trusted only when it still points at the
                    // service's current item; otherwise the item is looked up in the loaded list,
                    // first as an item and then by URI.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = loaded.indexOf(current);
                            if (index == -1) {
                                index = loaded.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Worked case: the current item is at index 4 of the loaded list, so index 4
                    // becomes current; a lookup that finds nothing yields -1, which fails
                    // isValidIndex and leaves the loaded index unchanged.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service has a list, including when the
                // index step was skipped.
                loaded.playerState = audioService.getState();
            }
            // Also runs when the service has no list yet, so the service ends up holding the
            // loaded list.
            audioService.setPlaylist(loaded);
            audioService.retryCount = 0;
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SHUFFLE keeps the current drawable and tints it with the accent; SEQUENTIAL and other
        // modes reset the drawable and use the inactive icon colour.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF uses the plain repeat drawable in the inactive colour, ONE_TRACK the repeat-one
        // drawable in the accent, and ALL_TRACKS the plain drawable in the accent.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Stored preference first, then the activity's list, the service, and finally SEQUENTIAL.
        // loadShuffleMode returns a value whenever the preferences object exists, so the fallbacks
        // apply only when it is null.
        Playlist.ShuffleMode result = loadShuffleMode();
        if (result == null) {
            if (playlist != null)
                result = playlist.shuffleMode;
            else if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same order as getShuffleMode: stored preference, activity list, service, then OFF.
        Playlist.RepeatMode result = loadRepeatMode();
        if (result == null) {
            if (playlist != null)
                result = playlist.repeatMode;
            else if (audioService != null)
                result = audioService.getRepeatMode();
            else
                result = Playlist.RepeatMode.OFF;
        }
        return result;
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String statusMessage) {
        if (playlist != null) {
            // The activity's list is reshuffled whenever SHUFFLE is chosen.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        // Shadows the field; from here on playlist means the service's list and this.playlist the
        // activity's.
        Playlist playlist = null;
        if (audioService != null)
            playlist = audioService.getPlaylist();
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When both names refer to one instance it has already been shuffled above, so it
                // is not shuffled a second time.
                if (this.playlist == null || !playlist.isSameInstance(this.playlist))
                    playlist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // The enum name is stored, and loadShuffleMode turns it back with valueOf; commit
                // writes synchronously before the toast.
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0)
            showToast(statusMessage);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
        // The service is updated through its setter and the activity's list directly; the
        // service's list object is not touched here.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0)
            showToast(statusMessage);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons report to the same listener, which tells them apart by the which argument;
        // the cancel listener covers back presses and outside taps.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void showToast(String statusMessage) {
        // Null or empty messages show nothing, so menu-driven mode changes, which pass null,
        // change modes silently.
        if (statusMessage != null && statusMessage.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(statusMessage);
                toast.show();
            }
        }
    }

    private SharedPreferences getAudioPreferences() {
        // A named file shared across instances of this activity, separate from the per-activity
        // getPreferences file used for the scroll position.
        return getSharedPreferences("com.mivorio.dev663676.app797303.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            // Defaults to SEQUENTIAL when nothing is stored; a stored name that matches no
            // constant makes valueOf throw IllegalArgumentException.
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return result;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            // Defaults to OFF when nothing is stored; an unknown stored name makes valueOf throw
            // IllegalArgumentException.
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        return result;
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // Uses the first fully visible row; NO_POSITION, as with an empty list or a row taller
            // than the viewport, is stored as 0.
            int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPosition == RecyclerView.NO_POSITION)
                scrollPosition = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", scrollPosition);
                    if (playlist != null) {
                        // The player state name and current index are written next to the scroll
                        // row in the same commit.
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(firstItem);
        }
    }

    /**
     * The playlist goes to the manager through a static setter, not through the intent, so it has
     * to be set before startService; the manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev663676.app797303.Audio316397.PlaylistManager.action.SAVE",
                null, this, Audio316397_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev663676.app797303.PlaylistManager.extra.FILENAME", "Audio316397_playlist.json");
        Audio316397_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void resetProgressDisplay() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
            seekBar.setProgress(0);
        // Resets the seek bar and current time without touching the total time or the title.
        setCurrentTimeText("0:00");
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private boolean isCachedOnDisk(String itemUri) {
        // False when the cache service is unbound or the name is null or empty; otherwise checks
        // for a file of that name directly under the cache directory.
        return audioCacheService != null && itemUri != null && itemUri.length() > 0
                && new File(audioCacheService.getCacheDirectory(), itemUri).exists();
    }

    @Override
    public void onTrackClicked(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) from a row being removed, are
        // ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
    }

    /**
     * Marks the row current in the activity's list, hands the list to the service and sends a play
     * intent for that index. It does nothing when the adapter has no item there or the service is
     * not yet bound. Requires recyclerView from onCreate.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (adapter != null) {
            selectedItem = (AudioItem) adapter.getItem(position);
        }
        if (selectedItem != null && audioService != null) {
            // The service gets this list on every play so the index in the intent refers to the
            // rows on screen.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoAdvance(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev663676.app797303.extra.TRACK_INDEX", position);
            startService(intent);
            // Cleared so the next setTrackTitle finds the view again, and so updateSeekBar, which
            // treats a null titleView as no title shown, writes the new track's title.
            titleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                // When not yet bound, the same play intent is used to bind; onServiceConnected
                // then refreshes the controls.
                bindService(intent, playerServiceConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Second step of setting a sound, after write-settings access. It stores the request and row,
     * then either asks for WRITE_EXTERNAL_STORAGE or, when already granted, calls setRingtone at
     * once and clears the pending values. A system request is answered in
     * onRequestPermissionsResult.
     */
    private void requestRingtonePermission(int permissionResultCode, int trackIndex) {
        pendingPermissionRequest = permissionResultCode;
        pendingPermissionTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog comes first when the system says it should; only its
                // positive button goes on to the system request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads the field rather than the parameter, since the
                                        // request is made later, when the button is pressed.
                                        ActivityCompat
                                                .requestPermissions(Audio316397.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionResultCode);
            }
        } else {
            switch (permissionResultCode) {
                case RQ_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case RQ_NOTIFICATION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case RQ_ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    private void setRingtone(int selection, int ringtoneType) {
        if (isExternalStorageMounted()) {
            // Checks run in order: storage mounted, playlist present, row valid and non-null,
            // track not a live stream, and telephony present when a ringtone is asked for. The
            // first failure shows its own toast.
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(selection))
                    item = playlist.getItem(selection);
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony()
                            && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService does the copy and registration; its RINGTONE_SET and
                        // ERROR broadcasts reach SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev663676.app797303.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev663676.app797303.SetRingtoneService.AUDIO_FOLDER",
                                playlist.audioFolder);
                        intent.putExtra("com.mivorio.dev663676.app797303.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * A null TelephonyManager counts as telephony present; a device reporting PHONE_TYPE_NONE
     * counts as absent, which hides the ringtone entry and blocks the ringtone type.
     */
    private boolean hasTelephony() {
        boolean result = false;
        TelephonyManager telephonyManager = (TelephonyManager) this
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            result = true;
        } else {
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    private String ringtoneTypeName(int ringtoneType) {
        int stringResId;
        // Callers pass only the three RingtoneManager types; other values throw
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringResId);
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Below API 23 there is no runtime write-settings permission, so access counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * First step of setting a sound when the app cannot write system settings. It stores the
     * request and row, and its positive button opens the system screen for this package;
     * onActivityResult then goes on to requestRingtonePermission with the stored values.
     */
    private void requestWriteSettingsPermission(int permissionResultCode, int trackIndex) {
        pendingPermissionRequest = permissionResultCode;
        pendingPermissionTrack = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev663676.app797303"));
                                startActivityForResult(intent, RQ_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        // The row position becomes the item id and the action becomes the group id, which
        // onContextItemSelected switches on. Invalid positions get no entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem menuItem = playlist.getItem(position);
            if (menuItem != null) {
                menu.setHeaderTitle(menuItem.title);
                // The info entry is offered only when the row has an item; a null item gets the
                // generic header.
                menu.add(Menu.FIRST + 5, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setRingtone.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(Menu.FIRST, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
                menu.add(Menu.FIRST + 1, position, 0,
                        R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(Menu.FIRST + 2, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(Menu.FIRST + 3, position, 0,
                        R.string.audio_context_menu_share);
        }
    }

    /**
     * The manager receives an empty expander carrying id, modes and owner class through a static setter,
     * plus the resource array ids in the intent. The finished list arrives as a PLAYLIST_EXPANDED
     * broadcast, which stops the refresh animation.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev663676.app797303.Audio316397.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio316397_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio316397/playlist_3";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio316397_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev663676.app797303.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio316397_track_files);
        intent.putExtra("com.mivorio.dev663676.app797303.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio316397_track_titles);
        intent.putExtra("com.mivorio.dev663676.app797303.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio316397_track_descriptions);
        intent.putExtra("com.mivorio.dev663676.app797303.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio316397_track_types);
        intent.putExtra("com.mivorio.dev663676.app797303.PlaylistManager.extra.FILENAME", "Audio316397_playlist.json");
        intent.putExtra("com.mivorio.dev663676.app797303.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void updatePlayPauseButtons(boolean currentPlaying) {
        // Shows pause while this list is playing in the service and play otherwise, so exactly one
        // of the two is visible when both views exist.
        boolean isPlaying = currentPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view cannot be found, so the text is still saved and
        // compared later.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private String describeItem(AudioItem item) {
        String nowPlaying = "";
        boolean hasArtist, hasAlbum, hasYear;
        // Worked cases: title "Song", album "A", year "1999" gives "Song (A, 1999)"; artist "B"
        // alone gives "Song (B)"; no metadata gives "Song". A shareable URI is appended after a
        // space.
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                hasAlbum = album != null && album.length() > 0;
                hasArtist = artist != null && artist.length() > 0;
                hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(item.title).append(" (");
                    if (hasAlbum) {
                        sb.append(album);
                        if (hasArtist) {
                            sb.append(", ").append(artist);
                        }
                        if (hasYear) {
                            sb.append(", ").append(year);
                        }
                    } else {
                        if (hasArtist) {
                            sb.append(artist);
                            if (hasYear) {
                                sb.append(", ").append(year);
                            }
                        } else if (hasYear) {
                            sb.append(year);
                        }
                    }
                    sb.append(")");
                    nowPlaying = sb.toString();
                } else {
                    nowPlaying = item.title;
                }
                if (item.hasShareableUri()) {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlaying = item.uri;
            }
        }
        // The result is wrapped in the listening_to format even when the description is empty.
        return getString(R.string.listening_to, nowPlaying);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio316397_activity_title);

        // The music controls are inflated into the stub; if inflation returns null the stub is
        // hidden instead.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps its own root id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Buttons are looked up after inflation so the stub's controls are found; a missing view
        // is skipped.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
            indicatorShuffle.setOnClickListener(this);
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
            indicatorRepeat.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list layout is assumed to contain this RecyclerView; rows do not change the list's
        // size, so fixed size is declared.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once and then kept, since the field starts at -1.
        if (defaultTitleId == -1) {
            defaultTitleId = AppName.getResourceId(this);
        }
        boolean resuming = false;
        // A restored instance counts as resuming when the info dialog was showing or a fetch was
        // pending.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            resuming = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                resuming = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            // The animation request and refresh-item flag are restored before the menu is created,
            // so onCreateOptionsMenu can act on them.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // The extra is read from the launching intent on every creation, including after
            // rotation.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
        }
        // Cleared so only an explicit request starts track 0.
        pendingRefresh = false;
        // Three start paths. If the manager is still loading, the expandable flag is
        // computed only on a fresh start. Otherwise an expandable list loads asynchronously, and a
        // fixed list is built here from the resource arrays.
        if (Audio316397_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                // While the manager is busy, the expandable flag is recomputed only on a fresh
                // start; a recreated activity keeps the restored value.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio316397_track_types,
                        R.array.Audio316397_track_files);
                refreshNeeded = playlistExpandable;
            }
            // A running expansion needs the refresh animation; it will be stopped by the
            // PLAYLIST_EXPANDED or ERROR broadcast.
            if (Audio316397_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio316397_track_types,
                    R.array.Audio316397_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 24 hours: 1000 × 60 × 60 × 24 = 86,400,000 ms. When resuming or showing the info
                // dialog the manager receives 0 instead.
                long maxAgeInMillis = 1000 * 60 * 60 * 24;
                if (resuming || showingTrackInfo)
                    maxAgeInMillis = 0;
                startPlaylistLoad(maxAgeInMillis);
            } else {
                // A fixed list is built synchronously from the four resource arrays and shown at
                // once; the service picks it up when it connects.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio316397/playlist_3";
                expander = expander.addTracks(this,
                                R.array.Audio316397_track_files,
                                R.array.Audio316397_track_titles,
                                R.array.Audio316397_track_descriptions,
                                R.array.Audio316397_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyControlColors to take the accent from the toolbar theme until a palette
        // swatch arrives.
        applyControlColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        boolean added = false;
        // The share action is pinned to the toolbar with its icon, or removed entirely when
        // disabled.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable lists; keeping a reference lets the
        // animation be started or stopped later.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflater, menu and an added flag of false to the base class's overload.
        return super.onCreateOptionsMenu(inflater, menu, added);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        Playlist.ShuffleMode mode;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before expansion, so the rebuilt list can restore
                // it in refreshPlaylistView.
                saveScrollPosition();
                expandPlaylist();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // Repeat choices are applied only with a playlist; without one the item falls through
            // to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                // After applying the mode the item still falls through to the base class, since
                // consumed is false.
                consumed = false;
                break;
            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                consumed = false;
                break;
            case R.id.share:
                String nowPlaying = "";
                // A prepared service supplies the now-playing text, unless it equals no_track, and
                // the current item's shareable URI. Otherwise the activity's current row is
                // described. If both come out empty, the app name is shared.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlaying = describeItem(playlist.getCurrentItem());
                    }
                }
                if (nowPlaying.length() == 0) {
                    String title = AppName.getString(this, defaultTitleId);
                    nowPlaying = getString(R.string.listening_to, title);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                break;
            default:
                consumed = false;
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry matching the stored shuffle mode, so the radio group reflects
        // it each time the menu opens.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int resid;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    resid = R.id.shuffle_mode_off;
                } else {
                    resid = R.id.shuffle_mode_on;
                }
                MenuItem itemMode = submenu.findItem(resid);
                if (itemMode != null) {
                    itemMode.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resid;
                // OFF and unknown modes share the off entry.
                switch (repeatMode) {
                    case OFF:
                    default:
                        resid = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resid = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resid = R.id.repeat_mode_all;
                        break;
                }
                MenuItem itemMode = submenu.findItem(resid);
                if (itemMode != null) {
                    itemMode.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Ids of -1 carry no row position, so they go to the base class.
        if (item.getItemId() != -1) {
            switch (item.getGroupId()) {
                // Sound actions first check write-settings access, then storage permission, with
                // the row position carried as the item id through both steps.
                case Menu.FIRST:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(RQ_RINGTONE, item.getItemId());
                        } else {
                            requestWriteSettingsPermission(RQ_RINGTONE, item.getItemId());
                        }
                    }
                    break;
                case Menu.FIRST + 1:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(RQ_NOTIFICATION, item.getItemId());
                        } else {
                            requestWriteSettingsPermission(RQ_NOTIFICATION, item.getItemId());
                        }
                    }
                    break;
                case Menu.FIRST + 2:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(RQ_ALARM, item.getItemId());
                        } else {
                            requestWriteSettingsPermission(RQ_ALARM, item.getItemId());
                        }
                    }
                    break;
                // Shares the described row, falling back to the app name; failures show a toast
                // and start nothing.
                case Menu.FIRST + 3:
                    if (shareMenuEnabled) {
                        Intent sendIntent = null;
                        AudioItem audioItem;
                        if (playlist != null) {
                            audioItem = playlist.getItem(item.getItemId());
                            if (audioItem != null) {
                                String nowPlaying = describeItem(audioItem);
                                if (nowPlaying.length() == 0) {
                                    String prefix = AppName.getString(this, defaultTitleId);
                                    nowPlaying = getString(R.string.listening_to, prefix);
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                // Stores the row and opens the progress dialog; onPrepareDialog starts the fetch
                // and showTrackInfoDialog swaps in the info dialog.
                case Menu.FIRST + 5:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(item.getItemId());
                        if (audioItem != null) {
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                case Menu.FIRST + 10:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(item.getItemId());
                        // Download-and-play. A play intent with the row index, list id, manager
                        // prefix, optional title and a PendingIntent that reloads the saved list
                        // is wrapped in a PendingIntent for the cache service to fire once the
                        // download is done. Each PendingIntent gets its own request code from
                        // RequestCodes.next.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            int pendingIntentRequest = RequestCodes.next();
                            Playlist currentList = playlist;
                            String title = audioItem.title;

                            Intent playIntent = new Intent("com.mivorio.dev663676.app797303.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev663676.app797303.extra.TRACK_INDEX",
                                    item.getItemId());
                            playIntent.putExtra("com.mivorio.dev663676.app797303.extra.PLAYER_TYPE", 0);
                            if (currentList != null) {
                                playIntent.putExtra("com.mivorio.dev663676.app797303.extra.PLAYLIST_ID",
                                        currentList.id);
                            }
                            playIntent.putExtra("com.mivorio.dev663676.app797303.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio316397_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev663676.app797303.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio316397_PlaylistManager.createLoadIntent(this,
                                    "Audio316397_playlist.json");
                            playIntent.putExtra("com.mivorio.dev663676.app797303.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent playPending = PendingIntent.getService(this, pendingIntentRequest,
                                    playIntent, 0);
                            if (playPending != null) {
                                if (audioCacheService != null) {
                                    // The bound cache service queues the download directly;
                                    // otherwise the same request is sent as a DOWNLOAD intent with
                                    // AUTOPLAY true.
                                    audioCacheService.downloadItem(audioItem.uri, false, true, playPending);
                                } else {
                                    Intent cacheIntent = new Intent(
                                            "com.mivorio.dev663676.app797303.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev663676.app797303.extra.FROM_URI",
                                            audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev663676.app797303.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev663676.app797303.extra.AUTOPLAY_INTENT",
                                            playPending);
                                    startService(cacheIntent);
                                }
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case Menu.FIRST + 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(item.getItemId());
                        // Download only, with AUTOPLAY false; live streams and non-downloadable
                        // items are skipped.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (audioCacheService == null) {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev663676.app797303.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev663676.app797303.extra.FROM_URI",
                                        audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev663676.app797303.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            } else {
                                audioCacheService.download(audioItem.uri);
                            }
                        }
                    }
                    break;
                case Menu.FIRST + 12:
                    // Cancelling needs the bound cache service; without it the action does
                    // nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(item.getItemId());
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case Menu.FIRST + 13:
                case Menu.FIRST + 14:
                    playTrack(item.getItemId());
                    break;
                case Menu.FIRST + 15:
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the service holds this list and the chosen
                        // row is its current index.
                        boolean ok = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(item.getItemId());
                        if (ok) {
                            audioService.retryCount = 0;
                            audioService.setAutoAdvance(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case Menu.FIRST + 16:
                    if (audioService != null && playlist != null) {
                        boolean ok = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(item.getItemId());
                        if (ok) {
                            audioService.retryCount = 0;
                            audioService.setAutoAdvance(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case Menu.FIRST + 17:
                    if (audioService != null && playlist != null) {
                        boolean deselected = false;
                        boolean ok = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(item.getItemId());
                        // Restart from the beginning: a current row is also sought to 0 in the
                        // service. In either case the cache service's stored progress is reset,
                        // and the rows are redrawn.
                        if (ok) {
                            audioService.retryCount = 0;
                            audioService.setAutoAdvance(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(
                                        playlist.getItemUri(item.getItemId()), 0);
                            }
                            deselected = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(
                                    playlist.getItemUri(item.getItemId()), 0);
                            deselected = true;
                        }
                        if (deselected) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case Menu.FIRST + 18:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(item.getItemId());
                        if (audioItem != null) {
                            // Deletes the cached file, through the bound cache service or a DELETE
                            // intent.
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent(
                                        "com.mivorio.dev663676.app797303.AudioCache.action.DELETE", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev663676.app797303.extra.FROM_URI",
                                        audioItem.uri);
                                startService(deleteIntent);
                            } else {
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        // Every handled group reports the item consumed, even when its checks made it do nothing.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause so the next refreshPlaylistView, even in a new instance, returns to
        // the same row.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerMode(this);
        // Binds with a START intent for player type 0 unless bound or already binding;
        // onServiceConnected finishes the setup.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev663676.app797303.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev663676.app797303.extra.PLAYER_TYPE", 0);
            bindService(intent, playerServiceConnection, BIND_AUTO_CREATE);
        }
        // Receivers are created and registered once per start; onStop unregisters them and sets
        // them to null so the next onStart registers fresh ones.
        if (audioServiceReceiver == null) {

            IntentFilter statusFilter = new IntentFilter(
                    "com.mivorio.dev663676.app797303.broadcast.STATE_CHANGED");
            statusFilter.addAction("com.mivorio.dev663676.app797303.broadcast.NOW_PLAYING_TEXT_CHANGED");
            statusFilter.addAction("com.mivorio.dev663676.app797303.broadcast.POSITION_CHANGED");
            statusFilter.addAction("com.mivorio.dev663676.app797303.broadcast.TRACK_CHANGED");
            statusFilter.addAction("com.mivorio.dev663676.app797303.broadcast.ERROR");
            statusFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, statusFilter);
            }
        }
        if (setRingtoneReceiver == null) {

            IntentFilter statusFilter = new IntentFilter(
                    "com.mivorio.dev663676.app797303.SetRingtoneService.RINGTONE_SET");
            statusFilter.addAction("com.mivorio.dev663676.app797303.SetRingtoneService.ERROR");
            statusFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, statusFilter);
            }
        }
        if (playlistManagerReceiver == null) {

            IntentFilter statusFilter = new IntentFilter(
                    "com.mivorio.dev663676.app797303.Audio316397.PlaylistManager.broadcast.PLAYLIST_LOADED");
            statusFilter.addAction(
                    "com.mivorio.dev663676.app797303.Audio316397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            statusFilter.addAction(
                    "com.mivorio.dev663676.app797303.Audio316397.PlaylistManager.broadcast.PLAYLIST_SAVED");
            statusFilter.addAction(
                    "com.mivorio.dev663676.app797303.Audio316397.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            statusFilter.addAction(
                    "com.mivorio.dev663676.app797303.Audio316397.PlaylistManager.broadcast.ERROR");
            statusFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, statusFilter);
            }
        }
        // Refreshes the controls at once, using the service if it is still bound from before.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved on stop unless the manager is already saving.
        if (playlistExpandable && !Audio316397_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }
        // Unbinding resets both flags so the next onStart binds again.
        if (serviceBound) {
            this.unbindService(playerServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so setTrackTitle and updateSeekBar look them up again after
        // restart.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A fetch still running would call back into a destroyed activity, so it is cancelled
        // first.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Keys written here are the ones onCreate reads back; renaming one on either side loses
        // that value across recreation.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is kept in the field and not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {
        // -1 means no toolbar colour; the controls keep their background and only the accent is
        // passed on.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyControlColors(accentColor);
    }

    private void applyControlColors(int color) {
        // A -1 colour takes the text colour of the toolbar theme. With no theme it keeps the
        // previous accentColor.
        if (color == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeResId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        iconColor = accentColor;
        // The inactive tint is derived from the accent through the toolbar theme; without a theme
        // it stays equal to the accent.
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, themeResId),
                    accentColor);
        }
        // Looks the views up by id directly instead of using the cached fields, so it also works
        // before they are filled.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(accentColor);
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(accentColor);

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
            indicatorShuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
            indicatorRepeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(accentColor);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog and onSaveInstanceState read the rows
                // and scroll view from it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // OK and cancel both clear the flag so a recreated
                                        // activity does not reopen the dialog.
                                        showingTrackInfo = false;
                                    }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the dialog stops the fetch and removes the dialog, so the
                        // next showDialog builds it fresh and onPrepareDialog starts a new fetch;
                        // with no task the dialog is only dismissed.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Each of the five fields drives a heading, a rule and a text view: shown with the
            // text when non-empty, all three hidden otherwise; an empty title shows
            // track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scroll = (ScrollView) trackInfoView.
                                findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // Posted rather than called directly, so the scroll runs later on the
                            // message queue, after the new description text has been set.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams get a Shoutcast status fetch, unless their URI equals lastBadHtml,
                // in which case an empty result is shown without a request.
                if (item.source.isLive()) {
                    if (isNewLastBad(item.uri)) {
                        ShoutcastInfoTask.Listener taskCallback = new Audio316397_TrackInfoTaskListener(this, item);
                        ShoutcastInfoTask liveTask = new ShoutcastInfoTask(taskCallback);
                        trackInfoTask = liveTask;
                        liveTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfoDialog(item, ShoutcastInfo.empty());
                    }
                } else {
                    TrackInfoTask.Listener taskCallback = new Audio316397_TrackDetailsCallback(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(taskCallback);
                        trackInfoTask = assetTask;
                        try {
                            String trackUri = item.uri;
                            // Worked case: folder "audio" and uri "a.mp3" open asset
                            // "audio/a.mp3"; a null or empty folder opens the uri as is.
                            String folder = playlist.audioFolder;
                            if (folder != null && !"".equals(folder)) {
                                trackUri = folder + "/" + trackUri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(trackUri);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Audio316397_TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        UrlTrackInfoTask streamTask = new UrlTrackInfoTask(taskCallback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so the progress dialog removal
                // is posted instead of done while the dialog is being prepared.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS);
                        }
                    });
                }
            }
        }
    }

    /**
     * Called from the fetch callbacks. It clears the fetch state and posts the switch to the main
     * thread: the progress dialog is removed, the fields are filled, the scroll is reset, and the
     * info dialog is flagged and shown, in that order.
     */
    void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    populateTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * An empty result is recognised by identity with ShoutcastInfo.empty(). With a song title the
     * heading becomes item title, two line separators, then the song, e.g. "Station\n\nSong".
     */
    private void populateTrackInfo(AudioItem item, ShoutcastInfo taskResult) {
        if (taskResult == null || taskResult == ShoutcastInfo.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            String lineSeparator = System.getProperty("line.separator");
            if (taskResult.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + taskResult.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            StringBuilder info = new StringBuilder();
            // A non-zero status reads as online, zero as offline; listener counts, peak, maximum
            // and bitrate follow on their own lines.
            info.append(getString(
                    taskResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineSeparator);
            info.append(getString(R.string.metadata_current_listeners, taskResult.currentListeners,
                    taskResult.uniqueListeners))
                    .append(lineSeparator);
            info.append(
                    getString(R.string.metadata_peak_listeners, taskResult.peakListeners))
                    .append(lineSeparator);
            info.append(
                    getString(R.string.metadata_max_listeners, taskResult.maxListeners))
                    .append(lineSeparator);
            info.append(getString(R.string.metadata_bitrate, taskResult.bitrate));
            trackInfoShoutcast = info.toString();
        }
        // Artist, album and year are set empty, so their rows are hidden; the description comes
        // from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Relays player broadcasts to the controls, ignoring them while the service holds a different
     * list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;
            if ("com.mivorio.dev663676.app797303.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent
                        .getStringExtra("com.mivorio.dev663676.app797303.extra.STATE");
                // valueOf throws when the STATE extra is absent (NullPointerException) or names no
                // constant (IllegalArgumentException).
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        hideTimeProgress();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // On stop the progress resets, and the title is blanked unless it already
                        // reads no_track.
                        resetProgressDisplay();
                        updatePlayPauseButtons(false);
                        hideTimeProgress();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        // updateSeekBar sets the maximum and starts the one-second progress
                        // polling.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        hideTimeProgress();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // A pause starts the blinking current time; hideTimeProgress stops it on
                        // the next state change.
                        if (progressBlinker != null)
                            progressBlinker.start();
                        break;
                    default:
                }
                // Rows are redrawn after each state change so the adapter can show the new state
                // of the current track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev663676.app797303.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev663676.app797303.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev663676.app797303.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String status = intent
                        .getStringExtra("com.mivorio.dev663676.app797303.extra.NOW_PLAYING_TEXT");
                // Worked cases: an empty or missing text shows no_track; a non-empty text while
                // the service is stopped and a title other than no_track is shown becomes an empty
                // title.
                if (status != null && status.length() != 0) {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        status = "";
                    }
                } else {
                    status = getString(R.string.no_track);
                }
                setTrackTitle(status);
            } else if ("com.mivorio.dev663676.app797303.broadcast.TRACK_CHANGED"
                    .equals(action)) {
            } else if ("com.mivorio.dev663676.app797303.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev663676.app797303.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private void hideTimeProgress() {
        // The blinker may have left the time invisible, so stopping it also forces the view
        // visible.
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        switch (view.getId()) {
            // Play resends this list and its current index, or 0 without a list, using player type
            // 0.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, Audio316397.this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev663676.app797303.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev663676.app797303.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, Audio316397.this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, Audio316397.this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.prev:
                // With the service on this list, previous and next go to the service; otherwise
                // only the local current row moves and the list is redrawn.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(
                            audioService.getPreviousAction(),
                            null, Audio316397.this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(
                            audioService.getNextAction(),
                            null, Audio316397.this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.indicator_shuffle:
                // Toggles between the two modes and shows a toast naming the new one.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                Playlist.RepeatMode currentMode = getRepeatMode();
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                switch (currentMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;

        }
    }

    /**
     * Reconciles the cache service's entries for this playlist with the files on disk and with
     * what the player is doing, then redraws the rows if anything changed. doInBackground
     * dereferences activity, so it must be set before execute. The loops check isCancelled before
     * each row, so onStop's cancel ends them early.
     */
    final class PlaylistCacheTask extends
            AsyncTask<Object, String, Object> {
        Audio316397 activity;

        @Override
        protected Object doInBackground(Object... params) {
            boolean updated = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // With file checks off, isOnDisk is true without touching the disk, so entries are
                // not demoted.
                boolean keepCached = CachePrefs.isFileCheckEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another list, AudioItem.empty() is compared against
                    // the rows; the currentPlaylist checks below also keep those rows from being
                    // treated as playing.
                    AudioItem nowPlaying = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    updated = false;
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        boolean playing = item.matches(nowPlaying);

                        // Check cache status
                        if (activity.audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A saved entry loses its saved flag when the file check finds its file
                            // gone. A DOWNLOADED entry becomes saved unless the check finds its
                            // file gone, and goes back to NONE then.
                            if (cacheItem.downloaded) {
                                boolean isOnDisk = !keepCached
                                        || activity.isCachedOnDisk(cacheItem.fileName);
                                if (!isOnDisk) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    updated = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isOnDisk = !keepCached
                                            || activity.isCachedOnDisk(cacheItem.fileName);
                                    if (isOnDisk) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, queued entries that can be downloaded and are
                            // not live are started.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.source.isLive()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else {
                                // A row still marked playing or streaming that is not the playing
                                // item is set to STOPPED.
                                if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    if (!currentPlaylist || !playing) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                        }
                        // Check audio service status
                        if (!currentPlaylist || !playing)
                            continue;
                        CacheItem.CacheState newState;
                        // The playing row gets STREAMING or PLAYING while audio runs and PAUSED
                        // when paused; in any other state it is left alone.
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                newState = CacheItem.CacheState.STREAMING;
                            } else {
                                newState = CacheItem.CacheState.PLAYING;
                            }
                        } else if (activity.audioService.isPaused()) {
                            newState = CacheItem.CacheState.PAUSED;
                        } else {
                            continue;
                        }
                        activity.audioCacheService.setItemState(uri, newState);
                        updated = true;
                    }
                } else {
                    // Without a service only the disk reconciliation runs, with the same rules as
                    // above.
                    int n = activity.playlist.size();
                    updated = false;
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean isOnDisk = !keepCached
                                            || activity.isCachedOnDisk(cacheItem.fileName);
                                    if (!isOnDisk) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isOnDisk = !keepCached
                                                || activity.isCachedOnDisk(cacheItem.fileName);
                                        if (isOnDisk) {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground returns an autoboxed boolean, so this cast always finds a Boolean.
            boolean updated = (Boolean) result;
            if (isCancelled() || !updated)
                return;
            if (activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    private void updateSeekBar() {
        // The view is looked up on every call because onStop clears the cached field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Enabled only while the service holds this list; otherwise the controls show an idle
            // state with no_track.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten when it has never been shown, is unset, or still
                    // reads no_track; playTrack clears titleView to force this after a track
                    // change.
                    if (titleView == null
                            || statusText == null
                            || statusText
                            .equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String text;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        text = TimeFormatter.format(duration);
                    } else {
                        text = "0:00";
                    }
                    setTotalTimeText(text);
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        // Starts the one-second polling; it stops by itself when playback stops.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only user drags seek, and only while the service plays this list;
                        // otherwise the time text follows the thumb without seeking.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                hideTimeProgress();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev663676.app797303.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev663676.app797303.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    /**
     * Applies the manager's load and expansion results to the screen and the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev663676.app797303.Audio316397.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the activity's list is replaced, so it compares the service's
                // list with the old list; a service with no list also counts.
                boolean currentPlayer = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are taken before replacement and applied to the new list so the stored
                // preferences win over values saved in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio316397_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // The merged list is written back at once.
                    savePlaylist();
                    if (currentPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null)
                            progressBlinker.start();
                    }
                }
            } else if ("com.mivorio.dev663676.app797303.Audio316397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved list could be loaded, so one is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.mivorio.dev663676.app797303.Audio316397.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handling as a load, without the save, since the expansion was started with
                // SAVE_AFTER_EXPANDING.
                boolean currentPlayer = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio316397_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (currentPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The animation stops even when no list came back.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev663676.app797303.Audio316397.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev663676.app797303.Audio316397.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent
                        .getStringExtra("com.mivorio.dev663676.app797303.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status string that names no
                    // constant.
                    PlaylistStatus playlistStatus = PlaylistStatus
                            .valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Fixed lists need no reload on restart. For expandable ones the manager's status decides:
        // EXPANDED re-expands, SAVED reloads with a 24-hour maximum age, and other statuses do
        // nothing.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus playlistStatus = Audio316397_PlaylistManager
                    .readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAge = 1000 * 60 * 60 * 24;
                startPlaylistLoad(maxAge);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen, granted access goes on to the storage step with the
        // stored request and row; refusal clears them.
        if (requestCode == RQ_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    requestRingtonePermission(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case RQ_RINGTONE: {
                // An empty grantResults array, from an interrupted request, counts as refused.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case RQ_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case RQ_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after dispatch, since setRingtone above reads pendingPermissionTrack.
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio316397_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Defers to the shared navigator with the key "material".
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity classes come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
