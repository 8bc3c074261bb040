package com.telderen.lagudjsungguhkumerasaresahlengkap;

import android.widget.Toast;

/**
 * Closes the loading dialog and reports that the track info could not be fetched.
 */
final class Audio604817TrackInfoErrorRunnable implements Runnable {
    final Audio604817 audio604817;

    Audio604817TrackInfoErrorRunnable(Audio604817 activity) {
        this.audio604817 = activity;
    }

    @Override
    public final void run() {
        audio604817.removeDialog(Audio604817.TRACK_INFO_DOWNLOAD_DIALOG);
        // Toast needs a thread with a Looper, so this must run on the UI thread.
        Toast.makeText(audio604817, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
