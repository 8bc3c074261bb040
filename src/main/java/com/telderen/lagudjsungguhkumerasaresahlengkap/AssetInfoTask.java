package com.telderen.lagudjsungguhkumerasaresahlengkap;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/*
    Reads the tags of an asset from its open descriptor, which it closes when done.
 */
public class AssetInfoTask extends AudioTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } catch (RuntimeException e) {
            // A file that cannot be read leaves the retriever without tags to give.
        }
        TrackInfo trackInfo = TrackInfo.read(retriever);
        try {
            afd.close();
        } catch (IOException ignored) {
        }
        return trackInfo;
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
