/*
 * Checks three reactions of a running MainActivity: the logout menu item sends an event to the
 * page, a camera-button broadcast is answered with a toast and goes no further, and the lock-down
 * alarm kills the camera's background process. Each test builds a fresh activity in startApp and
 * destroys it in exitApp.
 */
package com.obnerel.mobilelistener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.apache.cordova.Page;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
	private ActivityController<MainActivity> app;
	private MainActivity activity;

	@Before
	public void startApp() {
		app = Robolectric.buildActivity(MainActivity.class).setup();
		activity = app.get();
	}

	@After
	public void exitApp() {
		app.destroy();
	}

	@Test
	public void logoutMenuItemTellsThePage() {
		Page page = new Page(activity);
		// clickMenuItem returns true only when the activity handled the item.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.logoutMenuItem));
		// page.messages holds everything the page has been sent; here it must contain the exact
		// fireDocumentEvent call for logoutClicked.
		assertTrue(page.messages().contains("cordova.fireDocumentEvent('logoutClicked', {'Logout': 'true'});"));
	}

	@Test
	public void cameraButtonIsBlockedWithAWarning() {
		final Intent[] laterReceiver = new Intent[1];
		IntentFilter filter = new IntentFilter(Intent.ACTION_CAMERA_BUTTON);
		// The receiver sits at priority 0 on an ordered broadcast, so it hears the intent only if
		// every handler before it lets the intent through.
		filter.setPriority(0);
		activity.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				laterReceiver[0] = intent;
			}
		}, filter);

		// The intent is sent ordered, which lets an earlier receiver stop it before it reaches
		// later ones.
		activity.sendOrderedBroadcast(new Intent(Intent.ACTION_CAMERA_BUTTON), null);
		// Broadcasts are delivered on the main looper, so nothing is received until it is idled.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("You are launching the camera, you are not allowed to do this", ShadowToast.getTextOfLatestToast());
		// Still null means the app's handling stopped the broadcast before it reached the test's
		// receiver.
		assertNull(laterReceiver[0]);
	}

	@Test
	public void lockDownAlarmKillsTheCamerasBackgroundProcess() throws Exception {
		ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		// Precondition: the camera package is not already the recorded background package, so the
		// assertion after the alarm proves the alarm changed it.
		assertFalse("com.android.camera".equals(shadowOf(activityManager).getBackgroundPackage()));
		AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		// Fires the PendingIntent that the activity scheduled at start-up, just as the alarm
		// would.
		shadowOf(alarmManager).getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("com.android.camera", shadowOf(activityManager).getBackgroundPackage());
	}
}
