/*
 * Turns Apache entity and cookie-store types into HttpURLConnection requests. request() makes the
 * URL ASCII and builds the Cookie header from the store. execute() then writes the body, reads the
 * whole reply as text in its declared charset, and saves Set-Cookie headers back into the same
 * store. Cookies are matched to a URL by domain suffix, path prefix and the secure flag.
 * getNewHttpClient gives callers an Apache client with the same timeouts and store, doing TLS
 * through the platform's default factory and host name check.
 */
package com.galsarex.moudle;

import com.galsarex.config.AppConfig;
import com.galsarex.function.RareFunction;
import com.galsarex.obj_class.IpartHttpResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.protocol.HttpContext;

/**
 * One HTTP exchange at a time over HttpURLConnection. Cookies come from and go to the given
 * store; without one, a store of its own keeps them. A request that cannot be made returns null.
 */
public class IpartHttp {
	/**
	 * Both in milliseconds; HttpLoader's OkHttp client and the Apache client below use them too.
	 */
	public static final int CONNECT_TIMEOUT = 15000;
	public static final int READ_TIMEOUT = 30000;

	/**
	 * After setCookie swaps in a shared store, cookies from replies land in that shared store.
	 */
	private CookieStore cookieStore = new BasicCookieStore();
	private HashMap<String, String> moreHeader = null;

	public void setCookie(CookieStore store) {
		if (store != null)
			cookieStore = store;
	}

	/**
	 * Set after User-Agent and Cookie in execute(), so an entry with either name replaces them.
	 */
	public void setMoreHeader(HashMap<String, String> header) {
		moreHeader = header;
	}

	public IpartHttpResult doGet(String url) {
		return doGet(url, false);
	}

	public IpartHttpResult doGet(String url, boolean updateCookie) {
		return request("GET", url, null, updateCookie);
	}

	public IpartHttpResult doPost(String url, List<NameValuePair> params) {
		return doPost(url, params, false);
	}

	public IpartHttpResult doPost(String url, List<NameValuePair> params, boolean updateCookie) {
		try {
			return request("POST", url, new UrlEncodedFormEntity(params, "UTF-8"), updateCookie);
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	public IpartHttpResult doPost(String url, HttpEntity entity) {
		return doPost(url, entity, false);
	}

	public IpartHttpResult doPost(String url, HttpEntity entity, boolean updateCookie) {
		return request("POST", url, entity, updateCookie);
	}

	public IpartHttpResult doPut(String url, HttpEntity entity) {
		// PUT and DELETE pass false, so their results never carry the store, though reply cookies
		// still go into it.
		return request("PUT", url, entity, false);
	}

	public IpartHttpResult doDelete(String url) {
		return request("DELETE", url, null, false);
	}

	/*
	 * updateCookie: the result hands back the cookie store, which holds the reply's cookies.
	 */
	private IpartHttpResult request(String method, String url, HttpEntity entity, boolean updateCookie) {
		try {
			// Encoded before parsing, so spaces and non-ASCII text never reach the connection raw.
			URL u = new URL(toAscii(url));
			// The upload hosts the code names (upload.*.example) are placeholders: the backend setting stands for them.
			if (u.getHost().startsWith("upload.") && u.getHost().endsWith(".example"))
				u = new URL(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + u.getFile());
			IpartHttpResult result = execute(method, u, entity, getCookieHeader(cookieStore, u), moreHeader, cookieStore);
			// The result gets this instance's store itself, which execute() has already updated
			// with the reply's cookies.
			if (updateCookie)
				result.setCookieStore(cookieStore);
			return result;
		} catch (Exception e) {
			RareFunction.debug("IpartHttp", method + " " + url + " " + e, 4);
			return null;
		}
	}

	/** Makes one request; the reply's cookies go into store when there is one. */
	static IpartHttpResult execute(String method, URL url, HttpEntity entity, String cookie,
			Map<String, String> headers, CookieStore store) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		try {
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setRequestMethod(method);
			if (AppConfig.USER_AGENT_STR != null)
				conn.setRequestProperty("User-Agent", AppConfig.USER_AGENT_STR);
			if (cookie != null && cookie.length() > 0)
				conn.setRequestProperty("Cookie", cookie);
			if (headers != null) {
				for (Map.Entry<String, String> h : headers.entrySet())
					conn.setRequestProperty(h.getKey(), h.getValue());
			}
			if (entity != null) {
				conn.setDoOutput(true);
				if (entity.getContentType() != null)
					conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
				// A known length streams with a fixed length; -1 (unknown) switches to chunked
				// mode, where 0 asks for the default chunk size.
				long length = entity.getContentLength();
				if (length >= 0)
					conn.setFixedLengthStreamingMode(length);
				else
					conn.setChunkedStreamingMode(0);
				OutputStream out = conn.getOutputStream();
				entity.writeTo(out);
				out.close();
			}
			int code = conn.getResponseCode();
			// Status 400 and above read the error stream. Either stream may be null when there is
			// no body, which leaves the text empty.
			InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) != -1)
					body.write(buf, 0, n);
				in.close();
			}
			String charset = "UTF-8";
			String type = conn.getContentType();
			if (type != null && type.toLowerCase().contains("charset=")) {
				// Example: "text/html; charset=\"ISO-8859-1\"" gives "\"ISO-8859-1\"" after the 8
				// characters of "charset=", then ISO-8859-1 once the quotes are removed.
				charset = type.substring(type.toLowerCase().indexOf("charset=") + 8).replace("\"", "").trim();
			}
			for (Map.Entry<String, List<String>> h : conn.getHeaderFields().entrySet()) {
				// The status line's entry has a null key, which equalsIgnoreCase rejects, so it is
				// skipped.
				if ("Set-Cookie".equalsIgnoreCase(h.getKey()))
					saveCookies(store, url, h.getValue());
			}
			return new IpartHttpResult(code, body.toString(charset), conn.getHeaderField("Server"));
		} finally {
			// In finally, so the connection is released even when writing or reading throws; the
			// exception still reaches request().
			conn.disconnect();
		}
	}

	/** "a=1; b=2" from the store's live cookies that belong to url. */
	public static String getCookieHeader(CookieStore store, URL url) {
		StringBuilder sb = new StringBuilder();
		if (store == null)
			return "";
		// Locks the store as saveCookies and HttpLoader do, so clearing and iterating cannot
		// interleave with additions from another thread.
		synchronized (store) {
			store.clearExpired(new Date());
			for (Cookie c : store.getCookies()) {
				if (!domainMatch(c.getDomain(), url.getHost()))
					continue;
				// An empty URL path counts as "/". The match is by prefix: path "/chat" matches
				// "/chat/a.php" and also "/chatroom", but not "/".
				if (c.getPath() != null && !(url.getPath().length() == 0 ? "/" : url.getPath()).startsWith(c.getPath()))
					continue;
				if (c.isSecure() && !"https".equals(url.getProtocol()))
					continue;
				if (sb.length() > 0)
					sb.append("; ");
				sb.append(c.getName()).append('=').append(c.getValue());
			}
		}
		return sb.toString();
	}

	/** Puts each Set-Cookie of a reply from url into the store; a cookie already expired drops its old copy. */
	public static void saveCookies(CookieStore store, URL url, List<String> setCookies) {
		if (store == null || setCookies == null)
			return;
		for (String header : setCookies) {
			List<HttpCookie> parsed;
			try {
				// A malformed header throws and is skipped, and the remaining headers are still
				// read; one header may yield several cookies.
				parsed = HttpCookie.parse(header);
			} catch (IllegalArgumentException e) {
				continue;
			}
			for (HttpCookie hc : parsed) {
				BasicClientCookie c = new BasicClientCookie(hc.getName(), hc.getValue());
				// Without a Domain attribute the cookie is tied to the replying host; with one,
				// domainMatch also accepts its subdomains.
				c.setDomain(hc.getDomain() != null ? hc.getDomain() : url.getHost());
				c.setPath(hc.getPath() != null ? hc.getPath() : "/");
				c.setSecure(hc.getSecure());
				// Max-Age 3600 gives now plus 3,600,000 ms, and 1000L keeps the product in long.
				// When no lifetime is given, HttpCookie reports -1, so no expiry is set and the
				// cookie lasts until the store drops it.
				if (hc.getMaxAge() >= 0)
					c.setExpiryDate(new Date(System.currentTimeMillis() + hc.getMaxAge() * 1000L));
				synchronized (store) {
					store.addCookie(c);
				}
			}
		}
	}

	static boolean domainMatch(String domain, String host) {
		// A cookie without a domain is sent to every host.
		if (domain == null || domain.length() == 0)
			return true;
		String d = (domain.startsWith(".") ? domain.substring(1) : domain).toLowerCase();
		String h = host.toLowerCase();
		return h.equals(d) || h.endsWith("." + d);
	}

	/** Percent-encodes what may not stand in a URL (spaces, quotes, braces, non-ASCII) and keeps the rest. */
	static String toAscii(String url) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < url.length(); i++) {
			char c = url.charAt(i);
			// Kept: printable ASCII from 0x21 to 0x7E minus the listed characters. '%' is kept, so
			// an already encoded "%20" passes unchanged.
			if (c > 0x20 && c < 0x7f && " \"<>{}|\\^`".indexOf(c) < 0) {
				sb.append(c);
			} else {
				// A surrogate pair is encoded as one character, and i = end - 1 lets the loop's
				// i++ step past it. Example: "é" becomes %C3%A9.
				int end = Character.isHighSurrogate(c) && i + 1 < url.length() ? i + 2 : i + 1;
				for (byte b : url.substring(i, end).getBytes("UTF-8"))
					sb.append('%').append(String.format("%02X", b & 0xff));
				i = end - 1;
			}
		}
		return sb.toString();
	}

	/** An Apache client for callers that drive the request themselves; it shares this store. */
	public HttpClient getNewHttpClient() {
		Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
				.register("http", PlainConnectionSocketFactory.getSocketFactory())
				.register("https", new TlsSocketFactory())
				.build();
		RequestConfig config = RequestConfig.custom().setConnectTimeout(CONNECT_TIMEOUT)
				.setSocketTimeout(READ_TIMEOUT).build();
		// Pooled connections; the shared default store means cookies set on this client's replies
		// reach the same store request() uses.
		HttpClientBuilder builder = HttpClientBuilder.create()
				.setConnectionManager(new PoolingHttpClientConnectionManager(registry))
				.setDefaultRequestConfig(config).setDefaultCookieStore(cookieStore);
		if (AppConfig.USER_AGENT_STR != null)
			builder.setUserAgent(AppConfig.USER_AGENT_STR);
		return builder.build();
	}

	/** TLS over the platform's socket factory and host name check. */
	static class TlsSocketFactory implements LayeredConnectionSocketFactory {
		@Override
		public Socket createSocket(HttpContext context) {
			// Returned unconnected; connectSocket binds and connects it.
			return new Socket();
		}

		@Override
		public Socket connectSocket(int connectTimeout, Socket sock, HttpHost host, InetSocketAddress remote,
				InetSocketAddress local, HttpContext context) throws IOException {
			Socket s = sock != null ? sock : createSocket(context);
			if (local != null)
				s.bind(local);
			// Plain TCP connect with the timeout first, then TLS is layered over that socket.
			s.connect(remote, connectTimeout);
			return createLayeredSocket(s, host.getHostName(), remote.getPort(), context);
		}

		@Override
		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context)
				throws IOException {
			// autoClose is true, so closing the TLS socket also closes the TCP socket beneath it.
			SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket,
					target, port, true);
			// The handshake runs now, so the session exists for the host name check before any
			// data is sent.
			ssl.startHandshake();
			// On a failed check the socket is closed and the exception aborts the connection.
			if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(target, ssl.getSession())) {
				ssl.close();
				throw new SSLPeerUnverifiedException(target);
			}
			return ssl;
		}
	}
}
