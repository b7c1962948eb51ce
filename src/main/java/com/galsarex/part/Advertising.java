/*
 * Shows a single modal dialog picked by the launching intent's "action" extra, and closes the
 * activity once the user answers it. onCreate keeps the extras in the bundle field, and the dialog
 * builders later read their title, message and url from it, so bundle must be set before any
 * builder runs. Each button handler ends with finish(), so the activity lives only as long as its
 * dialog. The privacy dialog is the only one that also reports to the server and writes shared
 * preferences.
 */
package com.galsarex.part;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.galsarex.config.AppConfig;
import com.galsarex.function.RareFunction;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.moudle.IpartWebView;
import com.galsarex.moudle.ScreenAdmin;
import com.galsarex.record.Error_log;

import galsarex.com.eddate.R;

/**
 * 依照 action 顯示對應的對話框：1 舊版更新、2 網頁、3 隱私權，其他為一般訊息
 */
public class Advertising extends IpartActivity {

	/**
	 * Intent extras saved in onCreate; every dialog method reads its strings from here.
	 */
	Bundle bundle = null;



	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Must run before any content is set; the activity shows only dialogs, so its own title
		// bar is dropped.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		bundle = getIntent().getExtras();

		// The action arrives as a string extra and is parsed here, so "2" selects the web dialog
		// and "7" falls through to the default message.
		int action = Integer.parseInt(bundle.getString("action"));

		// self comes from IpartActivity; show_Webview_dialog hands it to
		// RareFunction.getLoginLang, so it is assigned before the switch.
		self = this;

		switch (action) {

		case 1:
			oldVer_process();
			break;
		case 2:
			show_Webview_dialog();
			// builder.show() returns at once, so the track entry is saved while the dialog is
			// still open.
			Error_log.SaveTrack("Webview_dialog");
			break;
		case 3:
			show_Private_dialog();
			Error_log.SaveTrack("隱私權");
			break;
		default:
			ShowAlertDialogAnd3Button();
			break;

		}

	}

	@Override
	protected void onNewIntent(Intent intent) {

		super.onNewIntent(intent);
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

	}

	public void show_Private_dialog() {

		final String url = AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/rules_protect.php?";

		if (url != null && !"".equals(url)) {

			IpartWebView ipartWebview = new IpartWebView((WebView) getLayoutInflater().inflate(R.layout.ad_webview, null, false), this, url, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// 500 dp is converted to pixels so the page area has the same physical height on every
			// screen density.
			int dialogHeight = RareFunction.dip2px(this, 500);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, dialogHeight);

			// Wrapping the web view in a FrameLayout lets the fixed-height layout params apply to
			// it.
			FrameLayout viewPrivateTitleFL = new FrameLayout(this);

			viewPrivateTitleFL.addView(ipartWebview.getOriginWebview(), params);

			builder.setView(viewPrivateTitleFL);
			builder.setIcon(R.drawable.ipart_24x24);// setIcon() 设置图标

			builder.setTitle("galsarex_error00000585");// 设置标题

			// With cancel off, the positive button is the only way to close the dialog, and it is
			// the path that records acceptance.
			builder.setCancelable(false);

			// The authorize request is started asynchronously, the read flag is committed, and the
			// activity finishes before ScreenAdmin.CheckScreen runs.
			DialogInterface.OnClickListener privatelistener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// 1.傳送授權請求
					HttpLoader httpLoader = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/user/app_user_authorize.php?"
							, null, 7456, -1);
					httpLoader.set_paraData("t", "auth");
					httpLoader.setGet().start();
					// 2.記錄隱私權已讀
					Advertising.this.getSharedPreferences("ipart", 0).edit()
							.putBoolean("isPrivateNotRead", false).commit();
					// 3.關閉並檢查畫面
					dialog.dismiss();
					Advertising.this.finish();
					ScreenAdmin.CheckScreen();
				}
			};
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					// Every key other than search, back included, goes on to default handling,
					// which cannot close the dialog because cancel is off.
					if (keyCode == KeyEvent.KEYCODE_SEARCH) {
						// 攔截搜尋鍵
						return true;
					} else {
						return false;// 默认返回 false
					}
				}
			});

			builder.setPositiveButton("galsarex_error00000586", privatelistener);
			builder.show();// 让弹出框显示

		}
	}

	public void show_Webview_dialog() {

		// With no url, or an empty one, no dialog is built and the activity stays open.
		String ipartTitle = bundle.getString("iparttitle");

		final String url = bundle.getString("url");

		if (url != null && !"".equals(url)) {

			// The language is appended with '&', so the url extra is expected to hold a query
			// already; "page.php?id=5" becomes "page.php?id=5&lang=" plus the language code.
			IpartWebView ipartWebview = new IpartWebView((WebView) getLayoutInflater().inflate(R.layout.ad_webview, null, false), this, url + "&lang="
					+ RareFunction.getLoginLang(self), null);

			android.content.DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Advertising.this.finish();
				}

			};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			// Unlike the privacy dialog, this web view gets no fixed height.
			builder.setView(ipartWebview.getOriginWebview());
			builder.setIcon(R.drawable.ipart_24x24);// setIcon() 设置图标

			builder.setTitle(ipartTitle);// 设置标题
			builder.setCancelable(false);
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
									 KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_SEARCH) {
						// 攔截搜尋鍵
						return true;
					} else {
						return false;// 默认返回 false
					}
				}
			});

			builder.setPositiveButton("galsarex_error00000588", positiveListener);

			builder.show();// 让弹出框显示

		}
	}

	public void oldVer_process() {

		// Any exception while building the dialog is only printed, and the activity then stays
		// open with no dialog.
		try {
			String ipartTitle = bundle.getString("iparttitle");

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(ipartTitle);// 设置标题

			String ipartMsg = bundle.getString("ipartmsg");
			builder.setMessage(ipartMsg);

			builder.setIcon(R.drawable.ipart_24x24);// setIcon() 设置图标

			android.content.DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					dialog.dismiss();

					// 跳至更新程式
					Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.ipart.android");
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);

					startActivityForResult(intent, 117);
					// finish() follows straight after the store page is launched, so this activity
					// closes as it opens.
					Advertising.this.finish();
				}

			};
			android.content.DialogInterface.OnClickListener negativeiListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Advertising.this.finish();
				}

			};

			builder.setPositiveButton("galsarex_error00000464", positiveListener);
			builder.setNegativeButton("galsarex_error00000465", negativeiListener);// 设置两个按钮以及监听

			builder.show();// 让弹出框显示

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void ShowAlertDialogAnd3Button() {

		String ipartTitle = bundle.getString("iparttitle");

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(ipartTitle);// 设置标题

		String ipartMsg = bundle.getString("ipartmsg");
		builder.setMessage(ipartMsg);

		builder.setIcon(R.drawable.ipart_24x24);// setIcon() 设置图标

		android.content.DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// The whole extras bundle, the action value included, is passed on to MainActivity
				// before this activity closes.
				Intent i = new Intent(Advertising.this, MainActivity.class);
				i.putExtras(bundle);
				startActivityForResult(i, 117);
				Advertising.this.finish();
			}

		};
		android.content.DialogInterface.OnClickListener negativeiListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// No explicit dismiss here; the dialog closes along with the finishing activity.
				Advertising.this.finish();
			}

		};
		builder.setPositiveButton("galsarex_error00000587", positiveListener);
		builder.setNegativeButton("galsarex_error00000465", negativeiListener);// 设置两个按钮以及监听

		builder.show();// 让弹出框显示

	}


}
