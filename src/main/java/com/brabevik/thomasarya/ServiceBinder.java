package com.brabevik.thomasarya;

import android.os.Binder;

/**
 * The binder a service returns from onBind, giving bound callers the service itself.
 */
class ServiceBinder<T> extends Binder {
    private final T service;

    ServiceBinder(T service) {
        this.service = service;
    }

    T getService() {
        return service;
    }
}
