/*
 * Lists coin products grouped by type and sends a purchase for the product the user confirms.
 * onCreate builds the CID, SID and REF credentials and calls loadProduct. Its reply, 1111 or 1112,
 * goes to parseProduct, which rebuilds the list with one group view per Product element and one
 * tappable row per ct_case entry. Tapping a row or its body opens a confirm dialog, and confirming
 * calls SendBuy with that product's cid. The buy reply, 8888, is shown by parseBuyResult and then
 * also passed to parseProduct. The rows find their product through "i,j" tags, so productArr must
 * match the views parseProduct last built.
 */
package com.galsarex.bill;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galsarex.config.AppConfig;
import com.galsarex.config.UserConfig;
import com.galsarex.function.CommonFunction;
import com.galsarex.function.RareFunction;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.part.IpartActivity;
import com.galsarex.record.Error_log;

import galsarex.com.eddate.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class iCoin_Shop  extends IpartActivity  {
	/**
	 * The balance read from iCoins in a successful product reply; it is only stored here.
	 */
	int iCoin = 0;
	/**
	 * productTypes[i] describes group i, and productArr[i][j] is row j of that group, matching the
	 * tag "i,j".
	 */
	ProductType[] productTypes;
	Product[][] productArr;
	String CID, SID, REF;
	
	private Activity m_activity;
	private ProgressDialog m_progress = null;
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        setContentView(R.layout.valueadd_icoin_shop);
        m_activity = this;
        Error_log.SaveTrack("I幣商店");
        
		this.findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener(){public void onClick(View arg0) {
			finish();
			overridePendingTransition(R.anim.slid_right, R.anim.slid_out_right);
		}});
    
		try {
			// CID is the MD5 of a fixed prefix followed by the member number; if REF decoding
			// throws, loadProduct is skipped.
			CID = RareFunction.getMD5("CID_SALT_PLACEHOLDER" + String.valueOf(UserConfig.getInstance().UNO ));
			SID = RareFunction.getCookie("SID");
			REF = URLDecoder.decode(RareFunction.getCookie("REF"), "UTF-8");
			loadProduct();
		} catch (UnsupportedEncodingException e) {
			Error_log.ipart_ErrProcess(e);
		}
	}
	
	/**
	 * When s is 1, calls CommonFunction.relogin with this activity and then shows txt. Otherwise
	 * it shows sysDesc. Both dialogs only dismiss themselves.
	 */
	void parseBuyResult(Message msg) {
		RareFunction.debug("AiOut", msg.getData().getString("result"));
		try {	
			JSONObject attObj = new JSONObject( msg.getData().getString("result") );
			if( attObj.getInt("s") == 1 ) {
				CommonFunction.relogin(m_activity);
				AlertDialog.Builder dia = new AlertDialog.Builder(m_activity);
				dia.setTitle( "galsarex_error00001937" ).setMessage( attObj.getString("txt") ).setPositiveButton( R.string.ezdating_string00000148, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}}).show();
			} else {
				AlertDialog.Builder dia;
				dia = new AlertDialog.Builder(m_activity);
				dia.setTitle( "galsarex_error00001937" ).setMessage( attObj.getString("sysDesc") ).setPositiveButton( R.string.ezdating_string00000148, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}}).show();	
			}
		} catch(Exception e) {
			Error_log.ipart_ErrProcess(e, msg.getData().getString("result") );
		}
	}
	
	void parseProduct(Message msg) {
		RareFunction.debug("AiOut", msg.getData().getString("result"));
		try {	
			JSONObject attObj = new JSONObject( msg.getData().getString("result") );
			if( attObj.getInt("s") == 1 ) {
				// Read before Product; if iCoins is missing, getInt throws and no rows are
				// rebuilt.
				iCoin = attObj.getInt("iCoins");
				JSONArray product = attObj.getJSONArray("Product");
				productTypes = new ProductType[product.length()];
				productArr = new Product[product.length()][];
				LinearLayout ll = (LinearLayout)findViewById(R.id.ll_secbody);
				// Clears the old groups so that a repeat reply, including a buy reply passed on
				// from the handler, replaces the list instead of adding to it.
				ll.removeAllViews();
				for(byte i=0; i< product.length(); i++) {
					JSONObject sub = product.getJSONObject(i);
					View v = getLayoutInflater().inflate(R.layout.valueadd_page1_item, null);
					v.setTag(i);
					// The ct_show object supplies the group's txt, used as the title and as the
					// prefix of each row title, and show, used as the group body.
					productTypes[i] = new ProductType(sub.getJSONObject("ct_show").getString("ct"), sub.getJSONObject("ct_show").getString("txt"), sub.getJSONObject("ct_show").getString("show"));
					JSONArray ct_case = sub.getJSONArray("ct_case");
					productArr[i] = new Product[ct_case.length()];
					
					for(byte j=0; j< ct_case.length(); j++) {
						productArr[i][j] = new Product(sub.getJSONArray("ct_case").getJSONObject(j).getString("cid")
														, sub.getJSONArray("ct_case").getJSONObject(j).getString("currency")
														, sub.getJSONArray("ct_case").getJSONObject(j).getString("cid_name")
														, sub.getJSONArray("ct_case").getJSONObject(j).getString("cid_amount")
														, sub.getJSONArray("ct_case").getJSONObject(j).getString("remark"));
						View v_item = getLayoutInflater().inflate(R.layout.valueadd_submenu_item, null);
						// For group 1, row 2 the tag is "1,2". The row and its body both carry it
						// because either one can be the clicked view.
						v_item.setTag(i+","+j);
						v_item.findViewById(R.id.body).setTag(i+","+j);
						
						((TextView)v_item.findViewById(lib.image.R.id.title)).setText(productTypes[i].txt+" "+productArr[i][j].cid_name);
						((TextView)v_item.findViewById(R.id.body)).setText(productArr[i][j].cid_amount+" galsarex_error00000437 / galsarex_error00001051");
						v_item.findViewById(R.id.body).setOnClickListener(new View.OnClickListener(){
								public void onClick(final View v) {
									new AlertDialog.Builder(m_activity)
									.setMessage("galsarex_error00001051")
									.setPositiveButton(R.string.ezdating_string00000148, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											RareFunction.debug("productArr:"+productArr.length, 3);
											RareFunction.debug("v.getTag().toString():"+v.getTag().toString(), 3);
											// Splits the tag on the comma, so "1,2" picks
											// productArr[1][2], and sends that product's cid. It
											// reads the arrays at confirm time, so a rebuild in
											// between changes what is bought.
											SendBuy(productArr[Integer.parseInt(v.getTag().toString().split(",")[0])][Integer.parseInt(v.getTag().toString().split(",")[1])].cid);
											dialog.dismiss();
										}}).setNegativeButton(R.string.ezdating_string00000005, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
													int i) {
												dialog.dismiss();
											}}).show();
								}});
						
						// Same confirm flow as the body listener, without the debug logging.
						v_item.setOnClickListener(new View.OnClickListener(){
								public void onClick(final View v) {
									new AlertDialog.Builder(m_activity)
									.setMessage("galsarex_error00001051")
									.setPositiveButton(R.string.ezdating_string00000148, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											SendBuy(productArr[Integer.parseInt(v.getTag().toString().split(",")[0])][Integer.parseInt(v.getTag().toString().split(",")[1])].cid);
											dialog.dismiss();
										}}).setNegativeButton(R.string.ezdating_string00000005, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
													int i) {
												dialog.dismiss();
											}}).show();
								}});
						((LinearLayout)v.findViewById(R.id.extra)).addView(v_item);
					}
					
					((TextView)v.findViewById(lib.image.R.id.title)).setText(productTypes[i].txt);
					((TextView)v.findViewById(R.id.body)).setText(productTypes[i].show);
					ll.addView(v);
				}
			} else {
				// On failure the previous list, if any, was already cleared only if this branch is
				// not reached; here the views stay as they were.
				RareFunction.ToastMsg(m_activity, attObj.getString("sysDesc") );
			}
		} catch(Exception e) {
			Error_log.ipart_ErrProcess(e, msg.getData().getString("result") );
		}
	}
	
	public void loadProduct() {
		callProcessBox();
		// Success arrives as 1111, while the cache settings use 1112; the handler sends both codes
		// to parseProduct.
		HttpLoader loader = new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/pay/android/apps_point_product.api.php?", handler, 1111, -1111);
		loader.set_paraData("CID", CID);
		loader.set_paraData("SID", SID);
		loader.set_paraData("REF", REF);
		loader.SetCache(1112, 60000L, true);
		loader.setPost().start();	
	}
	
	/**
	 * Posts the chosen product's cid as prod_no together with a fixed ptype_id of 62.
	 */
	public void SendBuy(String prodNo) {
		callProcessBox();
		HttpLoader loader = new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/pay/android/apps_point_buy.api.php?", handler, 8888, -8888);
		loader.set_paraData("CID", CID);
		loader.set_paraData("SID", SID);
		loader.set_paraData("REF", REF);
		loader.set_paraData("ptype_id", 62);
		loader.set_paraData("prod_no", prodNo);
		loader.setPost().start();	
	}
	
	public void callProcessBox() {
		if( m_progress == null ) {
			m_progress = new ProgressDialog( m_activity );
		}
		m_progress.setMessage(getResources().getString( R.string.ezdating_string00000259 ));
		// Not cancelable, so Back cannot dismiss it while a request is running; only
		// close_progress removes it.
		m_progress.setCancelable(false);
        m_progress.show();
	}
	
	void close_progress() {
    	if( m_progress != null ) {
    		m_progress.dismiss();
        	m_progress = null;
    	}
    }
	
	
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
        	// Runs before every code, so the dialog closes even for -1111 or -8888, which match no
        	// case.
        	close_progress();
        	switch(msg.what)
        	{
        	case 8888:
        		parseBuyResult(msg);
        		// falls through: the buy result is also passed to parseProduct
        	case 1111:
        	case 1112:
        		// For a buy reply whose s is not 1, this shows sysDesc again as a toast on top of
        		// parseBuyResult's dialog.
        		parseProduct(msg);
        		break;
        	}
        }
	};
	
	/**
	 * Holds the five strings of one ct_case entry; cid is what SendBuy sends as prod_no.
	 */
	class Product {
		String cid, currency, cid_name, cid_amount, remark;
		
		public Product(String cid, String cur, String name, String amount, String remark) {
			this.cid = cid;
			this.currency = cur;
			this.cid_name = name;
			this.cid_amount = amount;
			this.remark = remark;
		}
	}
	
	/**
	 * Holds the three strings of one group's ct_show object.
	 */
	class ProductType {
		String ct, txt, show;
		
		public ProductType(String ct, String txt, String show) {
			this.ct = ct;
			this.txt = txt;
			this.show = show;
		}
	}
}
