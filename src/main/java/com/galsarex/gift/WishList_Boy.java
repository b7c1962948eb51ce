/*
 * Shows the signed-in user's wish list, paged from the server, and lets them unlock a person's
 * details with points, send a gift, or delete a wish. load_data fetches a page, the shared handler
 * receives every reply on the thread that created it, and parse_data appends rows to arr, which
 * WishListAdapter draws. Paging state lives in m_loadingMore, isEnd and nxtUri: pull-to-refresh
 * resets all three, and the last-row listener pages forward. A locked row's send button runs
 * checkIPoint, then 7332 and 7333 replies, which fill that row in place.
 */
package com.galsarex.gift;

import android.net.ParseException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galsarex.config.AppConfig;
import com.galsarex.function.CommonFunction;
import com.galsarex.function.DialogBuilder;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.moudle.ImageBox;
import com.galsarex.moudle.IpartImageCenter;
import com.galsarex.part.IpartFragment;
import com.galsarex.record.Error_log;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import galsarex.com.eddate.R;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 心願清單
 * 可以對心願中的對象，直接傳送禮物
 */
public class WishList_Boy extends IpartFragment {	
	PullToRefreshListView ls;
	/**
	 * True while a page request is out. load_data sets it and the handler's -1 and 1 cases clear
	 * it, so load_data never starts a second page request while one is pending.
	 */
	private boolean m_loadingMore = false;
	/**
	 * Stops scroll paging once the server sends no nxtUri, returns an empty page, or the request
	 * fails. Only pull-to-refresh clears it.
	 */
	private boolean isEnd = false;
	WishListAdapter adapter;
	
	/**
	 * null means the next load asks for the first page. Otherwise it holds the full next-page URL
	 * the server sent, or "" once paging has ended.
	 */
	String nxtUri = null;
	
	public static IpartFragment newInstance() {
    	WishList_Boy fragment = new WishList_Boy();
        return fragment;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		html = inflater.inflate(R.layout.gift_v3_wishlist, null);
		IpartImageCenter.clearOnlineQuene();
		
		//home
		html.findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener(){ 
			@Override public void onClick(View v) {
				self.ClosedisplayALLFragment();
            }});
		//我的禮物
		html.findViewById(R.id.div_menu1).setOnClickListener(new View.OnClickListener(){ 
			@Override public void onClick(View v) {
				self.MyGiftListClick();
            }});
		//送禮物
		html.findViewById(R.id.div_menu2).setOnClickListener(new View.OnClickListener(){ 
			@Override public void onClick(View v) {
				self.SendGiftListClick();
            }});
		
		ls = (PullToRefreshListView)html.findViewById(R.id.listView);
		ls.setOnItemClickListener(null);
		// Pull-to-refresh resets paging and empties the list before reloading. A pull made while
		// a request is still in flight is ignored; that request's reply stops the spinner.
		ls.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				if(m_loadingMore)
					return;
				isEnd = false;
				nxtUri = null;
				arr.clear();
				adapter.notifyDataSetChanged();
				load_data();
			}
			});
		ls.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener(){ 
			@Override public void onLastItemVisible() {
				// Reaching the last row fetches the next page. load_data itself drops the call if
				// a page is already loading.
				if(!isEnd)
					load_data();
			}
		});		
		adapter = new WishListAdapter();
		ls.setAdapter(adapter);
		
		// Loads the first page. The handler's -1 and 1 cases hide the loading mask when the reply
		// arrives.
		load_data();		
		
		
		return html;
	}
	
	/**
	 * Starts one GET whose reply comes to the handler as what 1, or -1 on network failure. It does
	 * nothing while m_loadingMore is set.
	 */
	public void load_data(){
		if(!m_loadingMore){
			m_loadingMore = true;
			
			String url;
			// The first page sends type=wishRecord&size=10. Later pages replay the server's nxtUri
			// as given, with no parameters added.
			if(nxtUri == null) {
				HttpLoader loader = new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/gt/interest/index.php?", handler, 1, -1); 
				url = "";	
				loader.set_paraData("type", "wishRecord");
				loader.set_paraData("size", 10);
			
				loader.setGet().start();
			}
			else {	
				url = nxtUri;	
				
				HttpLoader httpLoader = new HttpLoader(url, handler, 1, -1);
				httpLoader.setGet().start();
			}			
		} 
	}
	
	/**
	 * msg.what picks the case: 1 is a page, -1 a network error, 7332 the point check, 7333 the
	 * unlock payment and 987 an image. Any other code, such as 5555 from delete, passes through
	 * with no action.
	 */
	private Handler handler = new Handler() { 
		@Override public void handleMessage(Message msg) {
			switch (msg.what){
			case -1: // net error
				ls.onRefreshComplete();
				html.findViewById(R.id.loading_mask).setVisibility(View.GONE);
				m_loadingMore = false;
				// Marking the end after a failure stops scroll-triggered retries until the user
				// pulls to refresh.
				isEnd = true;
				
				break;			
			case 1: //refresh
				ls.onRefreshComplete();
				html.findViewById(R.id.loading_mask).setVisibility(View.GONE);
				
				parse_data(msg.getData().getString("result"));
				// The empty-state view tracks arr as a whole, so it only shows when no rows have
				// loaded at all.
				if(arr.size() == 0)
					html.findViewById(R.id.nodata).setVisibility(View.VISIBLE);
				else
					html.findViewById(R.id.nodata).setVisibility(View.GONE);
			
				// Cleared after parse_data has set nxtUri and isEnd, so the next load uses the new
				// page link.
				m_loadingMore = false;
				
				break;
				
			// Reply to checkIPoint. With s == 1, the server's title is shown in a confirm dialog,
			// and confirming sends the payment with tno (already URL-encoded) plus the echoed pos.
			// With s == 0, ValueAdd is called instead; any other s does nothing.
			case 7332:
				try	{
					Bundle data = msg.getData(); 
					String jsonStr = msg.getData().getString("result");

					JSONObject respJson = new JSONObject(jsonStr);
					int s = respJson.getInt("s");
					if (s == 1) {
						final int pos = data.getInt("pos");
				        String msgStr = respJson.getString("title");
						DialogBuilder talk = new DialogBuilder(self,0);
                        talk.setMessage(msgStr)
                        .setYesClick(getString(R.string.ezdating_string00000148), new View.OnClickListener() {
        					@Override public void onClick(View v) {				
        					
        						HttpLoader loader = new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/interest/app_interest_pay.php?", handler, 7333);
        						loader.set_paraData("t", 2);
        						loader.set_paraData("data_id", data.getString("tno"));
        						loader.set_appendData("pos", pos);
        						
        						loader.setGet().start();
        			
    				            talk.dismiss();
                           }})
                        .setNoClick(getString(R.string.ezdating_string00000005), new View.OnClickListener() {
        					@Override public void onClick(View v) {				
    				            talk.dismiss();
                           }})
                        .show();
					} else if (s == 0) {
						CommonFunction.ValueAdd(self);
					} 	
				} catch (JSONException e) {
					Error_log.ipart_ErrProcess(e, msg.getData().getString("result"));
				} catch (ParseException e) {
					Error_log.ipart_ErrProcess(e, msg.getData().getString("result"));
				} catch (Exception ex) {
					Error_log.ipart_ErrProcess(ex,  msg.getData().getString("result"));
				}
			
				break;	
				
			// Unlock reply. The row at the echoed pos takes the server's number, nickname and
			// image. Setting isRelation makes getView load the real photo and makes its send
			// button send a gift directly.
			case 7333:
				try	{
					Bundle data = msg.getData(); 
					String jsonStr = msg.getData().getString("result");

					JSONObject respJson = new JSONObject(jsonStr);
					int s = respJson.getInt("s");
					if (s == 1) {
						JSONObject d = respJson.getJSONObject("d");
                        
                        //填值
    					Wish_data w = arr.get(data.getInt("pos"));
                        w.target_no = d.getString("no");
                        w.nickname = d.getString("nickname");
                        w.pic = d.getString("img");
                        w.isRelation = true;
                        
        				adapter.notifyDataSetChanged();
					} else {
						Error_log.ipart_ErrMsg(self, respJson.getString("sysType"), respJson.getString("sysDesc"));
					}
				} catch (JSONException e) {
					Error_log.ipart_ErrProcess(e, msg);
				} catch (ParseException e) {
					Error_log.ipart_ErrProcess(e, msg);
				} catch (Exception ex) {
					Error_log.ipart_ErrProcess(ex, msg);
				}
			
				break;					
			case 987: //set image view async
				ImageBox box = (ImageBox)msg.obj;
				box.setBitmapToViewAndDestory();
				break;
				
				
			}
		} 
	};	
	
	/**
	 * Rows in server order. Pages append to it, pull-to-refresh clears it and delete removes from
	 * it; the adapter reads it by position.
	 */
	ArrayList<Wish_data> arr = new ArrayList<Wish_data>();
	/**
	 * One wish row, built from one JSON item in parse_data. The 7333 reply later overwrites
	 * target_no, nickname, pic and isRelation.
	 */
	class Wish_data{
		public String target_no;
		public String pic;
		public String nickname;
		public int age;
		public String from;	
		public String constellation;
		public String job;		
		public int vip_level;
		public int online;
		
		public String gift_img;
		public String giftName;
		public String thought;
		public String create_dt;
		public int id;
		
		public int gift;				
		public boolean isEach;
		/**
		 * An empty string hides the distance view in getView.
		 */
		public String distance;
		/**
		 * Chooses both the photo (real or placeholder) and the send action (unlock or send gift).
		 */
		public boolean isRelation;
		public boolean isAvailable;
		
	}
	
	/**
	 * Appends one page of rows and updates nxtUri and isEnd. If s is not 1 or d is null, nothing
	 * changes. A reply that is not valid JSON is logged.
	 */
	private void parse_data(String json){
		try {
			JSONObject respJson = new JSONObject(json);
			int s = respJson.getInt("s"); 
			if(s==1){
				//回傳正常
				if(!respJson.isNull("d")){
					String nt = null;
					// With no nxtUri this page is the last. nxtUri becomes "" rather than null, so
					// a later load can't restart at page one, and isEnd stops scroll loads.
					if(respJson.isNull("nxtUri")) {
						nt = "";
						isEnd = true;
					}
					else
						nt = respJson.getString("nxtUri");
					
					this.nxtUri = nt;
											
					JSONArray result = respJson.getJSONArray("d");
					if(result != null){
						// An empty page also ends paging, even when a nxtUri came with it.
						if(result.length() > 0){
						} else {
							isEnd = true;
						}
						
						for(int i=0; i < result.length() ;i++)
						{
							// Each item is parsed in its own try, since getString and getInt throw
							// on a missing key. A bad item is skipped with its stack trace
							// printed, and the rest of the page still loads.
							try{
								JSONObject item = result.getJSONObject(i);
								Wish_data obj = new Wish_data();		
								obj.target_no = item.getString("target_no");
								obj.nickname = item.getString("nickname"); 
								obj.from = item.getString("from");	
								obj.job = item.getString("job");	
								obj.vip_level = item.getInt("vip_level");
								obj.online = item.getInt("online");
								obj.gift_img = item.getString("gift_img");
								obj.giftName = item.getString("gift_name");
								obj.thought = item.getString("thought");
								obj.create_dt = item.getString("create_dt");
								obj.pic = item.getString("pic");
								obj.distance = item.getString("distance");
								obj.constellation = item.getString("constellation");
								obj.id = item.getInt("id");
								obj.age = item.getInt("age");
								obj.gift = item.getInt("gift");		
								obj.isEach = item.getInt("each") == 1;
								obj.isRelation = item.getInt("relation")== 1;
								// Rows not yet unlocked show a fixed nickname instead of the
								// server's.
								if(!obj.isRelation)
									obj.nickname = "galsarex_error00000494";
								obj.isAvailable = item.getInt("available")== 1;
								arr.add(obj);
								
								IpartImageCenter.Continue();
							}
							catch(Exception ex){
								ex.printStackTrace();
							}
						}
						
						adapter.notifyDataSetChanged();
						IpartImageCenter.Continue();
					}
				}
			}
		} catch (Exception ex) {
			Error_log.ipart_ErrProcess(ex, json);
		}
	}
	
	/**
	 * Reads arr directly; an item's id is just its position.
	 */
	class WishListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return arr.size();
		}
		//获取每一行的对象
		@Override
		public Object getItem(int position) {
			return arr.get(position);
		}
		//获取每一行的id
		@Override
		public long getItemId(int position) {
			return position;
		}
		/**
		 * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
		 */
		class Holder {
			ImageView iv_photo, mask, iv_online;
			ImageButton btn_send, btn_delete;
			TextView tv_age, tv_nickname, gift_name, gift_message, tv_distance, gift_time, tv_moreinfo;
		}
		View makeView(){
			Holder holder = new Holder();
			View view = WishList_Boy.this.self.getLayoutInflater().inflate(R.layout.gift_v3_wishlistitem, null);
			//圖片
			holder.iv_photo = (ImageView) view.findViewById(R.id.iv_photo);
			holder.mask = (ImageView) view.findViewById(R.id.mask);
			holder.iv_online = (ImageView) view.findViewById(R.id.iv_online);
	        //傳送、刪除
			holder.btn_send = (ImageButton) view.findViewById(R.id.btn_send);
			holder.btn_delete = (ImageButton) view.findViewById(R.id.btn_delete);
			//年齡、暱稱
			holder.tv_age = (TextView) view.findViewById(R.id.tv_age);
			holder.tv_nickname = (TextView) view.findViewById(R.id.tv_nickname);
			//禮物名、心願、距離、心願時間、更多資訊
			holder.gift_name = (TextView) view.findViewById(R.id.gift_name);   	
			holder.gift_message = (TextView) view.findViewById(R.id.gift_message);
			holder.tv_distance = (TextView) view.findViewById(R.id.tv_distance);
			holder.gift_time = (TextView) view.findViewById(R.id.gift_time);    		
			holder.tv_moreinfo = (TextView) view.findViewById(R.id.tv_moreinfo);	
			
			view.setTag(holder);
			return view;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A recycled row keeps its holder, but every field and listener below is set again
			// because the row last showed another item.
			if(convertView==null) {
				convertView = makeView();
  			}
			Holder holder=(Holder) convertView.getTag();						
			
			final Wish_data wd = arr.get(position);
			
			if(wd!=null){
				//圖片
				if(wd.isRelation) {
					IpartImageCenter.LoadBmp(handler, holder.iv_photo, wd.pic, "WishListBoy");
					IpartImageCenter.Continue();			
				} else
					holder.iv_photo.setImageResource(R.drawable.shadow_female);
				
				//遮罩
				if(wd.vip_level == 1)
		    		holder.mask.setImageResource(R.drawable.photo_vip);
		    	else
		    		holder.mask.setImageResource(R.color.Empty);
				
				//線上與否
				holder.iv_online.setVisibility(wd.online==1 ? View.VISIBLE : View.INVISIBLE);
				//禮物名、時間
				holder.gift_name.setText(wd.giftName); 
				holder.gift_time.setText(wd.create_dt); 
		        //年齡、暱稱
				holder.tv_age.setText(String.valueOf(wd.age)); 
				// The age badge uses the female icon and background for every row, whatever the
				// data.
				holder.tv_age.setCompoundDrawablesWithIntrinsicBounds(WishList_Boy.this.getResources().getDrawable(R.drawable.list_icon_girl),null,null,null);
				holder.tv_age.setBackgroundResource(R.drawable.sex_female_bg);
				
				//心願
				holder.gift_message.setText(wd.thought); 
				//更多資訊
				holder.tv_moreinfo.setText(String.format(" | %1$s | %2$s | ", wd.from, wd.job)); 
				holder.tv_nickname.setText(wd.nickname);
				//距離
				if("".equals(wd.distance))
					holder.tv_distance.setVisibility(View.GONE);
				else{
					holder.tv_distance.setText(wd.distance);
					holder.tv_distance.setVisibility(View.VISIBLE);
				}				
				
				//傳送
				holder.btn_send.setOnClickListener(new View.OnClickListener(){ 
					@Override public void onClick(View v) {				
						if(!wd.isRelation)
							checkIPoint(wd.target_no, position);
						else
				           	CommonFunction.SendGift(self, wd.target_no, wd.nickname, true);
                   }});
				
				//刪除
				holder.btn_delete.setOnClickListener(new View.OnClickListener(){ 
					@Override public void onClick(View v) {				
							DialogBuilder talk = new DialogBuilder(self,0);
	                        talk.setMessage(getString(R.string.ezdating_string00000187))
	                        .setYesClick(getString(R.string.ezdating_string00000148), new View.OnClickListener() {
	         					@Override public void onClick(View v) {				
	         					
	             					HttpLoader loader = new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/gt/interest/index.php?", handler, 5555); 
	             					loader.set_paraData("type", "wishDrop");
	             					loader.set_paraData("id", wd.id);
	             				
	             					loader.setDelete().start();
	             					
	             					arr.remove(position);
	             				
	             			        adapter.notifyDataSetChanged();		        
	           					            talk.dismiss();
	                            }})
	                        .setNoClick(getString(R.string.ezdating_string00000005), new View.OnClickListener() {
	         					@Override public void onClick(View v) {				
	           					            talk.dismiss();
	                            }})
	                        .show();
                   }});
			}
			return convertView;
		}
	}						
     
    /**
     * Asks the server about paying points to unlock target tno. pos and the encoded tno are
     * appended so they come back in the 7332 reply's Bundle, where the follow-up payment uses
     * them.
     */
    private void checkIPoint(String tno, int pos){
		HttpLoader loader = new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/user/app_pay_ipoint_check.php?", handler, 7332); 
		loader.set_paraData("t", 2);
		loader.set_paraData("sid", URLEncoder.encode(tno));
		loader.set_appendData("pos", pos);
		loader.set_appendData("tno", URLEncoder.encode(tno));
		loader.setGet().start();	
	}
}
