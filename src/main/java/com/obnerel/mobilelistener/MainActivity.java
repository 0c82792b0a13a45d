/*
 * Hosts the Cordova web app and bridges native events into it as JavaScript document events. The
 * TCP service's local broadcasts reach an inner receiver, which forwards status changes and server
 * messages to the page. The activity also starts the lockdown alarm, holds a partial wake lock
 * while it is alive and binds to or stops TCPService on request. It can download a new APK with a
 * progress dialog and hand it to the package installer. onDestroy undoes everything that onCreate
 * and startTCPService set up.
 */
package com.obnerel.mobilelistener;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.obnerel.mobilelistener.plugins.NavigationPlugin;
import com.obnerel.mobilelistener.tcpservice.TCPService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.cordova.DroidGap;

public class MainActivity extends DroidGap {
	
	//Setup the navigation plugin
	private NavigationPlugin _navigationPlugin;
	public NavigationPlugin getNavigationPlugin() { return _navigationPlugin; }
	public void setNavigationPlugin(NavigationPlugin _navigationPlugin) { this._navigationPlugin = _navigationPlugin; }
			
	//Tcp service stuff
	private TCPService _tcpService;
    private Intent _serviceIntent;
    /**
     * Set only by mConn's callbacks; it gates unbinding so unbindService is never called without a
     * live connection.
     */
    boolean mServiceConnected = false;
    
	//Show the progress bar for downloading the new version
	private ProgressDialog pDialog;
    /**
     * Id passed to showDialog and dismissDialog, matched in onCreateDialog.
     */
    public static final int progress_bar_type = 0; 

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setIntegerProperty("splashscreen", R.drawable.splash);
		// DroidGap loads the page after a 20000 ms delay, during which the splash screen stays up.
		super.loadUrl("file:///android_asset/www/index.html", 20000);
		
		/* Receives the events broadcast by the TCP service (connection status changes and server messages)
		 * and forwards them to the HTML app
		 */
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
		    	// Both extras come from TCPService; equals is called on action, so the TCPAction
		    	// extra must be present. Actions other than the two below are ignored.
		    	String action = intent.getStringExtra("TCPAction");
		    	String message = intent.getStringExtra("TCPMessage");
		    	if (action.equals(Constants.TCP_CONNECTION_STATUS_CHANGED))
		    	{
		    		sendConnectionStatusToHTMLApp(message);
		    	}
		    	else if (action.equals(Constants.TCP_MESSAGE_FROM_SERVER_RECEIVED)){
		    		sendTCPMessageToHTMLApp(message);
		    	}
		    }
		};
		// A local broadcast manager delivers only broadcasts sent inside this process; the
		// registration lasts until onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(TCPService.BROADCAST_ACTION));    
		
		/* Starts the repeating alarm that calls the LockDownManager class every 10 seconds */
		LockDownManager.startAlarm(this);
		PowerManager pMgr = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		this.wakeLock = pMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
		// The partial lock keeps the CPU running with the screen off, until onDestroy releases it.
		this.wakeLock.acquire();
	}

	private BroadcastReceiver receiver;
	PowerManager.WakeLock wakeLock;
	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		LockDownManager.stopAlarm();
		// If the connection never completed, the service is neither unbound nor stopped here.
		if (mServiceConnected){
			this.unbindService(mConn);
			this.stopService(_serviceIntent);
			mServiceConnected = false;
		}
		
		//Make sure we disconnect from the device when we exit
		if (getNavigationPlugin() != null)
			getNavigationPlugin().Disconnect();
		super.onDestroy();
		this.wakeLock.release();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/** Create Options Menu **/
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.listener, menu);
        return true;
    }

	/** Handle On Option Item Selected **/
    public boolean onOptionsItemSelected(MenuItem item) {
          switch(item.getItemId()) {
            case R.id.logoutMenuItem:
            	// Fires a logoutClicked document event so the web page handles the logout.
            	this.sendJavascript("javascript:cordova.fireDocumentEvent('logoutClicked', {'Logout': 'true'});");
                return true;
            default:
            	return super.onOptionsItemSelected(item);
            }
    }
    
    /** Creates the progress dialog shown while downloading a new version **/
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        // The first showDialog call builds and shows this dialog; pDialog is what onProgressUpdate
        // later updates.
        case progress_bar_type: 
            pDialog = new ProgressDialog(this);
            pDialog.setMessage("Downloading new version. Please wait...");
            pDialog.setIndeterminate(false);
            pDialog.setMax(100);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setCancelable(false);
            pDialog.show();
            return pDialog;
        default:
            return null;
        }
    }

	/**
	 * SERVICE CODE
	 */
    private ServiceConnection mConn = new ServiceConnection() 
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) 
        {
            Log.d(Constants.LOG_TAG_NAME, "UI - Connected to service.");
            // The cast holds only when the service runs in this process and returns its
            // LocalBinder.
            _tcpService = ((TCPService.LocalBinder)service).getTcpService();
            mServiceConnected = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) 
        {
            Log.d(Constants.LOG_TAG_NAME, "Disconnected from service.");
            // Runs when the service process dies unexpectedly; clearing the reference makes later
            // sends fail instead of reaching a dead service.
            _tcpService = null;
            mServiceConnected = false;
        }
    };
	
    /**
     * TCP SERVICE METHODS
     */
	public void startTCPService(String tcpServerIp, int tcpServerPort, String deviceID) {
		Toast.makeText(this, "Starting TCP Service", Toast.LENGTH_SHORT).show();
		
		_serviceIntent = new Intent(this, TCPService.class);
		_serviceIntent.putExtra("TCP_IPAddress", tcpServerIp);
		_serviceIntent.putExtra("TCPServerPort", tcpServerPort);
		_serviceIntent.putExtra("DeviceID", deviceID);
        
		// Binding with BIND_AUTO_CREATE creates the service. The started state keeps it alive past
		// the unbind until stopService. mServiceConnected turns true later, asynchronously, in
		// onServiceConnected.
		this.bindService(_serviceIntent, mConn, Context.BIND_AUTO_CREATE);  //Here we bind it to the tcp service
		this.startService(_serviceIntent);
	}
	
	public void stopTCPService() {
		Toast.makeText(this, "Stopping TCP Service", Toast.LENGTH_SHORT).show();
		if (mServiceConnected){
			this.unbindService(mConn);     // This is when it actually Unbinds from it
			this.stopService(_serviceIntent);
			mServiceConnected = false;
		}
	}
 
	public void sendTCPMessageToServer(String message){
		// _tcpService is null until onServiceConnected has run, and again after a disconnect.
		_tcpService.sendTCPMessageToServer(message);
	}
	
	//Called from the broadcast receiver when data is received from the server
	public void sendTCPMessageToHTMLApp(String message) {
		// Strips every CR and LF first, so a trailing "^\r\n" still leaves ^ as the last
		// character.
		String rawMessage = message.replace("\n", "");
		rawMessage = rawMessage.replace("\r", "");
		
		// For an empty string, Math.max gives substring(0), which is "", so the else branch sends
		// an empty message.
		String finalCharacter = rawMessage.substring(Math.max(0, rawMessage.length() - 1));
		if (finalCharacter.equals("^")){
			// ^ marks the end of a message and is dropped, e.g. "OK^\r\n" becomes "OK^", which is
			// sent as "OK".
			this.sendJavascript("javascript:cordova.fireDocumentEvent('receivedTCPMessage', {'TCPMessage':'" + escapeForJavascript(rawMessage.substring(0,rawMessage.length() - 1)) + "'});");
		}
		//Just send what you got, even if the ^ isn't there...  May need to make this more bullet proof later
		else{
			this.sendJavascript("javascript:cordova.fireDocumentEvent('receivedTCPMessage', {'TCPMessage':'" + escapeForJavascript(rawMessage) + "'});");
		}
	}

	//Escapes text so it can be placed inside a single-quoted JavaScript string
	private static String escapeForJavascript(String text) {
		// Backslashes are doubled first so the backslashes added before quotes are not doubled
		// again, e.g. it's becomes it\'s.
		return text.replace("\\", "\\\\").replace("'", "\\'");
	}
	
	//Called from the broadcast receiver when the connection status changes
	public void sendConnectionStatusToHTMLApp(String message) {
		this.sendJavascript("javascript:cordova.fireDocumentEvent('connectionStatusChanged', {'TCPConnectionStatus':'" + escapeForJavascript(message) + "'});");
	}

	/**
	 * UPDATE APPLICATION CODE
	 */
	public void updateApplication(String url) {
		Log.d(Constants.LOG_TAG_NAME, "Update Application Called");
		// Progress and completion callbacks run on the UI thread; the download runs in the
		// background.
		new DownloadFileFromURL().execute(url);
	}
	
	/**
	 * Background Async Task to download file
	 * */
	class DownloadFileFromURL extends AsyncTask<String, String, String> {

	    /**
	     * Before starting background thread Show Progress Bar Dialog
	     * */
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        // Runs on the UI thread before doInBackground, so the dialog exists before any
	        // progress update.
	        showDialog(progress_bar_type);
	    }
	    
	    /**
	     * Background Thread
	     * */
	    @Override
	    protected String doInBackground(String... f_url) {
	        int count;
	        try {
	            URL url = new URL(f_url[0]);
	            URLConnection conection = url.openConnection();
	            // The first connection only supplies the content length; url.openStream below
	            // opens a second connection for the data.
	            conection.connect();
	            // getting file length
	            int lenghtOfFile = conection.getContentLength();
	 
	            // input stream to read file - with 8k buffer
	            InputStream input = new BufferedInputStream(url.openStream(), 8192);
	              
	            // Output stream to write file to external storage
	            OutputStream output = new FileOutputStream(Environment.getExternalStorageDirectory().getPath() + "/MobileListener.apk");
	  
	            // Bytes are copied in 1 KB chunks into a fixed APK path on external storage that
	            // onPostExecute reads back.
	            byte data[] = new byte[1024];
	 
	            long total = 0;
	 
	            while ((count = input.read(data)) != -1) {
	                // Progress is total*100/length, e.g. 512 of 2048 bytes gives 25; length is an
	                // int, but total is a long, so the product does not overflow.
	                total += count;
	                // publishing the progress....
	                // After this onProgressUpdate will be called
	                publishProgress(""+(int)((total*100)/lenghtOfFile));
	 
	                // writing data to file
	                output.write(data, 0, count);
	            }
	 
	            // flushing output
	            output.flush();
	              
	            // closing streams
	            output.close();
	            input.close();
	              
	            // Returning the URL signals success; its value is not used beyond the null check
	            // in onPostExecute.
	            return f_url[0];
	        } catch (Exception e) {
	            // Any failure, whether network, storage or parsing, lands here and the method
	            // returns null.
	            Log.e("Error: ", e.toString());
	        }
	 
	        return null; // the download failed
	    }
	 
	    /**
	     * Updating progress bar
	     * */
	    @Override
	    protected void onProgressUpdate(String... progress) {
	       // Set progress percentage
	       pDialog.setProgress(Integer.parseInt(progress[0]));
	    }
	 
	    /**
	     * After completing background task Dismiss the progress dialog
	     * **/
	    @Override
	    protected void onPostExecute(String file_url) {
	        // The dialog is dismissed whether or not the download succeeded; null means there is
	        // nothing to install.
	        dismissDialog(progress_bar_type);
	        if (file_url == null)
	            return; // nothing to install
	        File f = new File(Environment.getExternalStorageDirectory().getPath() + "/MobileListener.apk");

			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Viewing the file with the APK MIME type opens the system package installer.
			intent.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive");
			startActivity(intent);
	    }
	}

	/**
	 * Gathers the device IP, the app's version name and the IMEI, and passes them to the page in a
	 * CustomVariablesInit event.
	 */
	public void initCustomVariables() {
		String ipAddress = Utils.getIPAddress(true);
		
		// Stays "0" if the package lookup fails.
		String versionName = "0";
		PackageManager pm = this.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);
			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE); 
		String IMEI = telephonyManager.getDeviceId();
		
		// The values are spliced in as they stand, inside single quotes.
		appView.loadUrl("javascript:cordova.fireDocumentEvent('CustomVariablesInit', {'IPAddress': '" + ipAddress + "','VersionName': '" + versionName + "', 'IMEI': '" + IMEI + "'});");
	}
}
