/*
 * Shows people near the user as a paged, pull-to-refresh list. loadFriends sends a location search
 * built from SearchConfig through HttpLoader. The response reaches handler only through the
 * current pageHandler. parseFriendsGson inserts the rows into dataArray, which ListViewAdapter
 * renders, and saves each profile to iPartDB on a background thread. Paging state is shared by
 * these methods: nxtUri (null means no page fetched yet, empty means no more pages), startCount,
 * loading and FirstPageUpdateView. reload resets that state, and the scroll listener asks for the
 * next page when the last row comes into view.
 */
package com.galsarex.location;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galsarex.config.AppConfig;
import com.galsarex.config.SearchConfig;
import com.galsarex.config.UserConfig;
import com.galsarex.dating.DatingSetup;
import com.galsarex.db.iPartDB;
import com.galsarex.function.CacheBuilder;
import com.galsarex.function.CommonFunction;
import com.galsarex.function.RareFunction;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.moudle.ImageBox;
import com.galsarex.moudle.IpartImageCenter;
import com.galsarex.obj_class.FragmentInterface;
import com.galsarex.obj_class.FriendInfo;
import com.galsarex.obj_class.Profile;
import com.galsarex.obj_gson.IPartApiResult;
import com.galsarex.part.IpartFragment;
import com.galsarex.record.Error_log;
import com.galsarex.search.Search_NearBy;
import com.galsarex.ui.MyListView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import galsarex.com.eddate.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class NearbyList extends IpartFragment implements FragmentInterface{

	public static long NeatbylastRefresh_ts=0;


	
	MyListView gv;
	ListViewAdapter adapter;
	iPartDB profiledb;
	private LruCache<String,Bitmap> mMemoryCache;
	
	View foot;
	boolean loading=false,init=true;
	ArrayList<FriendInfo> dataArray=new ArrayList<FriendInfo>();
	
	
	/**
	 * Cell side is the screen width less 10 pixels, split over row_num columns; for example
	 * (1090-10)/4 = 270. It falls back to 150 if reading the display metrics throws.
	 */
	int rect_side;
	int row_num=4;
	/**
	 * Square cell params whose side is the full screen width divided by row_num, without the
	 * 10-pixel margin used for rect_side.
	 */
	AbsListView.LayoutParams layoutParams;
	String nxtUri=null;
	int prevPos=0;
	int startCount=0;
	boolean isMenuShow=false;//彈出式子menu
	boolean animWorking=false;
	
	boolean FirstPageUpdateView=false;
	/**
	 * Column list matching the fields that parseFriendsGson copies into each Profile, plus the
	 * local_update_ts stamp.
	 */
	String profileField="`uno`,`nickname`,`age`,`vip`,`job`,`address`,`gender`,`img`,`date_type`,`date_time`,`date_pay`,`dateText`,`mutterIds`,`mutterMsg`,`show`,`distance`,`local_update_ts`";
	public static IpartFragment newInstance(){
		IpartFragment fragment=new NearbyList();
		return fragment;
	}
	
	
	@Override
	public void onResume(){
		
		// loadCache also calls loadFriends, but that returns at once while an earlier request
		// still has loading set.
		loadCache();
		self.OpenTag();
		super.onResume();
		// The views below are reached only while the fragment is attached. The base class gets
		// request code 774 with result 0 before the love-bomb controls are shown or hidden to
		// match AppConfig.LoveBombEnable.
		if(isAdded()){// check on fragment attached
			super.onActivityResult(774, 0, null);
			if(html!=null){
				if(AppConfig.LoveBombEnable){
					html.findViewById(R.id.frameLayout3).setVisibility(View.VISIBLE);
					html.findViewById(R.id.btn_lovbomb).setVisibility(View.VISIBLE);
				}else{
					html.findViewById(R.id.frameLayout3).setVisibility(View.GONE);
					html.findViewById(R.id.btn_lovbomb).setVisibility(View.GONE);
				}
			}
		}
	}
	
	@Override
	public void onDestroy(){
		if(mMemoryCache!=null)
		mMemoryCache.evictAll();
		super.onDestroy();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The cache must exist before the adapter is attached, because getView reads mMemoryCache
		// for every row.
		this.mMemoryCache=CacheBuilder.getImgCacheSpaceStrkey();
		html=inflater.inflate(R.layout.location_nearby_list, container,false);
		html.findViewById(R.id.tv_loading_tag).setVisibility(View.GONE);
		
		try{
			rect_side=(Resources.getSystem().getDisplayMetrics().widthPixels-10)/row_num;
		}catch(Exception e){
			rect_side=150;
		}
		
		// The addition of foot as a list footer (below) shows that a further page is loading;
		// parseFriendsGson removes it once the server sends no next-page URI.
		layoutParams=new AbsListView.LayoutParams(Resources.getSystem().getDisplayMetrics().widthPixels/row_num,Resources.getSystem().getDisplayMetrics().widthPixels/row_num);
		
		 html.findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				self.OpenLeftMenu();							
			}
			
		});
		 self.OpenTag();
		foot=LayoutInflater.from(self).inflate(R.layout.listview_load_footer, null);
		
		
		final ImageView iv_moremenu=(ImageView) html.findViewById(R.id.iv_moremenu);
	
		// Each submenu button first clicks iv_moremenu, which flips the submenu's visibility, so
		// the open submenu closes before the action runs.
		html.findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				iv_moremenu.performClick();
				startActivityForResult(new Intent(self, Search_NearBy.class), 117);
			}
		});
		
		
		
		html.findViewById(R.id.btn_lovbomb).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				iv_moremenu.performClick();
				RareFunction.ToastMsg(self, "Cooming soon");
			}
		});
		
		
		html.findViewById(R.id.btn_list).setOnClickListener(new View.OnClickListener() {//執行改變視窗
			
			@Override
			public void onClick(View v) {
				iv_moremenu.performClick();
				self.NearByClick();
			}
		});
		
		
		html.findViewById(R.id.btn_lovbomb).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				iv_moremenu.performClick();
				self.CallLoveBomb(true,false);
				
			}
		});
		
		
		
		gv=(MyListView) html.findViewById(R.id.listView);
		gv.setDivider(null);
		
		dataArray.clear();
		adapter=new ListViewAdapter();
		gv.setCacheColorHint(getResources().getColor(R.color.title_text));
		gv.addFooterView(foot);
		gv.setonRefreshListener(new MyListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				   // reload runs on the UI thread because it touches the adapter. The background
				   // thread sleeps for one second, so the refresh indicator stays for about that
				   // long before onRefreshComplete.
				   new AsyncTask<Void, Void, Void>() { 	     
				     @Override
				     protected Void doInBackground(Void... params) { 
				    	 self.runOnUiThread(new Runnable(){
 				    		 @Override
 				    		 public void run() {
 				    			 reload();
							}
				    		 
				    	 });
				    	 try{
				    	 Thread.sleep(1000);
				    	 }catch(Exception e){e.printStackTrace();} 	     
				    	 return null; 
				     } 
				     @Override
				     protected void onPostExecute(Void result) {
				    	 gv.onRefreshComplete();  
				     }
				 }.execute(new Void[]{});            
				
			}
		});
		
		
		gv.setAdapter(adapter);
		
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				// header and footer rows have no data item
				if(id<0)
					return;
				// The id is the row position from getItemId and indexes dataArray directly. The
				// profile number is parsed as an int, and initial is read as seconds and turned
				// into milliseconds; for example "1500" becomes 1500000.
				self.OtherProfileClick(Integer.parseInt(dataArray.get((int) id).no),Long.parseLong(dataArray.get((int) id).initial)*1000);
				
			}
		});
		
		
		
		iv_moremenu.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// isMenuShow records whether the submenu is open, and each click flips both the
				// flag and the visibility together.
				final View submenu=html.findViewById(R.id.div_submenu);
				if(!animWorking){
					if(isMenuShow){					
				        animWorking=true;
						isMenuShow=false;
						animWorking=false;
						submenu.setVisibility(View.GONE);
					}
				else{
			        animWorking=true;
					isMenuShow=true;
					submenu.setVisibility(View.VISIBLE);
					animWorking=false;
				}
					
				}
			}
		});
		// loadFriends starts a first request, and reload then clears loading and swaps
		// pageHandler. The first request's reply is therefore dropped, and only the request sent
		// by reload fills the list.
		loading=false;
		loadFriends();
		reload();
		return html;
	}
	
	void loadCache(){
		// Sets the search tag text from NearByOption with the same case-to-text mapping as
		// loadFriends; an unknown option falls back to a string resource.
		switch(SearchConfig.NearByOption){
		case 1:
			((TextView)html.findViewById(R.id.tv_search_tag)).setText("galsarex_error00000333");
			break;
		case 2:
			((TextView)html.findViewById(R.id.tv_search_tag)).setText("galsarex_error00000332");
			break;
		case 8:
			((TextView)html.findViewById(R.id.tv_search_tag)).setText("galsarex_error00000331");
			break;
		case 4:
			((TextView)html.findViewById(R.id.tv_search_tag)).setText("galsarex_error00001577");
			break;
		case 16:
			((TextView)html.findViewById(R.id.tv_search_tag)).setText("galsarex_error00001828");
			break;
		default:
			((TextView)html.findViewById(R.id.tv_search_tag)).setText(getString(R.string.ezdating_string00000022));
			break;
		}
		String[][] cacheResult=null;
		
		new iPartDB(self);
		if(cacheResult!=null){
			
			short count=0;
			String ext="0";
			for(String s[]:cacheResult){
				FriendInfo f=new FriendInfo();
				int z=1;
				f.no=s[0];
				f.distance=s[z++];
				f.img=s[z++];
				f.show=Integer.parseInt(s[z++]);
				ext=s[z++];
				dataArray.add(Math.min(startCount++, dataArray.size()), f);

				count++;
				if(count>count*20-1)
					break;
			}
			adapter.notifyDataSetChanged();
			IpartImageCenter.Continue();
			ClearCache(ext);
			FirstPageUpdateView=true;
			loadFriends();
		}else{
			// Marks the next response as a first page so that its rows are inserted, then asks
			// loadFriends for it.
			FirstPageUpdateView=true;
			loadFriends();
		}	
	}
	
	/**
	 * Resets paging so the next response is treated as page one. A fresh pageHandler makes replies
	 * to requests already in flight be ignored. The list is cleared after loadFriends starts, but
	 * replies come back through a Handler on this thread, so the clear finishes before any row is
	 * added.
	 */
	private void reload(){
		nxtUri=null;
		startCount=0;
		prevPos=0;
		FirstPageUpdateView=true;		
		SearchConfig.Reload(self);
		pageHandler=newPageHandler();
		loading=false;
		loadFriends();
		this.dataArray.clear();
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Returns false when a request is already pending or when bit 1 of AppConfig.System_state is
	 * clear. Otherwise it sends the first-page search (nxtUri null), follows the server's
	 * next-page URI (nxtUri not empty), or sends nothing (nxtUri empty).
	 */
	private boolean loadFriends(){
		if(loading){
			return false;
		}
		loading=true;

		try{
			double[] data=RareFunction.getUserLastLocation(self);
			
			if((AppConfig.System_state&1)==1)
			{
				if(nxtUri==null){
					String url=AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/gt/location/index.php?";
		
						
					HttpLoader l=new HttpLoader(url,pageHandler,1,-1);
					l.set_paraData("type", "searchNearby");
					// The location array is sent with index 1 as x and index 0 as y.
					l.set_paraData("x", data[1]);
					l.set_paraData("y", data[0]);
					if(SearchConfig.isSearchFemale()){
						UserConfig.getInstance();
						l.set_paraData("gender", "F");
					}else{
						UserConfig.getInstance();
						l.set_paraData("gender", "M");
					}
					// Asks for 15 rows' worth per column count, here 4*15 = 60 people per page.
					l.set_paraData("size", row_num*15);
					// The age range is sent only when a start age above 0 is set.
					if(SearchConfig.AgeStart>0){
						l.set_paraData("age_s", SearchConfig.AgeStart);
						l.set_paraData("age_e", SearchConfig.AgeEnd);
					}
				
					// Maps NearByOption to the d parameter: 1→5, 2→10, 4→30, 8→100, 16→1000, 0→0.
					// Any other option sends no d and leaves the tag text unchanged.
					switch(SearchConfig.NearByOption){
					
					case 2:
						l.set_paraData("d", 10);
						((TextView)html.findViewById(R.id.tv_search_tag)).setText("galsarex_error00000332");
						break;
					case 8:
						l.set_paraData("d", 100);
						((TextView)html.findViewById(R.id.tv_search_tag)).setText("galsarex_error00000331");
						break;
					case 4:
						l.set_paraData("d", 30);
						((TextView)html.findViewById(R.id.tv_search_tag)).setText("galsarex_error00001577");
						break;
					case 16:
						l.set_paraData("d", 1000);
						((TextView)html.findViewById(R.id.tv_search_tag)).setText("galsarex_error00001828");
						break;
					case 1:
						l.set_paraData("d", 5);
						((TextView)html.findViewById(R.id.tv_search_tag)).setText("galsarex_error00000333");
						break;
					case 0:
						l.set_paraData("d", 0);
						((TextView)html.findViewById(R.id.tv_search_tag)).setText(getString(R.string.ezdating_string00000022));
						break;
					
					
					}
					
					// The flag comes back inside the response message and decides in
					// parseFriendsGson whether rows are inserted or only counted.
					l.set_appendData("refreshView", FirstPageUpdateView);
					l.setGet().start();
				}else{
					if(!"".equals(nxtUri)){
						
						HttpLoader l=new HttpLoader(nxtUri,pageHandler,1,-1);
						// Follow-up pages are always inserted into the list.
						l.set_appendData("refreshView", true);
						l.setGet().start();
						
					
					}
				}
				return true;
			}	
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}

	Handler pageHandler=newPageHandler();

	/**
	 * Each Handler forwards to handler only while it is still the current pageHandler. Replacing
	 * the field in reload is therefore enough to drop stale replies.
	 */
	private Handler newPageHandler(){
		return new Handler(){
			@Override
			public void handleMessage(Message msg){
				if(this==pageHandler)
					handler.handleMessage(msg);
			}
		};
	}

	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg){
			
			// Case 1 is the friend-list response; -1 is a failed page. Case 987 carries an ImageBox whose bitmap is put
			// onto its view.
			switch(msg.what){
			case 1:
				try {
					html.findViewById(R.id.loading_mask).setVisibility(View.GONE);
					parseFriendsGson(msg);
					loading=init=false;
					FirstPageUpdateView=false;
					// The scroll listener is attached only after the first reply, so scrolling
					// cannot ask for more pages before then. The failure paths attach it too, so
					// paging can resume.
					gv.setOnScrollListener(scrollListener);
					
				} catch (Exception e) {
					Error_log.ipart_ErrProcess(e, msg);
					loading=init=false;
					gv.setOnScrollListener(scrollListener);
				}
				break;
			case -1:
				loading=init=false;
				gv.setOnScrollListener(scrollListener);
				break;
			case 987:
				ImageBox box = (ImageBox) msg.obj;
					box.setBitmapToViewAndDestory();
				break;
		}
		}			
	};
		
		
		
	@SuppressWarnings("unchecked")
	void parseFriendsGson(final Message msg) throws UnsupportedEncodingException{
		
		// The server reply is read as JSON into IPartApiResult holding FriendInfo items. A status
		// other than 1 leaves the list and nxtUri as they were.
		IPartApiResult Iar=new Gson().fromJson(msg.getData().getString("result"), new TypeToken<IPartApiResult<FriendInfo>>(){}.getType());
		if(Iar.s!=1){
			return;
			 
		}
		// A missing next-page URI is stored as an empty string, which loadFriends and the scroll
		// listener treat as the last page.
		nxtUri=(Iar.nxtUri==null?"":Iar.nxtUri);
		html.findViewById(R.id.loading_mask).setVisibility(View.GONE);
		html.findViewById(R.id.nodata).setVisibility(View.GONE);
		
		if(Iar.getData()!=null){
			profiledb=new iPartDB(self);
			boolean refreshView=msg.getData().getBoolean("refreshView");
			for(FriendInfo f:(List<FriendInfo>)Iar.getData()){
				
				if(refreshView){
					// Rows go in at startCount, clamped to the list size so the index is never
					// past the end. For example, after reload startCount and size are both 0, so
					// the rows fill indexes 0, 1, 2 and so on. When refreshView is false only the
					// counter moves.
					dataArray.add(Math.min(startCount++, dataArray.size()), f);
				}else{
					startCount++;
				}
				adapter.notifyDataSetChanged();//refresh view
				IpartImageCenter.Continue();//to trigger the image update
				
			}
			nxtUri=(Iar.nxtUri==null?"":Iar.nxtUri);
			if("".equals(nxtUri))
				gv.removeFooterView(foot);
			if(dataArray.size()==0){
				html.findViewById(R.id.nodata).setVisibility(View.VISIBLE);
			}
			//save the received profiles to the local database
			new AsyncTask<Void, Void, Void>(){
				@Override
				protected Void doInBackground(Void... params) {
					for(FriendInfo f:(List<FriendInfo>)Iar.getData()){
						if(f!=null){
							Profile profile=new Profile(Integer.parseInt(f.no));
							profile.nickname = f.nickname;
							profile.age = f.age;
							profile.vip = f.vip;
							profile.job = f.job;
							profile.address = f.from;
							profile.gender = f.gender;
							profile.img = f.img;
							profile.date_type = f.date_type;
							profile.date_time = f.date_time;
							profile.date_pay = f.date_pay;
							profile.dateText = f.dateText;
							profile.mutterIds = f.mutterIds;
							profile.mutterMsg = f.mutterMsg;
							profile.show = f.show;
							profile.distance = f.distance;
							profile.local_update_ts=System.currentTimeMillis();
							profile.Save(profiledb);
						}
					}
						
					return null;
				}
			}
			.execute(new Void[]{});
		}
		((TextView)html.findViewById(R.id.tv_search_tag)).setText(Iar.showTitle);				

	}
	
	AbsListView.OnScrollListener scrollListener=new AbsListView.OnScrollListener(){

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Scrolling down hides the tag and scrolling up shows it. prevPos keeps the last
			// first-visible index so the direction can be found.
			gv.setFirstItemIndex(firstVisibleItem);
			if(firstVisibleItem>prevPos){
				self.CloseTag();
				prevPos=firstVisibleItem;
			}else if(firstVisibleItem<prevPos){
				self.OpenTag();
				prevPos=firstVisibleItem;
			}
			// The last row is visible when first plus visible equals total. For example, 56+4 = 60
			// asks for the next page, unless a request is pending, no pages remain, or the first
			// reply has not come yet.
			if(totalItemCount>0 && totalItemCount==firstVisibleItem+visibleItemCount){
				if(!loading && !"".equals(nxtUri) && !init)
					loadFriends();
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
		
	};

	
	void ClearCache(String lastPage){
		if("".equals(lastPage)){
			
		}else if(lastPage==null){}else{}
	}
	
	 
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result 8 empties the list and the shared cache, then starts again from page one.
		if(resultCode==8){
		
			try{
				dataArray.clear();
				adapter.notifyDataSetChanged();
				CommonFunction.CleanCache(self);
			}catch(Exception e){e.printStackTrace();}
			reload();
		}
		// A result of 777 from the search screen (request 117) hides the love-bomb controls.
		if(requestCode==117){
			if(resultCode==777){
				html.findViewById(R.id.frameLayout3).setVisibility(View.GONE);
				html.findViewById(R.id.btn_lovbomb).setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Reads the d value from nxtUri, between "d=" and the next "&" or the end, and picks the tag
	 * text from it. For example, "...?d=8&p=2" gives "8", which is case 8. A value that is not
	 * numeric makes parseInt throw.
	 */
	private void SetTagText(String d){
		int z=nxtUri.indexOf("d=");
		if(z>-1){
			int y=nxtUri.indexOf("&",z);
			if(y==-1)
				y=nxtUri.length();
			
			TextView tag=((TextView)html.findViewById(R.id.tv_search_tag));
			tag.setVisibility(View.VISIBLE);
		
			switch(Integer.parseInt(nxtUri.substring(z+2, y))){
			
			case 2:
				tag.setText("galsarex_error00000332");
				break;
			case 8:
				tag.setText("galsarex_error00000331");
				break;
			case 4:
				tag.setText("galsarex_error00001577");
				break;
			case 16:
				tag.setText("galsarex_error00001828");
				break;
			case 1:
				tag.setText("galsarex_error00000333");
				break;
			default:
				tag.setText(getString(R.string.ezdating_string00000022));
				break;
			
			
			}		
		}
	}
	

		
	/**
	 * Renders dataArray one row per friend. getItemId returns the position, which the item click
	 * handler uses as the dataArray index.
	 */
	class ListViewAdapter extends BaseAdapter{
		DatingSetup config;
		
		public ListViewAdapter(){
			config=new DatingSetup();
		}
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
		class Holder{
			/**
			 * The Holder is stored as the row view's tag, so a reused row skips the findViewById
			 * lookups.
			 */
			int key=-1;
			ImageView iv_photo,iv_icon1,iv_icon2,iv_icon3,iv_online;
			TextView date_msg,tv_moreinfo,tv_nickname,tv_age,moodtext;
			RelativeLayout div_date,div_moodpost;
		}
		
		/**
		 * make normal profile view
		 * @param parent
		 * @return
		 */
		View MakeNormalView(ViewGroup parent){
			
			View convertView = LayoutInflater.from(self).inflate(R.layout.location_nearby_listitem, parent, false);
			
			Holder c = new Holder();
			//listviewitem initial data
			c.iv_online=(ImageView) convertView.findViewById(R.id.iv_online);
			c.iv_photo=(ImageView) convertView.findViewById(R.id.iv_photo);
			
			c.iv_icon1=(ImageView) convertView.findViewById(R.id.iv_icon1);
			c.iv_icon2=(ImageView) convertView.findViewById(R.id.iv_icon2);
			c.iv_icon3=(ImageView) convertView.findViewById(R.id.iv_icon3);
			c.date_msg=(TextView) convertView.findViewById(R.id.date_msg);
			c.tv_moreinfo=(TextView) convertView.findViewById(R.id.tv_moreinfo);
			c.tv_nickname=(TextView) convertView.findViewById(R.id.tv_nickname);
			c.tv_age=(TextView) convertView.findViewById(R.id.tv_age);
			c.div_date=(RelativeLayout) convertView.findViewById(R.id.div_date);
			c.div_moodpost=(RelativeLayout) convertView.findViewById(R.id.div_moodpost);
			c.moodtext=(TextView) convertView.findViewById(R.id.moodtext);
			convertView.setTag(c);
			return convertView;
		}
		
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// A null convertView means no recycled row is free, so a new one is inflated together
			// with its Holder.
			if (convertView == null) {
						
				convertView = MakeNormalView(parent);
				
			}
			
			Holder h = (Holder) convertView.getTag();
			
			if(dataArray.size()>0){
				FriendInfo f = dataArray.get(position);
				if(f!=null){
					// A cached bitmap is shown at once. Otherwise IpartImageCenter loads it with
					// the fragment's handler, whose case 987 puts an ImageBox bitmap onto its
					// view.
					if(mMemoryCache.get(f.img)==null){
						IpartImageCenter.LoadBmp(handler, h.iv_photo, f.img, position,"NearbyList");
					}else{
						h.iv_photo.setImageBitmap(mMemoryCache.get(f.img));
					}
					
					h.tv_nickname.setText(f.nickname);
					
					h.tv_moreinfo.setText(String.format(" | %1$s | %2$s | ", f.from, f.job));
					h.tv_age.setText(String.valueOf(f.age));
					
					// getResources needs an attached fragment, so the gender badge is skipped
					// while detached. gender must not be null, because equals is called on it.
					if(isAdded()){
						UserConfig.getInstance();
						if(f.gender.equals("F")){
							h.tv_age.setCompoundDrawablesWithIntrinsicBounds(NearbyList.this.getResources().getDrawable(R.drawable.list_icon_girl), null, null, null);
							h.tv_age.setBackgroundResource(R.drawable.sex_female_bg);
						}else{
							h.tv_age.setCompoundDrawablesWithIntrinsicBounds(NearbyList.this.getResources().getDrawable(R.drawable.list_icon_boy), null, null, null);
							h.tv_age.setBackgroundResource(R.drawable.sex_male_bg);
						}
					}

					// date_type, date_time and date_pay are used as indexes into the DatingSetup
					// arrays, so they must be within those arrays' bounds. A date entry takes
					// priority over a mood post. INVISIBLE keeps the hidden block's space in the
					// layout.
					if(f.date_type>-1){
						h.div_moodpost.setVisibility(View.INVISIBLE);
						h.div_date.setVisibility(View.VISIBLE);
						h.iv_icon1.setImageResource(config.type[f.date_type]);
						h.iv_icon2.setImageResource(config.time[f.date_time]);
						h.iv_icon3.setImageResource(config.person[f.date_pay]);
						h.date_msg.setText(f.dateText);
					}else if(!"".equals(f.mutterIds)){
						h.div_date.setVisibility(View.INVISIBLE);
						h.div_moodpost.setVisibility(View.VISIBLE);
						h.moodtext.setText(f.mutterMsg);
					}else{
						h.div_date.setVisibility(View.INVISIBLE);
						h.div_moodpost.setVisibility(View.INVISIBLE);
					}
				}	
			}
	
			return convertView;
		}
	
	}
}
