package com.telderen.lagudjsungguhkumerasaresahlengkap;

/**
 * Runnable for fallback to display default track info via {@link Runnable#run()}
 */
final class Audio604817TrackInfoFallback implements Runnable {
    final Audio604817 audio604817;
    final AudioItem pItem;

    Audio604817TrackInfoFallback(Audio604817 c, AudioItem pItem) {
        this.audio604817 = c;
        this.pItem = pItem;
    }

    @Override
    public final void run() {
        audio604817.removeDialog(3);
        audio604817.cleanUpDialog();
        // This is the same as the callback with no track info, except resetDialogCheck runs before
        // the fields are set.
        audio604817.resetDialogCheck();
        audio604817.trackInfoTitle =  pItem.title;
        audio604817.trackInfoArtist =  "";
        audio604817.trackInfoAlbum =  "";
        audio604817.trackInfoYear =  "";
        audio604817.trackInfoShoutcast =  "";
        audio604817.trackInfoDescription =  pItem.description;
        audio604817.loadImage();
        audio604817.showingTrackInfo = true;
        // The fields and showingTrackInfo are set before the dialog is shown.
        audio604817.showDialog(2);
    }
}
