/*
 * Shows a pull-to-refresh list of mutual-interest entries fetched page by page from the interest
 * endpoint, and lets the user pay points to reveal a hidden entry. load() requests the first page
 * (type interestMutual) or follows nxtUri, and handler code 77499 passes the reply to
 * parseFriends. parseFriends appends rows to dataArray, saves each as a Profile and writes one
 * batched cache string through SaveCache. Tapping a hidden row runs checkIPoint (code 11), whose
 * confirmation dialog leads to payInterest (code 12), which fills in that row and marks it
 * visible. The m_loadingMore flag is checked by load, checkIPoint and payInterest, so none of them
 * starts while another request is pending.
 */
package com.galsarex.Interest;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ParseException;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galsarex.config.AppConfig;
import com.galsarex.config.UserConfig;
import com.galsarex.db.iPartDB;
import com.galsarex.function.DialogBuilder;
import com.galsarex.function.RareFunction;
import com.galsarex.function.StringParser;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.moudle.ImageBox;
import com.galsarex.moudle.IpartImageCenter;
import com.galsarex.moudle.ThreadCenter;
import com.galsarex.obj_class.Profile;
import com.galsarex.obj_gson.IPartApiResult;
import com.galsarex.obj_gson.InterestMeData;
import com.galsarex.part.IpartFragment;
import com.galsarex.record.Error_log;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import galsarex.com.eddate.R;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Fragment behind the third header tab; the first two tabs hand control back to the host through
 * self.InterestClick and self.InterestMeClick.
 */
public class InterestEach extends IpartFragment {
	/**
	 * Re-created by initAdapter each time a first page is requested, so it is null until load()
	 * first runs with nxtUri null.
	 */
	InterestMeAdapter adapter;
	PullToRefreshListView ls;
	iPartDB db;
	/**
	 * Rows in server order; adapter positions and item ids index straight into it, so it is
	 * cleared together with a reset of nxtUri.
	 */
	ArrayList<InterestMeData> dataArray = new ArrayList<InterestMeData>();
	/**
	 * Paging cursor. Null makes the next load() start at page 0 with a fresh adapter; any non-null
	 * value, including the empty string parseFriends stores when a reply has no next page, sends
	 * load() down the next-page branch.
	 */
	String nxtUri = null;
	private ProgressDialog m_progress = null;
	/**
	 * Busy flag shared by list loads and both point requests; set before a request starts and
	 * cleared by the handler or by cancelling the progress dialog.
	 */
	boolean m_loadingMore = false;
	int prevPos = 0;

	
	public static IpartFragment newInstance(){
		return new InterestEach();
	}
	public View onCreateView(LayoutInflater inflater,ViewGroup container,
			 Bundle savedInstanceState) {
		
		// The loading mask stays visible until the first list reply (code 77499) hides it.
		html = inflater.inflate(R.layout.interest_each,container,false);
		html.findViewById(R.id.loading_mask).setVisibility(View.VISIBLE);
		//header
		html.findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				self.OpenLeftMenu();
			}
		});
		
		html.findViewById(R.id.div_menu1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				self.InterestClick();
			}
		});
		
		html.findViewById(R.id.div_menu2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				self.InterestMeClick();
			}
		});
		
		// Marks this tab as selected; its click listener is empty because this fragment is already
		// showing.
		html.findViewById(R.id.div_menu3).setBackgroundResource(R.drawable.navtagbg_on);
		html.findViewById(R.id.div_menu3).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
		ls = (PullToRefreshListView)html.findViewById(R.id.listView);
		ls.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
		@Override
		public void onRefresh(PullToRefreshBase<ListView> refreshView) {
			
			String label = DateUtils.formatDateTime(self, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
			// Update the LastUpdatedLabel
			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
			// A pull while a page is loading is ignored.
			if (m_loadingMore) {
				// Ends the pull spinner here because no request is sent in this case, so no reply
				// would end it.
				refreshView.onRefreshComplete();
				return;
			}
			// Clearing rows and cursor together makes load() rebuild the adapter and ask for page
			// 0 again.
			dataArray.clear();
			nxtUri = null;
			load();
		}
		});
		
		ls.setOnLastItemVisibleListener(lastViewEvent);
		ls.setOnItemClickListener(itemClickListener);
	        
		if(db==null) db = new iPartDB(self);
		// Reads cached interest rows whose state has both low bits set (3 or 11, as written by
		// parseFriends) and only writes them to the debug log; the list itself comes from the
		// network.
		String[][] result = db.select("SELECT * FROM interestList WHERE (`state`&3)=3;");
		if(result!=null){
			for(String[] line:result){
				RareFunction.debug("EACH UNO["+line[1]+"]:"+line[0],2);
			}
		}
		load();
		self.OpenTag();
		return html;
	}
	
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		  @Override
		  public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
			  // Uses id rather than position: position can count header views the pull-to-refresh
			  // list adds, while id comes from getItemId, which returns the plain adapter
			  // position.
			  InterestMeData clickedData = dataArray.get((int)id);
			  // Only hidden entries (visible 0) start the reveal flow; tapping a revealed row does
			  // nothing.
			  if(clickedData.visible==0){
				  checkIPoint((int)id);
			  }
		  }
	  };
	  
	  /**
	   * Asks the server (type interestOpenCheck) whether entry pos can be revealed; pos travels
	   * with the request via set_appendData and comes back in the reply bundle as code 11, or -11
	   * on error.
	   */
	  private void checkIPoint(int pos){
			if(!m_loadingMore){
				m_loadingMore = true;
				if(m_progress==null) m_progress = new ProgressDialog(self);
				m_progress.setMessage(getResources().getString(R.string.ezdating_string00000259));
				// Cancelling stops the request thread recorded in pid and clears the busy flag so
				// another request can start.
				m_progress.setOnCancelListener(new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog) {
						if(pid!=-1){
							ThreadCenter.stopThread(pid);
							pid = -1;
						}
						m_loadingMore = false;
					}
				});
				m_progress.show();
				
				InterestMeData temp = dataArray.get(pos);
				String uri = AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/gt/interest/index.php?";
				HttpLoader task = new HttpLoader(uri,handler,11, -11);
				task.set_paraData("type", "interestOpenCheck");
				task.set_paraData("target_no", temp.data_id);
				task.set_appendData("pos", pos);
				task.setPost();
				
				pid = task.start();
			}
		}
		
		/**
		 * Thread id returned by HttpLoader.start() for the current point request, -1 when none is
		 * tracked.
		 */
		int pid = -1;
	  PullToRefreshBase.OnLastItemVisibleListener lastViewEvent = new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// Loading keeps repeated last-item callbacks from queuing loads before the page
				// reply arrives; the 77499 branch resets it.
				if(!Loading){
					Loading = true;
					load();
				}
			}
		};
	  
	  /**
	   * Sends the reveal request (type interestOpen) for entry pos, answered by code 12 or -12;
	   * reached only from the Yes button of the dialog shown for code 11.
	   */
	  private void payInterest(int pos){
			if(!m_loadingMore){
				m_loadingMore = true;
				if(m_progress==null) m_progress = new ProgressDialog(self);
				m_progress.setMessage(getResources().getString(R.string.ezdating_string00000259));
				m_progress.setCancelable(true);
				m_progress.setOnCancelListener(new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog) {
						if(pid!=-1){
							ThreadCenter.stopThread(pid);
							pid = -1;
						}
						m_loadingMore = false;
					}
				});
				m_progress.show();
				try{
					InterestMeData temp = dataArray.get(pos);
					String uri = AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/gt/interest/index.php?";
					HttpLoader task = new HttpLoader(uri,handler,12, -12);
					task.set_paraData("type", "interestOpen");
					task.set_paraData("target_no", temp.data_id);
					task.set_appendData("pos", pos);
					task.setPost();
					
					pid = task.start();
				}catch(Exception err){
					
				}
			}
		}
	  
	  boolean Loading = false;
	  
	  /**
	   * Receives every HttpLoader reply and image-load message on the thread that created the
	   * fragment, dispatching on msg.what; replies carry JSON in the "result" string and the
	   * echoed "pos" int.
	   */
	  Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				RareFunction.debug("AiOut", "interest each handler("+msg.what+") = "+msg.getData(), 2);
				switch(msg.what){
				//api 回傳訊息
				case 77499: //尋找Match Table
					// Any list reply, first page or later, clears the busy flags, the mask and the
					// pull spinner before its rows are parsed.
					m_loadingMore = false;
					html.findViewById(R.id.loading_mask).setVisibility(View.GONE);
					if(ls!=null) ls.onRefreshComplete();
					parseFriends(msg);
					Loading = false;
					break;
				case 11://開啟點數 確認
					if(m_progress!=null) m_progress.dismiss();
					m_loadingMore = false;
					try{
						// A missing pos reads as -1, and -1 skips the dialog even when the server
						// answers s=1.
						final int pos = msg.getData().getInt("pos",-1);
						JSONObject rst = new JSONObject(msg.getData().getString("result"));
						if(rst.getInt("s")==1&&pos>-1){
							//詢問是否開啟
							final DialogBuilder talk = new DialogBuilder(self, 0);
							// The server's d text becomes the question; Yes calls payInterest for
							// the same pos, No closes the dialog without a request.
							talk.setMessage(rst.getString("d"))
							.setYesClick(getString(R.string.ezdating_string00000148), new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									talk.dismiss();
									payInterest(pos);
								}
							})
							.setNoClick(getString(R.string.ezdating_string00000005), new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									talk.dismiss();
								}
							})
							.show();
						}
					}catch(Exception err){
						Error_log.ipart_ErrProcess(err,msg);
					}
					break;
				case -11://開啟點數 確認錯誤
					if(m_progress!=null) m_progress.dismiss();
					m_loadingMore = false;
					pid = -1;
					break;
				case 12://開啟點數 OK
					try{
						if(m_progress!=null) m_progress.dismiss();
						m_loadingMore = false;
						pid = -1;
						
						// On s=1 the row at pos takes user_no, pic and nickname from object d and
						// visible becomes 1, so the next getView shows the real photo instead of
						// the placeholder.
						int pos = msg.getData().getInt("pos",-1);
						JSONObject rst = new JSONObject(msg.getData().getString("result"));
						RareFunction.ToastMsg(self, "Pos3: "+pos);
						InterestMeData data = null;
						JSONObject user = null;
						if(rst.getInt("s")==1){
							if(pos>-1){
								RareFunction.ToastMsg(self, "Pos4: "+pos);
								user = rst.getJSONObject("d");
								data = dataArray.get(pos);
								//User no
								data.no = user.getString("user_no");
								//user pic
								data.img = user.getString("pic");
								//user nickname
								data.nickname = user.getString("nickname");
								//user open
								data.visible = 1;
								
								adapter.notifyDataSetChanged();
							}
						}
					}catch(Exception err){
						err.printStackTrace();
						Error_log.ipart_ErrProcess(err,msg);
					}
					break;
				case -12://開啟點數 錯誤
					if(m_progress!=null) m_progress.dismiss();
					m_loadingMore = false;
					pid = -1;
					break;
				
				case 987: //img load
					// Image loads come back with an ImageBox in msg.obj, and
					// setBitmapToViewAndDestory places the bitmap into its target view.
					ImageBox vipBox = (ImageBox)msg.obj;
					vipBox.setBitmapToViewAndDestory();
					break;
				}
			}
		};
		
	/**
	 * Ignored while m_loadingMore is set. First page: new adapter, then GET with page 0 and size
	 * 20; later pages: GET to nxtUri as given. Both answer as code 77499.
	 */
	void load(){
		if(!m_loadingMore){
			m_loadingMore = true;
			if(nxtUri==null){
				initAdapter();
				new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/gt/interest/index.php?", handler,77499)
				.set_paraData("type", "interestMutual")
				.set_paraData("page", 0)
				.set_paraData("size", 20)
				.setGet()
				.start();
			}else{
				new HttpLoader(nxtUri, handler,77499)
				.setGet()
				.start();
			}
		}
	}

	void initAdapter(){
		RareFunction.debug("init", 4);
		adapter = new InterestMeAdapter();
		ls.setAdapter(adapter);
	}
	
	/**
	 * Parses the reply with Gson into IPartApiResult of InterestMeData; on success it appends rows
	 * and caches them, otherwise it reports sysType and sysDesc through Error_log.
	 */
	private void parseFriends(Message msg){
		try {
        	Gson gson = new Gson();
        	String tvRst = msg.getData().getString("result");
        	Type jsonType = new TypeToken<IPartApiResult<InterestMeData>>(){}.getType();
        	IPartApiResult<InterestMeData> tvObj = gson.fromJson(tvRst,jsonType);
        	if(tvObj.isSuccess()){
        		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        		
        		// A null next-page link is stored as the empty string, which is not null and so
        		// does not restart paging at page 0.
        		if(tvObj.nxtUri==null){
        			nxtUri = "";
        		}else{
        			nxtUri = tvObj.nxtUri;
        		}
        		
        		if(tvObj.getData()!=null){
        			StringBuffer sqlValue = new StringBuffer();
        			if(db==null) db = new iPartDB(self);
            		for(Iterator<InterestMeData> it = tvObj.getData().iterator();it.hasNext();){
            			InterestMeData temp = it.next();
            			// Shifts vip down by one, so a server value of 1 becomes 0 and getView
            			// shows the VIP badge only for server values above 1.
            			temp.vip = temp.vip -1;
            			// Added before the try, so the row appears in the list even when its
            			// profile save or cache entry is skipped.
            			dataArray.add(temp);
            			
            			try{
                			// A non-numeric no makes parseInt throw, and the inner catch then
                			// skips both the Profile save and the cache tuple for that entry.
                			Profile p = new Profile(Integer.parseInt(temp.no));
                			p.nickname = temp.nickname;
    						p.gender = temp.gender;
    						p.img = temp.img;
    						p.job = temp.job;
    						p.address = temp.from;
    						p.age = temp.age;
    						p.height = temp.height;
    						p.weight = temp.weight;
    						p.vip = temp.vip;
    						p.blood = temp.blood;
    						p.zodiac = temp.zodiac;
    						p.wish = temp.wish;

    						p.interest = temp.interest;
    						p.distance = temp.distance;

    						p.data_id = temp.data_id;
        				
        					p.Save(db);
            				
                			//CacheList
                			sqlValue.append("(");
                			//user_no
                			sqlValue.append("'");
        					sqlValue.append(temp.no);
        					sqlValue.append("'");
        					//list state, visible=11, invisible=3
        					sqlValue.append(",");
        					// Example: visible entry 5 then hidden entry 7 build
        					// ('5',11,t),('7',3,t); both states have the low two bits set,
        					// matching the onCreateView query.
        					sqlValue.append(temp.visible==1?11:3);
        					//update time in Msec
        					sqlValue.append(",");
        					sqlValue.append(System.currentTimeMillis());
                			sqlValue.append(")");
                			// Separator added only when more entries follow; if the last entry
                			// then fails, a trailing comma is left behind, which the check below
                			// trims.
                			if(it.hasNext()){
                				sqlValue.append(",");
                			}
            			}catch(Exception err){
            				
            			}
            		}
            		
            		String sqlToDo = sqlValue.toString();
            		if(sqlToDo.endsWith(",")){
            			sqlToDo = sqlToDo.substring(0,sqlToDo.length()-1);
            		}
            		// SaveCache skips an empty string, as when every entry failed.
            		SaveCache(sqlToDo);
            		adapter.notifyDataSetChanged();
        		}
        	}else{
        		Error_log.ipart_ErrMsg(self,tvObj.sysType,tvObj.sysDesc);
        	}
		} catch (ParseException err) {
			Error_log.ipart_ErrProcess(err,msg.getData().getString("result"));
		}catch(Exception err){
			Error_log.ipart_ErrProcess(err,msg.getData().getString("result"));
		}
		// Cleared after parsing on both the success and the exception path.
		m_loadingMore = false;
	}
	
	void SaveCache(String str){
		if(str!=null&&str.length()>0){
			if(db == null) db = new iPartDB(self);
			db.UpdateInterestCache(str);
		}
	}
	
	
	/**
	 * Child views of one row, stored as the row view's tag by makeView so getView can rebind a
	 * recycled view without lookups.
	 */
	class Holder{
		TextView tv_age;
		TextView tv_nickname;
		TextView tv_moreinfo;
		TextView tv_text;
		ImageView iv_vip;
		ImageView iv_photo;
		RelativeLayout div_text;
	}
	
	class InterestMeAdapter extends BaseAdapter {
		
		/**
		 * Badge bitmap decoded once per adapter, so again on every first-page load.
		 */
		Bitmap vip = (Bitmap)((BitmapDrawable)getResources().getDrawable(R.drawable.photo_vip)).getBitmap();
		
        @Override
        public long getItemId(int pos) {
			// Position doubles as item id, which itemClickListener uses as the dataArray index.
			return pos;
        	  
        }

        @Override
        public Object getItem(int pos) {
        	return dataArray.get(pos);
        }

        @Override
        public int getCount() {
        	return dataArray.size();
        }
        
        
        View makeView(ViewGroup parent){
        	Holder holder= new Holder();
        	View html = LayoutInflater.from(self).inflate(R.layout.interest_each_item, parent,false);
        	holder.tv_age = (TextView)html.findViewById(R.id.tv_age);
        	holder.tv_nickname = (TextView)html.findViewById(R.id.tv_nickname);
        	holder.tv_moreinfo = (TextView)html.findViewById(R.id.tv_moreinfo);
        	holder.tv_text = (TextView)html.findViewById(R.id.tv_text);
			holder.iv_vip = (ImageView)html.findViewById(R.id.iv_vip);
            holder.iv_photo = (ImageView)html.findViewById(R.id.iv_photo);
			holder.div_text = (RelativeLayout)html.findViewById(R.id.div_text);
        	html.setTag(holder);
        	return html;
        }
        @SuppressWarnings("deprecation")
        @Override
        public View getView(final int pos, View cView, ViewGroup parent) {
        	
        	View html = null;
        	final Holder holder;
        	if(cView==null){
        		html = makeView(parent);
            }else{
            	html = cView;
            }
        	holder= (Holder)html.getTag();
            final InterestMeData data = dataArray.get(pos);
            if(data!=null){
            	//user age
            	holder.tv_age.setText(String.valueOf(data.age));
            		// getResources needs the fragment attached to an activity, so the gender
            		// styling is skipped while it is detached.
            		if(isAdded()){
                		UserConfig fm_uc = UserConfig.getInstance();
                		// Any gender other than "F" gets the male icon and background.
                		if("F".equals(data.gender)){
                    		holder.tv_age.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.list_icon_girl), null, null, null);
                    		holder.tv_age.setBackgroundResource(R.drawable.sex_female_bg);
        				}else{
                    		holder.tv_age.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.list_icon_boy), null, null, null);
                    		holder.tv_age.setBackgroundResource(R.drawable.sex_male_bg);
        				}
                	}
        		
            	//user name
            	holder.tv_nickname.setText(data.nickname);
            	//user info
            	holder.tv_moreinfo.setText(StringParser.iPairStrFormat("galsarex_error00001750", data.from,data.job));
            	//user vip
            	if(data.vip>0){
            		holder.iv_vip.setImageBitmap(vip);
            	}else{
            		holder.iv_vip.setImageBitmap(null);
            	}
            	
            	// Real photo only when revealed and img is non-empty; otherwise a gendered
            	// placeholder and placeholder nickname replace the data.
            	if(data.visible>0&&data.img!=null&&!"".equals(data.img)){
            		//show pic
            		IpartImageCenter.LoadBmp(handler, holder.iv_photo,data.img,"InterestEach");
            		// Both low state bits set shows the wish text; any other state hides it.
            		if((data.intereststate&3)==3){
            			holder.div_text.setVisibility(View.VISIBLE);
            			holder.tv_text.setText("galsarex_error00000316"+data.wish);
            		}else if((data.intereststate&1)>0){
            			holder.div_text.setVisibility(View.GONE);
            		}else{
            			holder.div_text.setVisibility(View.GONE);
            		}
            	}else{
            		// Only "M" gets the male placeholder; every other value, including null, gets
            		// the female one.
            		if("M".equals(data.gender)){
                		holder.tv_nickname.setText("galsarex_error00000495");
            			holder.iv_photo.setImageResource(R.drawable.shadow_male);
                		holder.div_text.setVisibility(View.GONE);
                		holder.div_text.setVisibility(View.VISIBLE);
                		holder.tv_text.setText("galsarex_error00000316"+data.wish);
            		}else{
                		holder.tv_nickname.setText("galsarex_error00000494");
            			holder.iv_photo.setImageResource(R.drawable.shadow_female);
                		holder.div_text.setVisibility(View.GONE);
                		holder.div_text.setVisibility(View.VISIBLE);
                		holder.tv_text.setText("galsarex_error00000316"+data.wish);
            		}
            	}
            	
            }
            return html;
        }

} 
	
}
