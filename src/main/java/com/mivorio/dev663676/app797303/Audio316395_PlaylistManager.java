/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a saved playlist and accepts
 * it only if it is recent enough, EXPAND builds a larger playlist from string-array resources, and
 * SAVE writes the current playlist to a file. Each step records a PlaylistStatus both in a field
 * and in SharedPreferences, so static queries such as isLoading can be answered from any Context
 * without a running instance. Results go out as local broadcasts carrying the filename, playlist
 * id or status. The static currentPlaylist is replaced after a successful load or expansion. A
 * CANCEL intent is caught in onStartCommand on the main thread, which flags the loader, the
 * expander and the cancelled field that the worker checks after loading and around expansion.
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

public class Audio316395_PlaylistManager extends IntentService {
   /**
    * Static, so it outlives a single service instance and is what getCurrentPlaylist returns.
    * EXPAND and SAVE act on whatever it holds, so with nothing here they end in ERROR_EXPANDING or
    * ERROR_SAVING.
    */
   private static Playlist currentPlaylist;
   private LocalBroadcastManager broadcastManager;
   /**
    * These volatile fields are written by onStartCommand and onDestroy on the main thread while
    * onHandleIntent reads them on the worker thread; volatile makes those writes visible there.
    */
   private volatile boolean cancelled;
   private volatile Playlist.PlaylistExpander expander;
   private volatile Playlist.PlaylistLoader loader;
   /**
    * In-memory copy of the last status, put into error and not-loaded broadcasts. It starts at
    * UNKNOWN even when SharedPreferences still holds a value from an earlier instance.
    */
   private volatile PlaylistStatus status;

   public Audio316395_PlaylistManager() {
      super("Audio316395_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   /**
    * A maximum age of 0 turns off the staleness check in loadPlaylist, so any saved copy is
    * accepted. Intents built without this extra get the one-day default in onHandleIntent instead.
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent("com.mivorio.dev663676.app797303.Audio316395.PlaylistManager.action.LOAD", null, context, Audio316395_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev663676.app797303.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.mivorio.dev663676.app797303.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Returns the parsed playlist only when the loader neither failed nor was cancelled and the
    * file passes the age check. Every other path returns null, with the reason left in status:
    * NOT_FOUND, STALE or ERROR_LOADING, or the caller's LOADING when the loader reports failure or
    * cancellation.
    */
   private Playlist loadPlaylist(String filename, long maxAge) {
      long zero = 0L;
      this.loader = new Playlist.PlaylistLoader();
      Playlist playlist = null;
      if(this.loader != null) {
         long now;
         try {
            // now is taken before load; load fills in lastModified, which is compared against it
            // below.
            now = System.currentTimeMillis();
            this.loader.load(this, filename);
            if(this.loader.isCancelled() || this.loader.isFailed()) {
               return playlist;
            }

            // With a positive maxAge, a playlist saved too long ago (or in the future) is stale.
            long age = now - this.loader.lastModified;
            // Example: maxAge 5,000 ms, now 10,000, lastModified 4,000 gives age 6,000, above
            // maxAge, so status becomes STALE and null is returned. A maxAge of 0 or less parses
            // the file regardless of age.
            if(maxAge <= zero || age >= zero && age <= maxAge) {
               playlist = this.loader.parse(this);
               this.setStatus(PlaylistStatus.FRESH);
               // AudioService is told before onHandleIntent stores the result in currentPlaylist
               // and broadcasts PLAYLIST_LOADED.
               AudioService.onPlaylistLoaded(playlist);
               return playlist;
            }

            this.setStatus(PlaylistStatus.STALE);
         } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first. A
            // missing file is reported as NOT_FOUND rather than ERROR_LOADING, and receivers can
            // tell the two apart through the STATUS extra.
            playlist = null;
            this.setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      playlist = null;
      return playlist;
   }

   /**
    * Reads the status persisted by setStatus, so any component with a Context can query it. With
    * no stored STATUS key it answers UNKNOWN. persistStatus stores enum names via name(), which
    * valueOf maps back.
    */
   static PlaylistStatus getStatus(ContextWrapper wrapper) {
      PlaylistStatus fallback = PlaylistStatus.UNKNOWN;
      PlaylistStatus result = fallback;
      SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev663676.app797303.Audio316395.PlaylistManager", Context.MODE_PRIVATE);
      if(prefs != null) {
         result = fallback;
         if(prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
         }
      }

      return result;
   }

   /**
    * The action and broadcast strings in this class begin with this prefix; the extra keys use a
    * shorter one without the Audio316395 segment.
    */
   public static String getPackagePrefix() {
      return "com.mivorio.dev663676.app797303.Audio316395.PlaylistManager.";
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * A null playlist or a null or empty filename is refused with ERROR_SAVING and an error
    * broadcast before any file work. On success the status becomes SAVED and PLAYLIST_SAVED is
    * sent.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if(playlist == null || filename == null || "".equals(filename)) {
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.sendErrorBroadcast(filename, null);
         return;
      }

      this.setStatus(PlaylistStatus.SAVING);
      // The loader is kept in the field where onDestroy sees it. Because status is SAVING at that
      // point, onDestroy does not mark it cancelled.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if(this.loader != null) {
         try {
            this.loader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            this.sendSavedBroadcast(filename);
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.sendErrorBroadcast(filename, null);
         }

      }
   }

   /**
    * commit() writes synchronously, so the new value is stored before setStatus returns and a
    * following static getStatus call sees it.
    */
   private void persistStatus(String key, PlaylistStatus value) {
      SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev663676.app797303.Audio316395.PlaylistManager", Context.MODE_PRIVATE);
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString(key, value.name());
            editor.commit();
         }
      }

   }

   /**
    * The STATUS extra carries the status set just before this call, which is how receivers learn
    * which failure occurred. Filename and playlist id are added only when known.
    */
   private void sendErrorBroadcast(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev663676.app797303.Audio316395.PlaylistManager.broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.mivorio.dev663676.app797303.PlaylistManager.extra.STATUS", this.status.name());
      if(filename != null) {
         intent.putExtra("com.mivorio.dev663676.app797303.PlaylistManager.extra.FILENAME", filename);
      }

      if(playlistId != null) {
         intent.putExtra("com.mivorio.dev663676.app797303.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   private void sendSavedBroadcast(String filename) {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev663676.app797303.Audio316395.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.mivorio.dev663676.app797303.PlaylistManager.extra.FILENAME", filename);
      this.broadcastManager.sendBroadcast(intent);
   }

   /**
    * Broadcasts read the field and static queries read the preference; both are updated together
    * here.
    */
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      this.persistStatus("STATUS", this.status);
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static boolean isExpanding(ContextWrapper wrapper) {
      boolean result;
      if(getStatus(wrapper) == PlaylistStatus.EXPANDING) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   static boolean isLoading(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      boolean result;
      // EXPANDING counts as loading as well as LOADING itself.
      if(current != PlaylistStatus.LOADING && current != PlaylistStatus.EXPANDING) {
         result = false;
      } else {
         result = true;
      }

      return result;
   }

   static boolean isSaving(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      boolean result;
      // EXPANDING also answers true here, as an expansion may be followed by a save.
      if(current != PlaylistStatus.SAVING && current != PlaylistStatus.EXPANDING) {
         result = false;
      } else {
         result = true;
      }

      return result;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Created here because broadcasts are sent from onHandleIntent, which runs only after
      // onCreate.
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // During a save the loader is left alone. Otherwise a pending or running load is marked
      // CANCELLED directly through its state field.
      if(this.status != PlaylistStatus.SAVING) {
         if(this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
      }

      if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      // IntentService delivers intents one at a time on its worker thread, so LOAD, EXPAND and
      // SAVE never overlap within an instance.
      if(intent != null) {
         String action = intent.getAction();
         String filename;
         Intent broadcast;
         Playlist playlist;
         if("com.mivorio.dev663676.app797303.Audio316395.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra("com.mivorio.dev663676.app797303.PlaylistManager.extra.FILENAME");
            // Without the extra the limit is 86,400,000 ms, one day; createLoadIntent overrides it
            // with 0.
            long maxAge = intent.getLongExtra("com.mivorio.dev663676.app797303.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(filename != null && !"".equals(filename)) {
               playlist = this.loadPlaylist(filename, maxAge);
               // Checked after the load returns because CANCEL may arrive through onStartCommand
               // meanwhile. Cancellation outranks success: a playlist read before it is neither
               // stored in currentPlaylist nor announced as loaded.
               if(this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.sendErrorBroadcast(filename, null);
                  return;
               }

               // The STATUS extra tells receivers why the load failed, for example STALE or
               // NOT_FOUND.
               if(playlist == null) {
                  broadcast = new Intent();
                  broadcast.setAction("com.mivorio.dev663676.app797303.Audio316395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  broadcast.addCategory("android.intent.category.DEFAULT");
                  broadcast.putExtra("com.mivorio.dev663676.app797303.PlaylistManager.extra.STATUS", this.status.name());
                  broadcast.putExtra("com.mivorio.dev663676.app797303.PlaylistManager.extra.FILENAME", filename);
                  this.broadcastManager.sendBroadcast(broadcast);
               } else if(playlist != null) {
                  broadcast = new Intent();
                  broadcast.setAction("com.mivorio.dev663676.app797303.Audio316395.PlaylistManager.broadcast.PLAYLIST_LOADED");
                  broadcast.addCategory("android.intent.category.DEFAULT");
                  // currentPlaylist is set before the broadcast is sent, so receivers calling
                  // getCurrentPlaylist see the new playlist.
                  currentPlaylist = playlist;
                  broadcast.putExtra("com.mivorio.dev663676.app797303.PlaylistManager.extra.FILENAME", filename);
                  broadcast.putExtra("com.mivorio.dev663676.app797303.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                  this.broadcastManager.sendBroadcast(broadcast);
               }

               return;
            } else {
               // Reached for a null or empty filename. The error broadcast omits the filename
               // extra when it is null.
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.sendErrorBroadcast(filename, null);
            }
         } else {
            boolean saveAfterExpanding = false;
            if("com.mivorio.dev663676.app797303.Audio316395.PlaylistManager.action.EXPAND".equals(action)) {
               this.setStatus(PlaylistStatus.EXPANDING);
               playlist = currentPlaylist;
               Intent expandedBroadcast;
               Resources resources;
               String saveFilename;
               if(playlist != null) {
                  String playlistId = playlist.id;
                  // Four parallel string-array resource ids describe the tracks to add. They are
                  // read from Resources below and passed to the expander in this order.
                  int filesResId = intent.getIntExtra("com.mivorio.dev663676.app797303.PlaylistManager.extra.FILES_RES_ID", 0);
                  int titlesResId = intent.getIntExtra("com.mivorio.dev663676.app797303.PlaylistManager.extra.TITLES_RES_ID", 0);
                  int descriptionsResId = intent.getIntExtra("com.mivorio.dev663676.app797303.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                  int trackTypesResId = intent.getIntExtra("com.mivorio.dev663676.app797303.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                  saveFilename = intent.getStringExtra("com.mivorio.dev663676.app797303.PlaylistManager.extra.FILENAME");
                  // "".equals(null) is false, so a missing filename still reads the save flag.
                  // savePlaylist then refuses the null name with ERROR_SAVING.
                  if(!"".equals(saveFilename)) {
                     saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev663676.app797303.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                  }

                  Playlist expanded;
                  // A CANCEL that arrived before expansion starts skips the work entirely and
                  // reports the current playlist's id.
                  if(this.cancelled) {
                     this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                     this.sendErrorBroadcast(null, playlist.id);
                     return;
                  } else if(playlist != null) {
                     resources = this.getResources();
                     if(resources != null) {
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if(this.expander != null) {
                           String[] files = resources.getStringArray(filesResId);
                           String[] titles = resources.getStringArray(titlesResId);
                           String[] descriptions = resources.getStringArray(descriptionsResId);
                           String[] trackTypes = resources.getStringArray(trackTypesResId);
                           Playlist.PlaylistExpander newExpander = this.expander;
                           // The expander is built with the current playlist's id and title and
                           // copies its display settings, so the expanded playlist keeps them.
                           newExpander.fitWidth = playlist.fitWidth;
                           newExpander.scaleType = playlist.scaleType;
                           newExpander.fitHeight = playlist.fitHeight;
                           newExpander.quality = playlist.quality;
                           expanded = newExpander.expand(files, titles, descriptions, trackTypes).build();
                        } else {
                           expanded = null;
                        }
                     } else {
                        expanded = null;
                     }
                  } else {
                     expanded = null;
                  }

                  // The expander may be cancelled from onStartCommand or onDestroy during expand.
                  // A cancelled run reports CANCELLED_EXPANDING even if expand returned a
                  // playlist.
                  if(this.expander != null && this.expander.isCancelled()) {
                     this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                     this.sendErrorBroadcast(null, playlistId);
                  } else {
                     if(expanded != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist; currentPlaylist is
                        // replaced with it just below.
                        AudioService.onPlaylistExpanded(expanded);
                        if(expanded != null) {
                           expandedBroadcast = new Intent();
                           expandedBroadcast.setAction("com.mivorio.dev663676.app797303.Audio316395.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                           expandedBroadcast.addCategory("android.intent.category.DEFAULT");
                           currentPlaylist = expanded;
                           expandedBroadcast.putExtra("com.mivorio.dev663676.app797303.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                           this.broadcastManager.sendBroadcast(expandedBroadcast);
                        }

                        // The save runs after the expanded broadcast, so status moves on from
                        // EXPANDED to SAVED or ERROR_SAVING.
                        if(saveAfterExpanding) {
                           this.savePlaylist(expanded, saveFilename);
                        }
                     } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.sendErrorBroadcast(null, playlistId);
                     }
                  }

                  return;
               }

               // Reached when there is no current playlist; the error broadcast carries neither
               // filename nor id.
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.sendErrorBroadcast(null, null);
            } else {
               if("com.mivorio.dev663676.app797303.Audio316395.PlaylistManager.action.SAVE".equals(action)) {
                  // savePlaylist sets SAVING again and itself rejects a null currentPlaylist or an
                  // empty filename.
                  this.setStatus(PlaylistStatus.SAVING);
                  this.savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev663676.app797303.PlaylistManager.extra.FILENAME"));
               }

            }
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // Cancel requests act at once instead of waiting behind the queued work.
      if(intent != null) {
         String action = intent.getAction();
         // Runs on the main thread before super queues the intent, so it takes effect while an
         // earlier job is still inside onHandleIntent. Once queued, the CANCEL intent itself
         // matches no branch there.
         if("com.mivorio.dev663676.app797303.Audio316395.PlaylistManager.action.CANCEL".equals(action)) {
            this.cancelled = true;
            if(this.loader != null) {
               this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if(this.expander != null) {
               this.expander.cancel();
            }

            // Stopping lets the service be destroyed, and onDestroy then cancels any loader or
            // expander still pending or running.
            this.stopSelf();
         }
      }

      return super.onStartCommand(intent, flags, startId);
   }
}
