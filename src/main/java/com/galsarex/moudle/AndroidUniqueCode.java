/*
 * Produces one identifier string per device, held in the static Token and mirrored to
 * AppConfig.PSTOKEN by SaveToken. getDeviceUuid fills it lazily through Create_Code, which tries
 * the Android ID, then the Wi-Fi MAC address, then a token kept under "pltoken" in the "ipart"
 * preferences. get_UUID is a separate route that caches a UUID in the static uuid and in the same
 * preferences. Failures are caught inside the readers, so callers can receive null.
 */
package com.galsarex.moudle;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.galsarex.config.AppConfig;
import com.galsarex.function.RareFunction;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.UUID;

public class AndroidUniqueCode
{
	protected static final String PREFS_DEVICE_ID = "device_id";
	protected static UUID uuid;
	protected static String Token = null;

	/**
	 * Each step runs only while Token is null or empty, so the first source that gives text wins;
	 * below API 23 the MAC address is tried first.
	 */
	protected static void Create_Code(Context context)
	{
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
			getSecureString(context);
		if (Token == null || "".equals(Token))
			getMacAddress(context);
		if (Token == null || "".equals(Token))
			getPL_TOKEN(context);
	}

	/**
	 * Reads the Android ID into the token.
	 * 
	 * @param context
	 * @return the current token
	 */
	public static String getSecureString(Context context)
	{

		try
		{
			// Sets Token without going through SaveToken, so AppConfig.PSTOKEN keeps its old
			// value.
			Token = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e)
		{
			;
		}
		return Token;
	}

	// Mac
	public static String getMacAddress(Context context)
	{
		try
		{
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			Token = wifi.getConnectionInfo().getMacAddress();
			SaveToken(context, Token);
		} catch (Exception e)
		{
			;
		}
		return Token;
	}

	// ID
	protected static boolean get_androidId(Context context)
	{
		try
		{
			Token = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			SaveToken(context, Token);
		} catch (Exception e)
		{
			// Only a thrown exception gives false; a null ID is still saved and the method returns
			// true.
			return false;
		}
		return true;
	}

	/**
	 * Builds a device UUID from the stored value, the Android ID or the IMEI.
	 */
	protected static boolean get_UUID(Context context)
	{
		try
		{
			synchronized (AndroidUniqueCode.class)
			{
				if (uuid == null)
				{
					final SharedPreferences prefs = context.getSharedPreferences("ipart", 0);
					final String id = prefs.getString(PREFS_DEVICE_ID, null);
					if (id != null)
					{
						// Use the ids previously computed and stored in the
						// prefs file
						uuid = UUID.fromString(id);
					} else
					{
						final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
						// Use the Android ID unless it's broken, in which case
						// fallback on deviceId,
						// unless it's not available, then fallback on a random
						// number which we store
						// to a prefs file
						String temp = "9774d56d682e549c"; // android
														  // ID的bug?
						try
						{
							// A differing Android ID is hashed into a name-based UUID, so one ID
							// always maps to the same UUID; a null ID makes getBytes throw, and
							// the outer catch returns false.
							if (!temp.equals(androidId))
							{
								uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
							} else
							{
								final TelephonyManager tm = (TelephonyManager) context
										.getSystemService(Context.TELEPHONY_SERVICE);
								final String deviceId = tm.getDeviceId();
								// A random UUID stays stable across restarts only because it is
								// written to the preferences below.
								uuid = (deviceId != null ? UUID.nameUUIDFromBytes(deviceId.getBytes("utf8"))
										: UUID.randomUUID());
							}
						} catch (UnsupportedEncodingException e)
						{
							throw new RuntimeException(e);
						}
						// Write the value out to the prefs file
						prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
					}
					Token = uuid.toString();
					SaveToken(context, uuid.toString());
				}

			}
		} catch (Exception e)
		{
			return false;
		}
		return true;
	}

	public static String getDeviceUuid(Context context)
	{
		// Only null triggers computation; an empty Token is returned as is.
		if (Token == null)
			Create_Code(context);
		return Token;
	}

	public static void SaveToken(Context context, String temp_token)
	{
		AppConfig.PSTOKEN = temp_token;
		Token = temp_token;

	}

	public static String getPL_TOKEN(Context context)
	{
		// Without a context nothing is stored, so each such call builds a fresh value and sets
		// only AppConfig.PSTOKEN.
		if (context == null)
		{
			AppConfig.PSTOKEN = RareFunction.encrypt(android.os.Build.MODEL + String.valueOf(Math.random())
					+ (new Date()).getTime());
			return AppConfig.PSTOKEN;
		}
		String temp_result;
		try
		{
			SharedPreferences prefs = context.getSharedPreferences("ipart", 0);
			temp_result = prefs.getString("pltoken", null);

			// On first use, the device model, a random number and the current time in milliseconds
			// go through RareFunction.encrypt; storing the result lets later runs reuse it.
			if (temp_result == null)
			{
				temp_result = RareFunction.encrypt(android.os.Build.MODEL + String.valueOf(Math.random())
						+ (new Date()).getTime());

				prefs.edit().putString("pltoken", temp_result).commit();
				SaveToken(context, temp_result);
			} else
			{
				AppConfig.PSTOKEN = temp_result;
				Token = temp_result;

			}
			return temp_result;

		} catch (Exception e)
		{
			return null;
		}

	}

}
