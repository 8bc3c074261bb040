package com.telderen.lagudjsungguhkumerasaresahlengkap;

import android.os.AsyncTask;

/*
    The base of the tasks that the track info dialog starts. The screens hold the running one and
    cancel it when the dialog goes away.
 */
public abstract class AudioTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
