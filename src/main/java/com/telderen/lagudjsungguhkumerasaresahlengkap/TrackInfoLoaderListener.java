package com.telderen.lagudjsungguhkumerasaresahlengkap;

final class TrackInfoLoaderListener implements Loader.Listener {
  final Audio604830 owner;
  final AudioItem item;

  TrackInfoLoaderListener(Audio604830 audio, AudioItem item) {
    owner = audio;
    this.item = item;
  }

  @Override
  public final void onLoaded(StreamInfo streamInfo) {
    Audio604830.access$3300(owner, item, streamInfo);
  }

  @Override
  public final void onError(String html, int error) {
    // Only error codes -3 and -1 keep the returned HTML on the owner; other errors are ignored.
    if ((error == -3) || (error == -1)) {
      owner.lastHtml = html;
    }
  }
}
