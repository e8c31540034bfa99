/*
 * Hands the service to in-process clients through a weak reference, so the binder does not keep it
 * alive and get() may return null.
 */
package com.evrivex.lagu.lagisyantik.sitibadriah;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Local binder handed out by the app's services. Clients in this process read the service, or the
 * interface it was bound as, from serviceRef.
 */
final class ServiceBinder<T> extends Binder
{
    final WeakReference<T> serviceRef;

    ServiceBinder(final T service)
    {
        serviceRef = new WeakReference<T>(service);
    }
}
