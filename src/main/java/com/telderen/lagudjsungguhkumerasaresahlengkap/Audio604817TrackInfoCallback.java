package com.telderen.lagudjsungguhkumerasaresahlengkap;

/**
 * Shows the track info dialog once the track info has been fetched.
 */
final class Audio604817TrackInfoCallback implements TrackInfoCallback {
    final Audio604817 audio604817;
    final AudioItem pItem;

    Audio604817TrackInfoCallback(Audio604817 c, AudioItem pItem) {
        this.audio604817 = c;
        this.pItem = pItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo track_info) {
        // The dialog is removed and cleaned up before the fields are replaced.
        audio604817.removeDialog(3);
        audio604817.cleanUpDialog();
        audio604817.trackInfoTitle = pItem.title;
        // Without track info, artist, album and year become empty strings rather than staying
        // stale.
        if (track_info != null) {
            audio604817.trackInfoArtist = track_info.artist;
            audio604817.trackInfoAlbum = track_info.album;
            audio604817.trackInfoYear = track_info.year;
        } else {
            audio604817.trackInfoArtist =  "";
            audio604817.trackInfoAlbum =  "";
            audio604817.trackInfoYear =  "";
        }
        // The shoutcast field is always cleared for playlist items.
        audio604817.trackInfoShoutcast =  "";
        audio604817.trackInfoDescription =  pItem.description;
        audio604817.loadImage();
        audio604817.showingTrackInfo = true;
        audio604817.resetDialogCheck();
        // Every field is set first, so they already hold this item's values when showDialog(2)
        // runs.
        audio604817.showDialog(2);
    }
}
