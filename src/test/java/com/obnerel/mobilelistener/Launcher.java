/*
 * Runs the whole app as an interactive console session under Robolectric. run builds the activity,
 * a Page bridge, a TCPServiceHost and an IgoStandIn, then loops. Each pass first calls report,
 * which idles the main looper and prints everything new since the last pass, and then takes at
 * most one typed line and hands it to handle. handle turns the line into a menu click, a dialog
 * answer, a camera broadcast, a fired alarm, an igo event or a page call. A daemon thread reads
 * standard input into a queue, so the loop never blocks on the console and Android work keeps
 * running between inputs.
 */
package com.obnerel.mobilelistener;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import igo.IgoStandIn;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.Page;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts MainActivity in Robolectric, its host, and uses it as its page and its device would: each line
 * read is a page call (`Service Action [JSON args]`) or a device input (menu, dialog [TEXT], camera, alarm,
 * igo arrive, igo bye, quit). Prints all that the page, the screen and the stand-ins get.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	/**
	 * Kept so report can drain activity starts from the application's shadow.
	 */
	private Application application;
	private ActivityController<MainActivity> app;
	private Page page;
	private TCPServiceHost tcpService;
	private IgoStandIn igo;
	/**
	 * These counters record how much of each growing record has already been printed, so that
	 * report prints only the new part on each pass.
	 */
	private int pagePrinted, toastsPrinted, dialogsPrinted, igoPrinted;
	/**
	 * The last URL seen; report prints a URL only when it differs from this one.
	 */
	private String lastUrl;

	/**
	 * Lets the class run as a plain program: JUnitCore runs the single test, prints any failures,
	 * and the exit code is 0 only on success.
	 */
	public static void main(String[] args) {
		Result result = new JUnitCore().run(Launcher.class);
		for (Failure failure : result.getFailures()) {
			failure.getException().printStackTrace();
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		application = (Application) RuntimeEnvironment.getApplication();
		// With this off, unbinding does not call onServiceDisconnected.
		shadowOf(application).setUnbindServiceCallsOnServiceDisconnected(false); // as on a device
		igo = new IgoStandIn(application);
		igo.run();
		TelephonyManager telephony = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
		// Set before setup so the app reads this value as its device id.
		shadowOf(telephony).setDeviceId("000000000000000"); // the device's IMEI
		app = Robolectric.buildActivity(MainActivity.class).setup();
		page = new Page(app.get());
		// Created after the activity, so the bind that setup asked for is ready to be served.
		tcpService = new TCPServiceHost(application);
		System.out.println("MobileListener started. Type: Service Action [JSON args] | menu | dialog [TEXT] | camera | alarm | igo arrive | igo bye | quit");

		BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		// Reading standard input blocks, so it happens here rather than on the loop thread. End of
		// input, or a read error, queues "quit" so the session still ends cleanly.
		Thread reading = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
				for (String line; (line = in.readLine()) != null;) {
					lines.add(line.trim());
				}
			} catch (Exception ignored) {
			}
			lines.add("quit");
		});
		// As a daemon, a reader still blocked on the console does not keep the JVM alive after run
		// returns.
		reading.setDaemon(true);
		reading.start();

		while (true) {
			report();
			// The 100 ms timeout keeps report running about ten times a second even when nothing
			// is typed.
			String line = lines.poll(100, TimeUnit.MILLISECONDS);
			if (line == null || line.isEmpty()) {
				continue;
			}
			try {
				if (line.equals("quit")) {
					// After destroy, one more report prints what teardown caused, such as a
					// stopped TCPService or a last page message.
					app.destroy();
					report();
					return;
				}
				handle(line);
			} catch (Exception e) {
				System.out.println("error: " + e);
			}
		}
	}

	private void handle(String line) throws Exception {
		// The limit of 3 keeps the JSON arguments whole even when they contain spaces;
		// "ApplicationPlugin UpdateApplication [\"a b\"]" splits into the service, the action and
		// [\"a b\"].
		String[] words = line.split("\\s+", 3);
		MainActivity activity = app.get();
		if (line.equals("menu")) {
			shadowOf(activity).clickMenuItem(R.id.logoutMenuItem);
		} else if (words[0].equals("dialog")) {
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog == null || !dialog.isShowing()) {
				System.out.println("no dialog is shown");
			} else if (words.length > 1) {
				((EditText) dialog.findViewById(R.id.txtPassword1)).setText(line.substring("dialog ".length()));
				dialog.findViewById(R.id.btnSubmit).performClick();
			} else {
				dialog.findViewById(R.id.btnCancel).performClick();
			}
		} else if (line.equals("camera")) {
			activity.sendOrderedBroadcast(new Intent(Intent.ACTION_CAMERA_BUTTON), null);
		} else if (line.equals("alarm")) {
			AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
			// If no alarm is scheduled, this throws, and run prints the error.
			shadowOf(alarmManager).getNextScheduledAlarm().operation.send();
		} else if (line.equals("igo arrive")) {
			igo.arrive();
		} else if (line.equals("igo bye")) {
			igo.bye();
		} else if (words.length >= 2) {
			// Any line of two or more words that matched no command above is a page call; a
			// missing argument list is sent as "[]".
			String answer = page.exec(words[0], words[1], words.length > 2 ? words[2] : "[]");
			System.out.println("bridge answered: " + answer);
		} else {
			System.out.println("unknown input: " + line);
		}
	}

	/** Does Android's part and prints all that is new: page messages, URLs, services, activities, toasts, dialogs, iGO. */
	private void report() {
		// Posted work, broadcasts and callbacks run here first, so everything below reads settled
		// state.
		shadowOf(Looper.getMainLooper()).idle();
		// Carries out the service starts and stops that the app has asked for, and prints a
		// "device:" line only when something was done.
		String started = tcpService.handleRequests();
		if (!started.isEmpty()) {
			System.out.println("device: " + started.trim());
		}
		String received = page.messages();
		// The messages text only grows, so the part past pagePrinted is exactly what arrived since
		// the last pass.
		if (received.length() > pagePrinted) {
			System.out.println("page got: " + received.substring(pagePrinted));
			pagePrinted = received.length();
		}
		String url = shadowOf(page.webView()).getLastLoadedUrl();
		if (url != null && !url.equals(lastUrl)) {
			lastUrl = url;
			// Only javascript: URLs are printed; any other change is just remembered in lastUrl.
			if (url.startsWith("javascript:")) {
				System.out.println("page loaded: " + url);
			}
		}
		for (Intent intent; (intent = shadowOf(application).getNextStartedActivity()) != null;) {
			System.out.println("activity started: action=" + intent.getAction() + " data=" + intent.getDataString()
					+ " type=" + intent.getType() + " component=" + intent.getComponent());
			if (igo.launch(intent)) {
				System.out.println("iGO stand-in launched; it broadcasts SLAPI_SERVER_HELLO");
			}
		}
		// Shows only the latest toast text, so when several toasts appear between two passes only
		// the last one is printed.
		if (ShadowToast.shownToastCount() > toastsPrinted) {
			toastsPrinted = ShadowToast.shownToastCount();
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (; dialogsPrinted < dialogs.size(); dialogsPrinted++) {
			Dialog dialog = dialogs.get(dialogsPrinted);
			// A dialog recorded twice in a row is printed once; the counter still moves past it.
			if (dialogsPrinted > 0 && dialog == dialogs.get(dialogsPrinted - 1)) {
				continue; // shown twice in a row
			}
			// For a ProgressDialog the message is shown, because that is where its text lives; a
			// dialog with no text at all is reported as the splash screen.
			CharSequence title = dialog instanceof ProgressDialog
					? shadowOf((ProgressDialog) dialog).getMessage() : shadowOf(dialog).getTitle();
			System.out.println("dialog shown: " + (title == null || title.length() == 0 ? "the splash screen" : title));
		}
		for (; igoPrinted < igo.requests.size(); igoPrinted++) {
			System.out.println("iGO stand-in got: " + igo.requests.get(igoPrinted));
		}
	}
}
