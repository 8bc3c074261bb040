/*
 * Wraps a service in a Binder for clients in the same process, which read it through
 * serviceReference. Its get() returns null once the service has been collected, so clients check
 * for null.
 */
package com.telderen.lagudjsungguhkumerasaresahlengkap;

import android.os.Binder;

import java.lang.ref.WeakReference;

/*
    The binder that AudioService and AudioCacheService hand to their clients. It holds the service
    weakly, so a client that outlives the service does not keep it alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
