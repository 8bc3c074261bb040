/*
 * Only the first path given to execute is used; File.delete's result, false when the file was
 * absent or could not be removed, goes to the callback in onPostExecute.
 */
package com.telderen.lagudjsungguhkumerasaresahlengkap;

import android.os.AsyncTask;

import java.io.File;

/*
    Deletes one file off the main thread and tells the callback on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onComplete(success);
	}
}
