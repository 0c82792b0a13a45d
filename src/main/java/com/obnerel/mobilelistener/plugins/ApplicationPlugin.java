/*
 * Cordova plugin that receives named actions from the web page and runs each on the UI thread. It
 * handles app updates, a password prompt for cancelling a panic, screen wake and keyguard control,
 * volume and map navigation. Most actions cast the host activity to MainActivity or use it as a
 * Context. The wake lock and keyguard lock are created on first use and kept in fields, so later
 * calls toggle the same objects.
 */
package com.obnerel.mobilelistener.plugins;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.obnerel.mobilelistener.Constants;
import com.obnerel.mobilelistener.MainActivity;
import com.obnerel.mobilelistener.R;

import java.util.Locale;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class ApplicationPlugin  extends CordovaPlugin {

	/**
	 * Created lazily by SetWakeLock; pm being null is the only sign that none of the three exists
	 * yet.
	 */
	PowerManager pm;
	PowerManager.WakeLock wl;
	KeyguardManager.KeyguardLock kl;
	
	public ApplicationPlugin() {
		Log.d(Constants.LOG_TAG_NAME, "Application Plugin Initialized");
	}

	@Override
	public boolean execute(String action, JSONArray args,
			final CallbackContext callbackContext) throws JSONException {
		// Success is reported once the download has been started, not when it finishes.
		if (action.equals("UpdateApplication")){
			final String url = args.getString(0);
			
			cordova.getActivity().runOnUiThread(new Runnable() {
			    public void run() {
					MainActivity mainActivity = (MainActivity) cordova.getActivity();
					mainActivity.updateApplication(url);
					callbackContext.success();
			    }
			});
			
			return true;
		}
		else if (action.equals("InitCustomVariables")) {
			cordova.getActivity().runOnUiThread(new Runnable() {
			    public void run() {
					MainActivity mainActivity = (MainActivity) cordova.getActivity();
					mainActivity.initCustomVariables();
			    }
			});
			
			// Success is sent right away, before the posted runnable has run on the UI thread.
			callbackContext.success();
			return true;
		}
		
		else if (action.equals("ShowCancelPanic")) {

			// The callback fires only on Submit, with the typed password; Cancel just closes the
			// dialog and never calls back.
			cordova.getActivity().runOnUiThread(new Runnable() {
			    public void run() {
					//Initialize the custom layout for this panic cancel
					final Dialog dialog = new Dialog(cordova.getActivity());
					dialog.setContentView(R.layout.cancel_panic_dialog);
					dialog.setTitle("Panic");
	
					final EditText txtPassword = (EditText) dialog.findViewById(R.id.txtPassword1);
					Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
					Button btnSubmit = (Button) dialog.findViewById(R.id.btnSubmit);
					btnCancel.setOnClickListener(new View.OnClickListener() {
	
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
	
					btnSubmit.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							callbackContext.success(txtPassword.getText().toString());
							dialog.dismiss();
						}
					});
					
					// Shows the soft keyboard at once so the password can be typed without tapping
					// the field.
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
					dialog.show();
			    }
			});
			
			return true;
		}
		
		/**
		 * WAKE LOCK STUFF
		 */
		else if(action.equals("SetWakeLock")) {
			// true acquires the wake lock and disables the keyguard; false releases the lock and
			// restores the keyguard.
			final boolean enabled = args.getBoolean(0);
			
			cordova.getActivity().runOnUiThread(new Runnable() {
			    public void run() {
			    	if (pm == null){
						pm = (PowerManager) cordova.getActivity().getSystemService(Context.POWER_SERVICE);
						// These flags keep the screen on and bright, switch it on when the lock is
						// acquired and keep it lit briefly after release.
						wl = pm.newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE), "MyWakeLock");
						KeyguardManager km = (KeyguardManager) cordova.getActivity().getSystemService(Context.KEYGUARD_SERVICE);
						kl = km.newKeyguardLock("MyKeyguardLock");
					}
				
					if (enabled){
						wl.acquire();
						kl.disableKeyguard();
					}
					else {
						// Releasing a lock that is not held throws, so it is checked first.
						if (wl.isHeld())
							wl.release();
						kl.reenableKeyguard();
					}
			    }
			});
			return true;
		}
		
		/**
		 * SET RINGER VOLUME HIGH
		 */
		else if (action.equals("SetRingerVolumeHigh")){
			cordova.getActivity().runOnUiThread(new Runnable() {
			    public void run() {
			    	// Get AudioManager and the current music stream volume.
					AudioManager mAudioManager = (AudioManager) cordova.getActivity().getSystemService(Context.AUDIO_SERVICE);
					// Ringer mode is set to normal first. The volume raised below is the music
					// stream, and it is raised only when below its maximum.
					mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
					int currentRingerVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
					int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			
					// Set the music stream volume to max.
					if (currentRingerVolume < maxVolume)
						mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, AudioManager.FLAG_SHOW_UI);
			    }
			});
			return true;
		}
		
		/**
		 * LAUNCH GOOGLE MAPS
		 */
		else if (action.equals("launchGoogleMaps")){
			// Coordinates arrive as strings and are put into the URL unchanged.
			final String latitude = args.getString(0);
			final String longitude = args.getString(1);
			
			cordova.getActivity().runOnUiThread(new Runnable() {
			    public void run() {
					launchGoogleMaps(latitude,longitude);
			    }
			});
			return true;
		}
		// false tells Cordova the action name is unknown.
		return false;
	}

	private void launchGoogleMaps(final String latitude, final String longitude) {
	    final String address = "Destination";
	    final String uri = String.format(Locale.ENGLISH,
	        "http://maps.google.com/maps?daddr=%s,%s (%s)",
	        latitude, longitude, address);

	    final Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
	        Uri.parse(uri));
	    // Names the Maps activity explicitly; startActivity throws ActivityNotFoundException if
	    // that app is not installed.
	    intent.setClassName("com.google.android.apps.maps",
	        "com.google.android.maps.MapsActivity");
	    cordova.getActivity().startActivity(intent);
	}
}
