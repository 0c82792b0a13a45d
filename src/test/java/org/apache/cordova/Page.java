package org.apache.cordova;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONException;

/** Test helper: the page's side of a started DroidGap's bridge, as cordova.js uses it. */
public class Page {
	private final DroidGap activity;
	private final ExposedJsApi bridge;
	private int callbacks;

	public Page(DroidGap activity) {
		this.activity = activity;
		bridge = (ExposedJsApi) shadowOf(activity.appView).getJavascriptInterface("_cordovaNative");
	}

	public CordovaWebView webView() {
		return activity.appView;
	}

	/** Sends what cordova.exec sends; returns the bridge's answer and all that reaches the page after it. */
	public String exec(String service, String action, String args) throws JSONException {
		String answer = bridge.exec(service, action, service + ++callbacks, args);
		return (answer == null ? "" : answer) + messages();
	}

	/** Runs what the main looper holds, then returns all that the page would receive now. */
	public String messages() {
		shadowOf(Looper.getMainLooper()).idle();
		StringBuilder all = new StringBuilder();
		for (String part; (part = bridge.retrieveJsMessages()) != null;) {
			all.append(part);
		}
		return all.toString();
	}
}
