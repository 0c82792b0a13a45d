/*
 * Runs TCPServer on its own thread against a local registration socket that plays the remote end.
 * The test reads the id the server sends and answers "Registered". It then connects as a pusher on
 * port 12343, sends one line, and expects "Success" back. Status changes and the pushed message
 * reach the test as Handler messages on the main looper, whose Action and ReceivedTcpMessage
 * fields are recorded in order.
 */
package com.obnerel.mobilelistener.tcpservice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TCPServerTest {
	/**
	 * The exact ASCII text the server must send first on the registration connection.
	 */
	private static final String DEVICE_ID = "50006F0063006B0065007400500043000000-4D534D37585858343941323735313400";

	@Test
	public void registersThenTakesAPushedMessage() throws Exception {
		List<String> handled = new ArrayList<String>();
		// Each message becomes its Action and its ReceivedTcpMessage joined by one space, which is
		// the form the assertions below check.
		Handler handler = new Handler(Looper.getMainLooper(), msg -> handled.add(
				msg.getData().getString("Action") + " " + msg.getData().getString("ReceivedTcpMessage")));
		ServerSocket registration = new ServerSocket(0);
		// accept waits at most 10 seconds for the server to connect, so the test does not hang.
		registration.setSoTimeout(10000);
		// The server gets port 0 as its second argument, the registration port as its third, and
		// the handler that collects its messages.
		TCPServer server = new TCPServer("127.0.0.1", 0, registration.getLocalPort(), handler);
		new Thread(server).start();

		try (Socket device = registration.accept()) {
			// Reads exactly as many bytes as the expected id has characters.
			byte[] id = new byte[DEVICE_ID.length()];
			new DataInputStream(device.getInputStream()).readFully(id);
			assertEquals(DEVICE_ID, new String(id, StandardCharsets.US_ASCII));
			// The reply is a single line; the socket is closed once this block ends.
			device.getOutputStream().write("Registered\n".getBytes(StandardCharsets.US_ASCII));
		}

		String answer = null;
		// The push listener starts asynchronously, so a refused connection is retried up to 100
		// times, 50 ms apart, about 5 seconds in all.
		for (int tries = 0; answer == null && tries < 100; tries++) {
			try (Socket push = new Socket("127.0.0.1", 12343)) {
				OutputStream out = push.getOutputStream();
				out.write("<msg>pushed</msg>\n".getBytes(StandardCharsets.US_ASCII));
				out.flush();
				answer = new BufferedReader(new InputStreamReader(push.getInputStream())).readLine();
			} catch (java.net.ConnectException notListeningYet) {
				Thread.sleep(50);
			}
		}
		// Stopped before the assertions, so a failed assertion leaves no server running.
		server.stop();
		registration.close();

		assertEquals("Success", answer);
		// The handler's messages are delivered only when the main looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("ConnectionStatus Connecting", handled.get(0));
		assertEquals("ConnectionStatus Connected", handled.get(1));
		assertEquals("messageFromServer <msg>pushed</msg>", handled.get(2));
	}
}
