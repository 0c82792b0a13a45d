/*
 * Drives a started DroidGap's bridge from a test, as its page would: the constructor takes the
 * "_cordovaNative" interface and the last loaded URL from the Robolectric WebView shadow, exec
 * forwards calls under numbered callback ids, and messages() idles the main looper, then drains
 * retrieveJsMessages into one growing buffer that await polls.
 */
package org.apache.cordova;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONException;

/** Test helper: the page's side of a started DroidGap's bridge, as cordova.js uses it. */
public class Page {
	private final DroidGap activity;
	private final ExposedJsApi bridge;
	private final StringBuilder received = new StringBuilder();
	/**
	 * One counter across all services, so exec("Device", …) then exec("Camera", …) send the
	 * callback ids "Device1" and "Camera2".
	 */
	private int callbacks;

	/** The page that the app loaded; the WebView is told that it finished loading, as a device's would. */
	public final String url;

	public Page(DroidGap activity) {
		this.activity = activity;
		bridge = (ExposedJsApi) shadowOf(activity.appView).getJavascriptInterface("_cordovaNative");
		url = shadowOf(activity.appView).getLastLoadedUrl();
		shadowOf(activity.appView).getWebViewClient().onPageFinished(activity.appView, url);
	}

	public CordovaWebView webView() {
		return activity.appView;
	}

	/** Sends what cordova.exec sends and returns the bridge's answer; all later messages go to messages(). */
	public String exec(String service, String action, String args) throws JSONException {
		String answer = bridge.exec(service, action, service + ++callbacks, args);
		// A null answer becomes "", so tests can compare it as a string.
		return answer == null ? "" : answer;
	}

	/** Runs what the main looper holds, then returns all that the page has received so far. */
	public String messages() {
		// The idle comes first so that work posted to the main looper has queued its messages
		// before they are drained.
		shadowOf(Looper.getMainLooper()).idle();
		for (String part; (part = bridge.retrieveJsMessages()) != null;) {
			received.append(part);
		}
		return received.toString();
	}

	/** Waits up to ten seconds until the page has received text; returns all that it has received. */
	public String await(String text) throws InterruptedException {
		return await(0, text);
	}

	/** Waits up to ten seconds until text stands in what the page received after its first from characters. */
	public String await(int from, String text) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		// from must not exceed what has been received, or substring throws.
		while (!messages().substring(from).contains(text)) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("the page never got " + text + "; it got: " + received);
			}
			Thread.sleep(20);
		}
		return received.toString();
	}
}
