/*
 * Routes a tapped notification to a screen. onCreate branches on the intent action: MSG and CHAT
 * cancel the notification and open Notify_Dialog, and MOOD opens MainActivity. Two further actions
 * post a check request to the server when a login cookie set is present, and otherwise open
 * MainActivity. The handler receives server replies and either opens Notify_Dialog or passes the
 * reply to CommonFunction.OpenRelationCheck. Results with request code 117 come back through
 * onActivityResult, which may call the server again. notifyBox is read in onCreate and used by
 * every later step.
 */
package com.galsarex.notify_work;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.galsarex.config.AppConfig;
import com.galsarex.config.UserConfig;
import com.galsarex.db.iPartDB;
import com.galsarex.function.CommonFunction;
import com.galsarex.function.MediaFunction;
import com.galsarex.function.RareFunction;
import com.galsarex.function.StringParser;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.obj_class.GCM_BOX;
import com.galsarex.obj_class.Profile;
import com.galsarex.part.IpartActivity;
import com.galsarex.part.MainActivity;
import com.galsarex.record.Error_log;

import galsarex.com.eddate.R;

import org.json.JSONObject;

//推播點擊後的流程判斷
public class Notify_Checker extends IpartActivity
{

	/**
	 * Must be set from the "box" extra before any request starts, because every handler case and
	 * Refrsh_NotifyBar reads its tno and notify_id.
	 */
	GCM_BOX notifyBox;
	/**
	 * The handler is created on the main thread, so replies are handled there. Case 22 answers the
	 * check request from onCreate, 551 answers the relationship request from onActivityResult, and
	 * -9, the extra code given to the check request, only closes the screen.
	 */
	Handler handler = new Handler()
	{
		public void handleMessage(android.os.Message msg)
		{
			switch (msg.what)
			{
				case 22:
				{
					try
					{
						JSONObject jobj = new JSONObject(msg.getData().getString("result"));
						// The reply's "s" field chooses the path: -1 opens the message dialog at
						// once, and any other value is passed with the whole reply bundle to
						// OpenRelationCheck.
						int nums = jobj.getInt("s");
						if (nums == -1)
						{
							Error_log.SaveToEventDB("NOTIFY_OPEN", "SUCCESS", "already open", msg.getData().getString("result"));
							Refrsh_NotifyBar(notifyBox.tno); // 重新更新該筆信件的icon
							NotificationManager notificationManager = (NotificationManager) self.getSystemService(Context.NOTIFICATION_SERVICE);
							notificationManager.cancel("iPart", notifyBox.notify_id);// 消掉此通知
							Intent intent = new Intent(self,Notify_Dialog.class);
							intent.setAction("MSG");
							intent.putExtra("box", notifyBox);
							startActivity(intent);
							finish();
						} else
						{
							CommonFunction.OpenRelationCheck(self, msg.getData().getString("result"), msg.getData(), "推播");
						}
					} catch (Exception e)
					{
						// A missing reply, non-JSON text, or a reply without an integer "s" lands
						// here and closes the screen.
						Error_log.ipart_ErrProcess(e, msg.getData().getString("result"));
						finish();
					}
					break;
				}
				case 551:
				{
					try
					{
						JSONObject jobj = new JSONObject(msg.getData().getString("result"));
						int nums = jobj.getInt("s");
						// Only s == 1 counts as success here. Any other value shows a failure
						// toast without calling finish.
						if (nums == 1)
						{
							Error_log.SaveToEventDB("NOTIFY_OPEN", "SUCCESS", "ok", msg.getData().getString("result"));
							Refrsh_NotifyBar(notifyBox.tno); // 重新更新該筆信件的icon
							NotificationManager notificationManager = (NotificationManager) self.getSystemService(Context.NOTIFICATION_SERVICE);
							notificationManager.cancel("iPart", notifyBox.notify_id);// 消掉此通知

							Intent intent = new Intent(self,Notify_Dialog.class);
							intent.setAction("MSG");
							intent.putExtra("box", notifyBox);
							startActivity(intent);
							finish();
						} else
						{
							Error_log.SaveToEventDB("NOTIFY_OPEN", "SUCCESS", "not ok", msg.getData().getString("result"));
							Toast.makeText(self, self.getString(R.string.ezdating_string00000236), Toast.LENGTH_LONG).show();
						}
					} catch (Exception e)
					{
						Error_log.ipart_ErrProcess(e, msg);
						finish();
					}
					break;
				}
				case -9:
				{
					finish();
					break;
				}
				case -551:
				{
					Error_log.SaveToEventDB("NOTIFY_OPEN", "FAIL", "may be timeout", "");
					Toast.makeText(self, self.getString(R.string.ezdating_string00000236), Toast.LENGTH_LONG).show();
					finish();
					break;
				}
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		notifyBox = (GCM_BOX) getIntent().getSerializableExtra("box");
		// Stores the files and cache directories in shared static config before any loader in the
		// branches below runs.
		AppConfig.CACHE_DIR = getFilesDir();
		AppConfig.OLD_CACHE_DIR = getCacheDir();

		// 依 action 字串的 hashCode 分流
		switch (getIntent().getAction().hashCode())
		{
			// Any action whose hash matches no case ends here with no screen opened. Because
			// dispatch uses only hashCode, another string with the same hash would take that
			// hash's branch.
			default:
			{
				RareFunction.debug("finish1", 3);
				finish();
				break;
			}
			case 69073217:
			{
				Error_log.SaveTrack("推撥點擊-聊天");

				// Login is judged only by the shared cookie store holding more than two cookies.
				if (HttpLoader.m_cookieStore != null && HttpLoader.m_cookieStore.getCookies().size() > 2) // 已有登入
				{
					new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/user/app_pay_ipoint_checkV2.php?", handler, 22, -9).set_paraData("sid", notifyBox.tno)
							.set_paraData("t", "chat").set_appendData("type", "CHAT").setPost().start();
				} else
				// 未登入直接進入
				{
					Intent intent = new Intent(this, MainActivity.class);
					intent.setAction("CHAT");
					intent.putExtra("box", notifyBox);
					startActivity(intent);
					finish();
				}
				break;
			}
			case -1738559862:
			{
				Error_log.SaveTrack("推撥點擊-留言");
				// Unlike the branch above, this branch calls UserConfig's Load before the cookie
				// check.
				UserConfig.getInstance().Load(self);
				if (HttpLoader.m_cookieStore != null && HttpLoader.m_cookieStore.getCookies().size() > 2) // 已有登入
				{
					new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/api/apps/user/app_pay_ipoint_checkV2.php?", handler, 22, -9)
							.set_paraData("sid", notifyBox.tno).set_paraData("t", "vip").set_appendData("type", "MSG").setPost().start();
				} else
				// 未登入直接進入
				{
					Intent intent = new Intent(this, MainActivity.class);
					intent.setAction("MSG");
					intent.putExtra("box", notifyBox);
					startActivity(intent);
					finish();
				}
				break;
			}
			case 76641: // "MSG"
			{
				Error_log.SaveTrack("推撥點擊-留言");
				NotificationManager notificationManager = (NotificationManager) self.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel("iPart", notifyBox.notify_id);// 消掉此通知

				Intent intent = new Intent(self, Notify_Dialog.class);
				intent.putExtra("box", notifyBox);
				intent.setAction("MSG");
				startActivity(intent);
				finish();
				break;
			}
			case 2067288: // "CHAT"
			{
				Error_log.SaveTrack("推撥點擊-聊天");
				NotificationManager notificationManager = (NotificationManager) self.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel("iPart", notifyBox.notify_id);// 消掉此通知

				Intent intent = new Intent(self, Notify_Dialog.class);
				intent.putExtra("box", notifyBox);
				intent.setAction("CHAT");
				startActivity(intent);
				finish();
				break;
			}
			case 2372343: // "MOOD"
			{
				Error_log.SaveTrack("推撥點擊-心情貼");

				// MOOD leaves the notification in place and hands the box to MainActivity.
				Intent intent = new Intent(this, MainActivity.class);
				intent.setAction("MOOD");
				intent.putExtra("box", notifyBox);
				startActivity(intent);
				finish();
				break;
			}
		}
	}

	// 畫面返回後，依 type 處理開啟關係的結果
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only request code 117 is handled. Every such result reaches finish() at the end, even
		// when a relationship request has just started, so that request's reply is handled by a
		// finishing activity.
		if (requestCode == 117)
		{
			switch (resultCode)
			{
				// For MSG, a GET with t=1 goes to the relationship endpoint and its reply goes to
				// case 551. For CHAT, the notification is refreshed and cancelled, and the chat
				// dialog opens from a new thread.
				case 5550:
				case 5552:
				{
					if ("MSG".equals(data.getExtras().getString("type"))) // 留言進入
					{
						new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/guestbook/api_relationship_open.php?", handler, 551).set_paraData("tu", notifyBox.tno)
								.set_paraData("t", 1).set_paraData("m", "1").set_appendData("type", "MSG").setGet().start();
					} else if ("CHAT".equals(data.getExtras().getString("type"))) // 聊天室 進入
					{
						new Thread()
						{
							public void run()
							{
								Refrsh_NotifyBar(notifyBox.tno); // 重新更新該筆信件的icon
								NotificationManager notificationManager = (NotificationManager) self.getSystemService(Context.NOTIFICATION_SERVICE);
								notificationManager.cancel("iPart", notifyBox.notify_id);// 消掉此通知
								Intent intent = new Intent(self,Notify_Dialog.class);
								intent.setAction("CHAT");
								intent.putExtra("box", notifyBox);
								startActivity(intent);
								finish();
							};
						}.start();
					}
					break;
				}
				// Sends the same request with t=2 and reply code 21, which has no handler case.
				// The CHAT path does nothing here.
				case 5551:
				{
					if ("MSG".equals(data.getExtras().getString("type"))) // 留言進入
					{
						new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/guestbook/api_relationship_open.php?", handler, 21).set_paraData("tu", notifyBox.tno)
								.set_paraData("t", 2).set_paraData("m", "1").set_appendData("type", "MSG").setGet().start();
					} else if ("CHAT".equals(data.getExtras().getString("type")))
					{
						;
					}
				}
			}
			finish();
		}
	}

	/**
	 * Rebuilds the notification for sender uno from the local profile, and uno must parse as an
	 * int. If loading or cropping the photo throws, the app icon is used instead. A tap or the
	 * action button broadcasts MSG to GcmActionRecevier, which leads back to this activity's MSG
	 * branch and then to Notify_Dialog.
	 */
	void Refrsh_NotifyBar(String uno)
	{
		Bitmap mphoto;
		PendingIntent appIntent2;
		iPartDB mDB = new iPartDB(self);
		Profile myProfile = new Profile(Integer.parseInt(uno));
		myProfile.Load(mDB);
		mDB.close();

		final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(self.getApplicationContext());
		try
		{
			mphoto = MediaFunction.getBmp(myProfile.img);
			mphoto = RareFunction.getRectBitmap(mphoto);
		} catch (Exception ex)
		{
			mphoto = ((BitmapDrawable) self.getResources().getDrawable(R.drawable.icon72x72)).getBitmap();
		}
		Intent myIntent = new Intent(this, GcmActionRecevier.class);
		myIntent.putExtra("box", notifyBox);
		myIntent.setAction("MSG");
		// The request code 12345 is fixed, and FLAG_UPDATE_CURRENT replaces the extras of a
		// matching pending intent, so the newest box replaces any earlier one.
		appIntent2 = PendingIntent.getBroadcast(this, 12345, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.addAction(R.drawable.ipart_24x24_black, getString(R.string.ezdating_string00000180), appIntent2);
		mBuilder.setContentIntent(appIntent2);
		mBuilder.setTicker(StringParser.iPairStrFormat("galsarex_error00000300", String.valueOf(myProfile.age), myProfile.address, myProfile.job));
		mBuilder.setContentTitle(myProfile.nickname);
		mBuilder.setContentText(myProfile.age + " ages");
		mBuilder.setLargeIcon(mphoto);
		mBuilder.setWhen(System.currentTimeMillis() + 100);
		mBuilder.setAutoCancel(true);
		mBuilder.setSmallIcon(R.drawable.ipart_24x24_black);
		mBuilder.setDefaults(Notification.DEFAULT_SOUND);
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// The value 1 sets only the light bit in setNotificationState, so the notification posts
		// with a red blinking light and no vibration.
		int ledSetType = 1; // default 是閃燈不另外加震動或聲音
		Notification notification = mBuilder.build();
		if (setNotificationState(notification, ledSetType))
		{
			notificationManager.cancel("iPart", notifyBox.notify_id);
			notificationManager.notify("iPart", notifyBox.notify_id, notification);
		}
	}

	/**
	 * Returns whether bit 0x01 is set, and reads the sound bit (0x02) and vibration bit (0x04)
	 * only inside that case. For example, 5 gives the light plus vibration, while 4 returns false
	 * and changes nothing.
	 */
	public boolean setNotificationState(Notification builti, int ledSetType)
	{
		if ((ledSetType & 0x01) > 0)
		{
			// 閃爍燈
			builti.ledARGB = Color.RED;
			builti.ledOnMS = 1000;
			builti.ledOffMS = 300;
			// Assigns flags outright, which drops the builder's flags, so auto-cancel is set again
			// here.
			builti.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
			if ((ledSetType & 0x02) > 0)
			{
				// 預設聲音
				builti.defaults |= Notification.DEFAULT_SOUND;
			}
			if ((ledSetType & 0x04) > 0)
			{
				// 震動
				Vibrator vibrator = (Vibrator) self.getSystemService(Context.VIBRATOR_SERVICE);
				// The device vibrates immediately, separate from the notification, and the repeat
				// index -1 plays the pattern once.
				vibrator.vibrate(new long[] { 100L, 500L, 100L, 500L }, -1);
			}
			return true;
		}
		return false;
	}// state:1有閃燈 2有聲音 4有震動
}
