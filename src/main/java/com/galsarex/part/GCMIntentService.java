/*
 * Turns push messages delivered through Google Cloud Messaging into actions: it starts billing
 * helpers, posts report or callback requests, or shows system notifications. onHandleIntent keeps
 * only real data messages and hands them to handleMessage, which branches on the hash of the
 * GCM_code extra. One branch forwards the extras to sendNotification2osV2, which parses the "ps"
 * JSON into a GCM_BOX and may load the sender's Profile through getProfile (local database first,
 * then an HTTP fetch) before it posts the notification. The static notify_count is shared by every
 * instance and keeps notification ids and request codes apart.
 */
package com.galsarex.part;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.galsarex.bill.BillChecker;
import com.galsarex.bill.BillDeleteHelper;
import com.galsarex.bill.BillGetHelper;
import com.galsarex.config.AppConfig;
import com.galsarex.config.UserConfig;
import com.galsarex.db.iPartDB;
import com.galsarex.function.CommonFunction;
import com.galsarex.function.MediaFunction;
import com.galsarex.function.RareFunction;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.moudle.IpartHttp;
import com.galsarex.notify_work.GcmActionRecevier;
import com.galsarex.obj_class.GCM_BOX;
import com.galsarex.obj_class.IpartHttpResult;
import com.galsarex.obj_class.Profile;
import com.galsarex.obj_gson.ProfileInfoV2;
import com.galsarex.record.Error_log;
import com.galsarex.ui.Translucent;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import galsarex.com.eddate.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each incoming intent is handled on the IntentService worker thread, one at a time, so the
 * instance fields below are never written by two messages at once.
 */
public class GCMIntentService extends IntentService {
	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	/**
	 * Reused by the two plain-notification branches of handleMessage; sendNotification2osV2 builds
	 * its own local builder instead.
	 */
	NotificationCompat.Builder builder;
	/**
	 * Assigned at the start of every onHandleIntent call; getProfile and sendNotification2osV2
	 * read it, so they depend on onHandleIntent having run first.
	 */
	Context self = null;
	/**
	 * Static so it keeps counting across service instances; each id or request code built from
	 * epoch seconds adds it and then increments it, so two notifications in the same second still
	 * differ.
	 */
	static int notify_count = 0;

	public GCMIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Must be set before handleMessage runs, because the billing helpers and
		// sendNotification2osV2 receive self.
		self = this;
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(self);
		String messageType = gcm.getMessageType(intent);
		// Send-error and deleted-message notices are only logged; only the regular message type
		// reaches handleMessage.
		if (!extras.isEmpty()) {
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				RareFunction.debug("GCMIntentService onHandleIntent ERROR", 3);
				RareFunction.debug("Send error: " + extras.toString(), 3);
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				RareFunction.debug("GCMIntentService onHandleIntent DELETED", 3);
				RareFunction.debug("Deleted messages on server: " + extras.toString(), 3);
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				RareFunction.debug("GCMIntentService onHandleIntent MSG", 3);
				RareFunction.debug("MSG:" + extras.toString(), 3);
				handleMessage(intent);
			}
		} else {
			RareFunction.debug("GCMIntentService onHandleIntent isEmpty", 3);
		}
		// Releases the wake lock that the wakeful receiver took for this intent; it runs on every
		// path, including empty extras, so the device is not kept awake.
		GCMBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * Reads the shared extras first (GCM_code, expired, action), runs the branch chosen by the
	 * code, then posts a log callback whenever the payload carries a "callback" key, whichever
	 * branch ran.
	 */
	public void handleMessage(Intent intent) {
		RareFunction.debug("AiOut", "GET GCM", 4);
		String GCM_code = null;
		String title = "";
		String expired = null;
		int action = -1;
		long unix_time = (long) (System.currentTimeMillis() / 1000);

		Bundle extras = intent.getExtras();
		if (extras != null) {
			GCM_code = extras.getString("GCM_code");
			// A missing or empty code falls back to "Notification", so a bare payload still gets
			// dispatched.
			if (GCM_code == null || "".equals(GCM_code)) {
				GCM_code = "Notification";
			}

			try {
				// The expired value may come as a numeric string or as an int; parseInt only
				// checks the string form. If that throws, getInt is tried, and for a key holding a
				// non-integer Bundle returns 0, so "abc" ends up as "0".
				if (extras.containsKey("expired")) {
					expired = extras.getString("expired");
					Integer.parseInt(expired);
				}
			} catch (Exception e) {
				try {
					if (extras.containsKey("expired")) {
						expired = String.valueOf(extras.getInt("expired"));
					}
				} catch (Exception ee) {
				}
			}

			try {
				// A missing action makes parseInt(null) throw, which leaves action at -1.
				action = Integer.parseInt(extras.getString("action"));
			} catch (Exception e) {
				RareFunction.debug("GCM", "Action not num");
			}
		}

		RareFunction.debug("GCM", "GCM_code.hashCode(): " + GCM_code.hashCode());

		// GCM_code is dispatched by its hash value
		switch (GCM_code.hashCode()) {
		// Does nothing here; only the callback step after the switch can still run.
		case -2013462102: {
			break;
		}

		case -567889382:{
			new BillChecker(self).start();
			break;
		}

		case -398632231: {
			// Without an IAP_Token extra this branch does nothing.
			if (extras.containsKey("IAP_Token")) {
				BillDeleteHelper billDeleteHelper = new BillDeleteHelper(self, extras.getString("IAP_Token"));
				billDeleteHelper.start();
			}
			break;
		}

		case 813234508: {
			BillGetHelper bgh = new BillGetHelper(self);
			bgh.start();
			break;
		}

		case 76133632: {

			try {
				// The report is only sent when the payload's ipart_uno equals the logged-in user's
				// UNO; a missing or non-numeric value throws and is logged instead.
				if (Integer.parseInt(extras.getString("ipart_uno")) == UserConfig.getInstance().UNO) {
					HttpLoader pingReport = new HttpLoader("https://ping.example/ping2-report?", null, 1);
					pingReport.set_paraData("callback", extras.getString("callback"));
					pingReport.setPost().start();
				}

			} catch (Exception e) {
				Error_log.ipart_ErrProcess(e);
			}
			break;
		}

		// Shows a plain text notification with no tap action, under the "iPart" tag.
		case 82295: {
			String E_MSG = ""; // 簡短描述
			String E_TIP = ""; // 完整描述
			try {
				try {
					// Each of title, message and big_message is URL-decoded; if any key is
					// missing, decode throws a NullPointerException, the outer catch swallows it
					// and no notification is shown.
					title = URLDecoder.decode(extras.getString("title"), "UTF-8");
					E_MSG = URLDecoder.decode(extras.getString("message"), "UTF-8");
					E_TIP = URLDecoder.decode(extras.getString("big_message"), "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}

				// The bundled icon is scaled to the platform's large-icon size so it is not
				// cropped or stretched by the system.
				int large_width = getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
				int large_height = getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);

				BitmapDrawable src = ((BitmapDrawable) getResources().getDrawable(R.drawable.icon72x72));
				Bitmap largeIcon = Bitmap.createScaledBitmap(src.getBitmap(), large_width, large_height, false);

				builder = new NotificationCompat.Builder(this);
				builder.setSmallIcon(R.drawable.ezd);
				builder.setLargeIcon(largeIcon);
				builder.setStyle(new NotificationCompat.BigTextStyle().bigText(E_TIP));
				builder.setContentText(E_MSG);
				builder.setContentTitle(title);
				builder.setTicker(title);
				builder.setWhen(System.currentTimeMillis() + 100);

				mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				// Example: with epoch seconds at 500 and notify_count at 3, the id is 503 and the
				// counter moves to 4, so the next notification in that second gets 504.
				int id = (int) (System.currentTimeMillis() / 1000) + notify_count++;
				mNotificationManager.notify("iPart", id, builder.build());
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}

		// Same as the plain notification, plus a tap action that opens the decoded "url" extra
		// with ACTION_VIEW.
		case 1925345846: {
			String E_MSG = ""; // 簡短描述
			String E_TIP = ""; // 完整描述
			String url = "";
			try {

				try {
					title = URLDecoder.decode(extras.getString("title"), "UTF-8");
					E_MSG = URLDecoder.decode(extras.getString("message"), "UTF-8");
					E_TIP = URLDecoder.decode(extras.getString("big_message"), "UTF-8");
					url = URLDecoder.decode(extras.getString("url"), "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}

				int large_width = getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
				int large_height = getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);

				BitmapDrawable src = ((BitmapDrawable) getResources().getDrawable(R.drawable.icon72x72));
				Bitmap largeIcon = Bitmap.createScaledBitmap(src.getBitmap(), large_width, large_height, false);

				builder = new NotificationCompat.Builder(this);
				builder.setSmallIcon(R.drawable.ezd);
				builder.setLargeIcon(largeIcon);
				builder.setStyle(new NotificationCompat.BigTextStyle().bigText(E_TIP));
				builder.setContentText(E_MSG);
				builder.setContentTitle(title);
				builder.setTicker(title);
				builder.setWhen(System.currentTimeMillis() + 100);

				// Request code is epoch seconds; FLAG_CANCEL_CURRENT drops any earlier pending
				// intent with the same code, so a second push in the same second replaces the
				// first one's target.
				PendingIntent contentIntent = PendingIntent.getActivity(this, (int) (System.currentTimeMillis() / 1000), new Intent(Intent.ACTION_VIEW, Uri.parse(url)), PendingIntent.FLAG_CANCEL_CURRENT);
				builder.setContentIntent(contentIntent);

				mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				int id = (int) (System.currentTimeMillis() / 1000) + notify_count++;
				mNotificationManager.notify("iPart", id, builder.build());
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}

		case 2455922: {
			try {
				HttpLoader pushcby;
				// Posts the push receipt back to the app's own host; replies come to the handler
				// field, which only logs them.
				pushcby = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/error_report/PushCallBack.php?", handler, 1, -1);
				long locatime = System.currentTimeMillis();
				double doubletime = locatime;
				// Whole seconds since the epoch; the same value is signed in the md5 and sent as
				// "t".
				int type_time = (int) (doubletime / 1000.0);
				// A logged-in user signs with the stored UNO; otherwise the payload's ipart_uno is
				// used. Either way the md5 covers the uno, a fixed salt string and the seconds
				// value.
				if (UserConfig.getInstance().UNO != 0) {
					pushcby.set_paraData("uno", UserConfig.getInstance().UNO);
					pushcby.set_paraData("md5", RareFunction.getMD5("" + UserConfig.getInstance().UNO + "PUSH_CALLBACK_SALT" + type_time));
				} else {
					pushcby.set_paraData("uno", extras.getString("ipart_uno"));
					pushcby.set_paraData("md5", RareFunction.getMD5(extras.getString("ipart_uno") + "PUSH_CALLBACK_SALT" + type_time));
				}
				pushcby.set_paraData("ipart_push_random", extras.getString("ipart_push_random"));
				pushcby.set_paraData("t", "" + type_time);
				pushcby.setPost().start();

			} catch (Exception e) {
				Error_log.ipart_ErrProcess(e, "GCM ERROR");
			}
			break;
		}

		case 759553291: {

			RareFunction.debug("GCM", "Notification");

			// Before Android M the notification is skipped while the app is in the foreground;
			// from M on it is always posted.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && RareFunction.isAppInTopView(self)) {
				break;
			}

			if (UserConfig.getInstance().act > -1) {
				// A stored act overrides the payload's action and is put in as an int, which is
				// why sendNotification2osV2 reads it through String.valueOf.
				extras.putInt("action", UserConfig.getInstance().act);
			}

			Intent nextIntent = new Intent(self, LandingActivity.class);
			// All incoming extras are copied onto the LandingActivity intent, so
			// sendNotification2osV2 reads the same payload keys.
			nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			nextIntent.putExtras(extras);
			sendNotification2osV2(self, nextIntent);
			break;
		}

		default: {
			RareFunction.debug("GCM", "UNKNOW TYPE", 3);
			break;
		}
		}

		// Runs after every branch, including the default one, whenever the payload has a callback.
		if (extras.containsKey("callback")) {
			JSONObject cb = new JSONObject();
			try {
				cb.put("vn", AppConfig.VerNum);
				cb.put("mn", "gp");
				cb.put("callback", extras.getString("callback"));
			} catch (JSONException ex) {
				// If building the JSON fails, the exception message is stored under "callback" so
				// the log post still goes out.
				try {
					cb.put("callback", ex.getMessage());
				} catch (JSONException e) {

				}
			}

			HttpLoader callback = new HttpLoader("https://logs.example/mcdn/log?", null, 1);
			callback.set_paraData("name", "GCMLOG");
			callback.set_paraData("data", cb.toString());
			callback.setPost().start();

			RareFunction.debug("GCM", "Send Callback");
		}

	}

	/**
	 * Returns without notifying unless both iparttitle and ipartmsg are present. It then fills a
	 * GCM_BOX from the payload, picks the large icon, sets the intent action by message type and
	 * posts under the box's notify_id.
	 */
	@SuppressWarnings("deprecation")
	public void sendNotification2osV2(Context context, Intent intent) {
		// Sets the shared cache directories from this context before any photo is loaded below.
		AppConfig.CACHE_DIR = context.getFilesDir();
		AppConfig.OLD_CACHE_DIR = context.getCacheDir();
		RareFunction.debug("GCM", "sendNotification2osV2");
		int i_action = 1;
		GCM_BOX notifyBox = new GCM_BOX();

		Bundle extras = intent.getExtras();
		if (extras != null) {
			if (extras.containsKey("iparttitle") && extras.containsKey("ipartmsg")) {
				notifyBox.title = extras.getString("iparttitle");
				notifyBox.msg = extras.getString("ipartmsg");
			} else {
				return;
			}

			if (extras.containsKey("ps")) {
				try {
					// Reads the compact "ps" keys: n is the message type, d the key, o the target
					// number, i the image, plus relation, messages and rno. A failure stops the
					// remaining keys, but fields already set are kept.
					JSONObject json = new JSONObject(extras.getString("ps"));
					if (!json.isNull("n")) {
						RareFunction.debug("json.getString(\"n\")=" + json.getString("n"), 3);
						notifyBox.msgType = json.getString("n");
					} else {
						RareFunction.debug("json.getString(\"n\")= null", 2);
					}
					if (!json.isNull("d")) {
						notifyBox.key = json.getString("d");
					}
					if (!json.isNull("o")) {
						notifyBox.tno = json.getString("o");

						/******** MOOD *********/
						if ("MOOD".equals(notifyBox.msgType) || "WALL".equals(notifyBox.msgType)) {
							// For MOOD and WALL the target comes from "p" instead; if "p" is
							// absent this throws and the rest of "ps" is skipped.
							notifyBox.tno = json.getString("p");
						}
						RareFunction.debug("get O:" + notifyBox.tno, 2);
					}

					if (!json.isNull("i")) {
						notifyBox.img = json.getString("i");
					}
					if (!json.isNull("relation")) {
						if ("1".equals(json.getString("relation"))) {
							notifyBox.isRelation = true;
						} else {
							notifyBox.isRelation = false;
						}
					}
					if (!json.isNull("messages")) {
						notifyBox.umsg = json.getString("messages");
                        // A message containing the send-icon marker is shown as a localized string
                        // instead of the raw text.
                        if (notifyBox.umsg.indexOf("[send icon]") > -1) {
                            notifyBox.umsg = getString(R.string.ezdating_string00000225);
                        }
					} else {
						notifyBox.umsg = notifyBox.msg;
					}
					if (!json.isNull("rno")) {
						notifyBox.rno = json.getString("rno");
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {
				RareFunction.debug("No PS", 2);
			}

			if (extras.containsKey("img")) {
				// A top-level img extra overrides the image taken from "ps".
				notifyBox.img = extras.getString("img");
			}

			try {
				// Defaults to 1 (lights only) when "action" is absent or not numeric. It is the
				// payload's string, or the stored act put in as an int by handleMessage.
				i_action = Integer.parseInt(String.valueOf(extras.get("action")));
			} catch (Exception e) {
				i_action = 1;
				RareFunction.debug("GCM", "Action not num");
			}
		}

		Profile prof = null;
		UserConfig.getInstance().Load(self);
		int inrno = 0;
		try {
			// A missing or non-numeric rno leaves 0, which counts as addressed to anyone.
			inrno = Integer.parseInt(notifyBox.rno);
		} catch (Exception e) {

		}

		try {
			// The notification is dropped only when both a logged-in UNO and a non-zero rno exist
			// and differ; for UNO 10 and rno 12 nothing shows, for rno 0 it shows.
			if (UserConfig.getInstance().UNO != 0 && inrno != 0 && UserConfig.getInstance().UNO != inrno) {
				RareFunction.debug("rno not me", 3);
			} else {

				// The profile is looked up for any target except a null one or the fixed value
				// "1000001".
				if ((notifyBox.tno != null) && !"1000001".equals(notifyBox.tno)) {
					prof = getProfile(Integer.parseInt(notifyBox.tno));
				}

				RareFunction.debug("notifyBox.img: " + notifyBox.img, 2);

				NotificationCompat.Builder builder = new NotificationCompat.Builder(self.getApplicationContext());

				Bitmap bitmap = null;
				// The profile's photo is used only when the payload gave no image.
				if (prof != null && (notifyBox.img == null || "".equals(notifyBox.img))) {
					notifyBox.img = prof.img;
					RareFunction.debug("profile.img: " + notifyBox.img, 3);
				}
				RareFunction.debug("notifyBox.img: " + notifyBox.img, 3);

				NotificationManager mNotificationManager = null;

				if ((notifyBox.img != null) && !"".equals(notifyBox.img)) {
					try {
						// Relation senders get the plain cut photo; others get a blurred version.
						// Any failure falls back to the bundled icon.
						if (notifyBox.isRelation) {
							bitmap = RareFunction.getRectBitmap(MediaFunction.getBmp(notifyBox.img));
						} else {
							bitmap = MediaFunction.fastblur(RareFunction.getRectBitmap(MediaFunction.getBmp(notifyBox.img)));
						}
						// getBmp gives null for a photo it cannot load: that falls back too.
						if (bitmap == null)
							throw new IllegalStateException("no photo");
					} catch (Exception bitmapE) {
						BitmapDrawable src = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.icon72x72));
						bitmap = src.getBitmap();
					}
				} else {
					BitmapDrawable src = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.icon72x72));
					bitmap = src.getBitmap();
				}

				// MOOD and WALL on API 15 and up, with a profile photo known, get a big-picture
				// style; the size segments are stripped from the photo path before loading.
				if (("MOOD".equals(notifyBox.msgType) || "WALL".equals(notifyBox.msgType)) && Build.VERSION.SDK_INT >= 15) {
					if (prof != null && prof.mutterPhoto != null) {
						intent.setAction("MOOD");
						Bitmap mBitmap = MediaFunction.getBmp(prof.mutterPhoto.replace("/-150-", "").replace("/-150c-", ""));

						RareFunction.debug("mutterPhoto:" + prof.mutterPhoto.replace("/-150c-", "").replace("/-150-", ""),
								3);

						NotificationCompat.BigPictureStyle style;
						if (null != mBitmap) {
							style = new NotificationCompat.BigPictureStyle(builder);
							style.bigPicture(mBitmap);
							style.setBigContentTitle(notifyBox.title);
							style.setSummaryText(notifyBox.msg);
							builder.setStyle(style);
						}

						Intent moodIntent = new Intent(self,GcmActionRecevier.class);
						moodIntent.putExtra("box", notifyBox);
						moodIntent.setAction(notifyBox.msgType);
						// Fixed request code with FLAG_UPDATE_CURRENT, so each MOOD or WALL push
						// updates the same pending broadcast's extras.
						PendingIntent pIntent = PendingIntent.getBroadcast(self,12345, moodIntent, PendingIntent.FLAG_UPDATE_CURRENT) ;
						builder.setContentIntent(pIntent);

						notifyBox.notify_id = 1;
					}
				} else if ("CHAT".equals(notifyBox.msgType) && Build.VERSION.SDK_INT >= 15) {
					intent.setAction("CHAT");
				} else if ("MEET".equals(notifyBox.msgType) && Build.VERSION.SDK_INT >= 15) {
					intent.setAction("MEET");
				} else {
					// Any other type, or CHAT and MEET below API 15, uses the raw message type as
					// the action, which may be null.
					intent.setAction(notifyBox.msgType);
				}

				{ // comm
					intent.putExtra("box", notifyBox);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

					// The request code is the epoch seconds plus a rising counter, so every
					// pending intent stays separate.
					PendingIntent contentIntent = PendingIntent.getActivity(this, (int) (System.currentTimeMillis() / 1000) + notify_count++, intent, 0);
					builder.setContentIntent(contentIntent);

					if (notifyBox.isRelation) {
						try {
							// When prof is null this throws, and the catch falls back to the
							// payload title and message.
							if (prof.nickname != null && !"".equals(prof.nickname)) {
								builder.setContentTitle(prof.nickname);
							} else {
								builder.setContentTitle(notifyBox.title);
							}
							builder.setContentText(notifyBox.umsg);
							builder.setTicker(notifyBox.msg);
						} catch (Exception e) {
							builder.setContentTitle(notifyBox.title);
							builder.setContentText(notifyBox.msg);
							builder.setTicker(notifyBox.msg);
						}
					}

					int large_width = getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
					int large_height = getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);

					// Uses the photo or icon picked above, scaled to the system large-icon size.
					Bitmap largeIcon = Bitmap.createScaledBitmap(bitmap, large_width, large_height, false);

					// A relation sender keeps the title and text set above.
					if (!notifyBox.isRelation) {
						builder.setContentTitle(notifyBox.title);
						builder.setContentText(notifyBox.msg);
						builder.setTicker(notifyBox.msg);
					}
					builder.setLargeIcon(largeIcon);
					builder.setWhen(System.currentTimeMillis() + 100);
					builder.setAutoCancel(true);
					builder.setSmallIcon(R.drawable.ezd);
					// i_action is a bit mask: 1 adds red lights (1000 ms on, 300 ms off), 2 the
					// default sound, 4 vibration. For example 6 gives sound and vibration without
					// lights, and 7 gives all three.
					if ((i_action & 1) > 0) {
						builder.setLights(Color.RED, 1000, 300);
					}

					if ((i_action & 2) > 0) {
						Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
						builder.setSound(defaultSoundUri);
					}

					if ((i_action & 4) > 0) {
						long[] pattern = { 100, 500, 100, 500 };
						builder.setVibrate(pattern);
					}

					mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					Notification notification = builder.build();
					// Cancelling first under the same tag and id makes a new push replace the
					// previous notification that shares its notify_id.
					mNotificationManager.cancel("iPart", notifyBox.notify_id);
					mNotificationManager.notify("iPart", notifyBox.notify_id, notification);
				}
			}
		} catch (Exception e) {
			Error_log.ipart_ErrProcess(e);
		}

	}

	/**
	 * Relaunches the given intent as a launcher entry in a new task; the NEW_TASK flag is needed
	 * because a service context has no activity task.
	 */
	public void show_TranslucentBox(Context context, Intent intent) {
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * get profile data
	 */
	@SuppressWarnings("deprecation")
	Profile getProfile(int uno) {

		Profile prof = null;

		iPartDB db = null;
		try {
			db = new iPartDB(self);
			prof = new Profile(uno);
			prof.Load(db);

			if (!prof.isDataPerfect()) {
				IpartHttp http = new IpartHttp();
				if (HttpLoader.m_cookieStore == null) {
					RareFunction.debug("COOKIE NULL", 4);
				} else {
					http.setCookie(HttpLoader.m_cookieStore);
					IpartHttpResult sr = http.doGet(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN_MOBILEAPI + "/gt3/user?fno=" + uno);

					// Only 200 and 201 replace the local profile; any other status keeps the
					// partly loaded one.
					if (sr.getState_code() == 200 || sr.getState_code() == 201) {

						Gson gsonObject = new Gson();

						ProfileInfoV2 info = gsonObject.fromJson(sr.getResult_str(), new TypeToken<ProfileInfoV2>() {
						}.getType());

						prof = CommonFunction.parseProfile(self, info);
					}
				}
			}
			prof.LoadPhoto(db);
			db.close();
			// Nulling db after close keeps the finally block from closing it a second time.
			db = null;
		} catch (Exception e1) {
			Error_log.ipart_ErrProcess(e1);
		} finally {
			if (db != null) {
				db.close();
			}
		}

		return prof;
	}

	/**
	 * Opens the Translucent activity in a new task and passes the push extras on to it.
	 */
	public void show_TranslucentBox(final Context context, Bundle extras) {
		Intent intent = new Intent(context, Translucent.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtras(extras);
		context.startActivity(intent);
	}

	/**
	 * Applies the same action bits to a legacy Notification, but only when bit 1 is set: with bit
	 * 1 clear nothing is changed and it returns false, so action 6 returns false. The flags field
	 * is overwritten, not combined.
	 */
	public boolean setNotificationState(Notification notification, int action) {
		if ((action & 1) > 0) {

			notification.ledARGB = 0xFFFF0000; // 亮红
			notification.ledOnMS = 1000;
			notification.ledOffMS = 300;

			notification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
			if ((action & 2) > 0) {
				notification.defaults |= Notification.DEFAULT_SOUND;
			}

			if ((action & 4) > 0) {
				notification.defaults |= Notification.DEFAULT_VIBRATE;
			}

			return true;
		}

		return false;
	}

	/**
	 * Receives the push-callback request's reply and logs its "result" string when present.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			String str = bundle.getString("result");
			if (null != str) {
				RareFunction.debug("GCM", str, 1);
			}
		}
	};
}
