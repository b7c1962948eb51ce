package com.galsarex.record;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.webkit.WebView;

import com.galsarex.config.AppConfig;
import com.galsarex.config.UserConfig;
import com.galsarex.function.RareFunction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Error and event reports. Each is logged and posted by a SendReporter to the error-report
 * script, together with the last screens and steps kept by SaveTrack. Nothing here throws.
 */
public class Error_log {
	private static final String TAG = "Error_log";
	public static final String REPORT_PATH = "/error_report/AndroidErr.php";
	private static final int TRACK_SIZE = 20;
	private static final LinkedList<String> track = new LinkedList<String>();
	/** reset at logout (MainActivity.clearData) */
	public static int no_login_count = 0;

	public static void SaveTrack(String step) {
		synchronized (track) {
			track.add(new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()) + " " + step);
			while (track.size() > TRACK_SIZE)
				track.removeFirst();
		}
		RareFunction.debug(TAG, "track " + step, 1);
	}

	static String getTrack() {
		synchronized (track) {
			return android.text.TextUtils.join("\n", track);
		}
	}

	public static void ipart_ErrProcess(Throwable e) {
		ipart_ErrProcess(0, e, null, null);
	}

	public static void ipart_ErrProcess(Throwable e, String data) {
		ipart_ErrProcess(0, e, null, data);
	}

	public static void ipart_ErrProcess(Throwable e, Message msg) {
		ipart_ErrProcess(0, e, msg, null);
	}

	public static void ipart_ErrProcess(Throwable e, Message msg, String data) {
		ipart_ErrProcess(0, e, msg, data);
	}

	/** code: the caller's error number (0 when none); msg: the handler message being handled. */
	public static void ipart_ErrProcess(int code, Throwable e, Message msg, String data) {
		try {
			StringBuilder sb = new StringBuilder();
			if (msg != null) {
				sb.append("what=").append(msg.what).append(' ').append(msg.obj).append('\n');
				if (msg.peekData() != null)
					sb.append(msg.peekData()).append('\n');
			}
			if (data != null)
				sb.append(data).append('\n');
			if (e != null)
				sb.append(Log.getStackTraceString(e));
			Log.e(TAG, code + " " + sb);
			send("error", code, e != null ? e.toString() : "", sb.toString());
		} catch (Throwable t) {
			Log.e(TAG, "report failed", t);
		}
	}

	public static void send_NoticeReport(int code, String title, String data) {
		send_NoticeReport(code, title, data, "");
	}

	public static void send_NoticeReport(int code, String title, String data, String extra) {
		Log.w(TAG, code + " " + title + " " + data + " " + extra);
		send("notice", code, title, data + (extra == null || extra.length() == 0 ? "" : "\n" + extra));
	}

	public static void send_WebViewreport(int code, String title, String data) {
		Log.w(TAG, code + " " + title + " " + data);
		send("webview", code, title, data);
	}

	public static void ipart_webViewErr(WebView view, int errorCode, String description, String failingUrl) {
		Log.w(TAG, "webview " + errorCode + " " + description + " " + failingUrl);
		send("webview", errorCode, description, failingUrl);
	}

	/** A page's HTML, handed over by the page itself for checking. */
	public static void HTML_Check(String url, String html) {
		Log.i(TAG, "html " + url);
		send("html", 0, url, html);
	}

	public static void SaveToEventDB(String event, String state, String desc, String data) {
		SaveTrack(event + " " + state);
		send("event", 0, event + " " + state + " " + desc, data);
	}

	/** Shows a reply's sysDesc under its sysType. */
	public static void ipart_ErrMsg(final Context context, final String sysType, final String sysDesc) {
		Log.w(TAG, "sysType " + sysType + " " + sysDesc);
		try {
			if (context instanceof Activity && !((Activity) context).isFinishing()) {
				RareFunction.showMessageDialog(context, sysType == null || sysType.length() == 0 ? null : sysType, sysDesc);
			} else if (context != null) {
				RareFunction.ToastMsg(context, sysDesc);
			}
		} catch (Throwable t) {
			Log.e(TAG, "ipart_ErrMsg", t);
		}
	}

	private static void send(String type, int code, String title, String data) {
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("t", type));
			params.add(new BasicNameValuePair("code", String.valueOf(code)));
			params.add(new BasicNameValuePair("title", String.valueOf(title)));
			params.add(new BasicNameValuePair("data", String.valueOf(data)));
			params.add(new BasicNameValuePair("track", getTrack()));
			params.add(new BasicNameValuePair("uno", String.valueOf(UserConfig.getInstance().UNO)));
			params.add(new BasicNameValuePair("ver", AppConfig.VerName));
			params.add(new BasicNameValuePair("os", Build.VERSION.RELEASE));
			params.add(new BasicNameValuePair("model", Build.MODEL));
			new SendReporter(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + REPORT_PATH, params).start();
		} catch (Throwable t) {
			Log.e(TAG, "send failed", t);
		}
	}
}
