/*
 * Runs phone-number verification through Facebook Account Kit and reports the result to the app
 * server. phoneCheck starts AccountKitActivity for a result. The hosting activity must forward
 * onActivityResult to handleActivityResult, which posts the access token to the mobile-auth
 * endpoint with HttpLoader. Replies reach handler: case 1 parses the server JSON and case -1 shows
 * a generic error. When "s" is "1", the user's mobile_auth flag is set to 0 and saved, and the
 * activity is backed out. checkMobileAuth launches MobileAuthActivity while that flag is 1.
 */
package com.ed.mvc.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.galsarex.config.AppConfig;
import com.galsarex.config.UserConfig;
import com.galsarex.function.RareFunction;
import com.galsarex.moudle.HttpLoader;
import com.ed.mvc.activity.MobileAuthActivity;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;

import galsarex.com.eddate.R;

import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class AccountKitController {
	private Context mContext;

	public AccountKitController(Context c) {
		this.mContext = c;
	}

	/**
	 * Returns true only when it launched the verification screen, so callers can stop their own
	 * flow.
	 */
	public boolean checkMobileAuth() {
		if (UserConfig.getInstance().mobile_auth == 1) {
			MobileAuthActivity.lunch(mContext);
			return true;
		}
		return false;
	}
	/**
	 * Ties a returned result to the launch made in phoneCheck.
	 */
	int APP_REQUEST_CODE = 12399 ;/** APP_REQUEST_CODE is an int */
	
	/**
	 * mContext must be an Activity, because the launch casts it to start the activity for a
	 * result.
	 */
	public void phoneCheck(){
		final Intent intent = new Intent(mContext, AccountKitActivity.class);
		AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder = new AccountKitConfiguration.AccountKitConfigurationBuilder(
				LoginType.PHONE,
				AccountKitActivity.ResponseType.TOKEN);
		intent.putExtra(
				AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION
				, configurationBuilder.build());
		((Activity) mContext).startActivityForResult(intent, APP_REQUEST_CODE);
	}

	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == APP_REQUEST_CODE) { // confirm that this response matches your request
			// The Account Kit result is read from the "account_kit_log_in_result" extra.
			AccountKitLoginResult loginResult = (AccountKitLoginResult) data.getParcelableExtra("account_kit_log_in_result");
			@SuppressWarnings("unused")
			String toastMessage;
			// An error is checked first and shown as a toast. A cancelled login does nothing, and
			// only a successful login goes on to the token check.
			if (loginResult.getError() != null) {
				toastMessage = loginResult.getError().getErrorType().getMessage();
				RareFunction.ToastMsg(mContext, toastMessage);
			} else if (!loginResult.wasCancelled()) {
				RareFunction.debug("accountkit", "getAccessToken:" + loginResult.getAccessToken());
				if (loginResult.getAccessToken() != null) {
					RareFunction.debug("accountkit", "getAccountId:" + loginResult.getAccessToken().getAccountId());
					// The handler codes 1 and -1 passed here match the cases the handler below
					// switches on.
					new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/user/app_user_mobile_auth.php?", handler, 1, -1)
							.set_paraData("token", loginResult.getAccessToken().getToken()).setPost().start();
				} else {
					RareFunction.debug("accountkit", "authorizationCode received");
				}
			}
		}
	}
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case -1:
				RareFunction.ToastMsg(mContext, mContext.getString(R.string.ezdating_string00000236));
				break;
			case 1:
				try {
					JSONObject json = new JSONObject(msg.getData().getString("result"));
					// Only "s" equal to "1" counts as success. Any other value falls through to
					// the optional sysDesc message.
					if (json.getString("s").equals("1")) {
						UserConfig.getInstance().mobile_auth = 0;
						UserConfig.getInstance().Save(mContext);
						// Only an Activity context is closed after success.
						if(mContext instanceof Activity){
							((Activity) mContext).onBackPressed();
						}
					} else {
						if (json.has("sysDesc")) {
							RareFunction.ToastMsg(mContext, json.getString("sysDesc"));
						}
					}
				} catch (Exception ex) {
					// A malformed or incomplete response shows the same generic error as case -1.
					ex.printStackTrace();
					RareFunction.ToastMsg(mContext, mContext.getString(R.string.ezdating_string00000236));
				}
				break;
			}
		}
	};
}
