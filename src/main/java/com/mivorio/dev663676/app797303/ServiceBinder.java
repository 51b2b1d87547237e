package com.mivorio.dev663676.app797303;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a local service to the components bound to it. The reference may yield null
 * once the service is gone.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> reference;

    public ServiceBinder(T service) {
        reference = new WeakReference<>(service);
    }
}
