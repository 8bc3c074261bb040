/*
 * Runnable that fills the owner's track-info fields from the AudioItem alone, taking its title and
 * description and blanking artist, album, year and shoutcast, then removes dialog 3, loads the
 * image and shows dialog 2.
 */
package com.telderen.lagudjsungguhkumerasaresahlengkap;

final class ShowTrackInfoTask implements Runnable {
  final Audio604830 owner;
  final AudioItem item;

  ShowTrackInfoTask(Audio604830 audio, AudioItem item) {
    owner = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.clearPendingTrackInfo();
    owner.resetTrackInfoScroll();
    owner.trackInfoTitle = this.item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = this.item.description;
    owner.loadImage();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
