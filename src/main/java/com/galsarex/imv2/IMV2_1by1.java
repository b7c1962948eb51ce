/*
 * Runs a one-to-one chat screen with the user `tno`. It first reads the newest 20 rows of the
 * local Message table into arrayList, then asks the IM API for the full list or only newer
 * messages. Every server reply comes back to `handler`, keyed by `msg.what`. ChatAdapter draws
 * arrayList as left bubbles (the friend) or right bubbles (this user). Text, icon and photo sends
 * follow the same pattern: build a pending message with a millisecond `temp_key` and ts
 * Long.MAX_VALUE, save it in the background, append it, then POST it. The 4499/4500 replies match
 * the `temp_key`, set the server ts and re-sort. The shared flag `isOpen` decides whether the
 * input is usable; when it is false, taps go to `checkRelation`.
 */
package com.galsarex.imv2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galsarex.config.AppConfig;
import com.galsarex.config.LogFile;
import com.galsarex.config.UserConfig;
import com.galsarex.db.ChatPicDB;
import com.galsarex.db.IMDB;
import com.galsarex.db.iPartDB;
import com.galsarex.function.CommonFunction;
import com.galsarex.function.DialogBuilder;
import com.galsarex.function.RareFunction;
import com.galsarex.function.StringParser;
import com.galsarex.iconshop.IconShoping_Detail;
import com.galsarex.iconshop.IconShoping_List;
import com.galsarex.im.ChatHistory;
import com.galsarex.im.Feeling;
import com.galsarex.im.FeelingAdapter;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.moudle.ImageBox;
import com.galsarex.moudle.IpartDictionary;
import com.galsarex.moudle.IpartImageCenter;
import com.galsarex.moudle.PicText;
import com.galsarex.moudle.ThreadCenter;
import com.galsarex.obj_class.ChatPic;
import com.galsarex.obj_class.Profile;
import com.galsarex.obj_class.TsList;
import com.galsarex.part.IpartFragment;
import com.galsarex.photo.PhotoShow;
import com.galsarex.record.Error_log;
import com.ed.mvc.activity.EDBillActivity;

import galsarex.com.eddate.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State lives in plain fields that the UI thread, AsyncTask background threads and handler
 * callbacks all read and write. Only the `temp_key` and `msg_id` scans over arrayList run inside
 * `synchronized` blocks.
 */
public class IMV2_1by1 extends IpartFragment {
	View html;
	/**
	 * Messages in display order. Pending sends carry ts Long.MAX_VALUE, so after any `sort()` they
	 * stay below every confirmed message until a 4499/4500 reply gives them the server ts.
	 */
	TsList<IMV2_MessageInfo> arrayList = new TsList<IMV2_MessageInfo>();
	ChatAdapter	 chatAdapter;
	ListView lv;
	/**
	 * The friend's user number as text. Several paths pass it to Integer.parseInt, so it must be
	 * numeric. `setSubMenu` closes the fragment when it is null.
	 */
	public String tno=null;
	boolean is_friend=false;
	ChatPicDB db=null;
	  /**
	   * Holds the last state from `onScrollStateChanged`; 0 is the idle state. `firstVisible`
	   * starts at 999 so the top-of-list test cannot pass before `onScroll` has reported a real
	   * first row.
	   */
	  int scroll_state=0;
	  int firstVisible=999;
      /**
       * Stops older-page loads from overlapping. It is set when a top-of-list load starts and
       * cleared by handler cases 449, 1 and 3.
       */
      boolean isLoading=false;
      /**
       * Closure code from the factory methods or from the server's CloseByUser field.
       * `ParseCloseByUser` acts on the values 1 to 6.
       */
      int close_by_user=0;
      String name="";
      /**
       * Id that HttpLoader.start returns for the running list fetch, or -1 when none is running.
       * Teardown passes it to ThreadCenter.stopThread.
       */
      int	 pid=-1;
      /**
       * Gate for the whole screen. While it is false, `checkBTN_OPEN` hides the input widgets and
       * most taps call `checkRelation` instead of acting.
       */
      boolean isOpen=true;
      boolean isDie=false;
      /**
       * Edge flag for the keyboard layout listener in `init()`. It decides whether the next large
       * height difference triggers a scroll.
       */
      boolean init=true;
      boolean isINBottom=true;
      boolean animWorking=false;
      /**
       * Mirrors whether `div_submenu` is visible. The `iv_moremenu` click flips it.
       */
      boolean isMenuShow=false;
      
      /**
       * Created lazily by `Openreload` and by handler case 778. Cases 779 and 1 dismiss it.
       */
      ProgressDialog m_progress;
      /**
       * Receives the photo upload result. Only the success code 3001 is handled. It reads the
       * stored image path and the desktop URL, then sends the path to the chat partner as a
       * sendmsg request whose reply goes to `handler` case 4500.
       */
      private Handler uploadPhotoHandler = new Handler() {
  		@Override
  		public void handleMessage(Message msg) {
  			super.handleMessage(msg);
  			LogFile.d("jordan","data("+msg.what+")"+msg.getData());
  			
  			if (msg.what ==3001) {
  				try {
  					JSONObject jsonData = new JSONObject(msg.getData().getString("result"));
  					
  					String photoPaht=jsonData.getJSONObject("data").getString("image_path");
  					String desktopUrl=jsonData.getJSONObject("data").getString("image_desktop_url");
  					LogFile.d("IMV2", "photoPaht = "+photoPaht);
  					// `uploadPhoto` appended `temp_key` to the upload, and it comes back in the
  					// result bundle. Local messages take their key from the current time, so the
  					// "0" default matches none of them in case 4500.
  					String temp_key=msg.getData().getString("temp_key", "0");
  					LogFile.d("IMV2", "temp_key = "+temp_key);
  					
  					// `deplayPath` goes in through `set_appendData`, not as a request parameter.
  					// Like MaxRetry in `CheckOpenState`, appended values return in the reply
  					// bundle, and case 4500 copies this one into `msg_extradata`.
  					new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN_IMAPI,
  								handler, 4500)
  								.set_paraData("rno",tno)
  								.set_paraData("type","sendmsg")
  								.set_paraData("img",photoPaht)
  								.set_paraData("CCUID",UserConfig.getInstance().CCUID)
  								.set_paraData("lang",UserConfig.getInstance().mobile_charset)
  								.set_appendData("deplayPath", desktopUrl)
  								.set_paraData("temp_key",temp_key)
  								.setPost()
  								.start();
  					
  				} catch (Exception e) {
  					Error_log.ipart_ErrProcess(e);
  				}
  			}
  		}
  	};
      
      /**
       * Offers a two-item chooser. Item 0 opens the camera with request 7001, item 1 opens the
       * gallery with request 7002, and both results arrive in `onActivityResult`.
       */
      private View.OnClickListener uploadClickListener = new View.OnClickListener() {
  		
  		@Override
  		public void onClick(View v) {
  			AlertDialog.Builder builder = new AlertDialog.Builder(self);
  			builder.setTitle(R.string.ezdating_string00000215);

  			builder.setItems(R.array.upload_picture_choice,
  					new DialogInterface.OnClickListener() {
  						public void onClick(DialogInterface dialog, int which) {
  							switch (which) {
  							case 0:
  								openCamera(7001);
  								break;

  							case 1:
  								takePicture(7002);
  								break;

  							}
  							dialog.dismiss();
  						}
  					});
  			builder.show();
  		}

  	};
  	/**
  	 * Used on bubble add-friend items while `isOpen` is false, so the tap starts the open check
  	 * instead of changing the friendship.
  	 */
  	View.OnClickListener OpenClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			checkRelation();
		}
	};
	/**
	 * Toggles on the fragment-wide `is_friend`, not on the message. The tagged message only
	 * supplies `friend_id`. Both the submenu button and its label swap drawables, which keeps them
	 * in step with the copy of this toggle in `setSubMenu`.
	 */
	View.OnClickListener addFriendClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			IMV2_MessageInfo im = (IMV2_MessageInfo) v.getTag();
			if(is_friend){
				is_friend=false;
				CommonFunction.delFriend(im.friend_id);
				((Button) html.findViewById(R.id.btn_addfriend)).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.submenu_icon_8), null, null, null);
				((TextView) html.findViewById(R.id.tv_addfriend)).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.btn_type_add_off), null, null, null);
			}else{
				is_friend=true;
					CommonFunction.addFriend(im.friend_id);
				((Button) html.findViewById(R.id.btn_addfriend)).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.submenu_icon_8_on), null, null, null);
				((TextView) html.findViewById(R.id.tv_addfriend)).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.btn_type_add_on), null, null, null);
			}
		}
	};
	/**
	 * Reports the user who owns the tapped bubble's message, which `getView` set as the view tag.
	 */
	View.OnClickListener reportClick =new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			IMV2_MessageInfo im = (IMV2_MessageInfo) v.getTag();
			CommonFunction.takeReport(self, im.friend_id, "chat",null,null);
		}
	};
	/**
	 * Message store (`dbx`) and profile store (`dby`). Each method creates them on first use, and
	 * `onDetach` closes them.
	 */
	IMDB dbx=null;
	iPartDB dby=null;
	/**
	 * Refreshes the adapter, then jumps to the last row.
	 */
	final Runnable notify = new Runnable() {
	     public void run() {
	    	 	chatAdapter.notifyDataSetChanged();
	    	 	lv.setSelection(arrayList.size()-1);
	        }
	};
	/**
	 * Stops any running list fetch and posts a clearUnread request. Its reply code 991 has no case
	 * in `handler`, so that reply is ignored.
	 */
	@Override
	public void onDestroyView() {
    	isDie=true;
    	if(pid>-1){
    	ThreadCenter.stopThread(pid);
    	pid=-1;
    	}
    	new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN_IMAPI, handler, 991)
    	.set_paraData("type", "clearUnread")
		.set_paraData("CCUID",UserConfig.getInstance().CCUID)
		.set_paraData("lang",UserConfig.getInstance().mobile_charset)
		.setPost().start();
		super.onDestroyView();
	}
	@Override
	public void onResume() {
		super.onResume();
				ga.setNowScreenName("聊天室");
	}
	/**
	 * Clears the unread count for this friend (reply code 222 is not handled). It then pushes the
	 * last message to the chat list. Icon messages (type 2) have an empty `msg`, so a fixed
	 * resource string is sent instead. Any exception in this block is swallowed, so
	 * `super.onPause` still runs.
	 */
	@Override
	public void onPause() {
		try {
			new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN_IMAPI,
					handler, 222)
					.set_paraData("CCUID",UserConfig.getInstance().CCUID)
					.set_paraData("lang",UserConfig.getInstance().mobile_charset)
					.set_paraData("fno",tno)
					.set_paraData("type", "ClearOneUnread")
					.setPost()
					.start();
			IMV2_MessageInfo m=arrayList.getLastItem();
			if(m.msg_type==2){	//最後的訊息是ICON
				notifyListUpdate(m.friend_id, null, self.getString(R.string.ezdating_string00000225));
			}else{
				notifyListUpdate(m.friend_id, null, m.msg);
			}
		} catch (Exception e) {}
		super.onPause();
	}
    /**
     * Closes all three databases and stops the running fetch before detaching.
     */
    @Override
	public void onDetach() {
		if(db!=null){db.close();}
		if(dby!=null){dby.close();}
		if(dbx!=null){dbx.close();}
		isDie=true;
    	if(pid>-1){
    	ThreadCenter.stopThread(pid);
    	pid=-1;
    	}
    	
		super.onDetach();
	}
	/**
	 * `isOpen` starts true only when this user's vip value is exactly 1 or `isFemale()` is true.
	 * Server replies can still change it later.
	 */
	public static IMV2_1by1 getInstance(String tno){
		IMV2_1by1 i=new IMV2_1by1();
		i.tno=tno;
		i.close_by_user=0;
		RareFunction.debug("IMV2","!!!!!!!!!! UserConfig.getInstance().vip = "+UserConfig.getInstance().vip);
		if(UserConfig.getInstance().vip== 1 ||UserConfig.getInstance().isFemale()){
			i.isOpen=true;
		}else{
			i.isOpen=false;
		}
		return i;
	}
	/**
	 * The caller chooses both the closure state and the initial `isOpen`.
	 */
	public static IMV2_1by1 getInstance(String tno,int state,boolean isOpen){
		IMV2_1by1 i=new IMV2_1by1();
		i.tno=tno;
		i.close_by_user=state;
		RareFunction.debug("IMV2","!!!!!!!!!! UserConfig.getInstance().vip = "+UserConfig.getInstance().vip);
		i.setIsOpen(isOpen);
		return i;
	}
	/**
	 * Same as the three-argument form, plus the `name` that `onCreateView` puts in the title bar.
	 */
	public static IMV2_1by1 getInstance(String tno,int state,String name,boolean isOpen){
		IMV2_1by1 i=new IMV2_1by1();
		i.tno=tno;
		i.name=name;
		i.close_by_user=state;
		RareFunction.debug("IMV2","!!!!!!!!!! UserConfig.getInstance().vip = "+UserConfig.getInstance().vip);
		i.setIsOpen(isOpen);
		return i;
	}
	public void setIsOpen(boolean isOpen) {
		this.isOpen=isOpen;
	}
	/**
	 * Output Uri from `openCamera`, or the picked Uri from the gallery. `onActivityResult`
	 * resolves it to a file path for request 7001 or 7002.
	 */
	Uri chioceImage;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		html = inflater.inflate(R.layout.imv2_detail, null);
		html.findViewById(R.id.loading_mask).setVisibility(View.VISIBLE);
		checkBTN_OPEN();
		((TextView) html.findViewById(R.id.tv_window_title)).setText(name);
		lv = (ListView) html.findViewById(R.id.listView);
		lv.setDivider(null);
		html.findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				self.ClosedisplayALLFragment();
			}
		});
		
		html.findViewById(R.id.ibtn_photo).setOnClickListener(uploadClickListener);
		
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scroll) {
				scroll_state = scroll;
				// Paging starts only when the list is idle, row 0 is the first visible row, and no
				// page is loading. The oldest loaded message's ts is the cutoff, so `loadBefore`
				// reads strictly older rows.
				if (UserConfig.getInstance().CCUID != null && scroll_state == 0 && firstVisible == 0&& !isLoading) {
					isLoading = true;
					if (arrayList.get(0) != null) {
						loadBefore(arrayList.get(0).ts);
					}
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				firstVisible = firstVisibleItem;
			}
		});
		db= new ChatPicDB(self);
		chatAdapter= new ChatAdapter();
		lv.setAdapter(chatAdapter);
		// `checkBTN_OPEN` runs again after `load()`, because `load()` can set `isOpen` to true
		// from a stored List status.
		if (arrayList.size() == 0) {load();checkBTN_OPEN();}
		else{
			init();
		}
		html.findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View e) {
				// `ppl` is set only by the server list replies (cases 1, 2 and 3). While it is
				// null, the send button triggers a full reload instead of sending.
				if(ppl==null){
					RareFunction.debug("PPL is null Reload",5);
					reload();
				}else if(UserConfig.getInstance().isDipDucket){
					RareFunction.ToastMsg(self, self.getString(R.string.ezdating_string00000299));
				}else if(isOpen){
					EditText edt_msg=(EditText) html.findViewById(R.id.edt_msg);
					// Blank or whitespace-only input sends nothing and leaves the field unchanged.
					if( edt_msg.getText()!=null && edt_msg.getText().toString().trim().length()>0){
						long currentTime = System.currentTimeMillis();
						// `temp_key` is this timestamp as text; for example, 123456 becomes
						// "123456". The server echoes it in the 4499 reply, which finds this entry
						// and replaces its Long.MAX_VALUE ts with the real one.
						IMV2_MessageInfo im = new IMV2_MessageInfo(currentTime);
						String msg=edt_msg.getText().toString().trim();
						RareFunction.debug("IMV2","Send msg = "+msg);
						IMV2_UserInfo u = im.udata;
						im.sender=im.owner=(u.user_no = UserConfig.getInstance().UNO + "");
						im.friend_id=tno;
						im.msg_id="";
						im.temp_key=String.valueOf(currentTime);
						im.msg_type=1;
						im.msg=msg;
						im.msg_extradata="";
						im.msg_state=0;
						im.setTs(Long.MAX_VALUE);
						
						// The sender's own profile is put together from UserConfig plus this
						// user's entry in `ppl`. If that entry is missing a field, only the photo
						// falls back to the configured image.
						if(ppl!=null && !ppl.isNull(im.udata.user_no)){
							try {
								JSONObject detail=ppl.getJSONObject(im.udata.user_no);
								im.udata.user_sex=UserConfig.getInstance().gender;
								im.udata.user_nickname=UserConfig.getInstance().nickname;
								im.udata.vip_level=UserConfig.getInstance().vip;
								im.udata.user_age= detail.getInt("age");
								im.udata.user_job=detail.getString("job");
								im.udata.address=detail.isNull("address")?"":detail.getString("address");
								im.udata.photo=detail.getString("photo");
								im.udata.isOpen=1;
							}catch (Exception e2) {
								im.udata.photo=UserConfig.getInstance().img;
							}
						}
						// The database write runs off the UI thread. `SaveMessage` stores the row
						// under its `temp_mid` because `msg_id` is still empty.
						new AsyncTask<IMV2_MessageInfo, Void, Void>(){
							@Override
							protected Void doInBackground(IMV2_MessageInfo... params) {
								SaveMessage(dbx,params[0]);
								return null;
							}
						}.execute(im);
						edt_msg.setText("");
						((RelativeLayout) self.findViewById(R.id.div_feel)).setVisibility(View.INVISIBLE);
						// No sort is needed here. Its Long.MAX_VALUE ts puts it at the end anyway.
						arrayList.add(im);
						scrollMyListViewTo(arrayList.size());
						
						new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN_IMAPI, handler, 4499)
	    				.set_paraData("rno",tno)
	    				.set_paraData("type","sendmsg")
	    				.set_paraData("msg",msg)
	    				.set_paraData("CCUID",UserConfig.getInstance().CCUID)
	    				.set_paraData("lang",UserConfig.getInstance().mobile_charset)
	    				.set_paraData("temp_key",im.temp_key)
	    				.setPost()
	    				.start();
					}
				}else{
					checkRelation();
				}
			}
		});
		init();
		ParseCloseByUser();
		return html;
	}
	/**
	 * Reads up to 20 stored messages older than `startTs`, newest first. Only rows whose friend
	 * profile loads from `dby` are appended. Case 449 then refreshes the list and uses arg1, the
	 * number of rows added, as the row to show at the top. When the database returns null and some
	 * messages are already loaded, the same page is requested from the server as `getOneList` with
	 * `ts`, and the reply goes to case 3.
	 */
	void loadBefore(long startTs) {
		try {
			if(dby==null){dby=new iPartDB(self);	}
			if(dbx==null){dbx=new IMDB(self);}
			// The owner number is concatenated as is, and the friend id goes through `quoteSql`.
			// "LIMIT 0,20" with DESC keeps the 20 rows just before the cutoff.
			String querySql = 
					"SELECT owner,friend_id,sender,mid,temp_mid,msg_data,msg_type,msg_extradata,msg_state,ts FROM Message"+
					" WHERE owner="+ UserConfig.getInstance().UNO + 
					" AND friend_id=" + quoteSql(this.tno) +
					" AND `ts`<" + startTs +			
					" ORDER BY `ts` DESC LIMIT 0,20;";
			String[][] result = dbx.select(querySql);
			if(result!=null){
				Message msg=new Message();
				msg.what=449;
				msg.arg1=0;
				IMV2_MessageInfo im;
				Profile up;
				for (String[] v: result) {
					im = new IMV2_MessageInfo(Long.parseLong(v[9]));
					im.owner			 = v[0];
					im.udata.user_no 	 = im.friend_id 	= v[1]; 			 					//Friend_ID
					im.sender 			 = v[2]; 								//Message 發送者
					im.msg_id 			 = v[3]; 								//mid
					im.temp_key 		 = v[4]; 								//temp_mid
					im.msg 				 = v[5]; 								//msg_data
					im.msg				 = (im.msg == null) ? "" : im.msg;		//不允許NULL
					im.msg_type 		 = Integer.parseInt(v[6]); 				//msg_type
					im.msg_extradata 	 = v[7]; 								//msg_extradata
					im.msg_extradata	 = (im.msg_extradata == null) ? "" : im.msg_extradata;		//不允許NULL
					im.msg_state 		 = Integer.parseInt(v[8]);				//msg_state
					im.ts 				 = Long.parseLong(v[9]); 
								
					// `friend_id` must parse as an int. A row that fails aborts the whole loop
					// into the catch, and no 449 message is sent then.
					up = new Profile(Integer.parseInt(im.friend_id));
					if (up.Load(dby)) {
						im.udata.user_sex = up.gender;
						im.udata.user_nickname = up.nickname;
						im.udata.vip_level = up.vip;
						im.udata.user_age = up.age;
						im.udata.user_job = up.job;
						im.udata.address = up.address;
						im.udata.photo = up.img;
						// The lowest bit of status is the open flag: status 3 gives 1, status 2
						// gives 0. Reassigning `result` here does not disturb the enclosing
						// for-each, which keeps iterating the array it started with.
						querySql= "SELECT status FROM List WHERE owner="+im.owner+" AND friend_id="+quoteSql(im.friend_id)+";";
						result = dbx.select(querySql);
						if(result!=null){
							im.udata.isOpen=Integer.parseInt(result[0][0])&1;
					        // This can only promote `isOpen` from false to true. A closed status
					        // never demotes it here.
					        if(isOpen==false)isOpen=(im.udata.isOpen==1);
						}
						
						msg.arg1++;
						arrayList.add(im);
					}
				}
				
				handler.sendMessage(msg);
			}else{
				// With nothing stored and nothing loaded, there is no cutoff worth asking the
				// server about, so no request is made.
				if (UserConfig.getInstance().CCUID != null && arrayList.size()>0) {
					// 	CCUID,lang,fno,ts,type=getOneList
					pid=new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN_IMAPI,
									handler, 3)
									.set_paraData("CCUID",UserConfig.getInstance().CCUID)
									.set_paraData("lang",UserConfig.getInstance().mobile_charset)
									.set_paraData("fno",tno)
									.set_paraData("ts",startTs)
									.set_paraData("type","getOneList")
									.setGet().start();
				}
			}
		} catch (Exception e) {
			Error_log.ipart_ErrProcess(e);
		}
	}
	/**
	 * Wires the header, menu and emoticon toggles, then builds the emoticon bar. `gv_photos` must
	 * be assigned before `feel_click_init`, because that call ends in `load_feel`, which fills the
	 * grid.
	 */
	void init(){
		try {
			html.findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					self.ClosedisplayALLFragment();
				}
			});
		} catch (Exception e) {
			Error_log.ipart_ErrProcess(e);
		}
		checkBTN_OPEN();
		gv_photos=(GridView)html.findViewById(R.id.feelgridView);
		html.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
	        public void onGlobalLayout() { 
	            // A keyboard is assumed when the root view is more than 100px taller than this
	            // view. Trace: diff 820 with `init` true scrolls and clears `init`. The next
	            // layout with the same diff takes the else branch and sets `init` again, so while
	            // the keyboard stays up the scroll fires on every second layout pass.
	            int heightDiff =html.getRootView().getHeight() - html.getHeight(); 
	            
	            // keyboard shown: scroll to the newest message once
	            if(heightDiff > 100 &&init) { 
	            	init=false;
	            	if(isINBottom)scrollMyListViewTo(arrayList.size());
	            }else{
                    init=true;
	            }
	        } 
	    }); 
		// While `isOpen` is false the submenu never opens, and the tap starts the open check
		// instead.
		html.findViewById(R.id.iv_moremenu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isOpen){
					if(isMenuShow){
						isMenuShow=false;
						html.findViewById(R.id.div_submenu).setVisibility(View.GONE);
						
					}else{
						isMenuShow=true;
						
						html.findViewById(R.id.div_submenu).setVisibility(View.VISIBLE);
					}
				}else{
					checkRelation();
				}
			}
		});
		// Shows or hides the emoticon panel `div_feel`, subject to the same `isOpen` gate.
		html.findViewById(lib.image.R.id.icon).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v1) {
				if(isOpen){
					final View v=html.findViewById(R.id.div_feel);
					if(v.getVisibility() == View.VISIBLE)v.setVisibility(View.GONE);
					else					v.setVisibility(View.VISIBLE);
				}else{
					checkRelation();
				}
			}
		});
		html.findViewById(R.id.loading_mask).setVisibility(View.GONE);
		feel_click_init();
		setSubMenu();
	}

	
	/**
	 * Asks the payment check endpoint whether this chat with `tno` can be opened. The reply goes
	 * to `handler` case 12.
	 */
	void checkRelation(){
		new HttpLoader(AppConfig.HttpProtocol +AppConfig.HOST_DOMAIN+"/user/app_pay_ipoint_checkV2.php?", handler, 12)
				.set_paraData("sid",tno)
				.set_paraData("t","chat")
				.setPost().start();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		RareFunction.debug("chat","requestCode = "+requestCode +" resultCode = "+resultCode);
		boolean isAdd=true;
		if(resultCode==99){
	    	Intent intent=null;
	    	intent = new Intent(self,EDBillActivity.class);
           intent.putExtra("from", "聊天室");
           startActivity(intent);
           // The label passed to `sendEvent` depends on whether any message is loaded.
           if( arrayList.size()>0)
           ga.sendEvent( "聊天室", "加值(有訊息)", "UsedId["+tno+"]", 1);
           else
           ga.sendEvent( "聊天室", "加值(無訊息)", "UsedId["+tno+"]", 1);
	    	return ;
	    }
		if(requestCode==117){
			if(resultCode==-12345){
				// Button 0 hides the emoticon panel and button 1 selects the first emoticon tab.
				// Together they reset the bar.
				IB_Aarray[0].performClick();
				IB_Aarray[1].performClick();
			}
			else if(resultCode==888){
				// Rebuilds the emoticon bar so newly stored libraries get buttons.
				feel_click_init();
			}
			else if(resultCode==4000){
				isOpen=true;
				checkBTN_OPEN();
			}
		}
		else if(requestCode==8888 && resultCode==8888){
			IMV2_MessageInfo i=(IMV2_MessageInfo) data.getSerializableExtra("IM_OBJ");
			// A message this user sent to this friend is skipped when its `temp_key` is already in
			// the list. That matches the pending copy added at send time, and entries with a null
			// `temp_key` are ignored in the scan.
			if(i.sender.equals(String.valueOf(UserConfig.getInstance().UNO)) && i.friend_id.equals(tno)){
				synchronized (arrayList) {
					for (IMV2_MessageInfo v:arrayList) {
						if(v.temp_key!=null){
							if(v.temp_key.equals(i.temp_key)){
								isAdd=false;break;
							}
						}
					}
				}
				if(isAdd){
					arrayList.add(i);arrayList.sort();
					chatAdapter.notifyDataSetChanged();
					scrollMyListViewTo(arrayList.size());
				}
			}else if(i.sender.equals(tno)){
				arrayList.add(i);arrayList.sort();
				chatAdapter.notifyDataSetChanged();
				scrollMyListViewTo(arrayList.size());
				notifyListUpdate(tno, null, null);
			}
		}
		else if ((requestCode == 7001 && resultCode == Activity.RESULT_OK)
				|| (requestCode == 7002 && data != null)) {
					try {
						if(requestCode == 7002)chioceImage = data.getData();
						String reallyPhoto = RareFunction.getRealPathFromURI(self, chioceImage);
						
						// A path that does not exist on disk, or any exception while resolving it,
						// shows the same toast and uploads nothing.
						if(new File(reallyPhoto).exists()){
							uploadPhoto(reallyPhoto);
						}else{
							
							RareFunction.ToastMsg(self, self.getString(R.string.ezdating_string00000326));
						}
						
						
					} catch (Exception e) {
						RareFunction.ToastMsg(self, self.getString(R.string.ezdating_string00000326));
						Error_log.ipart_ErrProcess(e, "REQUEST_PHOTO");
					}
				}
	}
	/**
	 * Adds a pending photo message (type 4, `isUploading`, local path in `reallyPhoto`) and sorts
	 * it in. It saves the message in the background, then PUTs the file. The upload reply goes to
	 * `uploadPhotoHandler` with 3001 or -3001.
	 */
	void uploadPhoto(String reallyPhoto) {
			HttpLoader uploadFile = new HttpLoader("https://upload.example/binary-upload", uploadPhotoHandler,3001,-3001); 
			
			RareFunction.debug("p.path:" + reallyPhoto,3);
			
			File file = new File(reallyPhoto);
			
			if(file.exists()){
				
				long currentTime = System.currentTimeMillis();
				IMV2_MessageInfo im = new IMV2_MessageInfo(currentTime);
				IMV2_UserInfo u = im.udata;
				im.sender=im.owner=(u.user_no = UserConfig.getInstance().UNO + "");
				im.friend_id=tno;
				im.msg_id="";
				im.temp_key=String.valueOf(currentTime);
				im.msg_type=4;
				im.reallyPhoto=reallyPhoto;
				im.msg_extradata="";
				im.msg_state=0;
				im.setTs(Long.MAX_VALUE);
				im.isUploading=true;
				
				
				
				if(ppl!=null && !ppl.isNull(im.udata.user_no)){
				
					try {
						JSONObject detail=ppl.getJSONObject(im.udata.user_no);
						im.udata.user_sex=UserConfig.getInstance().gender;
						im.udata.user_nickname=UserConfig.getInstance().nickname;
						im.udata.vip_level=UserConfig.getInstance().vip;
						im.udata.user_age= detail.getInt("age");
						im.udata.user_job=detail.getString("job");
						im.udata.address=detail.isNull("address")?"":detail.getString("address");
						im.udata.photo=detail.getString("photo");
						im.udata.isOpen=1;
					}catch (Exception e2) {
						im.udata.photo=UserConfig.getInstance().img;
					}
				}
				// Unlike the text send, this path sorts after adding. The Long.MAX_VALUE ts still
				// places the photo last.
				arrayList.add(im);arrayList.sort();
				chatAdapter.notifyDataSetChanged();
				
				new AsyncTask<IMV2_MessageInfo, Void, Void>(){
					@Override
					protected Void doInBackground(IMV2_MessageInfo... params) {
						SaveMessage(dbx,params[0]);
						return null;
					}
				}.execute(im);
				
				scrollMyListViewTo(arrayList.size());
				
				// `temp_key` travels with the upload so `uploadPhotoHandler` can pass it to
				// sendmsg, and case 4500 can find this entry.
				uploadFile.set_paraData(file);
				uploadFile.set_appendData("temp_key",im.temp_key);
				uploadFile.setPut().start();
				
			}else{
				RareFunction.ToastMsg(self, self.getString(R.string.ezdating_string00000326));
				m_progress.dismiss();
			}
	}
	

	/**
	 * Picks any image from external MediaStore images. The chosen Uri arrives as the result `data`
	 * under the given request code.
	 */
	void takePicture(int id) {
		Intent i = new Intent(Intent.ACTION_PICK, null);
		i.setDataAndType(
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				"image/*");
		startActivityForResult(i, id);
	}
	
	/**
	 * Inserts an empty MediaStore row and sets CAMERA_WORK before launching. The inserted Uri is
	 * kept as the capture output, and onActivityResult reads the image from it.
	 */
	private void openCamera(int id) {
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		ContentValues values = new ContentValues();
		AppConfig.CAMERA_WORK = true;
		chioceImage = self.getContentResolver().insert(
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				values);
		intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, chioceImage);
		startActivityForResult(intent, id);
		
	}
	/**
	 * One row per arrayList entry. The row id is simply its position.
	 */
	class ChatAdapter extends BaseAdapter{
		public ChatAdapter(){}

		@Override
		public int getCount() {
			return arrayList.size();
		}
		@Override
		public Object getItem(int position) {
			return arrayList.get(position);
		}

		/**
		 * Inflates the friend-side layout and caches its child views in a Holder. `res_id` records
		 * the layout so `getView` can tell whether a recycled row fits. Tapping the bubble closes
		 * the input window.
		 */
		View makeLeftBubble(){
			final Holder h=new Holder();
			View tv=LayoutInflater.from(self).inflate(R.layout.chat_bubble_left, null);
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					self.CloseInputWindow();
				}
			});
			h.name=((TextView)tv.findViewById(R.id.name));
			h.msg=(TextView)tv.findViewById(R.id.msg);
			h.time=(TextView)tv.findViewById(lib.image.R.id.time);
			h.iv=(ImageView)tv.findViewById(R.id.iv);
			h.iv_photo=(ImageView)tv.findViewById(R.id.iv_photo);
			h.div_report=tv.findViewById(R.id.div_report);
			h.item_report=tv.findViewById(R.id.item_report);
			h.item_addfriend=tv.findViewById(R.id.item_addfriend);
			h.res_id=R.layout.chat_bubble_left;
			tv.setTag(h);
			return tv;
		}
		/**
		 * Same as `makeLeftBubble`, but for this user's own messages on the right-hand layout.
		 */
		View makeRightBubble(){
			final Holder h=new Holder();
			View tv=LayoutInflater.from(self).inflate(R.layout.chat_bubble_right, null);
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					self.CloseInputWindow();
				}
			});
			h.name=((TextView)tv.findViewById(R.id.name));
			h.msg=(TextView)tv.findViewById(R.id.msg);
			h.time=(TextView)tv.findViewById(lib.image.R.id.time);
			h.iv_photo=(ImageView)tv.findViewById(R.id.iv_photo);
			h.iv=(ImageView)tv.findViewById(R.id.iv);
			h.div_report=tv.findViewById(R.id.div_report);
			h.item_report=tv.findViewById(R.id.item_report);
			h.item_addfriend=tv.findViewById(R.id.item_addfriend);
			h.res_id=R.layout.chat_bubble_right;
			tv.setTag(h);
			return tv;
		}
		@Override
		public View getView(final int position, View view, ViewGroup arg2) {
			final IMV2_MessageInfo im=arrayList.get(position);
			if (view == null) {
				if(im.sender.equals(String.valueOf(UserConfig.getInstance().UNO))){
					view=makeRightBubble();
				}else{
					view=makeLeftBubble();
				}
			}else{
				Holder h = (Holder) view.getTag();
				if(im.sender.equals(String.valueOf(UserConfig.getInstance().UNO))){
					if(h.res_id!=R.layout.chat_bubble_right){
						view=makeRightBubble();
					}
				}else{
					if(h.res_id!=R.layout.chat_bubble_left){
						view=makeLeftBubble();
					}
				}
			}
			if(position==arrayList.size()-1){
				RareFunction.debug("IMV2","Message = "+im.msg);
			}
			RareFunction.debug("chat", "image url = " + im.udata.photo);
			Holder h = (Holder) view.getTag();
			// Recycled rows keep the previous row's visibility, alpha and image, so everything is
			// reset first.
			h.div_report.setVisibility(View.GONE);
			h.name.setText(im.udata.user_nickname);
			h.name.setVisibility(View.GONE);
			h.iv.setAlpha(255);
			h.iv.setImageResource(0);
			
			if(im.iconByte!=null){
				h.iv.setImageBitmap(RareFunction.decodeToBmp(im.iconByte));
				h.msg.setVisibility(View.GONE);
				h.iv.setVisibility(View.VISIBLE);
				h.msg.setOnClickListener(null);
			}
			else if(im.icon_resid!=0){
				h.iv.setImageBitmap(BitmapFactory.decodeResource(IMV2_1by1.this.self.getResources(),im.icon_resid));
				h.msg.setVisibility(View.GONE);
				h.iv.setVisibility(View.VISIBLE);
				h.msg.setOnClickListener(null);
			}
			else if(im.msg_extradata!=null && !"".equals(im.msg_extradata)){
				if(im.msg_state < 0 ){
					h.msg.setText(IMV2_1by1.this.self.getString(R.string.ezdating_string00000071));
					h.msg.setVisibility(View.VISIBLE);
					h.iv.setVisibility(View.GONE);
				}else{
				IpartImageCenter.LoadBmp(handler, h.iv, im.msg_extradata,"Chat1by1");
				
				h.msg.setVisibility(View.GONE);
				h.iv.setVisibility(View.VISIBLE);
				
				// Only photo messages open the full-screen viewer. Every other row clears the
				// listener so a recycled view does not keep a stale one.
				if(im.msg_type==4){
					h.iv.setOnClickListener( new View.OnClickListener() {
						@Override public void onClick(View v) {
							Intent intent =new Intent(self,PhotoShow.class);
							intent.putExtra("photos", new String[]{im.msg_extradata});
							intent.putExtra("index", 0);
							self.startActivityForResult(intent, 117);
						}
					});
				}else{
					h.iv.setOnClickListener(null);
				}
				}
			}else if(im.msg_type==4){
				 // A photo still uploading is drawn at alpha 180 from the local file, scaled down
				 // to 300x300. Decode failures are ignored and leave the image empty.
				 if(im.isUploading)h.iv.setAlpha(180);
				   else h.iv.setAlpha(255);
				if(im.reallyPhoto.length()>0){
					String url="file:///"+im.reallyPhoto;
					try { h.iv.setImageBitmap(RareFunction.decodeToBmp(RareFunction.getFile(new File(im.reallyPhoto)), 300, 300)); } catch (Exception e) {}
					h.msg.setVisibility(View.GONE);
					h.iv.setVisibility(View.VISIBLE);
				}
			}else{
				h.msg.setVisibility(View.VISIBLE);
				h.iv.setVisibility(View.GONE);
				if(im.msg_state < 0 ){
					h.msg.setText(IMV2_1by1.this.self.getString(R.string.ezdating_string00000071));
				}else{
				 // Each newline becomes `<br/>` before PicText builds the displayed text. For
				 // example, "a\nb" turns into "a<br/>b".
				 h.msg.setText(new PicText(self,im.msg.replaceAll("\\n", "<br/>")).getText());
				}
				CommonFunction.setCopyEvent(h.msg);
			}
			// While the chat is closed, the item gets no message tag and only starts the open
			// check.
			if(isOpen){
				h.item_addfriend.setTag(im);
				h.item_addfriend.setOnClickListener(addFriendClick);
			}else{
				h.item_addfriend.setOnClickListener(OpenClick);
			}
			h.item_report.setTag(im);
			h.item_report.setOnClickListener(reportClick);
			// While open, the avatar opens the friend's profile. For the one `tno` value tested
			// here, the tap does nothing.
			h.iv_photo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(isOpen){
						if(tno.equals("1000001"))return;
						self.OtherProfileClick(Integer.parseInt(im.friend_id));
					}else{
						checkRelation();
					}
				}
			});
			IpartImageCenter.LoadBmp(handler, h.iv_photo, im.udata.photo,"IMV2 1by1");
			h.time.setText(StringParser.TimeFormat(self,im.ts));
			return view;
		}
		@Override
		public long getItemId(int arg0) {
			return arg0;
		}


	}
	
	/**
	 * Stops at once when `isEnd` is set. It reads the newest 20 stored messages for this friend
	 * and pushes each one to the chat list. Then it asks the server for the whole list (case 1) if
	 * none loaded, or only messages after the last loaded ts (case 2). An empty database always
	 * asks for the whole list. Both databases are closed at the end.
	 */
	void load(){
		if(isEnd)return ;
		if(dby==null){dby=new iPartDB(self);	}
		if(dbx==null){dbx=new IMDB(self);}
		String querySql= "SELECT owner,friend_id,sender,mid,temp_mid,msg_data,msg_type,msg_extradata,msg_state,ts FROM Message WHERE owner="+UserConfig.getInstance().UNO+" AND friend_id="+quoteSql(tno)+" ORDER BY `ts` DESC LIMIT 0,20;";
		String[][] result = dbx.select(querySql);
		if(result!=null){
			Profile up;
			IMV2_MessageInfo im;
				for (String[] v: result) {
					im = new IMV2_MessageInfo(Long.parseLong(v[9]));
					im.owner			 = v[0];
					im.udata.user_no 	 = im.friend_id 	= v[1]; 			 					//Friend_ID
					im.sender 			 = v[2]; 								//Message 發送者
					im.msg_id 			 = v[3]; 								//mid
					im.temp_key 		 = v[4]; 								//temp_mid
					im.msg 				 = v[5]; 								//msg_data
					im.msg				 = (im.msg == null) ? "" : im.msg;		//不允許NULL
					RareFunction.debug(im.sender,4);
					RareFunction.debug(im.msg_id+"="+im.msg,4);
					im.msg_type 		 = Integer.parseInt(v[6]); 				//msg_type
					im.msg_extradata 	 = v[7]; 								//msg_extradata
					im.msg_extradata	 = (im.msg_extradata == null) ? "" : im.msg_extradata;		//不允許NULL
					im.msg_state 		 = Integer.parseInt(v[8]);				//msg_state
					im.ts 				 = Long.parseLong(v[9]); 
					
					up = new Profile(Integer.parseInt(im.friend_id));
					if(up.Load(dby)){
						im.udata.user_sex = up.gender;
						im.udata.user_nickname = up.nickname;
						im.udata.vip_level = up.vip;
						im.udata.user_age = up.age;
						im.udata.user_job = up.job;
						im.udata.address=up.address;
						im.udata.photo = up.img;
						querySql= "SELECT status FROM List WHERE owner="+im.owner+" AND friend_id="+quoteSql(im.friend_id)+";";
						result = dbx.select(querySql);
						if(result!=null){
							im.udata.isOpen=Integer.parseInt(result[0][0])&1;
					        if(isOpen==false)isOpen=(im.udata.isOpen==1);
						}else{
							RareFunction.debug(im.friend_id+"=?",4);
						}
						
						arrayList.add(im);
					}else{
						RareFunction.debug("u.friend_id2:"+im.friend_id,4);
					}
					// Both of these run once per stored row, so the mask goes away as soon as the
					// first row is read.
					html.findViewById(R.id.loading_mask).setVisibility(View.GONE);
					Intent i=new Intent();
					i.putExtra("IM_LISTOBJ", im);
					self.updateChatList(i);
				}
				// Jumps straight to the newest message without posting, since the adapter is
				// already attached.
				lv.setSelection(arrayList.size()-1);
				if (UserConfig.getInstance().CCUID != null) {
					if(arrayList.size()==0){
						// 	CCUID,lang,fno,ts,type=getOneList
						pid=new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN_IMAPI,
										handler, 1)
										.set_paraData("CCUID",UserConfig.getInstance().CCUID)
										.set_paraData("lang",UserConfig.getInstance().mobile_charset)
										.set_paraData("fno",tno)
										.set_paraData("type","getOneList")
										.setGet().start();
					}else{
						pid=new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN_IMAPI,
										handler,2)
										.set_paraData("CCUID",UserConfig.getInstance().CCUID)
										.set_paraData("lang",UserConfig.getInstance().mobile_charset)
										.set_paraData("fno",tno)
										.set_paraData("type","getOneList")
										.set_paraData("mode","after")
										.set_paraData("ts",arrayList.getLastItem().ts)
										.setGet().start();
					}
				}
		}else{
			if (UserConfig.getInstance().CCUID != null) {
				pid=new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN_IMAPI,
								handler, 1)
								.set_paraData("CCUID",UserConfig.getInstance().CCUID)
								.set_paraData("lang",UserConfig.getInstance().mobile_charset)
								.set_paraData("fno",tno)
								.set_paraData("type","getOneList")
								.setGet().start();
			}
		}
		
		dby.close();
		dbx.close();
	}
	
	/**
	 * Wraps the value in single quotes and doubles any quote inside: O'Neil becomes 'O''Neil'. A
	 * null becomes 'null' through String.valueOf.
	 */
	private static String quoteSql(String value){
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}
	
	/**
	 * Upper bound on open-state polls in `CheckOpenState`.
	 */
	final int MaxRetry=50;
	/**
	 * Polls whether the chat has become open. It shows the progress dialog through case 778, then
	 * POSTs with the next retry count appended as MaxRetry, which comes back in the reply. Cases
	 * 8871 and -8871 wait 500 ms and call again with that count. Trace: a call with 0 sends 1, and
	 * a call with 49 sends 50. A call with 50 does nothing, so at most 50 requests go out. It runs
	 * both on the UI thread and from AsyncTask threads; sending through `handler` keeps the dialog
	 * work on the handler's thread.
	 */
	void CheckOpenState(int retry){
		int next=retry+1;
		
		if(retry<MaxRetry){
			Message m=new Message();
			m.what=778;
			handler.sendMessage(m);
			new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN_IMAPI,handler, 8871,-8871)
			.set_paraData("CCUID",UserConfig.getInstance().CCUID)
			.set_paraData("lang",UserConfig.getInstance().mobile_charset)
			.set_paraData("fid",tno)
			.set_paraData("type","CheckOpenState")
			.set_appendData("MaxRetry",next)
			.setPost().start();
		}
	}
	/**
	 * Shows the progress dialog and clears the list on the UI thread in `onPreExecute`. After a
	 * one-second pause in the background, it removes this friend's List row and requests the full
	 * list (case 1). Message 448 then refreshes the adapter, whichever order the two arrive in.
	 */
	void Openreload(){
		if (m_progress == null) {m_progress = new ProgressDialog(self);	}
		if(isAdded()){
				m_progress.setMessage(getResources().getString(R.string.ezdating_string00000259));
				m_progress.show();
		}
		new AsyncTask<Void, Void, Void>(){
			@Override
			protected void onPreExecute() {
				arrayList = new TsList<IMV2_MessageInfo>();
				if(chatAdapter!=null)chatAdapter.notifyDataSetChanged();
			}
			@Override
			protected Void doInBackground(Void... v) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {e.printStackTrace();}
				if(dbx==null){dbx=new IMDB(self);}
				dbx.delete("List", "friend_id", new String[]{tno});
				dbx.close();
				if (UserConfig.getInstance().CCUID != null) {
					pid=new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN_IMAPI,handler, 1)
									.set_paraData("CCUID",UserConfig.getInstance().CCUID)
									.set_paraData("lang",UserConfig.getInstance().mobile_charset)
									.set_paraData("fno",tno)
									.set_paraData("type","getOneList")
									.setGet().start();
				}
				Message ms=new Message();
				ms.what=448;
				handler.sendMessage(ms);
				return null;
			}
		}.execute();
	}
/**
 * Clears the Message table through `dbx.delete` with no column filter. It then empties the list
 * and requests the full list for this friend, which case 1 appends.
 */
void reload(){
		if(dbx==null){dbx=new IMDB(self);}
		dbx.delete("Message", null, null);
		dbx.close();
		arrayList = new TsList<IMV2_MessageInfo>();
		if (UserConfig.getInstance().CCUID != null) {
			pid=new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN_IMAPI,
							handler, 1)
							.set_paraData("CCUID",UserConfig.getInstance().CCUID)
							.set_paraData("lang",UserConfig.getInstance().mobile_charset)
							.set_paraData("fno",tno)
							.set_paraData("type","getOneList")
							.setGet().start();
		}
		chatAdapter.notifyDataSetChanged();
	}
	/**
	 * Returns true when the message should not be inserted. It first looks for a stored pending
	 * row with this `temp_mid`; if one is found, it writes the `mid` into it, clears `temp_mid`
	 * and reports existing. Trace: saving `mid` "" with `temp` "123456" finds no row and returns
	 * false, so the row is inserted. Saving the same message again updates that row and returns
	 * true. Otherwise an existing row with this `mid` means true.
	 */
	boolean CheckMsgExist(String mid,String temp_mid){
		
		if(dbx==null){dbx=new IMDB(self);}

		if(!"".equals(temp_mid)){
			// 判斷是否需要更換mid
			ContentValues cv = new ContentValues();
			cv.put("mid", mid);
			cv.put("temp_mid", "");
			if(dbx.update("Message",cv , "temp_mid", new String[]{temp_mid})>0)return true;
		}
		
		// An empty mid counts as existing unless the message is one being sent, which SaveMessage
		// stores under its temp_mid until the server's mid replaces it above.
		if( "".equals(mid))return "".equals(temp_mid);
		
		// 以mid做為資料判斷 (quotes escaped for the SQL literal)
		String querySql="SELECT * FROM Message WHERE mid='"+String.valueOf(mid).replace("'", "''")+"';";
		String result[][] = dbx.select(querySql);
		if(result!=null && result.length > 0){
			// 資料存在
			return true;
		}

		return false;
	}
	/**
	 * Inserts the message unless `CheckMsgExist` reports it. The owner comes from UserConfig
	 * rather than `msg.owner`. The existence check uses the `dbx` field, while the insert uses the
	 * passed database. Returns true only when the insert reports a row id above 0.
	 */
	boolean SaveMessage(IMDB db,IMV2_MessageInfo msg){
		boolean add=false;
		if(!CheckMsgExist(msg.msg_id,msg.temp_key)){
			ContentValues cv = new ContentValues();		//準備新增一筆訊息到DB
			cv.put("owner", 		UserConfig.getInstance().UNO);
			cv.put("friend_id", 	msg.friend_id);
			cv.put("sender", 		msg.sender);
			cv.put("mid", 			msg.msg_id);
			cv.put("temp_mid", 		msg.temp_key);
			cv.put("msg_type", 		msg.msg_type);
			cv.put("msg_data", 		msg.msg);
			cv.put("msg_state", 	msg.msg_state);
			cv.put("msg_extradata", msg.msg_extradata);
			cv.put("ts", 			msg.ts);
			if(db.insert("Message", cv) > 0L) add=true;		//是否成功寫入
		}
		return add;
	}
	/**
	 * Builds the chat-list update for one conversation. The nickname goes in only while the chat
	 * is open, and `msg` may be null. The update is passed to `updateChatList` with code 9986.
	 */
	void notifyListUpdate(String friend_id,String nick_name,String detail){
		RareFunction.debug("AiOut","notifyListUpdate msg = "+detail,2);
		Intent i=new Intent();
		i.putExtra("tno", friend_id);
		if(isOpen){
			if(nick_name!=null)i.putExtra("nickname", nick_name);
		}	
		i.putExtra("isOpen", isOpen?1:0);
		i.putExtra("msg", detail);
		self.updateChatList(i,9986);
		
	}
	
	/**
	 * In the background it saves the message only while the chat is open, then stores the sender's
	 * profile. A profile that already exists keeps its stored image; only a new profile takes the
	 * message's photo. A vip level above 0 is stored as 1.
	 */
	void SaveMsgProfile2DB(final IMV2_MessageInfo msg){
		if(dbx==null){dbx=new IMDB(self);}
		if(dby==null){dby=new iPartDB(self);	}
		
		new AsyncTask<IMV2_MessageInfo, Void, Void>(){
			@Override
			protected Void doInBackground(IMV2_MessageInfo... params) {
				IMV2_MessageInfo msg=params[0];
				if(isOpen)SaveMessage(dbx,msg);
				Profile p = new Profile(Integer.parseInt(msg.friend_id));
				
				if (p.Load(dby)) {
					p.nickname 	= msg.udata.user_nickname;
					p.gender 	= msg.udata.user_sex;
					p.vip 		= msg.udata.vip_level>0?1:0;
					p.age 		= msg.udata.user_age;
					p.job 		= msg.udata.user_job;
					p.address	= msg.udata.address;
				}else{
					p.nickname 	= msg.udata.user_nickname;
					p.gender 	= msg.udata.user_sex;
					p.vip 		= msg.udata.vip_level>0?1:0;
					p.age 		= msg.udata.user_age;
					p.job 		= msg.udata.user_job;
					p.address	= msg.udata.address;
					p.img 		= msg.udata.photo;
				}
				RareFunction.debug("AiOut","SaveMsgProfile2DB",2);
				p.Save(dby);
				return null;
			}
		}.execute(msg);
	}
	/**
	 * Profiles from the latest server list reply, keyed by user number as text. It stays null
	 * until the first reply arrives.
	 */
	JSONObject ppl=null;
	/**
	 * Copies the open flag for `uno` from `ppl` when there is an entry, so this can also set
	 * `isOpen` to false. It refreshes the input widgets either way.
	 */
	void CheckApi_isOpen(String uno) throws JSONException{
		if(ppl!=null && !ppl.isNull(uno)){
			JSONObject profile=ppl.getJSONObject(uno);
			isOpen=(profile.getInt("isOpen")==1);
		}
	    checkBTN_OPEN();
	}
	/**
	 * Builds a message from one server JSON object. A missing field throws and aborts the whole
	 * reply loop. When `ppl` has the sender's profile, it fills in the user data, sets `isOpen`
	 * from it, and updates the title or puts in a placeholder nickname chosen by gender. It then
	 * syncs the List row: the open flag is updated when `block_data` is 0, and the row is deleted
	 * otherwise.
	 */
	IMV2_MessageInfo Make_IMV2_MessageInfo(JSONObject msg) throws JSONException{
		IMV2_MessageInfo im = new IMV2_MessageInfo(msg.getLong("ts"));		//設定Timestamp
		im.owner			= String.valueOf(UserConfig.getInstance().UNO);
		im.udata.user_no 	= im.friend_id 	= msg.getString("friend_id"); 			 					//Friend_ID
		im.sender 			= msg.getString("sender"); 								//Message 發送者
		im.msg_id 			= msg.getString("msg_id"); 								//mid
		im.msg_type 		= msg.getInt("msg_type"); 								//msg_type
		im.msg 				= msg.getString("msg_data"); 							//msg_data
		im.msg_extradata 	= msg.getString("msg_extradata"); 						//msg_extradata
		im.msg_state 		= msg.getInt("msg_state");								//msg_state
		im.ts 				= msg.getLong("ts"); 									//time
		if(ppl!=null && !ppl.isNull(im.udata.user_no)){
			JSONObject profile=ppl.getJSONObject(im.udata.user_no);
			im.udata.user_sex=profile.getString("gender");
			im.udata.user_nickname=profile.getString("nickname");
			im.udata.vip_level=profile.getInt("vip");
			im.udata.user_age= profile.getInt("age");
			im.udata.user_job=profile.getString("job");
			im.udata.block_data=profile.getInt("block_data");
			im.udata.address=profile.isNull("address")?"":profile.getString("address");
			im.udata.photo=profile.getString("photo");
			RareFunction.debug("chat","u.udata.photo (970) = "+im.udata.photo,4);
			im.udata.isOpen=profile.getInt("isOpen");
			isOpen=(im.udata.isOpen==1);
			if(isOpen==false){
				if(im.udata.user_sex.equals("F")){
					im.udata.user_nickname="galsarex_error00001273";
				}else{
					im.udata.user_nickname="galsarex_error00001274";
				}
			}else{
				((TextView)html.findViewById(R.id.tv_window_title)).setText(im.udata.user_nickname);
			}
			// Only a message newer than the current last entry updates the chat list. For example,
			// a last ts of 100 and an incoming ts of 150 notifies; an incoming ts of 80 does not.
			if(arrayList.size()>0 &&arrayList.getLastItem().ts<im.ts){
				notifyListUpdate(tno,im.udata.user_nickname,im.msg);
			}
			if(im.udata.block_data==0){
				ContentValues up = new ContentValues();
				up.put("isOpen", 	im.udata.isOpen);
				dbx.update("List",up,"friend_id",new String[]{im.friend_id});
			}else{
				dbx.delete("List", "friend_id", new String[]{im.friend_id});
			}
			
		}
		return im;
	}
	/**
	 * Each code from 1 to 6 hides the bottom input bar and shows its toast once. Setting `isEnd`
	 * stops any later `load()`. Code 0 or any other value changes nothing and does not bring the
	 * bar back.
	 */
	void ParseCloseByUser(){
		boolean US_MID,US_INACT,US_SANC,US_BAD;
		US_MID=(close_by_user==1);
		US_INACT=(close_by_user==2);
		US_SANC=(close_by_user==3);
		US_BAD=(close_by_user==4);
		if(US_MID){
			html.findViewById(R.id.div_bottom).setVisibility(View.GONE);
			if(!isEnd){
				Toast.makeText(self, "galsarex_error00000178", Toast.LENGTH_LONG).show();
				isEnd=true;
			}
		}else if(US_INACT){
			html.findViewById(R.id.div_bottom).setVisibility(View.GONE);
			if(!isEnd){
				Toast.makeText(self, "galsarex_error00000091", Toast.LENGTH_LONG).show();
				isEnd=true;
			}
		}else if(US_SANC){
			html.findViewById(R.id.div_bottom).setVisibility(View.GONE);
			if(!isEnd){
				Toast.makeText(self, "galsarex_error00001589", Toast.LENGTH_LONG).show();
				isEnd=true;
			}
		}else if(US_BAD){
			html.findViewById(R.id.div_bottom).setVisibility(View.GONE);
			if(!isEnd){
				Toast.makeText(self, "galsarex_error00001591", Toast.LENGTH_LONG).show();
				isEnd=true;
			}
		}else if(close_by_user==5){
			html.findViewById(R.id.div_bottom).setVisibility(View.GONE);
			if(!isEnd){
			Toast.makeText(self, self.getString(R.string.ezdating_string00000308), Toast.LENGTH_LONG).show();
			isEnd=true;
			}
		}else if(close_by_user==6){
			html.findViewById(R.id.div_bottom).setVisibility(View.GONE);
			if(!isEnd){
				Toast.makeText(self, self.getString(R.string.ezdating_string00000307), Toast.LENGTH_LONG).show();
				isEnd=true;
			}
		}
	}
	/**
	 * Central dispatcher for HttpLoader replies and internal messages, keyed by `what`. Server
	 * replies carry their JSON text under "result". Values added with `set_appendData` come back
	 * as extra bundle keys.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			RareFunction.debug("AiOut","IMV2 handler("+msg.what+") = "+msg.getData(),2);
			JSONObject json;
			JSONArray array;
			IMV2_MessageInfo im;
			ContentValues up ;
			boolean add=true;
			switch (msg.what) {
			// -1 rebuilds the chat from the server through `reload()`.
			case -1:reload();break;
			// -8871 handles a failed open-state poll. It waits half a second off the main thread,
			// then polls again with the count carried back in MaxRetry.
			case -8871:new AsyncTask<Message, Void, Void>(){
				@Override protected Void doInBackground(Message... params) {
				try {Thread.sleep(500);} catch (InterruptedException e) {e.printStackTrace();	}
				CheckOpenState(params[0].getData().getInt("MaxRetry"));
				return null;
				}
			}.execute(msg);break;
			// s == 1 means the chat is now open, so messages are reloaded. Any other value retries
			// the same way as -8871.
			case 8871:try {
				JSONObject ms= new JSONObject(msg.getData().getString("result"));   
				if(ms.getInt("s")==1){
					Openreload();
				}else{
					new AsyncTask<Message, Void, Void>(){
						@Override protected Void doInBackground(Message... params) {
						try {Thread.sleep(500);} catch (InterruptedException e) {e.printStackTrace();	}
						CheckOpenState(params[0].getData().getInt("MaxRetry"));
						return null;
						}
					}.execute(msg);
				}
			} catch (Exception e) {Error_log.ipart_ErrProcess(e);	}break;
			case 448:if(chatAdapter!=null)chatAdapter.notifyDataSetChanged();break;
			// An s of -1 triggers a full reload. Anything else is handed to `OpenRelationCheck`
			// with the bundle's "pos" value, which `getInt` returns as 0 when absent.
			case 12:try {
				int isCanOpen = Integer.parseInt(new JSONObject(msg.getData().getString("result")).getString("s"));
				if(isCanOpen==-1) {
					reload();
				}else{
					Bundle b;
					b=new Bundle();
					b.putInt("pos", msg.getData().getInt("pos"));
					CommonFunction.OpenRelationCheck( self, msg.getData().getString("result"),b,"聊天室");
				}
			} catch (Exception e) {Error_log.ipart_ErrProcess(e,msg.getData().getString("result"));}break;
			case 778: if (m_progress == null) {m_progress = new ProgressDialog(self);}
				if(isAdded()){m_progress.setMessage(getResources().getString(R.string.ezdating_string00000259));m_progress.show();}break;
			case 779:if(m_progress!=null)m_progress.dismiss();break;
			// Posted to the list so it runs after the current layout pass. arg1, the number of
			// older rows added, becomes the top row, which keeps the same position on screen. For
			// example, 20 added rows give `setSelectionFromTop(20, 0)`.
			case 449:
				if(chatAdapter!=null){
					final int top=msg.arg1;
					lv.post(new Runnable() {
						@Override
						public void run() {
							chatAdapter.notifyDataSetChanged();
							lv.setSelectionFromTop(top,0);
							html.findViewById(R.id.loading_mask).setVisibility(View.GONE);
						}
					});
				}
				isLoading=false;
				break;
			// 987 carries an ImageBox in `obj`, which draws its bitmap into its view.
			case 987:
				((ImageBox)msg.obj).setBitmapToViewAndDestory();
				break;
			// When s == 1 the chat becomes open: the List row's flag is set to 1, the chat list is
			// told the nickname, and `div_open` is hidden. Polling then starts from retry 0.
			case 8:
				try {
					JSONObject ms= new JSONObject(msg.getData().getString("result"));   
					if(ms.getInt("s")==1){
						isOpen=true;
						if(dbx==null)dbx=new IMDB(self);
						isOpen=true;
						up = new ContentValues();up.put("isOpen", 	1);
						dbx.update("List",up,"friend_id",new String[]{tno});
						json	=	ms.getJSONObject("d");
						notifyListUpdate(tno,json.getString("nickname"),null);
						html.findViewById(R.id.div_open).setVisibility(View.GONE);
						CheckOpenState(0);
					}
				} catch (JSONException e) {e.printStackTrace();}
				break;
			// Reply to a full-list request. It resets `pid`, applies `ppl`, CloseByUser and
			// isFriend, and appends every message in "d" without checking the list for duplicates.
			// Every caller empties arrayList before asking for this case, except `load()`, which
			// asks only when its list is empty.
			case 1://本人 撈取資料
				try {
				pid=-1;
				if(m_progress!=null)m_progress.dismiss();
				if (msg.getData().getString("result") != null) {
					json	=	new JSONObject(msg.getData().getString("result"));
					if(!json.isNull("ppl")){
						RareFunction.debug("Get PPL",3);
						ppl=json.getJSONObject("ppl");
						CheckApi_isOpen(tno);
						if(chatAdapter!=null)chatAdapter.notifyDataSetChanged();
					}else{
						RareFunction.debug("No PPL "+msg.getData().getString("result"),3);
					}
					if(!json.isNull("CloseByUser")){
						close_by_user=json.getInt("CloseByUser");
						ParseCloseByUser();
					}
					if(!json.isNull("isFriend")){
						is_friend=(json.getInt("isFriend")==1);
						if(is_friend){
							((Button) html.findViewById(R.id.btn_addfriend)).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.submenu_icon_8_on), null, null, null);
						}else{
							((Button) html.findViewById(R.id.btn_addfriend)).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.submenu_icon_8), null, null, null);
						}
					}
					
					// New messages come only when s is at least 0. Each one is saved with its
					// profile and pushed to the chat list.
					if(json.getInt("s")>=0){//有新訊息進來
						array = json.getJSONArray("d");
						for (int i = 0; i < array.length(); i++) {
							JSONObject o =new JSONObject(array.getString(i));
							im=Make_IMV2_MessageInfo(o);
							SaveMsgProfile2DB(im);
							arrayList.add(im);
							Intent in=new Intent();
							in.putExtra("IM_LISTOBJ", im);
							self.updateChatList(in);
						}
						
					}
					if(arrayList.size()>0){
						scrollMyListViewTo(arrayList.size());
						chatAdapter.notifyDataSetChanged();
					}
					html.findViewById(R.id.loading_mask).setVisibility(View.GONE);
				}
				} catch (Exception e) {e.printStackTrace();}
				if(m_progress!=null)m_progress.dismiss();
				checkBTN_OPEN();
				isLoading=false;
				break;
			// Reply to an after-ts request. New messages are appended only when their `msg_id` is
			// not already listed. Before that, any user in `ppl` whose photo differs from the
			// stored profile has that profile rewritten.
			case 2://本人 撈取之後的資料
				try {
				if (msg.getData().getString("result") != null) {
					try {
					json	=	new JSONObject(msg.getData().getString("result"));
					if(json.getInt("s")>=0){
					if(!json.isNull("ppl")){
						ppl=json.getJSONObject("ppl");
						ParseCloseByUser();
						Iterator keys=ppl.keys();
						String cuid;
						if(dby==null){dby=new iPartDB(self);	}
						boolean reloadIcon=false;
						while(keys.hasNext()){//每一個user_no都去檢查一次
							cuid=(String)keys.next();
							RareFunction.debug("AiOut","IMV2 CHECK key = "+cuid,2);
							try {
								JSONObject data=ppl.getJSONObject(cuid);
								String photo=data.optString("photo");
								Profile p=	new Profile(Integer.parseInt(cuid));
								p.Load(dby);
								RareFunction.debug("AiOut","IMV2 CHECK photo = "+photo,2);
								RareFunction.debug("AiOut","IMV2 CHECK DB IMG = "+p.img,2);
								// `optString` returns an empty string for a missing photo. A
								// stored image of null therefore also counts as changed.
								if(!photo.equals(p.img)){//需要更新			
									p.img=photo;
									p.nickname=data.optString("nickname");
									p.gender=data.optString("gender");
									p.age=data.optInt("age");
									p.job=data.optString("job");
									p.address=data.optString("address");
									p.Save(dby);
									reloadIcon=true;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							
						}
						// After a profile photo change, the list is rebuilt from the database by
						// `load()`, which sends its own after-ts request. The return skips the
						// rest of this case, so the new messages in this reply are picked up by
						// that request instead.
						if(chatAdapter!=null && reloadIcon){
							arrayList = new TsList<IMV2_MessageInfo>();
							load();
							return;	
						}
					}
					if(!json.isNull("CloseByUser")){
						close_by_user=json.getInt("CloseByUser");
						ParseCloseByUser();
					}
					if(!json.isNull("isFriend")){
						is_friend=(json.getInt("isFriend")==1);
						if(is_friend){
							((Button) html.findViewById(R.id.btn_addfriend)).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.submenu_icon_8_on), null, null, null);
							((TextView) html.findViewById(R.id.tv_addfriend)).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.btn_type_add_on), null, null, null);
						}else{
							((Button) html.findViewById(R.id.btn_addfriend)).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.submenu_icon_8), null, null, null);
							((TextView) html.findViewById(R.id.tv_addfriend)).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.btn_type_add_off), null, null, null);
						}
					}
					array = json.getJSONArray("d");
					boolean isNew=true;
					for (int i = 0; i < array.length(); i++) {
						JSONObject o =new JSONObject(array.getString(i));
						im=Make_IMV2_MessageInfo(o);
						isNew=true;
						if(arrayList.size()>0){
							synchronized (arrayList) {
								for (IMV2_MessageInfo v:arrayList) {
									if(v.msg_id.equals(im.msg_id)){
										isNew=false;break;
									}
								}
							}
						}
						if(isNew){
							arrayList.add(im);
							SaveMsgProfile2DB(im);
							Intent in=new Intent();
							in.putExtra("IM_LISTOBJ", im);
							self.updateChatList(in);
						}
						// While the chat is closed, this friend's stored messages are deleted on
						// each pass, so nothing for them stays in the database.
						if(!isOpen){
							if(dbx==null)dbx=new IMDB(self);
							dbx.delete("Message", "friend_id", new String[]{tno});
							dbx.close();
						}
					}
					}
					} catch (Exception e) {Error_log.ipart_ErrProcess(e);e.printStackTrace();}
				}
				html.findViewById(R.id.loading_mask).setVisibility(View.GONE);
				} catch (Exception e) {e.printStackTrace();}
				// Runs even when parsing failed, so the fetch id is cleared and the list scrolls
				// to the end.
				pid=-1;
				scrollMyListViewTo(arrayList.size());
				checkBTN_OPEN();
				break;
			// Reply to an older-page request. Unlike cases 1 and 2, it requires s == 1. Only
			// messages `CheckMsgExist` does not find in the database are counted and added, but
			// every message is saved and pushed to the chat list.
			case 3://本人 撈取之前的資料
				try {
					pid=-1;
					if (msg.getData().getString("result") != null) {
						json	=	new JSONObject(msg.getData().getString("result"));
						int cnt=0;
						if(json.getInt("s")==1){
						if(!json.isNull("ppl")){
							ppl=json.getJSONObject("ppl");
							ParseCloseByUser();
						}
						if(!json.isNull("CloseByUser")){
							close_by_user=json.getInt("CloseByUser");
							ParseCloseByUser();
						}
						if(!json.isNull("isFriend")){
							is_friend=(json.getInt("isFriend")==1);
							if(is_friend){
								((Button) html.findViewById(R.id.btn_addfriend)).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.submenu_icon_8_on), null, null, null);
								((TextView) html.findViewById(R.id.tv_addfriend)).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.btn_type_add_on), null, null, null);
							}else{
								((Button) html.findViewById(R.id.btn_addfriend)).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.submenu_icon_8), null, null, null);
								((TextView) html.findViewById(R.id.tv_addfriend)).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.btn_type_add_off), null, null, null);
							}
						}
						array = json.getJSONArray("d");
						for (int i = 0; i < array.length(); i++) {
							JSONObject o =new JSONObject(array.getString(i));
							im=Make_IMV2_MessageInfo(o);
							if(!CheckMsgExist(im.msg_id,im.temp_key)){
								arrayList.add(im);
								cnt++;
							}
							SaveMsgProfile2DB(im);
							Intent in=new Intent();
							in.putExtra("IM_LISTOBJ", im);
							self.updateChatList(in);
						}
						}
						// Scrolls to `cnt`, the number of rows added, keeping the reader near
						// where the old top was.
						scrollMyListViewTo(cnt);
						html.findViewById(R.id.loading_mask).setVisibility(View.GONE);
					}
				} catch (Exception e) {e.printStackTrace();}
				isLoading=false;
				checkBTN_OPEN();
					break;
			// Confirms a photo send. The first pending entry with the echoed `temp_key` gets the
			// server ts, takes `deplayPath` (the desktop URL from `uploadPhotoHandler`) as
			// `msg_extradata`, and stops uploading. Re-sorting moves it from the Long.MAX_VALUE
			// slot into ts order. `getView` then loads it from the URL branch.
			case 4500:try {
				if(msg.getData().getString("result")!=null){
					IMV2_1by1.this.ga.sendEvent( "聊天室", "送出圖片", "UserId["+tno+"]", 1);
					RareFunction.debug(msg.getData().getString("result"),4);
					json=new JSONObject(msg.getData().getString("result"));
					if(!json.isNull("s") && !json.isNull("temp_key")){
						
						synchronized (arrayList) {
							for (IMV2_MessageInfo v:arrayList) {
								RareFunction.debug(v.temp_key+"=="+json.getString("temp_key"),4);
								if(v.temp_key!=null && v.temp_key.equals(json.getString("temp_key"))){
								v.setTs(Long.parseLong(json.getString("ts")) );
								
									if(msg.getData().containsKey("deplayPath")){
										v.msg_extradata =msg.getData().getString("deplayPath");
									
									}
								
								RareFunction.debug("IMV2","deplayPath = "+v.msg_extradata);
			            		v.isUploading=false;
								arrayList.sort();chatAdapter.notifyDataSetChanged();
								break;
								}
							}
						}
						
					}
				}
			} catch (Exception e) {e.printStackTrace();}break;
			// Confirms a text or icon send the same way as case 4500. Those requests append no
			// `deplayPath`, so `msg_extradata` keeps its value. Only the list entry changes; the
			// stored row keeps its Long.MAX_VALUE ts.
			case 4499:try {
				if(msg.getData().getString("result")!=null){
					IMV2_1by1.this.ga.sendEvent( "聊天室", "送出訊息", "UserId["+tno+"]", 1);
					RareFunction.debug(msg.getData().getString("result"),4);
					json=new JSONObject(msg.getData().getString("result"));
					if(!json.isNull("s") && !json.isNull("temp_key")){
						
						synchronized (arrayList) {
							for (IMV2_MessageInfo v:arrayList) {
								if(v.temp_key!=null && v.temp_key.equals(json.getString("temp_key"))){
									RareFunction.debug("IMV2","im.temp_key = "+v.temp_key+"  json.tmepkey = "+json.getString("temp_key"),4);
									RareFunction.debug("IMV2","im.msg = "+v.msg,4);
									
									v.setTs(Long.parseLong(json.getString("ts")) );
			            		
			            			if(msg.getData().containsKey("deplayPath")){
										v.msg_extradata =msg.getData().getString("deplayPath");
									
									}
								
								RareFunction.debug("IMV2","deplayPath = "+v.msg_extradata);
			            		
			            		v.isUploading=false;
			            		
								arrayList.sort();chatAdapter.notifyDataSetChanged();
								break;
								}
							}
						}
						
					}
				}
			} catch (Exception e) {e.printStackTrace();}break;
			}
		}
	};
	
	/**
	 * Posted so the selection applies after the adapter change has been laid out. Callers pass
	 * `size()` to reach the newest row.
	 */
	private void scrollMyListViewTo(final int pos) {
		lv.post(new Runnable() {
			@Override
			public void run() {
				lv.setSelection(pos);
			}
		});
	}
	/**
	 * Set once a closure code was handled. `load()` returns early while it is true.
	 */
	boolean isEnd=false;
	/**
	 * Emoticon bar buttons. Index 0 closes the panel, 1 is the text emoticon tab, 2 is the drawing
	 * tab, and 3 onward hold one button per cached library row.
	 */
	ImageButton[] IB_Aarray;
	/**
	 * Rebuilds the emoticon bar from the `cache_receiver` rows, leaving out library IDs 1001 and
	 * 1002. The array holds 3 fixed buttons plus one per row. When rows exist, the final library
	 * button gets no click listener.
	 */
	private void feel_click_init(){
		IpartDictionary.init(1);
		IpartDictionary.init(3);
				ChatPic[] result=db.select_TwoBlob("SELECT library_ID,library_ICON_on,library_ICON_off FROM cache_receiver WHERE library_ID!=1001 and library_ID!=1002;");
				HorizontalScrollView hv;
				hv = (HorizontalScrollView) html.findViewById(R.id.feel_menu);
				hv.removeAllViews();
				if(result!=null && result.length>0)IB_Aarray=new ImageButton[3+result.length];
				else	IB_Aarray=new ImageButton[3];
				
				LinearLayout LL=new LinearLayout(self);
				LL.setOrientation(LinearLayout.HORIZONTAL);
				LL.setBackgroundColor(self.getResources().getColor(R.color.chat_feelbar_back));
				int i;
		        for(i=0;i<3;i++){
		        	final short pos=(short) i;
		        	IB_Aarray[i]=new ImageButton(self);
		        	switch (i) {
					case 0:IB_Aarray[i].setBackgroundResource(R.drawable.emoticons_btn_1);	break;
					case 1:IB_Aarray[i].setBackgroundResource(R.drawable.emoticons_free02_off);break;
					case 2:IB_Aarray[i].setBackgroundResource(R.drawable.emoticons_free01_off);break;
					}
		        	if(i==0)IB_Aarray[i].setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							html.findViewById(R.id.div_feel).setVisibility(View.GONE);
						}
					});
		        	else	IB_Aarray[i].setOnClickListener(new View.OnClickListener() {
			    		@Override
			    		public void onClick(View v) {
			    			setBtnState(now_click_pos = pos);
			    		}
			    	});
			    	LL.addView(IB_Aarray[i]);
		        }
		if(result!=null){
		        for(ChatPic v:result){
		        	final short pos=(short) i;
		        	IB_Aarray[i]=new ImageButton(self);
		        	IB_Aarray[i].setMinimumWidth(RareFunction.dip2px(self, 65f));
		        	IB_Aarray[i].setMinimumHeight(RareFunction.dip2px(self, 45f));
		        	IB_Aarray[i].setMaxWidth(RareFunction.dip2px(self, 65f));
		        	IB_Aarray[i].setMaxHeight(RareFunction.dip2px(self, 45f));
		        	IB_Aarray[i].setBackgroundDrawable(new BitmapDrawable(RareFunction.decodeToBmp(v.pic_byte_off)));
		        	IB_Aarray[i].setTag(v);
		        	if(i!=IB_Aarray.length-1) 	IB_Aarray[i].setOnClickListener(new View.OnClickListener() {
		    			@Override
		    			public void onClick(View v) {
		    				setBtnState(now_click_pos = pos);
		    			}
		    		});
		        	
			    	LL.addView(IB_Aarray[i]);
			    	i++;
		        }
		}
				hv.addView(LL);
		// Reapplies the stored selection, which starts at tab 1. That highlights its button and
		// fills the grid.
		setBtnState(now_click_pos);
	}
	/**
	 * Restores the previous button's off image, then shows the new button's on image and loads its
	 * grid. Trace from 1 to 2: button 1 gets `free02_off`, button 2 gets `free01_on`, and
	 * `load_feel(2)` shows the drawings. Positions 3 and 4 change no images.
	 */
	public void setBtnState(short newpos){
		if(IB_Aarray==null)return;
		if(oldpos!=newpos){
		switch (oldpos) {
		case 0:IB_Aarray[oldpos].setBackgroundResource(R.drawable.emoticons_btn_1);break;
		case 1:IB_Aarray[oldpos].setBackgroundResource(R.drawable.emoticons_free02_off);break;
		case 2:IB_Aarray[oldpos].setBackgroundResource(R.drawable.emoticons_free01_off);break;
		case 3:break;
		case 4:break;
		default:
			if(IB_Aarray!=null &&IB_Aarray[oldpos]!=null && oldpos!=IB_Aarray.length-1 &&  IB_Aarray[oldpos].getTag()!=null){
			ChatPic mtmp=(ChatPic) IB_Aarray[oldpos].getTag();
			IB_Aarray[oldpos].setBackgroundDrawable(new BitmapDrawable(RareFunction.decodeToBmp(mtmp.pic_byte_off)));}break;
		}
		}
		oldpos=newpos;
		switch (newpos) {
		case 0:IB_Aarray[newpos].setBackgroundResource(R.drawable.emoticons_btn_1);break;
		case 1:IB_Aarray[newpos].setBackgroundResource(R.drawable.emoticons_free02_on);break;
		case 2:IB_Aarray[newpos].setBackgroundResource(R.drawable.emoticons_free01_on);break;
		case 3:break;
		case 4:break;
		default:
			if(IB_Aarray!=null && IB_Aarray[newpos]!=null && oldpos!=IB_Aarray.length-1 && IB_Aarray[newpos].getTag()!=null){
				ChatPic mtmp=(ChatPic) IB_Aarray[newpos].getTag();
				IB_Aarray[newpos].setBackgroundDrawable(new BitmapDrawable(RareFunction.decodeToBmp(mtmp.pic_byte)));
			}break;
		}
		load_feel(newpos);
	}
	/**
	 * The starting values make the first `setBtnState(1)` reset button 0 and highlight button 1.
	 */
	short now_click_pos = 1,oldpos=0;
	GridView gv_photos=null;
	ArrayList<Feeling> feels = new ArrayList<Feeling>();
	/**
	 * Refills `feels` for one tab and rebinds the grid. Tab 1 lists text emoticons in 3 columns
	 * that are typed into the input. Tab 2 lists 20 drawings in 4 columns that are sent at once.
	 * Tabs 3 and 4 read libraries 1001 and 1002 for this user, or open the shop detail when
	 * nothing is stored. Higher positions read the library stored in that button's tag.
	 */
	public void load_feel(int pos) {
		feels.clear();
		
		ChatPic[] result;
		switch (pos) {
		case 0:
			break;
		case 1:
		{
			// Each entry becomes a Feeling whose text `menu1_itemClickListener` appends to the
			// input.
			String[] temp={	"(｡･ˇ_ˇ･｡)", "(๑╹∀╹๑)", "(･ิω･ิ)", "( ￣(エ)￣)"
			, "...φ(･ω･*)☆", "( ´Д`)y━･~~"
			, "＼(^^＼)" ,"＼(^o^)／"
			, "(* -_･)oO○"	, "(^3^)", "(・_・｜"	, "(・_・)", "(T-T)", "(>_<)"
			, "(*´>д<)", "(::^ω^::)"	, "Σ(´д｀;)"	, "(^-^;"	, "σ(oдolll)", "σ(o'ω'o)", "ヽ(｀Д´)ﾉ", "（#＾ω ＾）"
			, "【o´ﾟ□ﾟ`o】"	, "( #｀Д´)"	, "(* - -)", "ヾ(*´∀｀*)ﾉ", "(///▽///)", "(*^o^*)"	, "(\u3000^ω^)", "(￣ー￣)"};
			for (String v : temp){
				Feeling item = new Feeling(v);
				feels.add(item);
			}
			FeelingAdapter ada = new FeelingAdapter(self, R.layout.feel_icon, feels);
			gv_photos.setNumColumns(3);
			gv_photos.setAdapter(ada);
			gv_photos.setOnItemClickListener(menu1_itemClickListener);
		}
			break;
		case 2:
		{
			// Names and drawables are paired by index, and both arrays hold 20 entries. The name
			// becomes the icon code sent to the server.
			String[] name={"Drawing001", "Drawing002", "Drawing003", "Drawing004", "Drawing005", "Drawing006", "Drawing007", "Drawing008", "Drawing009", "Drawing010", "Drawing011"
								, "Drawing012", "Drawing013", "Drawing014", "Drawing015", "Drawing016", "Drawing017", "Drawing018", "Drawing019", "Drawing020"};
			int[] res_id={ R.drawable.drawing001
								, R.drawable.drawing002
								, R.drawable.drawing003
								, R.drawable.drawing004
								, R.drawable.drawing005
								, R.drawable.drawing006
								, R.drawable.drawing007
								, R.drawable.drawing008
								, R.drawable.drawing009
								, R.drawable.drawing010
								, R.drawable.drawing011
								, R.drawable.drawing012
								, R.drawable.drawing013
								, R.drawable.drawing014
								, R.drawable.drawing015
								, R.drawable.drawing016
								, R.drawable.drawing017
								, R.drawable.drawing018
								, R.drawable.drawing019
								, R.drawable.drawing020
								};
			Feeling item;
			for (int i=0;i<name.length;i++){
				
				item = new Feeling(name[i],res_id[i]);
				feels.add(item);
			}
			FeelingAdapter ada1 = new FeelingAdapter(self, R.layout.feel_icon, feels);
			gv_photos.setNumColumns(4);
			gv_photos.setAdapter(ada1);
			gv_photos.setOnItemClickListener(menu2_itemClickListener);
		}
			break;
		case 3:
			// The Uno filter limits the list to this user's stored entries for library 1001.
			result=db.select_Blob("SELECT entry_ID,entry_DATA FROM cache_receiver_data WHERE library_ID=" +1001+" and Uno="+UserConfig.getInstance().UNO+" ORDER BY entry_ID;");
			if(result!=null){
				for (ChatPic v:result){
					feels.add(new Feeling(v.data_id,v.pic_byte));
				}
				FeelingAdapter ada = new FeelingAdapter(self, R.layout.feel_icon, feels);
				gv_photos.setNumColumns(4);
				gv_photos.setAdapter(ada);
				gv_photos.setOnItemClickListener(menu2_itemClickListener);
			
			}else{
				Intent intent=new Intent(self,IconShoping_Detail.class);
				intent.putExtra("item_no", 1001);
				self.startActivityForResult(intent,117);
				self.overridePendingTransition(R.anim.slid_left, R.anim.slid_out_left);
			}
			break;
		case 4:
			result=db.select_Blob("SELECT entry_ID,entry_DATA FROM cache_receiver_data WHERE library_ID=" + 1002	 +" and Uno="+UserConfig.getInstance().UNO+" ORDER BY entry_ID;");
			if(result!=null){
				for (ChatPic v:result){
					feels.add(new Feeling(v.data_id,v.pic_byte));
				}
				FeelingAdapter ada = new FeelingAdapter(self, R.layout.feel_icon, feels);
				gv_photos.setNumColumns(4);
				gv_photos.setAdapter(ada);
				gv_photos.setOnItemClickListener(menu2_itemClickListener);
			
			}else{
				Intent intent=new Intent(self,IconShoping_Detail.class);
				intent.putExtra("item_no", 1002);
				self.startActivityForResult(intent,117);
				self.overridePendingTransition(R.anim.slid_left, R.anim.slid_out_left);
			}
			break;
		default:
			// Reads the library whose `data_id` is on the button. If it has no entries, the last
			// bar button is clicked instead.
			if(IB_Aarray!=null && IB_Aarray[pos]!=null &&  pos!=IB_Aarray.length-1 && IB_Aarray[pos].getTag()!=null){
				ChatPic mtmp=(ChatPic) IB_Aarray[pos].getTag();
				result=db.select_Blob("SELECT entry_ID,entry_DATA FROM cache_receiver_data WHERE library_ID=" + mtmp.data_id	 +" and Uno="+UserConfig.getInstance().UNO+";");
				if(result!=null){
					Feeling item;
					for (ChatPic v:result){
						item = new Feeling(v.data_id,v.pic_byte);
						feels.add(item);
					}
					FeelingAdapter ada = new FeelingAdapter(self, R.layout.feel_icon, feels);
					gv_photos.setNumColumns(4);
					gv_photos.setAdapter(ada);
					gv_photos.setOnItemClickListener(menu2_itemClickListener);
				}else{
					IB_Aarray[IB_Aarray.length-1].performClick();
				}
			}
			
			break;
		}
		
	}
	/**
	 * Appends the tapped emoticon to the current input text. The row id `arg3` indexes `feels`.
	 */
	private AdapterView.OnItemClickListener menu1_itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			EditText et=((EditText) self.findViewById(R.id.edt_msg));
			et.setText(et.getText().toString()+feels.get((int) arg3).code);
		}
	};
	
	/**
	 * Sends the tapped icon at once while open. The local copy shows `icon_resid` (drawing tabs)
	 * or `iconByte` (library tabs), while the server receives the Feeling's code as "icon". The
	 * reply goes to case 4499. The panel is hidden whether or not anything was sent.
	 */
	private AdapterView.OnItemClickListener menu2_itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			if(isOpen){
			((EditText) html.findViewById(R.id.edt_msg)).setText("");
			Feeling f=feels.get((int)arg3);
			
			long currentTime = System.currentTimeMillis();
			IMV2_MessageInfo im = new IMV2_MessageInfo(currentTime);
			IMV2_UserInfo u = im.udata;
			im.sender=im.owner=(u.user_no = UserConfig.getInstance().UNO + "");
			im.friend_id=tno;
			im.msg_id="";
			im.temp_key=String.valueOf(currentTime);
			im.msg_type=2;
			im.msg="";
			im.icon_resid=f.res_id;
			// A null `msg_extradata` keeps `getView` out of the image URL branch, so the local
			// icon is drawn.
			im.msg_extradata=null;
			im.msg_state=0;
			im.setTs(Long.MAX_VALUE);
			
			im.iconByte=f.res_data;
			
			if(ppl!=null && !ppl.isNull(im.udata.user_no)){
				try {
					JSONObject profile=ppl.getJSONObject(im.udata.user_no);
					im.udata.user_sex=UserConfig.getInstance().gender;
					im.udata.user_nickname=UserConfig.getInstance().nickname;
					im.udata.vip_level=UserConfig.getInstance().vip;
					im.udata.user_age= profile.getInt("age");
					im.udata.user_job=profile.getString("job");
					im.udata.address=profile.isNull("address")?"":profile.getString("address");
					im.udata.photo=profile.getString("photo");
					im.udata.isOpen=1;
				}catch (Exception e2) {
					e2.printStackTrace();
					im.udata.photo=UserConfig.getInstance().img;
				}
			}
			
			
			new AsyncTask<IMV2_MessageInfo, Void, Void>(){
				@Override
				protected Void doInBackground(IMV2_MessageInfo... params) {
					SaveMessage(dbx,params[0]);
					return null;
				}
			}.execute(im);
			arrayList.add(im);
			scrollMyListViewTo(arrayList.size());
			RareFunction.debug("AiOut","IMV2 ICON t = "+tno+" msg = "+f.code+" temp_key = "+im.temp_key,2);
			new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN_IMAPI, handler, 4499)
			.set_paraData("rno",tno)
			.set_paraData("type","sendmsg")
			.set_paraData("icon",f.code)
			.set_paraData("CCUID",UserConfig.getInstance().CCUID)
			.set_paraData("lang",UserConfig.getInstance().mobile_charset)
			.set_paraData("temp_key",im.temp_key)
			.setPost()
			.start();
			
			}
			((RelativeLayout) self.findViewById(R.id.div_feel)).setVisibility(View.INVISIBLE);
		}
	};
	
	/**
	 * Hides the new-item marker and opens the icon shop list under request 117.
	 */
	private View.OnClickListener menuAddclick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			html.findViewById(R.id.feel_new).setVisibility(View.GONE);
			Intent intent=new Intent(self,IconShoping_List.class);
			self.startActivityForResult(intent,117);
			self.overridePendingTransition(R.anim.slid_left, R.anim.slid_out_left);
		}
	};
	
	/**
	 * Child views of one bubble. `res_id` names the layout it was inflated from, so `getView` can
	 * tell left rows from right rows.
	 */
	class Holder{
		ImageView iv;
		TextView name;
		TextView msg;
		TextView time;
		ImageView iv_photo;
		View div_report,item_report,item_addfriend;
		int res_id;
	}
	/**
	 * Wires the submenu actions. Refresh collapses the menu by clicking its toggle, then reloads.
	 * History and profile do nothing unless the chat is open. Block asks for confirmation first.
	 * It then reads the stored profile of `tno` so the add-friend button starts in the right
	 * state.
	 */
	void setSubMenu(){
		
		html.findViewById(R.id.btn_re).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				html.findViewById(R.id.iv_moremenu).performClick();
				reload();
			}
		});
		html.findViewById(R.id.btn_history).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if(isOpen){
					Intent intent =new Intent(self,ChatHistory.class);
					intent.putExtra("uno", tno);
					startActivityForResult(intent, 117);
					}
				} catch (Exception e) {}
			}
		});
		html.findViewById(R.id.btn_profile).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if(isOpen){
					IMV2_1by1.this.ga.sendEvent( "聊天室", "他人檔案", "UserId["+tno+"]", 1);
					self.OtherProfileClick(Integer.parseInt(tno));
					}
				} catch (Exception e) {}
			}
		});
		html.findViewById(R.id.btn_report).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IMV2_1by1.this.ga.sendEvent( "聊天室", "檢舉", "UserId["+tno+"]", 1);
				CommonFunction.takeReport(self, tno, "chat",null,null);
			}
		});
		html.findViewById(R.id.btn_block).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    final DialogBuilder talk = new DialogBuilder(self,0);
			    talk.setMessage(getString(R.string.ezdating_string00000234)).setYesClick(getString(R.string.ezdating_string00000148), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						talk.dismiss();
						CommonFunction.addBadFriend(tno);
						IMV2_1by1.this.ga.sendEvent( "聊天室", "封鎖", "UserId["+tno+"]", 1);
						html.findViewById(R.id.iv_moremenu).performClick();
					}
				}).setNoClick(getString(R.string.ezdating_string00000005), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						talk.dismiss();
					}
				}).show();
			}
		});
	    iPartDB db=new iPartDB(self);
	    // A null `tno` closes the fragment before the Integer.parseInt below could throw.
	    if(tno==null){ self.ClosedisplayALLFragment();return ;}
	    Profile p=new Profile(Integer.parseInt(tno));
        p.Load(db);
        db.close();
        if(p.is_friend==1){
        	is_friend=true;
        	((Button) html.findViewById(R.id.btn_addfriend)).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.submenu_icon_8_on), null, null, null);
        }
		html.findViewById(R.id.btn_addfriend).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
				if(is_friend){
					is_friend=false;
					CommonFunction.delFriend(tno);
					((Button)v).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.submenu_icon_8), null, null, null);
					((TextView) html.findViewById(R.id.tv_addfriend)).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.btn_type_add_off), null, null, null);
				}else{
					is_friend=true;
					CommonFunction.addFriend(tno);
					((Button)v).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.submenu_icon_8_on), null, null, null);
					((TextView) html.findViewById(R.id.tv_addfriend)).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.btn_type_add_on), null, null, null);
				}
				} catch (Exception e) {Error_log.ipart_ErrProcess(e);}
			}
		});
		
	}
	/**
	 * Does nothing before the view exists. While open, it shows the text field, send, photo and
	 * emoticon buttons. While closed, it hides them, and the `billOpen`, `div_open` and `bigopen`
	 * views all start the open check. `div_open` is hidden in both cases.
	 */
	void checkBTN_OPEN(){
		if(html!=null){
			if(isOpen){
				html.findViewById(R.id.div_open).setVisibility(View.GONE);
				html.findViewById(R.id.billOpen).setVisibility(View.GONE);
				html.findViewById(R.id.edt_msg).setVisibility(View.VISIBLE);
				html.findViewById(R.id.btn_send).setVisibility(View.VISIBLE);
				html.findViewById(R.id.ibtn_photo).setVisibility(View.VISIBLE);
				html.findViewById(lib.image.R.id.icon).setVisibility(View.VISIBLE);
			}else{
				html.findViewById(R.id.ibtn_photo).setVisibility(View.GONE);
				html.findViewById(lib.image.R.id.icon).setVisibility(View.GONE);
				html.findViewById(R.id.edt_msg).setVisibility(View.GONE);
				html.findViewById(R.id.btn_send).setVisibility(View.GONE);
				html.findViewById(R.id.billOpen).setVisibility(View.VISIBLE);
				html.findViewById(R.id.billOpen).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						checkRelation();
					}
				});
				html.findViewById(R.id.div_open).setVisibility(View.GONE);
				html.findViewById(R.id.div_open).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						checkRelation();
					}
				});
				html.findViewById(R.id.bigopen).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						checkRelation();
					}
				});
			}
		}
	}
}
