/*
 * A set of static helpers shared across the app: leveled logging, toasts and OK dialogs moved onto
 * the main thread, language switching kept in the "ipart" preferences, byte and file reading,
 * bitmap decoding and reshaping, hashing, device and location lookups, and camera launch. Several
 * helpers share AppConfig's static state: CACHE_DIR picks where copied or captured images go,
 * NETWORK_WORK gates downloads, lat/lng hold the last location, and Lang follows SetLang. Bytes
 * usually travel from getByteArrayFromUrl or getFile through readAll into decodeToBmp, then into
 * the crop, rotate and resize helpers. Many failures are caught and come back as null, "" or
 * false, with the error written to the log or to Error_log.
 */
package com.galsarex.function;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.WebSettings;
import android.widget.TextView;
import android.widget.Toast;

import com.galsarex.config.AppConfig;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.part.IpartApp;
import com.galsarex.record.Error_log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;

import org.apache.http.cookie.Cookie;

import galsarex.com.eddate.R;

public class RareFunction {
	/**
	 * Log tag used by the overloads that take no tag, and by this class's own messages.
	 */
	private static final String TAG = "debug";

	/**
	 * Level 2 means these messages go to Log.d.
	 */
	public static void debug(String msg) {
		debug(TAG, msg, 2);
	}

	public static void debug(String msg, int level) {
		debug(TAG, msg, level);
	}

	public static void debug(String tag, String msg) {
		debug(tag, msg, 2);
	}

	/** level 1 verbose, 2 debug, 3 info, 4 warning, 5 error */
	public static void debug(String tag, String msg, int level) {
		// String.valueOf turns a null msg into the text "null", so Log never receives null.
		String m = String.valueOf(msg);
		switch (level) {
		case 1:
			Log.v(tag, m);
			break;
		case 2:
			Log.d(tag, m);
			break;
		case 3:
			Log.i(tag, m);
			break;
		case 4:
			Log.w(tag, m);
			break;
		// Levels above 4 log as errors, and 0 or negative levels fall back to debug: level 7 goes
		// to Log.e, level 0 to Log.d.
		default:
			if (level > 4)
				Log.e(tag, m);
			else
				Log.d(tag, m);
		}
	}

	/**
	 * Runs r at once on the main thread; from any other thread it is posted, so the caller returns
	 * before r has run.
	 */
	private static void onMain(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper())
			r.run();
		else
			new Handler(Looper.getMainLooper()).post(r);
	}

	public static void ToastMsg(Context context, String msg) {
		ToastMsg(context, msg, 2000);
	}

	/** duration in ms: 3.5 s or more shows a long toast */
	public static void ToastMsg(final Context context, final String msg, final int duration) {
		// A null context drops the message without showing anything.
		if (context == null)
			return;
		onMain(new Runnable() {
			@Override
			public void run() {
				// Toast has only two lengths: the default 2000 ms gives LENGTH_SHORT, while 3500
				// or 5000 gives LENGTH_LONG.
				Toast.makeText(context, msg, duration >= 3500 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
			}
		});
	}

	/** A dialog with an OK button; a context that is no activity gets a toast. */
	public static void showMessageDialog(final Context context, final String title, final String msg) {
		// A dialog needs an activity window, so an application or service context gets a toast of
		// msg and the title is dropped.
		if (!(context instanceof Activity)) {
			ToastMsg(context, msg);
			return;
		}
		onMain(new Runnable() {
			@Override
			public void run() {
				// Checked inside the runnable because the activity can start finishing between the
				// post and the run.
				if (((Activity) context).isFinishing())
					return;
				AlertDialog.Builder b = new AlertDialog.Builder(context).setMessage(msg)
						.setPositiveButton(android.R.string.ok, null);
				if (title != null)
					b.setTitle(title);
				b.show();
			}
		});
	}

	/** The language code in use: the one stored by SetLang, else the app's own. */
	public static String getLoginLang(Context context) {
		String lang = context.getSharedPreferences("ipart", 0).getString("lang", null);
		if (lang == null || lang.length() == 0)
			lang = context.getString(R.string.ezdating_string_lang);
		return lang;
	}

	/**
	 * Stores the language code ("zh_tw", "en"...) and switches the resources to it. Returns true
	 * when the resources changed language.
	 */
	public static boolean SetLang(Context context, String lang) {
		if (context == null || lang == null || lang.length() == 0)
			return false;
		// commit writes synchronously, so the choice is stored before the resources switch.
		context.getSharedPreferences("ipart", 0).edit().putString("lang", lang).commit();
		AppConfig.Lang = lang;
		// "zh_tw" becomes Locale("zh", "TW") and "en" becomes Locale("en"); parts after the second
		// are ignored.
		String[] p = lang.split("_");
		Locale locale = p.length > 1 ? new Locale(p[0], p[1].toUpperCase(Locale.US)) : new Locale(p[0]);
		// Compared before the switch, because afterwards the configuration already holds the new
		// locale.
		boolean changed = !locale.equals(context.getResources().getConfiguration().locale);
		Locale.setDefault(locale);
		setLocale(context.getResources(), locale);
		// The application's resources are updated too, so strings read through the application
		// context follow the new language.
		if (context.getApplicationContext() != null)
			setLocale(context.getApplicationContext().getResources(), locale);
		return changed;
	}

	private static void setLocale(Resources res, Locale locale) {
		// Works on a copy, so the live configuration changes only through updateConfiguration.
		Configuration conf = new Configuration(res.getConfiguration());
		conf.setLocale(locale);
		res.updateConfiguration(conf, res.getDisplayMetrics());
	}

	/** A file path for a picked or shot image; content without a path is copied into the cache. */
	public static String getRealPathFromURI(Context context, Uri uri) {
		if (uri == null)
			return null;
		// A file URI, or a bare path with no scheme, already is the path.
		if ("file".equals(uri.getScheme()) || uri.getScheme() == null)
			return uri.getPath();
		Cursor c = null;
		try {
			// Providers without a DATA column return null or throw, and both cases fall through to
			// the copy below.
			c = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (c != null && c.moveToFirst() && c.getString(0) != null)
				return c.getString(0);
		} catch (Exception e) {
			debug(TAG, "no path for " + uri + " " + e, 3);
		} finally {
			if (c != null)
				c.close();
		}
		try {
			byte[] data = readAll(context.getContentResolver().openInputStream(uri));
			File dir = AppConfig.CACHE_DIR != null ? AppConfig.CACHE_DIR : context.getCacheDir();
			String path = writeFile(data, dir, "PartI" + System.currentTimeMillis());
			if (path != null)
				return path;
		} catch (Exception e) {
			Error_log.ipart_ErrProcess(e, uri.toString());
		}
		// Reached only when the copy fails too, so callers can get a URI string back where they
		// expected a path.
		return uri.toString();
	}

	public static Bitmap decodeToBmp(byte[] data) {
		if (data == null)
			return null;
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	/** Decodes at the smallest power-of-two scale that keeps both sides at least width x height. */
	public static Bitmap decodeToBmp(byte[] data, int width, int height) {
		if (data == null)
			return null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// First pass reads only outWidth and outHeight and allocates no pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		// Example: a 4000x3000 image with 1000x700 asked gives sample 2 (2000 and 1500 still fit),
		// then 4 (1000 and 750 fit), then stops at 8 because 500 < 1000, so it decodes at
		// 1000x750. A zero or negative size keeps sample 1.
		int sample = 1;
		while (width > 0 && height > 0 && opts.outWidth / (sample * 2) >= width
				&& opts.outHeight / (sample * 2) >= height)
			sample *= 2;
		// Fresh options turn off inJustDecodeBounds, so this pass returns pixels.
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
	}

	/** The value of the session cookie name, or "" when there is none. */
	public static String getCookie(String name) {
		if (HttpLoader.m_cookieStore == null)
			return "";
		// Locks on the shared store while reading it; the first cookie with a matching name wins.
		synchronized (HttpLoader.m_cookieStore) {
			for (Cookie c : HttpLoader.m_cookieStore.getCookies()) {
				if (c.getName().equals(name))
					return c.getValue();
			}
		}
		return "";
	}

	private static String hash(String algorithm, String s) {
		try {
			// Each digest byte is masked to 0..255 and written as two hex digits, so MD5 gives 32
			// characters and SHA-1 gives 40.
			byte[] d = MessageDigest.getInstance(algorithm).digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : d)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			Error_log.ipart_ErrProcess(e);
			// getMD5 and encrypt then return "" as well.
			return "";
		}
	}

	/** lower-case hex MD5 of the UTF-8 text */
	public static String getMD5(String s) {
		return hash("MD5", s);
	}

	/** upper-case hex SHA-1 of the UTF-8 text */
	public static String encrypt(String s) {
		return hash("SHA-1", s).toUpperCase(Locale.US);
	}

	public static boolean CheckPackageExist(Context context, String packageName) {
		if (packageName == null)
			return false;
		try {
			// Throws NameNotFoundException when the package is not installed, which is the false
			// path.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Reads 4 KB at a time until the end of the stream and always closes it, even when a read
	 * throws, so the stream passed in is used up.
	 */
	private static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		try {
			while ((n = in.read(buf)) != -1)
				out.write(buf, 0, n);
		} finally {
			in.close();
		}
		return out.toByteArray();
	}

	/** The file's bytes, or null when there is no such file. */
	public static byte[] getFile(File file) throws IOException {
		// A missing path or a directory gives null, but read errors still throw.
		if (!file.isFile())
			return null;
		return readAll(new FileInputStream(file));
	}

	/** Writes data as dir/name and returns the path, or null. */
	public static String writeFile(byte[] data, File dir, String name) {
		try {
			// The result of mkdirs is ignored; if the folder can't be made, opening the file fails
			// and the catch returns null. An existing file with the same name is overwritten.
			dir.mkdirs();
			File f = new File(dir, name);
			FileOutputStream out = new FileOutputStream(f);
			try {
				out.write(data);
			} finally {
				out.close();
			}
			return f.getAbsolutePath();
		} catch (Exception e) {
			Error_log.ipart_ErrProcess(e, name);
			return null;
		}
	}

	/** The middle square of the picture. */
	public static Bitmap getRectBitmap(Bitmap bmp) {
		if (bmp == null)
			return null;
		// Example: 400x300 gives side 300 with offsets x 50 and y 0.
		int side = Math.min(bmp.getWidth(), bmp.getHeight());
		return Bitmap.createBitmap(bmp, (bmp.getWidth() - side) / 2, (bmp.getHeight() - side) / 2, side, side);
	}

	/** The middle square, scaled to size x size. */
	public static Bitmap getRectBitmap(Bitmap bmp, int size) {
		Bitmap sq = getRectBitmap(bmp);
		return sq == null ? null : Bitmap.createScaledBitmap(sq, size, size, true);
	}

	/** The middle square cut to a circle. */
	public static Bitmap getCircleBitmap(Bitmap bmp) {
		Bitmap sq = getRectBitmap(bmp);
		if (sq == null)
			return null;
		int side = sq.getWidth();
		Bitmap out = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawCircle(side / 2f, side / 2f, side / 2f, paint);
		// SRC_IN keeps the picture only where the circle was drawn, so the corners stay
		// transparent in the ARGB_8888 output.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(sq, new Rect(0, 0, side, side), new Rect(0, 0, side, side), paint);
		return out;
	}

	/** The rotation the photo's EXIF asks for: 0, 90, 180 or 270. */
	public static int getBitmapDegrees(String path) {
		try {
			// Flipped orientations, a missing tag and read errors all give 0.
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			}
		} catch (Exception e) {
			debug(TAG, "exif " + path + " " + e, 3);
		}
		return 0;
	}

	public static Bitmap convertBitmapToCorrectOrientation(Bitmap bmp, int degrees) {
		// For 0, 360 or -360 the same bitmap object comes back, not a copy.
		if (bmp == null || degrees % 360 == 0)
			return bmp;
		Matrix m = new Matrix();
		m.postRotate(degrees);
		return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
	}

	/** Shrinks so that the longer side is max; a smaller picture stays as it is. */
	public static Bitmap reSize(Bitmap bmp, int max) {
		if (bmp == null)
			return null;
		// Example: 2000x1000 with max 800 gives scale 0.4 and a result of 800x400. The Math.max(1,
		// ...) calls keep a very thin side from rounding to 0.
		int longer = Math.max(bmp.getWidth(), bmp.getHeight());
		if (longer <= max)
			return bmp;
		float scale = max / (float) longer;
		return Bitmap.createScaledBitmap(bmp, Math.max(1, Math.round(bmp.getWidth() * scale)),
				Math.max(1, Math.round(bmp.getHeight() * scale)), true);
	}

	@SuppressWarnings("deprecation")
	public static String getImei(Context context) {
		try {
			// When getDeviceId throws or returns null, ANDROID_ID is used, and "" if that is null
			// too.
			String id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			if (id != null)
				return id;
		} catch (Exception e) {
			debug(TAG, "no device id " + e, 3);
		}
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	public static String getMacAddress(Context context) {
		try {
			String mac = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
					.getConnectionInfo().getMacAddress();
			return mac == null ? "" : mac;
		} catch (Exception e) {
			return "";
		}
	}

	public static int dip2px(Context context, float dp) {
		// Adding 0.5 rounds positive values to the nearest pixel: 3 dp at density 1.5 gives 4.5 +
		// 0.5, which is 5.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static float getPixelRatio(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	/**
	 * The bytes behind an http(s) URL, a content URI or a file path; null when they can't be had.
	 */
	public static byte[] getByteArrayFromUrl(String url) {
		if (url == null)
			return null;
		try {
			if (url.startsWith("http://") || url.startsWith("https://")) {
				// With NETWORK_WORK off, http(s) URLs give null and no request is made.
				if (!AppConfig.NETWORK_WORK)
					return null;
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(30000);
				if (AppConfig.USER_AGENT_STR != null)
					conn.setRequestProperty("User-Agent", AppConfig.USER_AGENT_STR);
				try {
					// Any status other than 200 gives null, not a partial body.
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
						return null;
					return readAll(conn.getInputStream());
				} finally {
					conn.disconnect();
				}
			}
			// Uses IpartApp.context to open the stream. Any other string is read as a file path,
			// and a missing file gives null through getFile.
			if (url.startsWith("content://") || url.startsWith("file://"))
				return readAll(IpartApp.context.getContentResolver().openInputStream(Uri.parse(url)));
			return getFile(new File(url));
		} catch (Exception e) {
			// Every failure is logged at warning level and comes back as null.
			debug(TAG, "getByteArrayFromUrl " + url + " " + e, 4);
			return null;
		}
	}

	public static String getFileNameFromUrl(String url) {
		if (url == null)
			return null;
		String u = url;
		int q = u.indexOf('?');
		if (q > -1)
			u = u.substring(0, q);
		return u.substring(u.lastIndexOf('/') + 1);
	}

	/** The push token saved at registration, or "". */
	public static String getGCM_TOKEN(Context context) {
		return context.getSharedPreferences("SYSTEM_STATIC_DATA", Context.MODE_PRIVATE).getString("register_id", "");
	}

	/** {latitude, longitude}: the last fix, else the system's last known location. */
	public static double[] getUserLastLocation(Context context) {
		// 0,0 means unknown, so the system is asked only then. GPS is tried before the network
		// provider, the first fix found is cached in AppConfig, and without location permission
		// the result stays 0,0.
		if (AppConfig.lat == 0 && AppConfig.lng == 0) {
			try {
				LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						|| context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
						Location last = lm.getLastKnownLocation(provider);
						if (last != null) {
							AppConfig.lat = last.getLatitude();
							AppConfig.lng = last.getLongitude();
							break;
						}
					}
				}
			} catch (Exception e) {
				debug(TAG, "location " + e, 3);
			}
		}
		return new double[] { AppConfig.lat, AppConfig.lng };
	}

	/** The intent that binds Play's billing service. */
	public static Intent getExplicitIapIntent(Context context) {
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// setPackage makes the intent explicit, which bindService needs on newer Android releases.
		intent.setPackage("com.android.vending");
		return intent;
	}

	/**
	 * Starts the camera for requestCode with a new image as its output and returns that image's
	 * URI.
	 */
	public static Uri openCamera(Activity activity, int requestCode) {
		Uri uri = null;
		try {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.TITLE, "PartI" + System.currentTimeMillis());
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			// A new MediaStore row is tried first; if it is null or the insert throws, a file URI
			// in the cache folder is used.
			uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		} catch (Exception e) {
			debug(TAG, "no media store " + e, 3);
		}
		if (uri == null) {
			File dir = AppConfig.CACHE_DIR != null ? AppConfig.CACHE_DIR : activity.getCacheDir();
			uri = Uri.fromFile(new File(dir, "PartI" + System.currentTimeMillis() + ".jpg"));
		}
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		activity.startActivityForResult(intent, requestCode);
		// The caller should keep this URI, because the camera writes the photo there and its
		// result intent may carry no data.
		return uri;
	}

	/** true while this app's process is in the foreground */
	public static boolean isAppInTopView(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
		if (list == null)
			return false;
		for (ActivityManager.RunningAppProcessInfo p : list) {
			// The first process that matches by pid or by package name decides; it counts only
			// when its importance is IMPORTANCE_FOREGROUND, and no match gives false.
			if (p.pid == Process.myPid() || context.getPackageName().equals(p.processName))
				return p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		}
		return false;
	}

	/** true when the cache has at least kb kilobytes free */
	public static boolean isCacheAvaiableSpace(int kb) {
		try {
			File dir = AppConfig.CACHE_DIR != null ? AppConfig.CACHE_DIR : IpartApp.context.getCacheDir();
			// kb * 1024L is computed in long so large values don't overflow int: 2048 gives
			// 2097152 bytes. Any error gives false.
			return new StatFs(dir.getPath()).getAvailableBytes() >= kb * 1024L;
		} catch (Exception e) {
			return false;
		}
	}

	public static void killSelf() {
		// Ends the process at once, without the activity lifecycle callbacks.
		Process.killProcess(Process.myPid());
	}

	public static String getUserAgentString(Context context) {
		try {
			return WebSettings.getDefaultUserAgent(context);
		} catch (Exception e) {
			// Falls back to the JVM's http.agent property, which can be null.
			return System.getProperty("http.agent");
		}
	}

	public static boolean CopyToClipBoard(TextView tv) {
		try {
			ClipboardManager cm = (ClipboardManager) tv.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
			// Copies the view's current text as plain text with no label; a failure is logged and
			// gives false.
			cm.setPrimaryClip(ClipData.newPlainText(null, tv.getText()));
			return true;
		} catch (Exception e) {
			Error_log.ipart_ErrProcess(e);
			return false;
		}
	}
}
