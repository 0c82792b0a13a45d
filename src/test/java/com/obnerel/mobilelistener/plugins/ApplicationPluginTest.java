/*
 * Drives ApplicationPlugin through the Page bridge against a freshly set up MainActivity and
 * checks its effects on Robolectric shadows. The update tests serve or refuse an APK over local
 * HTTP and check the progress dialog, the saved file and the install intent. Other tests cover the
 * custom-variables event with the IP address and device id, the cancel-panic dialog, the wake
 * lock, the ringer and music volume, and the directions intent. Where work runs off the main
 * thread, the tests idle the main looper in bounded polling loops.
 */
package com.obnerel.mobilelistener.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.obnerel.mobilelistener.MainActivity;
import com.obnerel.mobilelistener.R;
import com.obnerel.mobilelistener.Utils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.apache.cordova.Page;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class ApplicationPluginTest {
	private ActivityController<MainActivity> app;
	private MainActivity activity;
	private Page page;

	@Before
	public void startApp() {
		app = Robolectric.buildActivity(MainActivity.class).setup();
		activity = app.get();
		page = new Page(activity);
	}

	@After
	public void exitApp() {
		app.destroy();
	}

	/** Runs the main looper until the app starts an activity, and returns its intent. */
	private Intent awaitStartedActivity() throws InterruptedException {
		// 500 tries with 20 ms sleeps give the background download about 10 seconds before the
		// test fails.
		for (int tries = 0; tries < 500; tries++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(activity).getNextStartedActivity();
			if (started != null) {
				return started;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no activity was started");
	}

	@Test
	public void updateApplicationSavesTheFileAndStartsTheInstaller() throws Exception {
		// The bytes only need to come back unchanged in the saved file; they are never parsed.
		byte[] apk = "not really an apk".getBytes();
		// Port 0 lets the system pick a free port, which is read back below to build the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/app.apk", exchange -> {
			exchange.sendResponseHeaders(200, apk.length);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(apk);
			}
		});
		server.start();
		try {
			page.exec("ApplicationPlugin", "UpdateApplication",
					"[\"http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk\"]");
			// The progress dialog is already showing when exec returns, before the download has
			// finished.
			Dialog progress = ShadowDialog.getLatestDialog();
			assertTrue(progress instanceof ProgressDialog);
			assertTrue(progress.isShowing());

			Intent install = awaitStartedActivity();
			File saved = new File(Environment.getExternalStorageDirectory(), "MobileListener.apk");
			assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals(Uri.fromFile(saved), install.getData());
			assertEquals("application/vnd.android.package-archive", install.getType());
			// The dialog is closed by the time the install activity has been started.
			assertFalse(progress.isShowing());
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void updateFromAnUnreachableServerClosesTheDialogAndInstallsNothing() throws Exception {
		// Binding to a free port and closing it at once gives a port where connecting is refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		page.exec("ApplicationPlugin", "UpdateApplication", "[\"http://127.0.0.1:" + closed.getLocalPort() + "/app.apk\"]");
		Dialog progress = ShadowDialog.getLatestDialog();
		// Waits up to about 10 seconds for the failed download to close the dialog.
		for (int tries = 0; tries < 500 && progress.isShowing(); tries++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(progress.isShowing());
		// No install activity is started after the failure.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void initCustomVariablesFiresTheEventWithIpVersionAndImei() throws Exception {
		TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// A known device id, so the IMEI in the expected event can be written out in full.
		shadowOf(telephony).setDeviceId("356938035643809");
		page.exec("ApplicationPlugin", "InitCustomVariables", "[]");
		page.messages();
		String ip = Utils.getIPAddress(true);
		assertNotEquals("127.0.0.1", ip);
		// The whole event is compared as one string, including its exact spacing, the version name
		// 1.0 and the device id set above.
		assertEquals("javascript:cordova.fireDocumentEvent('CustomVariablesInit', {'IPAddress': '" + ip
				+ "','VersionName': '1.0', 'IMEI': '356938035643809'});", shadowOf(page.webView()).getLastLoadedUrl());
	}

	@Test
	public void cancelPanicDialogReturnsThePasswordOnSubmitAndNothingOnCancel() throws Exception {
		page.exec("ApplicationPlugin", "ShowCancelPanic", "[]");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Panic", shadowOf(dialog).getTitle());
		((EditText) dialog.findViewById(R.id.txtPassword1)).setText("1234");
		dialog.findViewById(R.id.btnSubmit).performClick();
		// After Submit the page messages contain the typed password with " s" in front of it.
		assertTrue(page.messages(), page.messages().contains(" s1234"));
		assertFalse(dialog.isShowing());

		page.exec("ApplicationPlugin", "ShowCancelPanic", "[]");
		// Counts only what arrives after this point, so the earlier submit does not count against
		// the cancel case.
		int before = page.messages().length();
		dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.txtPassword1)).setText("5678");
		dialog.findViewById(R.id.btnCancel).performClick();
		assertFalse(dialog.isShowing());
		// Cancel adds nothing to the page, even with text typed into the field.
		assertEquals("", page.messages().substring(before));
	}

	@Test
	public void setWakeLockHoldsAndReleasesAFullWakeLock() throws Exception {
		// Releasing when nothing is held must not fail the later steps; its answer is not checked.
		page.exec("ApplicationPlugin", "SetWakeLock", "[false]"); // none is held yet
		// A successful call answers with the empty string.
		assertEquals("", page.exec("ApplicationPlugin", "SetWakeLock", "[true]"));
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		assertEquals("MyWakeLock", shadowOf(wakeLock).getTag());
		assertTrue(wakeLock.isHeld());
		ApplicationPlugin plugin = (ApplicationPlugin) page.webView().pluginManager.getPlugin("ApplicationPlugin");
		// kl's shadow is disabled while the lock is held and enabled again once it is released.
		assertFalse(shadowOf(plugin.kl).isEnabled());

		page.exec("ApplicationPlugin", "SetWakeLock", "[false]");
		assertFalse(wakeLock.isHeld());
		assertTrue(shadowOf(plugin.kl).isEnabled());
		// With no argument, the call answers with a JSON error instead of changing the lock.
		assertTrue(page.exec("ApplicationPlugin", "SetWakeLock", "[]").contains("JSON error"));
	}

	@Test
	public void setRingerVolumeHighMakesTheRingerNormalAndMusicLoudest() throws Exception {
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// Starts from silent mode and zero music volume, so both changes can be seen.
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		assertEquals("", page.exec("ApplicationPlugin", "SetRingerVolumeHigh", "[]"));
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void launchGoogleMapsOpensDirectionsToTheDestination() throws Exception {
		// The coordinates go in as strings and appear unchanged in the directions URI below.
		assertEquals("", page.exec("ApplicationPlugin", "launchGoogleMaps", "[\"45.5\",\"-73.6\"]"));
		Intent maps = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, maps.getAction());
		assertEquals("http://maps.google.com/maps?daddr=45.5,-73.6 (Destination)", maps.getDataString());
		assertEquals("com.google.android.apps.maps", maps.getComponent().getPackageName());
		assertEquals("com.google.android.maps.MapsActivity", maps.getComponent().getClassName());
		// Exactly one activity is started.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
