/*
 * Shows a list of promoted games fetched from the server's promotion endpoint. onCreate attaches
 * lsAdapter to the list and starts a GET through HttpLoader. The reply comes back to handler as
 * message 1, where Gson turns it into an IPartGameApiResult and each entry is appended to
 * actionItems before the list is refreshed. Each row asks IpartImageCenter for its banner, and the
 * same handler receives message 987 when a bitmap is ready. Tapping a row opens
 * Action_PhoneGameDetail for that entry.
 */
package com.galsarex.action;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galsarex.config.AppConfig;
import com.galsarex.function.RareFunction;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.moudle.ImageBox;
import com.galsarex.moudle.IpartImageCenter;
import com.galsarex.moudle.PicText;
import com.galsarex.part.IpartActivity;
import com.galsarex.record.Error_log;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import galsarex.com.eddate.R;

import java.util.ArrayList;
import java.util.LinkedList;

public class Action_PhoneGameList extends IpartActivity {
	/**
	 * Rows shared by the adapter and the reply handler; entries are only appended, never removed.
	 */
	ArrayList<ActionPhoneGameRes> actionItems = new ArrayList<ActionPhoneGameRes>();
	lsAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.action_list);
		((TextView) findViewById(R.id.tv_title)).setText("galsarex_error00001852");
		ListView listView = (ListView) findViewById(R.id.lv_games);
		// The reply handler calls notifyDataSetChanged on this adapter without a null check, so it
		// is created before the request starts.
		adapter = new lsAdapter();
		listView.setAdapter(adapter);

		findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Request code 1 routes the reply to case 1 of handler.
		HttpLoader loader = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN
				+ "/promotion/game.php?", handler, 1);
		loader.setGet().start();

	}

	class lsAdapter extends BaseAdapter {
		/**
		 * Inflates one row and stores its three child views in a Holder set as the view's tag, so
		 * a recycled row can be rebound without looking its views up again.
		 */
		View makeView() {
			LayoutInflater li = self.getLayoutInflater();
			View view = li.inflate(R.layout.action_gamelist_item, null);
			Holder holder = new Holder();
			holder.tv_gameName = ((TextView) view.findViewById(R.id.tv_gamename));
			holder.tv_gameinfo = ((TextView) view.findViewById(R.id.tv_gameinfo));
			holder.tv_gamebanner = (ImageView) view.findViewById(R.id.tv_gamebanner);
			view.setTag(holder);
			return view;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup paramViewGroup) {
			// A recycled view always came from makeView, so it always carries a Holder tag.
			View view = convertView;
			if (view == null) {
				view = makeView();
			}

			Holder holder = (Holder) view.getTag();
			final ActionPhoneGameRes r = actionItems.get(position);
			// A null entry skips binding, so a recycled row would keep whatever it showed before.
			if (r != null) {
				RareFunction.debug("r.title:" + r.title, 3);
				holder.tv_gameName.setText(r.title);
				holder.tv_gameinfo.setText(new PicText(self, r.s_statement).getText());
				// The listener is replaced on every bind, so a click always carries the entry now
				// bound to this row, not the one the recycled view showed earlier.
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View paramView) {
						Error_log.SaveTrack("推薦列表=>" + r.title + " Click");

						Intent it = new Intent(self, Action_PhoneGameDetail.class);
						// The entry travels as an Intent extra, which only accepts it as a
						// Serializable or Parcelable object.
						it.putExtra("res", r);
						startActivityForResult(it, 117);
					}
				});

				// The finished banner comes back to handler as message 987.
				IpartImageCenter.LoadBmp(handler, holder.tv_gamebanner, r.icon, "Action_PhoneGameList");
				IpartImageCenter.Continue();
			}
			return view;
		}

		@Override
		public int getCount() {
			return actionItems.size();
		}

		@Override
		public Object getItem(int position) {
			return actionItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

	}

	class Holder {
		TextView tv_gameName;
		TextView tv_gameinfo;
		ImageView tv_gamebanner;
	}

	Handler handler = new Handler() {
		@SuppressWarnings("rawtypes")
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1: {

				Gson gson = new Gson();
				// The TypeToken keeps the full generic type, which erasure would otherwise lose,
				// so Gson builds ActionPhoneGameRes objects for the list instead of plain maps.
				IPartGameApiResult<ActionPhoneGameRes> actionItemapi = gson.fromJson(msg.getData()
						.getString("result"), new TypeToken<IPartGameApiResult<ActionPhoneGameRes>>() {
				}.getType());
				// Only a status of 1 counts as success; any other status leaves the list unchanged
				// and skips the refresh.
				if (actionItemapi.isSuccess()) {
					// A reply with no game array still refreshes the list, which then shows the
					// same rows.
					if (actionItemapi.getData() != null) {
						for (ActionPhoneGameRes a : actionItemapi.getData()) {
							actionItems.add(a);
						}
					}

					adapter.notifyDataSetChanged();
				}

				break;
			}
			case 987: {
				// image finished loading
				ImageBox box = (ImageBox) msg.obj;
				box.setBitmapToViewAndDestory();
				if (adapter != null) {
					// After the bitmap is placed, the list is told to rebuild its rows.
					adapter.notifyDataSetInvalidated();
				}
				break;
			}
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Gson fills this from the reply. s is the status compared with SUCCESS, and game holds the
	 * entries returned by getData. sysType, sysDesc and nxtUri are filled only when present and
	 * are not read here.
	 */
	class IPartGameApiResult<T> {
		public int s;
		public String sysType;
		public String sysDesc;
		public final static short SUCCESS = 1;
		private LinkedList<T> game = null;
		public String nxtUri = null;

		public LinkedList<T> getData() {
			return game;
		}

		public boolean isSuccess() {
			return SUCCESS == s;
		}

	}
}
