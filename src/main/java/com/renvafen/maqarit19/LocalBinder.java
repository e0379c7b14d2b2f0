/*
 * Binder that hands a bound in-process client its service; the weak reference lets the service be
 * collected, so get() can return null.
 */
package com.renvafen.maqarit19;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of the app's in-process services: bound clients reach the service through its reference.
 */
public class LocalBinder<T> extends Binder
{
	public final WeakReference<T> serviceReference;

	public LocalBinder(T service)
	{
		serviceReference = new WeakReference<>(service);
	}
}
