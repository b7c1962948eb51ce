/*
 * TimerTask whose each run posts uno and the activity's current t to get_msg_all_prev. It reads t
 * fresh every run, and the reply reaches the given handler as what 51, or -51 on failure.
 */
package com.galsarex.murmur;

import android.os.Handler;

import com.galsarex.config.AppConfig;
import com.galsarex.moudle.HttpLoader;

import java.util.TimerTask;

public class MyMurMur_Refresher extends TimerTask
{
	private MurMur_MyList m_activity;
	private Handler handler; 
	int uno;
	public MyMurMur_Refresher(MurMur_MyList activity, Handler handler, int uno) {
		this.m_activity = activity;
		this.handler = handler;
		this.uno = uno;
	}
	
	
	@Override
	public void run() {
		try {
			HttpLoader httpLoader = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/moodpost/get_msg_all_prev.php?",handler, 51,-51);
			httpLoader.set_paraData("uno",uno);
			httpLoader.set_paraData("t",m_activity.t);
			httpLoader.setPost().start();
		} catch (Exception e) {
		}
	}
}
