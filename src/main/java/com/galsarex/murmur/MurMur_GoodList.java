/*
 * Shows a paged list of users fetched from the server for the key t, loading more as the list is
 * scrolled to its bottom. load posts a request whose reply arrives on handler, which parses the
 * rows into Item_arrs and refreshes PeopleAdapter. The fields page, m_loadingMore and isEnd are
 * shared by the scroll listener, load and handler to keep a single request in flight and to stop
 * once the data runs out. Row images are loaded through the same handler, and tapping a row opens
 * that user's profile.
 */
package com.galsarex.murmur;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsarex.config.AppConfig;
import com.galsarex.config.UserConfig;
import com.galsarex.function.RareFunction;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.moudle.ImageBox;
import com.galsarex.moudle.IpartImageCenter;
import com.galsarex.part.IpartFragment;
import com.galsarex.record.Error_log;
import com.galsarex.ui.MyListView;

import galsarex.com.eddate.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MurMur_GoodList extends IpartFragment {
	/**
	 * Key from newInstance, sent unchanged as the "t" request parameter.
	 */
	String t;
	ArrayList<People> Item_arrs = new ArrayList<People>();
	MyListView myListView1;
	View html;
	PeopleAdapter m_adapter;
	/**
	 * Index of the next page to request; load sends the current value and then advances it, and a
	 * failed request steps it back so the same page is retried.
	 */
	byte page = 0;
	/**
	 * True while a request is in flight, so onScroll cannot start a second load before the first
	 * answers.
	 */
	boolean m_loadingMore = false;
	/**
	 * Set once a page comes back short or the server reports failure; scrolling then triggers no
	 * more loads until a 12345 reset.
	 */
	boolean isEnd = false;

	public static MurMur_GoodList newInstance(String t) {
		MurMur_GoodList fragment = new MurMur_GoodList();
		Bundle bundle = new Bundle();
		bundle.putString("t", t);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Overridden so t is filled as soon as arguments are attached, before onCreateView sends the
	 * first request; a null bundle leaves t unchanged.
	 */
	public void setArguments(Bundle b) {
		super.setArguments(b);
		if (b == null)
			return;
		if (b.containsKey("t"))
			t = b.getString("t");
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {
		html = inflater.inflate(R.layout.murmur_goodlist, null);
		html.findViewById(R.id.btn_home).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						self.ClosedisplayALLFragment();
					}
				});
		myListView1 = (MyListView) html.findViewById(R.id.myListView1);
		m_adapter = new PeopleAdapter(self, R.layout.murmur_notice_item,
				Item_arrs);
		myListView1.setAdapter(m_adapter);
		myListView1.setOnScrollListener(PagerScrollListener);
		load();
		return html;
	}

	private OnScrollListener PagerScrollListener = new OnScrollListener() {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			myListView1.setFirstItemIndex(firstVisibleItem);
			// True when the last row is on screen, e.g. first visible 5 plus 10 visible equals a
			// total of 15.
			if ((firstVisibleItem + visibleItemCount) == (totalItemCount) // 滑到最底
					&& !m_loadingMore && !isEnd)
				load();
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

	};

	/**
	 * The handler is given codes 1 and -1, which it handles as a page result and as a failure.
	 */
	void load() {
		m_loadingMore = true;

		html.findViewById(R.id.ll_loading).setVisibility(View.VISIBLE);
		HttpLoader http = new HttpLoader(AppConfig.HttpProtocol
				+ AppConfig.HOST_DOMAIN + "/moodpost/get_good_all.php?",
				handler, 1, -1);
		http.set_paraData("t", t);
		http.set_paraData("page", page++);
		// Must match the 15 in the handler's short-page check, or paging ends too early or too
		// late.
		http.set_paraData("page_data", 15);
		http.setPost().start();
	}

	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			Bundle obj = msg.getData();
			RareFunction.debug("AiOut", "murgood handler(" + msg.what + ") = " + msg.getData(), 2);
			// Cleared on every message except thumbnail (987) messages.
			if (msg.what != 987)
				m_loadingMore = false;
			byte idx = 0;
			switch (msg.what) {
			// Image loads started in getView report back here, and each ImageBox places its bitmap
			// on its view.
			case 987:/* 缩图小圖 */
				((ImageBox) msg.obj).setBitmapToViewAndDestory();
				break;
			case -1:
				// Undoes the page++ in load so the failed page is requested again.
				page--;
				html.findViewById(R.id.ll_loading).setVisibility(View.GONE);
				break;
			case 12345:
				// Full refresh: resets paging, empties the list and requests page 0 again.
				page = 0;
				isEnd = false;
				Item_arrs.clear();
				load();
				m_adapter.notifyDataSetChanged();
				break;
			case 1:

				try {
					html.findViewById(R.id.ll_loading).setVisibility(View.GONE);
					JSONObject res = new JSONObject(obj.getString("result"));
					if (res.getInt("s") == 1) {
						JSONArray obj_data = res.getJSONArray("data");
						// A page with fewer than 15 rows, e.g. 9, is taken as the last one.
						if (obj_data.length() < 15)
							isEnd = true;
						for (; idx < obj_data.length(); idx++) {
							JSONObject _data = obj_data.getJSONObject(idx);
							People p = new People();
							p.userPic = _data.getString("img");
							p.user_nickname = _data.getString("nickname");
							p.show_date = _data.getString("show_date");
							p.title = _data.getString("title");
							p.user_no = _data.getInt("no");
							p.user_sex = _data.getString("gender");
							p.user_age = _data.getInt("age");
							// city alone uses optString, so a missing city gives an empty string;
							// a missing required field throws JSONException and leaves the rows
							// parsed so far in the list.
							p.city = _data.optString("city");
							Item_arrs.add(p);

						} // end of for
						RareFunction.debug("AiOut", "murgood Item_arrs.size  = " + Item_arrs.size(), 2);
						m_adapter.notifyDataSetChanged();
					} else {
						// Any s other than 1 ends paging; sysDesc is shown only when the server
						// sends one.
						isEnd = true;
						String sysDesc = res.optString("sysDesc");
						if (sysDesc.length() > 0)
							RareFunction.ToastMsg(self, sysDesc);
					}
				} catch (JSONException e) {
					// Rows added before the parse error are already in Item_arrs, so the adapter
					// is refreshed to show them.
					m_adapter.notifyDataSetChanged();
					Error_log.ipart_ErrProcess(e, msg);
				} catch (Exception e) {
					Error_log.ipart_ErrProcess(e, msg);
				}
				break;
			}
		};
	};

	/**
	 * Binds rows of Item_arrs, reusing recycled row views through the ViewHolder stored in each
	 * view's tag.
	 */
	class PeopleAdapter extends ArrayAdapter<People> {
		public PeopleAdapter(Activity context, int layoutId,
				ArrayList<People> objects) {
			super(context, layoutId, objects);
		}

		class ViewHolder {
			ImageView iv_photo;
			TextView tv_nicename;
			TextView tv_age;
			TextView tv_msg;
			TextView tv_date;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View view = convertView;
			final People p = Item_arrs.get(position);
			if (view == null) {
				holder = new ViewHolder();
				LayoutInflater inflater = (LayoutInflater) self
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.murmur_goodlist_item, null);
				holder.iv_photo = (ImageView) view.findViewById(R.id.iv_photo);
				holder.tv_nicename = (TextView) view
						.findViewById(R.id.tv_nickname);
				holder.tv_age = (TextView) view.findViewById(R.id.tv_age);
				holder.tv_msg = (TextView) view.findViewById(R.id.tv_moreinfo);
				holder.tv_date = (TextView) view.findViewById(R.id.tv_time);
				holder.tv_date.setPadding(0, 0, 0, 6);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			// Bind Data
			if (p != null) {
				// The image result is delivered to handler's 987 case.
				IpartImageCenter.LoadBmp(handler, holder.iv_photo, p.userPic,
						"MurMurGoodlist");
				holder.tv_nicename.setText(p.user_nickname);
				holder.tv_msg.setText("" + p.city);
				holder.tv_date.setText(p.show_date);
				holder.tv_age.setText(String.valueOf(p.user_age));
				view.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Tapping your own row does nothing; any other row opens that user's
						// profile.
						if (UserConfig.getInstance().UNO != p.user_no) {
							self.OtherProfileClick(p.user_no);
						}
					}
				});
			}

			return view;
		}
	}

	/**
	 * One parsed row of the server reply.
	 */
	class People {
		String userPic;
		int user_no;
		String user_nickname;
		String show_date;
		String user_sex;
		int user_age;
		String title;
		String city;
	}
}
