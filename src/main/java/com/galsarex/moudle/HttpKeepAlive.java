package com.galsarex.moudle;

import com.galsarex.function.RareFunction;
import com.galsarex.obj_class.IpartHttpResult;
import com.galsarex.obj_class.KeepRequestNode;

import java.net.URL;
import java.util.HashMap;

/**
 * GET over a kept-alive connection: the connection goes back to the pool after the reply. The
 * node carries the Cookie header; cookies the server sets go into HttpLoader.m_cookieStore.
 */
public class HttpKeepAlive {
	private static final HashMap<String, String> KEEP = new HashMap<String, String>();
	static {
		KEEP.put("Connection", "Keep-Alive");
	}

	public static IpartHttpResult connect(KeepRequestNode node) {
		try {
			return IpartHttp.execute("GET", new URL(IpartHttp.toAscii(node.url)), null, node.Cookie, KEEP, HttpLoader.m_cookieStore);
		} catch (Exception e) {
			RareFunction.debug("HttpKeepAlive", node.url + " " + e, 4);
			return null;
		}
	}
}
