package com.garbevik.acdc;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that the in-process services return from onBind. Clients cast the binder to ServiceBinder
 * and take the service from serviceReference. The reference is weak, so a binder kept by the system
 * does not hold on to a destroyed service.
 */
public class ServiceBinder<S> extends Binder {

	public final WeakReference<S> serviceReference;

	public ServiceBinder(S service) {
		serviceReference = new WeakReference<>(service);
	}
}
