package com.calrirex.best_reggae_songs;

import android.os.Binder;

/**
 * The binder a service hands to its bound clients: it hands out the service itself.
 */

public class ServiceBinder<T> extends Binder
{
	private final T service;
	
	ServiceBinder(final T service)
	{
		this.service = service;
	}
	
	/**
	 * Hands out the object itself, not a proxy, so only clients in the same process can use it.
	 */
	T getService()
	{
		return(service);
	}
}
