/*
 * Keeps cookies in a LinkedHashMap and writes each change through with apply, using the key
 * name|domain|path both in memory and on disk. The constructor loads and prunes the saved entries,
 * and the public methods are synchronized on the store.
 */
package com.ed.mvc.tool;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONObject;

/** A cookie store kept in the SharedPreferences file "CookiePrefsFile", one JSON entry a cookie. */
public class PersistentCookieStore implements CookieStore {
	private static final String PREFS = "CookiePrefsFile";
	private final SharedPreferences prefs;
	private final Map<String, Cookie> cookies = new LinkedHashMap<String, Cookie>();

	public PersistentCookieStore(Context context) {
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// An entry that is not a string, or not valid JSON with a name, is deleted from the file
		// rather than stopping the load.
		for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
			try {
				JSONObject j = new JSONObject((String) e.getValue());
				BasicClientCookie c = new BasicClientCookie(j.getString("name"), j.optString("value"));
				c.setDomain(j.optString("domain", null));
				c.setPath(j.optString("path", null));
				c.setSecure(j.optBoolean("secure"));
				if (j.has("expiry"))
					c.setExpiryDate(new Date(j.getLong("expiry")));
				cookies.put(e.getKey(), c);
			} catch (Exception ex) {
				prefs.edit().remove(e.getKey()).apply();
			}
		}
		// Drops cookies that expired while they were on disk.
		clearExpired(new Date());
	}

	private static String key(Cookie c) {
		// The same name with another domain or path is a separate cookie; a missing domain or path
		// shows as null, e.g. sid|null|/.
		return c.getName() + "|" + c.getDomain() + "|" + c.getPath();
	}

	@Override
	public synchronized void addCookie(Cookie cookie) {
		String k = key(cookie);
		// An expired cookie deletes any stored cookie with the same key and is not stored itself.
		if (cookie.isExpired(new Date())) {
			cookies.remove(k);
			prefs.edit().remove(k).apply();
			return;
		}
		cookies.put(k, cookie);
		try {
			JSONObject j = new JSONObject();
			j.put("name", cookie.getName());
			j.put("value", cookie.getValue());
			j.put("domain", cookie.getDomain());
			j.put("path", cookie.getPath());
			j.put("secure", cookie.isSecure());
			if (cookie.getExpiryDate() != null)
				j.put("expiry", cookie.getExpiryDate().getTime());
			prefs.edit().putString(k, j.toString()).apply();
		} catch (Exception e) {
			// If the JSON cannot be built, the cookie stays in memory for this run, and any
			// earlier disk copy under the key is removed.
			prefs.edit().remove(k).apply();
		}
	}

	@Override
	public synchronized List<Cookie> getCookies() {
		// A copy, so callers can read it outside the lock.
		return new ArrayList<Cookie>(cookies.values());
	}

	@Override
	public synchronized boolean clearExpired(Date date) {
		boolean any = false;
		SharedPreferences.Editor edit = prefs.edit();
		// Iterates over a copy of the keys, because removing from the map while walking its key
		// set would throw ConcurrentModificationException.
		for (String k : new ArrayList<String>(cookies.keySet())) {
			if (cookies.get(k).isExpired(date)) {
				cookies.remove(k);
				edit.remove(k);
				any = true;
			}
		}
		edit.apply();
		return any;
	}

	@Override
	public synchronized void clear() {
		cookies.clear();
		prefs.edit().clear().apply();
	}
}
