/*
 * Shows the gifts the user has received in a pull-to-refresh list that loads one page at a time
 * from the server. load_data sends a GET for the current page, the reply comes back through
 * handler as message 1, and parse_gifts appends entries to gifts and advances page; MyGiftAdapter
 * draws rows straight from that list. The m_loadingMore flag is shared by load_data, the refresh
 * listener and the handler, so only one page request is in flight at a time. When the first page
 * reports new gifts, a dialog is shown, and its result can trigger an open-all request followed by
 * a full reload. Tapping an unopened store gift opens just that gift, and the reply updates the
 * matching row.
 */
package com.galsarex.gift;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galsarex.config.AppConfig;
import com.galsarex.config.UserConfig;
import com.galsarex.function.RareFunction;
import com.galsarex.function.StringParser;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.moudle.ImageBox;
import com.galsarex.moudle.IpartImageCenter;
import com.galsarex.part.IpartFragment;
import com.galsarex.record.Error_log;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import galsarex.com.eddate.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyGift_V3 extends IpartFragment {
	/**
	 * Returns a fresh fragment with no arguments, so every instance starts from page 0 with an
	 * empty list.
	 */
	public static IpartFragment newInstance()
	{
		return new MyGift_V3();
	}
	
	/**
	 * Replaced by initAdapter, and the instance created there is the one attached to the list.
	 */
	MyGiftAdapter adapter;
    PullToRefreshListView ls;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		html = inflater.inflate(R.layout.gift_v3_mylist, null);
		adapter = new MyGiftAdapter();
		
		ls = (PullToRefreshListView) html.findViewById(R.id.listView);
		
		
		html.findViewById(R.id.btn_home).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				self.ClosedisplayALLFragment();
			}
		});
		
		html.findViewById(R.id.div_menu2).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				self.SendGiftListClick();
			}
		});
		
		html.findViewById(R.id.div_menu3).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				self.Gift_WishList();
			}
		});
		
		ls.setOnItemClickListener(null);
		
		// If a page load is still running, this only stops the spinner. Otherwise it resets to
		// page 0 and empties the list before fetching, so the first page is not appended after old
		// rows.
		ls.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				if (m_loadingMore) {
					ls.onRefreshComplete();
					return;
				}
				page = 0;
				gifts.clear();
				adapter.notifyDataSetChanged();
				load_data();
			}
		});
		
		// Asks for the next page, and load_data ignores the call while a request is still pending.
		ls .setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				load_data();
			}
		});
		
		// The response is delivered later as a handler message, and by then initAdapter has
		// attached the adapter that parse_gifts notifies.
		load_data();
		initAdapter();
		return html;
	}

	void initAdapter()
	{
		adapter = new MyGiftAdapter();
		ls.setAdapter(adapter);
	}
	
	
	/**
	 * Zero-based index of the next page to request. It is incremented only after a reply with s
	 * equal to 1 has been parsed, and get_count is sent as the page size.
	 */
	int page = 0;
	int get_count = 10; 
	
	/**
	 * Set by load_data and cleared in handler cases 1 and -1. It keeps scroll and pull events from
	 * firing overlapping requests.
	 */
	private boolean m_loadingMore = false;
	/**
	 * Set when the server answers with s equal to 0.
	 */
	private boolean isEnd = false;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		RareFunction.debug("requestCode:" + requestCode, 3);
		if(requestCode == 3367)
		{
			if(resultCode == 647234)
			{
				// open all new gifts at once
				HttpLoader loader = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/gbox/gbox_new_open_all.php?",handler,9,-1);
				
				loader.setGet().start();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The reply must hold an integer s. A value of 0 marks the end, 1 carries a data array, and
	 * any other value is reported through sysType and sysDesc. Each entry is parsed in its own
	 * try, so an entry with a missing key is skipped while the rest are still added.
	 */
	private void parse_gifts(String result)
	{
		try {
			JSONObject rinfo = new JSONObject(result);
			if(rinfo.getInt("s") == 0)
			{
				isEnd = true;
				return;
			}
			
			if ( rinfo.getInt("s") == 1 )
			{
				JSONArray rdata = rinfo.getJSONArray("data");
				SimpleDateFormat FormatType0 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				SimpleDateFormat FormatType1 = new SimpleDateFormat("MM-dd");
				SimpleDateFormat FormatType2 = new SimpleDateFormat("HH:mm");
				for ( int i = 0 ; i < rdata.length() ; i ++ )
				{
					try{
						JSONObject each = rdata.getJSONObject(i);
						MyGiftItem newGift = new MyGiftItem();
						newGift.gid = each.getInt("id");
						newGift.YMD = each.getString("YMD");
						newGift.title = each.getString("title");
						newGift.type  = each.getInt("type"); 
						newGift.msg = each.getString("msg");
						newGift.img = each.getString("img");
						newGift.give_user_sex = each.getString("give_user_sex");
						newGift.create_dt = each.getString("create_d");
						newGift.give_vip_level = each.getInt("give_vip_level");
						newGift.give_online = each.getInt("give_online");
						newGift.expire_dt = each.getString("expire_dt");
						// Defaults to false and is overwritten only for type 8 entries, which
						// carry is_reply.
						newGift.isReply = false;
						
						newGift.user_no = each.getString("give_user_no");
						newGift.user_pic = each.getString("give_user_pic");
						newGift.user_age = each.getString("give_user_age");
						newGift.user_from = each.getString("give_user_from");
						newGift.user_job = each.getString("give_user_job");
						newGift.user_nickname = each.getString("give_user_nickname");
						
						// Only type 8 entries carry the store-gift fields. The open date is read
						// only when the open status is 1; otherwise it is set to an empty string.
						if ( newGift.type == 8 ) {
							newGift.isReply = each.getInt("is_reply") == 1;
							newGift.familymart_gift_id = each.getInt("familymart_gift_id");
							newGift.familymart_gift_pin = each.getString("familymart_gift_pin");
							
							newGift.isReceive = each.getInt("familymart_gift_open_status") == 1;
							if ( newGift.isReceive ) {
								newGift.familymart_gift_open_dt = each.getString("familymart_gift_open_dt");
							} else {
								newGift.familymart_gift_open_dt = "";
							}
							
							newGift.recycle = each.getInt("familymart_gift_recycle") == 1;
						}
						
						gifts.add(newGift);
					}catch (Exception e) {
						e.printStackTrace();
					}
					
				}
				// new_cnt is read only for the first page. For example, a first page with new_cnt
				// 3 shows GiftDialog with a body formatted from "3", and its result returns
				// through onActivityResult as 3367.
				if ( page == 0 ) {
					int new_cnt = rinfo.getInt("new_cnt");
					adapter.notifyDataSetChanged();
					
					if ( new_cnt > 0 ) {
						Intent intent = new Intent(self, GiftDialog.class);
						intent.putExtra("title", "ipart");
						intent.putExtra("body", StringParser.iPairStrFormat("galsarex_error00000014", String.valueOf(new_cnt)));
						self.startActivityForResult(intent, 3367);
					}
				}
				// Advances even when the data array is empty, so the next scroll asks for the
				// following page.
				page++ ;
				adapter.notifyDataSetChanged();
				
			}else{
				Error_log.ipart_ErrMsg(self, rinfo.getString("sysType"), rinfo.getString("sysDesc"));
			}
		} catch (Exception e) {
			Error_log.ipart_ErrProcess(e, result);
		}
	}
	
	/**
	 * Shared list: parse_gifts appends to it, pull-to-refresh and reload_data clear it, and the
	 * adapter and the 991 handler read it by position.
	 */
	ArrayList<MyGiftItem> gifts = new ArrayList();
	public class MyGiftAdapter extends BaseAdapter
	{
		 /**
		  * Inflates one row and caches its child views in a Holder stored as the tag, so recycled
		  * rows skip the findViewById lookups.
		  */
		 View makeView()
	    {
	    	Holder holder = new Holder();
	    	
	    	View v = self.getLayoutInflater().inflate(R.layout.gift_v3_listitem, null);
			holder.iv_photo = (ImageView) v.findViewById(R.id.iv_photo);
			holder.mask = (ImageView) v.findViewById(R.id.mask);

			holder.iv_online = (ImageView) v.findViewById(R.id.iv_online);
			holder.gdata = (ImageView) v.findViewById(R.id.gdata);
			
			holder.tv_moreinfo = (TextView) v.findViewById(R.id.tv_moreinfo);
			holder.tv_distance = (TextView) v.findViewById(R.id.tv_distance);
			holder.tv_age = (TextView) v.findViewById(R.id.tv_age);
			
			
			holder.tv_nickname = (TextView) v.findViewById(R.id.tv_nickname);
			
			holder.gtext = (TextView) v.findViewById(R.id.gtext);
			holder.gtime = (TextView) v.findViewById(R.id.gtime);
			holder.r2 = (RelativeLayout) v.findViewById(R.id.rl2);
			
			v.setTag(holder);
	    	return v;
	    }
		
		@Override
		public int getCount() {
			return gifts.size();
		}
		
		class Holder{
			ImageView iv_photo;
			ImageView mask;
			ImageView iv_online;
			
			ImageView gdata;
			
			TextView tv_moreinfo,tv_distance,tv_age,tv_nickname,gtext;
			TextView gtime;
			
			RelativeLayout r2;
		}
		
		@Override
		public Object getItem(int position) {
			return gifts.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			// The id is just the position, so ids shift whenever the list is reloaded.
			return position;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			// Reuses a recycled row when one is given. The whole row is made non-clickable because
			// only the photo, the nickname and r2 react to taps.
			View view = null;
		    if ( convertView == null ) 
		    {
		    	view = makeView();
		    } 
		    else 
		    {
		    	view = convertView;
		    }
		    
		    view.setOnClickListener(null);
		    view.setClickable(false);
		    
			final Holder holder = (Holder) view.getTag(); 
			
			final MyGiftItem gift = gifts.get(position);
			if ( gift != null )
			{
				// Image loads report back to handler, and each finished image is applied in case
				// 987.
				IpartImageCenter.LoadBmp(handler, holder.iv_photo, gift.user_pic,"MyGift");
				IpartImageCenter.LoadBmp(handler, holder.gdata, gift.img,"MyGift");
				IpartImageCenter.Continue();
				
				// A VIP level of 1 shows the VIP overlay on the photo; any other level sets the
				// mask to the Empty color resource.
				if ( gift.give_vip_level == 1)
				{
					holder.mask.setImageResource(R.drawable.photo_vip);
				}else
				{
					holder.mask.setImageResource(R.color.Empty);
				}
				
	            holder.iv_online.setVisibility(gift.give_online == 1 ? View.VISIBLE : View.INVISIBLE);
	            
	            holder.tv_age.setText(gift.user_age);
	            
	            UserConfig.getInstance();
	            
	            
	            // Only "F" gets the female icon and background. Any other value, including null,
	            // falls through to the male style.
	            if ( "F".equals(gift.give_user_sex) )
	            {
	            	holder.tv_age.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.list_icon_girl), null, null, null);
	            	holder.tv_age.setBackgroundResource(R.drawable.sex_female_bg);
	            }
	            else
	            {
	            	holder.tv_age.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.list_icon_boy), null, null, null);
	            	holder.tv_age.setBackgroundResource(R.drawable.sex_male_bg);
	            }
	            
				holder.tv_nickname.setText(gift.user_nickname);
				
				holder.iv_photo.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						// Integer.parseInt throws if user_no is not numeric.
						self.OtherProfileClick(Integer.parseInt(gift.user_no) );
					}
				});
				
				holder.tv_nickname.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						self.OtherProfileClick(Integer.parseInt(gift.user_no) );
					}
				});
				
				// With user_from "A" and user_job "B", the text becomes " | A | B | ".
				holder.tv_moreinfo.setText(String.format(" | %1$s | %2$s | ",gift.user_from,gift.user_job ));
				
				holder.gtime.setText(gift.create_dt);
				

	            // type 8 is a real (store) gift
	            if ( gift.type == 8  ) {
	            	// Three states for store gifts. Recycled gifts show the expire date on gray
	            	// with no click. Received gifts show the title and open GiftOne_V3. Unopened
	            	// gifts show a pink button that asks the server to open them.
	            	if ( gift.recycle ) {
	            		holder.gtext.setText("galsarex_error00000036 " + gift.expire_dt);
		            	holder.r2.setBackgroundResource(R.drawable.btn_gray_3);
		    			holder.r2.setOnClickListener(null);
	            	} else {
	            		if ( gift.isReceive ) {
			    			holder.gtext.setText(gift.title);
			    			holder.r2.setBackgroundResource(R.drawable.btn_gray_3);
			    			// Passes familymart_gift_id, img and isReply instead of gid, and
			    			// trueGift is true for this branch.
			    			holder.r2.setOnClickListener(new OnClickListener(){
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(self, GiftOne_V3.class);
									if ( gift.type == 8  ) {
										intent.putExtra("gid", gift.familymart_gift_id );
										intent.putExtra("img", gift.img );
										intent.putExtra("isReply", gift.isReply );
									} else {
										intent.putExtra("gid", gift.gid );
									}
									intent.putExtra("trueGift", gift.type == 8);
									self.startActivityForResult(intent,117);
								}
							});	
	    				} else {
	    					holder.gtext.setText("galsarex_error00001946");
			    			holder.r2.setBackgroundResource(R.drawable.btn_pink_2);
			    			// The position goes along as "index" so the what 991 reply can find the
			    			// row.
					    					holder.r2.setOnClickListener(
							    					new OnClickListener(){
											    			@Override
														public void onClick(View v) {
											    				RareFunction.debug("open gift");
											    				// Sends familymart_gift_id as gid. The success reply
											    				// is handled in case 991.
											    				HttpLoader loader = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/gbox/gbox_new_open.php?",handler,991,-991);
											    				loader.set_paraData("gid", gift.familymart_gift_id);
											    				loader.set_appendData("index", position);
											    				loader.setGet().start();
													    	}
										    			});
	    				}
	            	}
	            } else {
	            	// Non-store gifts always show their title on gray, and a tap opens GiftOne_V3
	            	// with the plain gid and trueGift false.
	            	holder.gtext.setText(gift.title);
	    			holder.r2.setBackgroundResource(R.drawable.btn_gray_3);
	    			holder.r2.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(self, GiftOne_V3.class);
							if ( gift.type == 8  ) {
								intent.putExtra("gid", gift.familymart_gift_id );
								intent.putExtra("img", gift.img );
							} else {
								intent.putExtra("gid", gift.gid );
							}
							intent.putExtra("trueGift", gift.type == 8);
							self.startActivityForResult(intent,117);
						}
					});
	            }
			}
			
			return view;
		}
		
	}
	
	/**
	 * Dispatches by message code: 987 for a finished image, 1 for a list page, -1 for a failed
	 * list load, 991 for a single opened gift, and 9 for open-all.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch ( msg.what )
			{
			// image download finished
			case 987:{
				final ImageBox box = (ImageBox) msg.obj;
				box.setBitmapToViewAndDestory();
			}break;
			// gift list page loaded
			case 1:
				// Stops the spinner and clears the loading flag, then parses. The nodata view is
				// shown only when the list is still empty after parsing.
				ls.onRefreshComplete();
				m_loadingMore = false;
				
				parse_gifts(msg.getData().getString("result"));
				html.findViewById(R.id.loading_mask).setVisibility(View.GONE);
				if(gifts.size() == 0)
					html.findViewById(R.id.nodata).setVisibility(View.VISIBLE);
				else
					html.findViewById(R.id.nodata).setVisibility(View.GONE);
				
				m_loadingMore = false;
				break;
			// gift list load failed
			case -1:
				ls.onRefreshComplete();
				m_loadingMore = false;
				html.findViewById(R.id.loading_mask).setVisibility(View.GONE);
				break;
			// single gift opened
			case 991:{
				try {
					JSONObject rinfo = new JSONObject(msg.getData().getString("result"));
					if(rinfo.getInt("status") == 1)
					{
						// The index is the row position appended when the request was sent. Status
						// 1 marks that gift as received and stores the pin returned in data, and
						// the notify redraws the row as received.
						gifts.get(msg.getData().getInt("index")).isReceive = true;
						gifts.get(msg.getData().getInt("index")).familymart_gift_pin = rinfo.getString("data");
						adapter.notifyDataSetChanged();
					}
				}catch (Exception e) {
					Error_log.ipart_ErrProcess(e, msg);
				}
			}break;
			// all gifts opened
			case 9:{
				try {
					JSONObject rinfo = new JSONObject(msg.getData().getString("result"));
					
					if(rinfo.getInt("status") == 1)
					{
						// Status 1 reloads from page 0 so that every row shows its opened state.
						reload_data();
					}
				} catch (Exception e) {
					Error_log.ipart_ErrProcess(e, msg.getData().getString("result"));
				}
			}
			}
		}
	};
	
	/**
	 * Resets page and the list, attaches a fresh adapter, and fetches the first page again.
	 */
	private void reload_data()
	{
		page = 0;
        gifts.clear();
        initAdapter();
        load_data();
	}
	
	/**
	 * Sends a GET with page and page_data only when no request is pending. A success arrives as
	 * message 1 and a failure as -1.
	 */
	private void load_data()
	{
		if(!m_loadingMore)
		{
			m_loadingMore = true;
			HttpLoader loader = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/gbox/gbox_new_gift_list.php?",handler,1, -1);
			
			loader.set_paraData("page", page);
			loader.set_paraData("page_data", get_count);
			loader.setGet().start();
		}
	}
}
