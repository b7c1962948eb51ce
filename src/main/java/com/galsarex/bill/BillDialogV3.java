/*
 * Shows a payment confirmation dialog built from the server reply passed in the launching intent's
 * "SERVER_JSON" extra, and reports the user's choice back to the caller through activity result
 * codes. onCreate parses that reply and switches on its "s" status. For each entry of the "d"
 * array it fills an Item and asks makeView for a button. makeView attaches OpenEvent, AddEvent or
 * TypeEvent according to the item's open, ct and type fields and keeps the Item as the button's
 * tag; the listeners then set a result on the shared intent `it` and finish, or start another
 * screen. loadPurchaseType and loadCANCELInfo post requests through HttpLoader whose replies reach
 * `handler` as codes 3111 and 4444, after callProcessBox has shown the progress dialog that the
 * handler dismisses.
 */
package com.galsarex.bill;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.galsarex.action.Action2013_inviteCode;
import com.galsarex.action.Action_select;
import com.galsarex.config.AppConfig;
import com.galsarex.config.UserConfig;
import com.galsarex.function.DialogBuilder;
import com.galsarex.function.MarketSwitch;
import com.galsarex.function.RareFunction;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.part.IpartActivity;
import com.galsarex.record.Error_log;
import com.ed.mvc.activity.EDBillActivity;

import galsarex.com.eddate.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 金流 交易確認框v3
 */
public class BillDialogV3 extends IpartActivity {

	// 付費方式
	public static final String TYPE_CHECK_ICOIN = "ipoint";
	public static final String TYPE_CHECK_CRY = "crystal";
	public static final String TYPE_CHECK_MSGOTHER = "vipother";
	public static final String TYPE_CHECK_VIP = "vip";
	public static final String TYPE_CHECK_CHAT = "chat";
	public static final String TYPE_CHECK_INTEREST = "interest";
	/**
	 * Values of an item's "open" field that makeView and OpenEvent recognise; being final fields
	 * with literal initialisers, they are constants and can serve as switch case labels in
	 * makeView.
	 */
	final String TYPE_OPEN_ICOIN = "ipoint";
	final String TYPE_OPEN_CRY = "crystal";
	final String TYPE_OPEN_OTHER = "other";
	final String TYPE_OPEN_STAMP = "stamp";
	public static final String TYPE_want_to_date = "want_to_date";
	
	
	/**
	 * Result codes handed to the caller through setResult; ACTION_NOTHING is set first in
	 * onCreate, so any close without a later setResult, such as back or the exit button, reports
	 * it.
	 */
	public static final short ACTION_NOTHING = -5550;
	public static final short ACTION_OPEN_IPOINT = 5550;
	public static final short ACTION_OPEN_CRYSTAL = 5551;
	public static final short ACTION_OPEN_OTHER = 5553;
	public static final short ACTION_OPEN_STAMP = 5552;
	public static final short ACTION_GET_CRYSTAL = 5554;
	public static final short ACTION_ALREADY_OPEN = 4000;

	
	/**
	 * `it` is the launching intent, reused as the result intent, and `data` is its extras bundle,
	 * so a result carries the original extras (including SERVER_JSON) plus anything the listeners
	 * add.
	 */
	Intent it;
	Bundle data;
	String SERVER_JSON = "";
	/**
	 * Created or reused by callProcessBox and dismissed and cleared by the handler when any
	 * message arrives.
	 */
	private ProgressDialog m_progress = null;	//等待視窗
	/**
	 * Source tag from the "from" extra, left empty when the extra is absent; AddEvent compares it
	 * to decide where to go.
	 */
	String from="";
	/**
	 * 商品業種清單
	 */
	class Item{
		String ct = null;		// 業種
		String txt = null;		// 顯示文字
		String open = null;		// 開放付費方式
		String type = null;		// 開啟功能
		String nxtUri = null;	// 充值後，跳轉地點
	}
	
	
	
	@Override
	public void onBackPressed() {
		Error_log.SaveTrack("金流Check框-Cancel");
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 取得用戶的信箱地址
		String user_google_email = "";
		try
		{
			// Takes the first Google account's name; with no such account the index throws and the
			// empty catch leaves the address empty.
			AccountManager m_account_manager = AccountManager.get(self);
			Account account = m_account_manager.getAccountsByType("com.google")[0];
			if (account != null)
				user_google_email = account.name;
		}
		catch (Exception e)
		{
		}
		try {

			Error_log.SaveTrack("金流Check框");
			
			// 來源
			it = getIntent();
			if(it.hasExtra("from"))
			{
				from = it.getStringExtra("from");
			}
			data = it.getExtras();
			// A missing or malformed reply makes the JSONObject constructor throw, and the outer
			// catch closes the dialog.
			SERVER_JSON = data.getString("SERVER_JSON");
			
			JSONObject jo = new JSONObject(SERVER_JSON);

			// Setting the default result before any layout work means every early finish still
			// returns ACTION_NOTHING with the original extras.
			it.putExtras(data);
			setResult(ACTION_NOTHING, it);
			
			
			setContentView(R.layout.valueadd_dialogv3);

			// The exit button only closes, so whatever result was last set is what the caller
			// receives.
			findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Error_log.SaveTrack("金流Check框-Cancel");
					finish();
				}
			});
			
			// Status 1 builds buttons, or with no "d" reports ACTION_ALREADY_OPEN and closes; -1
			// reports ACTION_ALREADY_OPEN and closes; -9 only relabels the exit button; any other
			// status builds buttons when "d" is present. A missing "s" throws and ends in the
			// outer catch.
			switch (jo.getInt("s")) {
			case 1:	//產生交易單
				if (!jo.isNull("d"))
				{
					try {
						LinearLayout layout = (LinearLayout)findViewById(R.id.rl_mid);
						
						JSONArray JA = jo.getJSONArray("d");
						// A failure in one entry is logged with the raw reply and skipped, so the
						// remaining entries still get their buttons.
						for(byte i=0; i<JA.length(); i++)
						{
							try {
								// 抓取資料
								Item it_item = new Item();
								JSONObject item = JA.getJSONObject(i);
								if(!item.isNull("ct"))
								{
									it_item.ct = item.getString("ct");
								}
								if(!item.isNull("txt"))
								{
									it_item.txt = item.getString("txt");
								}
								if(!item.isNull("open"))
								{
									it_item.open = item.getString("open");
								}
								if(!item.isNull("nxtUri"))
								{
									it_item.nxtUri = item.getString("nxtUri");
								}
								if(!item.isNull("type"))
								{
									it_item.type = item.getString("type");
								}
								
								// makeView returns null for entries with no recognised action, and
								// those are left out of the list.
								View ly_button = makeView(it_item);
								if (ly_button != null)
								{
									layout.addView(ly_button);
								}
							} catch (Exception e) {
								Error_log.ipart_ErrProcess(e, SERVER_JSON);
							}
						}
						
					} catch (Exception e) {
						Error_log.ipart_ErrProcess(e, SERVER_JSON);
					}
				} else {
					setResult(ACTION_ALREADY_OPEN, it);
					finish();
				}
				break;
			case -1:
				//交易驗證失敗
				setResult(ACTION_ALREADY_OPEN, it);
				finish();
				break;
			case -9:
				// No buttons are built for -9; the dialog stays open with the relabelled exit
				// button as its only control.
				Button btn_exit = (Button)findViewById(R.id.btn_exit);
				btn_exit.setText(R.string.ezdating_string00000148);
				break;
			default:
				
				// Same parsing as status 1, except that an absent "d" leaves the dialog open with
				// only the exit button instead of closing it.
				if (!jo.isNull("d"))
				{
					try {
						LinearLayout rl_mid1 = (LinearLayout) findViewById(R.id.rl_mid);
						JSONArray JA = jo.getJSONArray("d");
						for (byte i = 0; i < JA.length(); i++) 
						{
							try {
								Item it_item = new Item();
								JSONObject item = JA.getJSONObject(i);
								if (!item.isNull("ct")) 
								{
									it_item.ct = item.getString("ct");
								}
								if (!item.isNull("txt")) 
								{
									it_item.txt = item.getString("txt");
								}
								if (!item.isNull("open")) 
								{
									it_item.open = item.getString("open");
								}
								if (!item.isNull("nxtUri")) 
								{
									it_item.nxtUri = item.getString("nxtUri");
								}
								if (!item.isNull("type")) 
								{
									it_item.type = item.getString("type");
								}

								View ly_button = makeView(it_item);
								if (ly_button != null)
								{
									rl_mid1.addView(ly_button);
								}
							} catch (Exception e) {
								Error_log.ipart_ErrProcess(e, SERVER_JSON);
							}
						}
					} catch (Exception e) {
						Error_log.ipart_ErrProcess(e, SERVER_JSON);
					}

				}
				
				break;
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
			finish();

		}

	}
	
	/**
	 * Checks fields in a fixed order: a non-empty open decides alone, and only its four known
	 * values get OpenEvent; with empty open, a non-empty ct gets AddEvent; otherwise type "invite"
	 * or "getCrystal" gets TypeEvent. Example: {"open":"","ct":"vip","type":"invite"} gets
	 * AddEvent, because ct is tested before type.
	 */
	View makeView(Item item)
	{
		LayoutInflater mInflater = self.getLayoutInflater();
		// Inflated with no parent; onCreate attaches the returned row to rl_mid.
		View v = mInflater.inflate(R.layout.valueadd_dialogv3_item, null);
		Button button = (Button)v.findViewById(R.id.btn);
		button.setText(item.txt);
		
		if (item.open == null || "".equals(item.open))
		{
			if (item.ct != null && !"".equals(item.ct))
			{
				button.setOnClickListener(AddEvent);
				button.setTag(item);
				return v;
			} else {
				if (item.type != null && !"".equals(item.type))
				{
					if ("invite".equals(item.type))
					{
						button.setOnClickListener(TypeEvent);
						button.setTag(item);
						return v;
					} else if ("getCrystal".equals(item.type))
					{
						button.setOnClickListener(TypeEvent);
						button.setTag(item);
						return v;
					}
				}
			}
			
			return null;
		} else {
			// open is known to be non-null and non-empty here, so the string switch cannot throw.
			switch(item.open)
			{
			case TYPE_OPEN_ICOIN://開啟ICOIN
				button.setOnClickListener(OpenEvent);
				button.setTag(item);
				return v;
			case TYPE_OPEN_CRY://開啟水晶
				button.setOnClickListener(OpenEvent);
				button.setTag(item);
				return v;
			case TYPE_OPEN_OTHER://開啟其他
				button.setOnClickListener(OpenEvent);
				button.setTag(item);
				return v;
			case TYPE_OPEN_STAMP://開啟郵票
				button.setOnClickListener(OpenEvent);
				button.setTag(item);
				return v;
			default:
				// no action
				return null;
			}
		}
	}
	
	/**
	 * 開啟商品清單項目 ，可接 ipoint、crystal、other、stamp
	 */
	View.OnClickListener OpenEvent = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// The tag holds the Item that makeView stored. For example, open "stamp" returns
			// ACTION_OPEN_STAMP and open "crystal" returns ACTION_OPEN_CRYSTAL.
			if(v.getTag() != null)
			{
				Item item = (Item)v.getTag();
				//設定一個nextUrl欄位
				//預設為null所以只有有值的情況才放入
				if (item.nxtUri != null)
				{
					// putExtras merges the bundle into the intent, so the new nxtUri reaches the
					// caller only through this call.
					data.putString("nxtUri", item.nxtUri);
					it.putExtras(data);
				}
				
				if (TYPE_OPEN_ICOIN.equals(item.open))
				{
					setResult(ACTION_OPEN_IPOINT, it);
				} else if (TYPE_OPEN_CRY.equals(item.open)) {
					setResult(ACTION_OPEN_CRYSTAL, it);
				} else if(TYPE_OPEN_OTHER.equals(item.open)){
					setResult(ACTION_OPEN_OTHER, it);
				}else if(TYPE_OPEN_STAMP.equals(item.open)){
					setResult(ACTION_OPEN_STAMP, it);
				}
				finish();
			}
			
			
		}
	};
	
	/**
	 * 商品加值事件
	 */
	View.OnClickListener AddEvent = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(v.getTag() != null)
			{
				// On the 360 market build a tap is only logged. Otherwise the four listed sources
				// get result 99 carrying just "from" and the dialog closes, while any other source
				// opens EDBillActivity and leaves the dialog open.
				Error_log.SaveTrack("金流Check框-按加值");
				// 不為360 版本 
				if(!MarketSwitch.is360())
				{
					// 來自聊天室、報名約會、看或回覆留言 就直接回傳result到原頁面
					if(from.equals("聊天室") || from.equals("報名約會") || from.equals("看留言") || from.equals("回覆留言")){
						Intent intent = new Intent();
						intent.putExtra("from", from);
						setResult(99,intent);
						finish();
					}else{
						Intent intent = new Intent(self, EDBillActivity.class);
						intent.putExtra("from",from);
						startActivity(intent);
					}
				}
			}
			
		}
	};
	
	/**
	 * 商品功能類型事件
	 */
	View.OnClickListener TypeEvent = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// "invite" goes, for TW users, to Action2013_inviteCode on the 360 build and
			// Action_select otherwise, and for other users always to Action2013_inviteCode;
			// "getCrystal" returns ACTION_GET_CRYSTAL; any other type just closes.
			if(v.getTag() != null)
			{
				Item item = (Item)v.getTag();
				if("invite".equals(item.type))
				{
					if (UserConfig.getInstance().isTW())
					{
						Error_log.SaveTrack("金流Check框-去遊戲活動");
						if(MarketSwitch.is360())
						{
							startActivityForResult(new Intent(self, Action2013_inviteCode.class), 117);
						} else {
							startActivityForResult(new Intent(self, Action_select.class), 117);
						}
					} else {
						Error_log.SaveTrack("金流Check框-去邀請碼");
						startActivityForResult(new Intent(self, Action2013_inviteCode.class), 117);
					}
					finish();
				} else if("getCrystal".equals(item.type)){
					Error_log.SaveTrack("金流Check框-要去拿水晶");
					setResult(ACTION_GET_CRYSTAL, it);
					finish();
				} else {
					   finish();
				}
			}
		}
	};
	
	/**
	 * Receives HttpLoader replies; the progress dialog is dismissed before the switch, so a reply
	 * with any what code ends the wait.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 先把 Progress 關閉
			if (m_progress != null)
			{
				
				m_progress.dismiss();
				m_progress = null;
			}

			RareFunction.debug("AiOut", "billdialog handler(" + msg.what + ") = "
					+ msg.getData(), 2);
			
			switch (msg.what) {
			// On status 1 the "iap" string is stored in the static Bill_Page1_v3.IAP for later use
			// by that screen.
			case 643: //解析成功 IAP
				try {
					JSONObject jo2 = new JSONObject(
							msg.getData().getString("result"));
					if (jo2.getInt("s") == 1) 
					{
						Bill_Page1_v3.IAP = jo2.getString("iap");
					}

				} catch (JSONException e) {
					Error_log.ipart_ErrProcess(e, msg);
				} catch (NumberFormatException e) {
					Error_log.ipart_ErrProcess(e, msg);
				} catch (Exception e) {
					Error_log.ipart_ErrProcess(e, msg);
				}
				break;
			case 3111: // 解析交易類型
				parsePurchaseType(msg);
				break;
			// Reply to loadCANCELInfo: status 1 opens Bill_cancel with a slide animation;
			// otherwise the server's sysDesc is shown in an alert whose only button dismisses it.
			case 4444://詢問取消訂單結果
	            try {
	            	JSONObject jo2 = new JSONObject(msg.getData().getString("result"));
	            	if (jo2.getInt("s") == 1)  {
	            		startActivityForResult(new Intent(self, Bill_cancel.class),117);
	            		overridePendingTransition(R.anim.slid_left, R.anim.slid_out_left);
	            	} else {
	            		new AlertDialog.Builder(self).setMessage(jo2.getString("sysDesc")).
	            		setPositiveButton(R.string.ezdating_string00000148,new DialogInterface.OnClickListener() 
	            		{
	            			@Override
	            			public void onClick(DialogInterface dialog, int which) {
	            				dialog.dismiss();
	            			}
	            		}).show();
	            		
	            	}
	            	
	            } catch (Exception e) {
	            	Error_log.ipart_ErrProcess(e, msg);
	            } 
	            break;
	default:
		break;
			} 
		}
	};
	
	/**
	 * Posts the product's ct as "mode"; the reply comes back to the handler as 3111 and goes to
	 * parsePurchaseType. The appended keys are the same ones parsePurchaseType reads back from the
	 * message data.
	 */
	public void loadPurchaseType(Item item) {   // 詢問付款方式
		callProcessBox();				// 呼叫 Progress 等待效果
		
		try {		
			HttpLoader mHttpLoader = new HttpLoader(
					AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN
							+ "/pay/android/apps_ptype.api.php?", handler,3111, -3111);
			// CID is the MD5 of a fixed prefix joined to the user's UNO; the REF cookie is
			// URL-decoded as UTF-8, and that decode is the only source of the caught exception.
			mHttpLoader.set_paraData("CID",
					RareFunction.getMD5("CID_SALT_PLACEHOLDER"
							+ UserConfig.getInstance().UNO));
			mHttpLoader.set_paraData("SID", RareFunction.getCookie("SID"));
			mHttpLoader.set_paraData("REF",
					URLDecoder.decode(RareFunction.getCookie("REF"),"UTF-8"));
			mHttpLoader.set_paraData("site", "tw");
			//返回類型 開通會員、加值點數等等
			mHttpLoader.set_paraData("mode", item.ct);
			mHttpLoader.set_appendData("product_ct", item.ct);
			mHttpLoader.set_appendData("product_name", "");
			mHttpLoader.set_appendData("product_txt","");
			mHttpLoader.setPost().start();
			
		} catch (UnsupportedEncodingException e) {
			Error_log.ipart_ErrProcess(e);
		}
	}
	
	/**
	 * 解析交易類型 ，並前往下一步
	 */
	void parsePurchaseType(Message msg)
	{
			
			JSONObject jo2;
			try {
				jo2 = new JSONObject(msg.getData().getString("result"));
				if (jo2.getInt("s") == 1) 
				{
				
					if(jo2.isNull("RUrl") && !"pgc".equals(msg.getData().getString("product_ct")))
					{
						//最後 付款頁面
						Intent second = new Intent(self, Bill_Page2.class);
						second.putExtra("json",msg.getData().getString("result"));
						second.putExtra("select_region_txt", "tw");
						second.putExtra("select_region_val", "tw");
						second.putExtra("product_ct",msg.getData().getString("product_ct"));
						second.putExtra("product_name",msg.getData().getString("product_name"));
						second.putExtra("product_txt",msg.getData().getString("product_txt"));
						
						startActivityForResult(second,117);
						finish();
					}else{
						//接下來要顯示的頁面webview
						Intent second = new Intent(self, Bill_Page1_v3.class);
						startActivityForResult(second,117);
						finish();
					}
					
				} else if (jo2.getInt("s") == 2){
					DialogBuilder talk = new DialogBuilder(self, 0);
            		talk.setMessage(jo2.getString("RMsg")).setYesClick(getString(R.string.ezdating_string00000148), new View.OnClickListener(){
            			
            			@Override
            			public void onClick(View v) {
            				talk.dismiss();
            				try {
								loadCANCELInfo();
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
            			}
            		}).setNoClick(getString(R.string.ezdating_string00000005), new View.OnClickListener(){
            			@Override
            			public void onClick(View v) {
            				talk.dismiss();
            			}
            		}).show();
				} else {
					//也跳轉到webview
					Intent second = new Intent(self, Bill_Page1_v3.class);
					startActivityForResult(second,117);
					finish();
				}
			} catch (JSONException e) {
				// An unparsable reply is both logged and sent as a web-view report that carries
				// the raw reply text.
				Error_log.ipart_ErrProcess(e, msg);
				Error_log.send_WebViewreport(995,"[SOS ValueAdd Can`t parse JSON]",msg.getData().getString("result"));
			} catch (Exception e) {
				Error_log.ipart_ErrProcess(e, msg.getData().getString("result"));
			}
	}
	
	
	/**
	 * Posts the same CID, SID and REF parameters as loadPurchaseType; the reply arrives at the
	 * handler as 4444.
	 */
	public void loadCANCELInfo() throws UnsupportedEncodingException {
		callProcessBox();				// 呼叫 Progress 等待效果
		HttpLoader mHttpLoader = new HttpLoader(
				AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN
						+ "/pay/android/apps_apply_cancel.api.php?", handler, 4444, -4444);
		mHttpLoader.set_paraData("CID", RareFunction.getMD5(
				"CID_SALT_PLACEHOLDER"
				+ UserConfig.getInstance().UNO));
		mHttpLoader.set_paraData("SID", RareFunction.getCookie("SID"));
		mHttpLoader.set_paraData("REF", URLDecoder.decode(RareFunction.getCookie("REF"),"UTF-8"));
		
		mHttpLoader.setPost().start();
	}
	
	/**
	 * Reuses an existing dialog instead of creating a second one; it cannot be cancelled, so it
	 * stays up until the handler dismisses it.
	 */
	public void callProcessBox() {
		if (m_progress == null) {
			m_progress = new ProgressDialog(self);
		}
		m_progress.setMessage(getResources().getString(R.string.ezdating_string00000259));
		m_progress.setCancelable(false);
		m_progress.show();
	}
	
	
}
