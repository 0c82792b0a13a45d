/*
 * Android service that owns one TCPClientOpen and relays its events to the UI. onStartCommand
 * reads the server address, port and device ID from the intent, stops any earlier client, starts
 * the reader on a new thread and starts the heartbeat. Client events arrive on _serviceHandler,
 * which may bring the launcher activity to the front and then rebroadcasts each event locally
 * under "TCPAction" and "TCPMessage". Activities bind through LocalBinder to call
 * sendTCPMessageToServer.
 */
package com.obnerel.mobilelistener.tcpservice;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.obnerel.mobilelistener.Constants;
import com.obnerel.mobilelistener.MainActivity;

import java.util.List;

/**
 * Service used to listen to incoming messages and provide heartbeats
 */
public class TCPService extends Service {

    public static final String BROADCAST_ACTION = "com.obnerel.autodispatch.displayevent"; // used to notify the native UI
    /**
     * Passed to startTCPHeartbeat, which gives a 30000 ms period after a first beat at 1 s.
     */
    public static final int HEARTBEAT_INTERVAL_SECONDS = 30; // how often the heartbeat goes to the server
    TCPClientOpen _client; // Main client object
    LocalBroadcastManager broadcaster; // used to notify the native UI
    private final IBinder mBinder = new LocalBinder();

    /**
     * Constructor
     */
    public TCPService(){
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // getting data from the activity
        String tcpServerIp = intent.getStringExtra("TCP_IPAddress");
        // 35000 is used only when the intent has no port extra.
        int tcpServerPort = intent.getIntExtra("TCPServerPort", 35000);
        String deviceID = intent.getStringExtra("DeviceID");

        // starting tcp listener, after stopping the one that an earlier start left running
        if (_client != null)
            _client.stop();
        _client = new TCPClientOpen(tcpServerIp, tcpServerPort, deviceID, _serviceHandler);
        Thread tcpServerThread = new Thread(_client);
        tcpServerThread.start();
        _client.startTCPHeartbeat(HEARTBEAT_INTERVAL_SECONDS);

        // After the process is killed, the redelivered intent rebuilds the client with the same
        // extras.
        return Service.START_REDELIVER_INTENT; // a restart gets the intent back, never null
    }

    @Override
    public void onDestroy() { // killing the service
        // stop() ends both the reader loop and the heartbeat.
        _client.stop(); // stopping thread
        super.onDestroy();
    }

    public class LocalBinder extends Binder {
        public TCPService getTcpService() {
            return TCPService.this; // service object used by the mainactivity
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder; // binder used by the activity
    }

    public void sendTCPMessageToServer(String message){
        Log.d(Constants.LOG_TAG_NAME, "Service recieved a message from the UI: "+message);
        // The send runs on its own thread and is dropped when the client is not connected.
        _client.sendTCPMessageToServer(message); // sending server a message
    }

    // handler used by the tcpclient to send broadcast messages
    private final Handler _serviceHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The Handler is created with the service on the main thread, so this callback runs
            // there.
            Log.d(Constants.LOG_TAG_NAME,"--TcpService: The tcp server returned a message");
            String message = msg.getData().getString("ReceivedTcpMessage");

            // if the app is in the background and we get an event, this is how we bring it into the foreground
            if(!isInForeground() && message.contains("<cmd>")){
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                TCPService.this.startActivity(intent);
            }

            Intent intent = new Intent(BROADCAST_ACTION);
            intent.putExtra("TCPAction", msg.getData().getString("Action")); // type of action
            intent.putExtra("TCPMessage", message); // message
            // LocalBroadcastManager delivers only to receivers registered inside this app's
            // process.
            broadcaster.sendBroadcast(intent); // sending broadcast message
            return true;
        }
    });

    /**
     * Helper method used to determine if the app is in the foreground or not
     * @return boolean
     */
    private boolean isInForeground(){
        try{
            ActivityManager am = (ActivityManager) getSystemService(Service.ACTIVITY_SERVICE);
            // The first entry is the most recent task. Any exception, such as an empty list,
            // returns false, so the app is treated as being in the background.
            List<ActivityManager.RunningTaskInfo> task = am.getRunningTasks(Integer.MAX_VALUE);
            return task.get(0).topActivity.getPackageName().equalsIgnoreCase(getApplicationContext().getPackageName());
        }
        catch (Exception ex){
            Log.e(Constants.LOG_TAG_NAME, ex.getMessage());
            return false;
        }
    }
}
