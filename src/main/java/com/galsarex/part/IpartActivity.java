package com.galsarex.part;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.inputmethod.InputMethodManager;

import com.galsarex.config.AppConfig;
import com.galsarex.function.RareFunction;
import com.ed.mvc.controller.GAController;

/**
 * Base of the app's activities, the twin of IpartFragment. onCreate sets no content, so
 * subclasses may still request window features after calling it.
 */
public class IpartActivity extends FragmentActivity {
	public IpartActivity self;
	public GAController ga;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppConfig.PACKAGE_NAME = getApplication().getPackageName();
		this.self = this;
		ga = new GAController(self);
	}

	/**
	 * A screen started with request 117 that closes with result 117 closes this one too, and the
	 * result goes on to this screen's caller.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		RareFunction.debug("A requestCode: " + requestCode + "  resultCode: " + resultCode, 3);
		if (requestCode == 117 && resultCode == 117) {
			setResult(117);
			finish();
		}
	}

	public void CloseInputWindow() {
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// With no focused view, getCurrentFocus() returns null and the exception is swallowed.
			if (imm != null && imm.isActive()) {
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		} catch (Exception e) {
		}
	}
}
