package com.galsarex.moudle;

import java.lang.reflect.Field;
import java.util.HashMap;

import galsarex.com.eddate.R;

/**
 * Lookup tables built on first use. init(1) fills DB: each picture code "/NNN" of the text
 * (PicText) to the resource id of drawable drawingNNN. init(3) fills TextDB: the choice lists of
 * the profile forms, comma separated ("height", "weight" as shown, "trans_height",
 * "trans_weight" as sent, item by item); PicText also looks its "[..]" codes up there.
 * DropCache empties both, as after a change of language.
 */
public class IpartDictionary {
	public static final HashMap<String, Integer> DB = new HashMap<String, Integer>();
	public static final HashMap<String, String> TextDB = new HashMap<String, String>();

	public static synchronized void init(int type) {
		switch (type) {
		case 1:
			if (DB.isEmpty()) {
				for (Field f : R.drawable.class.getFields()) {
					if (f.getName().matches("drawing\\d{3}")) {
						try {
							DB.put("/" + f.getName().substring(7), f.getInt(null));
						} catch (IllegalAccessException e) {
						}
					}
				}
			}
			break;
		case 3:
			if (TextDB.isEmpty()) {
				TextDB.put("height", range(140, 200, " cm"));
				TextDB.put("trans_height", range(140, 200, ""));
				TextDB.put("weight", range(35, 120, " kg"));
				TextDB.put("trans_weight", range(35, 120, ""));
			}
			break;
		}
	}

	public static synchronized void DropCache() {
		DB.clear();
		TextDB.clear();
	}

	private static String range(int from, int to, String unit) {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i <= to; i++) {
			if (i > from) sb.append(",");
			sb.append(i).append(unit);
		}
		return sb.toString();
	}
}
