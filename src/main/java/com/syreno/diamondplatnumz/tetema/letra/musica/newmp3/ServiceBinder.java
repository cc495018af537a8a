package com.syreno.diamondplatnumz.tetema.letra.musica.newmp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to bound clients. It only holds the service weakly, so a connection that is kept
 * around does not keep a destroyed service in memory; clients check the result of get().
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        // Only the reference is held, so get() returns null once the service has been collected.
        serviceReference = new WeakReference<>(service);
    }
}
