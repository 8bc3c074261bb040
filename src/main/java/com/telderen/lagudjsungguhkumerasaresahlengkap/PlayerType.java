/*
 * A single-value enum; STREAM is the only mode there is.
 */
package com.telderen.lagudjsungguhkumerasaresahlengkap;

/*
    How the screens play their tracks. They only ever stream through AudioService.
 */
public enum PlayerType {
    STREAM
}
