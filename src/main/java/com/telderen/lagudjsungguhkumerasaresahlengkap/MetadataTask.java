/*
 * The URI given to execute is read in the background with MediaMetadataRetriever, and the
 * resulting TrackInfo reaches the callback on the main thread.
 */
package com.telderen.lagudjsungguhkumerasaresahlengkap;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/*
    Reads the tags of a remote file, given by its URI.
 */
public class MetadataTask extends AudioTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public MetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An empty header map goes with the remote URI; a failed setDataSource is swallowed
            // and TrackInfo.read still runs on the retriever.
            retriever.setDataSource(params[0], new HashMap<String, String>());
        } catch (RuntimeException e) {
            // A file that cannot be read leaves the retriever without tags to give.
        }
        return TrackInfo.read(retriever);
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
