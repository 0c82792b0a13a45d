/*
 * Drives a repeating alarm that rebroadcasts to this receiver every ten seconds. Each tick runs
 * the camera-killing routine of CameraEventReceiver. MainActivity starts the alarm in onCreate and
 * stops it in onDestroy; the static fields hold that state between calls.
 */
package com.obnerel.mobilelistener;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LockDownManager extends BroadcastReceiver 
{   
    	/**
    	 * A null am means no alarm is set; stopAlarm resets it, so the next start rebuilds the
    	 * PendingIntent.
    	 */
    	static AlarmManager am;
    	static PendingIntent pi;
    	public void onReceive(Context context, Intent intent) {
    		new CameraEventReceiver().getCameraApplication(context);
    	}
      
    
    public static void startAlarm(Context context) {
    	if (am == null) {
    		am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    		Intent i = new Intent(context, LockDownManager.class);
    		pi = PendingIntent.getBroadcast(context, 0, i, 0);
    	}
    	
    	// RTC fires at wall-clock time without waking a sleeping device; the first tick is
    	// immediate, then one every 10000 ms.
    	am.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), 10000, pi);
    }

    public static void stopAlarm() {
    	if (am != null){
    		am.cancel(pi);
    		am = null;
    	}
    }
}
