package com.galsarex.part;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.galsarex.config.AppConfig;
import com.galsarex.config.UserConfig;
import com.galsarex.function.RareFunction;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.record.Error_log;
import com.ed.mvc.model.UnreadItem;

import com.google.gson.Gson;

import org.json.JSONObject;

/**
 * Keeps the badge counters of the logged-in user. While running it asks the server every
 * POLL_MS for what is new since its last answer (GET /gt/misc/index.php type=unread, ts = the
 * "ts" of the last reply, 0 at first) and adds the counts of the reply's "d" to the counters.
 * A page or tab that shows the new items clears its counter. The chat count is set by the chat
 * list instead. Counters and ts are kept per user in the preferences, so badges outlive a
 * restart. Listeners are called on the main thread.
 */
public class UnreadCenter {
	public interface OnBadageInterface {
		void onBadageChangeListener(UnreadItem unreadItem);
	}

	static final long POLL_MS = 30 * 1000L;
	static final int HTTP_OK = 1, HTTP_FAIL = -1;
	private static UnreadCenter instance = null;

	public int PAY_MSG = 0;
	private UnreadItem item = new UnreadItem();
	private long ts = 0;
	private int uno = 0;
	private boolean run = false;
	private Context m_context;
	private OnBadageInterface mainListener = null, subListener = null;

	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == HTTP_OK) {
				parse(msg.getData().getString("result"));
			}
			if (run) {
				handler.removeCallbacks(poll);
				handler.postDelayed(poll, POLL_MS);
			}
		}
	};

	private Runnable poll = new Runnable() {
		@Override
		public void run() {
			if (!run) return;
			new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/gt/misc/index.php?", handler, HTTP_OK, HTTP_FAIL)
					.set_paraData("type", "unread")
					.set_paraData("ts", ts)
					.setGet().start();
		}
	};

	private UnreadCenter(Context context) {
		m_context = context.getApplicationContext();
	}

	public static synchronized UnreadCenter getInstance(Context context) {
		if (instance == null) {
			instance = new UnreadCenter(context);
		}
		return instance;
	}

	public UnreadItem getUnreadItem() {
		return item;
	}

	public void setMainListener(OnBadageInterface listener) {
		mainListener = listener;
	}

	public void setSubListener(OnBadageInterface listener) {
		subListener = listener;
	}

	public boolean isRun() {
		return run;
	}

	/**
	 * Loads the stored counters of the current user and starts polling.
	 */
	public void start() {
		if (run) return;
		load();
		run = true;
		handler.removeCallbacks(poll);
		handler.post(poll);
		notifyChange();
	}

	/**
	 * Stops polling and drops the counters from memory (on logout); the stored ones stay with
	 * their user.
	 */
	public void End() {
		run = false;
		handler.removeCallbacks(poll);
		item = new UnreadItem();
		PAY_MSG = 0;
		ts = 0;
		uno = 0;
		mainListener = null;
		subListener = null;
	}

	public void setChatCount(int count) {
		item.CHAT = count;
		changed();
	}

	public void ClearTotal_INT() { item.TOTAL_INT = 0; changed(); }
	public void ClearTotal_DAT() { item.TOTAL_DAT = 0; changed(); }
	public void ClearTotal_WAL() { item.TOTAL_WAL = 0; changed(); }
	public void ClearChat() { item.CHAT = 0; changed(); }
	public void ClearPAY_MSG() { PAY_MSG = 0; changed(); }
	public void ClearUSR_VST() { item.USR_VST = 0; changed(); }
	public void ClearDAT_NEW() { item.DAT_NEW = 0; changed(); }
	public void ClearDAT_MIN() { item.DAT_MIN = 0; changed(); }
	public void ClearWAL_NEW() { item.WAL_NEW = 0; changed(); }

	/**
	 * The notices of my posts: likes, messages and replies.
	 */
	public void ClearWAL_NOTICE() {
		item.WAL_LIK = 0;
		item.WAL_MSG = 0;
		item.WAL_RPY = 0;
		changed();
	}

	/**
	 * Reply: {"s":1,"ts":long,"d":{"USR_VST","TOTAL_INT","DAT_NEW","DAT_MIN","WAL_NEW","WAL_LIK",
	 * "WAL_MSG","WAL_RPY","PAY_MSG"}}, each the number of new items since the ts sent. The
	 * date and mood post tab totals grow with the counters of their pages.
	 */
	void parse(String result) {
		try {
			JSONObject json = new JSONObject(result);
			if (json.optInt("s") != 1) return;
			JSONObject d = json.optJSONObject("d");
			if (d != null) {
				int datNew = d.optInt("DAT_NEW"), datMin = d.optInt("DAT_MIN");
				int walNew = d.optInt("WAL_NEW"), walLik = d.optInt("WAL_LIK"), walMsg = d.optInt("WAL_MSG"), walRpy = d.optInt("WAL_RPY");
				item.USR_VST += d.optInt("USR_VST");
				item.TOTAL_INT += d.optInt("TOTAL_INT");
				item.DAT_NEW += datNew;
				item.DAT_MIN += datMin;
				item.TOTAL_DAT += datNew + datMin;
				item.WAL_NEW += walNew;
				item.WAL_LIK += walLik;
				item.WAL_MSG += walMsg;
				item.WAL_RPY += walRpy;
				item.TOTAL_WAL += walNew + walLik + walMsg + walRpy;
				PAY_MSG += d.optInt("PAY_MSG");
			}
			ts = json.optLong("ts", ts);
			changed();
		} catch (Exception e) {
			Error_log.ipart_ErrProcess(e, result);
		}
	}

	private void changed() {
		save();
		if (Looper.myLooper() == Looper.getMainLooper()) {
			notifyChange();
		} else {
			handler.post(new Runnable() {
				@Override
				public void run() {
					notifyChange();
				}
			});
		}
	}

	private void notifyChange() {
		RareFunction.debug("unread INT:" + item.TOTAL_INT + " CHAT:" + item.CHAT + " DAT:" + item.TOTAL_DAT + " WAL:" + item.TOTAL_WAL + " VST:" + item.USR_VST);
		try {
			if (mainListener != null) mainListener.onBadageChangeListener(item);
			if (subListener != null) subListener.onBadageChangeListener(item);
		} catch (Exception e) {
			Error_log.ipart_ErrProcess(e);
		}
	}

	private SharedPreferences prefs() {
		return m_context.getSharedPreferences("unread_" + uno, Context.MODE_PRIVATE);
	}

	private void load() {
		uno = UserConfig.getInstance().UNO;
		SharedPreferences sp = prefs();
		ts = sp.getLong("ts", 0);
		PAY_MSG = sp.getInt("PAY_MSG", 0);
		UnreadItem stored = new Gson().fromJson(sp.getString("item", "{}"), UnreadItem.class);
		item = stored != null ? stored : new UnreadItem();
	}

	private void save() {
		if (!run || uno == 0) return;
		prefs().edit()
				.putLong("ts", ts)
				.putInt("PAY_MSG", PAY_MSG)
				.putString("item", new Gson().toJson(item))
				.apply();
	}
}
