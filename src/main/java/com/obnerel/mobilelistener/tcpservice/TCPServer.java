/*
 * Registers the device with a server, then accepts inbound TCP connections that carry one message
 * each. While no listening socket is open, run() does a one-shot TCPClient exchange on the backup
 * port and then opens a ServerSocket on a fixed port. Once listening, it accepts a connection,
 * reads its text, replies "Success", closes it and forwards the text to the Handler. Any failure
 * reports disconnected, tears down the listener and, after a 1 s pause, goes back to registration;
 * stop() sets the flag and closes the socket to unblock accept().
 */
package com.obnerel.mobilelistener.tcpservice;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.obnerel.mobilelistener.Constants;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class TCPServer  implements Runnable {
    private String _serverIpAddress;  // IP Address of the Oryx server
    /**
     * This is the only port the registration exchange uses.
     */
    private int _backupServerPort;  // TCP port of the Oryx server used to register the device
    private ServerSocket _tcpServerSocket = null;
    private final Object _lock = new Object();
    private boolean _returnFromThread = false;
    private Handler _handler;

    /**
     * Constructor
     * @param serverIpAddress
     * @param serverPort - the oryx tcp Server
     * @param backupServerport - the backup tcp server
     * @param handler
     */
    public TCPServer(String serverIpAddress, int serverPort, int backupServerport, Handler handler){
        _serverIpAddress = serverIpAddress;
        _backupServerPort = backupServerport;
        _handler = handler;
    }

    public void run(){
        while(true){
            synchronized(_lock)
            {
                if (_returnFromThread)
                    return;
            }
            try {
                // Registration runs only when the listener is being rebuilt, so every listening
                // failure leads to a fresh registration before the next accept.
                if (_tcpServerSocket == null || _tcpServerSocket.isClosed()) {
                    propogateTcpMessage(Constants.TCP_CONNECTION_STATUS_CHANGED, Constants.TCP_CONNECTING);
                    // connect to oryx server
                    TCPClient oryxServer = new TCPClient(_serverIpAddress, _backupServerPort, "50006F0063006B0065007400500043000000-4D534D37585858343941323735313400");
                    // Blocks until the server closes its side. If it throws, the listener is not
                    // opened and the catch below retries.
                    oryxServer.connect(); // connect, read the reply and disconnect
                    Log.i(Constants.LOG_TAG_NAME,"Successfully connected to oryx TCP Server");
                    // start the tcp listener
                    _tcpServerSocket = new ServerSocket(12343);
                    propogateTcpMessage(Constants.TCP_CONNECTION_STATUS_CHANGED, Constants.TCP_CONNECTED);
                }
            }catch (Throwable ex) {
                Log.e(Constants.LOG_TAG_NAME, "The device either failed to connect to the Orxy TCP Server or itself could not open  a TCP connection", ex);
                propogateTcpMessage(Constants.TCP_CONNECTION_STATUS_CHANGED, Constants.TCP_DISCONNECTED);
                // The socket is closed and set to null so that the next pass registers again.
                try{
                    //  connection timeout  or other error
                    if(_tcpServerSocket != null){
                        _tcpServerSocket.close();
                        _tcpServerSocket = null;
                    }
                    Thread.sleep(1000);
                }catch (Exception ex2){
                    Log.e(Constants.LOG_TAG_NAME, "An error occurred while trying to close the server socket");
                    ex2.printStackTrace();
                }
                // Skips accept and goes back to the stop-flag check.
                continue;
            }
            try {
                Log.d(Constants.LOG_TAG_NAME, "Listening for TCP messages on IP Address: " + _tcpServerSocket.getInetAddress().getHostAddress() + ", and port: " + ((InetSocketAddress) _tcpServerSocket.getLocalSocketAddress()).getPort());
                // accept blocks here. When stop() closes the socket, accept throws and the outer
                // catch below runs.
                Socket client = _tcpServerSocket.accept();
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream())); // get the incoming message from server
                    StringBuilder message = new StringBuilder();
                    String line;
                    while ((line = in.readLine()) != null) {
                        message.append(line); // read it
                        // ready() is false once no more buffered or available data is waiting, so
                        // reading stops after the lines received so far instead of waiting for the
                        // sender to close. Line endings are dropped.
                        if(!in.ready())   // stops blocking if no more data sent
                            break;
                    }
                    Log.i(Constants.LOG_TAG_NAME, "TCP Server: Recieved the following incoming message: " + message.toString());
                    BufferedWriter out = new BufferedWriter(new OutputStreamWriter(client.getOutputStream()));
                    // The reply is written before the text is forwarded. The finally block closes
                    // this connection even if reading or writing fails, and such a failure leaves
                    // the listener open.
                    out.write("Success");
                    out.flush();
                    propogateTcpMessage(Constants.TCP_MESSAGE_FROM_SERVER_RECEIVED, message.toString());
                }catch (Throwable ex){
                    Log.e(Constants.LOG_TAG_NAME, "An error occurred while trying to read the incoming message",ex);
                } finally {
                    if(client != null)
                        client.close(); // close
                }
            }catch (Throwable ex) {
                // Reached when accept or the listener itself fails. It reports disconnected, drops
                // the listener and pauses 1 s; the next pass then checks the stop flag, then
                // registers again.
                Log.e(Constants.LOG_TAG_NAME, "An error occurred while waiting for incoming TCP Connection. Internet connectivty might have been lost", ex);
                propogateTcpMessage(Constants.TCP_CONNECTION_STATUS_CHANGED, Constants.TCP_DISCONNECTED);
                try{
                    if(_tcpServerSocket != null){ // close
                        _tcpServerSocket.close();
                        _tcpServerSocket = null;
                    }
                    Thread.sleep(1000);
                }catch (Exception ex2){
                    Log.e(Constants.LOG_TAG_NAME, "An error occurred while trying to close the server socket");
                    ex2.printStackTrace();
                }
            }
        }
    }

    private void propogateTcpMessage(String action, String message){
        Message msg= new Message();
        Bundle b = new Bundle();
        b.putString("Action", action);
        b.putString("ReceivedTcpMessage", message);
        msg.setData(b);
        _handler.sendMessage(msg); // update the ui thread
    }

    public synchronized void stop() { // stops the tcpserver thread
        synchronized (_lock) {
            // The flag is set before the close, so the accept failure the close causes ends in a
            // return rather than a new registration.
            _returnFromThread = true;
        }
        try{
            if(_tcpServerSocket != null && !_tcpServerSocket.isClosed())
                _tcpServerSocket.close();
        }catch (Exception ignored) {}
    }
}
