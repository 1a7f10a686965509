/*
 * Lets a bound client reach the service object through the binder's weak reference. get() returns
 * null once the service has been collected.
 */
package com.music.millindgabasongs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that a service returns from onBind. Clients take the service from serviceReference; the
 * reference is weak so a binder kept by the system does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
