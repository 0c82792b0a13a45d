/*
 * Bridges JavaScript calls from a Cordova web view to the TCP methods of the hosting MainActivity.
 * execute matches the action name, reads the positional arguments from the JSON array, then posts
 * the work to the UI thread, where the activity is cast and called and the callback reports
 * success. It returns true for the three known actions and false for anything else.
 */
package com.obnerel.mobilelistener.plugins;

import android.util.Log;

import com.obnerel.mobilelistener.Constants;
import com.obnerel.mobilelistener.MainActivity;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class TCPServicePlugin extends CordovaPlugin {

    public TCPServicePlugin() {
        Log.d(Constants.LOG_TAG_NAME, "TCP Service Plugin Initialized");
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Arguments are positional: 0 is the IP, 1 the port, 2 the device ID. getString and getInt
        // throw JSONException if an index is missing or the port is not numeric, and this happens
        // before anything is posted.
        if(action.equals("StartTCPService")){
            final String tcpServerIp = args.getString(0); // IP Address of the TCP Server
            final int tcpServerPort = args.getInt(1); // TCPPort of the server
            final String deviceID = args.getString(2); // Mobile DeviceID
            // success is sent only after the activity method returns on the UI thread, so it
            // confirms that the call ran and nothing more.
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    MainActivity mainActivity = (MainActivity)cordova.getActivity();
                    mainActivity.startTCPService(tcpServerIp, tcpServerPort, deviceID); // Starting tcp service
                    callbackContext.success();
                }
            });
            // Returns at once, before the posted Runnable runs; the JavaScript side learns the
            // result only through callbackContext.
            return true;
        }else if(action.equals("StopTCPService")){ // client is shutting down
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    MainActivity mainActivity = (MainActivity)cordova.getActivity();
                    mainActivity.stopTCPService(); // stopping tcp service 
                    callbackContext.success();
                }
            });
            return true;
        }else if(action.equals("SendTCPMessage")){ // sending a message to the server
            // Only index 0, the message text, is read for this action.
            final String message = args.getString(0);
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    MainActivity mainActivity = (MainActivity)cordova.getActivity();
                    mainActivity.sendTCPMessageToServer(message); // sending a message to the oryx tcp server
                    callbackContext.success();
                }
            });
            return true;
        }
        // Any other action name returns false without touching callbackContext.
        return false;
    }
}
