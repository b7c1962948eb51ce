/*
 * Posts a list of form parameters to a URL on its own thread. It reuses HttpLoader's shared cookie
 * store and logs the response status code.
 */
package com.galsarex.record;

import com.galsarex.function.RareFunction;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.moudle.IpartHttp;
import com.galsarex.obj_class.IpartHttpResult;

import java.util.List;

import org.apache.http.NameValuePair;

public class SendReporter extends Thread{
	
	String URL = null;

	List<NameValuePair> m_params = null;

	public SendReporter(String p_url, List<NameValuePair> p_params) {

		URL = p_url;
		m_params = p_params;
	}

	@Override
	public void run() {
		try {
			IpartHttp m_http = new IpartHttp();
			m_http.setCookie(HttpLoader.m_cookieStore);
			IpartHttpResult i_result = m_http.doPost(URL, m_params);
			RareFunction.debug("IpartHttp","Http response "+ i_result.getState_code(),4);
			// The list passed in is cleared after the post, so the caller must not reuse it.
			m_params.clear();
			m_params = null;
		} catch (Exception e) {
			// 回報失敗時不處理
		}
	}
}
