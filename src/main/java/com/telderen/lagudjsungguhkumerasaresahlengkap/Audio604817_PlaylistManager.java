/*
 * Loads, expands and saves a playlist as queued service work, one request at a time on the
 * IntentService worker thread. CANCEL is intercepted in onStartCommand on the main thread, where
 * it sets a flag and marks the current loader or expander cancelled while the worker may still be
 * busy. Every step records a PlaylistStatus both in a field and in SharedPreferences, so the
 * static getStatus and isLoading style queries can read it from any context. Results go out as
 * local broadcasts carrying the file name, playlist id or status. The static currentPlaylist is
 * shared state: LOAD sets it, EXPAND reads and replaces it, and SAVE writes it out.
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

/**
 * Helper to handle playlist operations: load, expand, save
 */

public class Audio604817_PlaylistManager extends IntentService {
    /**
     * Broadcast action names also start with this prefix, and getActionPrefix exposes it to
     * receivers.
     */
    private static final String PlaylistManager_ACTION_PREFIX = "com.telderen.lagudjsungguhkumerasaresahlengkap.Audio604817.PlaylistManager.";
    /**
     * Name of the preferences file that holds only the persisted status.
     */
    private static final String PlaylistManager_PREFERENCES = "com.telderen.lagudjsungguhkumerasaresahlengkap.Audio604817.PlaylistManager";
    private static final String PlaylistManager_ACTION_LOAD = PlaylistManager_ACTION_PREFIX + "action.LOAD";
    private static final String PlaylistManager_ACTION_EXPAND = PlaylistManager_ACTION_PREFIX + "action.EXPAND";
    private static final String PlaylistManager_ACTION_CANCEL = PlaylistManager_ACTION_PREFIX + "action.CANCEL";
    private static final String PlaylistManager_ACTION_SAVE = PlaylistManager_ACTION_PREFIX + "action.SAVE";
    private static final String PlaylistManager_BROADCAST_ACTION_PREFIX = PlaylistManager_ACTION_PREFIX + "broadcast.";
    private static final String PlaylistManager_BROADCAST_ACTION_PLAYLIST_LOADED = PlaylistManager_BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String PlaylistManager_BROADCAST_ACTION_PLAYLIST_NOT_LOADED = PlaylistManager_BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String PlaylistManager_BROADCAST_ACTION_PLAYLIST_SAVED = PlaylistManager_BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String PlaylistManager_BROADCAST_ACTION_PLAYLIST_EXPANDED = PlaylistManager_BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String PlaylistManager_BROADCAST_ACTION_ERROR = PlaylistManager_BROADCAST_ACTION_PREFIX + "ERROR";
    /**
     * Extra keys use their own prefix, so senders and receivers must use these constants.
     */
    private static final String PlaylistManager_EXTRA_PREFIX = "com.telderen.lagudjsungguhkumerasaresahlengkap.PlaylistManager.extra.";
    private static final String PlaylistManager_EXTRA_FILENAME = PlaylistManager_EXTRA_PREFIX + "FILENAME";
    /**
     * A value of 0 or less turns off the age check in loadPlaylist.
     */
    private static final String PlaylistManager_EXTRA_MAX_AGE_MILLISECS = PlaylistManager_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * This and the next three extras are string-array resource ids read by EXPAND; each defaults
     * to 0 when absent.
     */
    private static final String PlaylistManager_EXTRA_FILES_RES_ID = PlaylistManager_EXTRA_PREFIX + "FILES_RES_ID";
    private static final String PlaylistManager_EXTRA_TITLES_RES_ID = PlaylistManager_EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String PlaylistManager_EXTRA_DESCRIPTIONS_RES_ID = PlaylistManager_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String PlaylistManager_EXTRA_TRACK_TYPES_RES_ID = PlaylistManager_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String PlaylistManager_EXTRA_PLAYLIST_ID = PlaylistManager_EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String PlaylistManager_EXTRA_SAVE_AFTER_EXPANDING = PlaylistManager_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String PlaylistManager_EXTRA_STATUS = PlaylistManager_EXTRA_PREFIX + "STATUS";

    /**
     * The value stored under this key is the status enum name written by setStatus.
     */
    private static final String PlaylistManager_STATUS_KEY = "STATUS";

    // one day
    private static final long PlaylistManager_DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Static, so it outlives a service instance between requests and can be set from outside
     * through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * volatile because the worker thread writes it while onDestroy and onStartCommand read it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once set by CANCEL it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each load or save so that a cancel reaches whichever loader is current.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audio604817_PlaylistManager() {
        // The name is used for the IntentService worker thread.
        super(Audio604817_PlaylistManager.class.getSimpleName());
    }

    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(PlaylistManager_ACTION_LOAD, null, context, Audio604817_PlaylistManager.class);
        intent.putExtra(Audio604817_PlaylistManager.PlaylistManager_EXTRA_FILENAME, fileName);
        // A max age of 0 makes the loaded playlist count as fresh whatever its timestamp; an
        // intent without this extra gets the one-day default.
        intent.putExtra(Audio604817_PlaylistManager.PlaylistManager_EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, loader error, stale data, a missing file or an I/O error, and sets
     * the matching status in every case except cancel. On success it sets FRESH and notifies
     * AudioService before returning.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        // Assigned to the field before load() so that onStartCommand and onDestroy can cancel it
        // mid-load.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // now is captured before loading, so the age is measured from the start of the
                // load.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                // On cancel or loader error, null is returned. A cancel leaves the status as the
                // caller left it (LOADING); a file that is no playlist is ERROR_LOADING.
                if (playlistLoader.hasError()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (playlistLoader.isCancelled() || playlistLoader.hasError()) return playlist;
                long age = now - playlistLoader.timestamp;
                // Example: maxAge 86,400,000 and an age of 28,800,000 ms pass; an age of
                // 90,000,000 ms, or a negative age from a timestamp ahead of now, is STALE.
                if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is notified here, before onHandleIntent sends the loaded broadcast.
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException fnfe) {
                // FileNotFoundException must be caught before IOException, its superclass, or this
                // clause would be unreachable and fail to compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so it works whether or not the service is running;
     * it returns UNKNOWN when nothing is stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PlaylistManager_PREFERENCES, Context.MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains(PlaylistManager_STATUS_KEY))) {
            status = PlaylistStatus.valueOf(preferences.getString(PlaylistManager_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return PlaylistManager_ACTION_PREFIX;
    }

    /**
     * Lets callers supply the playlist that later EXPAND and SAVE requests work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * @param fileName - save to this file name
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null or empty name records ERROR_SAVING and broadcasts an error
        // without touching any file.
        if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader wraps the playlist being saved; while the status is SAVING, onDestroy leaves
        // this loader running.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader != null) {
            try {
                playlistLoader.save(this, fileName);
                // SAVED is stored before the broadcast, so a receiver that calls getStatus already
                // sees it.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(PlaylistManager_BROADCAST_ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(PlaylistManager_EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(intent);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * The field feeds broadcast extras and the preferences feed the static queries; commit()
     * writes synchronously, so the new value is stored before this method returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PlaylistManager_PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PlaylistManager_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so every caller runs setStatus before calling this.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PlaylistManager_BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PlaylistManager_EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(PlaylistManager_EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(PlaylistManager_EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus cstatus = getStatus(cw);
        return cstatus == PlaylistStatus.LOADING || cstatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus cstatus = getStatus(cw);
        return cstatus == PlaylistStatus.SAVING || cstatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any request is handled, since every broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled on destroy; only a loader that is running or pending
        // is marked cancelled.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)) {
            if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (PlaylistManager_ACTION_LOAD.equals(action)) {
                // LOADING is stored first so that isLoading is true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(PlaylistManager_EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(PlaylistManager_EXTRA_MAX_AGE_MILLISECS, PlaylistManager_DEFAULT_MAX_AGE_MILLISECS);
                if ((fileName == null) || ("".equals(fileName))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Cancellation is checked from three sources, the flag, the loader state and
                    // an expander left from an earlier EXPAND, and it wins over a loaded playlist.
                    if ((cancelled) || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent bintent = new Intent();
                            bintent.setAction(PlaylistManager_BROADCAST_ACTION_PLAYLIST_LOADED);
                            bintent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            bintent.putExtra(PlaylistManager_EXTRA_FILENAME, fileName);
                            bintent.putExtra(PlaylistManager_EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(bintent);
                        }
                    } else {
                        Intent bintent = new Intent();
                        bintent.setAction(PlaylistManager_BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status extra tells NOT_FOUND, STALE and ERROR_LOADING apart for the
                        // receiver.
                        bintent.putExtra(PlaylistManager_EXTRA_STATUS, status.name());
                        bintent.putExtra(PlaylistManager_EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(bintent);
                    }
                }
            } else if (PlaylistManager_ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String fileName = "";
                // This snapshot keeps the expansion on one playlist even if setCurrentPlaylist is
                // called meanwhile.
                Playlist cPlaylist = currentPlaylist;
                boolean doSavePlaylist = false;
                Playlist playlist = null;
                String playlistId = null;
                if (cPlaylist != null) {
                    playlistId = cPlaylist.id;
                    // Each of the four ids is passed to getStringArray below, so each must name a
                    // string-array resource.
                    int fileResId = intent.getIntExtra(PlaylistManager_EXTRA_FILES_RES_ID, 0);
                    int titleResId = intent.getIntExtra(PlaylistManager_EXTRA_TITLES_RES_ID, 0);
                    int descriptionResId = intent.getIntExtra(PlaylistManager_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeResId = intent.getIntExtra(PlaylistManager_EXTRA_TRACK_TYPES_RES_ID, 0);
                    fileName = intent.getStringExtra(PlaylistManager_EXTRA_FILENAME);
                    // A null name also passes this test, and savePlaylist then records
                    // ERROR_SAVING.
                    if (!"".equals(fileName) && intent.getBooleanExtra(PlaylistManager_EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        doSavePlaylist = true;
                    }
                    // A cancel that arrived before expansion starts stops the request before any
                    // array is read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, cPlaylist.id);
                        return;
                    } else {
                        if (cPlaylist != null) {
                            Resources resources = this.getResources();
                            if (resources != null) {
                                // A fresh expander takes the id and name, and the metadata copied
                                // below, from the current playlist, so only the track list comes
                                // from the arrays.
                                playlistExpander = new Playlist.PlaylistExpander(cPlaylist.id, cPlaylist.name);
                                if (playlistExpander != null) {
                                    String files[] = resources.getStringArray(fileResId);
                                    String titles[] = resources.getStringArray(titleResId);
                                    String descriptions[] = resources.getStringArray(descriptionResId);
                                    String trackTypes[] = resources.getStringArray(trackTypeResId);
                                    playlistExpander.description = cPlaylist.description;
                                    playlistExpander.author = cPlaylist.author;
                                    playlistExpander.category = cPlaylist.category;
                                    playlistExpander.source = cPlaylist.source;
                                    playlistExpander.activityClassName = cPlaylist.activityClassName;
                                    playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    if (playlistExpander != null) {
                        // This catches a cancel that arrived while expand() was running.
                        if (playlistExpander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                            return;
                        }
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the snapshot that was expanded, not the newly
                        // built playlist.
                        AudioService.onPlaylistExpanded(cPlaylist);
                        if (playlist != null) {
                            Intent bintent = new Intent();
                            bintent.setAction(PlaylistManager_BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            bintent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            bintent.putExtra(PlaylistManager_EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(bintent);
                        }
                        // The save runs after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (doSavePlaylist) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, and the error carries
                    // neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (PlaylistManager_ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(PlaylistManager_EXTRA_FILENAME);
                // The playlist saved is whatever currentPlaylist holds when this request runs.
                savePlaylist(currentPlaylist, fileName);
            } else if (PlaylistManager_ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a CANCEL takes effect while the worker is
     * still busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && PlaylistManager_ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf() asks the service to stop, and onDestroy then runs its own cancel checks.
            stopSelf();
        }
        // Every intent, CANCEL included, is handed on and queued; CANCEL does nothing further in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
