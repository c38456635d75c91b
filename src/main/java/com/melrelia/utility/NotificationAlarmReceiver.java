package com.melrelia.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.melrelia.model.ParentTip;
import com.evrator.jcube.cGlobal;

/** NotificationAlarmReceiver Class
 * 
 * The pending intent for this alarm is responsible for
 * delivering the notification at the specified time.
 *
 */
public class NotificationAlarmReceiver extends BroadcastReceiver {
	
	public static final String TIP_TITLE = "tipTitle";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// The alarm may start a new process, where no activity has set the shared context.
		cGlobal.setApplicationContext(context.getApplicationContext());
		// Display a notification for the tip
		Bundle extras = intent.getExtras();
		// The tip is found again by title; if no tip has this title, no notification is shown.
		String tipTitle = extras.getString(TIP_TITLE);
		ParentTip tip = ParentTipManager.getSharedInstance().getTipWithTitle(tipTitle);
		
		if (tip != null) {
			SesameNotificationManager.fireNotificationForTip(context, tip);
		}
	}
}
