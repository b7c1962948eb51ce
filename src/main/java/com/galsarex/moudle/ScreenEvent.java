/*
 * Wraps one pending screen change, either an Intent to start for a result or an
 * AlertDialog.Builder to show, together with an ordering priority. show() prefers the intent over
 * the dialog and returns false when neither is set.
 */
package com.galsarex.moudle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

public class ScreenEvent implements Comparable<ScreenEvent>{
	public int priority = 0;// 值越大，越優先
	public int animIn = -1;// 轉場動作
	public int animOut = -1;// 轉場動作
	private Intent intent = null;
	Activity m_activity = null;
	AlertDialog.Builder dialog = null;

	public ScreenEvent(int aPriority, Activity activity, Intent intent) {
		this.intent = intent;
		priority = aPriority;
		m_activity = activity;
	}

	public ScreenEvent(int aPriority, Activity activity, Intent intent,
			int animIn, int animOut) {
		this.intent = intent;
		priority = aPriority;
		m_activity = activity;
		this.animIn = animIn;
		this.animOut = animOut;
	}

	public ScreenEvent(Activity activity, AlertDialog.Builder dialog) {
		// Without an explicit priority, the value comes from ScreenAdmin.getNumCard().
		priority = ScreenAdmin.getNumCard();
		m_activity = activity;
		this.dialog = dialog;
	}

	public ScreenEvent(Activity activity, Intent intent) {
		this.intent = intent;
		priority = ScreenAdmin.getNumCard();
		m_activity = activity;
	}

	public boolean isIntent() {

		return intent != null && m_activity != null;

	}

	public boolean isDialog() {

		return dialog != null;
	}

	public boolean show() {
		if (isIntent()) {
			startIntent();
			return true;
		}
		if (isDialog()) {
			dialog.show();
			return true;
		}
		return false;
	}

	public void startIntent() {
		m_activity.startActivityForResult(intent, 117);// 開始切換畫面事件
		if (animIn != -1 && animOut != -1) {
			m_activity.overridePendingTransition(animIn, animOut);
		}

	}

	// higher priority sorts first
	@Override
	public int compareTo(ScreenEvent event) {
		// Example: priorities 5 and 2 give -1 for 5 against 2, so 5 sorts first; equal priorities
		// give 0.
		int result = 0;
		if (priority < event.priority) {
			result = 1;
		} else if (priority > event.priority) {
			result = -1;
		}
		return result;
	}
}
