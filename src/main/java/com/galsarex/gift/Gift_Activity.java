/*
 * Shows a gift catalogue to pick from and sends the chosen gift to another user. onCreate reads
 * the extras tno, gid and nickname, then load_data fetches the catalogue; the handler's case 1
 * fills gift_key and list, and showGiftList turns them into tappable rows. Tapping a row opens a
 * product dialog that rebinds the send button to sendGiftCheckRequest, whose reply goes to case
 * 31. The actual send happens in sendGiftRequest, reached from onActivityResult or the case 771
 * dialog, and its reply in case 772 closes the screen on success. The numeric code given to each
 * HttpLoader matches the handler case that reads its reply.
 */
package com.galsarex.gift;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ParseException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galsarex.config.AppConfig;
import com.galsarex.function.CommonFunction;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.moudle.ImageBox;
import com.galsarex.moudle.IpartImageCenter;
import com.galsarex.part.IpartActivity;
import com.galsarex.record.Error_log;

import galsarex.com.eddate.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Gift_Activity extends IpartActivity{
    
	/**
	 * Category ename values in server order; showGiftList walks this array to keep that order,
	 * while list is looked up by each ename's hashCode.
	 */
	String[] gift_key = null;
	/**
	 * Keyed by ename.hashCode(); filled only in handler case 1, and categories filtered out there
	 * are simply absent.
	 */
	SparseArray<GiftV2ListItem> list = new SparseArray<GiftV2ListItem>();
	
	/**
	 * Shared by every row added in showGiftList, which sets its margins on each call.
	 */
	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
	/**
	 * Created lazily and reused; cases 771 and 772 dismiss it and null it, while cases 31 and -31
	 * only dismiss it.
	 */
	ProgressDialog m_progress = null;
	/**
	 * tno is the recipient number as text; sendGiftCheckRequest parses it to an int and sends
	 * nothing while it is null.
	 */
	String tno = null, nickname = "";
	/**
	 * gid -1 means no preset product; gid_price is set in case 1 when a product's pid equals gid.
	 */
	int gid = -1, gid_price = -1;
	/**
	 * When true, case 1 keeps a category with products only if one of them has pid == gid; for
	 * example, with gid 12, a category holding pids 10 and 12 is kept and one holding 20 and 21 is
	 * dropped.
	 */
	boolean isBuyLockMode = false;
	
	@Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        IpartImageCenter.clearOnlineQuene();
        // requestWindowFeature has to run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.gift_v3_buy);
        
        Bundle extras = getIntent().getExtras();
		Error_log.SaveTrack("送禮中");
		
		// If the Intent has no extras, containsKey throws on null and the catch finishes the
		// activity.
		try {
			if(extras.containsKey("tno")){
				tno = extras.getString("tno");
			}
			if(extras.containsKey("gid")){
				gid = extras.getInt("gid");
			}
			if(extras.containsKey("nickname")){
				nickname = extras.getString("nickname");
				((TextView)findViewById(R.id.nickname)).setText(nickname);
			}
			
			// A preset gid switches case 1 into the filtering described at isBuyLockMode.
			if(gid > -1) isBuyLockMode = true;
			
		} catch (Exception e) {
			e.printStackTrace();
			finish();
			overridePendingTransition(R.anim.slid_right, R.anim.slid_out_right);
		}
		
        final View btn_home = findViewById(R.id.btn_home);
        View.OnClickListener clk = new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}	
        };
        btn_home.setOnClickListener(clk);
        
        load_data();
    }
	
	private void load_data(){
		 // GET with type=giftProduct; the reply is parsed in handler case 1.
		 new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/gt/interest/index.php?",
         		handler, 1, -1)
                 .set_paraData("type", "giftProduct")
                 .setGet()
                 .setKeepAlive()
                 .start();
	}
	
	private void showGiftList(){
		LinearLayout listLayout;
		
		lp.setMargins(6, 4, 6, 4);
		// Rows can only be built once case 1 has filled gift_key.
		if(gift_key == null) return;

		listLayout = (LinearLayout) findViewById(R.id.giftbuylist);
		// Clearing first keeps repeated calls from duplicating rows.
		listLayout.removeAllViews();
		ImageView icon;
		TextView name;
		
		for(int i = 0; i < gift_key.length; i++){
			
			// Null keys from rows that failed to parse, and categories that case 1 did not record,
			// are skipped.
			GiftV2ListItem g = gift_key[i] == null ? null : list.get(gift_key[i].hashCode());
			if(g == null) continue;
			
			RelativeLayout item = (RelativeLayout) LayoutInflater.from(this)
					.inflate(R.layout.gift_v3_wish_item, null);
			name = (TextView) item.findViewById(R.id.item_name);
			icon = (ImageView) item.findViewById(R.id.item_pic);
			
			// Images arrive through handler case 987, which puts the bitmap into the view.
			IpartImageCenter.LoadBmp(handler, icon, g.img, "GiftActivity");
			IpartImageCenter.Continue();
			name.setText(g.name);
			// show_detail reads the category back from this tag.
			item.setTag(g);
			item.setOnClickListener(show_detail);
			
			listLayout.addView(item, lp);
		}
		
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request 117 with result 5550 sends a gift, using to_user_no and product_id from the
		// result extras and the typed message; any exception, such as a null data Intent, means
		// nothing is sent.
		if (requestCode == 117) {
			if (resultCode == 5550) {
				try {
					int to = data.getExtras().getInt("to_user_no");
					int pid = data.getExtras().getInt("product_id");
					String msg_str = ((EditText) findViewById(R.id.edt_msg))
							.getText().toString();
					sendGiftRequest(to, pid, msg_str);
				} catch (Exception e) {
				}
			}
		}
	}
	
	private View.OnClickListener show_detail = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			
			GiftV2ListItem g = (GiftV2ListItem) v.getTag();
			showDetailDialog(g);
		}
		
	};
	
	/**
	 * Fills the dialog with product names from g.data; a null category or null data gives one
	 * "NoData" entry instead.
	 */
	private void showDetailDialog(final GiftV2ListItem g){
		IpartImageCenter.Continue();
		//開始設定另外選取的文字
		CharSequence[] mSelectSID = new CharSequence[]{
				"NoData"
		};
		
		if(g == null || g.data == null) {
			
		}else{
			mSelectSID = new CharSequence[g.data.length];
			for(int i = 0; i < mSelectSID.length; i++){
				mSelectSID[i] = g.data[i].pname;
			}
		}
		
		try {
			//開始設定AlertDialog
			AlertDialog.Builder mDialog = new AlertDialog.Builder(self);
			//單選的Item事件
			mDialog.setItems(mSelectSID, new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int item) {
					// the "NoData" placeholder has no product behind it
					if(g == null || g.data == null) return;
					// The dialog index maps directly into g.data because the names were built in
					// the same order.
					final int id = g.data[item].pid;
					((TextView)Gift_Activity.this.findViewById(R.id.gname)).setText(g.data[item].pname);
					((TextView)Gift_Activity.this.findViewById(R.id.gmoney)).setText(String.valueOf(g.data[item].price));
					((ImageView)Gift_Activity.this.findViewById(R.id.money_icon)).setImageResource(R.drawable.btn_icon_money);
					Button btn = (Button) Gift_Activity.this.self.findViewById(R.id.btn_send);
					btn.setClickable(true);
					// Each choice replaces the send button's listener, so only the most recently
					// chosen product is sent.
					btn.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							sendGiftCheckRequest(id, g.data[item].price);
						}
					});
				}
				
			});
			
			mDialog.show();

		} catch (ParseException e) {
			Error_log.ipart_ErrProcess(e, "");
		} catch (Exception e) {
			Error_log.ipart_ErrProcess(e, "");
		}
		
	}
	
	//購買禮物訊息
	private void sendGiftRequest(int to_user_no, int product_id, String msg){
		// The same dialog instance is reused if it is still around, and cases 771 and 772 dismiss
		// it.
		if(m_progress == null)
			m_progress = new ProgressDialog(self);
		m_progress.setMessage(getResources().getString(
				R.string.ezdating_string00000259));
		m_progress.show();
		
        try{
        	HttpLoader mBinderLogin = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN
       				+ "/gbox/familymart_give_gift.php?", handler, 772, -1);
        	mBinderLogin.set_paraData("to_user_no", to_user_no);
        	mBinderLogin.set_paraData("product_id", product_id);
        	mBinderLogin.set_paraData("msg", msg);
        	// The POST only starts for a positive recipient number; its reply goes to case 772.
        	if(to_user_no > 0) mBinderLogin.setPost().start();
        }catch(NumberFormatException e){
        	finish();
			overridePendingTransition(R.anim.slid_right, R.anim.slid_out_right);
        }
	}
	
	private void sendGiftCheckRequest(int gift_id, int product_id){		
		
		EditText text =  (EditText) findViewById(R.id.edt_msg);
		// A blank or whitespace-only message stops here with a toast; if the edit field is
		// missing, the check is skipped.
		if(text != null && text.getText().toString().trim().length() == 0){
			Toast.makeText(self, "galsarex_error00000500", Toast.LENGTH_SHORT).show();
			return;
		}
    	
    	if(m_progress == null)
			m_progress = new ProgressDialog(self);
		m_progress.setMessage(getResources().getString(
				R.string.ezdating_string00000259));
		m_progress.show();

		try {
			if (tno != null) {
				// Sends the second argument as sid and the parsed tno as to_user_no; a non-numeric
				// tno throws NumberFormatException, which finishes the activity. Replies go to
				// case 31 or -31.
				new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN
						+ "/user/app_pay_ipoint_checkV2.php?", handler,
						31, -31)
						.set_paraData("sid", product_id).set_paraData("t", "ipoint")
						.set_appendData("to_user_no", Integer.parseInt(tno))
						.set_appendData("product_id", gift_id).setPost()
						.start();
			}

		}catch(NumberFormatException e){
        	finish();
			overridePendingTransition(R.anim.slid_right, R.anim.slid_out_right);
        }
	}
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			// Parses the catalogue, but only when s == 1; any other reply leaves the list
			// unchanged.
			case 1:{
				try {	
					JSONObject object = new JSONObject(msg.getData()
							.getString("result"));
					
					if(object.getInt("s") == 1) {
					
						JSONArray pic = object.getJSONArray("pic");
						JSONObject product = object.getJSONObject("product");
						
						// A key is stored before the rest of its row is parsed, so a row that
						// later throws leaves a key with no list entry, and showGiftList skips it.
						gift_key = new String[pic.length()];
						
						for(int i =0; i < pic.length(); i++){
							try {
								
								JSONObject row = pic.getJSONObject(i);
								gift_key[i] = row.getString("ename");
								
								GiftV2ListItem gitem = new GiftV2ListItem(row.getString("ename"), 
										row.getString("cname"), row.getString("url"), row.getString("type"));
								
								boolean shouldRecord = true;
								if(product.has(row.getString("ename"))){
									// A category with products starts as recorded only when no gid
									// is preset; a pid match below turns recording back on.
									shouldRecord = (isBuyLockMode ? false : true);
									JSONArray data = product.getJSONArray(row.getString("ename"));
									gitem.data = new GiftV2DetailItem[data.length()];
									
									for(int j=0; j < data.length(); j++){
										JSONObject gitem_rows = data.getJSONObject(j);
										
										gitem.data[j] = new GiftV2DetailItem();
										gitem.data[j].pid = gitem_rows.getInt("sendid");
										gitem.data[j].pname = gitem_rows.getString("pname");
										gitem.data[j].price = gitem_rows.getInt("price");
										
										// A preset product fills the name, price and money icon at
										// once and keeps its price for the send button.
										if(gid == gitem.data[j].pid){
											((TextView)findViewById(R.id.gname)).setText(gitem.data[j].pname);
											((TextView)findViewById(R.id.gmoney)).setText(String.valueOf(gitem.data[j].price));
											gid_price = gitem.data[j].price;
											((ImageView)findViewById(R.id.money_icon)).setImageResource(R.drawable.btn_icon_money);
											shouldRecord = true;
										}
									}
								}else{
									// A category without a product array is always recorded, and
									// showDetailDialog shows it as "NoData".
									gitem.data = null;
									shouldRecord = true;
								}
								
								if(shouldRecord){
									list.append(row.getString("ename").hashCode(), gitem);
								}
								
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						
						showGiftList();
						
						// Binds the send button to the preset product only after the list is
						// built, so gid_price has been filled if a match was found.
						if(gid > -1){
							isBuyLockMode = true;
							self.findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									sendGiftCheckRequest(gid, gid_price);
								}
							});
						}
					}
					
					IpartImageCenter.Continue();
				} catch (JSONException e) {
					Error_log.ipart_ErrProcess(e, msg);
				} catch (Exception e) {
					Error_log.ipart_ErrProcess(e, msg);
				}
			}
			break;
			case 987:
					((ImageBox)msg.obj).setBitmapToViewAndDestory();
				break;
			// Handles a status reply: on 1, the confirm button sends the gift using to_user_no and
			// product_id from this message's bundle.
			case 771:{
				try {
					if(m_progress != null){
						m_progress.dismiss();
						m_progress = null;
					}
					final Bundle data = msg.getData();
					
					JSONObject object = new JSONObject(data.getString("result"));
					int status = object.getInt("status");
					
					switch (status) {
					/* 成功 */
					case 1:
						new AlertDialog.Builder(self)
									.setMessage(object.getString("msg"))
									.setPositiveButton(R.string.ezdating_string00000148,
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													int to = data.getInt("to_user_no");
													int pid = data.getInt("product_id");
													String msg_str = ((EditText)findViewById(R.id.edt_msg)).getText().toString();
													sendGiftRequest(to, pid, msg_str);
													dialog.dismiss();
												}
											})
									.setNegativeButton(R.string.ezdating_string00000005,
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
													return;
												}
											}).show();
						break;
					/* 失敗 */
					case -1:
						Toast.makeText(self,
								object.getString("msg"),
								Toast.LENGTH_LONG).show();
						break;
					/* 會員的ipoint不足 */
					case 995:
						CommonFunction.ValueAddDialog(self);
						break;
					}
				} catch (JSONException e) {
					Error_log.ipart_ErrProcess(e, msg);
				} catch (Exception e) {
					Error_log.ipart_ErrProcess(e, msg);
				}

			}
			break;
			//發送禮物
			case 772:{
				try {
					if(m_progress != null){
						m_progress.dismiss();
						m_progress = null;
					}
					Bundle data = msg.getData();
					
					JSONObject object = new JSONObject(data.getString("result"));
					int status = object.getInt("status");
					
					switch (status) {
					/* 成功 */
					case 1:
						Toast.makeText(self,
								object.getString("msg"),
								Toast.LENGTH_LONG).show();
						finish();
						break;
					/* 失敗 */
					case -1:
						Toast.makeText(self,
								object.getString("msg"),
								Toast.LENGTH_LONG).show();
						break;
					/* 會員的ipoint不足 */
					case 995:
						CommonFunction.ValueAddDialog(self);
						break;
					}
				} catch (JSONException e) {
					Error_log.ipart_ErrProcess(e, msg);
				} catch (Exception e) {
					Error_log.ipart_ErrProcess(e, msg);
				}
			}
			break;
			//送禮物成功
			case 671:{
				try {
					JSONObject object = new JSONObject(msg.getData()
							.getString("result"));
					
					// setResult(7788) runs before the switch, so every parsed reply reports it;
					// codes -6, 1 and unknown codes close the screen, while -4 and -5 keep it
					// open.
					setResult(7788);
					
					switch(object.getInt("s")){
						case -6:
							Toast.makeText(self, "galsarex_error00000018", Toast.LENGTH_LONG).show();
							finish();
							overridePendingTransition(R.anim.slid_right, R.anim.slid_out_right);
							break;
						case -4:
							Toast.makeText(self, "galsarex_error00000016", Toast.LENGTH_LONG).show();
							break;
						case -5:
							Toast.makeText(self, "galsarex_error00000017", Toast.LENGTH_LONG).show();
							break;
						case 1:
							Toast.makeText(self, R.string.ezdating_string00000250, Toast.LENGTH_LONG).show();
							finish();
							overridePendingTransition(R.anim.slid_right, R.anim.slid_out_right);
							break;
						default:
							finish();
							overridePendingTransition(R.anim.slid_right, R.anim.slid_out_right);
							break;
					}
					
				}catch (JSONException e) {
					Error_log.ipart_ErrProcess(e, msg);
				} catch (Exception e) {
					Error_log.ipart_ErrProcess(e, msg);
				}
			}
			break;
			case -671:{
				Toast.makeText(self, "galsarex_error00000176", Toast.LENGTH_LONG).show();
			}
			break;
			// Dismisses without nulling, so the dialog object is reused by the next request, and
			// hands the raw result and bundle to CommonFunction.OpenRelationCheck.
			case 31: {
				try {
					if (m_progress != null) {
						m_progress.dismiss();
					}
					CommonFunction.OpenRelationCheck(self, msg.getData()
							.getString("result"), msg.getData(),
							"Gift");
				} catch (ParseException e) {
					Error_log.ipart_ErrProcess(e, msg.getData().getString(
							"result"));
				} catch (Exception e) {
					Error_log.ipart_ErrProcess(e, msg.getData().getString(
							"result"));
				}
				break;
			}
			// The -31 code only dismisses the progress dialog; no message is shown.
			case -31: {
				if (m_progress != null) {
					m_progress.dismiss();
				}
				break;
			}
			
		}	
		}

		
	};

	
}
