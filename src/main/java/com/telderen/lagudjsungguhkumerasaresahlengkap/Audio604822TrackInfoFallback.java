package com.telderen.lagudjsungguhkumerasaresahlengkap;

/**
 * Runnable for fallback to display default track info via {@link Runnable#run()}
 */
final class Audio604822TrackInfoFallback implements Runnable {
    final Audio604822 audio604822;
    final AudioItem pItem;

    Audio604822TrackInfoFallback(Audio604822 c, AudioItem pItem) {
        this.audio604822 = c;
        this.pItem = pItem;
    }

    @Override
    public final void run() {
        audio604822.removeDialog(3);
        audio604822.cleanUpDialog();
        // This is the same as the callback with no track info, except resetDialogCheck runs before
        // the fields are set.
        audio604822.resetDialogCheck();
        audio604822.trackInfoTitle =  pItem.title;
        audio604822.trackInfoArtist =  "";
        audio604822.trackInfoAlbum =  "";
        audio604822.trackInfoYear =  "";
        audio604822.trackInfoShoutcast =  "";
        audio604822.trackInfoDescription =  pItem.description;
        audio604822.loadImage();
        audio604822.showingTrackInfo = true;
        // The fields and showingTrackInfo are set before the dialog is shown.
        audio604822.showDialog(2);
    }
}
