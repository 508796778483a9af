/*
 * Lets a local client reach the bound service through service.get(), which returns null once the
 * service has been collected.
 */
package com.renvafen.ufashifa;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A local binder that hands the bound service to its client. The reference is weak so a client
 * that outlives the service doesn't keep it in memory.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
