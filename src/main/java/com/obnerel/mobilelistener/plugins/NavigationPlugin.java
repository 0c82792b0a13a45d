/*
 * Bridges Cordova JavaScript calls to a separate navigation app that exposes a Messenger-based
 * service. initialize checks that the package is installed and registers a receiver for the
 * server's hello broadcast. startNavigateToDestination builds a destination message and then does
 * one of these: launches the app, binds to the service, performs a hello handshake, or sends the
 * message directly, depending on how far the connection has progressed. Replies arrive on
 * IncomingHandler and pass through handleSLAPIMessage. It finishes the handshake, stores the
 * server-issued handle in activity preferences, and sends the pending destination. init must run
 * before Connect or any send.
 */
package com.obnerel.mobilelistener.plugins;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import static com.obnerel.mobilelistener.Constants.LOG_TAG_NAME;
import com.obnerel.mobilelistener.MainActivity;

import java.util.List;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.LOG;
import org.json.JSONArray;
import org.json.JSONException;

public class NavigationPlugin extends CordovaPlugin {

	/**
	 * Stored in _currentCommand to mark a pending destination, so handleServerHello sends
	 * _currentMsg once the handshake succeeds; -1 means nothing is pending.
	 */
	private static final int START_ROUTE_TO_DESTINATION_CMD = 1;
	private static final int IGO_NOT_INSTALLED = -1;

	private static final String ACTION_INITIALIZE = "initialize";
	private static final String ACTION_START_NAVIGATE_TO_DESTINATION = "startNavigateToDestination";

	private Intent _igoServiceIntent;
	/**
	 * Set only when a binding succeeds and cleared on disconnect, bye or Disconnect; sendRequest
	 * drops messages while it is null.
	 */
	private Messenger _serviceMessenger;
	/**
	 * Bound means the Android binding exists; connected (next field) means the server has also
	 * answered hello with a nonzero arg2, and execute checks both to choose its next step.
	 */
	private boolean _slapiServiceBound;
	private boolean _slapiServiceConnected;
	/**
	 * Attached as replyTo on every outgoing message so the server's replies reach
	 * _incomingHandler.
	 */
	private Messenger _replyToMessenger;
	private IncomingHandler _incomingHandler;
	private ServerHelloBroadcastReceiver _serverHelloReceiver;
	private int _currentCommand = -1;
	/**
	 * Destination request from the latest startNavigateToDestination call, held until the
	 * handshake completes; a second call overwrites the first.
	 */
	private Message _currentMsg = null;

	/**
	 * Returns -1 when no handle is stored; since preferences persist, a leftover value shows the
	 * previous session ended without Disconnect or a server bye.
	 */
	private int getHWND() {
		return this.cordova.getActivity().getPreferences(Context.MODE_PRIVATE).getInt("NavigationPluginHWND", -1);
	}

	private void setHWND(int hwnd) {
		SharedPreferences.Editor editor = this.cordova.getActivity().getPreferences(Context.MODE_PRIVATE).edit();
		editor.putInt("NavigationPluginHWND", hwnd);
		// commit writes synchronously, so the handle is stored before the next step runs.
		editor.commit();
	}

	public NavigationPlugin() {
		_slapiServiceBound = false;
		_slapiServiceConnected = false;

		Log.d(LOG_TAG_NAME, "Navigation Plugin Initialized");
	}

	private ServiceConnection igoServiceConnection = new ServiceConnection() {
		// CONNECT
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Ignores a repeated connect callback while a messenger is already held, so hello is
			// not sent twice.
			if (_serviceMessenger == null) {
				Log.d(LOG_TAG_NAME,"Navigation: SLAPI service bound");

				_slapiServiceBound = true;
				_serviceMessenger = new Messenger(service);

				// A stored handle means an earlier session was never closed, so bye (3) with that
				// handle goes out before hello (1).
				if (getHWND() == -1) {
					sendRequest(1);
					Log.d(LOG_TAG_NAME,"Navigation: Sending normal hello message to SLAPI Service");
				} else {
					Log.d(LOG_TAG_NAME,"Navigation: Sending bye message with the following HWND" + getHWND());

					sendRequest(3, getHWND());
					sendRequest(1);

					Log.d(LOG_TAG_NAME,"Navigation: Sending a hello message to SLAPI Service after an unexpected restart");
				}

			}
		}

		// DISCONNECT
		public void onServiceDisconnected(android.content.ComponentName className) {
			Log.d(LOG_TAG_NAME,"Navigation: SLAPI service unbound");

			// Only resets binding state; _slapiServiceConnected keeps its value, and the next
			// request rebinds because bound is false.
			_slapiServiceBound = false;
			_serviceMessenger = null;
		}
	};

	/**
	 * Creates the bind intent and the reply messenger that Connect and sendRequest rely on; the
	 * receiver calls Connect when the app broadcasts its server hello, which covers the path where
	 * execute launched the app.
	 */
	private void init() {

		_incomingHandler = new IncomingHandler();
		// IncomingHandler is a static class, so it reaches the plugin through this field rather
		// than an outer reference.
		_incomingHandler.client = this;
		_replyToMessenger = new Messenger(_incomingHandler);
		_igoServiceIntent = new Intent("com.navngo.igo.javaclient.SLAPI_SERVER").setPackage("com.navngo.igo.javaclient");
		_serverHelloReceiver = new ServerHelloBroadcastReceiver();

		cordova.getActivity().registerReceiver(_serverHelloReceiver, new IntentFilter("com.navngo.igo.javaclient.SLAPI_SERVER_HELLO"));

	}

	public void Connect() {
		// Requires the host activity to be MainActivity, which also gets a reference to this
		// plugin.
		MainActivity ac = ((MainActivity) (cordova.getActivity()));
		ac.bindService(_igoServiceIntent, igoServiceConnection,Context.BIND_AUTO_CREATE);
		ac.setNavigationPlugin(this);
	}

	public void Disconnect() {
		// Sends bye only while a messenger exists, then clears all connection state and the stored
		// handle, so the next session starts with a plain hello.
		if (_slapiServiceBound) {
			if (_serviceMessenger != null) {
				Log.d(LOG_TAG_NAME, "Disconnecting from the SLAPI Server. Sending a bye message with the following HWND: " + getHWND());
				sendRequest(3, getHWND());
			}

			cordova.getActivity().unbindService(igoServiceConnection);
			_slapiServiceBound = false;
			_serviceMessenger = null;
		}

		if (_serverHelloReceiver != null) {
			cordova.getActivity().unregisterReceiver(_serverHelloReceiver);
		}

		_slapiServiceConnected = false;
		setHWND(-1);
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

		// Success is reported right after init, before any binding happens.
		if (action.equals(ACTION_INITIALIZE)) {
			if (this.appInstalledOrNot("com.navngo.igo.javaclient")) {
				init();
				callbackContext.success();
			} else {
				callbackContext.error(NavigationPlugin.IGO_NOT_INSTALLED);
			}
			return true;
		} else if (action.equals(ACTION_START_NAVIGATE_TO_DESTINATION)) {
			// Set before the branches below so whichever path ends in a successful hello sends
			// _currentMsg.
			_currentCommand = NavigationPlugin.START_ROUTE_TO_DESTINATION_CMD;

			// Coordinates arrive as strings; a non-numeric value makes parseFloat throw out of
			// execute.
			float latitude = Float.parseFloat(args.getString(0));
			float longitude = Float.parseFloat(args.getString(1));

			Bundle data = new Bundle();
			data.putInt("PlanMode", 0);
			data.putFloat("Latitude", latitude);
			data.putFloat("Longitude", longitude);

			_currentMsg = Message.obtain(null, 206);
			_currentMsg.setData(data);
			Log.i(LOG_TAG_NAME,"Navigation: Sending Coordinates. Latitude: "+ latitude + ", Longitude: " + longitude);

			// Requires both a process and a service of the package; otherwise the app is launched
			// and its hello broadcast later leads to Connect.
			if (this.isRunning("com.navngo.igo.javaclient")	&& this.isServiceRunning("com.navngo.igo.javaclient")) {
				// app is running
				Log.d(LOG_TAG_NAME, "SLAPI Service is Running");										
				if (!_slapiServiceBound){
					// Binding leads to onServiceConnected, which starts the handshake; the
					// destination follows from handleServerHello.
					this.Connect();
					return true;
				}

				// Bound but not handshaken yet, so this repeats the hello logic of
				// onServiceConnected.
				if (!_slapiServiceConnected) {
					Log.d(LOG_TAG_NAME, "SLAPI Service is running but is not connected, going to perform handshake");
					if (getHWND() == -1) {
						sendRequest(1);
						Log.d(LOG_TAG_NAME, "Navigation: Sending normal hello message to SLAPI Service");
					} else {
						Log.d(LOG_TAG_NAME, "Navigation: Sending bye message with the following HWND" + getHWND());

						sendRequest(3, getHWND());
						sendRequest(1);

						Log.d(LOG_TAG_NAME, "Navigation: Sending a hello message to SLAPI Service after an unexpected restart");
					}
				} else {
					Log.d(LOG_TAG_NAME, "SLAPI Service is running and connected");
					sendRequest(_currentMsg);
					Log.d(LOG_TAG_NAME, "Navigation: Sending SetDestination message");
				}
			} else {
				// run your app
				Log.d(LOG_TAG_NAME, "SLAPI Service is not running, going to start it");																
				Intent intent = new Intent(Intent.ACTION_MAIN);  
				intent.setComponent(new ComponentName("com.navngo.igo.javaclient", "com.navngo.igo.javaclient.MainActivity"));  
				intent.setFlags(Intent.FLAG_FROM_BACKGROUND);  
				cordova.getActivity().startActivity(intent);  
			}
			return true;
		} else return false;		
	}
	

	public void handleSLAPIMessage(Message msg) {
		// Codes follow the log text: 2 hello, 4 bye, 300 arrived, 302 destination set; 300 and 302
		// answer with command 120 carrying 2 and 1, where 1 brings the app to the front.
		switch (msg.what) {
		case 2:
			Log.d(LOG_TAG_NAME,"SLAPI Server: Hello");
			this.handleServerHello(msg);
			break;
		case 4:
			Log.d(LOG_TAG_NAME,"SLAPI Server: Bye");
			this.handleServerBye();
			break;
		case 300:
			Log.d(LOG_TAG_NAME,"SLAPI Server: Arrived at destination");
			sendRequest(120, 2);
			break;
		case 302:
			Log.d(LOG_TAG_NAME,"SLAPI Server: Destination has been set");	
			sendRequest(120, 1);
			Log.d(LOG_TAG_NAME, "Navigation: Sending request to bring iGO Navigation to front");
			break;
		default:
			break;
		}
	}

	private void handleServerHello(Message msg) {
		// arg2 of 0 means the server is still starting, so hello is resent as what=1, arg1=0,
		// arg2=1.
		if (msg.arg2 == 0) {
			Log.d(LOG_TAG_NAME,"The SLAPI Server is starting up. Sending another hello message");
			sendRequest(1, 0, 1);
		} else {
			Log.d(LOG_TAG_NAME,"The SLAPI Server returned a successful hello message. Current HWND: " + msg.arg1);

			// arg1 carries the handle, kept so a later bye can quote it.
			setHWND(msg.arg1);

			_slapiServiceConnected = true;
			if (_currentCommand == NavigationPlugin.START_ROUTE_TO_DESTINATION_CMD) {
				// Cleared before sending so a later hello does not resend the same destination.
				_currentCommand = -1;
				
				try {
					// Pauses the handler's thread for one second before the destination goes out.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				sendRequest(_currentMsg);
				Log.d(LOG_TAG_NAME, "Navigation: Sending SetDestination message");
			}
		}
	}

	/**
	 * Server-initiated bye drops the binding and handle; unlike Disconnect, no bye is sent back
	 * and the receiver stays registered.
	 */
	private void handleServerBye() {
		cordova.getActivity().unbindService(igoServiceConnection);
		_slapiServiceBound = false;
		_serviceMessenger = null;
		_slapiServiceConnected = false;
		setHWND(-1);
	}

	static class IncomingHandler extends Handler {

		public NavigationPlugin client = null;

		@Override
		public void handleMessage(Message msg) {

			// Messages that arrive before client is set are dropped.
			if (client != null) {
				client.handleSLAPIMessage(msg);
			}
		}
	}

	/**
	 * Non-static inner class so it can call Connect on the owning plugin.
	 */
	private class ServerHelloBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {			
			NavigationPlugin.this.Connect();
			Log.i(LOG_TAG_NAME,"Navigation SERVER_HELLO - Broadcast received. iGO Application has started");
		}
	}

	private boolean appInstalledOrNot(String packageName) {
		PackageManager pm = cordova.getActivity().getPackageManager();
		boolean app_installed = false;
		try {
			// Throws NameNotFoundException when the package is absent, which is the only false
			// path.
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			LOG.e(LOG_TAG_NAME, "Navigation is not installed", e);
			app_installed = false;
		}
		return app_installed;
	}
	
	private boolean isRunning(String packageName)
	{
		boolean isrunning = false;
		ActivityManager am = (ActivityManager) cordova.getActivity().getSystemService(Context.ACTIVITY_SERVICE);
		List< ActivityManager.RunningAppProcessInfo > procInfos = am.getRunningAppProcesses();
		for (int i = 0; i < procInfos.size(); i++)
		{
			// Process names must equal the package exactly, so a process named like package:remote
			// does not count.
			if(procInfos.get(i).processName.equals(packageName)) 
			{
				isrunning = true;
				break;
			}    
		}
		return isrunning;
	}


	private boolean isServiceRunning(String packageName) {

		ActivityManager manager = (ActivityManager) cordova.getActivity().getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			// Matches any running service from the package, not a specific service class.
			if (packageName.equals(service.service.getPackageName())) {
				return true;
			}
		}
		return false;
	}
	
	public void sendRequest(int cmd, int arg0, int arg1) {
		Message msg = Message.obtain(null, cmd, arg0, arg1);
		this.sendRequest(msg);
	}

	public void sendRequest(int cmd, int arg0) {
		// arg2 defaults to 0 when omitted.
		Message msg = Message.obtain(null, cmd, arg0, 0);
		this.sendRequest(msg);
	}

	public void sendRequest(int cmd) {
		Message msg = Message.obtain(null, cmd);
		this.sendRequest(msg);
	}

	public void sendRequest(Message msg, byte[] cpd) {
		// getData creates the bundle if the message has none, so the bytes go in under the key
		// Bytes either way.
		msg.getData().putByteArray("Bytes", cpd);
		this.sendRequest(msg);
	}

	public void sendRequest(Message msg) {
		// Every overload ends here; while no messenger is held the message is silently not sent,
		// and a RemoteException is ignored.
		msg.replyTo = _replyToMessenger;

		try {
			if (_serviceMessenger != null) {
				_serviceMessenger.send(msg);
			}
		} catch (RemoteException e) {
		}
	}
}
