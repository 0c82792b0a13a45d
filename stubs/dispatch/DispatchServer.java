/*
 * STAND-IN, not the real dispatch server: a plain TCP server with the app's framing (a 4-byte
 * little-endian length, then the bytes), so that TCPService can be tried here. It prints each message a
 * device sends, heartbeats included, and sends each line typed on its standard input to every connected
 * device as one message. Run it with: java stubs/dispatch/DispatchServer.java PORT
 */
package dispatch;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DispatchServer {
	private static final List<Socket> devices = new CopyOnWriteArrayList<Socket>();

	public static void main(String[] args) throws IOException {
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
		System.out.println("dispatch stand-in listening on port " + server.getLocalPort());
		Thread accepting = new Thread(() -> {
			while (true) {
				try {
					Socket device = server.accept();
					devices.add(device);
					System.out.println("device connected from " + device.getRemoteSocketAddress());
					new Thread(() -> read(device)).start();
				} catch (IOException e) {
					return;
				}
			}
		});
		accepting.setDaemon(true);
		accepting.start();

		BufferedReader typed = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = typed.readLine()) != null;) {
			byte[] message = line.getBytes(StandardCharsets.UTF_8);
			for (Socket device : devices) {
				try {
					OutputStream out = device.getOutputStream();
					out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(message.length).array());
					out.write(message);
					out.flush();
				} catch (IOException e) {
					devices.remove(device);
				}
			}
			System.out.println("sent to " + devices.size() + " device(s): " + line);
		}
		System.exit(0);
	}

	private static void read(Socket device) {
		try (DataInputStream in = new DataInputStream(device.getInputStream())) {
			while (true) {
				byte[] prefix = new byte[4];
				in.readFully(prefix);
				byte[] message = new byte[ByteBuffer.wrap(prefix).order(ByteOrder.LITTLE_ENDIAN).getInt()];
				in.readFully(message);
				System.out.println("device: " + new String(message, StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			devices.remove(device);
			System.out.println("device disconnected");
		}
	}
}
