/*
 * Checks the state MainActivity leaves right after start-up: the page URL it loaded, a repeating
 * alarm aimed at LockDownManager, and a wake lock it holds. Each check reads Robolectric shadows
 * of the system services after the main looper has run.
 */
package com.obnerel.mobilelistener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import org.apache.cordova.Page;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startLoadsThePageSetsTheAlarmAndHoldsTheWakeLock() {
		ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = app.get();
		// Idling runs work that start-up posted to the main looper, so the alarm and the wake lock
		// are in place before they are read.
		ShadowLooper.idleMainLooper();

		assertEquals("file:///android_asset/www/index.html", new Page(activity).url);

		AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
		assertNotNull(alarm);
		// The alarm repeats every 10000 ms, that is every 10 seconds.
		assertEquals(10000, alarm.getIntervalMs());
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		// Only the target class of the saved PendingIntent is checked, not its action or extras.
		assertEquals(LockDownManager.class.getName(), fired.getComponent().getClassName());

		// getLatestWakeLock returns the most recently created wake lock, so it is the app's own
		// only if nothing else created one since.
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(wakeLock.isHeld());
		app.destroy();
	}
}
