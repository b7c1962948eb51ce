/*
 * Turns each Firebase data message into a system notification that opens MainActivity.
 * onMessageReceived copies the message's data pairs into an Intent's extras, sets the shared
 * AppConfig cache folders and hands the Intent to sendNotification2osV2. That method reads the
 * JSON held in the "ps" extra, updates the launcher badge, picks a large icon (the sender's photo
 * through getProfile, else the app icon) and posts the notification. getProfile reads the profile
 * from the local database and, when the data is incomplete and HttpLoader holds a cookie store,
 * fetches it from the mobile API. The static AppConfig.chatingUno decides whether a chat push is
 * shown at all.
 */
package com.ed.mvc.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;

import com.galsarex.config.AppConfig;
import com.galsarex.config.LogFile;
import com.galsarex.db.iPartDB;
import com.galsarex.function.CommonFunction;
import com.galsarex.function.MediaFunction;
import com.galsarex.function.RareFunction;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.moudle.IpartHttp;
import com.galsarex.obj_class.IpartHttpResult;
import com.galsarex.obj_class.Profile;
import com.galsarex.obj_gson.ProfileInfoV2;
import com.galsarex.part.MainActivity;
import com.galsarex.record.Error_log;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import galsarex.com.eddate.R;

import java.net.HttpURLConnection;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

public class FCMListenerService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> map = remoteMessage.getData();
        Bundle bundle = new Bundle();
        // Every data pair becomes a string extra under the same key, so MainActivity reads the
        // push fields straight from its Intent.
        for (Object key : map.keySet()) {
            String name = key.toString();
            bundle.putString(name, map.get(name).toString());
        }
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtras(bundle);
        LogFile.d("fcm", "@@onMessageReceived data:" + map);
        // These static paths are assigned on every incoming message, before any profile or photo
        // work starts in this service.
        AppConfig.CACHE_DIR = getFilesDir();
        AppConfig.OLD_CACHE_DIR = getCacheDir();
        sendNotification2osV2(intent);
    }


    /**
     * Expects a "ps" extra holding JSON with "messages" and "n". If ps is missing or not valid
     * JSON, or either key is absent, the JSONException is caught and nothing is posted. A ps
     * object that has "pushType" is dropped silently. The "o" value, when present, names the
     * sender whose photo becomes the large icon.
     */
    public void sendNotification2osV2(Intent _intent) {
        Bundle bundle = _intent.getExtras();
        try {
            JSONObject ps_obj = new JSONObject(bundle.getString("ps", ""));
            if (ps_obj.has("pushType")) return;
            String title = bundle.getString("iparttitle", "JustDating");
            String messages = ps_obj.getString("messages");
            final String tagName = ps_obj.getString("n");
            String pno = ps_obj.optString("o", "");
            final String unread = bundle.getString("unread", "0");
            // 若pno為聊天中的對象則不跳訊息
            if (tagName.equals("Chat") && AppConfig.chatingUno.equals(pno)) {
                return;
            }
            // The unread extra defaults to "0" when absent, which clears the badge count.
            ShortcutBadger.applyCount(this, Integer.valueOf(unread));
            Bitmap mBitmap = null;
            /** LargeIcon */
            int width = getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
            int height = getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
            if (pno.length() > 0) {//找相片
                try {
                    // Any exception in this block falls back to the app icon at the same size.
                    // That includes a non-numeric o, getProfile returning null, or an image that
                    // cannot be decoded.
                    Profile m_p = getProfile(Integer.valueOf(pno));
                    Bitmap imageData = MediaFunction.getBmp(m_p.img);
                    Bitmap bm_org = RareFunction.getRectBitmap(imageData);
                    mBitmap = Bitmap.createScaledBitmap(bm_org, width, height, false);
                } catch (Exception e) {
                    Bitmap bm_org = ((BitmapDrawable) getResources().getDrawable(R.drawable.icon72x72)).getBitmap();
                    mBitmap = Bitmap.createScaledBitmap(bm_org, width, height, false);
                }
            } else {//預設圖示
                Bitmap bm_org = ((BitmapDrawable) getResources().getDrawable(R.drawable.icon72x72)).getBitmap();
                mBitmap = Bitmap.createScaledBitmap(bm_org, width, height, false);
            }
            /** Manager */
            NotificationManager manager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
            // Each notification gets its own request code, so its PendingIntent keeps the extras
            // of its own push.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(),
                    _intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Everything set on this builder, and the notification built from it, is fresh for
            // each push.
            Notification.Builder builder = new Notification.Builder(this);
            // Accent color, lock-screen visibility and category are set only on API 21 and up.
            if (Build.VERSION.SDK_INT >= 21) {
                builder.setColor(Color.parseColor("#c52987"));
                builder.setVisibility(Notification.VISIBILITY_PUBLIC);
                builder.setCategory(Notification.CATEGORY_SERVICE);
            }
            builder.setContentIntent(pendingIntent);
            builder.setContentTitle(title);
            builder.setContentText(messages);
            builder.setTicker(messages);
            builder.setLargeIcon(mBitmap);
            builder.setAutoCancel(true);

            // On API 16 and up the full message shows in expanded form, and the priority is
            // raised.
            if (Build.VERSION.SDK_INT >= 16) {
                Notification.BigTextStyle bigStyle = new Notification.BigTextStyle();
                bigStyle.bigText(messages);
                builder.setStyle(bigStyle);
                builder.setPriority(Notification.PRIORITY_HIGH);
            }

            builder.setSmallIcon(R.drawable.ezd);
            // On API 26 and up the "n" value is both the channel id and the channel the
            // notification posts to, so each message kind gets its own channel. Creating a channel
            // whose id already exists does not add a second one, so this can run on every push.
            if (Build.VERSION.SDK_INT >= 26) {
                builder.setChannelId(tagName);
                NotificationChannel channel = new NotificationChannel(tagName, title, NotificationManager.IMPORTANCE_DEFAULT);
                channel.enableLights(true);
                channel.enableVibration(true);
                channel.setDescription(messages);
                manager.createNotificationChannel(channel);
            }
            if (Build.VERSION.SDK_INT >= 16) {
                // The tag is the current time in whole seconds and the id is always 0. Pushes in
                // different seconds show as separate entries. Two pushes at 1000200 ms and 1000800
                // ms both get tag "1000", so the second replaces the first.
                manager.notify(String.valueOf(System.currentTimeMillis() / 1000), 0, builder.build());
            } else {
                // Below API 16 there is no tag, so each notification replaces the previous one.
                manager.notify(0, builder.getNotification());
            }
            LogFile.d("fcm", "manager.notify");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the profile read from the database, and refreshes it from the API only when
     * isDataPerfect is false. The API result is used only on HTTP 200 or 201, and the photo is
     * then loaded for whichever profile was kept. Any exception is passed to Error_log, and the
     * method returns p as it stood, which may be null. The database is closed in every case.
     */
    Profile getProfile(int id) {
        Profile p = null;
        iPartDB db = null;
        try {
            db = new iPartDB(this);
            p = new Profile(id);
            p.Load(db);
            if (!p.isDataPerfect()) {
                IpartHttp m_api_conneter = new IpartHttp();
                // With no cookie store the request is skipped, and the locally stored profile is
                // kept.
                if (HttpLoader.m_cookieStore == null) {
                    RareFunction.debug("COOKIE NULL", 4);
                } else {
                    m_api_conneter.setCookie(HttpLoader.m_cookieStore);
                    IpartHttpResult result = m_api_conneter.doGet(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN_MOBILEAPI + "/gt3/user?fno=" + id);
                    if (result.getState_code() == HttpURLConnection.HTTP_OK || result.getState_code() == HttpURLConnection.HTTP_CREATED) {
                        Gson gson = new Gson();
                        ProfileInfoV2 _ppobj = gson.fromJson(result.getResult_str(), new TypeToken<ProfileInfoV2>() {
                        }.getType());
                        // The parsed API profile replaces the one loaded from the database.
                        p = CommonFunction.parseProfile(this, _ppobj);
                    }
                }
            }
            p.LoadPhoto(db);
        } catch (Exception e) {
            Error_log.ipart_ErrProcess(e);
        } finally {
            if (db != null) db.close();
        }
        return p;
    }
}
