/*
 * Shows the user's blocked list as a paged list that can be pulled to refresh, and unblocks an
 * entry after a confirm dialog. loadMyBoard sends each page request. handler gets every reply and
 * passes page replies to parseList, which appends the rows and stores the next-page URI for the
 * scroll listener. A refresh raises loadGen so that replies to older requests are dropped. Row
 * images come back through the same handler as ImageBox messages.
 */
package com.galsarex.friend;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baoyz.widget.PullRefreshLayout;
import com.galsarex.config.AppConfig;
import com.galsarex.function.CommonFunction;
import com.galsarex.function.DialogBuilder;
import com.galsarex.function.RareFunction;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.moudle.ImageBox;
import com.galsarex.moudle.IpartImageCenter;
import com.galsarex.obj_gson.IPartApiResult;
import com.galsarex.part.IpartFragment;
import com.ed.mvc.tool.MyStyleDrawable;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import galsarex.com.eddate.R;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class BadFriendList extends IpartFragment {
	ListView ls;
	/**
	 * Set by loadMyBoard and cleared after a page reply. The scroll listener checks isLoading
	 * instead.
	 */
	boolean isLodaing = false;
	/**
	 * null means start from the first page. An empty string means the server gave no further page,
	 * so the scroll listener stops requesting.
	 */
	String nxtUri = null;
	ArrayList<Frienditem> dataArray = new ArrayList<Frienditem>();
	boolean initRefresh = true;
	boolean isLoading = false;
	boolean isChecking = false;
	adapter adapter;
	private PullRefreshLayout refresh;
	public static IpartFragment newInstance(){
		return new BadFriendList();
	}
	@Override
	public View onCreateView(LayoutInflater arg0, ViewGroup arg1, Bundle arg2) {
		initRefresh = true;
		html = arg0.inflate(R.layout.friend_badlist, null);
		html.findViewById(R.id.nodata).setVisibility(View.GONE);
		html.findViewById(R.id.loading_mask).setVisibility(View.INVISIBLE);
		self.CloseTag(false);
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
				
			}
		});
		ls = (ListView)html.findViewById(R.id.listView);
		ls.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// getItemId returns the position, so arg3 is an index into dataArray.
				deleteItem((int) arg3);
			}
		});
		ls.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// load the next page once the last row is visible
				if(totalItemCount>0 && totalItemCount==(firstVisibleItem+visibleItemCount) && !isLoading && !"".equals(nxtUri)){
					loadMyBoard();
				}
			}
		});
		initAdapter();
		loadMyBoard();
		self.CloseTag();
		initRefresh();
		return html;
	}
	
	void initRefresh(){
		refresh = (PullRefreshLayout) html.findViewById(R.id.refresh);
		MyStyleDrawable refreshDrawable = new MyStyleDrawable(self, refresh);
		refresh.setRefreshDrawable(refreshDrawable);
		refresh.setColorSchemeColors(getResources().getColor(R.color.refresh_drawable_arraw));
		refresh.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Raising loadGen makes handler drop replies still in flight from before the
				// refresh. Resetting nxtUri to null makes loadMyBoard ask for the first page
				// again.
				refresh.setRefreshing(true);
				loadGen++;
				nxtUri = null;
				dataArray.clear();
                 initRefresh = true;
                 initAdapter();
                 ls.setAdapter(adapter);
				loadMyBoard();
			}
		});
	}
	void initAdapter(){
		adapter = new adapter();
		ls.setAdapter(adapter);
	}
	
	/**
	 * The first page goes to the base endpoint with type=black and size=20. Later pages follow the
	 * server-supplied nxtUri as it stands. Both append gen=loadGen, and handler compares the
	 * reply's "gen" against loadGen.
	 */
	void loadMyBoard(){
		isLodaing =true;
		if(nxtUri==null){
			isLoading = true;
			nxtUri = AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/gt/friends/index.php?";
			new HttpLoader(nxtUri, handler,1).set_paraData("type", "black").set_paraData("size", 20)
			.set_appendData("gen", loadGen).setGet().start();
		}else{
			isLoading = true;
			new HttpLoader(nxtUri, handler,1)
			.set_appendData("gen", loadGen).setGet().start();
		}
	}

	/**
	 * Request generation, raised on each pull-to-refresh. Only replies whose "gen" equals the
	 * current value are used.
	 */
	int loadGen = 0;
	
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			RareFunction.debug("AiOut", "badfriend handler(" + msg.what + ") = " + msg.getData(), 2);
			// A reply to a request from before a refresh is dropped and leaves the flag to the
			// fresh one. Cleared for every other message but image replies, so paging resumes
			// after a page reply or a failure.
			if (msg.what != 987 && msg.getData().getInt("gen") != loadGen)
				return;
			if (msg.what != 987)
				isLoading = false;
			switch(msg.what){
			case 1:
				html.findViewById(R.id.loading_mask).setVisibility(View.INVISIBLE);
				parseList(msg, 1);
				if(dataArray.size()>0){
					html.findViewById(R.id.nodata).setVisibility(View.GONE);
				} else {
					html.findViewById(R.id.nodata).setVisibility(View.VISIBLE);
				}
				isLodaing = false;
				break;
			// Image replies carry an ImageBox in msg.obj. They skip the generation check and leave
			// isLoading alone.
			case 987:
				((ImageBox)msg.obj).setBitmapToViewAndDestory();
				break;
			}
		}
	};
	
	void  parseList(Message msg,int type){
		// Stops the pull-to-refresh spinner whatever the reply holds.
		if(refresh != null)refresh.setRefreshing(false);
		String data = msg.getData().getString("result");
		Gson g = new Gson();
		Type type2 = new TypeToken<IPartApiResult<Frienditem>>(){}.getType();
		// The reply's "result" string is parsed into IPartApiResult<Frienditem>. The success flag,
		// data list, nxtUri and status code s are all read from this one object.
		IPartApiResult<Frienditem> iPartApiResult = g.fromJson(data, type2);
		if(iPartApiResult.isSuccess()){
			if(iPartApiResult.getData()!=null){
				for(Frienditem d:iPartApiResult.getData()){
					dataArray.add(d);
				}
		
				// A missing nxtUri becomes "", which ends paging. For example, a last page of 7
				// rows with no nxtUri makes the scroll check fail from then on.
				if (iPartApiResult.nxtUri == null) {
				    nxtUri = "";
				} else {
					nxtUri = iPartApiResult.nxtUri;
				}
		
				if(initRefresh){
                     initRefresh = false;
				}
			}
			adapter.notifyDataSetChanged();
		} else if (iPartApiResult.s == -999) {
            self.LogoutClick("BadFriend");
        }
	}
	
	/**
	 * Asks for confirmation first. On yes it calls delBlockFriend with the entry's no, then
	 * removes the row and redraws without waiting for the server reply. Math.max turns a negative
	 * position into 0.
	 */
	public void deleteItem(int position){
		synchronized (dataArray) {
			final DialogBuilder talk = new DialogBuilder(self, 0);
			talk.setMessage(getString(R.string.ezdating_string00000235))
				.setYesClick(getString(R.string.ezdating_string00000148), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						talk.dismiss();
						CommonFunction.delBlockFriend(String.valueOf(dataArray.get(position).no), handler);
						dataArray.remove(Math.max(position, 0));
						adapter.notifyDataSetChanged();
					}
				})
				.setNoClick(getString(R.string.ezdating_string00000005), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						talk.dismiss();
					}
				}).show();
		}
	}

	/**
	 * Row adapter backed directly by dataArray, so every change to dataArray must be followed by
	 * notifyDataSetChanged.
	 */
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
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// New rows come from MakeNormalView, which attaches a Holder as the tag. Recycled rows
			// already have one, so the cast below relies on every row view being made there.
			if(convertView == null){
				convertView = MakeNormalView();
			}
			Holder holder = (Holder)convertView.getTag();
			Frienditem data = dataArray.get(position);
			if(data != null){
				// Starts the photo load for this row, tagged with its position and the
				// "BadFriendList" label. The results arrive at handler.
				IpartImageCenter.LoadBmp(handler, holder.iv_photo, data.img, position, "BadFriendList");
				IpartImageCenter.Continue();
				holder.tv_nickname.setText(data.nickname);
				holder.tv_age.setText(String.valueOf(data.age));
				holder.signature.setText(data.signature);
				// vip 1 shows the VIP badge. vip 2 instead sets the photo_vip overlay on the photo
				// mask, and any other value clears the overlay.
				if(data.vip == 1){
					holder.iv_vip.setVisibility(View.VISIBLE);
				}else{
					holder.iv_vip.setVisibility(View.GONE);
				}
				holder.tv_moreinfo.setText(data.city);
				if(data.vip == 2){
					holder.mask.setImageResource(R.drawable.photo_vip);
				}else{
					holder.mask.setImageResource(R.color.Empty);
				}
			}
			return convertView;
		}
		
		class Holder{
			ImageView iv_vip,iv_photo,mask,iv_isfav;
			TextView tv_nickname,tv_age,signature,tv_moreinfo;
		}
		
		/**
		 * Inflates one row and caches its child views in a Holder, so getView does not call
		 * findViewById on each bind.
		 */
		View MakeNormalView() {
			View convertView = LayoutInflater.from(self).inflate(R.layout.friend_badlistitem, null, false);
			Holder h = new Holder();
			h.iv_vip = (ImageView)convertView.findViewById(R.id.iv_vip);
			h.iv_photo = (ImageView)convertView.findViewById(R.id.iv_photo);
			h.mask = (ImageView)convertView.findViewById(R.id.mask);
			h.iv_isfav = (ImageView)convertView.findViewById(R.id.iv_isfav);
			h.tv_moreinfo = (TextView)convertView.findViewById(R.id.tv_moreinfo);
			h.tv_age = (TextView)convertView.findViewById(R.id.tv_age);
			h.tv_nickname = (TextView)convertView.findViewById(R.id.tv_nickname);
			h.signature = (TextView)convertView.findViewById(R.id.signature);
			convertView.setTag(h);
			return convertView;
		}
		
	}
}
