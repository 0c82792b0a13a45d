/*
 * Serves TCPService to the app under Robolectric. At construction and after every destroy, offer
 * creates a service and registers its binder for bindService. handleRequests then drains the start
 * and stop requests recorded by the application's shadow, runs onStartCommand or onDestroy on the
 * current instance, and reports what it did. It has to be called after the app acts, and before
 * any check that depends on the service.
 */
package com.obnerel.mobilelistener;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.obnerel.mobilelistener.tcpservice.TCPService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * Test helper: Android's part for TCPService, which Robolectric leaves out. A service is ready for the
 * app's bind, takes each start that the app asks for, and is destroyed when the app stops it.
 */
public class TCPServiceHost {
	private final Application application;
	/**
	 * The current service instance; it is replaced by a new one after each stop.
	 */
	private ServiceController<TCPService> service;
	/**
	 * The Intent taken as the bind half of the last bind-and-start pair; the same object showing
	 * up again is treated as the start.
	 */
	private Intent bound;
	/**
	 * Grows by one for each start, so the first start gets id 1, the next 2, and so on.
	 */
	private int startId;

	public TCPServiceHost(Application application) {
		this.application = application;
		offer();
	}

	private void offer() {
		// The service is only created here; it is started later, in handleRequests.
		service = Robolectric.buildService(TCPService.class).create();
		// Binds to this component are answered with the binder of the current instance, so the app
		// binds to the same service that handleRequests starts.
		shadowOf(application).setComponentNameAndServiceForBindService(
				new ComponentName(application, TCPService.class), service.get().onBind(null));
	}

	/** Carries out the starts and stops that the app has asked for; returns what it did. */
	public String handleRequests() {
		StringBuilder done = new StringBuilder();
		for (Intent started; (started = shadowOf(application).getNextStartedService()) != null;) {
			// MainActivity binds and starts with one Intent, and Robolectric records the bind as a
			// start too: the first of the two is the bind, the second the start.
			if (started != bound) {
				bound = started;
				continue;
			}
			// The flags passed to onStartCommand are always 0.
			service.withIntent(started).startCommand(0, ++startId);
			done.append("TCPService started ");
		}
		for (Intent stopped; (stopped = shadowOf(application).getNextStoppedService()) != null;) {
			// Every recorded stop destroys the current instance, and offer then makes a fresh one
			// for the next bind or start.
			service.destroy();
			offer();
			done.append("TCPService destroyed ");
		}
		return done.toString();
	}
}
