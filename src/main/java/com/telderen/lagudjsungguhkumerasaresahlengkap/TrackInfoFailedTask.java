/*
 * Runnable that removes the owner's dialog 3 and shows the unable_to_get_track_info string as a
 * long Toast.
 */
package com.telderen.lagudjsungguhkumerasaresahlengkap;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable {
  final Audio604830 owner;

  TrackInfoFailedTask(Audio604830 audio) {
    owner = audio;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
