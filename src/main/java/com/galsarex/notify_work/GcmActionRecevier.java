/*
 * Handles taps on notification actions that carry a GCM_BOX extra, and ignores boxes with a
 * negative notify_id. A DELETE action removes that notification. Any other action closes system
 * dialogs such as the notification shade, then forwards the same action and extras to
 * Notify_Checker.
 */
package com.galsarex.notify_work;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galsarex.function.RareFunction;
import com.galsarex.obj_class.GCM_BOX;

public class GcmActionRecevier extends BroadcastReceiver
{
	public void onReceive(Context context, Intent intent)
	{
		RareFunction.debug("get onReceive", 4);
		GCM_BOX box = (GCM_BOX) intent.getSerializableExtra("box");
		if (box.notify_id > -1)
		{
			RareFunction.debug("cancel notify_id:" + box.notify_id, 3);
			if (intent.getAction().equals("DELETE"))
			{
				NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel("iPart", box.notify_id);// 消掉 notify_id 那則通知
			} else
			{
				context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
				Intent stopIntent = new Intent(context, Notify_Checker.class);
				stopIntent.setAction(intent.getAction());
				// A receiver has no activity task, so the new-task flag is needed to start an
				// activity from here.
				stopIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				stopIntent.putExtras(intent.getExtras());
				context.startActivity(stopIntent);
			}
		}
	}

}
