/*
 * Wraps the service in a ServiceBinder so that a bound client can call the service directly.
 */
package com.renvafen.ufashifa;

/**
 * The binder AudioCacheService returns; clients read the service from ServiceBinder.service.
 */
public class AudioCacheBinder<T> extends ServiceBinder<T> {
    public AudioCacheBinder(T service) {
        super(service);
    }
}
