/*
 * Shows a long warning toast on each received broadcast and aborts it. It also offers a routine
 * that kills the camera package's background processes and logs the top package of every running
 * task. LockDownManager calls that routine on each alarm tick. KillCameraTask is a timer task that
 * brings MainActivity to the front.
 */
package com.obnerel.mobilelistener;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import java.util.List;
import java.util.TimerTask;

/* Blocks the camera broadcast and warns the user that launching the camera is not allowed. */
public class CameraEventReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Toast.makeText(context, "You are launching the camera, you are not allowed to do this", Toast.LENGTH_LONG).show();
		// Aborting only affects ordered broadcasts: receivers of lower priority then never receive
		// this one.
		this.abortBroadcast();
	}
	
	/**
	 * Called every ten seconds from LockDownManager.onReceive; pname is overwritten on each pass
	 * and only feeds the log line.
	 */
	public void getCameraApplication(Context context) {
		ActivityManager am = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		am.killBackgroundProcesses("com.android.camera");
		// Integer.MAX_VALUE asks for every task the system will report to this caller.
		List< ActivityManager.RunningTaskInfo > services = am.getRunningTasks(Integer.MAX_VALUE);
		String pname = null;
		for( int i = 0; i < services.size(); i++ ) {
			pname = services.get(i).topActivity.getPackageName();
			Log.d(Constants.LOG_TAG_NAME, "Running Packages: " + pname);
		}
	}

	/**
	 * run never reads packageName; it uses only the stored context.
	 */
	class KillCameraTask extends TimerTask {
		Context context;
		String packageName;
		
		public KillCameraTask(Context context, String packageName) {
			this.context = context;
			this.packageName = packageName;
		}

		@Override
		public void run() {
			//Bring the main activity of the app to the front
			Intent newintent = new Intent(context, MainActivity.class);
			// NEW_TASK is required because the stored context may not be an Activity.
			newintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// MAIN plus LAUNCHER is the same intent a launcher icon sends.
			newintent.setAction(Intent.ACTION_MAIN);
			newintent.addCategory(Intent.CATEGORY_LAUNCHER);

			context.startActivity(newintent);
		}

	}

}
