package com.telderen.lagudjsungguhkumerasaresahlengkap;

/**
 * Shows the track info dialog once the track info has been fetched.
 */
final class Audio604817TrackInfoCallback implements TrackInfoCallback {
    final Audio604817 audio604817;
    final AudioItem item;

    Audio604817TrackInfoCallback(Audio604817 activity, AudioItem item) {
        this.audio604817 = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The dialog is removed and cleaned up before the fields are replaced.
        audio604817.removeDialog(Audio604817.TRACK_INFO_DOWNLOAD_DIALOG);
        audio604817.clearPendingTrackInfo();
        audio604817.trackInfoTitle = item.title;
        // Without track info, artist, album and year become empty strings rather than staying
        // stale.
        if (trackInfo != null) {
            audio604817.trackInfoArtist = trackInfo.artist;
            audio604817.trackInfoAlbum = trackInfo.album;
            audio604817.trackInfoYear = trackInfo.year;
        } else {
            audio604817.trackInfoArtist =  "";
            audio604817.trackInfoAlbum =  "";
            audio604817.trackInfoYear =  "";
        }
        // The shoutcast field is always cleared for playlist items.
        audio604817.trackInfoShoutcast =  "";
        audio604817.trackInfoDescription =  item.description;
        audio604817.loadImage();
        audio604817.showingTrackInfo = true;
        audio604817.resetTrackInfoScroll();
        // Every field is set first, so they already hold this item's values when the info dialog
        // shows.
        audio604817.showDialog(Audio604817.TRACK_INFO_DIALOG);
    }
}
