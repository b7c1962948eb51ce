package com.galsarex.function;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.galsarex.part.IpartApp;

import java.util.Calendar;
import java.util.Date;

public class StringParser {
	/**
	 * Puts each arg in place of the next "##" of format. format and args that name one of the
	 * app's string resources stand for that resource's text; other text stays as it is.
	 */
	public static String iPairStrFormat(String format, String... args) {
		String out = resolve(format);
		if (out == null || args == null)
			return out;
		int from = 0;
		for (String arg : args) {
			int i = out.indexOf("##", from);
			if (i < 0)
				break;
			String value = String.valueOf(resolve(arg));
			out = out.substring(0, i) + value + out.substring(i + 2);
			from = i + value.length();
		}
		return out;
	}

	private static String resolve(String key) {
		Context context = IpartApp.context;
		if (key == null || context == null || !key.matches("[A-Za-z_][A-Za-z0-9_]*"))
			return key;
		int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
		return id == 0 ? key : context.getString(id);
	}

	/** times below 10^12 are taken as seconds */
	private static long toMillis(long time) {
		return time < 1000000000000L ? time * 1000L : time;
	}

	/** How long ago, e.g. "5 minutes ago", in the device's language. */
	public static String TimeFormat(Context context, long time) {
		return DateUtils.getRelativeTimeSpanString(toMillis(time), System.currentTimeMillis(),
				DateUtils.MINUTE_IN_MILLIS).toString();
	}

	/** A chat message's time: the clock time today, the date and time before. */
	public static String TimeFormatV3(Context context, long time) {
		Date d = new Date(toMillis(time));
		Calendar then = Calendar.getInstance();
		then.setTime(d);
		Calendar now = Calendar.getInstance();
		String clock = DateFormat.getTimeFormat(context).format(d);
		if (then.get(Calendar.YEAR) == now.get(Calendar.YEAR)
				&& then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR))
			return clock;
		return DateFormat.getDateFormat(context).format(d) + " " + clock;
	}
}
