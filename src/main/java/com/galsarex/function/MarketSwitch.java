package com.galsarex.function;

/** The store this build is made for: "gp" (Google Play), "360" or "qq". */
public class MarketSwitch {
	public static String MARKET = "gp";

	public static boolean isGooglePlay() {
		return "gp".equals(MARKET);
	}

	public static boolean is360() {
		return "360".equals(MARKET);
	}

	public static boolean isQQ() {
		return "qq".equals(MARKET);
	}
}
