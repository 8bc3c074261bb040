package com.telderen.lagudjsungguhkumerasaresahlengkap;

import android.widget.Toast;

/**
 * Closes the loading dialog and reports that the track info could not be fetched.
 */
final class Audio604822TrackInfoErrorRunnable implements Runnable {
    final Audio604822 audio604822;

    Audio604822TrackInfoErrorRunnable(Audio604822 activity) {
        this.audio604822 = activity;
    }

    @Override
    public final void run() {
        audio604822.removeDialog(Audio604822.TRACK_INFO_DOWNLOAD_DIALOG);
        // Toast needs a thread with a Looper, so this must run on the UI thread.
        Toast.makeText(audio604822, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
