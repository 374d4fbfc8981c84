/*
 * Generic Binder holding a weak reference to the service it was made for, so a client that keeps
 * the binder does not keep that service reachable.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by the app's bound services (AudioService, AudioCacheService). Clients read the
 * service through serviceRef; the reference is weak, so get() may return null once the service is
 * gone.
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service)
    {
        serviceRef = new WeakReference<T>(service);
    }
}
