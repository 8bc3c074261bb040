/*
 * IntentService runs onHandleIntent for one request after another on a single worker thread, while
 * onStartCommand runs on the main thread and records cancels in a concurrent map that the worker
 * polls. Every request answers with local broadcasts: DOWNLOADING, any number of PROGRESS, then
 * DOWNLOADED, CANCELLED or ERROR, or only CANCELLED when cancelled before it began.
 */
package com.telderen.lagudjsungguhkumerasaresahlengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/*
    Downloads FROM_URI to TO_PATH over HTTP, one request at a time, for AudioCacheService. Each
    broadcast carries the request's extras. The file is written under a ".part" name and renamed
    when complete, so a file at TO_PATH is always whole.
 */
public class FileDownloader extends IntentService {
	static final String ACTION_CANCEL = "com.telderen.lagudjsungguhkumerasaresahlengkap.FileDownloader.action.CANCEL";

	// The time of the last cancel per URI: a download requested before it stops.
	private final Map<String, Long> cancelled = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel is noted at once, not queued behind the download it stops.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// A cancel without a timestamp records 0, which stops only requests stamped 0 or
			// unstamped; the cancel intent is still queued by super, and onHandleIntent drops it.
			cancelled.put(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI),
					intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(String fromUri, long timestamp) {
		Long cancelTime = cancelled.get(fromUri);
		// A cancel at 1200 stops a request for that URI stamped 1000, while a later request
		// stamped 1500 goes ahead.
		return cancelTime != null && cancelTime >= timestamp;
	}

	private void send(Intent request, String event, Intent broadcast) {
		broadcast.setAction("com.telderen.lagudjsungguhkumerasaresahlengkap.FileDownloader.broadcast." + event);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The request's extras go into every broadcast so each event can be matched to its
		// FROM_URI and TO_PATH.
		broadcast.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
			return;

		String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		long timestamp = intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0);
		File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		File part = new File(file.getPath() + ".part");

		if (isCancelled(fromUri, timestamp)) {
			send(intent, "CANCELLED", new Intent());
			return;
		}
		send(intent, "DOWNLOADING", new Intent());

		HttpURLConnection connection = null;
		try {
			// With the file present and no OVERWRITE, no connection is made and DOWNLOADED is sent
			// straight away.
			if (!file.exists() || intent.getBooleanExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.extra.OVERWRITE", false)) {
				connection = (HttpURLConnection) new URL(fromUri).openConnection();
				connection.setRequestProperty("Accept",
						intent.getStringExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.extra.ACCEPT_HEADER"));
				int code = connection.getResponseCode();
				if (code >= 400)
					throw new IOException(code + " " + connection.getResponseMessage());

				String type = connection.getContentType();
				ArrayList<String> unacceptable = intent.getStringArrayListExtra(
						"com.telderen.lagudjsungguhkumerasaresahlengkap.extra.UNACCEPTABLE_MIME_TYPES");
				// Only the lower-cased media type is compared: "Text/HTML; charset=UTF-8" is
				// checked as "text/html"; a missing Content-Type or list lets the download
				// through.
				if (type != null && unacceptable != null
						&& unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
					throw new IOException("Unacceptable content type: " + type);

				// getContentLength gives -1 when the server sends no length, and that -1 goes out
				// as TOTAL_BYTES.
				long total = connection.getContentLength();
				long count = 0;
				long progressTime = 0;
				byte[] buffer = new byte[8192];
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(part);
				try {
					for (int n; (n = in.read(buffer)) >= 0; ) {
						// Checked once per buffer, so a cancel takes effect within one read of at
						// most 8192 bytes and leaves no part file.
						if (isCancelled(fromUri, timestamp)) {
							out.close();
							part.delete();
							send(intent, "CANCELLED", new Intent());
							return;
						}
						out.write(buffer, 0, n);
						count += n;

						// Progress goes out at most twice a second.
						long now = System.currentTimeMillis();
						// progressTime starts at 0, so the first buffer always sends a PROGRESS.
						if (now - progressTime >= 500) {
							progressTime = now;
							send(intent, "PROGRESS", new Intent()
									.putExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.extra.PROGRESS_BYTES", count)
									.putExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.extra.TOTAL_BYTES", total));
						}
					}
				} finally {
					out.close();
					in.close();
				}
				// A failed rename becomes an ERROR, and the catch removes the part file.
				if (!part.renameTo(file))
					throw new IOException("Unable to write " + file);
			}
			send(intent, "DOWNLOADED", new Intent());
		} catch (IOException e) {
			part.delete();
			send(intent, "ERROR", new Intent().putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.toString()));
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}
