package com.galsarex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import java.net.URLDecoder;

/**
 * Shows a push message (the GCM extras "title" and "message", URL-encoded as the service gets
 * them) in a box over whatever is on screen, and closes with it.
 */
public class Translucent extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		new AlertDialog.Builder(this)
				.setTitle(decode(extras, "title"))
				.setMessage(decode(extras, "message"))
				.setPositiveButton(android.R.string.ok, null)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						finish();
					}
				})
				.show();
	}

	private static String decode(Bundle extras, String key) {
		String value = extras == null ? null : extras.getString(key);
		if (value == null)
			return "";
		try {
			return URLDecoder.decode(value, "UTF-8");
		} catch (Exception e) {
			return value;
		}
	}
}
