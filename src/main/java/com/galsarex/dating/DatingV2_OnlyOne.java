/*
 * Shows one dating post in a swipeable pager and lets the user act on it. Each page is a view in
 * mListViews, filled by CusAdapter from the row at the same index in list; every code path adds
 * rows and views to the two lists in pairs. Clicking the action button checks the row's
 * apply_flag, interest_relation and relation fields in that order, and sends the matching request.
 * All HttpLoader replies come back to the one shared handler, keyed by request code. The handler
 * updates the row, relabels the button and refreshes the adapter. parseOne rebuilds the pager and
 * its listeners after a single post has been fetched by id.
 */
package com.galsarex.dating;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galsarex.config.AppConfig;
import com.galsarex.config.UserConfig;
import com.galsarex.function.CommonFunction;
import com.galsarex.function.RareFunction;
import com.galsarex.function.StringParser;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.moudle.ImageBox;
import com.galsarex.moudle.IpartImageCenter;
import com.galsarex.obj_gson.IPartApiResult;
import com.galsarex.obj_gson.IPartApiResultSingle;
import com.galsarex.part.IpartFragment;
import com.galsarex.record.Error_log;
import com.galsarex.ui.MyViewPagerV2;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import galsarex.com.eddate.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment with one pager; its page views and row data are held in two parallel lists that must
 * grow together.
 */
public class DatingV2_OnlyOne extends IpartFragment{
	/**
	 * Holds the page views; CusAdapter reads the view at index i here for the row at index i of
	 * list.
	 */
	private LinkedList<View> mListViews = new LinkedList<View>();
	MyViewPagerV2 mvp;
	CusAdapter adapter;
	
	/**
	 * Holds the row data, one per page; rows are edited in place as server replies arrive.
	 */
	ArrayList<RobbyListRes> list = new ArrayList<RobbyListRes>();
	boolean isFromRobby = false;
	boolean isFromEach = false;
	/**
	 * Holds the text typed into the message dialog when it is rejected as too short, so the dialog
	 * can reopen with that text.
	 */
	String temp = "";
	/**
	 * Holds the msg_id of the selected row; it is set on page change, or by the adapter while
	 * still empty.
	 */
	String id = "";
	String did = "";
	/**
	 * The row passed here is kept in rr and becomes the single row that onCreateView puts into the
	 * pager.
	 */
	public static DatingV2_OnlyOne newInstance(RobbyListRes rr){
		DatingV2_OnlyOne e = new DatingV2_OnlyOne();
		e.rr = rr;
		return e;
	}
	RobbyListRes rr;
	
	/**
	 * Guard flag around the profile-open calls; those calls are synchronous, so it is cleared
	 * again before the click handler returns.
	 */
	boolean isProfileOpen = false;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The root view is kept in the inherited html field, because all later listeners and
		// handler cases look up header widgets through it.
		html = inflater.inflate(R.layout.datingv2_robby_one,null);
		// Both lists are recreated each time the view is built, so rows from an earlier view do
		// not carry over; rr is always the first row.
		list = new ArrayList<RobbyListRes>();
		mListViews = new LinkedList<View>();
		list.add(rr);
		// One page view for the single starting row, which keeps list and mListViews the same
		// length.
		mListViews.add(LayoutInflater.from(self).inflate(R.layout.datingv2_oneitem, null));
		
		// The coach mark is hidden first; the preference check near the end of this method may
		// show it again.
		html.findViewById(R.id.coach_mark).setVisibility(View.GONE);
		html.findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CloseSelf();
			}
		});
		
		mvp = (MyViewPagerV2)html.findViewById(R.id.viewpage);
		RareFunction.debug("AiOut", "date only one mListViews.size = "+mListViews.size(), 2);
		adapter = new CusAdapter();
		mvp.setAdapter(adapter);
		mvp.setClickable(true);
		// Position is the int field declared below the handler and starts at 0, the only page that
		// exists at this point.
		mvp.setCurrentItem(Position);
		// Each time a page is selected, the header title, the profile click and the action button
		// are rebound to the row at the new position.
		mvp.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				super.onPageScrolled(arg0, arg1, arg2);
			}
			@Override
			public void onPageSelected(final int position) {
				// This listener reads rr, the row at the selected position.
				final RobbyListRes rr = list.get(position);
				id = rr.msg_id;
		    	((TextView)html.findViewById(R.id.tv_title)).setText(rr.nickname);
		    	try{
		        	// A non-numeric no throws, and the empty catch below leaves any earlier
		        	// profile listener in place.
		        	if(Integer.parseInt(rr.no)>0){
		        		html.findViewById(R.id.gdata).setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								// isProfileOpen is set here and cleared again after the call returns.
								if(isProfileOpen ==false){
									isProfileOpen = true;
									self.OtherProfileClick(Integer.parseInt(rr.no)); 
									isProfileOpen = false;
								}
							}
						});
		        	}
		        }catch(Exception err){
		        	
		        }
		        
		    	// apply_flag "1" means the user has already applied, so the button only offers a
		    	// confirm dialog that opens a one-to-one chat.
		    	if("1".equals(rr.apply_flag)){
	        		((Button)html.findViewById(R.id.btn_add)).setText(R.string.ezdating_string00000154);
	        		html.findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							
							AlertDialog.Builder ad =new AlertDialog.Builder(self);
							ad.setMessage(R.string.ezdating_string00000203).setPositiveButton(R.string.ezdating_string00000148, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									self.Chat1by1V2Click(String.valueOf(rr.no),0,rr.nickname,(UserConfig.getInstance().isFemale()));
									dialog.dismiss();
								}
							}).setNegativeButton(R.string.ezdating_string00000005, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									
								}
							}).show();
						}
					});
	        	}else{
	        		// The label depends on which relation is still closed. interest_relation is
	        		// tested before relation. If neither is "0", the label is left as it was.
	        		if("0".equals(rr.interest_relation)){
	        			if("F".equals(rr.gender)){
	        				((TextView)html.findViewById(R.id.btn_add)).setText("galsarex_error00000355");
	        			}else{
	        				((TextView)html.findViewById(R.id.btn_add)).setText("galsarex_error00000356");
	        			}
					}else if("0".equals(rr.relation)){
						if("F".equals(rr.gender)){
	        				((TextView)html.findViewById(R.id.btn_add)).setText(R.string.ezdating_string00000155);
	        			}else{
	        				((TextView)html.findViewById(R.id.btn_add)).setText(R.string.ezdating_string00000155);
	        			}
					}
	        		
	        		html.findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							
							// The fields are tested at click time, not at bind time, because
							// handler cases 11 and 15 change them on this same row object.
							if("0".equals(rr.interest_relation)){
								// This sends a check request with check=1; handler case 10 reads
								// the reply and asks before doing the real open.
								CheckEachOpen(rr.msg_id,rr.no,position);
							}else if("0".equals(rr.relation)){
								CheckMsgOpen(rr.msg_id,rr.no,position);
							}else{
								// For a female user, the application needs a typed message. For
								// others, the application is sent at once without text.
								if(UserConfig.getInstance().isFemale()){
									final EditText input = new EditText(self);
									if(!"".equals(temp)){
										input.setText(temp);
									}
									AlertDialog.Builder ad = new AlertDialog.Builder(self);
									ad.setView(input);
									ad.setMessage(self.getString(R.string.ezdating_string00000161)).setPositiveButton(R.string.ezdating_string00000155, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											// A message under 10 characters is kept in temp and a
											// toast is shown. The button is clicked again so the
											// dialog reopens with the text. For example, "see you"
											// (7 characters) reopens; "see you soon" (12) is sent.
											if(input.getText().toString().length()<10){
												temp = input.getText().toString();
												RareFunction.ToastMsg(self, self.getString(R.string.ezdating_string00000162));
												html.findViewById(R.id.btn_add).performClick();
											}else{
												dialog.dismiss();
												((TextView)html.findViewById(R.id.btn_add)).setText(R.string.ezdating_string00000154);
												// The row is marked as applied before the request
												// goes out, so switching pages and coming back shows
												// the chat button.
												rr.apply_flag = "1";
							        			// Once applied, the button is rebound so that later
							        			// taps only offer the chat dialog.
							        			html.findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
													public void onClick(View v) {
														AlertDialog.Builder ad =new AlertDialog.Builder(self);
														ad.setMessage(R.string.ezdating_string00000203).setPositiveButton(R.string.ezdating_string00000148, new DialogInterface.OnClickListener() {
															public void onClick(DialogInterface dialog, int which) {
																self.Chat1by1V2Click(String.valueOf(rr.no),0,rr.nickname,(UserConfig.getInstance().isFemale()));
																dialog.dismiss();
															}
														}).setNegativeButton(R.string.ezdating_string00000005, new DialogInterface.OnClickListener() {
															public void onClick(DialogInterface dialog, int which) {
																dialog.dismiss();
																
															}
														}).show();
													}
												});
							        			temp = "'";
												// The handler has no case for code 5, so this reply
												// only reaches the debug log line at the top of
												// handleMessage.
												new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/want_to_date/add_apply.php?",handler, 5)
												.set_paraData("word", input.getText().toString())
												.set_paraData("mid",list.get(mvp.getCurrentScreenNum()).msg_id)
												.setGet().setKeepAlive().start();
											}
											
										}
									}).setNegativeButton(R.string.ezdating_string00000005, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											
										}
									}).show();
								}else{
									// For a male user, the application is marked, a chat prompt is
									// shown at once, and the button is switched to its chat-only
									// behavior.
									rr.apply_flag = "1";
									AlertDialog.Builder ad =new AlertDialog.Builder(self);
									ad.setMessage(R.string.ezdating_string00000203).setPositiveButton(R.string.ezdating_string00000148, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											self.Chat1by1V2Click(String.valueOf(rr.no),0,rr.nickname,(UserConfig.getInstance().isFemale()));
											dialog.dismiss();
										}
									}).setNegativeButton(R.string.ezdating_string00000005, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											
										}
									}).show();
					        		((TextView)html.findViewById(R.id.btn_add)).setText(R.string.ezdating_string00000154);
									html.findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											AlertDialog.Builder ad =new AlertDialog.Builder(self);
											ad.setMessage(R.string.ezdating_string00000203).setPositiveButton(R.string.ezdating_string00000148, new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													self.Chat1by1V2Click(String.valueOf(rr.no),0,rr.nickname,(UserConfig.getInstance().isFemale()));
													dialog.dismiss();
												}
											}).setNegativeButton(R.string.ezdating_string00000005, new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
													
												}
											}).show();
										}
									});
									
									// Unlike the female path, this request carries no "word"
									// parameter.
									new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/want_to_date/add_apply.php?",handler, 5)
									.set_paraData("mid",list.get(mvp.getCurrentScreenNum()).msg_id)
									.setGet()
									.setKeepAlive()
									.start();
								}
							}
							
						}
					});
	        	}
			}
		});
		// Tells the pager to recount its pages after the adapter and listener are in place.
		adapter.notifyDataSetChanged();

		// The report targets the user number of the row on the current screen, read when the
		// button is tapped.
		html.findViewById(R.id.report).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonFunction.takeReport(self, String.valueOf(list.get(mvp.getCurrentScreenNum()).no), "wantToDate", "", null);
			}
		});
		
		// Mode 0 is Context.MODE_PRIVATE. The same "ipart" preferences file holds the search
		// filters that getList reads.
		SharedPreferences config = self.getSharedPreferences("ipart", 0);
		
		// The default is true, so the coach mark appears until the user dismisses it once.
		boolean isOneDatingV2Show = config.getBoolean("isOneDatingV2Show", true);
		if(isOneDatingV2Show){
			html.findViewById(R.id.coach_mark).setVisibility(View.VISIBLE);
			html.findViewById(R.id.coach_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// commit writes the false flag at once, so the coach mark stays hidden on the
					// next visit.
					self.getSharedPreferences("ipart", 0).edit().putBoolean("isOneDatingV2Show", false).commit();
					html.findViewById(R.id.coach_mark).setVisibility(View.GONE);
				}
			});
		}else{
			html.findViewById(R.id.coach_mark).setVisibility(View.GONE);
		}
		return html;
	}

	/**
	 * Fetches one post by msg_id. A reply with code 7 goes to parseOne; code -7 matches the
	 * handler case that closes the fragment.
	 */
	void getData(String id){
		new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/want_to_date/get_msg_one.php?",handler,7,0-7).set_paraData("mid",id).setGet().start();
	}
	
	/**
	 * -1 means no list request is in flight. It holds the loader's start() result while a request
	 * runs, and handler case 1 resets it.
	 */
	int pid = -1;

	/**
	 * 取得正常列表
	 * @return
	 */
	boolean	getList(){
		if(pid == -1 && !("".equals(nxtUri))){
			String tempNxt = nxtUri;
		    // A null nxtUri means no page has been loaded yet, so the first query is built from
		    // the saved search filters.
		    if(tempNxt == null){
		    	SharedPreferences config = self.getSharedPreferences("ipart", 0);
				HttpLoader hl = new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/want_to_date/get_msg_all.php?",handler,1,0-1);
				hl.setGet();

				// A saved sex of 1 sends "M" and any other saved value sends "F"; stored 2, for
				// example, gives "F". With nothing saved, the user's own gender decides: female
				// users get "M", others get "F".
				if(config.getInt("CommonSearchSex", -1)!=-1){
					if(config.getInt("CommonSearchSex", 1)==1){
						hl.set_paraData("s","M");
					}else{
						hl.set_paraData("s","F");
					}
				}else if(UserConfig.getInstance().isFemale()){
					hl.set_paraData("s","M");
				}else{
					hl.set_paraData("s","F");
				}
				
				// Each filter is sent only when its saved value is non-zero. Because of that
				// check, the second call's default is never used.
				if(config.getInt("CommonSearchAgeStart", 0)!=0){
					hl.set_paraData("af",config.getInt("CommonSearchAgeStart", 18));
				}
				if(config.getInt("CommonSearchAgeEnd", 0)!=0){
					hl.set_paraData("at",config.getInt("CommonSearchAgeEnd", 99));
				}
				if(config.getInt("CommonSearchNation", 0)!=0){
					hl.set_paraData("c",config.getInt("CommonSearchNation", 1));
				}
				if(config.getInt("CommonSearchCity", 0)!=0){
					hl.set_paraData("a",config.getInt("CommonSearchCity", 100));
				}
				if(config.getInt("DatingType", 0)!=0){
					hl.set_paraData("ty",config.getInt("DatingType", 0));
				}
				if(config.getInt("DatingTime", 0)!=0){
					hl.set_paraData("ti",config.getInt("DatingTime", 0));
				}
				if(config.getInt("DatingPay", 0)!=0){
					hl.set_paraData("pa",config.getInt("DatingPay", 0));
				}
				// The first-page path and the next-page path both send pd with 50.
				hl.set_paraData("pd",50);
				pid = hl.setGet().setKeepAlive().start();
		    }else{
		    	// Later pages use the URL the server returned, with pd added; no filter parameters
		    	// are sent again.
		    	pid = new HttpLoader(nxtUri,handler,1,0-1).set_paraData("pd",50).setGet().setKeepAlive().start();
		    }
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * null before the first list reply, "" when the server reports no next page, otherwise the URL
	 * of the next page.
	 */
	String nxtUri;
	/**
	 * Pager adapter whose page count is the number of views; the data for page i comes from list
	 * at index i.
	 */
	class CusAdapter extends PagerAdapter{
		@Override
		public int getCount() {
			return mListViews.size();
		}

		/**
		 * Created on first use; its type, time and person arrays supply the icon resources chosen
		 * by each row's codes.
		 */
		DatingSetup config;
		
		@Override
		public Object instantiateItem(  ViewGroup container,  final int mPosition) {
			
			if(config==null){config = new DatingSetup();}
			
			final int position = mPosition;
            // The view index is clamped to the last view, but list.get(position) is not, so list
            // must be at least as long as the page count.
            View view = mListViews.get(Math.min(mListViews.size()-1, position)); 
            final RobbyListRes row = list.get(position);
            // Only fills id while it is still empty, so the first row instantiated sets it and
            // later pages do not overwrite it.
            if("".equals(id)){
            	id = row.msg_id;
            }
            // After the view is added, each icon index below parses type, time or pay and clamps
            // it into its array. With 4 icons, "-3" gives 0 and "9" gives 3; non-numeric text
            // throws out of instantiateItem.
            container.addView(view);

            ((ImageView) view.findViewById(R.id.iv_type)).setImageResource(config.type[Math.min(config.type.length-1,Math.max(Integer.parseInt(row.type),0))]);
			TextView iv_type = ((TextView) view.findViewById(R.id.tv_type));  
            ((ImageView) view.findViewById(R.id.iv_time)).setImageResource(config.time[Math.min(config.time.length-1,Math.max(Integer.parseInt(row.time),0))]);
            TextView iv_time = ((TextView) view.findViewById(R.id.tv_time));  
 		  ((ImageView) view.findViewById(R.id.iv_paytype)).setImageResource(config.person[Math.min(config.person.length-1,Math.max(Integer.parseInt(row.pay),0))]);
 		  TextView iv_paytype = ((TextView) view.findViewById(R.id.tv_paytype)); 

 		  ((TextView) view.findViewById(R.id.tv_ppl_num)).setText(row.people);

          // Same guarded profile click as the header, but it passes true as the extra argument.
          try{
          	if(Integer.parseInt(row.no)>0){
          		view.findViewById(R.id.gdata).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if(isProfileOpen==false){
							isProfileOpen=true;
							self.OtherProfileClick(Integer.parseInt(row.no),true);
							isProfileOpen=false;
						}
					}
				});
          	}
          }catch(Exception err){
        	  
          }
          // The bitmap loads asynchronously; the finished ImageBox comes back through handler case
          // 987, which sets it on the view.
          IpartImageCenter.LoadBmp(handler,(ImageView) view.findViewById(R.id.gdata),row.img_big,"DatingOnlyOne");
          
          TextView tv_age = ((TextView) view.findViewById(R.id.tv_age));
          tv_age.setText(String.valueOf(row.age));
          
          // The gender styling uses the activity's resources, so it is skipped while the fragment
          // is not attached.
          if(isAdded()){
            	// Female rows hide the pay section and divider; every other value shows them and
            	// uses the male icon and background.
            	if(row.gender.equals("F")){
              		view.findViewById(R.id.datapay).setVisibility(View.GONE);
              		view.findViewById(R.id.line).setVisibility(View.GONE);
            		tv_age.setCompoundDrawablesWithIntrinsicBounds(self.getResources().getDrawable(R.drawable.list_icon_girl), null, null, null);
              		tv_age.setBackgroundResource(R.drawable.sex_female_bg);
            	}else {
              		view.findViewById(R.id.datapay).setVisibility(View.VISIBLE);
              		view.findViewById(R.id.line).setVisibility(View.VISIBLE);
            		tv_age.setCompoundDrawablesWithIntrinsicBounds(self.getResources().getDrawable(R.drawable.list_icon_boy), null, null, null);
              		tv_age.setBackgroundResource(R.drawable.sex_male_bg);
            	}
          }
          
          try{
                // A title "a,b" is formatted from its two parts. A title with no comma has no
                // second part, so ss[1] throws and the raw title is shown instead.
                String[] ss =row.title.split(",");
                ((TextView) view.findViewById(R.id.tv_userinfo)).setText(StringParser.iPairStrFormat("galsarex_error00001750",ss[0],ss[1]));
              }catch(Exception err){
                ((TextView) view.findViewById(R.id.tv_userinfo)).setText(row.title);
              }
          ((TextView) view.findViewById(R.id.tv_userinfo2)).setText(row.title2);
          ((TextView) view.findViewById(R.id.tv_userinfo2)).setVisibility(View.GONE);

          ((TextView) view.findViewById(R.id.tv_money)).setText(row.budget_type+row.budget);
		  ((TextView) view.findViewById(R.id.tv_msg)).setText(row.msg);
		  
		  try{
			  // An empty area_c hides the location block. Any exception here also hides it instead
			  // of failing the whole page.
			  if(!"".equals(row.area_c)){
				  view.findViewById(R.id.database).setVisibility(View.VISIBLE);
				  ((TextView) view.findViewById(R.id.date_point)).setText(row.area_c);
			  }else{
				  view.findViewById(R.id.database).setVisibility(View.GONE);
			  }
		  }catch(Exception err){
			  view.findViewById(R.id.database).setVisibility(View.GONE);
		  }
		
          return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Uses the same clamp as instantiateItem so the removed view is the one that was added
			// for this position.
			container.removeView(mListViews.get(Math.min(mListViews.size()-1, position))); 
			notifyDataSetChanged();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page view itself as the key object, so identity
			// comparison is enough.
			return arg0 == arg1;
		}
		
	}
	
	/**
	 * Dismissed in case 7 when it is not null.
	 */
	ProgressDialog m_progress;
	/**
	 * Created without a Looper argument, so it runs on the looper of the thread that constructs
	 * the fragment. Every case below reads the reply from the "result" string in msg.getData().
	 */
	Handler handler = new Handler(){
		public void handleMessage(final Message msg) {
			RareFunction.debug("AiOut", "date only one handler("+msg.what+") = "+msg.getData(), 2);
			switch(msg.what){
			// Reply to CheckMsgOpen's relationship check.
			case 86528:{
				parseMsgOpenCheck(msg);
			}break;
			// Failure code of getData; the single post could not be loaded, so the whole fragment
			// is closed.
			case -7:{
				self.ClosedisplayALLFragment();
			}break;
			// A blank row and a matching view are appended first, so the two lists stay the same
			// length. parseOne then writes the fetched fields into index 0.
			case 7:{
				list.add(new RobbyListRes());
				mListViews.add(LayoutInflater.from(self).inflate(R.layout.datingv2_oneitem, null));
				parseOne(msg);
				if(m_progress != null){
					m_progress.dismiss();
				}
				adapter.notifyDataSetChanged();
			}break;
			// Reply to open_msg_relation from the message-open dialogs. index is the value
			// attached to that request and returned with the reply.
			case 15:{
				try{
    				JSONObject jsonObject = new JSONObject(msg.getData().getString("result"));
    				if(jsonObject.getInt("s")==1){
    					int index = msg.getData().getInt("index");
    					RobbyListRes rr = list.get(index);
    					// relation "1" marks the message relation as open, so the next button tap
    					// skips the check dialog.
    					rr.relation = "1";
    					JSONObject fdata = jsonObject.getJSONObject("data");
    					if(!fdata.isNull("userPic_b")){
                    		rr.userPic_b = fdata.getString("userPic_b");
                    		rr.userPic_c = fdata.getString("userPic_c");
                    		
                    		// Reloads the page image for that index; the bitmap arrives later
                    		// through case 987.
                    		IpartImageCenter.LoadBmp(handler,(ImageView) mListViews.get(index).findViewById(R.id.gdata),rr.img_big,"DatingOnlyOne");
                    	}
                    	if(!fdata.isNull("nickname")){
                    		rr.nickname = fdata.getString("nickname");
                    	}
                    	if(!fdata.isNull("no")){
                    		rr.no = fdata.getString("no");
                    		  try{
                    		    	if(Integer.parseInt(rr.no)>0){
                    		    		mListViews.get(index).findViewById(R.id.gdata).setOnClickListener(new View.OnClickListener() {
											public void onClick(View v) {
												if(isProfileOpen==false){
													isProfileOpen = true;
													self.OtherProfileClick(Integer.parseInt(rr.no),true); 
													isProfileOpen = false;
												}
											}
										});
                    		    		
                    		    		((TextView)html.findViewById(R.id.tv_title)).setText(rr.nickname);
                    		    		html.findViewById(R.id.tv_title).setOnClickListener(new View.OnClickListener() {
											
											@Override
											public void onClick(View v) {
												if(isProfileOpen==false){
													isProfileOpen = true;
													self.OtherProfileClick(Integer.parseInt(rr.no),true); 
													isProfileOpen = false;
												}
											}
										});
                    		    	}
                    		    }catch(Exception err){
                    		    	
                    		    }
                    	}
                    	// After the relation opens, the row is marked applied and an add_apply
                    	// request follows at once, so opening also applies.
                    	rr.apply_flag = "1";
                    	// The jump is made without animation, so getCurrentScreenNum on the next
                    	// line already reports index and the application goes to that row.
                    	mvp.setCurrentItem(index, false);
                    	new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/want_to_date/add_apply.php?",handler, 5)
                    	.set_paraData("mid",list.get(mvp.getCurrentScreenNum()).msg_id)
                    	.setGet().setKeepAlive().start();
    					adapter.notifyDataSetChanged();
    					mvp.invalidate();
    				}
    			}catch(Exception e){
    				Error_log.ipart_ErrProcess(e, msg);
    			}
				
			}break;
			// Reply to CheckEachOpen, which only asks with check=1. The follow-up request omits
			// check and answers with code 11. key carries the row index forward through
			// set_appendData.
			case 10:{
				final int key = msg.getData().getInt("index");
				Gson g = new Gson();
				IPartApiResultSingle<RobbyListRes> ret=g.fromJson(msg.getData().getString("result"), new TypeToken<IPartApiResultSingle<RobbyListRes>>() {}.getType());
				// On success, the server's sysDesc is shown as a confirmation first. s==2 opens
				// without asking. s==-2 calls CommonFunction.ValueAdd. Any other s does nothing.
				if(ret.isSuccess()){
					new AlertDialog.Builder(self).setMessage(ret.sysDesc).setPositiveButton(R.string.ezdating_string00000148, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/want_to_date/open_each_relation.php?",handler,11).set_paraData("mid", list.get(mvp.getCurrentScreenNum()).msg_id).set_appendData("index", key).set_paraData("uno", list.get(mvp.getCurrentScreenNum()).no).setGet().start();
							dialog.dismiss();
						}
					}).setNegativeButton(R.string.ezdating_string00000005, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							
						}
					}).show();
					}else if(ret.s==2){
					new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/want_to_date/open_each_relation.php?",handler,11).set_paraData("mid", list.get(mvp.getCurrentScreenNum()).msg_id).set_appendData("index", key).set_paraData("uno", list.get(mvp.getCurrentScreenNum()).no).setGet().setKeepAlive().start();
				}else if(ret.s==-2){
					CommonFunction.ValueAdd(self);
				}
			}break;
			// Reply to the real mutual-open request. interest_relation becomes "1", and relation
			// and apply_flag are copied from the server so the next tap moves to the following
			// step.
			case 11:{
				try{
    				JSONObject jsonObject = new JSONObject(msg.getData().getString("result"));
    				if(jsonObject.getInt("s")==1){
    					int index = msg.getData().getInt("index");
    					RobbyListRes rr = list.get(index);
    					((TextView)html.findViewById(R.id.btn_add)).setText(R.string.ezdating_string00000155);
    					rr.interest_relation = "1";
    					JSONObject fdata = jsonObject.getJSONObject("data");
    					if(!fdata.isNull("userPic_b")){
    						rr.userPic_b = fdata.getString("userPic_b");
    						rr.userPic_c = fdata.getString("userPic_c");
    						IpartImageCenter.LoadBmp(handler,(ImageView) mListViews.get(index).findViewById(R.id.gdata),rr.img_big,"DatingOnlyOne");
    					}
    					if(!fdata.isNull("nickname")){
    						rr.nickname = fdata.getString("nickname");
    					}
    					if(!fdata.isNull("relation")){
    						rr.relation = fdata.getString("relation");
    					}
    					if(!fdata.isNull("apply_flag")){
    						rr.apply_flag = fdata.getString("apply_flag");
    					}
    					if(!fdata.isNull("no")){
                    		rr.no = fdata.getString("no");
                    		try{
                		    	if(Integer.parseInt(rr.no)>0){
                		    		mListViews.get(index).findViewById(R.id.gdata).setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											if(isProfileOpen==false){
												isProfileOpen = true;
												self.OtherProfileClick(Integer.parseInt(rr.no),true); 
												isProfileOpen = false;
											}
										}
									});
                		    		((TextView)html.findViewById(R.id.tv_title)).setText(rr.nickname);
                		    		html.findViewById(R.id.tv_title).setOnClickListener(new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											if(isProfileOpen==false){
												isProfileOpen = true;
												self.OtherProfileClick(Integer.parseInt(rr.no),true); 
												isProfileOpen = false;
											}
										}
									});
                		    	}
                		    }catch(Exception err){
                		    	
                		    }
    						
    					}
    					
    					// Moves the pager to the updated row before refreshing it.
    					mvp.setCurrentScreenNum(index);
    					adapter.notifyDataSetChanged();
    				}
    			}catch(Exception e){
    				Error_log.ipart_ErrProcess(e, msg);
    			}
			}break;
			// Delivery of an image loaded by IpartImageCenter.LoadBmp; the ImageBox in msg.obj
			// puts the bitmap on its view.
			case 987:{
				((ImageBox)msg.obj).setBitmapToViewAndDestory();
			}break;
			// Reply to getList. pid goes back to -1 at once, so a later getList call can start the
			// next page even when parsing fails.
			case 1:{
				pid = -1;
    			try{
        			Gson g = new Gson();
        			IPartApiResult<RobbyListRes> ret=g.fromJson(msg.getData().getString("result"), new TypeToken<IPartApiResult<RobbyListRes>>() {}.getType());
        			if(ret.isSuccess()){
        				Iterator<RobbyListRes> it = ret.getData().iterator();
        				LayoutInflater layoutInflater = LayoutInflater.from(self);
        				// Each parsed row is appended together with a freshly inflated page view,
        				// keeping both lists aligned. it.remove empties the parsed result as it
        				// goes.
        				while(it.hasNext()){
        					list.add(it.next());
        					mListViews.add(layoutInflater.inflate(R.layout.datingv2_oneitem,null));
        					adapter.notifyDataSetChanged();
        					it.remove();
        				}
        				adapter.notifyDataSetChanged();
        				// A missing next-page URL becomes "", which makes getList return false
        				// from now on.
        				nxtUri = ret.nxtUri;
        				if(nxtUri==null){nxtUri="";}
        			}else{
        				// On failure, nxtUri is set to "" only if it was still null. An earlier
        				// next-page URL is kept so a retry can use it.
        				if(nxtUri==null){nxtUri="";}
        			}
        		}catch(Exception e){
        			Error_log.ipart_ErrProcess(e, msg);
        		}
			}break;
			}
		}
	};
	
	/**
	 * Start page for the pager in onCreateView.
	 */
	int Position = 0;
	
	/**
	 * Fills row 0 from the fetched post and then rebuilds the pager. img goes into both picture
	 * fields, and title into both title fields. getString throws on a missing key, which stops the
	 * copy partway through. area_c uses optString, so a missing key gives "". If s is not 1, the
	 * fragment is closed, but the rebuild below still runs.
	 */
	void parseOne(final Message msg){
		try{
			JSONObject jsonObject = new JSONObject(msg.getData().getString("result"));
			if(jsonObject.getInt("s")==1){
				JSONObject fdata = jsonObject.getJSONObject("data");
				list.get(0).msg_id = fdata.getString("msg_id");
				list.get(0).no = fdata.getString("no");
				list.get(0).age = fdata.getString("age");
				list.get(0).gender = fdata.getString("gender");
				list.get(0).nickname = fdata.getString("nickname");
				list.get(0).msg = fdata.getString("msg");
				list.get(0).slice_msg = fdata.getString("slice_msg");
				list.get(0).userPic_c = fdata.getString("img");
				list.get(0).title = fdata.getString("title");
				list.get(0).title2 = fdata.getString("title");
				list.get(0).budget = fdata.getString("budget");
				list.get(0).budget_type = fdata.getString("budget_type");
				list.get(0).type = fdata.getString("type");
				list.get(0).time = fdata.getString("time");
				list.get(0).pay= fdata.getString("pay");
				list.get(0).people= fdata.getString("people");
				list.get(0).show_date= fdata.getString("show_date");
				list.get(0).apply_flag= fdata.getString("apply_flag");
				list.get(0).relation= fdata.getString("relation");
				list.get(0).userPic_b = fdata.getString("img");
				list.get(0).area_c = fdata.optString("area_c");
				
				((TextView)html.findViewById(R.id.tv_title)).setText(list.get(0).nickname);
			}else{
				self.ClosedisplayALLFragment();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// A new adapter and a new page-change listener replace the ones from onCreateView. The
		// pager starts at page 0.
		mvp = (MyViewPagerV2)html.findViewById(R.id.viewpage);
		adapter = new CusAdapter();
		mvp.setAdapter(adapter);
		mvp.setClickable(true);
		mvp.setCurrentItem(0);
		mvp.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				super.onPageScrolled(arg0, arg1, arg2);
			}
			@Override
			public void onPageSelected(final int position) {
				final RobbyListRes res = list.get(position); 
				id = res.msg_id;
		    	((TextView)html.findViewById(R.id.tv_title)).setText(res.nickname);
		    	try{
		        	if(Integer.parseInt(res.no)>0){
		        		html.findViewById(R.id.gdata).setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								if(isProfileOpen==false){
									isProfileOpen = true;
									isProfileOpen = false;
								}
							}
						});
		        	}
		        }catch(Exception err){
		        	
		        }
		        
		    	// Same state rules as the listener in onCreateView, except that the apply path has
		    	// no message dialog for female users.
		    	if("1".equals(res.apply_flag)){
	        		((Button)html.findViewById(R.id.btn_add)).setText(R.string.ezdating_string00000154);
	        		html.findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							
							AlertDialog.Builder ad =new AlertDialog.Builder(self);
							ad.setMessage(R.string.ezdating_string00000203).setPositiveButton(R.string.ezdating_string00000148, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									self.Chat1by1V2Click(String.valueOf(res.no),0,res.nickname,(UserConfig.getInstance().isFemale()));
									dialog.dismiss();
								}
							}).setNegativeButton(R.string.ezdating_string00000005, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									
								}
							}).show();
						}
					});
	        	}else{
	        		if("0".equals(res.interest_relation)){
	        			if("F".equals(res.gender)){
	        				((TextView)html.findViewById(R.id.btn_add)).setText("galsarex_error00000355");
	        			}else{
	        				((TextView)html.findViewById(R.id.btn_add)).setText("galsarex_error00000356");
	        			}
					}else if("0".equals(res.relation)){
						if("F".equals(res.gender)){
	        				((TextView)html.findViewById(R.id.btn_add)).setText(R.string.ezdating_string00000155);
	        			}else{
	        				((TextView)html.findViewById(R.id.btn_add)).setText(R.string.ezdating_string00000155);
	        			}
					}
	        		
	        		html.findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							
							// Same order as before: mutual open first, then message open, then
							// apply and offer chat.
							if("0".equals(res.interest_relation)){
								CheckEachOpen(res.msg_id,res.no,position);
							}else if("0".equals(res.relation)){
								CheckMsgOpen(res.msg_id,res.no,position);
							}else{
								res.apply_flag = "1";
								AlertDialog.Builder ad =new AlertDialog.Builder(self);
								ad.setMessage(R.string.ezdating_string00000203).setPositiveButton(R.string.ezdating_string00000148, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										self.Chat1by1V2Click(String.valueOf(res.no),0,res.nickname,(UserConfig.getInstance().isFemale()));
										dialog.dismiss();
									}
								}).setNegativeButton(R.string.ezdating_string00000005, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										
									}
								}).show();
				        		((TextView)html.findViewById(R.id.btn_add)).setText(R.string.ezdating_string00000154);
								html.findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										AlertDialog.Builder ad =new AlertDialog.Builder(self);
										ad.setMessage(R.string.ezdating_string00000203).setPositiveButton(R.string.ezdating_string00000148, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												self.Chat1by1V2Click(String.valueOf(res.no),0,res.nickname,(UserConfig.getInstance().isFemale()));
												dialog.dismiss();
											}
										}).setNegativeButton(R.string.ezdating_string00000005, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
												
											}
										}).show();
									}
								});
								
								new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/want_to_date/add_apply.php?",handler, 5)
								.set_paraData("mid",list.get(mvp.getCurrentScreenNum()).msg_id)
								.setGet()
								.setKeepAlive()
								.start();
								
							}
							
						}
					});
	        	}
			}
		});
		adapter.notifyDataSetChanged();
		// onPageSelected does not fire for the page that is shown first, so the header and button
		// of the current row are set up here directly.
		final RobbyListRes res = list.get(mvp.getCurrentScreenNum());
        ((TextView)html.findViewById(R.id.tv_title)).setText(res.nickname);
        if("1".equals(res.apply_flag)){
    		((Button)html.findViewById(R.id.btn_add)).setText(R.string.ezdating_string00000154);
    		html.findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					AlertDialog.Builder ad =new AlertDialog.Builder(self);
					ad.setMessage(R.string.ezdating_string00000203).setPositiveButton(R.string.ezdating_string00000148, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							self.Chat1by1V2Click(String.valueOf(res.no),0,res.nickname,(UserConfig.getInstance().isFemale()));
							dialog.dismiss();
						}
					}).setNegativeButton(R.string.ezdating_string00000005, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							
						}
					}).show();
				}
			});
    	}else{
    		if("0".equals(res.interest_relation)){
    			if("F".equals(res.gender)){
    				((TextView)html.findViewById(R.id.btn_add)).setText("galsarex_error00000355");
    			}else{
    				((TextView)html.findViewById(R.id.btn_add)).setText("galsarex_error00000356");
    			}
			}else if("0".equals(res.relation)){
				if("F".equals(res.gender)){
    				((TextView)html.findViewById(R.id.btn_add)).setText(R.string.ezdating_string00000155);
    			}else{
    				((TextView)html.findViewById(R.id.btn_add)).setText(R.string.ezdating_string00000155);
    			}
			}
    		
    		html.findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					// The index is read from the pager at tap time and is sent with the check so
					// the reply updates the right row.
					if("0".equals(res.interest_relation)){
						CheckEachOpen(res.msg_id,res.no,mvp.getCurrentScreenNum());
					}else if("0".equals(res.relation)){
						CheckMsgOpen(res.msg_id,res.no,mvp.getCurrentScreenNum());
					}else{
						((TextView)html.findViewById(R.id.btn_add)).setText(R.string.ezdating_string00000154);
						res.apply_flag = "1";
						AlertDialog.Builder ad =new AlertDialog.Builder(self);
						ad.setMessage(R.string.ezdating_string00000203).setPositiveButton(R.string.ezdating_string00000148, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								self.Chat1by1V2Click(String.valueOf(res.no),0,res.nickname,(UserConfig.getInstance().isFemale()));
								dialog.dismiss();
							}
						}).setNegativeButton(R.string.ezdating_string00000005, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								
							}
						}).show();
						html.findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								AlertDialog.Builder ad =new AlertDialog.Builder(self);
								ad.setMessage(R.string.ezdating_string00000203).setPositiveButton(R.string.ezdating_string00000148, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										self.Chat1by1V2Click(String.valueOf(res.no),0,res.nickname,(UserConfig.getInstance().isFemale()));
										dialog.dismiss();
									}
								}).setNegativeButton(R.string.ezdating_string00000005, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										
									}
								}).show();
							}
						});
						// The applied row is the one on the current screen, read when the tap
						// happens.
						new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/want_to_date/add_apply.php?",handler, 5)
						.set_paraData("mid",list.get(mvp.getCurrentScreenNum()).msg_id)
						.setGet()
						.setKeepAlive()
						.start();
						
					}
					
				}
			});
    	}
		// Rebinds the report button to the rebuilt pager; it still targets the current screen's
		// user number.
		html.findViewById(R.id.report).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonFunction.takeReport(self, String.valueOf(list.get(mvp.getCurrentScreenNum()).no), "wantToDate", "", null);
			}
		});
	}
	
	
	/**
	 * Handles the relationship check. s -96 shows the server's sysDesc as a toast. s 0 passes s to
	 * CommonFunction.ValueAdd. s 1 opens a list of choices whose labels, title and messages all
	 * come from the reply. Any other s does nothing.
	 */
	void parseMsgOpenCheck(Message msg){
		try {
			final String result = msg.getData().getString("result");
			final JSONObject json = new JSONObject(result);
			final JSONObject json2 =json;
			int s = json.getInt("s");
			if(s==-96){
				RareFunction.ToastMsg(self, json.getString("sysDesc"));
			}else if(s==1){
				int key = msg.getData().getInt("index");
				final RobbyListRes res= list.get(key);
				
				// When Cpay is positive, three items are offered: Cbutton, Ibutton and cancel.
				// Otherwise only Ibutton and cancel are offered.
				if(json.getInt("Cpay")>0){
					
					final String no = res.no;
					
					// open_type and key2 both hold the row index, which is attached to the open
					// request so case 15 can update that row.
					final int open_type = msg.getData().getInt("index");

					try{
						final int key2 = open_type;
						CharSequence[] items = {
						    json2.getString("Cbutton"),json2.getString("Ibutton"),getResources().getString(R.string.ezdating_string00000005)
						};
						TextView tv = new TextView(self);
						tv.setText(json2.getString("title"));
						tv.setPadding(8, 8, 8, 8);
						tv.setTextColor(getResources().getColor(R.color.font_white));
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() { 
					    public void onClick(DialogInterface dialog, int item) { 
					    	switch(item){
					    	case 0:{
								try{
									if(json2.getInt("Cpay")>0){
										
										AlertDialog.Builder ad = new AlertDialog.Builder(self);
										ad.setTitle(null);
										ad.setMessage(json2.getString("Cmsg"));
										ad.setPositiveButton(json2.getString("Cbutton"), new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/want_to_date/open_msg_relation.php?",handler,15).set_paraData("p_type",2).set_appendData("index", key2).set_paraData("mid", res.msg_id).set_paraData("uno", no).setGet().start();
											}
										});
										ad.setNegativeButton(R.string.ezdating_string00000005, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										});
										ad.show();
									}else{
										Toast.makeText(self, "galsarex_error00000181", Toast.LENGTH_LONG).show();
									}
								}catch(Exception err){}
					    	}break;
					    	case 1:{
					    		try{
									// A non-positive Ipay sends the user to
									// CommonFunction.ValueAdd instead of showing a confirmation.
									if(json2.getInt("Ipay")>0){
										
										AlertDialog.Builder ad = new AlertDialog.Builder(self);
										ad.setTitle(null);
										ad.setMessage(json2.getString("Imsg"));
										ad.setPositiveButton(json2.getString("Ibutton"), new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/want_to_date/open_msg_relation.php?",handler,15).set_paraData("p_type",1).set_appendData("index", key2).set_paraData("mid", res.msg_id).set_paraData("uno", no).setGet().start();
												dialog.dismiss();
											}
										});
										ad.setNegativeButton(R.string.ezdating_string00000005, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										});
										ad.show();
									}else{
										CommonFunction.ValueAdd(self);
									}
								}catch(Exception err){
									err.printStackTrace();
								}
					    	}break;
					    	}
					    } 
					    }; 
					    
					    // The custom TextView carries the server title inside the view, and the
					    // builder title uses a fixed string resource.
					    AlertDialog.Builder builder = new AlertDialog.Builder(self);
					    builder.setView(tv);
					    builder.setTitle(R.string.ezdating_string00000201);
					    builder.setItems(items, listener);
					    builder.show();
					}catch(JSONException err){
						Error_log.ipart_ErrProcess(err, result);
					}catch(Exception err){
						Error_log.ipart_ErrProcess(err, result);
					}
				}else{
					
					final String no = res.no;

					int open_type = msg.getData().getInt("index");
					int tempType = msg.getData().getInt("open_type");
					
					try{
						final int key2 = open_type;
						CharSequence[] items = {
						    json2.getString("Ibutton"),getResources().getString(R.string.ezdating_string00000005)
						};
						TextView tv = new TextView(self);
						tv.setText(json2.getString("title"));
						tv.setPadding(8, 8, 8, 8);
						tv.setTextColor(getResources().getColor(R.color.font_white));
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() { 
					    public void onClick(DialogInterface dialog, int item) { 
					    	switch(item){
					    	case 0:{
					    		try{
									if(json2.getInt("Ipay")>0){
										
										AlertDialog.Builder ad = new AlertDialog.Builder(self);
										ad.setTitle(null);
										ad.setMessage(json2.getString("Imsg"));
										ad.setPositiveButton(json2.getString("Ibutton"), new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/want_to_date/open_msg_relation.php?",handler,15).set_paraData("p_type",1).set_appendData("index", key2).set_paraData("mid", res.msg_id).set_paraData("uno", no).setGet().start();
												dialog.dismiss();
											}
										});
										ad.setNegativeButton(R.string.ezdating_string00000005, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										});
										ad.show();
									}else{
										CommonFunction.ValueAdd(self);
									}
								}catch(Exception err){
								}
					    	}break;
					    	}
					    } 
					    }; 
					    
					    AlertDialog.Builder builder = new AlertDialog.Builder(self);
					    builder.setView(tv);
					    builder.setTitle(R.string.ezdating_string00000201);
					    builder.setItems(items, listener);
					    builder.show();
					}catch(Exception err){
						Error_log.ipart_ErrProcess(err, result);
					}
				}
			}else if(s==0){
				CommonFunction.ValueAdd(self, s);
			}
		} catch (JSONException e) {
			Error_log.ipart_ErrProcess(e, msg.getData().getString("RESULT"));
		}catch (Exception e) {
			Error_log.ipart_ErrProcess(e, msg.getData().getString("RESULT"));
		}
	
	}
	
	/**
	 * Relationship check with t=2 for the given post and user. The row index is attached and comes
	 * back with the reply in handler case 86528.
	 */
	void CheckMsgOpen(String mid,String uno,int index){
		HttpLoader hl = new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/guestbook/api_relationship_check.php?",handler,86528);
		hl.set_paraData("mid",mid);
		hl.set_appendData("index", index);
		hl.set_paraData("tu",uno);
		hl.set_paraData("t", 2);
		
		hl.setGet();
		hl.setKeepAlive();
		hl.start();
	}
	
	/**
	 * check=1 makes this a query only. Handler case 10 decides whether to confirm and then repeats
	 * the call without check.
	 */
	void CheckEachOpen(String mid,String uno,int index){
		HttpLoader hl = new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/want_to_date/open_each_relation.php?",handler,10);
		hl.set_paraData("mid",mid);
		hl.set_paraData("check",1);
		hl.set_appendData("index", index);
		hl.set_paraData("uno",uno);
		
		hl.setGet();
		hl.setKeepAlive();
		hl.start();
	}
	
	/**
	 * Closes through the host, the same way the home button and a failed fetch do.
	 */
	public void CloseSelf(){
		self.ClosedisplayALLFragment();
	}
}
