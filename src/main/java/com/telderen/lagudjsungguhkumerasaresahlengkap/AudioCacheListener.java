package com.telderen.lagudjsungguhkumerasaresahlengkap;

/*
    The type under which the screens keep their cache client; AudioCacheService implements it.
 */
public interface AudioCacheListener {
}
