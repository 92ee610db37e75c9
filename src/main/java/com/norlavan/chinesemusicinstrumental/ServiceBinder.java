package com.norlavan.chinesemusicinstrumental;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder handed to the activities bound to a local service; they read the service through serviceRef. */
public class ServiceBinder<T> extends Binder {
    /**
     * Weak, so a held binder never keeps the service alive; get() may return null.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
