/*
 * Does one short exchange with a server. It opens a socket and writes the device ID as raw text,
 * then reads lines until the server closes its side and logs them joined together. The address,
 * port and ID are fixed at construction, and each connect() call opens a new socket.
 */
package com.obnerel.mobilelistener.tcpservice;

import android.util.Log;

import com.obnerel.mobilelistener.Constants;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;

public class TCPClient {

    private String _ipAddress; // IP Address of the TCP Server
    private int _port; // TCPPort of the server
    private String _deviceID; // Mobile DeviceID

    public TCPClient(String ipAddress, int port, String deviceID)
    {
        _ipAddress = ipAddress;
        _port = port;
        _deviceID = deviceID;
    }

    public void connect() throws UnknownHostException,IOException
    {
        // Send the device id, then read the reply until the server closes the connection
        Socket client = new Socket(_ipAddress,_port);
        // Both streams use the platform default charset.
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(client.getOutputStream()));
        // The ID is written with no line ending and no length prefix.
        out.write(_deviceID);
        out.flush();
        Log.i(Constants.LOG_TAG_NAME,"Connected to Server: "+ _ipAddress);

        StringBuilder strReply = new StringBuilder();
        String line;
        // readLine keeps blocking until the server closes the stream. Line endings are dropped, so
        // "a\nb" is logged as "ab".
        while ((line = in.readLine()) != null)
        {
            strReply.append(line);
        }
        Log.i(Constants.LOG_TAG_NAME,"Received the following message: "+strReply.toString());
        client.close();
    }
}
