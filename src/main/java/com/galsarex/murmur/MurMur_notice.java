/*
 * Shows the user's notices as a list of rows, fetched from the server's get_notice_all endpoint 15
 * at a time. load_ReplyData posts the request, and the reply comes back to handler as what 11, or
 * as -11 on failure. The handler turns each JSON entry into a replyData and passes it to
 * makeReplyView, which builds the row and appends it to the content layout. Scrolling to the
 * bottom asks for the next page unless a load is running or paging has ended, and page, isEnd and
 * m_loadingMore hold that shared state. Tapping a row finishes the activity with result 3615
 * (murmur_id, uno) or 3613 (tno).
 */
package com.galsarex.murmur;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galsarex.config.AppConfig;
import com.galsarex.config.UserConfig;
import com.galsarex.function.RareFunction;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.moudle.ImageBox;
import com.galsarex.moudle.IpartImageCenter;
import com.galsarex.obj_class.replyData;
import com.galsarex.part.IpartActivity;
import com.galsarex.part.UnreadCenter;
import com.galsarex.record.Error_log;
import com.galsarex.ui.MyScrollView;

import galsarex.com.eddate.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MurMur_notice extends IpartActivity {
	Activity m_activity;
	boolean isEnd = false;
	boolean m_loadingMore = false;
	/**
	 * Index of the next page to request, taken from the page number the last successful reply
	 * echoed back.
	 */
	short page = 0;
	/**
	 * Page size sent as page_data, and also the end test: a reply with fewer entries than this
	 * sets isEnd.
	 */
	final int pageCount = 15;
	int unread = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去標題,設定在setContentView()之前
		UnreadCenter.getInstance(self).ClearWAL_NOTICE();
		// 儲存此分頁
		Error_log.SaveTrack("心情貼通知");
		setContentView(R.layout.murmur_notice);
		ga.sendEvent("自拍","自拍通知" , null , 1);		
		m_activity = this;
		// Default result for leaving through home or back; row taps replace it with 3615 or 3613
		// before finishing.
		this.setResult(-2);
		// Starts the first page before the scroll listener is attached, and m_loadingMore blocks a
		// second request until the reply arrives.
		load_ReplyData();
		MyScrollView myScrollView = (MyScrollView) findViewById(lib.image.R.id.scrollView);
		myScrollView.setOnScrollListener(scrollBottomListener);

		this.findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				// The transition is set right after finish so the screen slides down as it closes,
				// the same as in onBackPressed.
				m_activity.overridePendingTransition(R.anim.not_move,  R.anim.slid_down_out);
				
			}
			
			
			
		});	

	}

	@Override
	public void onResume() {
		super.onResume();
		ga.setNowScreenName("自拍通知");
	}
	
	// 製作左邊圖右邊內容的心情貼
	void makeReplyView(final replyData rp)
	{
		// Each call appends one row below the existing ones, so rows keep arrival order across
		// pages. An open notice (rp.isOpen) fills rl_open with photo, type icon, name line and
		// HTML message, while any other notice shows the masked rl_close panel instead.
		LinearLayout contentLayout = (LinearLayout) findViewById(lib.image.R.id.content);
		View view = LayoutInflater.from(m_activity).inflate(R.layout.murmur_notice_item, null);

		RelativeLayout rl_open = (RelativeLayout) view.findViewById(R.id.rl_open);
		RelativeLayout rl_close = (RelativeLayout) view.findViewById(R.id.rl_close);
		
		if(rp.isOpen){
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent it=new Intent(m_activity,MurMur_One.class);
					it.putExtra("murmur_id",rp.id);
					it.putExtra("uno", rp.user_no);
					ga.sendEvent("自拍通知","單則自拍","UserId["+rp.user_no+"]",1);		
					RareFunction.debug("AiOut","murnotice click murmur_id = "+ rp.id,2);
					RareFunction.debug("AiOut","murnotice click nuo = "+ rp.user_no,2);
					// murmur_id carries rp.id, which the handler fills from the entry's timestamp
					// field, not from an id field.
					setResult(3615, it);
					finish();
				}
			});
			rl_open.setVisibility(View.VISIBLE);
			rl_close.setVisibility(View.GONE);
			
			ImageView iv_photo = (ImageView) view.findViewById(R.id.iv_photo);
			ImageView iv_type = (ImageView) view.findViewById(R.id.iv_type);

			IpartImageCenter.LoadBmp(handler, iv_photo, rp.userPic_c,"MurMurNotice");
			final TextView tv_nicename = (TextView) view.findViewById(R.id.tv_nicename);
			tv_nicename.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Tapping the name and tapping the photo both return 3613 with target_no as
					// tno.
					Intent intent = new Intent();
					intent.putExtra("tno", rp.target_no);
					setResult(3613, intent);
					finish();
				}
			});
			
			
			iv_photo.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("tno", rp.target_no);
					setResult(3613, intent);
					finish();
				}
			});
			
			
			TextView tv_msg = (TextView) view.findViewById(R.id.tv_msg);
			TextView tv_date = (TextView) view.findViewById(R.id.tv_date);

			// Types 1 and 2 share one icon and type 3 uses another, while any other type leaves
			// iv_type as the layout sets it.
			switch(rp.notice_type){
			case 1: 	//心情貼
				iv_type.setImageResource(R.drawable.mur_listicon_12);
				break;
			case 2: 	//心情留言
				iv_type.setImageResource(R.drawable.mur_listicon_12);
				break;
			case 3: 	//讚
				iv_type.setImageResource(R.drawable.mur_listicon_11);
				break;
			}

			// age is -1 when the entry has none, so a missing age shows as "name. -1. city".
			tv_nicename.setText(rp.user_nickname+ ". " + rp.age + ". " + rp.city);
			tv_msg.setText(Html.fromHtml(rp.msg,null,null));
			tv_date.setText(rp.show_date);
		}
		else{
			// INVISIBLE keeps rl_open's space in the layout, unlike the GONE used on rl_close for
			// open rows.
			rl_open.setVisibility(View.INVISIBLE);
			rl_close.setVisibility(View.VISIBLE);
			
			// Both listeners return the same 3615 result, and only type 1 also writes the debug
			// lines.
			if(rp.notice_type == 1){
				rl_close.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						Intent it=new Intent(m_activity,MurMur_One.class);
						it.putExtra("murmur_id",rp.id);
						it.putExtra("uno", rp.user_no);
						RareFunction.debug("AiOut","murnotice click murmur_id = "+ rp.id,2);
						RareFunction.debug("AiOut","murnotice click nuo = "+ rp.user_no,2);
						setResult(3615, it);
						finish();
					}
				});
			}else{
				rl_close.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						Intent it=new Intent(m_activity,MurMur_One.class);
						it.putExtra("murmur_id",rp.id);
						it.putExtra("uno", rp.user_no);
						setResult(3615, it);
						finish();
					}
				});
			}
			
			
			TextView tv_mask_info1 = (TextView) view.findViewById(R.id.tv_mask_info1);
			TextView tv_mask_info2 = (TextView) view.findViewById(R.id.tv_mask_info2);
			TextView tv_mask_date = (TextView) view.findViewById(R.id.tv_mask_date);
			ImageView iv_msk_photo = (ImageView) view.findViewById(R.id.iv_mask_photo);
			
			IpartImageCenter.LoadBmp(handler, iv_msk_photo, rp.userPic_c,"MurMurNotice");
			
			// String 278 is the fallback: types 1 and 2 replace it with string 90, and type 3
			// shows the HTML message.
			tv_mask_info2.setText(self.getString(R.string.ezdating_string00000278));
			if (rp.notice_type == 1) {
				tv_mask_info2.setText(self.getString(R.string.ezdating_string00000090));
			}
			else if (rp.notice_type == 2) {
				tv_mask_info2.setText(self.getString(R.string.ezdating_string00000090));
			}
			else if (rp.notice_type == 3) {
				tv_mask_info2.setText(Html.fromHtml(rp.msg,null,null));
			} 
			tv_mask_info1.setText(rp.user_nickname+ ". " + rp.age + ". " + rp.city);
			
			tv_mask_date.setText(rp.show_date);
			
		}
		// The child count is read before addView, so it is this row's index; rows at indexes below
		// unread get the unopened background.
		if(contentLayout.getChildCount() < unread ){
			view.setBackgroundResource(R.color.bg_no_open);
		}
		contentLayout.addView(view);
	}
	
	private MyScrollView.ScrollListener scrollBottomListener = new MyScrollView.ScrollListener() {
		@Override
		public void onScrollBottom() {
			// Both guards are needed, since the bottom can be reached again while a page is still
			// loading or after the last page.
			if(!m_loadingMore && !isEnd){
				load_ReplyData();
			}
		}
		
		@Override
		public void onScrollDown() {
			
		}
		
		@Override
		public void onScrollTop() {
			
		}
		
		@Override
		public void onScrollUp() {
			
		}
	};
	
	// 讀取通知資料
	void load_ReplyData()
	{
		// Cleared again by the handler for both what 11 and what -11.
		m_loadingMore = true;

		// The handler receives what 11 with the result string on success, or -11 on failure.
		HttpLoader httpLoader = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/moodpost/get_notice_all.php?", handler, 11,-11);
		httpLoader.set_paraData("uno", UserConfig.getInstance().UNO);
		httpLoader.set_paraData("page", page);
		httpLoader.set_paraData("page_data", pageCount);
		// The page number is echoed back in the reply bundle, so the handler learns which page a
		// reply answers rather than trusting the current page field.
		httpLoader.set_appendData("page", (int) page);
		httpLoader.SetCache(11, 30000L, false);
		httpLoader.setPost().start();
	}

	// 產生個別心情貼的Handler
	Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg)
		{
			// 		get bundle from msg
			Bundle bundle = msg.getData();
			JSONObject object;
			JSONArray dataArr;
			RareFunction.debug("AiOut","murnotice handler("+msg.what+") = "+msg.getData(),2);
			switch (msg.what) {
			case 11:	//取得所有通知紀錄
				try {
					// Cleared before parsing, so a parse failure still lets the next scroll retry.
					m_loadingMore = false;
					m_activity.findViewById(R.id.loading_mask).setVisibility(View.GONE);

					// The "s" status field picks the path: 1 means entries follow, 0 means none,
					// and any other value is an error described by sysType and sysDesc.
					object = new JSONObject(bundle.getString("result"));
					LinearLayout contentLayout = (LinearLayout) findViewById(lib.image.R.id.content);
					// A first page (also when the cached copy is followed by the server's) replaces
					// the rows; a later page adds to them.
					if (bundle.getInt("page") == 0)
						contentLayout.removeAllViews();
					// 判斷若查詢成功就執行取得資料後做其他事情，若查詢失敗就直接提出警告
					if (object.getInt("s") == 1) {
						// Derived from the echoed page, so a reply for page 2 sets page to 3, and
						// a page-0 reply arriving twice leaves it at 1.
						page = (short) (bundle.getInt("page") + 1);
						
						dataArr = object.getJSONArray("data");
						// With pageCount 15, a reply of 15 entries keeps paging open, while one of
						// 9 ends it.
						if(dataArr.length() < pageCount)
							isEnd =true;

						// 取得心情貼資料
						for (byte b = 0; b < dataArr.length(); b++) {
							// Each entry is parsed on its own, so a malformed entry is logged and
							// skipped while the rest still get rows.
							try {
								replyData myrp = new replyData();
								myrp.id = "";
								myrp.oid = "";
								myrp.reply_to_user_no = 0;
								myrp.reply_to_user_name = "";
								myrp.msg = dataArr.getJSONObject(b).getString("msg");
								myrp.target_no = dataArr.getJSONObject(b).getString("target_no");
								myrp.isFemale = "F".equals (dataArr.getJSONObject(b).getString("gender"))? true:false;
								

								myrp.user_no = dataArr.getJSONObject(b).getString("no");

								// 這部分是取得小圖的重要物件，有完整路徑
								myrp.userPic_c = dataArr.getJSONObject(b).getString("img");
								myrp.user_nickname = dataArr.getJSONObject(b).getString("nickname");
								myrp.show_date = dataArr.getJSONObject(b).getString("show_date");
								myrp.notice_type = dataArr.getJSONObject(b).getInt("type");
								myrp.id = dataArr.getJSONObject(b).getString("timestamp");
								// If relation is missing, optInt gives 0, so the entry shows as a
								// masked row.
								myrp.isOpen = dataArr.getJSONObject(b).optInt("relation")==1? true:false;
								myrp.title = dataArr.getJSONObject(b).getString("title");
								myrp.city = dataArr.getJSONObject(b).getString("city");
								myrp.age = dataArr.getJSONObject(b).optInt("age",-1);
								
								makeReplyView(myrp);	//加入該留言的顯示

							} catch (JSONException je) {
								Error_log.ipart_ErrProcess(je,msg);
							}
						}
					} else if (object.getInt("s") == 0) {

						((TextView)m_activity.findViewById(R.id.nodata_text)).setText(R.string.ezdating_string00000190);
						isEnd = true;
					} else {
						Error_log.ipart_ErrMsg(m_activity,object.getString("sysType"), object.getString("sysDesc"));
					}

					// Checked after every reply, so the empty-state view appears only when no rows
					// were built.
					if (((LinearLayout) findViewById(lib.image.R.id.content)).getChildCount() == 0)
						m_activity.findViewById(R.id.nodata).setVisibility(View.VISIBLE);
					else
						m_activity.findViewById(R.id.nodata).setVisibility(View.GONE);
				} catch (JSONException je) {
					Error_log.ipart_ErrProcess(je,msg);
				} catch (Exception ne) {
					Error_log.ipart_ErrProcess(ne,msg);
				}
				break;
			// Sent when an image load started by IpartImageCenter.LoadBmp with this handler
			// completes.
			case 987:		//加載圖片
				ImageBox box = (ImageBox) msg.obj;
				box.setBitmapToViewAndDestory();
				break;
			case -11:		//取信息方面的錯誤訊息
				// page is not advanced, so the next scroll to the bottom asks for the same page
				// again.
				m_loadingMore = false;
				m_activity.findViewById(R.id.loading_mask).setVisibility(View.GONE);
				break;
			}
		};
	};

	@Override
	public void onBackPressed()
	{
		finish();
		m_activity.overridePendingTransition(R.anim.not_move,  R.anim.slid_down_out);
	}

}
