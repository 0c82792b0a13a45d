package com.obnerel.mobilelistener.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.obnerel.mobilelistener.MainActivity;

import igo.IgoStandIn;

import java.util.Arrays;

import org.apache.cordova.Page;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NavigationPluginTest {
	private static final String DESTINATION = "206 destination 45.5,-73.6 plan 0";

	private ActivityController<MainActivity> app;
	private MainActivity activity;
	private Page page;

	@Before
	public void startApp() {
		// as on a device, unbinding does not call onServiceDisconnected
		shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
		app = Robolectric.buildActivity(MainActivity.class).setup();
		activity = app.get();
		page = new Page(activity);
	}

	@After
	public void exitApp() {
		// Some tests destroy the activity themselves, and destroying it a second time here is
		// avoided.
		if (!activity.isDestroyed()) {
			app.destroy();
		}
	}

	private IgoStandIn installIgo() throws Exception {
		IgoStandIn igo = new IgoStandIn((Application) RuntimeEnvironment.getApplication());
		assertTrue(page.exec("NavigationPlugin", "initialize", "[]").contains(" S01 NavigationPlugin"));
		return igo;
	}

	private void navigate() throws Exception {
		assertEquals("", page.exec("NavigationPlugin", "startNavigateToDestination", "[\"45.5\",\"-73.6\"]"));
		// Idling lets the hello and destination exchange finish before the test reads
		// igo.requests.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int storedHWND() {
		// -1 means that no handle is stored.
		return activity.getPreferences(Context.MODE_PRIVATE).getInt("NavigationPluginHWND", -1);
	}

	@Test
	public void initializeWithoutIgoAnswersMinusOne() throws Exception {
		assertTrue(page.exec("NavigationPlugin", "initialize", "[]").contains("NavigationPlugin1 n-1"));
	}

	@Test
	public void navigateWithIgoRunningSendsTheDestinationAfterHello() throws Exception {
		IgoStandIn igo = installIgo();
		igo.run();
		navigate();
		igo.arrive();
		shadowOf(Looper.getMainLooper()).idle();
		// A second front request follows the arrive event.
		assertEquals(Arrays.asList("1 hello", DESTINATION, "120 front 1", "120 front 2"), igo.requests);
		// The handle stored after the exchange is 1.
		assertEquals(1, storedHWND());
	}

	@Test
	public void navigateWithIgoStoppedLaunchesItAndBindsOnItsHello() throws Exception {
		IgoStandIn igo = installIgo();
		navigate();
		assertTrue(igo.launch(shadowOf(activity).getNextStartedActivity()));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("1 hello", DESTINATION, "120 front 1"), igo.requests);
	}

	@Test
	public void storedHWNDIsReleasedBeforeHello() throws Exception {
		// commit writes synchronously, so the plugin sees 7 when navigation starts.
		activity.getPreferences(Context.MODE_PRIVATE).edit().putInt("NavigationPluginHWND", 7).commit();
		IgoStandIn igo = installIgo();
		igo.run();
		navigate();
		// The stored handle 7 is released with "3 bye 7" before the new hello.
		assertEquals(Arrays.asList("3 bye 7", "1 hello", DESTINATION, "120 front 1"), igo.requests);
	}

	@Test
	public void helloIsSentAgainWhileIgoIsStarting() throws Exception {
		IgoStandIn igo = installIgo();
		igo.run();
		igo.startingUp = true;
		navigate();
		assertEquals(Arrays.asList("1 hello", "1 hello", DESTINATION, "120 front 1"), igo.requests);
	}

	@Test
	public void missingLongitudeAnswersJsonException() throws Exception {
		// Only one coordinate is passed, so the call answers with a JSON error.
		assertTrue(page.exec("NavigationPlugin", "startNavigateToDestination", "[\"45.5\"]").contains("JSON error"));
	}

	@Test
	public void igoByeUnbindsAndExitSendsNoBye() throws Exception {
		IgoStandIn igo = installIgo();
		igo.run();
		navigate();
		igo.bye();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(-1, storedHWND());
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());

		app.destroy();
		shadowOf(Looper.getMainLooper()).idle();
		// Destroying the activity afterwards sends no bye and unbinds nothing more; the count
		// stays at 1.
		assertEquals(Arrays.asList("1 hello", DESTINATION, "120 front 1"), igo.requests);
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void exitAfterNavigatingSaysByeAndUnbinds() throws Exception {
		IgoStandIn igo = installIgo();
		igo.run();
		navigate();
		app.destroy();
		shadowOf(Looper.getMainLooper()).idle();
		// On exit the plugin says bye with its handle 1, unbinds once, and clears the stored
		// handle.
		assertEquals(Arrays.asList("1 hello", DESTINATION, "120 front 1", "3 bye 1"), igo.requests);
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
		assertEquals(-1, storedHWND());
	}
}
