/*
 * STAND-IN, not iGO: a plain replacement for the iGO navigation app (package com.navngo.igo.javaclient)
 * on the Robolectric device, so that NavigationPlugin's jobs can run here. It is only the part of iGO's
 * SLAPI service that NavigationPlugin uses: a Messenger that answers hello (1) with 2 (arg1 a new HWND,
 * arg2 nonzero), takes a destination (206) and answers 302, takes bye (3) and bring-to-front (120), and
 * can send arrival (300) and its own bye (4) to the client. It routes nothing.
 */
package igo;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IgoStandIn {
	public static final String PACKAGE = "com.navngo.igo.javaclient";
	public static final ComponentName MAIN_ACTIVITY = new ComponentName(PACKAGE, PACKAGE + ".MainActivity");
	private static final ComponentName SERVICE = new ComponentName(PACKAGE, PACKAGE + ".SlapiService");

	/** What the stand-in has taken, in order: "1 hello", "206 destination LAT,LON plan N", "3 bye HWND", "120 front ARG". */
	public final List<String> requests = new ArrayList<String>();
	/** When set, the next hello is answered with arg2 0, as iGO does while it is still starting. */
	public boolean startingUp;

	private final Application application;
	private final Messenger service = new Messenger(new Handler(Looper.getMainLooper(), this::take));
	private Messenger client;
	private int hwnd;

	/** Installs the stand-in on the device: its package, and its service for the SLAPI_SERVER intent. */
	public IgoStandIn(Application application) {
		this.application = application;
		PackageInfo info = new PackageInfo();
		info.packageName = PACKAGE;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = PACKAGE;
		ActivityInfo main = new ActivityInfo();
		main.packageName = PACKAGE;
		main.name = MAIN_ACTIVITY.getClassName();
		main.applicationInfo = info.applicationInfo;
		info.activities = new ActivityInfo[] {main};
		shadowOf(application.getPackageManager()).installPackage(info);
		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(PACKAGE + ".SLAPI_SERVER").setPackage(PACKAGE), SERVICE, service.getBinder());
	}

	/** Lists iGO's process and service as running. */
	public void run() {
		ActivityManager activityManager = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
		process.processName = PACKAGE;
		shadowOf(activityManager).setProcesses(Collections.singletonList(process));
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = SERVICE;
		shadowOf(activityManager).setServices(Collections.singletonList(running));
	}

	/** Takes an activity intent that the app started: iGO's MainActivity starts iGO and broadcasts SERVER_HELLO. */
	public boolean launch(Intent intent) {
		if (intent == null || !MAIN_ACTIVITY.equals(intent.getComponent())) {
			return false;
		}
		run();
		application.sendBroadcast(new Intent(PACKAGE + ".SLAPI_SERVER_HELLO"));
		return true;
	}

	/** Tells the client that the destination is reached (300). */
	public void arrive() {
		send(300, 0, 0);
	}

	/** iGO's own bye (4) to the client. */
	public void bye() {
		send(4, hwnd, 0);
	}

	private boolean take(Message msg) {
		if (msg.replyTo != null) {
			client = msg.replyTo;
		}
		switch (msg.what) {
		case 1:
			requests.add("1 hello");
			if (startingUp) {
				startingUp = false;
				send(2, 0, 0);
			} else {
				send(2, ++hwnd, 1);
			}
			break;
		case 3:
			requests.add("3 bye " + msg.arg1);
			break;
		case 120:
			requests.add("120 front " + msg.arg1);
			break;
		case 206:
			Bundle data = msg.getData();
			requests.add("206 destination " + data.getFloat("Latitude") + "," + data.getFloat("Longitude") + " plan " + data.getInt("PlanMode"));
			send(302, 0, 0);
			break;
		default:
			requests.add(msg.what + " unknown");
		}
		return true;
	}

	private void send(int what, int arg1, int arg2) {
		try {
			client.send(Message.obtain(null, what, arg1, arg2));
		} catch (RemoteException e) {
			throw new IllegalStateException(e);
		}
	}
}
