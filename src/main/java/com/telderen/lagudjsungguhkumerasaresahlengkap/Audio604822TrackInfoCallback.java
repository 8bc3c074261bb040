package com.telderen.lagudjsungguhkumerasaresahlengkap;

/**
 * Shows the track info dialog once the track info has been fetched.
 */
final class Audio604822TrackInfoCallback implements TrackInfoCallback {
    final Audio604822 audio604822;
    final AudioItem pItem;

    Audio604822TrackInfoCallback(Audio604822 c, AudioItem pItem) {
        this.audio604822 = c;
        this.pItem = pItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo track_info) {
        // The dialog is removed and cleaned up before the fields are replaced.
        audio604822.removeDialog(3);
        audio604822.cleanUpDialog();
        audio604822.trackInfoTitle = pItem.title;
        // Without track info, artist, album and year become empty strings rather than staying
        // stale.
        if (track_info != null) {
            audio604822.trackInfoArtist = track_info.artist;
            audio604822.trackInfoAlbum = track_info.album;
            audio604822.trackInfoYear = track_info.year;
        } else {
            audio604822.trackInfoArtist =  "";
            audio604822.trackInfoAlbum =  "";
            audio604822.trackInfoYear =  "";
        }
        // The shoutcast field is always cleared for playlist items.
        audio604822.trackInfoShoutcast =  "";
        audio604822.trackInfoDescription =  pItem.description;
        audio604822.loadImage();
        audio604822.showingTrackInfo = true;
        audio604822.resetDialogCheck();
        // Every field is set first, so they already hold this item's values when showDialog(2)
        // runs.
        audio604822.showDialog(2);
    }
}
