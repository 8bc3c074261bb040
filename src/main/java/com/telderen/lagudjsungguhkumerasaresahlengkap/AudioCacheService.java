/*
 * Keeps the download cache map for the current cache file and drives the worker services around
 * it. It starts AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater and FileDownloader by intent,
 * and learns their outcomes through four receivers registered on a LocalBroadcastManager. Each
 * outcome updates the current AudioCacheMap or the saving, loading and pending-download
 * bookkeeping, then is rebroadcast locally under this service's own ACTION_ constants. Maps are
 * shared with the workers through a static registry keyed by cache filename, and a map counts as
 * dirty when its last status change is newer than the start of the last completed save. While
 * downloads are pending the service runs in the foreground with a progress notification; onCreate
 * sets broadcastManager and registers the receivers that every later step relies on.
 */
package com.telderen.lagudjsungguhkumerasaresahlengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheListener {
	/**
	 * Wall-clock milliseconds of the last status change, load or merge; compared with lastSaveTime
	 * in isDirty.
	 */
	private long lastChangeTime;
	/**
	 * Set from saveStartTime only when the saver reports SAVED, so a cancelled or failed save
	 * leaves the map dirty.
	 */
	private long lastSaveTime;
	/**
	 * Taken in startSave just before the saver starts; the saver receiver copies it into
	 * lastSaveTime on success.
	 */
	private long saveStartTime;
	/**
	 * Cache filename whose map is held in cacheMap; save and load commands without a name fall
	 * back to it, and download intents carry it so receivers can tell whether an event concerns
	 * this file.
	 */
	private String currentFilename = "";
	/**
	 * Name of the save in flight, or empty (null before onCreate); startSave refuses a second save
	 * of the same name, and saver broadcasts for any other name are ignored.
	 */
	private String savingName;
	/**
	 * Name of the load started by loadCache, or empty; loadCache refuses to repeat it, and loader
	 * CANCELLED, FILE_NOT_FOUND and ERROR broadcasts only count when they match it.
	 */
	private String loadingName;
	/**
	 * Filename to load once the running save ends; each saver outcome starts it through loadCache
	 * and then empties it.
	 */
	private String pendingLoad = "";

	/**
	 * Extra StatusCallback that itemListener forwards each status change to, when it is non-null.
	 */
	private StatusCallback listener;

	/**
	 * Receives outcomes from AudioCacheSaver. Every branch requires the reported filename to equal
	 * savingName, so reports for an earlier or different save change nothing; each matching branch
	 * then frees savingName and starts any pending load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename;
			
			if ("com.telderen.lagudjsungguhkumerasaresahlengkap.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				filename = intent.getStringExtra(
						EXTRA_FILENAME);
				if (filename != null && filename.equals(savingName)) {
					// A change made while the save ran may have missed the file: only changes
					// before the save started count as saved.
					lastSaveTime = saveStartTime;
					
					// Passes the success on to local listeners under this service's own SAVED
					// action, keeping the filename.
					Intent broadcast = new Intent();
					broadcast.setAction(AudioCacheService.ACTION_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);

					// Emptying savingName lets startSave accept a new save of the same file.
					savingName = "";
					if (pendingLoad != null
							&& pendingLoad.length() > 0) {
						loadCache(pendingLoad);
						pendingLoad = "";
					}
				}
			} else if ("com.telderen.lagudjsungguhkumerasaresahlengkap.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				filename = intent
						.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingName)) {
					sendCancelled(filename);

					savingName = "";
					if (pendingLoad != null
							&& pendingLoad.length() > 0) {
						loadCache(pendingLoad);
						pendingLoad = "";
					}
				}
			} else if ("com.telderen.lagudjsungguhkumerasaresahlengkap.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				filename = intent
						.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingName)) {
					sendError();

					savingName = "";
					if (pendingLoad != null
							&& pendingLoad.length() > 0) {
						loadCache(pendingLoad);
						pendingLoad = "";
					}
				}
			}
		}
	}

	/**
	 * Non-null while registered; onCreate and onDestroy test it so the receiver is registered and
	 * removed once.
	 */
	private AudioCacheSaverReceiver saverReceiver;

	private NotificationManager notificationManager;
	/**
	 * Built lazily by getNotificationBuilder and reused, so settings such as progress stay on it
	 * between builds.
	 */
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * SharedPreferences file holding the "notfound_" + filename flags written by markNotFound and
	 * read by loadIfNotFound.
	 */
	private static final String PREFS_NAME = "AudioCacheService";

	
	/**
	 * Receives outcomes from AudioCacheLoader for two kinds of load: a plain load started by
	 * loadCache, and a merge load started by loadIfNotFound with EXTRA_MERGE_AND_DELETE set, which
	 * folds another stored file into the current map.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			String filename;
			if ("com.telderen.lagudjsungguhkumerasaresahlengkap.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				filename = intent
						.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.length() > 0) {
					boolean merge = intent.getBooleanExtra(
							EXTRA_MERGE_AND_DELETE, false);
					// A merge load adopts the loaded map under currentFilename and deletes the old
					// file; on success lastChangeTime marks the map dirty so the merged result is
					// saved under the current name.
					if (merge) {
						boolean success = mergeCache(filename);
						if (success) {
							lastChangeTime = System.currentTimeMillis();
							
							sendLoaded(filename);
						}
					} else if (filename.equals(currentFilename)) {
						switchCache(filename, true);
						
						if (filename.equals(pendingLoad)) {
							pendingLoad = "";
						}
						
						lastChangeTime = System.currentTimeMillis();
						
						sendLoaded(filename);
						
						loadingName = "";
					} else if (filename.equals(loadingName)) {
						loadingName = "";
					}
				}
			} else if ("com.telderen.lagudjsungguhkumerasaresahlengkap.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				filename = intent
						.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(loadingName)) {
					sendCancelled(filename);

					loadingName = "";
				}
			} else if ("com.telderen.lagudjsungguhkumerasaresahlengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				filename = intent
						.getStringExtra(EXTRA_FILENAME);
				boolean merge = intent.getBooleanExtra(
						EXTRA_MERGE_AND_DELETE, false);
				// For a merge load a missing file is flagged, so loadIfNotFound does not ask for
				// it again; a plain load reports an error only when it matches loadingName.
				if (merge) {
					markNotFound(AudioCacheService.this, filename);
				} else if (filename != null && filename.equals(loadingName)) {
					sendError();

					loadingName = "";
				}
			} else if ("com.telderen.lagudjsungguhkumerasaresahlengkap.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				filename = intent
						.getStringExtra(EXTRA_FILENAME);
				boolean merge = intent.getBooleanExtra(
						EXTRA_MERGE_AND_DELETE, false);
				if (merge) {
					// ignore error
				} else if (filename != null && filename.equals(loadingName)) {
					sendError();

					loadingName = "";
				}
			}
		}
	}
	
	private AudioCacheLoaderReceiver loaderReceiver;


	/**
	 * Receives outcomes from AudioCacheUpdater, which requestSetDownloaded starts to record a
	 * finished download in a cache file other than the current one. The report key is the source
	 * URI.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String key;
			if ("com.telderen.lagudjsungguhkumerasaresahlengkap.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				key = intent
						.getStringExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent
							.getStringExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.extra.PATH");

					boolean autoplay = intent.getBooleanExtra(
							"com.telderen.lagudjsungguhkumerasaresahlengkap.extra.AUTOPLAY", false);

					// The autoplay PendingIntent is fired before the downloaded broadcast goes
					// out.
					if (autoplay) {
						PendingIntent pendingIntent = intent
								.getParcelableExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							// A cancelled PendingIntent can no longer be sent; it is skipped and
							// the rest of the handling goes on.
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}

					// The downloader receiver may already have removed this URI from
					// downloadingSet and done the decrement; checking membership first keeps the
					// updater from lowering pendingDownloads a second time for it.
					if (isPending(key)) {
						removeDownloading(key);

						sendDownloaded(key, path);

						finishPending();
					} else {
						sendDownloaded(key, path);
					}
				}
			} else if ("com.telderen.lagudjsungguhkumerasaresahlengkap.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				key = intent
						.getStringExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.extra.KEY");
				// Cancellation and error send no broadcast here; they only close the
				// pending-download bookkeeping.
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						removeDownloading(key);

						finishPending();
					}
				}
			} else if ("com.telderen.lagudjsungguhkumerasaresahlengkap.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				key = intent
						.getStringExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						removeDownloading(key);

						finishPending();
					}
				}
			}
		}
	}
	
	private AudioCacheUpdaterReceiver updaterReceiver;


	/**
	 * Hands a finished download for another cache file to AudioCacheUpdater as a foreground
	 * service. An empty or null filename, key or path drops the request.
	 */
	private void requestSetDownloaded(String filename, String key, String path,
			Intent downloadIntent) {
		if (filename == null || filename.isEmpty())
			return;

		if (key == null || key.isEmpty())
			return;

		if (path == null || path.isEmpty())
			return;

		Intent intent = new Intent("com.telderen.lagudjsungguhkumerasaresahlengkap.AudioCacheUpdater.action.SET_DOWNLOADED",
				null, getApplicationContext(), AudioCacheUpdater.class);
		
		// All extras of the download intent, such as autoplay and its PendingIntent, are copied
		// first, so the three explicit puts below overwrite any same-named values.
		if (downloadIntent != null) {
			intent.putExtras(downloadIntent.getExtras());
		}

		intent.putExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.extra.AUDIO_CACHE_FILENAME", filename);
		intent.putExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.extra.KEY", key);
		intent.putExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.extra.PATH", path);
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * Static registry of maps by cache filename, shared with other classes through registerCache
	 * and getCache and created on first registration. ConcurrentHashMap rejects null values, which
	 * is why registerCache turns a null map into a removal.
	 */
	static private Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Stores the map under the name, or removes the entry when cacheMap is null; an empty or null
	 * name does nothing.
	 */
	public static void registerCache(String filename, AudioCacheMap cacheMap) {
		if (filename == null || filename.length() <= 0)
			return;

		if (cacheMaps == null) {
			cacheMaps = new ConcurrentHashMap<>();
		}

		if (cacheMaps == null)
			return;

		if (cacheMap != null) {
			cacheMaps.put(filename, cacheMap);
		} else {
			cacheMaps.remove(filename);
		}
	}

	/**
	 * Returns null for an empty name, before any registration, or when nothing is registered under
	 * the name.
	 */
	public static AudioCacheMap getCache(String filename) {
		if (filename == null || filename.length() <= 0 || cacheMaps == null)
			return null;

		return cacheMaps.get(filename);
	}

	/**
	 * Saves the current map under currentFilename only when isDirty says a change is newer than
	 * the last completed save.
	 */
	private void saveIfChanged() {
		if (isDirty()) {
			saveCache(currentFilename);
		}
	}

	/**
	 * Records in SharedPreferences that a file was merged away or not found. Being static, it
	 * takes a Context so the loader receiver can pass the service; apply writes the flag in the
	 * background.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename == null || filename.length() <= 0)
			return;

		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (settings == null)
			return;

		SharedPreferences.Editor editor = settings.edit();
		if (editor == null)
			return;

		editor.putBoolean("notfound_" + filename, true);
		editor.apply();
	}

	/**
	 * Saves whatever map is current under the given filename, whichever file that map was loaded
	 * from.
	 */
	private void saveCache(String filename) {
		startSave(filename, cacheMap);
	}

	/**
	 * The saver intent carries only the filename, so the map is registered under that name before
	 * the saver starts. A repeat request for the name already being saved returns early; changes
	 * made meanwhile keep the map dirty because lastSaveTime is later set to this save's start
	 * time.
	 */
	private void startSave(String filename, AudioCacheMap cacheMap) {
		if (filename == null || filename.length() <= 0 || cacheMap == null ||
			filename.equals(savingName))
			return;

		Intent intent = new Intent(this, AudioCacheSaver.class);

		registerCache(filename, cacheMap);

		intent.putExtra(EXTRA_FILENAME, filename);
		savingName = filename;
		saveStartTime = System.currentTimeMillis();

		ContextCompat.startForegroundService(this, intent);

	}

	/**
	 * Makes the map registered under filename current, rewiring its listeners to this service.
	 * With no registered map, a fresh empty map is registered and a load started, and the map in
	 * use is dropped without merging whatever transferFiles says. currentFilename changes only at
	 * the end.
	 */
	private void switchCache(String filename, boolean transferFiles) {
		AudioCacheMap newCacheMap = getCache(filename);
		if (newCacheMap == null) {
			cacheMap = new AudioCacheMap(mapListener);
			cacheMap.statusCallback = itemListener;
			registerCache(filename, cacheMap);

			loadCache(filename);
		} else {
			newCacheMap.cacheMapListener = mapListener;
			newCacheMap.statusCallback = itemListener;

			if (transferFiles) {
				if (cacheMap != null && newCacheMap != cacheMap) {
					newCacheMap.merge(cacheMap);
				}
			}

			cacheMap = newCacheMap;
		}

		currentFilename = filename;
	}

	private boolean isDirty() {
		// The map counts as dirty when the last status change came after the start of the last
		// completed save. Example: change at 5000 ms and a save started at 4000 ms gives dirty; a
		// save started at 6000 ms clears it once it completes.
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Returns false for an empty name, the current name, or a name with no registered map.
	 * Otherwise the loaded map takes the current one in, becomes current under currentFilename,
	 * and the merged file is deleted, flagged and removed from the registry.
	 */
	private boolean mergeCache(String mergeFilename) {
		if (mergeFilename == null || mergeFilename.length() <= 0 ||
			mergeFilename.equals(currentFilename))
			return false;

		AudioCacheMap mergeCacheMap = getCache(mergeFilename);
		if (mergeCacheMap == null)
			return false;

		if (mergeCacheMap != null) {
			mergeCacheMap.cacheMapListener = mapListener;
			mergeCacheMap.statusCallback = itemListener;

			if (mergeCacheMap != cacheMap && cacheMap != null) {
				mergeCacheMap.merge(cacheMap);
			}

			cacheMap = mergeCacheMap;
			// Registering under the current name lets later saves and getCache lookups find the
			// merged map.
			registerCache(currentFilename, cacheMap);
		}

		// getFileStreamPath resolves the name inside the app's private files directory, where the
		// merged file was stored.
		File file = getFileStreamPath(mergeFilename);
		String mergePath = file.getAbsolutePath();

		if (file.exists()) {
			// Deletion runs as a task; its result is ignored, since the file is already flagged as
			// not found.
			FileDeleteTask task = new FileDeleteTask(
					new DeleteCallback() {
						@Override
						public void onComplete(boolean success) {

						}
					});
			task.execute(mergePath);
		}

		markNotFound(this, mergeFilename);

		registerCache(mergeFilename, null);

		return true;
	}

	/**
	 * Receives FileDownloader progress and outcomes. forCurrentFilename is true when the download
	 * was started for the current cache file; events for another file are applied to the current
	 * map only when it holds the same URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			String filename = intent
					.getStringExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.extra.AUDIO_CACHE_FILENAME");
			boolean forCurrentFilename = filename != null
					&& filename.equals(currentFilename);

			String fromUri;
			if ("com.telderen.lagudjsungguhkumerasaresahlengkap.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				fromUri = intent
						.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					// Events for another file whose URI the current map lacks are left to that
					// file's own bookkeeping.
					if (!forCurrentFilename
							&& !cacheMap.hasItem(fromUri))
						return;

					String toPath = intent
							.getStringExtra(EXTRA_TO_PATH);

					cacheMap
							.setStatus(
									fromUri,
									CacheItem.CacheState.DOWNLOADING);

					// download already adds the URI; ArraySet keeps one copy, so adding again here
					// is harmless.
					addPending(fromUri);

					AudioCacheService.this.sendDownloading(fromUri, toPath);
				}
			}
			if ("com.telderen.lagudjsungguhkumerasaresahlengkap.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				fromUri = intent
						.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					// Only here does the current map get its cached flag and status updated.
					if (forCurrentFilename
							|| cacheMap.hasItem(fromUri)) {
						String toPath = intent.getStringExtra(
								EXTRA_TO_PATH);

						cacheMap.setCached(
								fromUri, true);
						cacheMap.setStatus(
								fromUri, CacheItem.CacheState.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra(
								"com.telderen.lagudjsungguhkumerasaresahlengkap.extra.AUTOPLAY", false);

						if (autoplay) {
							PendingIntent pendingIntent = intent
									.getParcelableExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null) {
								try {
									pendingIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}

						// Taken before removeDownloading, which would make isPending false for
						// this URI.
						boolean finishPending = forCurrentFilename
								|| isPending(fromUri);

						removeDownloading(fromUri);

						sendDownloaded(fromUri, toPath);

						if (finishPending) {
							finishPending();
						}
					}
					// For another cache file the updater also records the download in that file,
					// even when the current map was updated above.
					if (!forCurrentFilename) {
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);

						requestSetDownloaded(filename, fromUri, toPath, intent);
					}
				}
			}
			else if ("com.telderen.lagudjsungguhkumerasaresahlengkap.FileDownloader.broadcast.PROGRESS".equals(action)) {
				fromUri = intent
						.getStringExtra(EXTRA_FROM_URI);
				if (fromUri == null || fromUri.length() <= 0)
					return;

				if (!forCurrentFilename
						&& !cacheMap.hasItem(fromUri))
					return;

				long count = intent.getLongExtra(
						"com.telderen.lagudjsungguhkumerasaresahlengkap.extra.PROGRESS_BYTES", 0);
				long size = intent.getLongExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.extra.TOTAL_BYTES",
						0);

				String name = "";
				String toPath = intent
						.getStringExtra(EXTRA_TO_PATH);
				if (toPath != null) {
					name = baseName(toPath);
				}

				Notification notification = getNotificationBuilder()
						.setContentText(name)
						.setProgress((int) size, (int) count, false).build();

				// Uses the id that startForeground used in download, so this replaces the
				// foreground notification instead of adding another.
				notificationManager.notify(R.id.audio_download_notification,
						notification);
			} else if ("com.telderen.lagudjsungguhkumerasaresahlengkap.FileDownloader.broadcast.CANCELLED".equals(action)) {
				fromUri = intent
						.getStringExtra(EXTRA_FROM_URI);
				if (fromUri == null || fromUri.length() <= 0)
					return;

				if (!forCurrentFilename
						&& !cacheMap.hasItem(fromUri)) {
					// The download ends all the same for the file switched away from.
					if (isPending(fromUri)) {
						removeDownloading(fromUri);

						finishPending();
					}
					return;
				}

				// The URI concerns the current map here, so its status records the cancellation
				// before bookkeeping closes.
				cacheMap
						.setStatus(fromUri,
								CacheItem.CacheState.CANCELLED);

				if (forCurrentFilename || isPending(fromUri)) {
					removeDownloading(fromUri);

					finishPending();
				}
			} else if ("com.telderen.lagudjsungguhkumerasaresahlengkap.FileDownloader.broadcast.ERROR".equals(action)) {
				fromUri = intent
						.getStringExtra(EXTRA_FROM_URI);
				if (fromUri == null || fromUri.length() <= 0)
					return;

				if (!forCurrentFilename
						&& !cacheMap.hasItem(fromUri)) {
					// The download ends all the same for the file switched away from.
					if (isPending(fromUri)) {
						removeDownloading(fromUri);

						finishPending();
					}
					return;
				}

				cacheMap.setStatus(fromUri,
						CacheItem.CacheState.ERROR);

				String message = intent.getStringExtra(
						EXTRA_ERROR_MESSAGE);
				// A non-empty error message goes out as EXTRA_ERROR_MESSAGE, with the URI as
				// EXTRA_FILE. Without one, a generic error with an empty EXTRA_FILE is sent instead.
				if (message != null && message.length() > 0) {
					Intent broadcast = new Intent();
					broadcast.setAction(AudioCacheService.ACTION_ERROR);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
					broadcast.putExtra(AudioCacheService.EXTRA_FILE, fromUri);

					broadcastManager.sendBroadcast(broadcast);
				} else {
					AudioCacheService.this.sendError();
				}

				// Current-file downloads call finishPending even without a pending entry;
				// finishPending clamps the counter at zero for that reason.
				if (forCurrentFilename || isPending(fromUri)) {
					removeDownloading(fromUri);

					finishPending();
				}
			}
		}
	}

	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * URIs of downloads this service tracks; null when none, created by addPending and reset to
	 * null by removeDownloading once empty.
	 */
	private Set<String> downloadingSet;

	/**
	 * Number of download calls not yet balanced by finishPending; while above zero the service
	 * stays in the foreground.
	 */
	private int pendingDownloads;

	/**
	 * Creates the builder once on the "audio_cache" channel made in onCreate. Ongoing and alerting
	 * only once, it can be rebuilt for every progress step without sounding again; download resets
	 * only the text, so the last progress stays on the builder.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(
					getApplicationContext(), "audio_cache").setContentTitle(
					getString(R.string.status_downloading)).setCategory(
					NotificationCompat.CATEGORY_SERVICE).setSmallIcon(
					android.R.drawable.stat_sys_download).setTicker("")
					.setOnlyAlertOnce(true).setOngoing(true)
					.setShowWhen(false);
		}

		return notificationBuilder;
	}

	/**
	 * Generic error with an empty EXTRA_FILE, for failures with no URI or message to report.
	 */
	final void sendError() {
		Intent broadcast = new Intent();
		broadcast.setAction(AudioCacheService.ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILE, "");

		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Like the other send helpers, sends through LocalBroadcastManager, so only receivers in this
	 * process that match the action and CATEGORY_DEFAULT get it.
	 */
	final void sendLoaded(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(AudioCacheService.ACTION_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(broadcast);
	}

	final void sendCancelled(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(AudioCacheService.ACTION_CANCELLED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Error broadcast carrying the URI and a message, used for failed deletes.
	 */
	final void sendError(String fromUri, String message) {
		Intent broadcast = new Intent();
		broadcast.setAction(AudioCacheService.ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE,
				message);
		broadcast.putExtra(AudioCacheService.EXTRA_FILE, fromUri);

		broadcastManager.sendBroadcast(broadcast);
	}

	void sendDownloading(String fromUri, String path) {
		Intent broadcast = new Intent();
		broadcast.setAction(AudioCacheService.ACTION_DOWNLOADING);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH, path);

		broadcastManager.sendBroadcast(broadcast);
	}

	final void sendDownloaded(String fromUri, String path) {
		Intent broadcast = new Intent();
		broadcast.setAction(AudioCacheService.ACTION_DOWNLOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH, path);

		broadcastManager.sendBroadcast(broadcast);
	}

	final void sendDeleted(String fromUri, String path) {
		Intent broadcast = new Intent();
		broadcast.setAction(AudioCacheService.ACTION_DELETED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH, path);

		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Resets the set to null once it is empty; isPending and addPending both allow for that.
	 */
	private void removeDownloading(String uri) {
		if (downloadingSet != null) {
			downloadingSet.remove(uri);
			if (downloadingSet.isEmpty()) {
				downloadingSet = null;
			}
		}
	}

	private void addPending(String uri) {
		if (downloadingSet == null) {
			downloadingSet = new ArraySet<String>();
		}

		downloadingSet.add(uri);
	}

	/**
	 * False for a null URI or when no downloads are tracked.
	 */
	final boolean isPending(String uri) {
		return downloadingSet != null && uri != null
				&& downloadingSet.contains(uri);
	}

	/**
	 * Called once a download ends or turns out not to start. The counter is clamped at zero
	 * because some paths call it without a matching pending entry. Example: two downloads raise it
	 * to 2; the first ending leaves 1 and the notification; the second brings 0, saves a dirty map
	 * and leaves the foreground, removing the notification.
	 */
	private void finishPending() {
		--pendingDownloads;
		if (pendingDownloads <= 0) {
			pendingDownloads = 0;

			saveIfChanged();

			stopForeground(true);
		}
	}
	
	/**
	 * Returns the text after the last '/', or after the last '\' only when no '/' occurs. Example:
	 * "/files/cache/song.mp3" gives "song.mp3"; a path without separators comes back unchanged and
	 * null gives "".
	 */
	static String baseName(String path) {
		if (path == null)
			return "";

		int start = path.lastIndexOf('/');
		if (start < 0) {
			start = path.lastIndexOf('\\');
		}
		if (start >= 0) {
			path = path.substring(start + 1);
		}

		return path;
	}

	/**
	 * Command actions that onStartCommand accepts; unlike the broadcast constants below they are
	 * per-instance fields.
	 */
	final String ACTION_START = "com.telderen.lagudjsungguhkumerasaresahlengkap.AudioCache.action.START";
	final String ACTION_SAVE_CACHE = "com.telderen.lagudjsungguhkumerasaresahlengkap.AudioCache.action.SAVE_CACHE";
	final String ACTION_LOAD_CACHE = "com.telderen.lagudjsungguhkumerasaresahlengkap.AudioCache.action.LOAD_CACHE";
	final String ACTION_SET_ITEM = "com.telderen.lagudjsungguhkumerasaresahlengkap.AudioCache.action.SET_ITEM";
	final String ACTION_DOWNLOAD = "com.telderen.lagudjsungguhkumerasaresahlengkap.AudioCache.action.DOWNLOAD";
	final String ACTION_DELETE = "com.telderen.lagudjsungguhkumerasaresahlengkap.AudioCache.action.DELETE";

	/**
	 * Actions of the local broadcasts this service sends to its listeners.
	 */
	public final static String ACTION_SAVED = "com.telderen.lagudjsungguhkumerasaresahlengkap.AudioCache.broadcast.SAVED";
	public final static String ACTION_LOADED = "com.telderen.lagudjsungguhkumerasaresahlengkap.AudioCache.broadcast.LOADED";
	public final static String ACTION_CANCELLED = "com.telderen.lagudjsungguhkumerasaresahlengkap.AudioCache.broadcast.CANCELLED";
	public final static String ACTION_ERROR = "com.telderen.lagudjsungguhkumerasaresahlengkap.AudioCache.broadcast.ERROR";
	public final static String ACTION_DOWNLOADING = "com.telderen.lagudjsungguhkumerasaresahlengkap.AudioCache.broadcast.DOWNLOADING";
	public final static String ACTION_DOWNLOADED = "com.telderen.lagudjsungguhkumerasaresahlengkap.AudioCache.broadcast.DOWNLOADED";
	public final static String ACTION_DELETED = "com.telderen.lagudjsungguhkumerasaresahlengkap.AudioCache.broadcast.DELETED";
	public final static String ACTION_ALREADY_IN_CACHE = "com.telderen.lagudjsungguhkumerasaresahlengkap.AudioCache.broadcast.ALREADY_IN_CACHE";
	public final static String ACTION_STATUS_CHANGE = "com.telderen.lagudjsungguhkumerasaresahlengkap.AudioCache.broadcast.STATUS_CHANGE";

	public final static String EXTRA_FILENAME = "com.telderen.lagudjsungguhkumerasaresahlengkap.extra.FILENAME";
	public final static String EXTRA_FILE = "com.telderen.lagudjsungguhkumerasaresahlengkap.extra.FILE";
	public final static String EXTRA_FROM_URI = "com.telderen.lagudjsungguhkumerasaresahlengkap.extra.FROM_URI";
	public final static String EXTRA_TO_PATH = "com.telderen.lagudjsungguhkumerasaresahlengkap.extra.TO_PATH";
	public final static String EXTRA_STATUS = "com.telderen.lagudjsungguhkumerasaresahlengkap.extra.STATUS";
	public final static String EXTRA_ERROR_MESSAGE = "com.telderen.lagudjsungguhkumerasaresahlengkap.extra.ERROR_MESSAGE";

	/**
	 * Turns map-reported deletions into a DELETED broadcast or an error broadcast with the failed
	 * path.
	 */
	private AudioCacheMap.CacheMapListener mapListener = new AudioCacheMap.CacheMapListener() {
		@Override
		public void onDeleted(String key, String path, boolean success) {
			if (success) {
				sendDeleted(key, path);
			} else {
				sendError(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Current map; replaced by switchCache and mergeCache and set to null in onDestroy, which is
	 * why the public accessors check for null.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

	/**
	 * Each status change marks the map dirty, broadcasts STATUS_CHANGE with the state's enum name
	 * and the key, and is forwarded to listener. listener is read once into a local so the null
	 * check and call see the same value.
	 */
	private StatusCallback itemListener = new StatusCallback() {
		@Override
		public void onStatusChanged(String key, CacheItem.CacheState status) {
			lastChangeTime = System.currentTimeMillis();

			Intent broadcast = new Intent();
			broadcast.setAction(AudioCacheService.ACTION_STATUS_CHANGE);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(AudioCacheService.EXTRA_STATUS,
					status.name());
			broadcast.putExtra(AudioCacheService.EXTRA_FILE, key);

			broadcastManager.sendBroadcast(broadcast);

			StatusCallback callback = listener;
			if (callback != null) {
				callback.onStatusChanged(key, status);
			}
		}
	};

	/**
	 * Sets broadcastManager first, since every send helper and receiver registration uses it.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager
				.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist from API 26 on; the "audio_cache" channel is low importance,
		// hidden on the lock screen, without badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// A map equal to AudioCacheMap.EMPTY is replaced, so the listener is never attached to
		// that static instance.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(mapListener);
		}
		cacheMap.statusCallback = itemListener;

		// Each receiver is created and registered only when its field is null, so a second pass
		// registers nothing twice.
		if (downloaderReceiver == null) {
			// broadcast receivers

			IntentFilter intentFilter = new IntentFilter(
					"com.telderen.lagudjsungguhkumerasaresahlengkap.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.telderen.lagudjsungguhkumerasaresahlengkap.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.telderen.lagudjsungguhkumerasaresahlengkap.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.telderen.lagudjsungguhkumerasaresahlengkap.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.telderen.lagudjsungguhkumerasaresahlengkap.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();

			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver,
						intentFilter);
		}

		if (saverReceiver == null) {
			// broadcast receivers

			IntentFilter intentFilter = new IntentFilter(
					"com.telderen.lagudjsungguhkumerasaresahlengkap.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.telderen.lagudjsungguhkumerasaresahlengkap.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.telderen.lagudjsungguhkumerasaresahlengkap.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();

			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, intentFilter);

				// Starting from an empty name lets the first startSave and receiver comparisons
				// work without null.
				savingName = "";
			}
		}

		if (loaderReceiver == null) {
			// broadcast receivers

			IntentFilter intentFilter = new IntentFilter(
					"com.telderen.lagudjsungguhkumerasaresahlengkap.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.telderen.lagudjsungguhkumerasaresahlengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.telderen.lagudjsungguhkumerasaresahlengkap.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.telderen.lagudjsungguhkumerasaresahlengkap.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();

			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, intentFilter);

				loadingName = "";
			}
		}

		if (updaterReceiver == null) {
			// broadcast receivers

			IntentFilter intentFilter = new IntentFilter(
					"com.telderen.lagudjsungguhkumerasaresahlengkap.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.telderen.lagudjsungguhkumerasaresahlengkap.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.telderen.lagudjsungguhkumerasaresahlengkap.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();

			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	/**
	 * Receivers are removed first, so no broadcast reaches the service while it shuts down. The
	 * final save runs after the saver receiver is gone, so its outcome is not tracked; then the
	 * map's listeners are detached and the map released.
	 */
	@Override
	public void onDestroy() {

		if (downloaderReceiver != null) {
			broadcastManager
					.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;

			savingName = "";
		}

		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;

			loadingName = "";
		}

		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		if (cacheMap != null) {
			cacheMap.statusCallback = null;
			cacheMap.cacheMapListener = null;
		}
		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {

		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {

		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Dispatches start commands by action; START only brings the service up. Save and load fall
	 * back to currentFilename when no name is given, and ONLY_IF_CHANGED limits a save to a dirty
	 * map. START_NOT_STICKY keeps the system from recreating the service after it is killed unless
	 * new start requests are pending.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals(ACTION_START)) {
			return START_NOT_STICKY;
		}
		if (action.equals(ACTION_SAVE_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if ((filename == null || filename.length() == 0)
					&& (currentFilename != null && currentFilename.length() > 0))
				filename = currentFilename;
			boolean onlyIfChanged = intent.getBooleanExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.extra.ONLY_IF_CHANGED",
					false);
			if (!onlyIfChanged || isDirty()) {
				saveCache(filename);
			}
		} else if (action.equals(ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if ((filename == null || filename.length() == 0)
					&& (currentFilename != null && currentFilename.length() > 0))
				filename = currentFilename;
			loadCache(filename);
		} else if (action.equals(ACTION_SET_ITEM)) {
		} else if (action.equals(ACTION_DOWNLOAD)) {
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent
					.getParcelableExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.extra.AUTOPLAY_INTENT");
			download(fromUri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals(ACTION_DELETE)) {
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			deleteCached(fromUri);
		}

		return START_NOT_STICKY;
	}

	/**
	 * Set in onCreate; used by every broadcast this service sends and by receiver registration.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * Clients that bind get a ServiceBinder wrapping this service.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * Returning true asks the system to call onRebind when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent arg0) {
		return true;
	}

	/**
	 * Plain download: no overwrite, no autoplay.
	 */
	public final boolean queueDownload(String fromUri) {
		return download(fromUri, false, false, null);
	}

	/**
	 * Returns true when the URI is already pending, is already cached with its file present, or a
	 * FileDownloader start was requested; false when there is no map, the URI is empty or no
	 * network is available. The already-pending case returns before the counter is touched.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay,
			PendingIntent autoPlayIntent) {
		if (isPending(fromUri)) {
			return true;
		}

		Notification notification = getNotificationBuilder().setContentText("")
				.build();

		// The counter is raised and the service promoted to foreground before the early returns
		// below. finishPending balances this count, at once where no download starts.
		++pendingDownloads;
		startForeground(R.id.audio_download_notification, notification);

		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			// A cached URI whose file still exists is reported as ALREADY_IN_CACHE and set READY;
			// if the file is gone it is downloaded again.
			if (!overwrite && cacheMap.isCached(fromUri)) {
				String file = cacheMap.getPath(fromUri);
				if (new File(file).exists()) {
					cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);

					Intent broadcast = new Intent();
					broadcast.setAction(AudioCacheService.ACTION_ALREADY_IN_CACHE);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
					broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH, file);

					broadcastManager.sendBroadcast(broadcast);
					finishPending();
					return true;
				}
			}

			if (NetworkUtils.isAvailable()) {
				cacheMap.setStatus(fromUri,
						CacheItem.CacheState.QUEUED);

				File cacheDir = new File(cacheMap.getDirectory());
				cacheDir.mkdirs();
				// The cache filename is set on the map before getPath is read for EXTRA_TO_PATH.
				String cacheFilename = cacheMap.createFilename(fromUri);
				cacheMap.setFilename(fromUri, cacheFilename);

				Intent downloadIntent = new Intent(this,
						FileDownloader.class);
				downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
				downloadIntent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(fromUri));
				downloadIntent.putExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.extra.ACCEPT_HEADER",
						"audio/*");
				downloadIntent.putExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.extra.AUTOPLAY", autoplay);
				// Receivers compare this name with currentFilename to tell whether a result
				// belongs to the current map.
				downloadIntent.putExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.extra.AUDIO_CACHE_FILENAME", currentFilename);
				downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				if (autoPlayIntent != null) {
					downloadIntent.putExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.extra.AUTOPLAY_INTENT",
							autoPlayIntent);
				}
				downloadIntent.putExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.extra.OVERWRITE", false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				downloadIntent.putStringArrayListExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

				startService(downloadIntent);

				// Marked pending only after the downloader was started; its result broadcasts
				// close the count through finishPending.
				addPending(fromUri);

				return true;
			}
		}

		finishPending();
		return false;
	}

	/**
	 * Only QUEUED or DOWNLOADING items get a cancel request; the outcome arrives later as the
	 * downloader's CANCELLED broadcast, which does the status and pending bookkeeping.
	 */
	public final void cancelDownload(String fromUri) {
		if (cacheMap == null || fromUri == null || fromUri.length() <= 0)
			return;

		CacheItem.CacheState status = cacheMap.getStatus(fromUri);
		if (status == CacheItem.CacheState.QUEUED
				|| status == CacheItem.CacheState.DOWNLOADING) {

			Intent intent = new Intent("com.telderen.lagudjsungguhkumerasaresahlengkap.FileDownloader.action.CANCEL",
					null, getApplicationContext(), FileDownloader.class);
			intent.putExtra(EXTRA_FROM_URI, fromUri);
			intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
			intent.putExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.extra.AUDIO_CACHE_FILENAME", currentFilename);
			startService(intent);
		}
	}

	/**
	 * Returns false with no map, an empty URI, no network, or an uncached URI. true means the
	 * delete was started, with its result reported as DELETED or error; a file already gone is
	 * just marked uncached and READY without a broadcast, and an empty path returns true with no
	 * change.
	 */
	public final boolean deleteCached(final String fromUri) {
		if (cacheMap == null || fromUri == null || fromUri.length() <= 0
				|| !NetworkUtils.isAvailable())
			return false;

		boolean alreadyDownloaded = cacheMap
				.isCached(fromUri);
		if (!alreadyDownloaded)
			return false;

		final String localPath = cacheMap.getPath(fromUri);
		if (localPath != null && localPath.length() > 0) {
			if (new File(localPath).exists()) {
				FileDeleteTask task = new FileDeleteTask(
					new DeleteCallback() {
						@Override
						public void onComplete(boolean success) {
							if (success) {
								cacheMap.setCached(fromUri, false);
								cacheMap.setStatus(fromUri,
									CacheItem.CacheState.READY);

								sendDeleted(fromUri, localPath);
							} else {
								sendError(fromUri, getString(R.string.unable_to_delete_file,
									localPath));
							}
						}
					});
				task.execute(localPath);
				return true;
			}
			cacheMap.setCached(fromUri, false);
			cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
		}

		return true;
	}

	/**
	 * Returns CacheItem.empty() when there is no current map.
	 */
	public final CacheItem getCacheItem(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.getItem(fromUri);
		}
		return CacheItem.empty();
	}

	/**
	 * Answers through hasItem on the map, whereas isInCache answers through isCached.
	 */
	public final boolean isDownloaded(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.hasItem(fromUri);
		}
		return false;
	}

	public final boolean isInCache(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.isCached(fromUri);
		}

		return false;
	}

	public final String getCachePath(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.getPath(fromUri);
		}

		return "";
	}

	/**
	 * Asks the loader for a merge load of another cache file unless it is flagged not found or is
	 * the current file; the loader receiver's merge branch handles the result.
	 */
	public final void loadIfNotFound(String filename) {
		if ((filename.length() > 0)) {
			boolean notFound = false;

			if (filename.length() > 0) {
				SharedPreferences settings = getSharedPreferences(
						PREFS_NAME, Context.MODE_PRIVATE);
				if (settings != null) {
					notFound = settings.getBoolean("notfound_"
							+ filename, false);
				}
			}

			if (!notFound && !filename.equals(currentFilename)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra(EXTRA_FILENAME, filename);
				intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
				startService(intent);
			}
		}
	}

	public final void setStatus(String uri, CacheItem.CacheState status) {
		if (cacheMap != null) {
			cacheMap.setStatus(uri, status);
		}
	}

	public final void setProgress(String uri, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(uri, progress);
		}
	}

	public final void setCached(String uri, boolean cached) {
		if (cacheMap != null) {
			cacheMap.setCached(uri, cached);
		}
	}

	/**
	 * Same name does nothing. With no current file the map in use is moved into the new file
	 * through switchCache with transfer. Otherwise the outgoing map is registered and saved under
	 * its old name first, because switchCache replaces cacheMap and currentFilename; the switch
	 * then runs without transfer.
	 */
	public final void setCurrentFile(String filename) {
		if (filename.length() > 0) {
			if (cacheMap != null) {
				if (filename.equals(currentFilename))
					return;

				if (currentFilename == null || currentFilename.length() <= 0) {
					switchCache(filename, true);
					return;
				}

				registerCache(currentFilename, cacheMap);

				saveCache(currentFilename);
			}
			switchCache(filename, false);
		}
	}

	/**
	 * An empty name or the load already in flight is ignored. loadingName is set before the loader
	 * starts so its broadcasts can be matched, and a matching pendingLoad is cleared so it is not
	 * started twice.
	 */
	final void loadCache(String filename) {
		if (filename == null || filename.length() <= 0 ||
			filename.equals(loadingName)) {
			return;
		}

		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra(EXTRA_FILENAME, filename);

		loadingName = filename;
		startService(intent);

		if (filename.equals(pendingLoad)) {
			pendingLoad = "";
		}
	}

	/**
	 * Timestamp of when a download or cancel request was sent.
	 */
	public final static String EXTRA_TIMESTAMP = "com.telderen.lagudjsungguhkumerasaresahlengkap.extra.TIMESTAMP";
	/**
	 * Marks a loader request as a merge load; the loader echoes it back, and the receiver chooses
	 * its branch from it.
	 */
	public final static String EXTRA_MERGE_AND_DELETE = "com.telderen.lagudjsungguhkumerasaresahlengkap.extra.MERGE_AND_DELETE";
}
