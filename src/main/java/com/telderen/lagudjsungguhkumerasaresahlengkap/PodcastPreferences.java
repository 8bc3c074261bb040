/*
 * Answers the player type for the screens: it returns PlayerType.STREAM for any context and reads
 * no stored setting.
 */
package com.telderen.lagudjsungguhkumerasaresahlengkap;

import android.content.Context;

/*
    The player settings the screens read in onStart. Nothing offers another player type, so every
    screen plays through AudioService.
 */
public class PodcastPreferences {
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
