/*
 * Shows a paged list of the gifts the user has sent, loaded over HTTP and rendered in a
 * pull-to-refresh list. load_data sends a request, handler gets the reply on the main thread, and
 * parse_gifts appends the rows to gifts and advances page before the adapter redraws.
 * m_loadingMore keeps two requests from overlapping. A pull-to-refresh that arrives while a
 * request is pending is held in m_refreshPending until that reply comes back, then restarts from
 * page 0. Tapping a row opens the profile for its user_no, and tapping its gift area starts
 * GiftOne_V3.
 */
package com.galsarex.gift;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galsarex.config.AppConfig;
import com.galsarex.config.UserConfig;
import com.galsarex.function.RareFunction;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.moudle.ImageBox;
import com.galsarex.moudle.IpartImageCenter;
import com.galsarex.part.IpartFragment;
import com.galsarex.record.Error_log;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import galsarex.com.eddate.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendGift_V3 extends IpartFragment {

	/**
	 * 传送禮物
	 */

	public static IpartFragment newInstance() {
		SendGift_V3 defaultFragment = new SendGift_V3();
		return defaultFragment;
	}

	PullToRefreshListView ls;
	adapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		html = inflater.inflate(R.layout.gift_v3_sendlist, null);
		IpartImageCenter.clearOnlineQuene();

		html.findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				self.ClosedisplayALLFragment();
			}
		});

		html.findViewById(R.id.div_menu1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				self.MyGiftListClick();
			}
		});
		html.findViewById(R.id.div_menu3).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				self.Gift_WishList();
			}
		});

		ls = (PullToRefreshListView) html.findViewById(R.id.listView);
		ls.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// id is used instead of position because getItemId returns the index into gifts,
				// while position can be shifted by list header views. A user_no that is not
				// numeric makes parseInt throw here.
				self.OtherProfileClick(Integer.parseInt(gifts.get((int) id).user_no));
			}
		});

		ls.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Starts again from page 0, and clears the old rows first so they are not shown
				// twice. If a request is still pending, this waits for its reply first.
				m_refreshPending = true;
				if (!m_loadingMore) {
					restartIfRefreshPending();
				}
			}
		});
		ls.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// Scrolling to the end repeatedly is harmless, because load_data returns at once
				// while a request is pending.
				load_data();
			}

		});

		initAdapter();
		load_data();

		return html;
	}

	/**
	 * page is the index of the next page to request, and get_count is the page size sent as
	 * page_data.
	 */
	int page = 0;
	int get_count = 10;
	private boolean m_loadingMore = false; // 是否正在等待读取更多讯息中
	private boolean isEnd = false;
	private boolean m_refreshPending = false;

	/**
	 * Returns true when it has discarded the rows and sent a fresh request, so the handler then
	 * skips the stale reply it is holding. m_loadingMore is cleared first; otherwise load_data's
	 * guard would block the new request.
	 */
	private boolean restartIfRefreshPending() {
		if (!m_refreshPending) {
			return false;
		}
		m_refreshPending = false;
		m_loadingMore = false;
		page = 0;
		gifts.clear();
		adapter.notifyDataSetChanged();
		load_data();
		return true;
	}

	/**
	 * Shared by the parser, the adapter and the row click listener; cleared only by a refresh.
	 */
	ArrayList<MyGiftItem> gifts = new ArrayList<MyGiftItem>();

	void initAdapter() {
		adapter = new adapter();
		ls.setAdapter(adapter);
	}

	private void parse_gifts(String result) {
		try {
			JSONObject json;
			json = new JSONObject(result);

			// Status -1 only clears the loading flag, 0 marks the end, 1 appends rows, and any
			// other value is only logged.
			int state = json.getInt("status");
			switch (state) {
			case -1:
				m_loadingMore = false;
				break;
			case 0:
				isEnd = true;
				break;
			case 1:
				m_loadingMore = false;
				JSONArray ar = json.getJSONArray("data");
				// page only advances on status 1, so a failed or empty reply leaves the same page
				// to be requested again. After two successful pages, page is 2.
				page += 1;

				SimpleDateFormat full = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				SimpleDateFormat ymd = new SimpleDateFormat("MM-dd");
				SimpleDateFormat hm = new SimpleDateFormat("HH:mm");

				// A short page, for example 7 rows when 10 were asked for, is taken as the last
				// one.
				if (ar.length() < get_count) {
					isEnd = true;
				}

				for (int i = 0; i < ar.length(); i++) {
					// Each row is parsed in its own try, so a row missing a field is skipped while
					// the rest are still added.
					try {
						JSONObject r = ar.getJSONObject(i);
						MyGiftItem gift = new MyGiftItem();
						gift.gid = r.getInt("id");
						gift.YMD = r.getString("YMD");
						gift.title = r.getString("title");
						gift.type = r.getInt("type");
						gift.msg = r.getString("msg");
						gift.img = r.getString("img");
						gift.create_dt = r.getString("create_d");
						gift.give_vip_level = r.getInt("get_vip_level");
						gift.give_online = r.getInt("get_online");
						gift.give_user_sex = r.getString("get_user_sex").toUpperCase();
						gift.expire_dt = r.getString("expire_dt");
						gift.user_no = r.getString("get_user_no");
						gift.user_pic = r.getString("get_user_pic");
						gift.user_age = r.getString("get_user_age");
						gift.user_from = r.getString("get_user_from");
						gift.user_job = r.getString("get_user_job");
						gift.user_nickname = r.getString("get_user_nickname");

						// Type 8 rows carry extra fields. The open date stays empty unless the
						// open status is 1.
						if (gift.type == 8) {
							// 全家兑换卡
							gift.familymart_gift_id = r.getInt("familymart_gift_id");
							gift.isReceive = (1 == r.getInt("familymart_gift_open_status"));
							if (gift.isReceive) {
								gift.familymart_gift_open_dt = r.getString("familymart_gift_open_dt");
							} else {
								gift.familymart_gift_open_dt = "";
							}
						}

						gifts.add(gift);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				adapter.notifyDataSetChanged();
				break;
			default:
				RareFunction.debug("AiOut", "state:" + state, 3);
			}

		} catch (Exception e1) {
			// If the reply itself is not valid JSON or has no status, nothing is added and the raw
			// text is logged with the error.
			Error_log.ipart_ErrProcess(e1, result);
			return;
		}

	}

	private void load_data() {
		if (m_loadingMore) {
			return;
		}
		m_loadingMore = true;
		// The reply comes back to handler, whose case 1 reads the body from the message bundle
		// under the key "result".
		HttpLoader http = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/gbox/gbox_new_gift_list_presented.php?", handler, 1, -1);
		http.set_paraData("page", page);
		http.set_paraData("page_data", get_count);
		http.setGet().start();
	}

	/**
	 * Also receives image messages from IpartImageCenter, which are handled by case 987.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();

			switch (msg.what) {
			case 987:
				((ImageBox) msg.obj).setBitmapToViewAndDestory();
				break;
			// 请求成功
			case 1:
				if (restartIfRefreshPending()) {
					break;
				}
				// This stops the pull-to-refresh indicator and hides the first-load mask before
				// parsing. The loading flag is cleared here as well as in parse_gifts, so a status
				// 0 reply still allows later requests.
				ls.onRefreshComplete();
				m_loadingMore = false;
				html.findViewById(R.id.loading_mask).setVisibility(View.GONE);
				parse_gifts(b.getString("result"));
				// The empty-data view depends on all rows loaded so far, not only on this reply.
				if (gifts.size() == 0) {
					html.findViewById(R.id.nodata).setVisibility(View.VISIBLE);
				} else {
					html.findViewById(R.id.nodata).setVisibility(View.GONE);
				}
				break;
			// 表示请求失败
			case -1:
				if (restartIfRefreshPending()) {
					break;
				}
				ls.onRefreshComplete();
				html.findViewById(R.id.loading_mask).setVisibility(View.GONE);
				m_loadingMore = false;
				break;
			}

		}
	};

	// 礼物列表适配器
	class adapter extends BaseAdapter {

		@Override
		public int getCount() {
			return gifts.size();
		}

		@Override
		public Object getItem(int position) {
			return gifts.get(position);
		}

		class Holder {
			ImageView iv_photo;

			ImageView mask;
			ImageView iv_online;
			ImageView gdata;

			TextView tv_moreinfo;
			TextView tv_distance;
			TextView tv_age;
			TextView tv_nickname;

			TextView gtext;
			TextView gtime;

			RelativeLayout r2;
		}

		/**
		 * Builds a row and stores its child views in a Holder tag, so recycled rows skip the
		 * findViewById lookups.
		 */
		View makeView() {
			Holder h = new Holder();
			View v = self.getLayoutInflater().inflate(R.layout.gift_v3_listitem, null);

			h.iv_photo = (ImageView) v.findViewById(R.id.iv_photo);

			h.mask = (ImageView) v.findViewById(R.id.mask);
			h.iv_online = (ImageView) v.findViewById(R.id.iv_online);
			h.gdata = (ImageView) v.findViewById(R.id.gdata);

			h.tv_moreinfo = (TextView) v.findViewById(R.id.tv_moreinfo);

			h.tv_distance = (TextView) v.findViewById(R.id.tv_distance);

			h.tv_age = (TextView) v.findViewById(R.id.tv_age);
			h.tv_nickname = (TextView) v.findViewById(R.id.tv_nickname);

			h.gtext = (TextView) v.findViewById(R.id.gtext);
			h.gtime = (TextView) v.findViewById(R.id.gtime);

			h.r2 = (RelativeLayout) v.findViewById(R.id.rl2);

			v.setTag(h);
			return v;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;

			// Recycled rows keep the values of their earlier row, so every field below is set in
			// both branches.
			if (convertView == null) {
				v = makeView();
			} else {
				v = convertView;
			}
			Holder h = (Holder) v.getTag();
			final MyGiftItem gift = gifts.get(position);
			if (gift != null) {
				// Both images are queued with the shared handler and then loaded by the Continue
				// call.
				IpartImageCenter.LoadBmp(handler, h.iv_photo, gift.user_pic, "SendGift");

				IpartImageCenter.LoadBmp(handler, h.gdata, gift.img, "SendGift");
				IpartImageCenter.Continue();

				// A VIP level of 1 shows the badge. Any other level sets an empty color so a
				// recycled row loses its old badge.
				if (gift.give_vip_level == 1) {
					h.mask.setImageResource(R.drawable.photo_vip);
				} else {
					h.mask.setImageResource(R.color.Empty);
				}
				h.iv_online.setVisibility(gift.give_online == 1 ? View.VISIBLE : View.INVISIBLE);
				h.tv_age.setText(gift.user_age);
				UserConfig.getInstance();

				// The sex value was upper-cased in parse_gifts, so "f" also counts as female. Any
				// other value, including an empty one, gets the male icon.
				if ("F".equals(gift.give_user_sex)) {
					h.tv_age.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.list_icon_girl), null, null, null);
					h.tv_age.setBackgroundResource(R.drawable.sex_female_bg);
				} else {
					h.tv_age.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.list_icon_boy), null, null, null);
					h.tv_age.setBackgroundResource(R.drawable.sex_male_bg);
				}
				h.tv_nickname.setText(gift.user_nickname);
				h.tv_moreinfo.setText(String.format(" | %1$s | %2$s | ", gift.user_from, gift.user_job));
				h.gtime.setText(gift.create_dt);
				h.gtext.setText(gift.title);

				int type = gift.type;
				h.r2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(self, GiftOne_V3.class);
						// For type 8 the familymart_gift_id is sent as gid along with the image,
						// and trueGift is true only for this type. The result returns under
						// request code 117.
						if (gift.type == 8) {
							intent.putExtra("gid", gift.familymart_gift_id);
							intent.putExtra("img", gift.img);
						} else {
							intent.putExtra("gid", gift.gid);
						}
						intent.putExtra("trueGift", gift.type == 8);
						intent.putExtra("isSend", true);

						self.startActivityForResult(intent, 117);
					}
				});

			}
			return v;
		}

		@Override
		public long getItemId(int position) {
			// This position-based id is what the item click listener uses to index gifts.
			return position;
		}
	};
}
