/*
 * Tests TCPService end to end: the page starts it through TCPServicePlugin, TCPServiceHost carries
 * out the start and stop, and a local ServerSocket plays the remote server. Every frame in both
 * directions is a 4-byte little-endian length followed by the UTF-8 text; send and receive
 * implement that framing on the test side. The tests check connection status events, message
 * filtering and forwarding, heartbeats, reconnection, restart and stop, and creating the service
 * with no activity around. page.await blocks until the given text appears in the page messages and
 * returns them.
 */
package com.obnerel.mobilelistener.tcpservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.obnerel.mobilelistener.MainActivity;
import com.obnerel.mobilelistener.TCPServiceHost;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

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
public class TCPServiceTest {
	private ServerSocket server;
	private ActivityController<MainActivity> app;
	private Page page;
	private TCPServiceHost host;

	@Before
	public void startApp() throws IOException {
		server = new ServerSocket(0);
		// Bounds each accept to 10 seconds, so a service that never connects fails the test
		// instead of hanging it.
		server.setSoTimeout(10000);
		app = Robolectric.buildActivity(MainActivity.class).setup();
		page = new Page(app.get());
		// The host is created after setup so the bind asked for at start-up can be served.
		host = new TCPServiceHost((Application) RuntimeEnvironment.getApplication());
	}

	@After
	public void exitApp() throws Exception {
		// Destroying the activity may ask for the service to stop; handleRequests carries out that
		// stop before the server socket is closed.
		app.destroy();
		host.handleRequests();
		server.close();
	}

	private Socket connect(int port) throws Exception {
		// The arguments are the host, the port and the device id, which the heartbeat later
		// carries.
		page.exec("TCPServicePlugin", "StartTCPService", "[\"127.0.0.1\"," + port + ",\"dev1\"]");
		// Exactly one start is done for each call, and no destroy.
		assertEquals("TCPService started ", host.handleRequests());
		Socket device = server.accept();
		device.setSoTimeout(10000);
		// Waits for the page to get the Connected status, so the connection is fully up before the
		// test goes on.
		page.await("Connected");
		return device;
	}

	private static void send(Socket socket, String message) throws IOException {
		byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
		OutputStream out = socket.getOutputStream();
		// For "x" the frame is 1, 0, 0, 0, 'x', as the send test below shows.
		out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(bytes.length).array());
		out.write(bytes);
		out.flush();
	}

	private static String receive(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		byte[] prefix = new byte[4];
		in.readFully(prefix);
		// The prefix is read as a little-endian int and used as the body length.
		byte[] message = new byte[ByteBuffer.wrap(prefix).order(ByteOrder.LITTLE_ENDIAN).getInt()];
		in.readFully(message);
		return new String(message, StandardCharsets.UTF_8);
	}

	@Test
	public void startTCPServiceConnectsAndTellsThePage() throws Exception {
		connect(server.getLocalPort());
		String got = page.messages();
		int connecting = got.indexOf("'TCPConnectionStatus':'Connecting'");
		assertTrue(got, connecting >= 0);
		assertTrue(got, got.indexOf("'TCPConnectionStatus':'Connected'") > connecting);
	}

	@Test
	public void serverMessagesReachThePageButHeartbeatsDoNot() throws Exception {
		Socket device = connect(server.getLocalPort());
		// A message containing <cmd>3</cmd> is not passed to the page; the last assertion checks
		// that.
		send(device, "<msg><cmd>3</cmd></msg>");
		// The service strips a trailing ^ or CRLF: "A^" reaches the page as 'A', "B\r\n" as 'B',
		// and "\r\n" as an empty message.
		send(device, "A^");
		send(device, "B\r\n");
		send(device, "\r\n");
		OutputStream out = device.getOutputStream();
		// Byte 4 now and 0, 0, 0 later make the little-endian length 4, so the next four bytes
		// "CDEF" form one message.
		out.write(4); // a length prefix that arrives in two parts
		out.flush();
		// The pause makes the rest of the prefix arrive in a separate read.
		Thread.sleep(300);
		out.write(new byte[] {0, 0, 0, 'C', 'D', 'E', 'F'});
		send(device, "it's");
		// The quote arrives escaped as it\'s, and waiting for the last message means every earlier
		// one has already arrived.
		String got = page.await("it\\'s");
		assertTrue(got, got.contains("receivedTCPMessage', {'TCPMessage':'A'}"));
		assertTrue(got, got.contains("receivedTCPMessage', {'TCPMessage':'B'}"));
		assertTrue(got, got.contains("receivedTCPMessage', {'TCPMessage':''}"));
		assertTrue(got, got.contains("receivedTCPMessage', {'TCPMessage':'CDEF'}"));
		assertFalse(got, got.contains("<cmd>3</cmd>"));
	}

	@Test
	public void commandMessageBringsTheAppToTheFront() throws Exception {
		Socket device = connect(server.getLocalPort());
		send(device, "<msg><cmd>7</cmd></msg>");
		// A <cmd>7</cmd> message reaches the page and also starts MainActivity.
		page.await("<cmd>7</cmd>");
		Intent front = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), front.getComponent().getClassName());
		// NEW_TASK is set, since the start comes from outside an activity.
		assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void sendTCPMessageReachesTheServerFramed() throws Exception {
		Socket device = connect(server.getLocalPort());
		page.exec("TCPServicePlugin", "SendTCPMessage", "[\"x\"]");
		byte[] framed = new byte[5];
		new DataInputStream(device.getInputStream()).readFully(framed);
		// One length byte of 1, three zero bytes, then the text.
		assertArrayEquals(new byte[] {1, 0, 0, 0, 'x'}, framed);
	}

	@Test
	public void heartbeatWithTheDeviceIdReachesTheServer() throws Exception {
		Socket device = connect(server.getLocalPort());
		// The first frame after connecting is a heartbeat carrying the device id dev1 that connect
		// passed.
		assertEquals("<msg><dvc>dev1</dvc><cmd>3</cmd><content>0|0</content></msg>", receive(device));
	}

	@Test
	public void serverRestartDisconnectsThenReconnects() throws Exception {
		int port = server.getLocalPort();
		// Closing both the connection and the listener makes the service report Disconnected.
		connect(port).close();
		server.close();
		int disconnected = page.await("'TCPConnectionStatus':'Disconnected'").indexOf("Disconnected");
		server = new ServerSocket();
		// Reuse lets the same port be bound again right after the close.
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(port));
		server.setSoTimeout(10000);
		server.accept();
		// Only the messages after the Disconnected event are searched, so the earlier Connected
		// does not count.
		String after = page.await(disconnected, "'Connected'").substring(disconnected);
		assertTrue(after, after.indexOf("Connecting") < after.indexOf("'Connected'"));
	}

	@Test
	public void portWithoutServerReportsDisconnected() throws Exception {
		ServerSocket closed = new ServerSocket(0);
		int port = closed.getLocalPort();
		closed.close();
		page.exec("TCPServicePlugin", "StartTCPService", "[\"127.0.0.1\"," + port + ",\"dev1\"]");
		host.handleRequests();
		// With nothing listening, the service reports Disconnected and never Connected.
		assertFalse(page.await("Disconnected").contains("'Connected'"));
	}

	/** Reads what the device still sends (a heartbeat, say) until it closes the connection. */
	private static void assertClosed(Socket device) throws IOException {
		// read returns -1 only once the service has closed its end; until then any data is read
		// and ignored.
		while (device.getInputStream().read() != -1) {
		}
	}

	@Test
	public void startAgainAndStopTCPServiceCloseTheConnectionBefore() throws Exception {
		Socket first = connect(server.getLocalPort());
		// A second start closes the first connection before it opens a new one.
		Socket second = connect(server.getLocalPort());
		assertClosed(first);
		page.exec("TCPServicePlugin", "StopTCPService", "[]");
		// Stopping the service destroys it, and that closes the second connection.
		assertEquals("TCPService destroyed ", host.handleRequests());
		assertClosed(second);
	}

	@Test
	public void systemCreatesTheServiceBeforeAnyActivity() throws Exception {
		// Clearing the singleton by reflection sets up the state of a fresh process; the test
		// passes when create does not throw.
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null); // a new process holds no LocalBroadcastManager yet
		Robolectric.buildService(TCPService.class).create();
	}
}
