/*
 * Builds the first page of the paid value-add purchase flow. On create it fetches the region and
 * product list, and also fetches the in-app billing flag while the static IAP value is still
 * empty. Every server reply arrives on one Handler that switches on the message code. Product rows
 * the user taps request purchase types, which either open the next billing page with the chosen
 * product or offer a cancel-information request; separate buttons fetch point products and cancel
 * information. CID, SID and REF are set once in onCreate and sent with every POST, and the
 * progress dialog shown before each request is dismissed by the handler on any reply.
 */
package com.galsarex.bill;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galsarex.action.Action2013_inviteCode;
import com.galsarex.action.Action_select;
import com.galsarex.config.AppConfig;
import com.galsarex.config.UserConfig;
import com.galsarex.function.DialogBuilder;
import com.galsarex.function.RareFunction;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.moudle.PicText;
import com.galsarex.part.IpartActivity;
import com.galsarex.record.Error_log;

import galsarex.com.eddate.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Bill_Page1_v3 extends IpartActivity{

	/**
	 * Empty means the billing flag has not been received; onCreate requests it only in that case,
	 * case 643 fills it on success, and onDestroy clears it again.
	 */
	public static String IAP = "";
	/**
	 * Overwritten by every 643 reply, whether or not that reply reports success.
	 */
	public static String nonPMsg = "";
	/**
	 * Region code sent as site in loadPurchaseType and passed on to Bill_Page2; this class only
	 * reads it, starting from "tw".
	 */
	public static String select_region_val = "tw";
	
	private Activity m_activity;
	/**
	 * Shared by callProcessBox and the handler; null means no dialog is showing, so the next
	 * callProcessBox builds a new one.
	 */
	private ProgressDialog m_progress = null;
	/**
	 * Set in onCreate and attached as POST parameters to every request this page sends.
	 */
	String CID,SID,REF;
	/**
	 * Filled from the tapped product row's tag before loadPurchaseType, then copied into the
	 * Bill_Page2 intent.
	 */
	String select_region_txt = null,product_name=null,product_ct=null,product_txt=null;
	/**
	 * Coin count from the last successful region and product reply.
	 */
	int iCoin = 0;
	 
    @Override
    public void onResume(){
    	super.onResume();
    	//COOKIE 防呆
		if(HttpLoader.m_cookieStore==null){
			UserConfig.getInstance().Load(self);
		}
    }
    
	@Override
	protected void onDestroy() {
		// Clearing the static flag makes the next onCreate request billing support again.
		IAP = "";
		super.onDestroy();
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(galsarex.com.eddate.R.layout.valueadd_sea_v3);
		m_activity = this;
		

		Error_log.SaveTrack("金流PAGE1");


		findViewById(galsarex.com.eddate.R.id.btn_home).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Bill_Page1_v3.this.finish();
				Bill_Page1_v3.this.overridePendingTransition(galsarex.com.eddate.R.anim.slid_right,galsarex.com.eddate.R.anim.slid_out_right); 
			}
		});
		
		findViewById(galsarex.com.eddate.R.id.pointbuy).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				loadIcoinProduct();
			}
		});
		findViewById(galsarex.com.eddate.R.id.cancelbuy).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				loadCANCELInfo();
			}
		});


		// Skips the billing request when an earlier reply already stored a flag; retry starts at 0
		// and the handler counts it up.
		if ("".equals(IAP)) {
			new HttpLoader(AppConfig.HttpProtocol+ AppConfig.HOST_DOMAIN+"/api/apps/pay/apps.google.iap.php?", handler, 643, -643)
			.set_appendData("retry", 0)
			.setGet().start();
		}

		try {

			// CID is the MD5 of a fixed prefix joined with the user's UNO, and REF is the cookie
			// URL-decoded as UTF-8. If decoding throws, the error is logged and loadProduct is
			// never called, so no product rows appear.
			CID = RareFunction.getMD5("CID_SALT_PLACEHOLDER" + UserConfig.getInstance().UNO);
			SID = RareFunction.getCookie("SID");
			REF = URLDecoder.decode(RareFunction.getCookie("REF"), "UTF-8");

			loadProduct();
		} catch (UnsupportedEncodingException e) {
			Error_log.ipart_ErrProcess(e);
		}



	}


	/**
	 * Any open progress dialog is dismissed first, even for 643 and -643, which never opened one.
	 * Codes missing from the switch get no handling beyond that dismissal.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			if(m_progress!=null){
				m_progress.dismiss();
				m_progress = null;
			}

			 JSONObject obj;
			switch(msg.what){
			// 1111 and 2111 are the loaders' success codes, and 1112 and 2112 are the codes passed
			// to SetCache; all four are parsed the same way.
			case 1111:
				parseRegion(msg);
				break;

			case 1112:
				parseRegion(msg);
				
				break;
			case 2111:
				parseRegion(msg);

				break;
			case 2112:
				parseRegion(msg);

				break;
				
			case 3111:
				parsePurchaseType(msg);
				break;
			//點數商品
			case 1222:
				// iCoin_Shop opens only when s equals 1 and the Product array is non-empty; an
				// empty array leaves the page unchanged and shows no message.
				try {
					obj = new JSONObject(msg.getData().getString("result"));

					if(obj.getInt("s")==1){
						JSONArray product = obj.getJSONArray("Product");
						if(product.length()>0){
							Intent intent = new Intent(m_activity,iCoin_Shop.class);
							startActivityForResult(intent, 117);
							overridePendingTransition(galsarex.com.eddate.R.anim.slid_left,galsarex.com.eddate.R.anim.slid_out_left);
						}
					}
					else{
						RareFunction.ToastMsg(m_activity,obj.getString("sysDesc"));
					}
					
				
				} catch (Exception e) {
					Error_log.ipart_ErrProcess(e,msg);

				}
				
				break;
				
			case 4444:
				// When s equals 1 Bill_cancel opens; otherwise the server's sysDesc is shown in an
				// alert whose single button only dismisses it.
				try {
					obj = new JSONObject(msg.getData().getString("result"));

					if(obj.getInt("s")==1){
						Intent intent = new Intent(m_activity,Bill_cancel.class);
						startActivityForResult(intent, 117);
						overridePendingTransition(galsarex.com.eddate.R.anim.slid_left,galsarex.com.eddate.R.anim.slid_out_left);
					}
					else{
						new AlertDialog.Builder(m_activity).setMessage(obj.getString("sysDesc")).setPositiveButton(R.string.ezdating_string00000148,new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int whichButton) {
					        	dialog.dismiss();
					        }
					    }).show();
					}
					
				
				} catch (Exception e) {
					Error_log.ipart_ErrProcess(e,msg);

				}
				
				break;
				
				
			case 643:
				try {
					obj = new JSONObject(msg.getData().getString("result"));
					
					// Read before the s check, so a missing nonPMsg throws JSONException and skips
					// both storing IAP and the retry.
					nonPMsg	= obj.getString("nonPMsg");
					
					if(obj.getInt("s")==1){
						IAP	= obj.getString("iap");
					}//如果支援IAP
					else{
						// Retries while the count carried back in the message is below 3. The
						// first request carries 0 and failed replies send 1, 2 and 3, so at most
						// four requests go out.
						if(msg.getData().getInt("retry",0)<3){
							String accountName = "";
							try {
								AccountManager manager = AccountManager.get(m_activity); 
								Account[] accounts = manager.getAccountsByType("com.google"); 
								// With no Google account, accounts[0] throws; the empty catch
								// keeps the payload empty and the retry is still sent.
								accountName = accounts[0].name; 
							} catch (Exception s) {
							}

							new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/api/apps/pay/apps.google.iap.php?", handler, 643, -643)
							.set_paraData("developerPayload",accountName)
							.set_appendData("retry", msg.getData().getInt("retry", 0)+1)
							.setGet().start();
						}
					}
				}catch (JSONException e) {
					Error_log.ipart_ErrProcess(e,msg);

				}catch (NumberFormatException e) {
					Error_log.ipart_ErrProcess(e,msg);

				}
				catch (Exception e) {
					Error_log.ipart_ErrProcess(e,msg);

				}
				break;

			case -643:
				// Failure code: retries under the same limit as case 643, but only while IAP is
				// still empty.
				if("".equals(IAP)&&msg.getData().getInt("retry",0)<3){
					String accountName = "";
					try {
						AccountManager manager = AccountManager.get(m_activity); 
						Account[] accounts = manager.getAccountsByType("com.google"); 
					    accountName = accounts[0].name; 
					} catch (Exception s) {
					}

					new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/api/apps/pay/apps.google.iap.php?", handler, 643, -643)
					.set_paraData("developerPayload",accountName)
					.set_appendData("retry", msg.getData().getInt("retry", 0)+1)
					.setGet().start();
				}
				break;
			}
		}
	};

	/**
	 * Handles the purchase-type reply for a tapped product. If s equals 1 and RUrl is null, the
	 * whole reply plus the current selection goes to Bill_Page2 under request code 1. If s equals
	 * 1 with RUrl set, or s equals 2, RMsg is shown in a dialog whose yes button requests cancel
	 * information. Any other s value toasts sysDesc.
	 */
	void parsePurchaseType(Message msg){
		try {
			JSONObject obj = new JSONObject(msg.getData().getString("result"));
			final DialogBuilder talk;
			
			if(obj.getInt("s")==1){
				//如果沒有錯誤訊息
				if(obj.isNull("RUrl")){
					Intent intent = new Intent(m_activity,Bill_Page2.class);
					intent.putExtra("json", msg.getData().getString("result"));
					intent.putExtra("select_region_txt", select_region_txt);
					intent.putExtra("select_region_val", select_region_val);
					intent.putExtra("product_ct", product_ct);
					intent.putExtra("product_name", product_name);
					intent.putExtra("product_txt", product_txt);

					startActivityForResult(intent, 1);
				}
				else{
					talk = new DialogBuilder(self,0);			
					talk.setMessage(obj.getString("RMsg"))
					.setYesClick(getString(R.string.ezdating_string00000148), new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							talk.dismiss();
							loadCANCELInfo();
						}
					})
					.setNoClick(getString(R.string.ezdating_string00000005), new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							talk.dismiss();
						}
					})
					.show();
				}
			}
			else if(obj.getInt("s")==2){
				talk = new DialogBuilder(self,0);			
				talk.setMessage(obj.getString("RMsg"))
				.setYesClick(getString(R.string.ezdating_string00000148), new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						talk.dismiss();
						loadCANCELInfo();
					}
				})
				.setNoClick(getString(R.string.ezdating_string00000005), new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						talk.dismiss();
					}
				})
				.show();
			}
			else{
				RareFunction.ToastMsg(m_activity,obj.getString("sysDesc"));
			}


		} catch (JSONException e) {
			// A JSON failure is both logged and reported together with the raw reply text.
			Error_log.ipart_ErrProcess(e,msg);
			Error_log.send_WebViewreport(995,"[SOS ValueAdd Can`t parse JSON]",msg.getData().getString("result"));
		} 
		catch (Exception e) {
			Error_log.ipart_ErrProcess(e,msg.getData().getString("result"));
		}

	}
	/**
	 * Holds one region's val and txt; the constructor takes val first.
	 */
	class Region{
		String val = null,txt=null;
		public Region(String val2,String txt2){
			txt=txt2;val=val2;
		}
	}
	Region[] Region_arr;
	/**
	 * Stored as the tag on each product row, so the click listener reads ct, txt and show from the
	 * tapped view.
	 */
	class ProductType{
		String ct = null,txt=null,show=null;
		public ProductType(String ct2,String txt2,String show2){
			ct=ct2;txt=txt2;show=show2;
		}
	}
	ProductType[] ProductType_arr;
	
	/**
	 * Builds the page from the region and product reply. When s equals 1 it stores iCoins, wires
	 * the top box to Page1Menu, fills Region_arr, then inflates one row per ProductType and
	 * appends it to the top box. An empty Region array sends a report and finishes the page, and
	 * product rows are built only when regions exist. Afterwards the invite banner is shown or
	 * hidden from inviteBanner.
	 */
	void parseRegion(Message msg){
		try {
			final JSONObject obj = new JSONObject(msg.getData().getString("result"));


			if(obj.getInt("s")==1){
				JSONArray region = obj.getJSONArray("Region");
				JSONArray product_type = obj.getJSONArray("ProductType");
				iCoin = obj.getInt("iCoins");

				
				findViewById(galsarex.com.eddate.R.id.top_box).setOnClickListener(new View.OnClickListener(){
					public void onClick(View v){

						Intent intent = new Intent(m_activity,Page1Menu.class);
						try {
							// Re-reads iCoins from the captured reply at click time; if that
							// fails, Page1Menu gets 0.
							intent.putExtra("iCoin", obj.getInt("iCoins"));
						} catch (JSONException e) {
							intent.putExtra("iCoin",0);
						}
			            // Page1Menu's result comes back under request code 8899 in
			            // onActivityResult.
			            m_activity.startActivityForResult(intent, 8899);
			   			m_activity.overridePendingTransition(galsarex.com.eddate.R.anim.slid_up,galsarex.com.eddate.R.anim.not_move);
					}
				});	
				if(region.length()>0){
					String[] region_str = new String[region.length()];
					JSONObject _option;
					Region_arr = new Region[region.length()];

					LinearLayout mymenu = (LinearLayout)findViewById(galsarex.com.eddate.R.id.top_box);
					for(short i=0;i<region.length();i++){
						_option = region.getJSONObject(i);

						Region_arr[i] = new Region(_option.getString("val"),_option.getString("txt"));
						region_str[i] = _option.getString("txt");
						_option.getBoolean("def");
					}

					if(product_type.length()>0){
						ProductType_arr = new ProductType[product_type.length()];
						
						for(short i=0;i<product_type.length();i++){
							_option = product_type.getJSONObject(i);

							View view = this.getLayoutInflater().inflate(galsarex.com.eddate.R.layout.valueadd_sea_item_v3,null);
							view.setTag(new ProductType(_option.getString("ct"),_option.getString("txt"),_option.getString("show")));
							
							//如果有給新商品remark。
							if(!_option.isNull("remark")){
								// The new badge is visible only when remark is present and equals
								// 1; otherwise it is INVISIBLE and keeps its layout space.
								view.findViewById(galsarex.com.eddate.R.id.valuesea_new).setVisibility((_option.getInt("remark")==1)?View.VISIBLE:View.INVISIBLE);
							}else{
								view.findViewById(galsarex.com.eddate.R.id.valuesea_new).setVisibility(View.INVISIBLE);
							}
							
							((TextView)view.findViewById(lib.image.R.id.title)).setText(new PicText(self,_option.getString("txt")).getText());
							((TextView)view.findViewById(galsarex.com.eddate.R.id.body)).setText(new PicText(self,_option.getString("show")).getText());

							view.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									product_ct=((ProductType)v.getTag()).ct;
									product_txt=((ProductType)v.getTag()).txt;
									product_name=((ProductType)v.getTag()).show;
									
									// Sends the current region value as site and the row's ct as
									// mode.
									loadPurchaseType(select_region_val,((ProductType)v.getTag()).ct);
								}});
							//最後一項要關閉虛線
							if(i==(product_type.length()-1)){
								view.findViewById(galsarex.com.eddate.R.id.line).setVisibility(View.GONE);
							}

							// Appending at getChildCount places each row after the views already
							// in top_box, which keeps the server's order.
							mymenu.addView(view,mymenu.getChildCount());
						}
					}
				}
				else{

					Error_log.send_WebViewreport(995,"[SOS ValueAdd NODATA]",msg.getData().getString("result"));

					finish();
				}

				// Banner visibility changes only when inviteBanner is present: "1" shows it, any
				// other value hides it, and a missing key leaves the layout default.
				if(!obj.isNull("inviteBanner")){
					RareFunction.debug("Get inviteBanner : "+obj.getString("inviteBanner"), 2);
					if ("1".equals(obj.getString("inviteBanner"))) {
						findViewById(galsarex.com.eddate.R.id.iv_banner).setVisibility(View.VISIBLE);
						findViewById(galsarex.com.eddate.R.id.iv_banner).setOnClickListener(new View.OnClickListener(){

							@Override
							public void onClick(View v) {
								
								// Pay zone 1 together with the zh_tw login language opens
								// Action_select; every other case opens the invite-code page.
								if (UserConfig.getInstance().PayCountryZone == 1 && "zh_tw".equals(RareFunction.getLoginLang(self))) {
									Error_log.SaveTrack("金流PAGE1-去活動頁");
									startActivityForResult(new Intent(self, Action_select.class), 117);
								}else{
									Error_log.SaveTrack("金流PAGE1-去邀請碼");
									startActivityForResult(new Intent(self, Action2013_inviteCode.class), 117);
								}
								
								
							}});
					}else{
						findViewById(galsarex.com.eddate.R.id.iv_banner).setVisibility(View.GONE);
					}
				}
				
			}
			else{
				RareFunction.ToastMsg(m_activity,obj.getString("sysDesc"));
			}


		} catch (JSONException e) {
			Error_log.ipart_ErrProcess(e,msg);
			Error_log.send_WebViewreport(995,"[SOS ValueAdd Can`t parse JSON]",msg.getData().getString("result"));
		} 
		catch (Exception e) {
			Error_log.ipart_ErrProcess(e,msg.getData().getString("result"));
		}
	}
	
	/**
	 * A negative result from Bill_Page2 (request 1) closes this page too. From Page1Menu (request
	 * 8899), result 1 loads point products and result 2 loads cancel info.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent){

		if(requestCode==1 && resultCode<0){
			this.finish();
		}
		
		if(requestCode==8899){
			if(resultCode==1){
				loadIcoinProduct();
			}
			else if(resultCode==2){
				loadCANCELInfo();
			}
		}
			
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Uses the same POST parameters as loadProduct, and its reply arrives as 1111 or the cache
	 * code 1112, both handled by parseRegion.
	 */
	public void loadNation(){

		HttpLoader load = new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/pay/android/apps_region.api.php?", handler, 1111, -1111);
		load.set_paraData("CID",CID);
		load.set_paraData("SID",SID);
		load.set_paraData("REF",REF);
		load.SetCache(1112, 60000L, true);
		load.setPost().start();
	}

	/**
	 * Reuses the dialog if one is still referenced instead of stacking a second. It cannot be
	 * cancelled by the user, so it stays until the handler receives the next reply.
	 */
	public void callProcessBox(){
		if(m_progress==null)
			m_progress = new ProgressDialog(m_activity);

		m_progress.setMessage(this.getResources().getString(R.string.ezdating_string00000259));
		m_progress.setCancelable(false);
		m_progress.show();
	}
	
	public void loadProduct() {
		callProcessBox();

		HttpLoader load = new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/pay/android/apps_value.api.php?", handler, 2111, -2111);
		load.set_paraData("CID",CID);
		load.set_paraData("SID",SID);
		load.set_paraData("REF",REF);
		// The reply may also arrive as 2112, the code given to SetCache with a 60000 ms argument;
		// the handler treats it like 2111.
		load.SetCache(2112, 60000L, true);

		load.setPost().start();
	}
	
	/**
	 * No cache is set, so every tap asks the server again; site and mode are sent alongside CID,
	 * SID and REF.
	 */
	public void loadPurchaseType(String site,String mode) {
		callProcessBox();

		HttpLoader load = new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/pay/android/apps_ptype.api.php?", handler, 3111, -3111);
		load.set_paraData("CID",CID);
		load.set_paraData("SID",SID);
		load.set_paraData("REF",REF);
		load.set_paraData("site",site);
		load.set_paraData("mode",mode);
		

		load.setPost().start();
	}
	
	
	/**
	 * Reply 4444 either opens Bill_cancel or shows the server's message in an alert.
	 */
	public void loadCANCELInfo(){
		callProcessBox();
		
		HttpLoader load = new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/pay/android/apps_apply_cancel.api.php?", handler, 4444, -4444);
		load.set_paraData("CID",CID);
		load.set_paraData("SID",SID);
		load.set_paraData("REF",REF);
		
		load.setPost().start();
	}
	
	/**
	 * Reply 1222 opens iCoin_Shop only when the product list is non-empty.
	 */
	public void loadIcoinProduct(){
		callProcessBox();
		
		HttpLoader load = new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/pay/android/apps_point_product.api.php?", handler, 1222, -1222);
		load.set_paraData("CID",CID);
		load.set_paraData("SID",SID);
		load.set_paraData("REF",REF);
		
		load.setPost().start();
	}
	

		
}
