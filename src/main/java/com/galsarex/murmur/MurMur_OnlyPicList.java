/*
 * Shows one user's posted pictures as a grid of three per row, fetched from the server twenty at a
 * time. onCreate reads the user number, sizes the cells, requests the first page and attaches a
 * listener that calls loadData again whenever the scroll view reaches its bottom. Each page's
 * answer comes back to the handler as message 1, where every item is appended to the static
 * PhotoShowMeMurMur.Tarr list and gets an ImageView in the current row. Bitmaps arrive later on
 * the same handler as message 987. The page, isEnd and m_loadingMore fields decide when another
 * request may go out.
 */
package com.galsarex.murmur;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galsarex.config.AppConfig;
import com.galsarex.function.RareFunction;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.moudle.ImageBox;
import com.galsarex.moudle.IpartImageCenter;
import com.galsarex.part.IpartActivity;
import com.galsarex.record.Error_log;
import com.galsarex.ui.MyScrollView;

import galsarex.com.eddate.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MurMur_OnlyPicList extends IpartActivity {
	Activity m_activity;
	/**
	 * isEnd becomes true when the server answers s == 0. m_loadingMore is set by loadData and
	 * cleared by the handler, so only one page request is in flight at a time.
	 */
	boolean isEnd = false, m_loadingMore = false;
	int uno = 0;
	/**
	 * Page index sent to the server. It only advances after a page that answered s == 1, and while
	 * it is 0 loadData empties the shared Tarr list.
	 */
	short page = 0;

	/**
	 * tr is the row currently being filled.
	 */
	LinearLayout table = null, tr = null;
	/**
	 * Cell height in pixels. It stays 1 until onCreate sets it to a third of the screen width.
	 */
	int max_width = 1;
	/**
	 * Number of pictures already placed in tr, counted from 0.
	 */
	byte col_num = 0;
	
	private MyScrollView.ScrollListener scrollBottomListener = new MyScrollView.ScrollListener() {
		@Override
		public void onScrollUp() {
		}

		@Override
		public void onScrollTop() {
		}

		@Override
		public void onScrollDown() {
		}

		// Fires only when no request is pending and the last page has not been reached.
		@Override
		public void onScrollBottom() {
			if (!m_loadingMore) {
				if (!isEnd)
					loadData();
			}
		}
	};

	/**
	 * Failure answers from loadData's loader carry what -1. No case matches them, but they still
	 * clear m_loadingMore.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			JSONObject obj = null;
			// Any message except a finished image (987) clears the flag, so the next scroll
			// to the bottom may request another page.
			if (msg.what != 987)
				m_loadingMore = false;

			switch (msg.what) {
			// Message from IpartImageCenter.LoadBmp carrying the target view and its bitmap. The
			// bitmap goes through RareFunction.getRectBitmap before it is shown.
			case 987:
				((ImageBox)msg.obj).iv.setImageBitmap(RareFunction.getRectBitmap(((ImageBox)msg.obj).bmp));
				break;
			case 1:
				try {
					// Every view of this page shares one params object. It is width MATCH_PARENT
					// with weight 1 and height max_width, so the three cells split a row's width
					// evenly.
					LinearLayout.LayoutParams param=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,max_width);
					param.weight=1;
					obj = new JSONObject(bundle.getString("result"));
					// s == 1 means a page of data, s == 0 means no more pages, and any other value
					// is shown as an error built from sysType and sysDesc.
					if (obj.getInt("s") == 1) {
						page++;
						JSONArray tempArr = obj.getJSONArray("data");
						for (byte aa = 0; aa < tempArr.length(); aa++) {
							try {
								final onlyPicItem item = new onlyPicItem();
								item.t = tempArr.getJSONObject(aa).getString("timestamp");
								item.user_nickname = tempArr.getJSONObject(aa).getString("user_nickname");
								item.uno = tempArr.getJSONObject(aa).getInt("user_no");
								item.image_id = tempArr.getJSONObject(aa).getString("image_photo_id");
								item.image = tempArr.getJSONObject(aa).getString("image_ori");
								item.reply_cnt = tempArr.getJSONObject(aa).getInt("reply_cnt");
								item.good_cnt = tempArr.getJSONObject(aa).getInt("good_cnt");
								item.msg = tempArr.getJSONObject(aa).getString("msg");
								// Tarr is shared with PhotoShowMeMurMur, and its order matches the
								// grid's order.
								PhotoShowMeMurMur.Tarr.add(item);
								ImageView iv = new ImageView(m_activity);
								iv.setTag(item);
								IpartImageCenter.LoadBmp(handler, iv, tempArr.getJSONObject(aa).getString("image_ori"), "MurMurOnlyPicList");
								iv.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Intent i = new Intent(m_activity, PhotoShowMeMurMur.class);
										// The index is looked up at click time, so it is the
										// item's position in Tarr as the list stands then.
										i.putExtra("index", PhotoShowMeMurMur.Tarr.lastIndexOf(item));
										m_activity.startActivityForResult(i, 117);
										overridePendingTransition(R.anim.slid_left, R.anim.slid_out_left);
									}
								});
								
								// three pictures per row, start a new row when the current one is full
								if (tr == null || col_num++ >= 2) {
									tr = new LinearLayout(m_activity);
									table.addView(tr);
									col_num = 0;
								}
								
								tr.addView(iv,param);

							} catch (JSONException e) {
								// A malformed item is logged and skipped, and the rest of the page
								// is still built.
								Error_log.ipart_ErrProcess(e, msg);
							}

						}
					} else if (obj.getInt("s") == 0) {
						// Stops onScrollBottom from requesting further pages.
						isEnd = true;
					} else {
						Error_log.ipart_ErrMsg(m_activity,obj.getString("sysType"), obj.getString("sysDesc"));
					}
				} catch (JSONException e) {
					Error_log.ipart_ErrProcess(e, msg);
				}catch(Exception e){
					Error_log.ipart_ErrProcess(e, msg);
				}
				break;
			}
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.murmur_onlypic_list);
		findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.slid_right, R.anim.slid_out_right);
			}
		});
		m_activity = this;
		Error_log.SaveTrack("\u5fc3\u60c5\u8cbc\u53ea\u770b\u5716");
		// The intent must carry extras with "uno". Without a positive number the activity closes
		// at once.
		uno = getIntent().getExtras().getInt("uno");
		if (uno > 0) {
			// For example, 1080 pixels wide / 3.0 = 360, so each cell is 360 pixels tall.
			max_width = (int)(Resources.getSystem().getDisplayMetrics().widthPixels/3.0);
			loadData();
			((MyScrollView) findViewById(lib.image.R.id.scrollView)).setOnScrollListener(scrollBottomListener);
		} else {
			finish();
		}
	}

	void loadData() {
		if (page == 0)
			PhotoShowMeMurMur.Tarr.clear();
		m_loadingMore = true;
		// The loader reports success to the handler as what 1 and failure as what -1.
		HttpLoader loginHttp = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/moodpost/get_photo_all.php?", handler, 1, -1);
		loginHttp.set_paraData("uno", uno);
		loginHttp.set_paraData("page", page);
		// Twenty items per page, which stays within the byte loop counter in the handler.
		loginHttp.set_paraData("page_data", 20);
		loginHttp.set_paraData("mobile_width", Resources.getSystem().getDisplayMetrics().widthPixels);
		loginHttp.setPost().start();
	}
}
