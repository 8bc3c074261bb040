package com.telderen.lagudjsungguhkumerasaresahlengkap;

/**
 * Runnable for fallback to display default track info via {@link Runnable#run()}
 */
final class Audio604817TrackInfoFallback implements Runnable {
    final Audio604817 audio604817;
    final AudioItem item;

    Audio604817TrackInfoFallback(Audio604817 activity, AudioItem item) {
        this.audio604817 = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        audio604817.removeDialog(Audio604817.TRACK_INFO_DOWNLOAD_DIALOG);
        audio604817.clearPendingTrackInfo();
        // This is the same as the callback with no track info, except resetTrackInfoScroll runs
        // before the fields are set.
        audio604817.resetTrackInfoScroll();
        audio604817.trackInfoTitle =  item.title;
        audio604817.trackInfoArtist =  "";
        audio604817.trackInfoAlbum =  "";
        audio604817.trackInfoYear =  "";
        audio604817.trackInfoShoutcast =  "";
        audio604817.trackInfoDescription =  item.description;
        audio604817.loadImage();
        audio604817.showingTrackInfo = true;
        // The fields and showingTrackInfo are set before the dialog is shown.
        audio604817.showDialog(Audio604817.TRACK_INFO_DIALOG);
    }
}
