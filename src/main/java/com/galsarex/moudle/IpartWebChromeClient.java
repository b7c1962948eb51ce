/*
 * Turns a page's JavaScript alert and confirm calls into modal dialogs whose buttons settle the
 * waiting JsResult; if there is no activity or it is finishing, the WebView handles the call
 * itself.
 */
package com.galsarex.moudle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import galsarex.com.eddate.R;

/**
 * Shows the alert() and confirm() boxes of the app's web pages as dialogs of the activity.
 */
public class IpartWebChromeClient extends WebChromeClient {
	private Activity m_activity;

	public IpartWebChromeClient(Activity activity) {
		m_activity = activity;
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
		// Returning false leaves the alert to the WebView's default handling, so no dialog is
		// built on a finishing activity.
		if (m_activity == null || m_activity.isFinishing()) return false;
		// Not cancelable, so only a button can settle result; returning true tells the WebView
		// that this client settles it.
		new AlertDialog.Builder(m_activity).setMessage(message).setCancelable(false)
				.setPositiveButton(R.string.ezdating_string00000148, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				}).show();
		return true;
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
		if (m_activity == null || m_activity.isFinishing()) return false;
		new AlertDialog.Builder(m_activity).setMessage(message).setCancelable(false)
				.setPositiveButton(R.string.ezdating_string00000148, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				})
				.setNegativeButton(R.string.ezdating_string00000005, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.cancel();
					}
				}).show();
		return true;
	}
}
