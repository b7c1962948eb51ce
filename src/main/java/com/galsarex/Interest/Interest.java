/*
 * Shows a swipeable stack of member cards, built from pages of profiles fetched over HTTP, and
 * sends a like or a pass when the top card is swiped or a button is pressed. Every HttpLoader here
 * replies to the UI-thread Handler, which routes each reply by request code. parseFriends() turns
 * a page into Profile objects, queues their ids in integerQueue and hands the profiles to
 * Profile_stack. A Worker thread saves those profiles to the local database and asks the handler
 * to build a card. preLoadImg() then loads a queued id's profile back from the database, inflates
 * a card and slides it under the stack, and asks for more pages when the queue runs low. fn_Yes()
 * and fn_No() share a guest limit, a 700 ms click guard and the fly-out animation that removes the
 * top card and promotes the next one.
 */
package com.galsarex.Interest;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galsarex.config.AppConfig;
import com.galsarex.config.SearchConfig;
import com.galsarex.config.UserConfig;
import com.galsarex.db.IMDB;
import com.galsarex.db.iPartDB;
import com.galsarex.function.CommonFunction;
import com.galsarex.function.DialogBuilder;
import com.galsarex.function.RareFunction;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.moudle.ImageBox;
import com.galsarex.moudle.IpartImageCenter;
import com.galsarex.obj_class.Profile;
import com.galsarex.part.IpartFragment;
import com.galsarex.photo.PhotoShow;
import com.galsarex.record.Error_log;
import com.galsarex.search.Search_Interest;
import com.ed.mvc.controller.InterestController;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import galsarex.com.eddate.R;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Interest extends com.galsarex.part.IpartFragment {
	
	/**
	 * Opened lazily wherever it is used while null, and closed and nulled in onPause, so every use
	 * must tolerate it being recreated.
	 */
	iPartDB  db;
	public static IpartFragment newInstance(){
		return new Interest();
	}
	
	@Override
	public void onStop() {
		if(w!=null){
			w.interrupt();
			w = null;
		}
		super.onStop();
	}

	@Override
	public void onResume() {
		ga.setNowScreenName("想見面");
		
		int density = getResources().getDisplayMetrics().densityDpi;
		// start from the base offsets so repeated resumes don't compound the scaling
		lv1_Ymove = 32f;
		lv2_Ymove = 64f;
		// scale the card offsets for high-density screens
		switch(density){
		  	case DisplayMetrics.DENSITY_HIGH:
		  		RareFunction.debug("DENSITY_HIGH",2);
		  		break;
		  	// Extra-high densities and above raise the offsets by a quarter, so lv1 goes from 32
		  	// to 40 and lv2 from 64 to 80. HIGH and unknown densities keep the base values.
		  	case DisplayMetrics.DENSITY_XHIGH:
		  		RareFunction.debug("DENSITY_XHIGH",2);
		  		lv1_Ymove = (float) (lv1_Ymove*1.25);
		  		lv2_Ymove = (float) (lv2_Ymove*1.25);
		  		break;
		  	case DisplayMetrics.DENSITY_XXHIGH:
		  		RareFunction.debug("DENSITY_XXHIGH",2);
		  		lv1_Ymove = (float) (lv1_Ymove*1.25);
		  		lv2_Ymove = (float) (lv2_Ymove*1.25);
		  		break;
		  	case DisplayMetrics.DENSITY_XXXHIGH:
		  		RareFunction.debug("DENSITY_XXXHIGH",2);
		  		lv1_Ymove = (float) (lv1_Ymove*1.25);
		  		lv2_Ymove = (float) (lv2_Ymove*1.25);
		  		break;
		  	default:
		  		RareFunction.debug("UNKNOW");
		  		break;
		}
		boy = getResources().getDrawable(R.drawable.list_icon_boy);
		girl = getResources().getDrawable(R.drawable.list_icon_girl);
		if(isAdded()){
			// This calls the parent's handler directly with result code 0, which bypasses this
			// class's override and its resultCode == 8 branch.
			Interest.super.onActivityResult(774, 0, null);
		}
		// Each resume discards the queued ids and the shown cards and starts again from the first
		// page.
		reload();
		super.onResume();
	}
    
	Drawable boy,girl;
	/**
	 * Static, so the guest swipe count is shared by every instance of this fragment and outlives a
	 * single view.
	 */
	static byte guest_count;
	
	private InterestController interestController;
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
    	html = inflater.inflate(R.layout.interest_main, container, false);
    	// A new queue is created for each view, so ids queued for an earlier view are dropped.
    	integerQueue = new LinkedList<Integer>();
    	
    	
    	// The loading mask stays up until preLoadImg() or a successful parseFriends() hides it.
    	html.findViewById(R.id.loading_mask).setVisibility(View.VISIBLE);
    	html.findViewById(R.id.nodata).setVisibility(View.INVISIBLE);
    	
    	html.findViewById(R.id.btn_home).setOnClickListener(
    			new android.view.View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						self.OpenLeftMenu();
					}
				});
    	html.findViewById(R.id.div_menu1).setOnClickListener(
    			new android.view.View.OnClickListener() {
    				
    				@Override
    				public void onClick(View arg0) {
    				}
    			});
    	html.findViewById(R.id.div_menu2).setOnClickListener(
    			new android.view.View.OnClickListener() {
    				
    				@Override
    				public void onClick(View arg0) {
    					self.InterestMeClick();
    				}
    			});
    	html.findViewById(R.id.div_menu3).setOnClickListener(
    			new android.view.View.OnClickListener() {
    				
    				@Override
    				public void onClick(View arg0) {
    					self.InterestEachClick();
    				}
    			});
    	html.findViewById(R.id.iv_moremenu).setOnClickListener(
    			new android.view.View.OnClickListener() {
    				
    				@Override
    				public void onClick(View arg0) {
    					// The search screen needs the zone lists. The first tap only fetches them,
    					// caching them for a day (1000 × 60 × 60 × 24 = 86,400,000 ms), and a
    					// later tap opens the screen with request code 117 once the reply has
    					// filled BigZone and SmallZone.
    					if(BigZone!=null && SmallZone!=null){
    						Intent intent = new Intent(self,Search_Interest.class);
    						intent.putExtra("BigZone", BigZone);
    						intent.putExtra("SmallZone", SmallZone);
    						startActivityForResult(intent, 117);
    					}else{
    						new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/gt/location/index.php?",handler,HTTP_GetBigZone,-HTTP_GetBigZone)
		    	    			.set_paraData("type", "bigZone")
		    	    			.setGet()
		    	    			.SetCache(HTTP_GetBigZone, 1000L*60*60*24, true)
		    	    			.start();
    					}
    				}
    			});

		// One LayoutParams object with these margins is shared by every card added in
		// AddViewToList().
		lp.setMargins(30, 4, 30, 30);
		
		div_photo = (RelativeLayout) html.findViewById(R.id.div_photo);
		
		((TextView)html.findViewById(R.id.tv_search_title)).setText(
					SearchConfig.AgeStart+"~"+SearchConfig.AgeEnd+" "+SearchConfig.InterestTitle
				);
		
		((View)html.findViewById(R.id.tv_search_title)).setVisibility(View.GONE);
		
		html.findViewById(R.id.btn_yes).setOnClickListener(Yes);
		html.findViewById(R.id.btn_no).setOnClickListener(No);

		self.OpenTag();
		// Checks the interest cache once, when no database is open yet, before any list is read
		// from it.
		if(db==null){
			db = new iPartDB(self);
			db.CheckInterestAlLCache();
		}
		
		UserConfig.getInstance();
		// Guests always fetch from the server. Members first show ids cached in the local interest
		// list and fetch a page only when that list comes back null.
		if(UserConfig.getInstance().isGuest()){
			load();
		}else{
			Thread tt = new Thread() {
				@Override
				public void run() {	
					if(db==null)
						db = new iPartDB(self);
					// Up to three cached entries are read for the gender being searched. Column 0
					// of each row is the profile id.
					String interestList[][] = db.getInterestList(3,SearchConfig.isSearchFemale());
					if(interestList!=null){
						Fragment frag = self.m_fragManager.findFragmentById(R.id.frag_display);
						for(String[] row:interestList){
							for(String value:row){
								RareFunction.debug(value,4);
							}
							if(!Interest.this.integerQueue.contains(new Integer(row[0]))){
								Interest.this.integerQueue.add(new Integer(row[0]));
								// Cards are built only while this fragment is the one on display
								// and the queue holds fewer than three ids, so at most the first
								// two new ids are turned into cards here.
								if(frag instanceof Interest&& Interest.this.integerQueue.size()<3){
									try{
										Interest.this.preLoadImg();
									}catch(Exception e ){
										
									}
								}
							}
						}
					}else
						load();
				}
			};
			// The Thread is posted as a Runnable rather than started, so run() executes on the
			// handler's own thread.
			handler.post(tt);
		}
		
		return html;
	}
    
    String nxtUrl = null;
	/**
	 * Resets paging to the first page, clears the queued ids, removes every card and clears the
	 * in-flight flag, so the following load() always sends a fresh first-page request.
	 */
	void reload(){
		RareFunction.debug("AiOut","interest reload",2);
		nxtUrl = null;
		if(integerQueue!=null)
			integerQueue.clear();
		if(div_photo!=null)
			div_photo.removeAllViews();
		
		m_loadingMore = false;
		load();
	}
	
	/**
	 * Vertical offset in pixels of the card just behind the top one. onResume() resets it and
	 * scales it for screen density.
	 */
	float lv1_Ymove = 32f;
	float lv2_Ymove = 64f;
	/**
	 * Scale applied to the cards behind the top card, animated back to 1 when a card becomes the
	 * top.
	 */
	float scalelv1 = 0.95f;
	float scalelv2 = 0.90f;

	boolean m_loadingMore = false;
    /**
     * FILL_PARENT in both directions makes each card cover the whole photo area, so the cards lie
     * on top of one another.
     */
    RelativeLayout.LayoutParams lp =new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
    
    /**
     * Ids waiting to become cards, in arrival order. The handler's page logic and preLoadImg() use
     * its size to decide when to fetch more.
     */
    Queue<Integer> integerQueue = null;
    
    String BigZone = null;
    String SmallZone = null;
    
    RelativeLayout div_photo;

    boolean GoGo = true;
    /**
     * Profile of the card currently on top. The Yes and No buttons act on it, while a swipe passes
     * the card's own profile.
     */
    Profile now = null;
    
	View.OnClickListener Yes = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			fn_Yes(now);
		}
	};
	View.OnClickListener No = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			fn_No(now);
		}
	};
    
	
	/**
	 * Time of the last accepted like or pass. A new one is ignored within 700 ms of it.
	 */
	long click_ts = 0;
    /**
     * Upper bound on the cards kept in div_photo at once.
     */
    byte PreLoadCount = 3;
    
    final int HTTP_Interest = 1;
    final int HTTP_GetBigZone = 4453;
    final int HTTP_like = 8080;
    
    
    Worker w = null;
    
    
    Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			JSONObject json = null;
			RareFunction.debug("AiOut","interest handler("+msg.what+") = "+msg.getData(),2);
			switch(msg.what){
				case HTTP_Interest:{
					// The queue size is recorded before parsing, so the check below can tell
					// whether this page added any new ids.
					int queued = integerQueue.size();
					try {
						Interest.this.parseFriends(msg.getData().getString("result"),msg.getData().getInt("lastInScreen"));
						
						// The Worker exits once Profile_stack is empty, so a new one is started
						// whenever none is running to save the profiles this page added.
						if(w==null){
							w = new Worker();
							w.start();
						}else{
							if(!w.isAlive()){
								w = new Worker();
								w.start();
							}
						}
					} catch (JSONException e) {
						Error_log.ipart_ErrProcess(e,msg);
					}catch(Exception e1){
						Error_log.ipart_ErrProcess(e1,msg);
					}
					m_loadingMore = false;
					isParseing = false;
					// Keeps requesting pages while fewer than three ids are queued and the last
					// page added some; load() ignores the call while a request is in flight.
					if(integerQueue.size()<3 && integerQueue.size()>queued)
						load();
					break;
				}
				case HTTP_GetBigZone:{
					try {
						JSONObject j = new JSONObject(msg.getData().getString("result"));
						JSONArray d = j.getJSONArray("d");
						BigZone = d.getString(0);
						SmallZone = d.getString(1);
					} catch (JSONException e) {
						Error_log.ipart_ErrProcess(e,msg);
					} catch (Exception e) {
						Error_log.ipart_ErrProcess(e,msg);
					}
					break;
				}	
				
				case HTTP_like:
		     		try {
		     			json = new JSONObject(msg.getData().getString("result"));
		     			// Updates the limit that fn_Yes() checks before it allows another like.
		     			limit_status = json.getInt("limit_status");
		     		} catch (Exception e) {
		     			Error_log.ipart_ErrProcess(e);
		     		}
		     		RareFunction.debug(msg.getData().getString("result"), 4);
				     break;
				     
				case 987:
					((ImageBox)msg.obj).setBitmapToViewAndDestory();
					break;
					
				case 9744:
					// only checks that the response parses
					try {
						new JSONObject(msg.getData().getString("result")).getInt("s");
					} catch (Exception e) {
						Error_log.ipart_ErrProcess(e,msg);
					}
					break;
					
				case 9595:
					// Request code 9595 is sent by the Worker after each saved profile, so cards
					// are built on the UI thread only after their profile is in the database.
					preLoadImg();
					break;
					
				case 104:
					reload();
			}
		}
    };
    
    /**
     * Drains Profile_stack on a background thread with its own database connections, which it
     * closes when it finishes. It stops once the stack is empty.
     */
    class Worker extends Thread{
    	@Override
		public void run() {
			IMDB imdb = new IMDB(self);
			iPartDB db = new iPartDB(self);
			
			while(Profile_stack.size()>0){
				if(Profile_stack==null)
					Profile_stack = new ConcurrentLinkedQueue<Profile>();
				try{
					Profile profile = Profile_stack.poll();
					if(profile!=null){
						profile.Save(db);
						
						ContentValues values = new ContentValues();
						
						// Each saved profile also gets a row in the interestList table, with state
						// 16 when females are searched and 32 otherwise, plus the local save time.
						values.put("uno", profile.uno);
						if(SearchConfig.isSearchFemale())
							values.put("state", 16);
						else
							values.put("state", 32);
						
						values.put("local_update_ts", System.currentTimeMillis());
						db.insert("interestList", values);
						
						Message msg = new Message();
						msg.what = 9595;
						handler.sendMessage(msg);
						
						// With more than two cards already shown, each save is followed by a 300
						// ms pause, which spaces out the card-building messages.
						if(Interest.this.div_photo.getChildCount()>2)
							sleep(300);
					}
				}catch(Exception e){
					Error_log.ipart_ErrProcess(e);
				}
			}
			db.close();
			imdb.close();
		}
    }
    
    /**
     * A left swipe on a card counts as a pass and a right swipe as a like, each applied to the
     * swiped card's own profile.
     */
    Interest_MainItem.CustomTouchEvent eventListener = new Interest_MainItem.CustomTouchEvent() {
		
		@Override
		public void LeftEvent(Profile otherProfile) {
			fn_No(otherProfile);
		}
		
		@Override
		public void RightEvent(Profile otherProfile) {
			fn_Yes(otherProfile);
		}
	};
	
	
	boolean isParseing = false;
	/**
	 * Zero allows likes. Values 1 to 3 make fn_Yes() show the matching limit dialog instead.
	 */
	int limit_status = 0;
	/**
	 * A concurrent queue, because parseFriends() adds to it on the UI thread while the Worker
	 * polls it on its own thread.
	 */
	Queue<Profile> Profile_stack = new ConcurrentLinkedQueue<Profile>();

	void fn_Yes(Profile now){
		if(UserConfig.getInstance().isDipDucket){
			RareFunction.ToastMsg(self,"galsarex_error00001281");
		}else{
			// While a limit is set, a like only shows the dialog. Its confirm button posts a
			// request whose HTTP_like reply stores the new limit_status.
			if(limit_status!=0){
				final DialogBuilder Dialog = new DialogBuilder(self,0);
				switch(limit_status){
					case 1:
						Dialog.setMessage("galsarex_error00001908");
						break;
					case 2:
						Dialog.setMessage("galsarex_error00001909");
						break;
					case 3:
						Dialog.setMessage("galsarex_error00001907");
						break;
				}
				
				Dialog.setYesClick(getString(R.string.ezdating_string00000148), new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/user/app_user_mod_status.php?t=forceMsg",handler,HTTP_like).setPost().start();
						Dialog.dismiss();
					}
				});
				Dialog.setNoClick(getString(R.string.ezdating_string00000005), new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Dialog.dismiss();
					}
				});
				Dialog.show();
			}else{
				UserConfig.getInstance();
				// Guests may act twice. For example, on the third action guest_count reaches 3,
				// the login screen opens and no like is sent. Members always reset the count to
				// zero.
				if(UserConfig.getInstance().isGuest()){
					guest_count++;
					if(guest_count>=3)
						self.callLogin();
				}else{
					guest_count = 0;
				}
				if(guest_count<3){
					if(System.currentTimeMillis()-click_ts>700){
						click_ts = System.currentTimeMillis();
						if(now!=null){
							try {
								CommonFunction.Like(self,db,now.uno,true,handler);
							} catch (Exception e) {
							}
						}
						GoGo = false;
						
						
						// Cards are inserted at index 0, so the last child is the one drawn on
						// top.
						final View dv = div_photo.getChildAt(div_photo.getChildCount()-1);
						
						AnimatorSet set = new AnimatorSet();
						set.playTogether(
								ObjectAnimator.ofFloat(dv, "translationX",0f, (float) 1000)
						);
						
						set.addListener(new Animator.AnimatorListener() {
	
						  	@Override
						  	public void onAnimationStart(Animator arg0) {
						  		dv.findViewById(R.id.mask_yes).setVisibility(View.VISIBLE);
						  	}
						  	
							@Override
							public void onAnimationRepeat(Animator arg0) {
							}
							@Override
							public void onAnimationEnd(Animator arg0) {
								// The swiped card is removed only when its animation ends, so the
								// next top card and the refill are decided after the swipe
								// finishes.
								div_photo.removeViewAt(div_photo.getChildCount()-1);
								
								// When no card is left, getChildAt(-1) returns null, the
								// instanceof check fails and now is left unchanged.
								if(div_photo.getChildAt(div_photo.getChildCount()-1) instanceof Interest_MainItem){
									Interest.this.now = ((Interest_MainItem)div_photo.getChildAt(div_photo.getChildCount()-1)).profile;
								}
								
								preLoadImg();
								
								// preLoadImg() may already have slid a new card underneath, so
								// this count includes it. The new top card is raised from the lv1
								// offset and scale only when two or more cards remain.
								if(div_photo.getChildCount()>1){
								    AnimatorSet set = new AnimatorSet();
									set.playTogether(
											ObjectAnimator.ofFloat(div_photo.getChildAt(div_photo.getChildCount()-1),"translationY",lv1_Ymove,0f),
											ObjectAnimator.ofFloat(div_photo.getChildAt(div_photo.getChildCount()-1),"scaleX",scalelv1,1f),
											ObjectAnimator.ofFloat(div_photo.getChildAt(div_photo.getChildCount()-1),"scaleY",scalelv1,1f)
									);
									set.setDuration(200).start();
								}
								
								// GoGo is restored 300 ms after the card leaves, on a background
								// thread.
								new AsyncTask<Void,Void,Void>(){
									@Override
									protected Void doInBackground(Void... params) {
										try {
											Thread.sleep(300);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
										Interest.this.GoGo = true;
										return null;
									}
								}.execute();	
				                
							}
							
							@Override
							public void onAnimationCancel(Animator arg0) {
							}
							
						});
						try{
							set.setDuration(300).start();
						}catch(Exception e){}
					}
				}else{
					// Clears nxtUrl when the guest limit is reached, so the next load() starts
					// again from the first page.
					nxtUrl = null;
				}
			}
		}
	}
	
	/**
	 * Same flow as fn_Yes() without the limit_status check. It sends a pass, flies the top card
	 * 1000 px to the left and shows its no mask.
	 */
	void fn_No(Profile now){
		if(UserConfig.getInstance().isDipDucket){
			RareFunction.ToastMsg(self,"galsarex_error00001281");
		}else{
			UserConfig.getInstance();
			if(UserConfig.getInstance().isGuest()){
				guest_count++;
				if(guest_count>=3)
					self.callLogin();
			}else{
				guest_count = 0;
			}
			if(guest_count<3){
				if(System.currentTimeMillis()-click_ts>700){
					click_ts = System.currentTimeMillis();
					if(now!=null){
						try {
							CommonFunction.NoLike(self,db,now.uno,true);
						} catch (Exception e) {
						}
					}
					GoGo = false;
					
					
					
					// As in fn_Yes(), the last child is the card on top.
					final View dv = div_photo.getChildAt(div_photo.getChildCount()-1);

					AnimatorSet set = new AnimatorSet();
					set.playTogether(
							ObjectAnimator.ofFloat(dv, "translationX",0f, (float) -1000)
					);
					set.addListener(new Animator.AnimatorListener() {

					  	@Override
					  	public void onAnimationStart(Animator arg0) {
					  		dv.findViewById(R.id.mask_no).setVisibility(View.VISIBLE);
					  	}
					  	
						@Override
						public void onAnimationRepeat(Animator arg0) {
						}
						@Override
						public void onAnimationEnd(Animator arg0) {
							div_photo.removeViewAt(div_photo.getChildCount()-1);
							
							// As in fn_Yes(), this check also covers an empty stack, where
							// getChildAt(-1) returns null.
							if(div_photo.getChildAt(div_photo.getChildCount()-1) instanceof Interest_MainItem){
								Interest.this.now = ((Interest_MainItem)div_photo.getChildAt(div_photo.getChildCount()-1)).profile;
							}
							preLoadImg();
							
							
							if(div_photo.getChildCount()>1){
							    AnimatorSet set = new AnimatorSet();
								set.playTogether(
										ObjectAnimator.ofFloat(div_photo.getChildAt(div_photo.getChildCount()-1),"translationY",lv1_Ymove,0f),
										ObjectAnimator.ofFloat(div_photo.getChildAt(div_photo.getChildCount()-1),"scaleX",scalelv1,1f),
										ObjectAnimator.ofFloat(div_photo.getChildAt(div_photo.getChildCount()-1),"scaleY",scalelv1,1f)
								);
								set.setDuration(200).start();
							}
							
							new AsyncTask<Void,Void,Void>(){
								@Override
								protected Void doInBackground(Void... params) {
									try {
										Thread.sleep(300);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									Interest.this.GoGo = true;
									return null;
								}
							}.execute();	
			                
						}
						
						@Override
						public void onAnimationCancel(Animator arg0) {
						}
						
					});
					try{
						set.setDuration(300).start();
					}catch(Exception e){}
				}
			}else{
				nxtUrl = null;
			}
		}
	}
	
	
	void load(){
		RareFunction.debug("AiOut","interest load(1)",2);
		// m_loadingMore allows only one request at a time. parseFriends() clears it, and so does
		// the handler after every page reply.
		if(!m_loadingMore){
			RareFunction.debug("AiOut","interest load(2)",2);
			m_loadingMore = true;
			// With no next-page URL, a first-page query is built from SearchConfig. Later calls
			// follow the nxtUri that parseFriends() stored from the server's reply.
			if(nxtUrl==null){
				RareFunction.debug("AiOut","interest load(3)",2);
				HttpLoader httpLoder = null;
				UserConfig.getInstance();
				// Guests use the public endpoint with pages of 5. Members use the member endpoint
				// with pages of 30. Both ask for page 0.
				if(UserConfig.getInstance().isGuest()){
					httpLoder = new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/public/interest/index.php?",handler,HTTP_Interest)
			  				   .set_paraData("type", "interestPublic")
			  				   .set_paraData("gender", SearchConfig.isSearchFemale()?"F":"M")
			  				   .set_paraData("page", 0)
			  				   .set_paraData("size", 5);
				}else{
					RareFunction.debug("AiOut","interest load(4)",2);
					httpLoder = new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/gt/interest/index.php?",handler,HTTP_Interest)
			  				   .set_paraData("type", "interestPublic")
			  				   .set_paraData("gender", SearchConfig.isSearchFemale()?"F":"M")
			  				   .set_paraData("page", 0)
			  				   .set_paraData("size", 30);
				}
				// An age bound of 0 means unset, so that parameter is left out.
				if(SearchConfig.AgeStart!=0){
					httpLoder.set_paraData("age_s", SearchConfig.AgeStart);
				}
				if(SearchConfig.AgeEnd!=0){
					httpLoder.set_paraData("age_e", SearchConfig.AgeEnd);
				}
				// When the country is "all", no city is sent. Otherwise the selected city is sent
				// with the country.
				if(SearchConfig.InterestCountry.equals("all")){
					httpLoder.set_paraData("country", SearchConfig.InterestCountry);
				}else{
					httpLoder.set_paraData("country", SearchConfig.InterestCountry)
	  				   .set_paraData("city", SearchConfig.InterestCity);
		    	}
				
				httpLoder.setGet().start();
				
				
			}else{
				new HttpLoader(nxtUrl,handler,HTTP_Interest)
	  				.setGet().start();
			}
		}
	}
	
	/**
	 * Adds at most one card per call, and only while fewer than PreLoadCount cards are shown.
	 * Repeated calls from Worker messages, swipe ends and startup fill the stack. It returns false
	 * only when a card was wanted but the queue was empty.
	 */
	private boolean preLoadImg(){
		html.findViewById(R.id.loading_mask).setVisibility(View.GONE);
		// Requests another page whenever fewer than 10 ids are queued. load() drops the request if
		// one is already in flight.
		if(integerQueue.size()<10){
			load();
		}
		try{
			if(div_photo!=null&&div_photo.getChildCount()<PreLoadCount){
				Integer integer = integerQueue.poll();
				// Null entries are skipped until an id is found or the queue is empty.
				while(integer==null&&integerQueue.size()>0){
					integer = integerQueue.poll();
				}
				if(integer!=null){
					final Profile profile = new Profile(integer);
					if(db==null)
						db = new iPartDB(self);
					// The card is filled from the database copy of the profile, which the Worker
					// saved before it sent the message that leads here.
					profile.Load(db);
					
					int age = profile.age;
					
					Interest_MainItem item = (Interest_MainItem) LayoutInflater.from(self).inflate(R.layout.interest_item, null);
					item.setListener(eventListener);
					item.profile = profile;
					
					AddViewToList(item);
					
					item.findViewById(R.id.tv_nickname).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							self.OtherProfileClick(profile.uno);
						}
					});
					if(profile.vip==1){
						((ImageView)item.findViewById(R.id.iv_vip)).setVisibility(View.VISIBLE);
					}else{
						((ImageView)item.findViewById(R.id.iv_vip)).setVisibility(View.GONE);
					}
						
					((TextView)item.findViewById(R.id.tv_nickname)).setText(profile.nickname+". "+profile.age+". "+profile.address);

					((TextView)item.findViewById(R.id.tv_sign)).setText(profile.sign);
					
					item.findViewById(R.id.see_big).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent i = new Intent(self,PhotoShow.class);
							i.putExtra("photos", new String[]{profile.img});
							i.putExtra("index", 0);
							// Request code 117 is the same one the search screen is opened with.
							self.startActivityForResult(i,117);
						}
					});
					
					
					IpartImageCenter.LoadBmp(
							handler,
							(ImageView) item.findViewById(R.id.iv_photo),
							profile.img,"Interest"
					);
				}else{
					return false;
				}
			}
		}catch(Exception e ){
			Error_log.ipart_ErrProcess(e);
		}
		
		return true;
	}
	
	
	boolean AddViewToList(Interest_MainItem item){
		item.setBackgroundResource(R.drawable.table_interest_style);
		// The first card becomes the top one, flat and unscaled, and now points to it. Later cards
		// go underneath, lowered by lv1_Ymove and shrunk to scalelv1. The transforms are set only
		// on API 11 and above, where those view setters exist.
		if(div_photo.getChildCount()==0){
			if(Build.VERSION.SDK_INT>=11){
			    item.setTranslationY(0f);
			}
			now = item.profile;
			div_photo.addView(item,0,lp);
		}else{
			if(Build.VERSION.SDK_INT>=11){
				item.setTranslationY(lv1_Ymove);
				item.setScaleX(scalelv1);
				item.setScaleY(scalelv1);
			}
			div_photo.addView(item,0,lp);
		}
		return true;
	}
	
	
	/**
	 * Only a reply with "s" equal to 1 is processed. Other replies show the server's error
	 * message, and both paths end by updating the empty-state view from the queue size.
	 */
	private void parseFriends(String json_text,int lastInScreen) throws JSONException
	{
		JSONObject json = new JSONObject(json_text);
		if(json.getInt("s")==1){
			JSONObject filter = json.getJSONObject("filter");
			if(!json.isNull("limit_status")){
				limit_status = json.getInt("limit_status");
			}
			try{
				// Stores the l1 and l2 filter values and saves the search settings. Values that
				// are missing or not numbers leave the previous ones in place.
				SearchConfig.InterestL1 = Integer.parseInt(filter.getString("l1"));
				SearchConfig.InterestL2 = Integer.parseInt(filter.getString("l2"));
			}catch(Exception e){}
			SearchConfig.Save(self,false);
			html.findViewById(R.id.loading_mask).setVisibility(View.GONE);
			html.findViewById(R.id.nodata).setVisibility(View.GONE);
			// A reply without nxtUri sets nxtUrl to "" rather than null, so load() does not
			// rebuild the first-page query.
			if(!json.isNull("nxtUri"))
				nxtUrl = json.getString("nxtUri");
			else
				nxtUrl = "";
			if(json.isNull("d"))
				return;
			JSONArray array = json.getJSONArray("d");
			if(db==null)
				db = new iPartDB(self);
			int friends_count = array.length();
			StringBuffer string=new StringBuffer();
			isParseing = true;
			for(int i=0;i<friends_count;i++)
			{
				try{
					JSONObject friend = array.getJSONObject(i);
					RareFunction.debug("AiOut","friend ("+i+") = "+friend.toString(),2);
					Profile profile = new Profile(Integer.parseInt(friend.getString("no")));
					
					profile.nickname 	= friend.optString("nickname");
					profile.gender 		= friend.optString("gender");
					profile.img 		= friend.optString("img");
					profile.job 		= friend.optString("job");
					profile.address 	= friend.optString("city");
					profile.age 		= friend.optInt("age");
					profile.height 		= friend.optString("height");
					profile.weight 		= friend.optString("weight");
					profile.vip			= friend.optInt("vip");
					profile.blood		= friend.optString("blood");
					profile.zodiac		= friend.optString("zodiac");
					profile.isOnline	= friend.optInt("is_online")==1?true:false;
					// A missing signature becomes "-1". A null distance becomes an empty string.
					profile.sign 		= friend.optString("signature","-1");
					
					
					if(friend.isNull("distance"))
						profile.distance = "";
					else
						profile.distance = friend.optString("distance");
					
					// A profile is queued only when its id is not already waiting and it is not
					// already in the local interest cache, so profiles seen before are skipped. A
					// friend entry that fails to parse is skipped without stopping the loop.
					if(!integerQueue.contains(profile.uno)){
						if(!db.CheckInterestCacheExist(profile.uno)){
							Profile_stack.add(profile);
							integerQueue.add(new Integer(profile.uno));
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			isParseing = false;
			m_loadingMore = false;
	
		}else{
			Error_log.ipart_ErrMsg(self,json.getString("sysType"),json.getString("sysDesc"));
		}
		// show the empty-state view when nothing is queued
		if(integerQueue.size()==0){
			html.findViewById(R.id.nodata).setVisibility(View.VISIBLE);
		}else{
			html.findViewById(R.id.nodata).setVisibility(View.GONE);
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 8 clears the cache and reloads from the first page, then refreshes the
		// age-range title text, which stays hidden.
		if(resultCode == 8){
			RareFunction.debug("AiOut","interest onActivityResult",2);
		
			try {
				RareFunction.debug("FUCK YOU",4);
				CommonFunction.CleanCache(self);
			} catch (Exception e) {
				e.printStackTrace();
			}
			nxtUrl = null;
			reload();
			if(html!=null&&html.findViewById(R.id.tv_search_title)!=null){
				((TextView)html.findViewById(R.id.tv_search_title)).setText(
						SearchConfig.AgeStart+"~"+SearchConfig.AgeEnd+" "+SearchConfig.InterestTitle);
				((View)html.findViewById(R.id.tv_search_title)).setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onPause() {
		if(db!=null){
			// The database is reopened lazily by the code that uses it, after the fragment is
			// paused.
			db.close();
			db = null;
		}
		super.onPause();
	}
}
