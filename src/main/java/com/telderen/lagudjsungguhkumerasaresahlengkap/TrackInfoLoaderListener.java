/*
 * Loader.Listener tied to one AudioItem: stream info goes to owner.showStreamInfo with that item,
 * and for error codes -3 or -1 the HTML is stored in owner.lastBad7Html, while other errors are
 * dropped.
 */
package com.telderen.lagudjsungguhkumerasaresahlengkap;

final class TrackInfoLoaderListener implements Loader.Listener {
  final Audio604830 owner;
  final AudioItem item;

  TrackInfoLoaderListener(Audio604830 audio, AudioItem item) {
    owner = audio;
    this.item = item;
  }

  @Override
  public final void onStreamInfo(StreamInfo streamInfo) {
    owner.showStreamInfo(item, streamInfo);
  }

  @Override
  public final void onError(String html, int error) {
    if ((error == -3) || (error == -1)) {
      owner.lastBad7Html = html;
    }
  }
}
