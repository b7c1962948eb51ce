/*
 * Fetches one item's detail JSON with an HTTP GET and reports the outcome to a Handler. The
 * constructor stores the item number as parameter "t", and run calls callServer, which sets
 * isSuccess and attaches the body, then picks a what code from isStop and isSuccess. The Message
 * is created once per loader, so each instance should be run only once.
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

public class IconShoping_DetailLoader implements Runnable{
	/**
	 * What codes for the reply; success 0x8001 is 32769, which Icon_handler parses, and fail is
	 * 0x8500 (34048).
	 */
	public static final int EXECUTE_USER_STOP = 33792;		/* User stop request */
	public static final int EXECUTE_SUCCESS = 0x8001;		/* Get result and no error occur */
	public static final int EXECUTE_FAIL = 0x8500;			/* Fail to get result */
	public static final String EXECUTE_RESULT = "result";
	public static final int EXECUTE_BASE = 0x8000;
	
	private Handler m_handler;							/* Handler pass msg to who started this runnable thread */
	private Message m_message;
	private List<NameValuePair> m_params;
	/**
	 * Volatile so a stop set from another thread is seen; it is checked both before the body is
	 * accepted and when the code is chosen.
	 */
	public volatile boolean isStop = false;
	public boolean isSuccess = false;
	
	private static final String TAG = IconShoping_DetailLoader.class.getSimpleName();
	public IconShoping_DetailLoader(final Context context, final Handler handler,int item_no){

		m_handler = handler;
		m_params = new ArrayList<NameValuePair>();
		m_params.add(new BasicNameValuePair("t", String.valueOf(item_no)));
		m_message = new Message();

	}

	@Override
	public void run() {
		callServer();
		if(isStop) {
			Log.d(TAG, "Runable user stop");
			m_message.what = EXECUTE_USER_STOP;
		} else if(isSuccess){
			m_message.what = EXECUTE_SUCCESS;
		} else{
			m_message.what = EXECUTE_FAIL;
		}
		
		try{
			Thread.sleep(10);
			// Thread.NORM_PRIORITY is 5, so this removes pending messages whose what is 0 before
			// sending.
			m_handler.removeMessages(Thread.NORM_PRIORITY - 5);
			// If the 10 ms sleep is interrupted, this send is skipped and no reply is posted.
			m_handler.sendMessage(m_message);
		}catch(InterruptedException ie){	
			
		}
		
	}
	private void callServer() {
		
		IpartHttp ipHttp = new IpartHttp();
		ipHttp.setCookie(HttpLoader.m_cookieStore);

		try{
			
			String strUrl =AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/chat/app_chat_expression_detail.php?";	
			StringBuilder sBuild = new StringBuilder();
			sBuild.append(strUrl);
			
			// Joins each pair as name=value& and then cuts at the last "&"; item 1001 gives
			// ...detail.php?t=1001.
			if (m_params.size() > 0) {

				for (NameValuePair pair : m_params) {
					sBuild.append(pair.getName()).append("=").append(pair.getValue()).append("&");					
				}
				String datURL = sBuild.toString();
				strUrl = datURL.substring(0, datURL.lastIndexOf("&"));
				
			} 
			
			//get http result
			IpartHttpResult result = ipHttp.doGet(strUrl);
			

			if (result.getState_code() == HttpStatus.SC_OK && !isStop) {

				String executeResult = result.getResult_str();
				Log.d(TAG, "response raw data: " + executeResult);

				// An empty body leaves isSuccess false, so the caller gets EXECUTE_FAIL with no
				// data.
				if (!executeResult.equals("")) {
					Bundle msgBundle = new Bundle();
					msgBundle.putString("result", executeResult);
					m_message.setData(msgBundle);
					isSuccess = true;
				}

			}

		}// try of http data
		catch (Exception e) {
			// Any exception is logged and leaves isSuccess false, so run reports failure.
			Error_log.ipart_ErrProcess(e);
		}
		
	}

}
