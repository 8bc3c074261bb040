/*
 * Runs playlist work on the IntentService worker thread, one request at a time: loading a saved
 * playlist file, expanding the current playlist from string-array resources, and saving it. Each
 * load, expand and save sets a status that is held in a volatile field and also committed to
 * SharedPreferences, so the static helpers such as isLoading can read progress from any context.
 * Results go out as local broadcasts carrying the filename, playlist id or status name. The static
 * currentPlaylist is the input for expand and save, and a successful load or expand replaces it. A
 * cancel intent is caught in onStartCommand on the main thread, where it flags the running loader
 * or expander so the worker sees the cancellation after its current step ends.
 */
package com.telderen.lagudjsungguhkumerasaresahlengkap;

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

public class Audio604822_PlaylistManager extends IntentService {
  private static final String pkg = "com.telderen.lagudjsungguhkumerasaresahlengkap";
  // Prefix of actions and broadcasts
  private static final String actionPrefix = pkg + ".Audio604822.PlaylistManager.";
  // Prefix of extras
  private static final String prefix = pkg + ".PlaylistManager.";
  /**
   * SharedPreferences file whose only key, STATUS_KEY, holds the name of the last PlaylistStatus
   * set by setStatus.
   */
  private static final String PREFS_NAME = pkg + ".Audio604822.PlaylistManager";

  private static final String STATUS_KEY = "STATUS";

  // Background actions:

  // Load a saved playlist file (broadcasts PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR)
  private static final String ACTION_LOAD = actionPrefix + "action.LOAD";

  // Build a playlist from the resource arrays (broadcasts PLAYLIST_EXPANDED or ERROR)
  private static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";

  /**
   * Save the current playlist to a file (broadcasts PLAYLIST_SAVED or ERROR)
   */
  private static final String ACTION_SAVE = actionPrefix + "action.SAVE";

  // Cancel a running load or expand
  private static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";

  // Broadcast actions:

  private static final String BROADCAST_ERROR = actionPrefix + "broadcast.ERROR";
  /**
   * Load finished; carries EXTRA_FILENAME and EXTRA_PLAYLIST_ID
   */
  static final String BROADCAST_PLAYLIST_LOADED = actionPrefix + "broadcast.PLAYLIST_LOADED";
  /**
   * Load gave no playlist; carries EXTRA_STATUS (for example STALE or NOT_FOUND) and
   * EXTRA_FILENAME
   */
  static final String BROADCAST_PLAYLIST_NOT_LOADED = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
  // Expand finished
  static final String BROADCAST_PLAYLIST_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
  // Save finished
  private static final String BROADCAST_PLAYLIST_SAVED = actionPrefix + "broadcast.PLAYLIST_SAVED";

  /**
   * Holds a PlaylistStatus name() string, which a receiver can turn back into the enum with
   * valueOf.
   */
  static final String EXTRA_STATUS = prefix + "extra.STATUS";

  private static final String EXTRA_PLAYLIST_ID = prefix + "extra.PLAYLIST_ID";

  // Maximum allowed age of the saved playlist; an older file is treated as stale (0 disables the check)
  static final String EXTRA_MAX_AGE_MILLISECS = prefix + "extra.MAX_AGE_MILLISECS";

  /**
   * Playlist file name, used by load, by save and by expand when saving afterwards
   */
  static final String EXTRA_FILENAME = prefix + "extra.FILENAME";

  // String-array resource with the track file names
  static final String EXTRA_FILES_RES_ID = prefix + "extra.FILES_RES_ID";

  // String-array resource with the track titles
  static final String EXTRA_TITLES_RES_ID = prefix + "extra.TITLES_RES_ID";

  // String-array resource with the track descriptions
  static final String EXTRA_DESCRIPTIONS_RES_ID = prefix + "extra.DESCRIPTIONS_RES_ID";

  // String-array resource with the track types
  static final String EXTRA_TRACK_TYPES_RES_ID = prefix + "extra.TRACK_TYPES_RES_ID";

  /**
   * Only honoured when the filename extra is not empty
   */
  private static final String EXTRA_SAVE_AFTER_EXPANDING = prefix + "extra.SAVE_AFTER_EXPANDING";

  /**
   * Static so the playlist outlives this service instance, which IntentService stops once its
   * queue is empty.
   */
  private static Playlist currentPlaylist;
  /**
   * The volatile fields are written on the worker thread and read in onStartCommand and onDestroy
   * on the main thread.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  private volatile Playlist.PlaylistLoader loader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio604822_PlaylistManager() {
    super("Audio604822_PlaylistManager");
  }

  /**
   * A max age of 0 turns the staleness check off; without this extra the load handler would
   * default to one day.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio604822_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns null when the load is cancelled, fails, finds no file or is stale. Example: with
   * maxAgeMillis 86,400,000 and a file stamped 172,800,000 ms before startTime, age exceeds the
   * limit and STALE is set. A timestamp later than startTime gives a negative age and is also
   * stale.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    loader = new Playlist.PlaylistLoader();
    Playlist loadedPlaylist = null;
    if (loader != null) {
      PlaylistStatus failure;
      try {
        // Taken before the read, so the age is measured from the time of the request and not after
        // the file read.
        long startTime = System.currentTimeMillis();
        loader.load(this, filename);
        if (  (!loader.isCancelled())
            &&(!loader.hasError())
           )
        {
          // A saved file older than the allowed age is stale
          long age = startTime - loader.timestamp;
          if (  (maxAgeMillis > 0)
              &&(  (age < 0)
                 ||(age > maxAgeMillis)
                 )
             )
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          loadedPlaylist = loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // Only a fresh playlist is passed to AudioService; stale, failed and cancelled loads are
          // not.
          AudioService.onPlaylistLoaded(loadedPlaylist);
        }
        else if (loader.hasError()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // Returning inside the try means the setStatus below runs only after one of the caught
        // exceptions.
        return loadedPlaylist;
      } catch (FileNotFoundException e) {
        failure = PlaylistStatus.NOT_FOUND;
      } catch (IOException e) {
        e.printStackTrace();
        failure = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(failure);
    }
    return loadedPlaylist;
  }

  /**
   * Gives UNKNOWN when no status has been saved yet; valueOf throws IllegalArgumentException if
   * the stored string is not a constant name.
   */
  static PlaylistStatus readStatus(ContextWrapper cw) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      if (sharedPreferences.contains(STATUS_KEY)) {
        status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  /**
   * Returns the same string as actionPrefix, so callers can match the broadcast actions without
   * the private constants.
   */
  public static String getActionPrefix() {
    return "com.telderen.lagudjsungguhkumerasaresahlengkap.Audio604822.PlaylistManager.";
  }

  /**
   * Lets other components supply the playlist that the expand and save actions work on.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty filename sets ERROR_SAVING and broadcasts an error without
   * touching any file. Otherwise the playlist is wrapped in a new loader, which writes it out.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if ((playlist == null) || (filename == null) || ("".equals(filename))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);
    // Keeping the loader in the field while status is SAVING stops onDestroy from cancelling this
    // write.
    loader = new Playlist.PlaylistLoader(playlist);

    if (loader != null) {
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);

        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  /**
   * commit() writes synchronously, so the new status is stored before any broadcast that follows
   * and a receiver calling readStatus sees it.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString(STATUS_KEY, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Sends the current status field, so callers must call setStatus before this method.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent errorIntent = new Intent();
    errorIntent.setAction(BROADCAST_ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      errorIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      errorIntent.putExtra(Audio604822_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(errorIntent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper contextProvider) {
    PlaylistStatus status = Audio604822_PlaylistManager.readStatus(contextProvider);
    return status == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as loading here, as well as in isSavingOrExpanding.
   */
  static boolean isLoading(ContextWrapper contextProvider) {
    PlaylistStatus status = Audio604822_PlaylistManager.readStatus(contextProvider);
    return (  (status == PlaylistStatus.LOADING)
            || (status == PlaylistStatus.EXPANDING)
            );
  }

  static boolean isSavingOrExpanding(ContextWrapper contextProvider) {
    PlaylistStatus status = Audio604822_PlaylistManager.readStatus(contextProvider);
    return (  (status == PlaylistStatus.SAVING)
            || (status == PlaylistStatus.EXPANDING)
            );
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Created before any intent is handled, since every result path sends through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader that is saving is left alone; only a load loader that is still running or pending
    // is marked cancelled.
    if (  (status != PlaylistStatus.SAVING)
        &&(loader!=null)
        &&(  (loader.isRunning())
            ||(loader.isPending())
           )
       )
    {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (  (expander!=null)
        &&(  (expander.isRunning())
            ||(expander.isPending())
           )
       )
    {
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

        Playlist loadedPlaylist = null;

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to one day
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

        if (  (filename != null)
            &&(!"".equals(filename))
           )
        {
          loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
        }
        else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        // Set by a cancel intent in onStartCommand while loadPlaylist was running.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (  ( (loader != null) && (loader.isCancelled()) )
            ||( (expander != null) && (expander.isCancelled()) )
           )
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }

        if (loadedPlaylist != null) {
          if (loadedPlaylist != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaced before the broadcast, so a receiver calling getCurrentPlaylist gets the new
            // playlist.
            currentPlaylist = loadedPlaylist;
            i.putExtra(EXTRA_FILENAME, filename);
            i.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
            broadcastManager.sendBroadcast(i);
          }
        }
        else {
          Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

          // The status loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING, tells the
          // receiver why nothing loaded.
          notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
          notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(notLoadedIntent);
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // Expansion starts from the current playlist
        Playlist startWithPlaylist = currentPlaylist;
        // Nothing to expand until a load or setCurrentPlaylist has set a playlist.
        if (startWithPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = startWithPlaylist.id;

        // All four resource ids must be supplied; getStringArray with the default 0 throws
        // Resources.NotFoundException.
        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);

        boolean saveAfterExpanding = (  (!"".equals(filename))
                &&(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
                           );

        Playlist expandedPlaylist = null;
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, startWithPlaylist.id);
          expandedPlaylist = null;
          return;
        }
        else if (startWithPlaylist != null) {
          Resources resources = getResources();
          if (resources != null) {
            // The expander keeps the id and name, and the lines below copy the track, position,
            // shuffle, repeat and activity class, so playback state carries over to the expanded
            // playlist.
            expander = new Playlist.PlaylistExpander(startWithPlaylist.id, startWithPlaylist.name);
            if (expander != null) {
              String[] filesArray = resources.getStringArray(filesResId);
              String[] titlesArray = resources.getStringArray(titlesResId);
              String[] descriptionsArray = resources.getStringArray(descriptionsResId);
              String[] trackTypesArray = resources.getStringArray(trackTypesId);

              expander.currentTrack = startWithPlaylist.currentTrack;
              expander.shuffleMode = startWithPlaylist.shuffleMode;
              expander.currentPosition = startWithPlaylist.currentPosition;
              expander.repeatMode = startWithPlaylist.repeatMode;
              expander.activityClassName = startWithPlaylist.activityClassName;
              expandedPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray)
                  .build();
            }
          }
        }
        // Cancellation is checked first, so a cancelled expand never replaces currentPlaylist.
        if (  (expander!=null)
            &&(expander.isCancelled())
           )
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        }
        else if (expandedPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService receives the starting playlist, before currentPlaylist is replaced by the
          // expanded one.
          AudioService.onPlaylistExpanded(startWithPlaylist);

          if (expandedPlaylist != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(i);
          }
          if (saveAfterExpanding)
          {
            // Sets SAVING and then SAVED or ERROR_SAVING, so the last stored status may be a save
            // status instead of EXPANDED.
            savePlaylist(expandedPlaylist,filename);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        // savePlaylist sets SAVING again, and it reports ERROR_SAVING itself if currentPlaylist is
        // still null.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (  (intent != null)
        &&(ACTION_CANCEL.equals(intent.getAction()))
       )
    {
      cancelled = true;
      if (loader!=null)
      {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander!=null)
      {
        expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
