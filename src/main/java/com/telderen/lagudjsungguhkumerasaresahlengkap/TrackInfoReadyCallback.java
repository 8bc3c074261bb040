/*
 * Callback that shows track info when it arrives: the title and description come from the
 * AudioItem, and artist, album and year come from the TrackInfo. It then removes dialog 3, loads
 * the image, resets the scroll and shows dialog 2.
 */
package com.telderen.lagudjsungguhkumerasaresahlengkap;

final class TrackInfoReadyCallback implements TrackInfoCallback {
  final Audio604830 owner;
  final AudioItem item;

  TrackInfoReadyCallback(Audio604830 audio, AudioItem item) {
    owner = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    owner.removeDialog(3);
    owner.clearPendingTrackInfo();
    owner.trackInfoTitle = this.item.title;
    // A null TrackInfo still opens dialog 2, with artist, album and year set to empty strings and
    // only the item's title and description filled in.
    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    }
    else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    // Shoutcast is cleared whatever TrackInfo holds, so a value from an earlier track is not
    // shown.
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = this.item.description;
    owner.loadImage();
    owner.showingTrackInfo = true;
    owner.resetTrackInfoScroll();
    owner.showDialog(2);
  }
}
