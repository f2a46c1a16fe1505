package com.nordeto.taramusicalbum;

import android.os.Binder;

/**
 * What a service in this process gives its bound clients: the service itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
