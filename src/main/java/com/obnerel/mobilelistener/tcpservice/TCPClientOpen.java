/*
 * Keeps a long-lived TCP link to a server that frames every message as a 4-byte little-endian
 * length followed by that many bytes. run() is the reader loop on its own thread. It reconnects
 * whenever the socket is null or closed, reads one frame, and reports status changes and
 * non-heartbeat messages to the Handler. Writes come from other threads: a new thread per
 * sendTCPMessageToServer call and the heartbeat Timer, both framing under _writeLock. stop() sets
 * the exit flag and closes the socket, which unblocks the reader.
 */
package com.obnerel.mobilelistener.tcpservice;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.obnerel.mobilelistener.Constants;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Timer;
import java.util.TimerTask;

/**
 * TCP Client (which connects/maintains a TCP connection both in and outgoing messages)
 */

public class TCPClientOpen implements Runnable {

    private String _ipAddress; // IP Address of the TCP Server
    private int _port; // TCPPort of the server
    private String _deviceID; // Mobile DeviceID
    private Socket _client; // socket
    /**
     * Four bytes, the size of the int that ByteBuffer writes and reads for the length.
     */
    private final int prefixLength = 4; // length of prefix
    private Timer _heartbeatTimer; // interval
    private final Object _lock = new Object(); // used to stop the thread gracefully
    /**
     * Also makes run() check the exit flag again while it creates the socket, so stop() cannot
     * slip in between the check and the creation.
     */
    private final Object _tcpClientLock = new Object(); // guards creating and closing the socket
    /**
     * Without this lock, a heartbeat and a user message written at the same moment could
     * interleave as prefix A, prefix B, body A, body B, and the server would lose the framing.
     */
    private final Object _writeLock = new Object(); // keeps each prefix and its message together
    private boolean _returnFromThread = false; // used to stop the thread gracefully
    private Handler _handler;

    /**
     * Constructor
     * @param ipAddress
     * @param tcpServerPort
     * @param deviceID
     * @param handler
     */
    public TCPClientOpen(String ipAddress, int tcpServerPort, String deviceID, Handler handler) {
        _ipAddress = ipAddress;
        _port = tcpServerPort;
        _deviceID = deviceID;
        _client = null;
        _handler = handler;
    }

    /**
     * Thread run
     */
    public void run() {
        // The only way out is the flag set by stop(); every failure path loops back and
        // reconnects.
        while (true) {
            synchronized (_lock) {
                if (_returnFromThread)
                    return;
            }

            try {
                if(_client == null || _client.isClosed()) // reconnect if necessary
                {
                    Log.i(Constants.LOG_TAG_NAME, "Connecting to the TCP Server");
                    propogateTcpMessage(Constants.TCP_CONNECTION_STATUS_CHANGED, Constants.TCP_CONNECTING);
                    synchronized (_tcpClientLock) {
                        // stop() may have set the flag and closed the old socket after the outer
                        // check. A socket created after that point would never be closed, and the
                        // loop would go on.
                        if (_returnFromThread) // stop() ran after the check above
                            return;
                        //Connect the client to oryx Server
                        _client = new Socket(_ipAddress, _port);
                    }
                    Log.i(Constants.LOG_TAG_NAME, "Connected to ipAdress: " + _ipAddress + ", on port: " + _port);
                    propogateTcpMessage(Constants.TCP_CONNECTION_STATUS_CHANGED, Constants.TCP_CONNECTED);
                }

                Log.i(Constants.LOG_TAG_NAME, "Waiting for TCP mesasge");
                // Blocks until a whole frame arrives or the stream ends.
                String message = read(); // wait on a message

                // read() also returns "" when the stream ends before any prefix byte arrives,
                // because the zeroed prefix decodes as length 0. Closing here makes the next pass
                // reconnect. A real zero-length frame is handled the same way.
                if (message.equals("")) {
                    closeConnection(); // close and re-open
                    continue;
                }else if (message.contains("<cmd>3</cmd>")){ // dont send heartbeats to the UI
                    continue;
                }else{
                    propogateTcpMessage(Constants.TCP_MESSAGE_FROM_SERVER_RECEIVED, message);
                    Log.i(Constants.LOG_TAG_NAME, "Incoming TCP message: " + message);
                }

           } catch (Throwable ex) { // an error has occurred
                // Every failure, including a failed connect, closes the socket, reports
                // disconnected and waits 2 s before the next attempt, so a server that is down is
                // not retried in a tight loop.
                try {
                    Log.e(Constants.LOG_TAG_NAME, "An tcp error has occurred", ex);
                    closeConnection(); // close anyway
                    propogateTcpMessage(Constants.TCP_CONNECTION_STATUS_CHANGED, Constants.TCP_DISCONNECTED);
                    Thread.sleep(2000);
                }
                catch(Exception tcpEx){}
            }
        }
    }

    /**
     * Helper method used to receive messages
     * @return
     * @throws IOException
     */
    public String read() throws IOException {
        // Only call this after run() has connected _client.
        InputStream inputStream = _client.getInputStream();

        // read in the first 4 bytes
        byte[] prefixedSized = new byte[prefixLength];
        int prefixRead = 0, prefixChunk;
        // A single read may return fewer bytes than asked for. The loop adds them up until it has
        // 4 bytes or the stream reports its end.
        while (prefixRead < prefixLength && (prefixChunk = inputStream.read(prefixedSized, prefixRead, prefixLength - prefixRead)) > 0)
            prefixRead += prefixChunk;

        // get the message size
        int messageLength = ByteBuffer.wrap(prefixedSized).order(ByteOrder.LITTLE_ENDIAN).getInt();
        // A length with the top bit set comes out negative. The IOException ends up in run()'s
        // catch, which reconnects.
        if (messageLength < 0)
            throw new IOException("Invalid message length: " + messageLength);

        // read in that size, growing the buffer only as data arrives
        ByteArrayOutputStream actualMessage = new ByteArrayOutputStream();
        // The chunk size is capped at 8192, so memory grows with the data that actually arrives. A
        // length of 20000 is read as 8192, 8192 and 3616 bytes. A length of 0 gives an empty
        // array, and the loop never runs.
        byte[] chunk = new byte[Math.min(messageLength, 8192)];
        int numRead;
        for (int remaining = messageLength; remaining > 0;)
        {
            numRead = inputStream.read(chunk, 0, Math.min(chunk.length, remaining));
            // -1 in the middle of a body means the peer closed. The EOFException goes to run()'s
            // catch.
            if(numRead < 0)
                throw new EOFException("Connection closed in the middle of a message");
            actualMessage.write(chunk, 0, numRead);
            remaining -= numRead;
        }

        // Decoded with the platform default charset, the same one getBytes uses on the sending
        // side.
        return new String(actualMessage.toByteArray());
    }

    /**
     * Simple method used to send a message to the oryx server
     * @param message
     */
    public void sendTCPMessageToServer(final String message){
        // A new thread is used so the caller never blocks on socket I/O.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // When there is no connection the message is dropped, not queued, and later
                    // exceptions are swallowed too.
                    if (_client == null || _client.isClosed())
                        return;

                    // The prefix counts bytes, not characters: in UTF-8, Android's default, "é" is
                    // 2 bytes, so its prefix says 2.
                    byte[] messageBytes = message.getBytes();

                    // get prefix
                    byte[] messageLengthBytes = ByteBuffer.allocate(prefixLength).
                            order(ByteOrder.LITTLE_ENDIAN).
                            putInt(messageBytes.length).
                            array();

                    // send message and prefix length off
                    OutputStream outputStream = _client.getOutputStream();
                    synchronized (_writeLock) {
                        outputStream.write(messageLengthBytes);
                        outputStream.write(messageBytes);
                        outputStream.flush();
                    }
                }catch (Exception ex){
                }
            }
        });
        thread.start();
    }

    /**
     * Starts the heartbeat
     * @param intervalSeconds
     */
    public void startTCPHeartbeat(int intervalSeconds) {
        // Each call creates a new Timer. The first beat goes after 1 s, then one every
        // intervalSeconds. A value of 0 gives a period of 0, and scheduleAtFixedRate rejects that
        // with IllegalArgumentException.
        _heartbeatTimer = new Timer();
        _heartbeatTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    if (_client == null || _client.isClosed())
                        return;

                    // craft heartbeat message
                    String strHeartbeat = "<msg><dvc>" + _deviceID + "</dvc><cmd>3</cmd><content>0|0</content></msg>";

                    byte[] heartbeatBytes = strHeartbeat.getBytes();
                    byte[] messageLengthBytes = ByteBuffer.allocate(prefixLength).
                            order(ByteOrder.LITTLE_ENDIAN).
                            putInt(heartbeatBytes.length).
                            array();

                    // send heartbeat to server
                    OutputStream outputStream = _client.getOutputStream();
                    synchronized (_writeLock) {
                        outputStream.write(messageLengthBytes);
                        outputStream.write(heartbeatBytes);
                        outputStream.flush();
                    }

                    Log.i(Constants.LOG_TAG_NAME, "TCP Heartbeat sent to the server");
                } catch (Exception ex) {
                    // A failed beat is only logged. The timer keeps firing, and the next beat uses
                    // whatever socket is current then.
                    Log.e(Constants.LOG_TAG_NAME, ex.getMessage());
                }
            }
        }, 1000, intervalSeconds * 1000); // run every x seconds
    }

    /**
     * Simple method to stop the heartbeat
     */
    public void stopTCPHeartbeat() {
        // cancel stops future beats; a beat that is already running finishes.
        _heartbeatTimer.cancel();
        _heartbeatTimer = null;
    }

    /**
     * The heartbeat stops first so that nothing writes during shutdown. The flag is set before the
     * close, so when the close makes the blocked read throw, run() returns on its next check
     * instead of reconnecting.
     */
    public void stop() {
        stopTCPHeartbeat(); // stop heartbeat
        synchronized (_lock) {
            _returnFromThread = true; // stop main thread
        }
        closeConnection(); // close the connection
    }

    /**
     * Simple method to close the tcp channel
     */
    private void closeConnection() {
        // This lock is shared with socket creation in run(). Closing makes a read blocked in run()
        // throw.
        synchronized (_tcpClientLock) {
            try {
                if (_client != null) { // close connection
                    _client.close();
                    // Setting _client to null makes the next pass of run() reconnect.
                    _client = null;
                    return;
                }
            }
            catch (Exception ignored) {}
        }
    }

    /**
     * Simple method for sending a message to the service handler
     * @param action
     * @param message
     */
    private void propogateTcpMessage(String action, String message){
        // A new Message is built each time. The Handler's callback reads the "Action" and
        // "ReceivedTcpMessage" keys.
        Message msg= new Message();
        Bundle b = new Bundle();
        b.putString("Action", action); // type of message
        b.putString("ReceivedTcpMessage", message); // the message
        msg.setData(b); // making a bundle
        _handler.sendMessage(msg); // send the message back to the service
    }
}
