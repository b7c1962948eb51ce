/*
 * A background thread fetches the latest version code as plain text from the app's server and
 * compares it with the installed package's versionCode. Only when the server number is larger does
 * it post an EXECUTE_SUCCESS message to the given Handler, with isOldVer true and isForce always
 * false. Otherwise, including on any error, nothing is sent.
 */
package com.galsarex.record;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.galsarex.config.AppConfig;
import com.galsarex.function.RareFunction;
import com.galsarex.moudle.IpartHttp;
import com.galsarex.obj_class.IpartHttpResult;

/**
 * 檢查版本
 */
public class VersionChecker extends Thread{
	private Handler m_handler = null;
	private Context m_context = null;
	/**
	 * This is the what-code the receiving Handler should match. It is sent only for an outdated
	 * install.
	 */
	public static final int EXECUTE_SUCCESS = 99865;
	
	public VersionChecker(Context p_context, Handler p_handler)
	{
		m_handler = p_handler;
		m_context = p_context;
	}

	@Override
	public void run() {
		try{
			IpartHttp i_http = new IpartHttp();
			IpartHttpResult i_result = null ;
			PackageInfo pinfo = null;
			boolean isOldVer = false;
			String AppVer = "";
			i_result = i_http.doGet(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN +"/error_report/AndroidVer.php?mn=gp");
			if (i_result != null) {
				// 只判斷新版本存在，且比目前大
				if (i_result.getState_code() == 200){
					// The body is trimmed, so "42\n" compares as 42 against versionCode.
					AppVer= i_result.getResult_str().trim();
					pinfo = m_context.getPackageManager().getPackageInfo(m_context.getPackageName(), 0);
					RareFunction.debug("AiOut","Version Checker "+ AppVer + ":" + pinfo.versionCode, 3);

					try{
						// A non-numeric body throws NumberFormatException, which leaves isOldVer
						// false, so no message is sent.
						if(pinfo.versionCode<Integer.valueOf(AppVer))
							isOldVer = true;
					}catch(java.lang.NumberFormatException e){}

					RareFunction.debug("AiOut","Version Checker isOldVer "+ isOldVer + " isForce  = false",3);
					if (isOldVer){
						RareFunction.debug("AiOut","Version old");
						Message i_mess = new Message();
						i_mess.what = EXECUTE_SUCCESS;
						Bundle i_bundle = new Bundle();
						i_bundle.putBoolean("isOldVer", isOldVer);
						i_bundle.putBoolean("isForce", false);
						i_mess.setData(i_bundle);
						// The message is handled on the Handler's own looper thread, not on this
						// worker thread.
						m_handler.sendMessage(i_mess);
					}
				}
			}else{
				RareFunction.debug("AiOut","Version null");
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
}
