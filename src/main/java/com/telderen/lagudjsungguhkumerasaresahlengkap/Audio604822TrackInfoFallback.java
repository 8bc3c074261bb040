package com.telderen.lagudjsungguhkumerasaresahlengkap;

/**
 * Runnable for fallback to display default track info via {@link Runnable#run()}
 */
final class Audio604822TrackInfoFallback implements Runnable {
    final Audio604822 audio604822;
    final AudioItem item;

    Audio604822TrackInfoFallback(Audio604822 activity, AudioItem item) {
        this.audio604822 = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        audio604822.removeDialog(Audio604822.TRACK_INFO_DOWNLOAD_DIALOG);
        audio604822.clearPendingTrackInfo();
        // This is the same as the callback with no track info, except resetTrackInfoScroll runs
        // before the fields are set.
        audio604822.resetTrackInfoScroll();
        audio604822.trackInfoTitle =  item.title;
        audio604822.trackInfoArtist =  "";
        audio604822.trackInfoAlbum =  "";
        audio604822.trackInfoYear =  "";
        audio604822.trackInfoShoutcast =  "";
        audio604822.trackInfoDescription =  item.description;
        audio604822.loadImage();
        audio604822.showingTrackInfo = true;
        // The fields and showingTrackInfo are set before the dialog is shown.
        audio604822.showDialog(Audio604822.TRACK_INFO_DIALOG);
    }
}
