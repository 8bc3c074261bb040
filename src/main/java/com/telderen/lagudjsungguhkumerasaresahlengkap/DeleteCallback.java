/*
 * Told whether a file deletion removed the file.
 */
package com.telderen.lagudjsungguhkumerasaresahlengkap;

public interface DeleteCallback {
	void onComplete(boolean success);
}
