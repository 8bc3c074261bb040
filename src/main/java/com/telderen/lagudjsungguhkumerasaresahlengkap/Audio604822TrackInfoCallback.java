package com.telderen.lagudjsungguhkumerasaresahlengkap;

/**
 * Shows the track info dialog once the track info has been fetched.
 */
final class Audio604822TrackInfoCallback implements TrackInfoCallback {
    final Audio604822 audio604822;
    final AudioItem item;

    Audio604822TrackInfoCallback(Audio604822 activity, AudioItem item) {
        this.audio604822 = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The dialog is removed and cleaned up before the fields are replaced.
        audio604822.removeDialog(Audio604822.TRACK_INFO_DOWNLOAD_DIALOG);
        audio604822.clearPendingTrackInfo();
        audio604822.trackInfoTitle = item.title;
        // Without track info, artist, album and year become empty strings rather than staying
        // stale.
        if (trackInfo != null) {
            audio604822.trackInfoArtist = trackInfo.artist;
            audio604822.trackInfoAlbum = trackInfo.album;
            audio604822.trackInfoYear = trackInfo.year;
        } else {
            audio604822.trackInfoArtist =  "";
            audio604822.trackInfoAlbum =  "";
            audio604822.trackInfoYear =  "";
        }
        // The shoutcast field is always cleared for playlist items.
        audio604822.trackInfoShoutcast =  "";
        audio604822.trackInfoDescription =  item.description;
        audio604822.loadImage();
        audio604822.showingTrackInfo = true;
        audio604822.resetTrackInfoScroll();
        // Every field is set first, so they already hold this item's values when the info dialog
        // shows.
        audio604822.showDialog(Audio604822.TRACK_INFO_DIALOG);
    }
}
