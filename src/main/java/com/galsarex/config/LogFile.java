/*
 * Mirrors debug messages to logcat and, once AppConfig.CACHE_DIR is set, to a file there; d is
 * synchronized so lines from several threads land whole, and a failed file write only becomes a
 * logcat warning.
 */
package com.galsarex.config;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Log lines that also go to CACHE_DIR/log.txt, which starts over past 1 MB. */
public class LogFile {
	public static final String FILE_NAME = "log.txt";

	public static synchronized void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
		if (AppConfig.CACHE_DIR == null)
			return;
		try {
			File f = new File(AppConfig.CACHE_DIR, FILE_NAME);
			// Under 1 MB the writer appends; at 1 MB or more append is false and the file is
			// truncated.
			FileWriter w = new FileWriter(f, f.length() < 1024 * 1024);
			try {
				w.write(new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US).format(new Date()) + " " + tag + ": " + msg + "\n");
			} finally {
				w.close();
			}
		} catch (Exception e) {
			Log.w("LogFile", e);
		}
	}
}
