package com.galsarex.obj_class;

import org.apache.http.client.CookieStore;

/**
 * What one HTTP exchange gave back: status, body, the Server header and, when asked for, the
 * cookie store that took the reply's cookies.
 */
public class IpartHttpResult {
	private int state_code;
	private String result_str;
	private String serverHeader;
	private CookieStore cookieStore;

	public IpartHttpResult(int state_code, String result_str, String serverHeader) {
		this.state_code = state_code;
		this.result_str = result_str;
		this.serverHeader = serverHeader;
	}

	public int getState_code() {
		return state_code;
	}

	public String getResult_str() {
		return result_str;
	}

	/** The Server header as a number; throws when the header is missing or not a number. */
	public int getserverHeader() {
		return Integer.parseInt(serverHeader.trim());
	}

	public CookieStore getCookieStore() {
		return cookieStore;
	}

	public void setCookieStore(CookieStore cookieStore) {
		this.cookieStore = cookieStore;
	}
}
