package com.galsarex.part;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.galsarex.config.AppConfig;
import com.galsarex.config.UserConfig;
import com.galsarex.moudle.AndroidUniqueCode;
import com.ed.mvc.tool.PersistentCookieStore;
import com.facebook.FacebookSdk;

import org.apache.http.cookie.Cookie;

public class IpartApp extends MultiDexApplication {
	public static Context context=null;
	public void onCreate() {
		super.onCreate();
		MultiDex.install(this);
		FacebookSdk.sdkInitialize(getApplicationContext());
		CustomException.getInstance().init(this.getApplicationContext());
		context = this.getApplicationContext();
	}

	public static void appInitialize() {
		if (context == null) {
			return;
		}

		AppConfig.PSTOKEN = AndroidUniqueCode.getDeviceUuid(context);
		AppConfig.CACHE_DIR = context.getFilesDir();
		AppConfig.OLD_CACHE_DIR = context.getCacheDir();

		if (context != null) {
			UserConfig.getInstance().Load(context);
		}


	}
	private static PersistentCookieStore myCookieStore = null;
	public static PersistentCookieStore getPersistentCookieStore(){
		if(myCookieStore==null && context!=null){
			myCookieStore = new PersistentCookieStore(context);
		}
		return myCookieStore;
	}
	public static String getPersistentCookieString(){
		String r="";
		try {
			for (Cookie cookie : myCookieStore.getCookies()) {
				r = r + cookie.getName() + "=" + cookie.getValue() + ";";
			}
		}catch(Exception e){
			e.printStackTrace();
			return "";
		}
		return r;
	}
}
