/*
 * Shows the user's friend list as a paged pull-to-refresh list and opens a friend's profile when a
 * row is tapped. loadMyBoard requests a page, and handler passes replies whose generation matches
 * loadGen to parseList, which appends rows and stores the next-page URI. The last-item listener
 * then requests that URI. Pull-to-refresh raises loadGen, clears the rows and starts again from
 * the first page. The second header button opens the blocked list.
 */
package com.galsarex.friend;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galsarex.config.AppConfig;
import com.galsarex.config.UserConfig;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.moudle.ImageBox;
import com.galsarex.moudle.IpartImageCenter;
import com.galsarex.obj_gson.IPartApiResult;
import com.galsarex.part.IpartFragment;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import galsarex.com.eddate.R;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class FriendList extends IpartFragment{
	PullToRefreshListView ls;
	/**
	 * Set by loadMyBoard and cleared only when a current-generation page reply arrives. It blocks
	 * overlapping page loads from the last-item listener.
	 */
	boolean isLodaing = false;
	String nxtUri = null;
	ArrayList<Frienditem> dataArray = new ArrayList<Frienditem>();
	boolean initRefresh = true;
	boolean isChecking = false;
	/**
	 * An empty nxtUri means the server gave no further page. A null nxtUri means the first page
	 * has not been requested, and still loads here.
	 */
	PullToRefreshBase.OnLastItemVisibleListener lastViewEvent = new PullToRefreshBase.OnLastItemVisibleListener() {
		@Override
		public void onLastItemVisible() {
			if(!isLodaing && !"".equals(nxtUri)){
				loadMyBoard();
			}
		}
	};
	
	public static IpartFragment newInstance(){
		return new FriendList();
	}
	@Override
	public View onCreateView(LayoutInflater arg0, ViewGroup arg1, Bundle arg2) {
		initRefresh = true;
		html = arg0.inflate(R.layout.friend_list, null);
		html.findViewById(R.id.loading_mask).setVisibility(View.VISIBLE);
		html.findViewById(R.id.nodata).setVisibility(View.GONE);
		self.CloseTag();
		html.findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				self.ClosedisplayFragment();
			}
		});
		
		html.findViewById(com.facebook.R.id.button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		
		html.findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				self.FriendBadListClick();
			}
		});
		ls = (PullToRefreshListView)html.findViewById(R.id.listView);
		ls.setOnLastItemVisibleListener(lastViewEvent);
		ls.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// The tapped row's no is parsed as an int and passed as the profile id. This
				// throws if the value is not numeric.
				self.OtherProfileClick(Integer.parseInt(dataArray.get((int) arg3).no));
			}
		});
		ls.setOnRefreshListener(
				new PullToRefreshBase.OnRefreshListener<ListView>(){
					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						// Stamps the pull header with the current date and time in abbreviated
						// form.
						String label = DateUtils.formatDateTime(self, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
			             refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
			            // A new generation makes handler ignore older replies. A null nxtUri sends
			            // the next load to the first page.
			            loadGen++;
			            nxtUri = null;
						self.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								dataArray.clear();
								 initAdapter();
							}
						});
			             initRefresh = true;
						loadMyBoard();
					}
				}
		);
		initAdapter();
		loadMyBoard();
		return html;
	}
	
	void initAdapter(){
	}
	
	/**
	 * The first page uses type=white and size=40 on the base endpoint. Later pages use the
	 * server-given nxtUri. The gen value is appended so handler can match each reply to its
	 * request.
	 */
	void loadMyBoard(){
		isLodaing =true;
		if(nxtUri==null){
			nxtUri = AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/gt/friends/index.php?";
			new HttpLoader(nxtUri, handler,1).set_paraData("type", "white").set_paraData("size", 40)
			.set_appendData("gen", loadGen).setGet().start();
		}else{
			new HttpLoader(nxtUri, handler,1)
			.set_appendData("gen", loadGen).setGet().start();
		}
	}

	int loadGen = 0;
	
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1:
				// Stale replies exit before isLodaing is cleared, which leaves the flag held for
				// the newer request.
				if (msg.getData().getInt("gen") != loadGen) {
					break;
				}
				html.findViewById(R.id.loading_mask).setVisibility(View.INVISIBLE);
				parseList(msg, 1);
				if(dataArray.size()>0){
					html.findViewById(R.id.nodata).setVisibility(View.GONE);
				} else {
					html.findViewById(R.id.nodata).setVisibility(View.VISIBLE);
				}
				isLodaing = false;
				break;
			// Image results for rows carry an ImageBox and are applied whatever the generation.
			case 987:
				((ImageBox)msg.obj).setBitmapToViewAndDestory();
				break;
			}
		}
	};
	
	void parseList(Message msg,int type){
		// Ends the pull-to-refresh animation as soon as any current reply arrives.
		if(ls != null)ls.onRefreshComplete();
		String data = msg.getData().getString("result");
		Gson g = new Gson();
		Type type2 = new TypeToken<IPartApiResult<Frienditem>>(){}.getType();
		IPartApiResult<Frienditem> iPartApiResult = g.fromJson(data, type2);
		if(iPartApiResult.isSuccess()){
			if(iPartApiResult.getData()!=null){
				for(Frienditem d:iPartApiResult.getData()){
					dataArray.add(d);
				}
		
				// A missing nxtUri becomes "", which makes lastViewEvent stop asking for more
				// pages.
				if (iPartApiResult.nxtUri == null) {
				    nxtUri = "";
				} else {
					nxtUri = iPartApiResult.nxtUri;
				}
		
				if(initRefresh){
                     initRefresh = false;
				}
			}
		} else if (iPartApiResult.s == -999) {
            self.LogoutClick("FriendList");
        }
	}
	
	/**
	 * Sends a DELETE with type=white and fno set to the entry's no, using message code 10. The row
	 * is removed locally at once, and Math.max clamps a negative position to 0.
	 */
	public void deleteItem(int position){
		synchronized (dataArray) {
			new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/gt/friends/index.php?", handler, 10)
			.set_paraData("type", "white")
			.set_paraData("fno", dataArray.get(position).no)
			.setDelete().start();
			dataArray.remove(Math.max(position, 0));
		}
	}

	class adapter extends BaseAdapter{
		@Override
		public int getCount() {
			return dataArray.size();
		}
		@Override
		public Object getItem(int position) {
			return dataArray.get(position);
		}
		@Override
		public long getItemId(int position) {
			// The position doubles as the id, which the item click handler uses as a dataArray
			// index.
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = MakeNormalView();
			}
			Holder holder = (Holder)convertView.getTag();
			Frienditem data = dataArray.get(position);
			if(data != null){
				IpartImageCenter.LoadBmp(handler, holder.iv_photo, data.img, position, "FriendList");
				holder.tv_nickname.setText(data.nickname);
				holder.tv_age.setText(String.valueOf(data.age));
				// getResources needs the fragment to be attached, so the gender styling runs only
				// while isAdded() is true.
				if(isAdded()) {
				    UserConfig.getInstance();
				    // Only "F" gets the girl icon and female background. Any other value,
				    // including null, gets the boy styling.
				    if("F".equals(data.gender)) {
				        holder.tv_age.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.list_icon_girl), null, null, null);
				        holder.tv_age.setBackgroundResource(R.drawable.sex_female_bg);
				    } else {
				        holder.tv_age.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.list_icon_boy), null, null, null);
				        holder.tv_age.setBackgroundResource(R.drawable.sex_male_bg);
				    }
				}
				
				// INVISIBLE rather than GONE, so the online dot keeps its space in the row layout.
				holder.iv_online.setVisibility(data.is_online == 1 ? View.VISIBLE : View.INVISIBLE);
				holder.tv_distance.setText(data.distance);
				if(data.vip == 2){
					holder.mask.setImageResource(R.drawable.photo_vip);
				}else{
					holder.mask.setImageResource(R.color.Empty);
				}
				holder.tv_ts.setVisibility(View.GONE);
			}
			return convertView;
		}
		
		class Holder{
			ImageView iv_photo,mask,iv_isfav,iv_online;
			TextView tv_nickname,tv_age,text,tv_moreinfo,tv_total,tv_distance,tv_ts;
		}
		
		/**
		 * Inflates a row and caches its child views in a Holder tag, which getView reads back when
		 * the row is recycled.
		 */
		View MakeNormalView() {
			View convertView = LayoutInflater.from(self).inflate(R.layout.friend_listitem, null, false);
			Holder h = new Holder();
			h.iv_online = (ImageView)convertView.findViewById(R.id.iv_online);
			h.tv_distance = (TextView)convertView.findViewById(R.id.tv_distance);
			h.iv_photo = (ImageView)convertView.findViewById(R.id.iv_photo);
			h.mask = (ImageView)convertView.findViewById(R.id.mask);
			h.iv_isfav = (ImageView)convertView.findViewById(R.id.iv_isfav);
			h.text = (TextView)convertView.findViewById(R.id.tv_text);
			h.tv_ts = (TextView)convertView.findViewById(R.id.tv_ts);
			h.tv_moreinfo = (TextView)convertView.findViewById(R.id.tv_moreinfo);
			h.tv_age = (TextView)convertView.findViewById(R.id.tv_age);
			h.tv_total = (TextView)convertView.findViewById(R.id.tv_total);
			h.tv_nickname = (TextView)convertView.findViewById(R.id.tv_nickname);
			convertView.setTag(h);
			return convertView;
		}
		
	}
}
