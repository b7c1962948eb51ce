/*
 * Shows the signed-in user's own profile and lets them edit it and upload photos. load() requests
 * the profile over HTTP, and the shared handler routes each response by its message code: profile
 * data to parseProfileInfo, upload results, the signature-permission check, loaded images and a
 * gift list. The upload path runs from action() to the camera or gallery, then through
 * onActivityResult to callEdit, then to an editor, and ends with a file POST whose success calls
 * load() again. Screens started with request code 117 also call load() again when they return one
 * of the reload result codes. html, m_info, chioceImage and m_progress are fields because clicks,
 * dialogs and later results all use them.
 */
package com.galsarex.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galsarex.config.AppConfig;
import com.galsarex.config.LogFile;
import com.galsarex.config.UserConfig;
import com.galsarex.function.CommonFunction;
import com.galsarex.function.RareFunction;
import com.galsarex.function.StringParser;
import com.galsarex.gd_tool.PhotoGDEdit;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.moudle.ImageBox;
import com.galsarex.moudle.IpartImageCenter;
import com.galsarex.obj_gson.ProfileInfoV2;
import com.galsarex.part.IpartFragment;
import com.galsarex.part.MainActivity;
import com.galsarex.photo.PhotoGrid;
import com.galsarex.photo.PhotoShow;
import com.galsarex.photo.uploadMyPhoto;
import com.galsarex.record.Error_log;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import galsarex.com.eddate.R;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyProfile extends IpartFragment {
	/**
	 * Upload progress dialog, created lazily in onActivityResult. Handler cases 1, 71 and default,
	 * and a failed background download, dismiss it and set it back to null, so the next upload
	 * creates a fresh one.
	 */
	private ProgressDialog m_progress = null; 
	private ProgressDialog m_progress2 = null; 
	/**
	 * Most recently parsed profile, assigned before the attachment check in parseProfileInfo. The
	 * album click listener reads it when tapped rather than when bound, so it sees the latest
	 * load.
	 */
	ProfileInfoV2 m_info;
	/**
	 * Root view inflated in onCreateView; every view lookup in this class goes through it.
	 */
	View html;
	/**
	 * Last Uri given to callEdit. The 1978 result falls back to it when the editor returns no
	 * data.
	 */
	Uri chioceImage ;
	/**
	 * Count of title taps in the current burst, starting at 1. From 1, three quick taps raise it
	 * to 4, and the fourth tap reveals the user number.
	 */
	int Debug = 1;
	/**
	 * True while a reset of the tap counter is scheduled, so each burst schedules only one delayed
	 * reset.
	 */
	boolean isDebugRun = false;
	/**
	 * Posted 5000 ms after the first tap of a burst; it restores the counter and allows the next
	 * burst to schedule again.
	 */
	Runnable DebugRunable = new Runnable() {

		@Override
		public void run() {
			Debug = 1;
			isDebugRun = false;
		}
	};
	/**
	 * Factory that returns the fragment under its IpartFragment base type.
	 */
	public static IpartFragment newInstance() {
		IpartFragment fragment = new MyProfile();
		return fragment;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		html = inflater.inflate(R.layout.profile_me,null);
		// The UNO text starts hidden; only the title tap sequence in parseProfileInfo makes it
		// visible.
		html.findViewById(R.id.div_morephoto).setVisibility(View.GONE);
		((TextView)html.findViewById(R.id.tv_uno)).setVisibility(View.GONE);
		html.findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				self.ClosedisplayFragment();		
			}
		});		
		// The iCoin row starts hidden outside pay zones 1 and 4. parseProfileInfo shows it again
		// whenever ipoint is positive, whatever the zone.
		if(UserConfig.getInstance().PayCountryZone!=1
				&& UserConfig.getInstance().PayCountryZone!=4){
			html.findViewById(R.id.div_icoinnum).setVisibility(View.GONE);
		}
		// The request is only started here; views are filled later, when the handler receives
		// message code 1.
		load();
		return html;
	}
	void load(){		
		// GET request whose fno parameter is the user's own number. The third argument, 1, is the
		// msg.what value that routes the reply to parseProfileInfo.
		new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN_MOBILEAPI + "/gt3/user?", handler, 1, -1).set_paraData("fno",UserConfig.getInstance().UNO).setGet().start();
		
	}
	@Override
	public void onStop() {
		super.onStop();
	}
	/**
	 * Deserializes the JSON in the message's "result" string into ProfileInfoV2, then binds every
	 * profile section and installs all click listeners. It runs again on every load(), so each
	 * listener is replaced and the photo strip is rebuilt.
	 */
	private void parseProfileInfo(Message msg){				
		Gson g = new Gson();		
		ProfileInfoV2 Iar = g.fromJson(msg.getData().getString("result"), 
				new TypeToken<ProfileInfoV2>(){}.getType());
		m_info = Iar;
		// View lookups and getString need the fragment to be attached; m_info is still kept when
		// it is detached.
		if(isAdded()==false)return;
		RareFunction.debug("AiOut", "m_info.vip = " + m_info.vip,2);
		RareFunction.debug("AiOut", "Iar.vip_day = " + Iar.vip_day,2);
		//處理會員專區
		boolean isVIPSafe = true;
		if(Iar.vip_day.length()>0){			
			//判斷是否有年限
			if("".equals(Iar.vip_day)==false){
				//還在會期內
				html.findViewById(R.id.tv_viplimit).setVisibility(View.VISIBLE);
				((TextView)html.findViewById(R.id.tv_viplimit)).setText(self.getString(R.string.ezdating_string00000196).replaceAll("##", Iar.vip_day));
			}else{
				html.findViewById(R.id.tv_viplimit).setVisibility(View.GONE);
				isVIPSafe = false;
			}
		}else{
			// With no VIP date, the whole VIP row is hidden instead of only its date text.
			html.findViewById(R.id.mylv2).setVisibility(View.GONE);
			isVIPSafe = false;
		}
		
		
		// The goldchat row appears only for a non-null, non-empty date, which is shown in
		// parentheses.
		if(Iar.goldchat_day!=null && "".equals(Iar.goldchat_day)==false){
			html.findViewById(R.id.mylv4).setVisibility(View.VISIBLE);
			((TextView)html.findViewById(R.id.textView4)).setText("galsarex_error00001113 galsarex_error00001291");
			((TextView)html.findViewById(R.id.textView5)).setText("(" + Iar.goldchat_day + ")");
		}else{
			html.findViewById(R.id.mylv4).setVisibility(View.GONE);			
			isVIPSafe = false;
		}
		
		// The goldeyes row follows the same rule as goldchat.
		if(Iar.goldeyes_day!=null && "".equals(Iar.goldeyes_day)==false){
			html.findViewById(R.id.mylv3).setVisibility(View.VISIBLE);
			((TextView)html.findViewById(R.id.textView2)).setText(getString(R.string.ezdating_string00000108) + " galsarex_error00001291");
			((TextView)html.findViewById(R.id.textView3)).setText("(" + Iar.goldeyes_day + ")");
		}else{
			html.findViewById(R.id.mylv3).setVisibility(View.GONE);			
			isVIPSafe = false;
		}
		
		// When all three memberships are present, they are merged into one line showing the
		// earliest expiry. The three separate rows are hidden, and the title gets the level-2
		// icon.
		if(isVIPSafe){
			//是全屬於VIP會員就直接將日期轉成一個日期			
			Calendar iCal = Calendar.getInstance();
			// Clearing the time fields makes the three millisecond values differ only by calendar
			// day, so Math.min picks the earliest day.
			iCal.set(Calendar.HOUR_OF_DAY, 0); //anything 0 - 23
			iCal.set(Calendar.MINUTE, 0);
			iCal.set(Calendar.SECOND, 0);
			iCal.set(Calendar.MILLISECOND, 0);
			try{

				// Each date string is split on '-' into year, month and day; a part that is
				// missing or not numeric throws and is caught below.
				String[] v_day = Iar.vip_day.split("-");			
				iCal.set(Calendar.YEAR, Integer.parseInt(v_day[0]));
				// Calendar months count from zero, so a month part of 5 is stored as MONTH 4.
				iCal.set(Calendar.MONTH, Integer.parseInt(v_day[1])-1);
				iCal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(v_day[2]));
				long day2 = iCal.getTimeInMillis();
				String[] v_day2 = Iar.goldchat_day.split("-");			
				iCal.set(Calendar.YEAR, Integer.parseInt(v_day2[0]));
				iCal.set(Calendar.MONTH, Integer.parseInt(v_day2[1])-1);
				iCal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(v_day2[2]));
				long day3 = iCal.getTimeInMillis();
				String[] v_day3 = Iar.goldeyes_day.split("-");			
				iCal.set(Calendar.YEAR, Integer.parseInt(v_day3[0]));
				iCal.set(Calendar.MONTH, Integer.parseInt(v_day3[1])-1);
				iCal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(v_day3[2]));
				long day4 = iCal.getTimeInMillis();
				
				// The earliest of the three days is chosen. The calendar is then moved to it so
				// the formatter prints that day as yyyy/MM/dd.
				long GotDay = Math.min(day2, day3);
				GotDay = Math.min(GotDay, day4);
				iCal.setTimeInMillis(GotDay);					
				html.findViewById(R.id.mylv2).setVisibility(View.GONE);					
				
				// Pay zones 2 and 3 get a different title string for the merged line.
				if(UserConfig.getInstance().PayCountryZone == 2
						|| UserConfig.getInstance().PayCountryZone == 3){
					((TextView)html.findViewById(R.id.tv_viplimit_title)).setText("galsarex_error00001831");					
				}else{
					((TextView)html.findViewById(R.id.tv_viplimit_title)).setText("galsarex_error00001413");
				}			
				((TextView)html.findViewById(R.id.tv_viplimit)).setText("("+new SimpleDateFormat("yyyy/MM/dd").format(iCal.getTime())+")");
				html.findViewById(R.id.mylv3).setVisibility(View.GONE);
				html.findViewById(R.id.mylv4).setVisibility(View.GONE);
			}catch(NumberFormatException e1){
				Error_log.ipart_ErrProcess(e1, msg);	
			}catch(Exception e){
				Error_log.ipart_ErrProcess(e, msg);
			}
			
			((TextView)html.findViewById(R.id.tv_window_title)).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.title_icon_vip_2), null, null, null);
		}
		else if("".equals(Iar.vip_day)==false){
			((TextView)html.findViewById(R.id.tv_window_title)).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.title_icon_vip_1), null, null, null);
		}else{
			((TextView)html.findViewById(R.id.tv_window_title)).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}
		
		
		((TextView)html.findViewById(R.id.tv_window_title)).setText(String.valueOf(Iar.nickname));
		((TextView)html.findViewById(R.id.cry_num)).setText(String.valueOf(Iar.crystal));
		// Tapping the crystal count opens its history through the host activity.
		html.findViewById(R.id.div_crynum).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {				
				self.CrystalHistoryClick();				
			}
		});
		// A positive ipoint shows the iCoin row and its history link. Otherwise both the row and
		// the divider between crystals and iCoin are hidden.
		if(Iar.ipoint>0){
			//顯示iCoin
			html.findViewById(R.id.div_icoinnum).setVisibility(View.VISIBLE);
			((TextView)html.findViewById(R.id.icoin_num)).setText(String.valueOf(Iar.ipoint));
			html.findViewById(R.id.div_icoinnum).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					self.iCoinHistoryClick();
					
				}
			});
		}else{
			//隱藏iCoin
			html.findViewById(R.id.div_icoinnum).setVisibility(View.GONE);
			html.findViewById(R.id.line_cryandicoin).setVisibility(View.GONE);;
		}
		((TextView)html.findViewById(R.id.tv_name)).setText(m_info.nickname);					
		((TextView)html.findViewById(R.id.tv_brief)).setText(m_info.brief);
		((TextView)html.findViewById(R.id.tv_sign)).setText(m_info.signature);
		
		// Final alias so the anonymous listeners below can capture the profile from this load.
		final ProfileInfoV2 info = Iar;
			
		if(isAdded()){
						
			((TextView)html.findViewById(R.id.tv_aboutme)).setText(StringParser.iPairStrFormat(" ## ・ ## ・ ##",""+ m_info.age,m_info.city_c,m_info.astro_c));
			
			// An album counts as present only when its cover is non-null and non-empty. In that
			// case the cover thumbnail loads asynchronously into the icon view.
			if(m_info.album!=null&&m_info.album.cover!=null&&!"".equals(m_info.album.cover)){
				//有相簿
				html.findViewById(R.id.iv_morephoto_icon).setVisibility(View.VISIBLE);
				IpartImageCenter.LoadBmp(handler,
						(ImageView) html.findViewById(R.id.iv_morephoto_icon),
						m_info.album.cover, 0, (byte)2, "MyProfile");
				((TextView)html.findViewById(R.id.tv_morephoto_text)).setText(StringParser.iPairStrFormat("galsarex_error00001766",m_info.album.photos));
			}else{
				//沒有相簿
				html.findViewById(R.id.iv_morephoto_icon).setVisibility(View.INVISIBLE);
				((TextView)html.findViewById(R.id.tv_morephoto_text)).setText("galsarex_error00001767");
			}
		
			// Removes every child after index 0 before re-adding, so a reload does not duplicate
			// photos. For example, a strip with 5 children is cut to 1.
			LinearLayout pho_s = (LinearLayout)html.findViewById(R.id.div_photo_scroll);
			while (pho_s.getChildCount()>1)
				pho_s.removeViewAt(pho_s.getChildCount() - 1);			
			for(byte i=0;i<info.photo.length;i++){
				// The first photo is also stored in UserConfig.img.
				if(i == 0) UserConfig.getInstance().img = info.photo[i];
				View view = LayoutInflater.from(self).inflate(R.layout.profile_photo_item, null );
				pho_s.addView(view);
				// Copy of the loop index captured by the click listener, so each thumbnail opens
				// PhotoShow at its own position.
				final int count = i;
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent photo = new Intent(self,PhotoShow.class);
						photo.putExtra("photos", info.photo);
						photo.putExtra("index",count);
						// Request code 117 makes onActivityResult reload the profile when the
						// viewer returns -54, 54 or 89.
						self.startActivityForResult(photo,117);
					}
				});
				RareFunction.debug( "Photo" + i + ":" + info.photo[i], 2);
				IpartImageCenter.LoadBmp(handler,
						(ImageView) view.findViewById(R.id.iv_photo),
						info.photo[i], "MyProfile");
				IpartImageCenter.Continue();
			}
			
			//最後一張空圖
			View view = LayoutInflater.from(self).inflate(R.layout.profile_photo_item, null );
			view.setVisibility(View.INVISIBLE);
			pho_s.addView(view);
		}
			/**
			 * 設定100真愛宣言
			 */
		if(m_info.pursuitlove!=null){
			View html_100love = html.findViewById(R.id.div_100love);
			// Status 1 swaps the section's mask image.
			if(m_info.pursuitlove_status == 1){
				ImageView iv_mask = (ImageView)html_100love.findViewById(R.id.iv_mask);
				iv_mask.setImageResource(R.drawable.event_1409_7);
			}
			((TextView)html_100love.findViewById(R.id.big_title)).setText(m_info.pursuitlove.title);
			html_100love.findViewById(R.id.value_icon1).setVisibility(Integer.parseInt(m_info.pursuitlove.m1)>0?View.VISIBLE:View.GONE);
			((TextView)html_100love.findViewById(R.id.value1)).setText(m_info.pursuitlove.m1_value);
			((TextView)html_100love.findViewById(R.id.value1)).setTextColor(Integer.parseInt(m_info.pursuitlove.m1)>0?getResources().getColor(R.color.font_gray_1):getResources().getColor(R.color.font_drakblue_1));
			html_100love.findViewById(R.id.value_icon2).setVisibility(Integer.parseInt(m_info.pursuitlove.m2)>0?View.VISIBLE:View.GONE);
			((TextView)html_100love.findViewById(R.id.value2)).setText(m_info.pursuitlove.m2_value);
			((TextView)html_100love.findViewById(R.id.value2)).setTextColor(Integer.parseInt(m_info.pursuitlove.m2)>0?getResources().getColor(R.color.font_gray_1):getResources().getColor(R.color.font_drakblue_1));
			html_100love.findViewById(R.id.value_icon3).setVisibility(Integer.parseInt(m_info.pursuitlove.m3)>0?View.VISIBLE:View.GONE);
			((TextView)html_100love.findViewById(R.id.value3)).setText(m_info.pursuitlove.m3_value);
			((TextView)html_100love.findViewById(R.id.value3)).setTextColor(Integer.parseInt(m_info.pursuitlove.m3)>0?getResources().getColor(R.color.font_gray_1):getResources().getColor(R.color.font_drakblue_1));
			html_100love.findViewById(R.id.value_icon4).setVisibility(Integer.parseInt(m_info.pursuitlove.m4)>0?View.VISIBLE:View.GONE);
			((TextView)html_100love.findViewById(R.id.value4)).setText(m_info.pursuitlove.m4_value);
			((TextView)html_100love.findViewById(R.id.value4)).setTextColor(Integer.parseInt(m_info.pursuitlove.m4)>0?getResources().getColor(R.color.font_gray_1):getResources().getColor(R.color.font_drakblue_1));
			html_100love.findViewById(R.id.value_icon5).setVisibility(Integer.parseInt(m_info.pursuitlove.m5)>0?View.VISIBLE:View.GONE);
			((TextView)html_100love.findViewById(R.id.value5)).setText(m_info.pursuitlove.m5_value);
			((TextView)html_100love.findViewById(R.id.value5)).setTextColor(Integer.parseInt(m_info.pursuitlove.m5)>0?getResources().getColor(R.color.font_gray_1):getResources().getColor(R.color.font_drakblue_1));
			((TextView)html_100love.findViewById(R.id.title_1)).setTextColor(Integer.parseInt(m_info.pursuitlove.m1)>0?getResources().getColor(R.color.font_gray_1):getResources().getColor(R.color.font_drakblue_1));
			((TextView)html_100love.findViewById(R.id.title_2)).setTextColor(Integer.parseInt(m_info.pursuitlove.m2)>0?getResources().getColor(R.color.font_gray_1):getResources().getColor(R.color.font_drakblue_1));
			((TextView)html_100love.findViewById(R.id.title_3)).setTextColor(Integer.parseInt(m_info.pursuitlove.m3)>0?getResources().getColor(R.color.font_gray_1):getResources().getColor(R.color.font_drakblue_1));
			((TextView)html_100love.findViewById(R.id.title_4)).setTextColor(Integer.parseInt(m_info.pursuitlove.m4)>0?getResources().getColor(R.color.font_gray_1):getResources().getColor(R.color.font_drakblue_1));
			((TextView)html_100love.findViewById(R.id.title_5)).setTextColor(Integer.parseInt(m_info.pursuitlove.m5)>0?getResources().getColor(R.color.font_gray_1):getResources().getColor(R.color.font_drakblue_1));
			html_100love.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Opened with request code 117, so returning with a reload code refreshes this
					// screen.
					self.startActivityForResult(new Intent(self, TrueLove100.class),117);					
				}
			});
			html_100love.setVisibility(View.VISIBLE);
			
		}else{
			html.findViewById(R.id.div_100love).setVisibility(View.GONE);
		}
		html.findViewById(R.id.upload_album).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Opens the camera-or-gallery chooser that starts the upload flow.
				action();
			}
		});
		html.findViewById(R.id.upload_photo).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Passes both photo arrays from this load to the upload screen; its result returns
				// through request code 117.
				Intent photo = new Intent(self,uploadMyPhoto.class);
				photo.putExtra("photos", info.photo);
				photo.putExtra("photoi", info.photo_i);
				self.startActivityForResult(photo,117);				
			}
		});
		
		html.findViewById(R.id.div_morephoto).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				//相簿大圖預覽
				if(m_info.album!=null&&m_info.album.cover!=null&&!"".equals(m_info.album.cover)){
					Intent photo = new Intent(self,PhotoGrid.class);
					photo.putExtra("tno", UserConfig.getInstance().UNO);
					self.startActivityForResult(photo,117);
				}
				
			}
		});
		
		
		html.findViewById(R.id.div_nick).setOnClickListener(new View.OnClickListener() {
			//暱稱
			@Override
			public void onClick(View v) {
				self.EditProfile("nickname",info);
			}
		});
		
		html.findViewById(R.id.div_sign).setOnClickListener(new View.OnClickListener() {
			//個性簽名
			@Override
			public void onClick(View v) {
				// Users who are neither VIP nor female get a server permission check (reply code
				// 12) instead of the signature editor.
				if(UserConfig.getInstance().vip!=1 && !UserConfig.getInstance().isFemale())
					checkRelation();
				else
					self.EditProfile("sign",info);
			}
		});
		
		html.findViewById(R.id.div_aboutme).setOnClickListener(new View.OnClickListener() {
			//關於我
			@Override
			public void onClick(View v) {
				self.EditProfile("other",info);
			}
		});
		html.findViewById(R.id.div_brief).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				self.EditProfile("brief",info);
			}
		});
		
		html.findViewById(R.id.rl_gift_click).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				self.MyGiftListClick();
			}
		});
		
		html.findViewById(R.id.tv_window_title).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The first three taps only count up and start the 5-second reset. A tap made when
				// the counter has reached 4 and the number is hidden shows div_number and fills
				// tv_uno with UNO. Once the number is visible, taps only count.
				if(Debug<4 || html.findViewById(R.id.div_number).getVisibility() == View.VISIBLE){
					Debug++;
					if(!isDebugRun){
						isDebugRun = true;
						handler.postDelayed(DebugRunable, 5000);
					}
				}else{
					html.findViewById(R.id.div_number).setVisibility(View.VISIBLE);
					((TextView)html.findViewById(R.id.tv_uno)).setText(String.valueOf(UserConfig.getInstance().UNO));
					((TextView)html.findViewById(R.id.tv_uno)).setVisibility(View.VISIBLE);
				}
			}
		});
		
		
	}
	/**
	 * POST with t=vipother; the reply arrives on handler code 12, which may open the relation
	 * dialog.
	 */
	void checkRelation(){
		new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/user/app_pay_ipoint_checkV2.php?", handler, 12)
		.set_paraData("t", "vipother")	
		.setPost().start();	
	}
	/**
	 * Routes results by request code. 117 reloads the profile. 1978 uploads the image returned by
	 * the external editor. 1979 uploads the in-app editor's output. 258 and 260 parse a camera
	 * result, and 259 and 261 send a picked image to the editor.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		RareFunction.debug( "My requestCode: "+requestCode+"  resultCode: "+resultCode, 2);
		LogFile.d("dev", "My Profile = requestCode: "+requestCode+"  resultCode: "+resultCode + " data = "+data);

		super.onActivityResult(requestCode, resultCode, data);
        
    
		if(requestCode == 117){
			// Only result codes -54, 54 and 89 trigger a reload; any other result from a 117
			// screen leaves the view unchanged.
			if(resultCode == -54 || resultCode == 54){
				load();
			}else if(resultCode == 89){
				load();
			}
		}else if(requestCode==1978 && (resultCode==Activity.RESULT_CANCELED || resultCode==Activity.RESULT_OK)){
			/* Force use Google+ 's program */								
			if(data != null){
				chioceImage = data.getData();
			}				
			final String returnUri = RareFunction.getRealPathFromURI(self, chioceImage);
			RareFunction.debug("returnUri: "+ returnUri, 2);
			if(m_progress == null) m_progress = new ProgressDialog(self);
			m_progress.setMessage(getResources().getString(R.string.ezdating_string00000259));
			m_progress.show();

			// A path containing "http" is treated as remote. It is downloaded on a worker thread
			// to a cache file and then posted. Any other path is posted directly.
			if(returnUri.indexOf("http")>-1){
				AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {						
					@Override
					protected Void doInBackground(Void... params) {
						byte[] bytes = RareFunction.getByteArrayFromUrl(returnUri);
						if(bytes!=null){
							// Uses the current time in milliseconds as the cache file name so that
							// successive downloads get separate names.
							String path = RareFunction.writeFile(bytes,AppConfig.CACHE_DIR, String.valueOf("PartI"+System.currentTimeMillis()));
							HttpLoader hl = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN_PHOTO + "/photo/upload.php?", handler, 71)
											.set_paraData("photo", new File(path))																		
											.set_paraData("title","Upload From App");																	
							hl.setFilePost().start();										
						}else{
							// doInBackground runs off the main thread, so the dialog is dismissed
							// through the handler's thread instead.
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (m_progress != null) {
										m_progress.dismiss();
										m_progress = null;
									}
								}
							});
						}
						return null;
					}
				};
				task.execute();
			}else{									
				HttpLoader hl = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN_PHOTO + "/photo/upload.php?", handler, 71)
						.set_paraData("photo", new File(returnUri))																		
						.set_paraData("title","Upload From App");
				hl.setFilePost().start();										
			}
		}else if(resultCode == Activity.RESULT_OK || resultCode == 1001){
			// PhotoGDEdit reports its saved bitmap with result 1001 and a "bmp" path extra. That
			// file is posted with reply code 71; with plain RESULT_OK nothing is uploaded here.
			if(requestCode == 1979){
				/* Use Photo Edit GD Program */
				RareFunction.debug(
						"returnUri: "
								+ RareFunction.getRealPathFromURI(self, data.getData()), 2);
				
				if (resultCode == 1001) {
					if (data.getExtras().containsKey("bmp")) {
						String path = data.getExtras().getString("bmp");
						RareFunction.debug("path: " + path, 2);
						HttpLoader hl = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN_PHOTO + "/photo/upload.php?", handler, 71)
								.set_paraData("photo", new File(path))																		
								.set_paraData("title","Upload From App");
						hl.setFilePost().start();
					}
					if (data.getExtras().containsKey("requestCode")) {
						data.getExtras().getInt("requestCode");
					}
				}
			}else{
				/* original */
				switch (requestCode) {
				case 258:// 照相結束
				case 260:

					try {
						//解決語系問題
						RareFunction.SetLang(self, AppConfig.Lang);
						if(data!=null){
							parseCamera(requestCode, data);
						}else{
							// 分析完畢，沒有東西
							RareFunction.debug("INTENT NULL", 3);
						}
						// Successful parsing breaks here; after an exception the catch falls
						// through to the break below, so 258 and 260 never run into 259.
						break;
					} catch (Exception e1) {
						e1.printStackTrace();
						Error_log.ipart_ErrProcess(e1);
						RareFunction.ToastMsg(self, "ERROR: "+e1.getMessage());
					}
					break;
				case 259:// 讀取相簿
				case 261:// 讀取特殊相簿
					//GD Photo
					callEdit(data.getData());
					break;
				}
			}
		}
	}
	@Override
	public void onResume(){
		super.onResume();
		// Records the screen name and disables the main menu while this screen is in front;
		// onPause re-enables it.
		ga.setNowScreenName("我的檔案");
		MainActivity.getMain().setMenuEnable(false);
	}
	@Override
	public void onPause(){
		super.onPause();
		MainActivity.getMain().setMenuEnable(true);
	}
	@SuppressWarnings("deprecation")
	void parseAlbum(int requestCode, Intent data) {
		try {
			String returnUri = RareFunction.getRealPathFromURI(self, data.getData());	
			
			
			if(data!=null&&data.getData()!=null){				
				RareFunction.debug(data.getData().getHost(), 3);
				// Media-documents Uris carry an id such as "image:42"; splitting on ':' yields
				// "42", which is used as the _id in the MediaStore images query.
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT && data.getData().toString().startsWith("content://com.android.providers.media.documents")==true){				
					if(Build.VERSION.SDK_INT>=19){
						String filePath = new String();
						if(DocumentsContract.isDocumentUri(self, data.getData())){
						     final String docId = DocumentsContract.getDocumentId(data.getData());
						     final String[] split = docId.split(":");

						         final String selection = "_id=?";
						         final String[] selectionArgs = new String[] {
						                 split[1]
						         };

						         String column = "_data";
						         String[] projection = {
						                 column
						         };
						         Cursor cursor = null;
						         try {
						             cursor = self.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
						             selection, selectionArgs, null);
						             int column_index = cursor.getColumnIndex(column);						             
						             // filePath is read from the first matching row; the cursor is
						             // closed in finally even if the query or read throws.
						             if (cursor.moveToFirst()) {
						                 filePath = cursor.getString(column_index);						                
						             }
						         } finally {
						             if(cursor!=null)
						            	 cursor.close();
						         }
						     
						}else {
								// A media-documents Uri that is not a document Uri is queried
								// directly for its DATA column.
								String filePathColumn[] = { MediaStore.Images.Media.DATA };		
							    // Get the cursor
							    Cursor cursor = self.getContentResolver().query(data.getData(),
							            filePathColumn, null, null, null);
							    // Move to first row
							    int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

							    cursor.moveToFirst();
							    filePath = cursor.getString(columnIndex);							  
							    cursor.close();
						}
						callEdit(Uri.parse(filePath));
					}
				}
				else if("com.google.android.gallery3d.provider".equals(data.getData().getHost())||"com.android.gallery3d".equals(data.getData().getHost())){
					callEdit(data.getData());
				}else if("com.android.gallery3d.provider".equals(data.getData().getHost())){
					callEdit(data.getData());
				}else
				if(returnUri!=null){
					// Remote paths are downloaded on a worker thread; the editor is opened only
					// when both the download and the cache write succeed, and the progress dialog
					// is then dismissed.
					if(returnUri.indexOf("http")>-1){
						//是網址...				
						AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
							@Override
							protected Void doInBackground(Void... params) {
								byte[] bytes = RareFunction.getByteArrayFromUrl(returnUri);
								if(bytes!=null){
									String path = RareFunction.writeFile(bytes,AppConfig.CACHE_DIR, String.valueOf("PartI"+System.currentTimeMillis()));
									RareFunction.debug("newpath: "+path, 3);
									if(path!=null){
										callEdit(data.getData());
									}
								}
								if(m_progress!=null)m_progress.dismiss();
								return null;
							}
						};
						task.execute();
					}else{
						callEdit(data.getData());
					}
				}else{
					callEdit(data.getData());
				}
				
			}else{
				// A missing Uri is reported with notice code 4444 instead of opening the editor.
				Error_log.send_NoticeReport(4444, "3hk", "URI NULL");
			}
		} catch (Exception e) {
			Error_log.ipart_ErrProcess(e);
			RareFunction.ToastMsg(self, "ERROR: "+e.getMessage());
		}

	}

	/**
	 * If the camera returned a Uri, it is edited directly. Otherwise the thumbnail, resized, is
	 * written to a new MediaStore row and its Uri is handed to the editor.
	 */
	void parseCamera(int requestCode, Intent localIntent) {
		
		if(localIntent.getData()!=null){
			callEdit(localIntent.getData());
		}else{
		// Used when the camera returned no Uri: the "data" thumbnail bitmap from the extras is
		// passed through RareFunction.reSize with 1024.
		Bitmap photo = RareFunction.reSize((Bitmap) localIntent.getExtras().get("data"), 1024);

		ContentValues localContentValues = new ContentValues();
		localContentValues.put("title", "title");
		localContentValues.put("bucket_id", "ipart");
		localContentValues.put("description", "ipart photo");
		localContentValues.put("mime_type", "image/jpeg");

		ContentResolver localContentResolver = self.getContentResolver();
		// Inserts a new external image row with the metadata above and writes the bitmap to it as
		// JPEG at quality 90; the row's Uri then goes to the editor.
		Uri photoUri = localContentResolver.insert(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, localContentValues);
		try {
			OutputStream outstream = localContentResolver.openOutputStream(photoUri);
			photo.compress(Bitmap.CompressFormat.JPEG, 90, outstream);
			outstream.close();
		} catch (IOException e) {
		}
		callEdit(photoUri);		
		}
		
	}

	/**
	 * Shows a dialog with the upload_picture_choice items: item 0 opens the camera (request 258),
	 * item 1 the gallery picker (request 259), and other indexes only close the dialog.
	 */
	void action() {
		// 設置放置選項的Builder
		AlertDialog.Builder alert = new AlertDialog.Builder(self);
		// 設定Title
		alert.setTitle(R.string.ezdating_string00000027);
		// 初始化並設定Message訊息
		TextView tv = new TextView(self);
		tv.setText(R.string.ezdating_string00000104);
		tv.setPadding(10, 10, 5, 10);
		alert.setView(tv);

		// 設定放置的選項
		alert.setItems(R.array.upload_picture_choice,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						// 依選項做分別的動作
						switch (which) {							
						case 0:// camera
							openCamera(258);
							break;
						case 1:// photo
							takePicture(259);
							break;
						}
						// 關閉dialog
						dialog.dismiss(); /* 會關閉此dialog */
					}
				});

		// 顯示dialog
		alert.show();
	}

	/**
	 * Inserts an empty MediaStore image row and passes that row's path as the capture output
	 * extra; the result comes back as request 258.
	 */
	private void openCamera(int index) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		ContentValues contentvalues = new ContentValues();
		
		Uri uri = self.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentvalues);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri.getPath());
		startActivityForResult(intent, index);
	}

	/**
	 * Picks an image from external storage; the result comes back as request 259 and goes straight
	 * to callEdit.
	 */
	private void takePicture(int index) {
		Intent intent = new Intent(Intent.ACTION_PICK,
				null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(intent, index);
	}
	/**
	 * Records the Uri in chioceImage for the 1978 fallback. If the Google+ package is installed,
	 * it opens that app's edit activity with read permission (request 1978). Otherwise it opens
	 * PhotoGDEdit with the resolved file path (request 1979). Launch errors are logged.
	 */
	void callEdit(Uri uri){
		chioceImage = uri;
		Intent intent=new Intent(Intent.ACTION_EDIT);
		try{

			if(RareFunction.CheckPackageExist(self, "com.google.android.apps.plus")){
				//有安裝Google+
				intent.setDataAndType(uri, "image/*");
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.setPackage("com.google.android.apps.plus");
				self.startActivityForResult(intent, 1978);
			}else{
				//沒有安裝 Google+
				Intent GD = new Intent(self, PhotoGDEdit.class);
				GD.putExtra("requestCode", 1979);
				GD.putExtra("BmpPath", RareFunction.getRealPathFromURI(self, uri));
				startActivityForResult(GD, 1979);
			}
			
		}catch(Exception e){
			
			Error_log.ipart_ErrProcess(e);
		}
	}
	/**
	 * Receives every HTTP reply and image load for this screen. The no-argument Handler binds to
	 * the Looper of the thread that constructs the fragment.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			RareFunction.debug( "AiOut", "myprofile handler("+ msg.what +") = " + msg.getData(),2);
			msg.getData();
			switch (msg.what) {
			case 12: 
				try{
					// Unless the reply's "s" equals -1, the full result and the message's "pos" go
					// to the relation-check dialog; parse errors are logged with the raw result.
					if(Integer.parseInt(new JSONObject(msg.getData().getString("result")).getString("s"))!=-1){
						Bundle b = new Bundle();
						b.putInt("pos", msg.getData().getInt("pos"));
						CommonFunction.OpenRelationCheck(self, msg.getData().getString("result"), b, "個性簽名");
					}
				}catch(Exception e){
					Error_log.ipart_ErrProcess(e, msg.getData().getString("result"));
				}				
				break;
			// A profile reply first closes any upload dialog, then rebinds the views.
			case 1:
				if (m_progress != null) {
					m_progress.dismiss();
					m_progress = null;
				}				
				parseProfileInfo(msg);
				break;
			case 110:            	
				parseProfileInfo(msg);
				break;
			// Upload reply: the raw result is logged as an event. With s equal to 1, a toast is
			// shown and the profile reloads. s values -1, -2 and -3 each show their own toast, and
			// any other value shows a generic failure toast only while attached.
			case 71:		
				if (m_progress != null) {
					m_progress.dismiss();
					m_progress = null;
				}
				try{
					Error_log.SaveToEventDB("PHOTO_UPLOAD", msg.getData().getString("result"), "","");
				}catch(Exception e){
					Error_log.ipart_ErrProcess(e, msg);
				}
				try {
					JSONObject json = new JSONObject(msg.getData().getString("result"));
					if(json.getInt("s")==1){
						if (isAdded()){							
							RareFunction.ToastMsg(self, "galsarex_error00001133");								
						}
						load();
					}else{
						switch(json.getInt("s")){
						case -1:
							Toast.makeText(self, "galsarex_error00000119", Toast.LENGTH_SHORT).show();
							break;
						case -2:
							Toast.makeText(self, "galsarex_error00001953", Toast.LENGTH_SHORT).show();
							break;
						case -3:
							Toast.makeText(self, "galsarex_error00001954", Toast.LENGTH_SHORT).show();
							break;
						default:
							if (isAdded())
								RareFunction.ToastMsg(self, "galsarex_error00001134");
						}						
					}
					// This break inside the try means only a JSONException reaches the catch and
					// the break after it.
					break;
				} catch (JSONException e) {
					e.printStackTrace();
					if (isAdded())
						RareFunction.ToastMsg(self, "galsarex_error00001134");
				}

								
				
				break;
			case 987:
				// Image delivery from IpartImageCenter: the bitmap is cropped by getRectBitmap
				// into the target view before the box is released.
				ImageBox ib = (ImageBox)msg.obj;
				ib.iv.setImageBitmap(RareFunction.getRectBitmap(ib.bmp));
				ib.destory(); //Destory需放在後面
				break;				
			// Upload failure reply: a toast is shown and a FAIL event is recorded, tagged as a
			// possible timeout.
			case -71:
				try {
					RareFunction.ToastMsg(self,getString(R.string.ezdating_string00000236));					
					Error_log.SaveToEventDB("PHOTO_UPLOAD", "FAIL", "may be timeout","");					
				} catch (Exception e) {					
					Error_log.ipart_ErrProcess(e, msg);
				}
				break;
			// Gift list reply: the container is emptied only when the array has entries, so an
			// empty list keeps the earlier gifts. Each item's image loads asynchronously and
			// arrives through code 987.
			case 2:
				try {
					JSONObject r = new JSONObject(msg.getData().getString("result"));
					if(r.getInt("s")==1){	
						JSONArray mArray = r.getJSONArray("d");
						LinearLayout f_c = (LinearLayout)html.findViewById(R.id.ll_gift_scroll);
						if(mArray.length()>0)
							f_c.removeAllViews();
						for(byte i=0;i<mArray.length();i++){
							View view = self.getLayoutInflater().inflate(R.layout.photo5050,null);
							IpartImageCenter.LoadBmp(handler, (ImageView) view.findViewById(R.id.iv), mArray.getJSONObject(i).getString("url"), 0, (byte)2, "MyProfile");
							f_c.addView(view);
						}
				
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
				// Any other code only closes the progress dialog.
				default:
					if (m_progress != null) {
						m_progress.dismiss();
						m_progress = null;
					}
				break;

			}
		}
	};

	/**
	 * Flat holder for profile fields, with defaults for the mood-post count, home location and
	 * murmur fields. As a non-static inner class, each instance needs an enclosing MyProfile.
	 */
	public class ProfileInfo {
		public String user_no;
		public String brief;
		public String nick;
		public String gender;
		public String from;
		public String city;
		public String city_c;
		public String zone;
		public String zone_c;
		public int age;
		public String height;
		public String weight;
		public String birth;
		public String race;
		public String race_c;
		public String job;
		public String job_c;
		public int relationship;
		public String relationship_c[];
		public String relationshipdetail;
		public String blood;
		public String iweight;
		public String iheight;
		public String[] photo;
		public int moodpost = 0;
		public String h_city_c = "";
		public String h_zone_c = "";
		public String h_city = "";
		public String h_zone = "";
		public String distance;
		public boolean distance_ok;
		public boolean isMsgOpen = false;
		public boolean isHaveMurMur = false;
		public String murmur_photo;
		public String murmur_id = "";
		public String murmur_msg = "";
		public String astro;
		public int hobby;
		public String  hobby_c[];
		public int vip;
		public int is_online;
	}
	

}
