/*
 * Lists the signed-in member's cancellable billing items and sends a cancel request for the ones
 * the user ticks. onCreate derives the CID, SID and REF credentials and calls loadInfo. Its reply
 * comes back on the handler as message 4444 and goes to parseInfoResult, which builds one row per
 * product and wires each checkbox to add or remove that item's cancel_id in list. The cancel
 * button calls sendCancel only while list has entries; its reply comes back as 4445. Both requests
 * share one progress dialog, which the handler closes before it dispatches any message.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galsarex.config.AppConfig;
import com.galsarex.config.UserConfig;
import com.galsarex.function.RareFunction;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.part.IpartActivity;
import com.galsarex.record.Error_log;

import galsarex.com.eddate.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Bill_cancel extends IpartActivity  {
	/**
	 * Filled by parseInfoResult with one entry per element of the response's Product array; the
	 * checkbox tags index into this array.
	 */
	CancelItem[] items;
	/**
	 * Request credentials, set once in onCreate and sent with both loadInfo and sendCancel.
	 */
	String CID, SID, REF;
	/**
	 * Holds the cancel_id of each ticked row. Its size decides both the button colour and whether
	 * sendCancel may run.
	 */
	LinkedList<String> list = new LinkedList<String>();

	private Activity m_activity;
	private ProgressDialog m_progress = null;
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        setContentView(R.layout.valueadd_cancel);
        // Starts grey to match the empty list; the checkbox listener switches the colour as list
        // fills and empties.
        this.findViewById(R.id.btn_cancelbill).setBackgroundResource(R.color.font_888);
		this.findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener(){public void onClick(View arg0) {
			finish();
			overridePendingTransition(R.anim.slid_right, R.anim.slid_out_right);
		}});
		
		m_activity = this;
		((TextView)findViewById(R.id.tv_firstbody)).setText(String.valueOf(UserConfig.getInstance().UNO));
		try {
			// CID is the MD5 of a fixed prefix followed by the member number from UserConfig.
			CID = RareFunction.getMD5("CID_SALT_PLACEHOLDER" + String.valueOf(UserConfig.getInstance().UNO ));
			SID = RareFunction.getCookie("SID");
			// URL-decoding as UTF-8 is the only step that declares the caught exception; if it
			// throws, loadInfo is skipped and no rows appear.
			REF = URLDecoder.decode(RareFunction.getCookie("REF"), "UTF-8");
			loadInfo();
		} catch (UnsupportedEncodingException e) {
			Error_log.ipart_ErrProcess(e);
		}
		
		findViewById(R.id.btn_cancelbill).setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				// sendCancel strips the last character of the joined ids, so it needs at least one
				// id in list.
				if(list.size() > 0) {
					sendCancel();
				}
			}});
	}
	
	/**
	 * Posts the ticked ids with opt=apply_cancel. Success arrives as 4445. The handler has no case
	 * for -4445, so such a message only closes the progress dialog.
	 */
	void sendCancel() {
		callProcessBox();
		HttpLoader loader = new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/pay/android/apps_apply_cancel.api.php?", handler, 4445, -4445);
		loader.set_paraData("CID", CID);
		loader.set_paraData("SID", SID);
		loader.set_paraData("REF", REF);
		loader.set_paraData("opt", "apply_cancel");
		StringBuffer buffer = new StringBuffer();
		for (String s : list) {
			buffer.append(s);
			buffer.append(",");
		}
		// Removes the trailing comma: for list [12, 37] the loop builds "12,37," and this leaves
		// "12,37".
		buffer.delete(buffer.length() -1, buffer.length());
		loader.set_paraData("cancel_id", buffer.toString());
		loader.setPost().start();	
	}
	
	/**
	 * When s is 1, adds a row to ll_secbody for each product. Otherwise it shows sysDesc in a
	 * dialog whose button also closes this screen. Any parse failure is logged together with the
	 * raw result.
	 */
	void parseInfoResult(Message msg) {
		RareFunction.debug("AiOut", msg.getData().getString("result"));
		try {	
			JSONObject attObj = new JSONObject( msg.getData().getString("result") );
			if( attObj.getInt("s") == 1 ) {
				JSONArray product = attObj.getJSONArray("Product");
				items = new CancelItem[product.length()];
				LinearLayout ll = (LinearLayout)findViewById(R.id.ll_secbody);
				for( byte i=0; i< product.length(); i++ ) {
					JSONObject sub = product.getJSONObject(i);
					items[i] = new CancelItem(sub.getString("uno"), sub.getString("cid_name"), sub.getString("cancel_id"),sub.getString("def"), sub.getString("remark"));
					
					View v = getLayoutInflater().inflate(R.layout.valueadd_cancel_item, null);
					((TextView)v.findViewById(lib.image.R.id.title)).setText(items[i].cid_name);
					((TextView)v.findViewById(R.id.body)).setText(items[i].remark);
					// A def of "1" hides the checkbox, so that item can never enter list;
					// INVISIBLE still keeps its space in the row.
					if("1".equals(items[i].def))
					{
						v.findViewById(R.id.checkBox).setVisibility(View.INVISIBLE);
					}
					else
					{
						// The tag carries the row index as a Byte; the listener turns it back into
						// an int through toString and parseInt to find the matching CancelItem.
						v.findViewById(R.id.checkBox).setTag((byte)i);
						((CheckBox)v.findViewById(R.id.checkBox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
								if(arg1)
								{
									list.add(items[Integer.parseInt(arg0.getTag().toString())].cancel_id);
								}
								else
								{
									// remove(Object) drops only the first equal string, so two
									// ticked rows that share a cancel_id each keep one entry.
									list.remove(items[Integer.parseInt(arg0.getTag().toString())].cancel_id);
								}
								// Red while anything is ticked, grey once list is empty again.
								if(list.size() > 0)
								{
									findViewById(R.id.btn_cancelbill).setBackgroundResource(R.color.font_red_1);
								}
								else
								{
									findViewById(R.id.btn_cancelbill).setBackgroundResource(R.color.font_888);
								}
							}});
					}
					ll.addView(v);
				}
			} else {
				AlertDialog.Builder dia;
				dia = new AlertDialog.Builder(m_activity);
				dia.setMessage( attObj.getString("sysDesc") ).setPositiveButton( R.string.ezdating_string00000148, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}}).show();	
			}
		} catch(Exception e) {
			Error_log.ipart_ErrProcess(e, msg.getData().getString("result") );
		}
	}
	
	/**
	 * Sends only the credentials, with no opt value, and passes cache settings keyed by the same
	 * 4444 used as the success code.
	 */
	public void loadInfo() {
		callProcessBox();
		HttpLoader loader = new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/pay/android/apps_apply_cancel.api.php?", handler, 4444, -4444);
		loader.set_paraData("CID", CID);
		loader.set_paraData("SID", SID);
		loader.set_paraData("REF", REF);
		loader.SetCache(4444, 60000L, true);
		loader.setPost().start();	
	}
	
	/**
	 * Reuses the dialog if one is still open; close_progress nulls the field, so the next call
	 * creates a new dialog.
	 */
	public void callProcessBox() {
		if( m_progress == null ){
			m_progress = new ProgressDialog( m_activity );
		}
		m_progress.setMessage(getResources().getString(R.string.ezdating_string00000259));
		m_progress.show();
    }
    
    void close_progress() {
    	if( m_progress != null ) {
    		m_progress.dismiss();
        	m_progress = null;
    	}
    }
	
	/**
	 * Closes the progress dialog for every message, including codes that match no case, before
	 * parsing.
	 */
	Handler handler = new Handler() {
        public void handleMessage(Message msg) {
        	close_progress();
        	switch(msg.what) {
        	case 4444:
        		{
        			parseInfoResult(msg);
        		}
        		break;
        	case 4445:
        		try {		
    				JSONObject attObj = new JSONObject( msg.getData().getString("result") );
    				// On success, shows the server's txt and closes the screen. Otherwise it shows
    				// sysDesc and stays open with the same ticks, so the user can press the button
    				// again.
    				if( attObj.getInt("s") == 1 ) {
    					RareFunction.ToastMsg(m_activity, attObj.getString("txt"));
    					finish();
    				} else {
    					RareFunction.ToastMsg(m_activity, attObj.getString("sysDesc") );
    				}
    			} catch(Exception e) {
    				Error_log.ipart_ErrProcess(e, msg.getData().getString("result") );
    			}
        		break;
        	}
        }
	};
	
	/**
	 * Holds the five strings read from one Product element; the row uses cid_name, remark, def and
	 * cancel_id.
	 */
	class CancelItem
	{
		public String uno;
		public String cid_name;
		public String cancel_id;
		public String def;
		public String remark;
		
		public CancelItem(String u, String c_n, String c_i, String d, String r)
		{
			uno = u;
			cid_name = c_n;
			cancel_id = c_i;
			def = d;
			remark = r;
			
		}
	}
}
