/*
 * Sends one purchase request and reports its outcome to the caller's handler. The constructor
 * fixes the form fields, and run() posts them through IpartHttp with HttpLoader's shared cookie
 * store. It then picks the message code from isStop and isSuccess and sends the one message it
 * built. The reply text rides in that message's data only when the call succeeded. isStop can be
 * set from another thread, but it is read only around the call, so the request itself is not cut
 * short.
 */
package com.galsarex.iconshop;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.galsarex.config.AppConfig;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.moudle.IpartHttp;
import com.galsarex.obj_class.IpartHttpResult;
import com.galsarex.record.Error_log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Buys a sticker pack: the twin of IconShoping_DetailLoader for the payment call. p_type is how
 * the pack is paid (2: crystals). The reply (s, i, j, d[id,path,width,height]) comes back in
 * "result" under EXECUTE_SUCCESS (32775), the case the detail screen handles.
 */
public class IconShoping_PayLoader implements Runnable{
	/**
	 * 33792 is 0x8400, so all three result codes lie above EXECUTE_BASE (0x8000).
	 */
	public static final int EXECUTE_USER_STOP = 33792;		/* User stop request */
	public static final int EXECUTE_SUCCESS = 0x8007;		/* Get result and no error occur */
	public static final int EXECUTE_FAIL = 0x8500;			/* Fail to get result */
	public static final String EXECUTE_RESULT = "result";
	public static final int EXECUTE_BASE = 0x8000;

	private Handler m_handler;
	private Message m_message;
	private List<NameValuePair> m_params;
	/**
	 * volatile, so a stop set from the UI thread is seen by the worker thread running run().
	 */
	public volatile boolean isStop = false;
	public boolean isSuccess = false;

	private static final String TAG = IconShoping_PayLoader.class.getSimpleName();
	public IconShoping_PayLoader(final Context context, final Handler handler, int item_no, int p_type){

		m_handler = handler;
		m_params = new ArrayList<NameValuePair>();
		m_params.add(new BasicNameValuePair("t", String.valueOf(item_no)));
		m_params.add(new BasicNameValuePair("p_type", String.valueOf(p_type)));
		// The message is made once here and filled and sent by run(), so each loader sends one
		// result.
		m_message = new Message();

	}

	@Override
	public void run() {
		callServer();
		// Stop wins over success: if isStop is set after the reply was stored, the message still
		// goes out as EXECUTE_USER_STOP, with the data attached.
		if(isStop) {
			Log.d(TAG, "Runable user stop");
			m_message.what = EXECUTE_USER_STOP;
		} else if(isSuccess){
			m_message.what = EXECUTE_SUCCESS;
		} else{
			m_message.what = EXECUTE_FAIL;
		}
		m_handler.sendMessage(m_message);
	}
	private void callServer() {

		IpartHttp ipHttp = new IpartHttp();
		// With a null store, setCookie keeps IpartHttp's own empty store, so no session cookies
		// are sent.
		ipHttp.setCookie(HttpLoader.m_cookieStore);

		try{
			String strUrl = AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/chat/app_chat_expression_pay.php?";
			// doPost returns null when the request cannot be made; the call on the next line then
			// throws, the catch below logs it, and isSuccess stays false.
			IpartHttpResult result = ipHttp.doPost(strUrl, m_params);

			if (result.getState_code() == HttpStatus.SC_OK && !isStop) {

				String executeResult = result.getResult_str();
				Log.d(TAG, "response raw data: " + executeResult);

				// A 200 reply with an empty body is reported as EXECUTE_FAIL.
				if (!executeResult.equals("")) {
					Bundle msgBundle = new Bundle();
					msgBundle.putString(EXECUTE_RESULT, executeResult);
					m_message.setData(msgBundle);
					isSuccess = true;
				}

			}

		}
		catch (Exception e) {
			Error_log.ipart_ErrProcess(e);
		}

	}

}
