/*
 * Runs playlist work on the IntentService worker thread: loading a saved playlist from a file with
 * an optional age limit, expanding the current playlist from four string-array resources, and
 * saving it back to a file. Each handled action records its progress as a PlaylistStatus, both in
 * the status field and in private SharedPreferences, which the static readStatus and is-helpers
 * read from any component. It then announces the outcome through LocalBroadcastManager with
 * filename, playlist id or status extras. A loaded or expanded playlist becomes the static
 * currentPlaylist, which later expand and save requests work on. A cancel request is acted on in
 * onStartCommand, which flags the loader and expander and stops the service.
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

public class Audio604830_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast name is built from this prefix, while the extras use EXTRA_PREFIX
	 * instead.
	 */
	private static final String ACTION_PREFIX                     =
			"com.telderen.lagudjsungguhkumerasaresahlengkap.Audio604830.PlaylistManager.";
	private static final String EXTRA_PREFIX                      =
			"com.telderen.lagudjsungguhkumerasaresahlengkap.PlaylistManager.";
	private static final String AUDIO_PREFS_KEY                   =
			"com.telderen.lagudjsungguhkumerasaresahlengkap.Audio604830.PlaylistManager";
	private static final String ACTION_LOAD                       =
			ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND                     =
			ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE                       =
			ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL                     =
			ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED         =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED     =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED       =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED          =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR                   =
			ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_FILENAME                    =
			EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS           =
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS                      =
			EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING        =
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID                =
			EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID               =
			EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID         =
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID          =
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID                 =
			EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final long   DAY_IN_MILLISECS                  = DateUtils.DAY_IN_MILLIS;
	/**
	 * Static, so the last loaded or expanded playlist outlives this service instance and is shared
	 * with setCurrentPlaylist and getCurrentPlaylist callers in the same process.
	 */
	private static       Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand writes the cancel state on the main thread
	 * while onHandleIntent reads it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio604830_PlaylistManager() {
		super("Audio604830_PlaylistManager");
	}

	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio604830_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent lacking
		// this extra gets one day from onHandleIntent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist saved under filename, or null when the load is cancelled, fails, finds
	 * no file or finds a save that is too old. Every outcome except a cancel persists its own
	 * status, which onHandleIntent then reports.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
			try {
				long timeNowMillis = System.currentTimeMillis();

				// Fetch back info about the Playlist saved file and
				// get the time when it was saved as milliseconds since January
				// 1, 1970
				playlistLoader.load(this, filename);

				// A cancel persists no status here, so it stays at LOADING, which onHandleIntent
				// set. A file that is no playlist is ERROR_LOADING, persisted below.
				if (playlistLoader.hasError()) {
					errorStatus = PlaylistStatus.ERROR_LOADING;
				}
				if (playlistLoader.isCancelled() || playlistLoader.hasError()) {
					return playlist;
				}
				long ageMillis = timeNowMillis - playlistLoader.timestamp;
				// Example: maxAgeMillis 86,400,000 (one day) and a file saved 25 hours ago give
				// ageMillis 90,000,000, which is over the limit, so STALE is stored and null
				// returned. A timestamp later than now gives a negative age and is stale too.
				if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
					persistStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = playlistLoader.getPlaylist(this);
				// FRESH is stored before AudioService.onPlaylistLoaded is called, so status
				// readers already see FRESH when it is notified.
				persistStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);

			} catch (FileNotFoundException ex) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException ex) {
				ex.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			} finally {
				// Only the exception and loader error paths set errorStatus. The success and
				// stale paths have already persisted their own status.
				if (errorStatus != PlaylistStatus.UNKNOWN) {
					persistStatus(errorStatus);
				}
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. A stored name that matches no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs =
				contextWrapper.getSharedPreferences(AUDIO_PREFS_KEY, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			returnStatus =
					PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return returnStatus;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Refuses a null playlist or a null or empty filename with ERROR_SAVING plus an error
	 * broadcast. Otherwise it writes the file through a new loader wrapping the playlist, then
	 * broadcasts PLAYLIST_SAVED, or stores ERROR_SAVING and broadcasts an error on IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			persistStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// While the status is SAVING, onDestroy leaves the loader's state untouched.
		persistStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, filename);
				persistStatus(PlaylistStatus.SAVED);

				// Tell broadcast listeners that the playlist was saved
				Intent localIntent = new Intent();
				localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(localIntent);
			} catch (IOException e) {
				e.printStackTrace();
				persistStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * The in-memory status is what broadcastError and the NOT_LOADED broadcast send, so callers
	 * persist a status first and broadcast after.
	 */
	private void persistStatus(PlaylistStatus newStatus) {
		// Keep the latest status in memory.
		status = newStatus;

		// Also store it in SharedPreferences so that other components can read it.
		SharedPreferences sharedPrefs =
				getSharedPreferences(AUDIO_PREFS_KEY, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a readStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	/**
	 * The failing status must be persisted before this call, since EXTRA_STATUS is taken from the
	 * status field; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlist_id != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		broadcastManager.sendBroadcast(localIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus readStatus = readStatus(contextWrapper);
			// EXPANDING counts as loading too, so isLoading, isExpanding and isSavingOrExpanding
			// are all true at the same time during an expand.
			return (readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus readStatus = readStatus(contextWrapper);
		return (readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Unless a save is in progress, a loader that is still running or pending is marked
		// CANCELLED; a running or pending expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isRunning() || playlistLoader.isPending()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			boolean cancellable = false;
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				cancellable = true;
			}
			if (cancellable) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Handles one intent at a time on the worker thread. Each path stores a starting status before
	 * any file or resource access, so status readers see the work as in progress.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Default the Intent filename
		String savedFilename = "";
		boolean save = false;

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				persistStatus(PlaylistStatus.LOADING);

				// Get the saved Playlist filename.
				savedFilename = intent.getStringExtra(EXTRA_FILENAME);

				// The end result of handling the Intent is a fresh Playlist
				Playlist freshPlaylist = null;
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_IN_MILLISECS);
				// A missing or empty filename fails at once with ERROR_LOADING, and no load is
				// attempted.
				if (savedFilename != null && !"".equals(savedFilename)) {
					freshPlaylist = loadPlaylist(savedFilename, maxAgeMillis);
				} else {
					persistStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(savedFilename, null);
					return;
				}
				// Cancellation is checked before the result, so a playlist that finished loading
				// is still dropped if a cancel arrived meanwhile.
				if (cancelled || ((playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))) {
					persistStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(savedFilename, null);
				} else if (freshPlaylist != null) {
					// Tell broadcast listeners that the playlist was loaded
					if (freshPlaylist != null) {
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only on a successful, uncancelled load.
						currentPlaylist = freshPlaylist;
						localIntent.putExtra(EXTRA_FILENAME, savedFilename);
						localIntent.putExtra(EXTRA_PLAYLIST_ID, freshPlaylist.id);
						broadcastManager.sendBroadcast(localIntent);
					}
				} else {
					// Tell broadcast receivers that the playlist was not loaded
					Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status sent here is whatever loadPlaylist stored, such as STALE,
					// NOT_FOUND or ERROR_LOADING.
					localIntent.putExtra(EXTRA_STATUS, status.name());
					localIntent.putExtra(EXTRA_FILENAME, savedFilename);
					broadcastManager.sendBroadcast(localIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				persistStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the static current playlist, so a load or setCurrentPlaylist
				// must have supplied one first; otherwise ERROR_EXPANDING is stored and an error
				// with no id is broadcast.
				Playlist basePlaylist = currentPlaylist;

				if (basePlaylist != null) {
					String basePlaylistId = basePlaylist.id;

					// Get the resource ids of the playlist's string arrays
					int files_resource_id =
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles_resource_id =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions_resource_id =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int track_types_resource_id =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					savedFilename = intent.getStringExtra(EXTRA_FILENAME);
					// The save flag is read only when the filename is not the empty string;
					// savePlaylist itself rejects a null name with ERROR_SAVING.
					if (!"".equals(savedFilename)) {
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// The end result of handling the Intent is a fresh Playlist
					Playlist freshPlaylist = null;
					// A cancel that arrived earlier stops the expand here, before any resources
					// are read.
					if (cancelled) {
						persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(
									basePlaylist.id, basePlaylist.name);
							if (playlistExpander != null) {
								// Load the files, titles, and descriptions arrays from
								// resources
								String[] files_array =
										resources.getStringArray(files_resource_id);
								String[] titles_array =
										resources.getStringArray(titles_resource_id);
								String[] descriptions_array =
										resources.getStringArray(descriptions_resource_id);
								String[] track_types_array =
										resources.getStringArray(track_types_resource_id);
								// These base metadata fields are copied onto the expander before
								// it builds the new playlist.
								playlistExpander.description =
										basePlaylist.description;
								playlistExpander.author =
										basePlaylist.author;
								playlistExpander.imageUrl =
										basePlaylist.imageUrl;
								playlistExpander.version = basePlaylist.version;
								playlistExpander.activityClassName = basePlaylist.activityClassName;
								freshPlaylist = playlistExpander.expand(files_array,
										titles_array, descriptions_array, track_types_array).build();
							}
						}
					}
					// A cancel during the expand wins over a playlist that was built anyway.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
						return;
					}
					if (freshPlaylist != null) {
						persistStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(basePlaylist);
						// Tell broadcast listeners that the playlist was expanded
						if (freshPlaylist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = freshPlaylist;
							localIntent.putExtra(EXTRA_PLAYLIST_ID, freshPlaylist.id);
							broadcastManager.sendBroadcast(localIntent);
						}
					} else {
						persistStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
						return;
					}
					// The save runs only after EXPANDED has been broadcast and currentPlaylist
					// replaced, so the status then moves on to SAVING, then SAVED or ERROR_SAVING.
					if (save) {
						savePlaylist(freshPlaylist, savedFilename);
					}
				} else {
					persistStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				persistStatus(PlaylistStatus.SAVING);
				savedFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whichever playlist is current when this intent reaches the worker, which
				// may come from a load or expand queued before it.
				savePlaylist(currentPlaylist, savedFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
