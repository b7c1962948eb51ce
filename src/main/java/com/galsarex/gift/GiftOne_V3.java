/*
 * Shows one gift's details on a title-less screen, loading them from one of four server endpoints
 * chosen by the launch extras. onCreate reads gid, trueGift, img, isReply and isSend, then
 * load_data sends a GET whose reply reaches the shared handler. Handler code 1 goes to
 * parse_gifts, 2 to parse_Truegifts, 33665 to a posted thank-you reply and 987 to a finished
 * image. Those flags must be set before load_data runs, because it and both parsers branch on
 * them. A reply is posted either from the in-page button or when a result comes back with request
 * code 3367.
 */
package com.galsarex.gift;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsarex.config.AppConfig;
import com.galsarex.function.RareFunction;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.moudle.ImageBox;
import com.galsarex.moudle.IpartImageCenter;
import com.galsarex.moudle.PicText;
import com.galsarex.part.IpartActivity;
import com.galsarex.record.Error_log;

import galsarex.com.eddate.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class GiftOne_V3 extends IpartActivity{
	/**
	 * Sent as "gid" with every request; it stays 0 when the extras lack it.
	 */
	int gid=0;
	/**
	 * When true, load_data and the handler use code 2 and parse_Truegifts; when false, code 1 and
	 * parse_gifts.
	 */
	boolean isTrueGift=false;
	/**
	 * True when viewing a gift the user sent; it picks the sender-side endpoint and hides the
	 * receiver's controls.
	 */
	boolean isSend=false;
	/**
	 * Set only for true gifts, and later handed to the image loader in parse_Truegifts.
	 */
	String img=null;
	boolean isReply;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.gift_v3_one);
		// Hidden by default; it is shown again only for an unreplied true gift, here or in
		// parse_Truegifts.
		this.findViewById(R.id.btn_ty).setVisibility(View.GONE);
		Error_log.SaveTrack("\u79ae\u7269\u5167\u5bb9");
		// A launch without extras makes bundle null, and the resulting exception is caught below,
		// which closes the screen.
		try{
			Bundle bundle = this.getIntent().getExtras();
			if(bundle.containsKey("gid")==true){
				gid=bundle.getInt("gid");
				// Read only when gid is present, so without gid every flag keeps its false
				// default.
				if(bundle.containsKey("trueGift")==true){
					isTrueGift=bundle.getBoolean("trueGift");
					if(isTrueGift){
						img=bundle.getString("img");
						isReply=bundle.getBoolean("isReply");
						this.findViewById(R.id.btn_ty).setVisibility(isReply ? View.GONE:View.VISIBLE);
					}
				}
				if(bundle.containsKey("isSend")==true) isSend=bundle.getBoolean("isSend");
			}else{
				RareFunction.debug("NO GID", 4);
				this.finish();
			}
		}catch(final Exception ex){
			ex.printStackTrace();
			this.finish();
		}

		// finish() only queues closing, so this call still runs after the early finish() calls,
		// with gid possibly 0.
		load_data(gid);
		final View web=this.findViewById(R.id.close);
		web.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				GiftOne_V3.this.finish();
			}
		});
	}

	/**
	 * Created on the UI thread, so every branch can touch views directly.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			switch(msg.what){
			case 987: // 圖片完成
				ImageBox imagebox=(ImageBox) msg.obj;
				imagebox.setBitmapToViewAndDestory();
				break;
			// Reply result: s == 1 hides both the button and the text field, so a second reply
			// cannot be sent; otherwise the server's sysDesc is shown as a toast.
			case 33665:
				try{
					JSONObject obj = new JSONObject(data.getString("result"));
					if(obj.getInt("s")==1){
						GiftOne_V3.this.findViewById(R.id.btn_ty).setVisibility(View.GONE);
						GiftOne_V3.this.findViewById(R.id.edt_msg).setVisibility(View.GONE);
					}
					else RareFunction.ToastMsg(GiftOne_V3.this.self,obj.getString("sysDesc"));
				}catch(final Exception ex){
					// Logs the raw reply text with the parse error.
					Error_log.ipart_ErrProcess(ex,data.getString("result"));
				}
				break;
			case 1:
				GiftOne_V3.this.parse_gifts(data.getString("result"));
				break;
			case 2:
				GiftOne_V3.this.parse_Truegifts(data.getString("result"));
				break;
			}
		};
	};

	/**
	 * Status 1 renders the gift, status 0 closes the screen, and any other status leaves the
	 * screen unchanged; any JSON or date error is logged.
	 */
	public void parse_Truegifts(String data) {
		try {
			// The same pattern parses create_dt and formats the expiry, so both use one layout.
			SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			JSONObject obj = new JSONObject(data);
			final int status = obj.getInt("status");
			if(status==1){
				JSONObject sub=obj.getJSONObject("data");
				sub.getString("from_user_no");
				// A reply is offered only to the receiver and only while the server reports no
				// reply_msg_id.
				if(sub.isNull("reply_msg_id")&&(isSend==false)){
					Button btn=(Button) findViewById(R.id.btn_ty);
					final EditText edt=(EditText) findViewById(R.id.edt_msg);
					btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							// Two taps: the first reveals the text field, and the second posts its
							// text to the reply endpoint with m=1.
							if(edt.getVisibility()!=View.VISIBLE) edt.setVisibility(View.VISIBLE);
							else{
								final HttpLoader httpload = new HttpLoader(
										AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/ilife/familymart/brand12/api/gift_reply.php?", handler, 33665);
								httpload.setPost();
								httpload.set_paraData("m", 1);
								httpload.set_paraData("msg", edt.getText().toString());
								httpload.set_paraData("gid", gid);
								httpload.start();
							}
						}
					});
					btn.setText("galsarex_error00001001");
					btn.setVisibility(View.VISIBLE);
				}else{
					this.findViewById(R.id.btn_ty).setVisibility(View.GONE);
				}

				// 設定基本資訊
				final TextView itemname=(TextView) this.findViewById(R.id.itemname);
				final ImageView iv_photo=(ImageView) this.findViewById(R.id.iv_photo);
				final TextView usermsg=(TextView) this.findViewById(R.id.usermsg);
				final TextView td_expire=(TextView) this.findViewById(R.id.textView2);
				final TextView gift_daylimit=(TextView) this.findViewById(R.id.gift_daylimit);
				final TextView pin=(TextView) this.findViewById(R.id.gift_serial);
				final Button get_gift=(Button) this.findViewById(R.id.btn_get_gift);
				final TextView textView7 = (TextView) findViewById(R.id.textView7);
				PicText pt = new PicText(this, "<u>galsarex_error00000019</u>");
				textView7.setText(pt.getText());
				textView7.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Uri uri = Uri.parse("http://www.giftsite.example/ilife/familymart/brand12/data.php");
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						// onActivityResult does not handle request code 117, so its result only
						// reaches super.
						startActivityForResult(intent,117);
					}
				});

				itemname.setText(sub.getString("product_name"));
				usermsg.setText(sub.getString("msg"));
				Date date=mFormat.parse(sub.getString("create_dt"));
				// 30 days after creation
				date.setTime(date.getTime()+30L*24*3600*1000);
				td_expire.setText(mFormat.format(date));
				// The expiry is computed but the view stays hidden.
				td_expire.setVisibility(View.GONE);

				get_gift.setVisibility(View.GONE);
				gift_daylimit.setVisibility(View.GONE);

				if(isSend){
					final TextView textView6=(TextView) this.findViewById(R.id.textView6);	//禮物訊息 說明
					final TextView textView3=(TextView) this.findViewById(R.id.textView3);	//領取日期 說明
					textView6.setText("galsarex_error00000024");
					textView3.setText("galsarex_error00001945");

					// For the sender, an open_status of "1" puts the open time in the serial
					// field; any other value shows red text instead.
					if("1".equals(sub.getString("open_status"))){
						pin.setText(sub.getString("open_dt"));
					}else{
						pin.setText("galsarex_error00000023");
						pin.setTextColor(Color.RED);
					}
					get_gift.setVisibility(View.GONE);
					gift_daylimit.setVisibility(View.GONE);
					textView7.setVisibility(View.GONE);
				}else{
					((TextView) this.findViewById(R.id.textView6)).setText("galsarex_error00000020\ngalsarex_error00000022");
					// For the receiver, "0" means unopened and shows the get button and day limit;
					// any other value shows the pin.
					if("0".equals(sub.getString("open_status"))){
						pin.setText("galsarex_error00000023");
						pin.setTextColor(Color.RED);
						pin.setVisibility(View.VISIBLE);
						get_gift.setVisibility(View.VISIBLE);
						gift_daylimit.setVisibility(View.VISIBLE);
					}else{
						pin.setText(sub.getString("pin"));
						pin.setVisibility(View.VISIBLE);
						get_gift.setVisibility(View.GONE);
						gift_daylimit.setVisibility(View.GONE);
					}
					textView7.setVisibility(View.VISIBLE);
				}
				// Shows the true-gift section, which parse_gifts hides.
				this.findViewById(R.id.div_get_gift).setVisibility(View.VISIBLE);
				this.findViewById(R.id.div_get_gift_line).setVisibility(View.VISIBLE);

				// The loaded bitmap comes back to the handler as code 987.
				IpartImageCenter.LoadBmp(handler, iv_photo,img, "GiftOne");
			}else if(status==0) this.finish();
		} catch (final Exception e) {
			Error_log.ipart_ErrProcess(e,data);
		}
	}

	/**
	 * Handles ordinary gifts. It hides the true-gift section, the pin and the link, and fills the
	 * title, image, message and expiry from the "data" object.
	 */
	public void parse_gifts(String data) {
		try {
			JSONObject obj = new JSONObject(data);

			final int status = obj.getInt("status");
			if(status==1){

				JSONObject sub=obj.getJSONObject("data");
				// 設定基本資訊
				this.findViewById(R.id.div_get_gift).setVisibility(View.GONE);
				this.findViewById(R.id.div_get_gift_line).setVisibility(View.GONE);

				final TextView itemname=(TextView) this.findViewById(R.id.itemname);
				final ImageView iv_photo=(ImageView) this.findViewById(R.id.iv_photo);
				final TextView usermsg=(TextView) this.findViewById(R.id.usermsg);
				final TextView td_expire=(TextView) this.findViewById(R.id.textView2);
				final TextView gift_daylimit=(TextView) this.findViewById(R.id.gift_daylimit);
				final TextView pin=(TextView) this.findViewById(R.id.gift_serial);
				final TextView textView7=(TextView) this.findViewById(R.id.textView7);

				pin.setVisibility(View.GONE);
				textView7.setVisibility(View.GONE);
				itemname.setText(sub.getString("title"));
				IpartImageCenter.LoadBmp(handler, iv_photo,sub.getString("img"), "GiftOne");
				usermsg.setText(sub.getString("msg"));

				td_expire.setText(sub.getString("expire_dt"));

				sub.getInt("type");
				// Type 5 adds a second message. The sender sees only that message, while the
				// receiver sees it below the standard one.
				if(sub.getInt("type")==5){
					final TextView textView6=(TextView) this.findViewById(R.id.textView6);	//禮物訊息 說明
					if(isSend){
						textView6.setText("galsarex_error00000021");
					}else{
						textView6.setText("galsarex_error00000020\n\ngalsarex_error00000021");
					}

				}else{
					((TextView) this.findViewById(R.id.textView6)).setText("galsarex_error00000020");
				}
			}else if(status==0){ // 過期
				this.finish();
			}
		} catch (final Exception e) {
			e.printStackTrace();
			Error_log.ipart_ErrProcess(e,data);
		}
	}

	/**
	 * Chooses the endpoint from isTrueGift and isSend: four URLs in all, the sender-side ones when
	 * isSend is true. The handler code matches the parser that must read the reply.
	 */
	private void load_data(int gid) {
		if(isTrueGift){
			HttpLoader loadill;
			if(isSend){
				loadill=new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN
						+ "/gbox/familymart_get_gift_self.php?"
						, handler, 2,-1);
			}else{
				loadill=new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN
						+ "/gbox/familymart_get_gift.php?"
						, handler, 2,-1);
			}
			loadill.set_paraData("gid",gid);
			loadill.SetCache(2,1200000L);
			loadill.setGet().setKeepAlive().start();
		}
		else{
			HttpLoader loadill;
			if(isSend){
				loadill=new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN
						+ "/gbox/gbox_new_fetch_presented.php?"
						, handler, 1,-1);
			}else{
				loadill=new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN
						+ "/gbox/gbox_new_fetch_get_gift.php?", handler, 1,-1);
			}
			loadill.set_paraData("gid",gid);
			loadill.SetCache(1,1200000L);
			loadill.setGet().setKeepAlive().start();
		}
	}
	/**
	 * For request code 3367, result code 455360 skips posting; otherwise a "message_result" extra
	 * is posted as a reply through the same path as the in-page button.
	 */
	public void onActivityResult(int requestCode, int resultCode,
									Intent intent) {
		RareFunction.debug("gift requestCode:"+requestCode, 3);
		switch(requestCode){
			case 3367:
				if(resultCode==455360) break;
				Bundle bundle=intent.getExtras();
				if(bundle.containsKey("message_result")){
					final HttpLoader httpload = new HttpLoader(
							AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/ilife/familymart/brand12/api/gift_reply.php?", handler, 33665);
					httpload.setPost();
					httpload.set_paraData("m", 1);
					httpload.set_paraData("msg", bundle.getString("message_result"));
					httpload.set_paraData("gid", gid);
					httpload.start();
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
}
