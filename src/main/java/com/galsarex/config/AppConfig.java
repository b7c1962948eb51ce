package com.galsarex.config;

import java.io.File;

public class AppConfig {
	/**
	 * The one setting behind every backend host: a system property holding "host" or "host:port",
	 * read once when the class loads. setHost points all hosts elsewhere later.
	 */
	public static final String BACKEND_PROPERTY = "backend.host";
	public static final String DEFAULT_BACKEND = "api.example";

	public static String HttpProtocol = "http://";
	public static String HOST_DOMAIN;
	public static String HOST_DOMAIN_IMAPI;
	public static String HOST_IMV2_DOMAIN;
	public static String HOST_DOMAIN_MOBILEAPI;
	public static String HOST_DOMAIN_PHOTO;
	public static String HOST_DOMAIN_CHATEACH;
	// The upload hosts are whole URLs: callers do not put HttpProtocol in front of them.
	public static String HOST_UPLOAD_IMAGE_DOMAIN;
	public static String HOST_UPLOAD_ADUIO_DOMAIN;
	public static String COOKIE_DOMAIN;
	public static String SIDE;

	// paths on HOST_IMV2_DOMAIN; CHATDETAIL ends with "?" because "nextKey=" is appended to it
	public static String IMV2_SENDMESSAGE = "/chat/sendMessage";
	public static String IMV2_CHATDETAIL = "/chat/detail?";
	public static String IMV2_CLEARUNREAD = "/chat/clearUnread";
	public static String IMV2_AUTHPRIVATE = "/chat/authPrivate";
	public static String IMV2_REGPRIVATE = "/chat/regPrivate";
	public static String IMV2_ADDTOP = "/chat/addTop";
	public static String IMV2_DELTOP = "/chat/delTop";

	public static String PSTOKEN = "";
	public static String PACKAGE_NAME = "galsarex.com.eddate";
	public static String Lang = "en";
	public static String VerName = "1.0";
	public static int VerNum = 1;
	public static String USER_AGENT_STR = null;
	public static String promotion = null;
	public static String chatingUno = "";
	public static String BROADCAST_SENDMESSAGE = "galsarex.com.eddate.SENDMESSAGE";

	public static File CACHE_DIR = null;
	public static File OLD_CACHE_DIR = null;

	public static double lat = 0;
	public static double lng = 0;
	/** bit 0x01: network location, 0x02: GPS */
	public static int System_state = 0;
	public static long GPS_UPTIME = 0L;
	/** lists older than this (ms) reload on resume */
	public static long loadLimit = 5 * 60 * 1000L;

	public static boolean NETWORK_WORK = true;
	public static boolean CAMERA_WORK = false;
	public static boolean LoveBombEnable = false;
	public static boolean isInChat = false;
	public static boolean isCN = false;
	public static boolean isSea = false;

	static {
		setHost(System.getProperty(BACKEND_PROPERTY, DEFAULT_BACKEND));
	}

	/** Points every backend host at host (or host:port). */
	public static void setHost(String host) {
		HOST_DOMAIN = host;
		HOST_DOMAIN_IMAPI = host + "/im/index.php";
		HOST_IMV2_DOMAIN = host;
		HOST_DOMAIN_MOBILEAPI = host;
		HOST_DOMAIN_PHOTO = host;
		HOST_DOMAIN_CHATEACH = host + "/gt/chateach/index.php";
		HOST_UPLOAD_IMAGE_DOMAIN = HttpProtocol + host + "/upload/image.php";
		HOST_UPLOAD_ADUIO_DOMAIN = HttpProtocol + host + "/upload/audio.php";
		int colon = host.lastIndexOf(':');
		COOKIE_DOMAIN = colon > -1 ? host.substring(0, colon) : host;
		SIDE = host;
	}
}
