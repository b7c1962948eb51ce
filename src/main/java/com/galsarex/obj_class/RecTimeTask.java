package com.galsarex.obj_class;

import android.os.Handler;

import java.util.TimerTask;

public class RecTimeTask extends TimerTask {
	private final Handler handler;
	private int second = 0;

	public RecTimeTask(Handler handler) {
		this.handler = handler;
	}

	// Each tick sends 778878 with the seconds counted so far in arg1: 0 on the first tick.
	@Override
	public void run() {
		handler.obtainMessage(778878, second++, 0).sendToTarget();
	}
}
