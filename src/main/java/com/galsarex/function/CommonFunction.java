/*
 * Static helpers that activities call to open billing, invite, gift and report screens, send like,
 * friend, favourite and report requests through HttpLoader, update the local iPartDB tables and
 * post system notifications. Screens are started with startActivityForResult and request code 117.
 * A single main-looper handler takes the replies to requests started here: what 1 carries a
 * relogin reply that Gson parses into UserConfig, what 100 clears bit 1 of UserConfig.ic after the
 * birth update, and what 322 checks the cache-clear reply sent by addFriend. relogin stores a
 * context in _context, and the what 1 reply needs it to save the parsed user info. parseProfile
 * copies a server profile into a Profile, saves it and its photo rows, and returns it.
 */
package com.galsarex.function;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.TextView;

import com.galsarex.action.Action2013_inviteCode;
import com.galsarex.bill.BillDialogV3;
import com.galsarex.bill.Bill_Page1;
import com.galsarex.bill.Bill_Page1_v3;
import com.galsarex.bill.Bill_SEAV2;
import com.galsarex.config.AppConfig;
import com.galsarex.config.UserConfig;
import com.galsarex.db.iPartDB;
import com.galsarex.gift.GiftBox;
import com.galsarex.gift.Gift_Activity;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.moudle.ScreenAdmin;
import com.galsarex.moudle.ScreenEvent;
import com.galsarex.obj_class.Profile;
import com.galsarex.obj_gson.IPartUserInfo;
import com.galsarex.obj_gson.ProfileInfoV2;
import com.galsarex.part.MainActivity;
import com.galsarex.record.Error_log;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import galsarex.com.eddate.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

public class CommonFunction {
	/**
	 * Set only by relogin and read by the what 1 branch of the handler; while it is null a relogin
	 * reply is still parsed into UserConfig but not saved.
	 */
	private static Context _context;
	/**
	 * Bound to the main looper, so every message below is handled on the UI thread, which the
	 * toast in case 322 needs.
	 */
	static Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(final android.os.Message msg) {
			switch (msg.what) {
			case 1://relogin
				try {
					IPartUserInfo uinfo;
					// The reply text comes from the "result" key of the message bundle; a missing
					// key or bad JSON ends in the catch, which passes both the exception and the
					// message to Error_log.
					uinfo = new Gson().fromJson(msg.getData().getString("result"), new TypeToken<IPartUserInfo>() {
					}.getType());
					// Only a reply with s == 1 replaces the user data; any other value leaves the
					// current UserConfig untouched.
					if (uinfo.s == 1) {
						UserConfig.getInstance().ParseUserinfo(uinfo);
						if (_context != null)
							UserConfig.getInstance().Save(_context);
					}
				} catch (Exception ex) {
					Error_log.ipart_ErrProcess(ex, msg);
				}
				break;
			case 100:
				// Clears bit 1 of ic whatever the reply says, so CheckSelfData stops asking for
				// the birth date; for example ic 3 becomes 2.
				UserConfig.getInstance().ic &= ~1;
				break;
			case 322:
				try {
					JSONObject json = new JSONObject( msg.getData().getString("result") );
					// Any s other than 1 shows a toast, but only while a MainActivity exists; JSON
					// errors are just printed.
					int s=json.getInt("s");
					if( s != 1 && MainActivity.getMain()!=null) {
						RareFunction.ToastMsg(MainActivity.getMain(), "friend is full");
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;
			}
		}
	};
	public static void setCopyEvent(final TextView tv){	// copy the text view's string on long click
		if( tv != null ){	
			// Returning true consumes the long click, so no other long-click handling runs; the
			// toast appears only when CopyToClipBoard reports success.
			tv.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						try {			
							if(RareFunction.CopyToClipBoard(((TextView) v))){
								RareFunction.ToastMsg(tv.getContext(), tv.getContext().getString(R.string.ezdating_string00000302));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						return true;
					}
				});
		}
	}
	public static void CleanCache(Activity act) {
		// Opens its own database helper, drops the interest data and closes it again, so it does
		// not depend on a connection the caller holds.
		iPartDB db = new iPartDB(act);
		db.DropInterestData();
		db.close();
	}
	/**
	 * Both overloads open BillDialogV3 with request code 117, the code every screen here uses, so
	 * onActivityResult in the caller cannot tell them apart by code alone.
	 */
	public static void OpenRelationCheck(Activity act,String server_json,String from) {
		Intent intent = new Intent(act, BillDialogV3.class);
		intent.putExtra("SERVER_JSON",server_json);
		intent.putExtra("from",from);  // trace code
		act.startActivityForResult(intent, 117);
	}
	/**
	 * The JSON is written into the caller's bundle, which is therefore changed and must not be
	 * null, and then all of its entries are copied into the intent.
	 */
	public static void OpenRelationCheck(Activity act,String server_json, Bundle ubd,String from) {
		Intent intent = new Intent(act, BillDialogV3.class);
		ubd.putString("SERVER_JSON",server_json);
		intent.putExtra("from",from);  // trace code
		intent.putExtras(ubd);
		act.startActivityForResult(intent, 117);
	}
	/**
	 * Same as passing code 0, which takes the non -9 branch of the message choice.
	 */
	public static void ValueAdd(final Activity self) {
		ValueAdd(self, 0);
	}
	public static void ValueAdd(final Activity self, int code) {
		
		// Females in pay zone 2 or 3 get no dialog and go straight to Action2013_inviteCode.
		if (UserConfig.getInstance().isFemale()) {
			if (UserConfig.getInstance().PayCountryZone ==  2 || UserConfig.getInstance().PayCountryZone == 3) {
				Intent intent=new Intent(self,Action2013_inviteCode.class);
				self.startActivityForResult(intent, 117);
				return;
			}
		} 
		
		final DialogBuilder talk = new DialogBuilder(self, 0);

		// Code -9 picks a second set of messages; in both sets zones 2 and 3 share one text and
		// every other zone gets another.
		if (code == -9) {
			switch (UserConfig.getInstance().PayCountryZone) {
			case 2:
				talk.setMessage("galsarex_error00001821");
				break;
			case 3:
				talk.setMessage("galsarex_error00001821");
				break;
			default:
				talk.setMessage("galsarex_error00001820");
				break;

			}

		} else {
			switch (UserConfig.getInstance().PayCountryZone) {
			case 2:
				talk.setMessage("ezdating_string00000126");
				break;
			case 3:
				talk.setMessage("ezdating_string00000126");
				break;
			default:
				talk.setMessage("galsarex_error00001822");
				break;

			}

		}
		// Zone and gender are read again when the button is pressed, not when the dialog was
		// built, so the target screen follows the config at click time.
		talk.setYesClick(self.getString(R.string.ezdating_string00000148), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					talk.dismiss();
					switch (UserConfig.getInstance().PayCountryZone) {
						case 2:
							if (UserConfig.getInstance().isFemale()) {
								self.startActivityForResult(new Intent(self, Action2013_inviteCode.class), 117);
							} else {
								self.startActivityForResult(new Intent(self, Bill_Page1_v3.class), 117);
							}
							break;
						case 3:
							if (UserConfig.getInstance().isFemale()) {
								self.startActivityForResult(new Intent(self, Action2013_inviteCode.class), 117);
							} else {
								self.startActivityForResult(new Intent(self, Bill_Page1_v3.class), 117);
							}
							break;
						default:
							self.startActivityForResult(new Intent(self, Bill_Page1_v3.class), 117);
							break;
					}
				}
			}).setNoClick(self.getString(R.string.ezdating_string00000005), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					talk.dismiss();
				}
			}).show();
	}

	public static void ValueAddDialog(final Activity self) {
		ValueAddDialog(self, null, false);
	}
	public static void ValueAddDialog(final Activity self, String json) {
		ValueAddDialog(self, json, false);
	}
	public static void ValueAddDialog(final Activity act, boolean direct){
		ValueAddDialog(act, null, direct);
	}
	public static void ValueAddDialog(final Activity act, String json,boolean direct) {
		// A build that is not CN but is SEA always opens Bill_SEAV2 directly and ignores both json
		// and direct.
		if (!AppConfig.isCN && AppConfig.isSea) {
			act.startActivityForResult(new Intent(act, Bill_SEAV2.class), 117);
			return;
		}

		// With direct set no dialog is shown; zones 2 and 3 open Bill_SEAV2, and other zones open
		// Bill_Page1 with the slide animation applied right after the start call, which is when
		// overridePendingTransition has to run.
		if( direct ){
			if( UserConfig.getInstance().PayCountryZone == 2 || UserConfig.getInstance().PayCountryZone == 3 ){
				act.startActivityForResult(new Intent( act, Bill_SEAV2.class ), 117);
			}else{
				act.startActivityForResult(new Intent( act, Bill_Page1.class ), 117);	
				act.overridePendingTransition(R.anim.slid_left, R.anim.slid_out_left);
			}
		}else{
			// A null or empty message is replaced by a string resource, so the dialog never shows
			// blank text.
			if (json == null || "".equals(json))
				json = act.getString(R.string.ezdating_string00000126);
			new AlertDialog.Builder(act).setMessage(json).setPositiveButton(R.string.ezdating_string00000148, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if( UserConfig.getInstance().PayCountryZone == 2 || UserConfig.getInstance().PayCountryZone == 3 ){
							act.startActivityForResult(new Intent( act, Bill_SEAV2.class ), 117);
						}else{
							act.startActivityForResult(new Intent( act, Bill_Page1.class ), 117);	
							act.overridePendingTransition(R.anim.slid_left, R.anim.slid_out_left);		
						}				
					}
			}).setNegativeButton(R.string.ezdating_string00000005, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
			}).show();
		}
	}

	
	public static boolean Like(Activity act, iPartDB db, int uno, boolean HttpPost) {
		return Like(act, db, String.valueOf(uno), HttpPost, null);
	}
	public static boolean Like(Activity act, iPartDB db, int uno, boolean HttpPost, Handler inHandler) {
		return Like(act, db, String.valueOf(uno), HttpPost, inHandler);
	}

	/**
	 * When isDipDucket is set only a toast is shown and neither the server nor the table changes,
	 * yet the method still returns true; false comes only from an exception.
	 */
	public static boolean Like(Activity act, iPartDB db, String uno, boolean HttpPost,Handler inHandler) {
		try {
			if (UserConfig.getInstance().isDipDucket) {
				RareFunction.ToastMsg(act, "galsarex_error00001281");
			} else {
				if (HttpPost) {
					// The request is sent only when HttpPost is true, and its reply goes to
					// inHandler with what 9744; inHandler may be null, as the shorter overload
					// passes.
					new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/gt/interest/index.php?", inHandler, 9744).set_paraData(
							"type", "interestYes").set_paraData("target_no", uno).setPost().start();
				}
				// ORs bit 2 into state without touching other bits, for example 4 becomes 6, and
				// stamps local_update_ts; doubling single quotes keeps a uno such as a'b inside
				// the quoted literal.
				db.execSQL("UPDATE `interestList` SET `state` = `state`|2 , `local_update_ts`=" + System.currentTimeMillis()
						+ " WHERE `uno` = '" + String.valueOf(uno).replace("'", "''") + "';");
			}

			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	public static boolean NoLike(Activity act, iPartDB db, int uno, boolean HttpPost) {
		return NoLike(act, db, String.valueOf(uno), HttpPost);
	}
	/**
	 * Works like Like but sends interestNo with no reply handler and sets bit 4, so a row passed
	 * to both ends with state 6 or more.
	 */
	public static boolean NoLike(Activity act, iPartDB db, String uno, boolean HttpPost) {
		try {
			if (UserConfig.getInstance().isDipDucket) {
				RareFunction.ToastMsg(act, "galsarex_error00001281");
			} else {
				if (HttpPost) {
					new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/gt/interest/index.php?", null, 1).set_paraData(
							"type", "interestNo").set_paraData("target_no", uno).setPost().start();
				}
				db.execSQL(
						"UPDATE `interestList` SET `state` = `state`|4 , `local_update_ts`=" + System.currentTimeMillis() + " WHERE `uno` = '" + String.valueOf(uno).replace("'", "''") + "';"); // STATE_NOLIKE
			}
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * The chosen list item is sent as t = which + 1, so the first reason is reported as 1; p, d
	 * and mid are added only when they are not null.
	 */
	public static void takeReport(final Context context, final String user_no, final String from, final String desc, final String mid) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.ezdating_string00000021));
		builder.setItems(context.getResources().getStringArray(R.array.interest_report), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					HttpLoader hLoader = new HttpLoader(
							AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/user/app_report_user.php?", null, 1)
					.set_paraData("u", user_no).set_paraData("t", String.valueOf(which + 1));
					
										
					if( from != null)
						hLoader.set_paraData("p", from);
					
					if( desc != null)
						hLoader.set_paraData("d", desc);
					
					if( mid != null)
						hLoader.set_paraData("mid", mid);
					
					hLoader.setGet().start();
					
					// The thank-you toast is shown as soon as the request starts, before any
					// reply, because the loader is given no handler.
					RareFunction.ToastMsg(context, context.getString(R.string.ezdating_string00000202));
					dialog.dismiss();
				}
			});
		builder.show();
	}

	public static void addFriend(String fno) {
		// Two independent requests start together with no ordering between them: the friend post,
		// whose type appears both in the URL and as a parameter, and a cache clear on the IM API
		// whose reply reaches the shared handler as what 322.
		HttpLoader hLoader = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/gt/friends/index.php?type=white",null,2);
		hLoader.set_paraData("type", "white");
		hLoader.set_paraData("fno", fno);
		hLoader.setPost().start();
		
		//remove the cache .
		HttpLoader clear = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN_IMAPI, handler, 322)
		.set_paraData("CCUID", UserConfig.getInstance().CCUID)
		.set_paraData("lang", UserConfig.getInstance().mobile_charset)
		.set_paraData("type", "ClearCache")
		.set_paraData("fid", fno).setPost();
		clear.start();
	}

	/**
	 * The friend request has no handler; only the cache-clear reply reaches the caller's handler,
	 * with what 2.
	 */
	public static void addBadFriend(String fno, Handler handler) {
		HttpLoader hLoader = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/gt/friends/index.php?type=black", null, 3);
		hLoader.set_paraData("type", "black");
		hLoader.set_paraData("fno", fno);
		hLoader.setPost().start();
		//remove the cache .
		HttpLoader clear = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN_IMAPI, handler, 2)
		.set_paraData("CCUID", UserConfig.getInstance().CCUID)
		.set_paraData("lang", UserConfig.getInstance().mobile_charset)
		.set_paraData("type", "ClearCache")
		.set_paraData("fid", fno).setPost();
		clear.start();
	}
	/**
	 * Same two requests as the overload above, but the cache-clear reply is dropped because no
	 * handler is given.
	 */
	public static void addBadFriend(String fno) {
		HttpLoader hLoader = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/gt/friends/index.php?type=black", null, 3);
		hLoader.set_paraData("type", "black");
		hLoader.set_paraData("fno", fno);
		hLoader.setPost().start();
		//remove the cache .
		HttpLoader clear = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN_IMAPI, null, 2)
		.set_paraData("CCUID", UserConfig.getInstance().CCUID)
		.set_paraData("lang", UserConfig.getInstance().mobile_charset)
		.set_paraData("type", "ClearCache")
		.set_paraData("fid", fno).setPost();
		clear.start();
	}

	/**
	 * Removes the entry with a DELETE request of type white; the cache-clear reply reaches the
	 * caller's handler with what 3. delBlockFriend below differs only in type black.
	 */
	public static void delFriend(String fno, Handler handler) {
		HttpLoader hLoader = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/gt/friends/index.php?", null, 4);
		hLoader.set_paraData("type", "white");
		hLoader.set_paraData("fno", fno);
		hLoader.setDelete().start();
		//remove the cache .
		HttpLoader clear = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN_IMAPI, handler, 3)
		.set_paraData("CCUID", UserConfig.getInstance().CCUID)
		.set_paraData("lang", UserConfig.getInstance().mobile_charset)
		.set_paraData("type", "ClearCache")
		.set_paraData("fid", fno).setPost();
		clear.start();
	}

	public static void delBlockFriend(String fno, Handler handler) {
		HttpLoader hLoader = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/gt/friends/index.php?", null, 4);
		hLoader.set_paraData("type", "black");
		hLoader.set_paraData("fno", fno);
		hLoader.setDelete().start();
		//remove the cache .
		HttpLoader clear = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN_IMAPI, handler, 3)
		.set_paraData("CCUID", UserConfig.getInstance().CCUID)
		.set_paraData("lang", UserConfig.getInstance().mobile_charset)
		.set_paraData("type", "ClearCache")
		.set_paraData("fid", fno).setPost();
		clear.start();
	}
	/**
	 * Same DELETE as above, but the cache-clear reply is dropped because the handler is null.
	 */
	public static void delFriend(String fno) {
		HttpLoader hLoader = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/gt/friends/index.php?", null, 4);
		hLoader.set_paraData("type", "white");
		hLoader.set_paraData("fno", fno);
		hLoader.setDelete().start();
		//remove the cache .
		HttpLoader clear = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN_IMAPI, null, 2)
		.set_paraData("CCUID", UserConfig.getInstance().CCUID)
		.set_paraData("lang", UserConfig.getInstance().mobile_charset)
		.set_paraData("type", "ClearCache")
		.set_paraData("fid", fno).setPost();
		clear.start();
	}

	/**
	 * A GET with stared 1 marks the favourite, and delFav sends stared 0; neither one reads a
	 * reply.
	 */
	public static void addFav(String fno) {
		HttpLoader hLoader = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/gt/msg/index.php?", null, 5);
		hLoader.set_paraData("stared", "1");
		hLoader.set_paraData("fno", fno);
		hLoader.setGet().start();
	}

	public static void delFav(String fno) {
		HttpLoader hLoader = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/gt/msg/index.php?", null, 6);
		hLoader.set_paraData("stared", "0");
		hLoader.set_paraData("fno", fno);
		hLoader.setGet().start();
	}
	
	
	  public static void SendGift(final Activity self, final String Tno, final String
	  nickname, final boolean isFemale){
	    
	  	// Only pay zone 1 shows the three-item chooser; every other zone opens GiftBox directly.
	  	// Gift_Activity receives the target under the key "tno", while GiftBox receives it under
	  	// "uno".
	  	if(UserConfig.getInstance().PayCountryZone == 1){
			CharSequence[] strArray = new  CharSequence[3];
			strArray[0]            = "galsarex_error00000011"; // Gift_Activity
			strArray[1]            = "galsarex_error00000010"; 
			strArray[2]            = self.getString(R.string.ezdating_string00000005);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(self);
			builder.setTitle("galsarex_error00000028");
			builder.setItems(strArray, new  DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog,int which){
						switch(which){
							case 0:
							try {
								Intent intent = new Intent(self,  Gift_Activity.class);
								intent.putExtra("tno",Tno);
								intent.putExtra("nickname",nickname);
								intent.putExtra("isFemale",isFemale );
								self.startActivityForResult(intent ,117);
							} catch (Exception e)       {  
								e.printStackTrace();
							}
							break;
						case 1:         
							try {   
								Intent it = new Intent(self,GiftBox.class);          
								it.putExtra("uno", Tno);
								it.putExtra("isFemale", isFemale);
								self.startActivityForResult(it, 117);
							} catch (Exception e){
								e.printStackTrace();      
							}             
							break;
						case 2:
							dialog.dismiss();
							break;
							
						default:
							break;
						}   
					}
				}); builder.show(); 
		}else{
			Intent it = new Intent(self,GiftBox.class);          
			it.putExtra("uno", Tno);
			it.putExtra("isFemale", isFemale );
			self.startActivityForResult(it, 117);
		}
	}
	
	/**
	 * Returns false when it has shown or queued a prompt and true otherwise. Bit 2 is checked only
	 * when code lacks bit 1, so code 3 never reaches the bit 2 prompt.
	 */
	public static boolean CheckSelfData(final Activity act,int code){
		final SharedPreferences settings = act.getSharedPreferences("ipart", 0);
		if( UserConfig.getInstance().ic > 0 ){
			if( ( code & 1 ) == 1 ){
				if( ( UserConfig.getInstance().ic & 1 ) == 1){
					long last_request = settings.getLong("ic1", 0);
						
					// The bit 1 prompt is shown at most once per 24 hours (86,400,000 ms),
					// measured from the "ic1" time in the "ipart" preferences; inside that window
					// the method returns true.
					if( (System.currentTimeMillis()-last_request) > (24 * 1000 * 60 * 60) ){
						// The dialog is wrapped in a ScreenEvent and queued through ScreenAdmin
						// instead of being shown here; it cannot be cancelled, so one of the two
						// buttons must record the time.
						final ScreenEvent eve = new ScreenEvent(act, new AlertDialog.Builder(act)
							.setMessage("galsarex_error00001579")
							.setPositiveButton("galsarex_error00001566", new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog,int which) {
									settings.edit().putLong("ic1", System.currentTimeMillis()).commit();
									dialog.dismiss();
								}
							}).setNegativeButton("galsarex_error00001578", new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int which) {
									settings.edit().putLong("ic1", System.currentTimeMillis()).commit();
									
									// Sends a birth date exactly eighteen years before today in
									// yyyyMMdd form, and the reply reaches the handler as what
									// 100, which clears ic bit 1.
									Calendar cal = Calendar.getInstance();
									cal.add(Calendar.YEAR, -18 );
									HttpLoader hLoader = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/gt/me/index.php?", handler, 100, -100);
									hLoader.set_paraData("birth", new SimpleDateFormat("yyyyMMdd").format(cal.getTime()) );
									hLoader.setPost().start();
									dialog.dismiss();
								}
							}).setCancelable(false));
						ScreenAdmin.addEvent(eve);
						return false;
					}
				}
			}else if( ( code & 2 ) == 2 ){
				// The bit 2 dialog is shown at once on every call, with no time limit and no
				// queue.
				if( ( UserConfig.getInstance().ic & 2 ) == 2){
					new AlertDialog.Builder(act).setMessage("galsarex_error00001580").setPositiveButton(R.string.ezdating_string00000148, new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog,int which) {	
								dialog.dismiss();
							}
					}).show();
					return false;
				}
			}
		}
		return true; 
	}
	 
	
	
	/**
	 * The context is stored before login starts so that the what 1 reply can save the result;
	 * login runs only when a user name is stored and the password is neither null nor empty.
	 */
	public static void relogin(Context context) {
		_context = context;
		try {
			SharedPreferences settings = context.getSharedPreferences("ipart", 0);
			String user = settings.getString("user", null);
			String pwd = settings.getString("password", null);
			if (user != null && pwd != null && !"".equals(pwd))
				UserConfig.getInstance().CallLogin(context, handler, user, pwd, 1, -1);
		} catch (Exception ex) {
			Error_log.ipart_ErrProcess(ex);
		}
	}

	public static void addSystemNotice(Context activity, String newTitle, String content) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(activity.getApplicationContext());
		Bitmap bitmap = ((BitmapDrawable) activity.getResources().getDrawable(R.drawable.icon72x72)).getBitmap();
		// The request code is the current time in seconds, so notices posted in different seconds
		// get separate one-shot PendingIntents that open MainActivity.
		builder.setContentIntent(PendingIntent.getActivity(activity, (int) (System.currentTimeMillis() / 1000),
				new Intent(activity, MainActivity.class), PendingIntent.FLAG_ONE_SHOT));
		builder.setTicker(content);
		builder.setContentTitle(newTitle);
		builder.setContentText(content);
		builder.setLargeIcon(bitmap);
		builder.setWhen(System.currentTimeMillis() + 100);
		builder.setAutoCancel(true);
		builder.setOnlyAlertOnce(true);

		builder.setSmallIcon(R.drawable.ipart_24x24_black);
		NotificationManager nm = (NotificationManager) activity.getSystemService(activity.NOTIFICATION_SERVICE);
		Notification noti = builder.getNotification();
		// With showType 1 only lights are set and the method returns true, so the notice is posted
		// under the fixed id R.drawable.icon72x72, replacing the one before it.
		if (setNotificationState(activity, noti, 1)){
			nm.notify(R.drawable.icon72x72, noti);
		}
	}
	
	/**
	 * Bit 1 must be set for anything to happen: bit 2 then adds the default sound and bit 4
	 * vibrates the device at once, with no repeat. For example 7 gives lights, sound and vibration
	 * and returns true, while 6 changes nothing and returns false.
	 */
	public static boolean setNotificationState(Context context, Notification noti, int showType) {
		boolean show = false;
		if ((showType & 1) > 0) {
			noti.ledARGB = Color.RED;
			noti.ledOnMS = 1000;
			noti.ledOffMS = 300;
			noti.flags = 0;
			// flags is replaced rather than combined, so only lights and auto-cancel survive from
			// any flags the builder set.
			noti.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
			show = true;
			if ((showType & 2) > 0) {
				noti.defaults |= Notification.DEFAULT_SOUND;
			}
			if ((showType & 4) > 0) {
				Vibrator vib = (Vibrator) context.getSystemService(context.VIBRATOR_SERVICE);
				long period[] = { 100, 500, 100, 500 };
				vib.vibrate(period, -1);
			}
		}
		return show;
	}
	// caches a profile: ProfileInfoV2 -> Profile
	public static Profile parseProfile(Context context, ProfileInfoV2 info) { 
		// Any exception while reading info.no, such as a non-numeric value, returns null before
		// the database is opened.
		Profile profile = null;
		try {
			profile = new Profile(Integer.parseInt(info.no));
		} catch (Exception e) {
			return null;
		}
		iPartDB db = new iPartDB(context);
		profile.nickname = info.nickname;
		profile.age = info.age;
		profile.vip = info.vip;
		profile.job = info.job_c;
		// City and zone are joined with no separator.
		profile.address = info.city_c + info.zone_c;
		profile.gender = info.gender;
		
		// dating
		if (!"".equals(info.want_to_date_type)) {
			profile.date_type = Integer.parseInt(info.want_to_date_type);
		}
		if (!"".equals(info.want_to_date_time)) {
			profile.date_time = Integer.parseInt(info.want_to_date_time);
		}
		if (!"".equals(info.want_to_date_pay)) {
			profile.date_pay = Integer.parseInt(info.want_to_date_pay);
		}
		profile.dateid = info.want_to_date_id;
		profile.dateText = info.want_to_date_msg;

		// moodpost
		profile.mutterMsg = info.moodpost_msg;
		profile.mutterPhoto = info.moodpost_photo;

		profile.distance = info.distance;
		profile.is_friend = info.is_friend;
		
		profile.brief = info.brief;
		profile.relationshipdetail = info.relationshipdetail;
		profile.birth = info.birth;
		profile.country = Integer.parseInt(info.country);
		profile.isOnline = info.is_online == 1;
		
		profile.height = info.height;
		profile.weight = info.weight;
		profile.iheight = info.iheight;
		profile.iweight = info.iweight;
		profile.blood = info.blood;
		profile.race = info.race_c;
		profile.astro = info.astro;
		// The first entry of info.photo is used when there is one; otherwise img is left unset.
		if (info.photo != null && info.photo.length > 0)
			profile.img = info.photo[0];
		profile.stared = info.msg_stared;

		// interested is taken from info only when the Profile holds null or "0", so a value
		// already held by the new Profile wins.
		if (profile.interested == null || "0".equals(profile.interested)) {
			profile.interested = info.interested;
		}

		// Joins relationship_c with commas and drops the trailing one, so {"a","b"} gives "a,b"; a
		// null or empty array gives "".
		StringBuffer sb = new StringBuffer();
		if (info.relationship_c != null) {
			for (byte i = 0; i < info.relationship_c.length; i++) {
				sb.append(info.relationship_c[i]);
				sb.append(",");
			}
			if (sb.length() > 0) {
				sb.delete(sb.length() - 1, sb.length());
			}
		}
		profile.find = sb.toString();

		profile.user_last_login_date = info.user_last_login_date;
			
		
		// save album in Profile .
		if( info.album != null) {
			profile.albumCover = info.album.cover ;
			profile.albumPhotos = info.album.photos ;
		}
		
		// The profile row is saved before the photo rows are written, using the same open
		// database.
		profile.Save(db);

		// profile photos; the first one is the cover
		ContentValues cv = new ContentValues();
		// index runs one ahead of i, so photos get the ids photo1, photo2 and so on, and only the
		// first is marked as cover; each replace result goes to the debug log at level 4.
		int index = 1;
		if (info.photo != null) {
			for (byte i = 0; i < info.photo.length; i++, index++) {
				cv.put("uno", info.no);
				cv.put("img_id", "photo" + index);
				cv.put("img", info.photo[i]);
				cv.put("isCover", i == 0 ? 1 : 0);
				cv.put("local_update_ts", System.currentTimeMillis());
				RareFunction.debug("res:" + db.replace("userPhoto", cv), 4);
			}
		}
		// The database is closed before returning; the exceptions caught above return before it is
		// opened.
		db.close();
		return profile;
	}
	
	
}
