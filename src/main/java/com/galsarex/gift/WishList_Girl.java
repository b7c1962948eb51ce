/*
 * Shows whether the user can make a wish and sets the page's text and OK button to match. check
 * asks the server for the status with a progress dialog up, and the handler applies the reply.
 * check runs on every resume and after any activity started here returns, so the screen follows
 * wishes made elsewhere.
 */
package com.galsarex.gift;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ParseException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.galsarex.config.AppConfig;
import com.galsarex.config.UserConfig;
import com.galsarex.function.RareFunction;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.part.IpartFragment;
import com.galsarex.record.Error_log;

import galsarex.com.eddate.R;

import org.json.JSONException;
import org.json.JSONObject;

public class WishList_Girl extends IpartFragment {	
	/**
	 * Shown by check, then dismissed and set to null by the handler after any reply, so the next
	 * check builds a fresh dialog.
	 */
	ProgressDialog m_progress = null;
	TextView body;
	Button btn_ok;
	TextView link;

	public static IpartFragment newInstance() {
    	WishList_Girl fragment = new WishList_Girl();
        return fragment;
    }	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		html = inflater.inflate(R.layout.gift_v3_wish, null);
		// A clickable root consumes taps that would otherwise reach views beneath this fragment.
		html.setClickable(true);
		
		//home
		html.findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener(){ 
			@Override public void onClick(View v) {
				self.ClosedisplayALLFragment();
            }});
		//我的禮物
		html.findViewById(R.id.div_menu1).setOnClickListener(new View.OnClickListener(){ 
			@Override public void onClick(View v) {
				self.MyGiftListClick();
            }});
		//送禮物
		html.findViewById(R.id.div_menu2).setOnClickListener(new View.OnClickListener(){ 
			@Override public void onClick(View v) {
				self.SendGiftListClick();
            }});
		
		body = (TextView) html.findViewById(R.id.textView2);
		btn_ok = (Button) html.findViewById(R.id.btn_ok);
		link = (TextView) html.findViewById(R.id.link);
		
		// Only pay zone 1 shows the link. It opens a web page in an outside viewer with request
		// code 117, and returning re-runs check through onActivityResult.
		if (UserConfig.getInstance().PayCountryZone == 1) {
			link.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Uri u  = Uri.parse(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/ilife/familymart/brand12/data.php");
						Intent it = new Intent(Intent.ACTION_VIEW,u);
						self.startActivityForResult(it, 117);
					}
			});
		}		
		else 
		{
			link.setVisibility(View.GONE);
		}
		
		return html;
	}

	/**
	 * Asks the server for this user's wish status (type=wishCheck). Case 1 of the handler applies
	 * the reply.
	 */
	private void check()
	{
		if(m_progress == null)
			m_progress = new ProgressDialog(self);
		m_progress.setMessage(getResources().getString(R.string.ezdating_string00000259));
		m_progress.show();
		
		HttpLoader loader = new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/gt/interest/index.php?", handler, 1); 
		loader.set_paraData("type", "wishCheck");
		
		loader.setGet().start();
	}
	
	private Handler handler = new Handler() { 
		@Override public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			
			switch (msg.what){
			case 1:
				try {
					JSONObject resultjson = new JSONObject(data.getString("result"));
					if (resultjson.getInt("s") == 1) {
						// wished sets the state. 0 lets the button open Wish_Activity. -1 shows a
						// message and disables the button. -2 enables it like 0 and also shows the
						// server's notice with a shortcut to Wish_Activity. Any other value toasts
						// a non-empty notice and disables the button with different text.
						if(resultjson.getInt("wished") == 0)
						{
							body.setText("galsarex_error00000025");
							btn_ok.setBackgroundResource(R.drawable.btn_pink_2);
							btn_ok.setOnClickListener(new View.OnClickListener(){
							@Override public void onClick(View v) {
								self.startActivityForResult(new Intent(getActivity(), Wish_Activity.class), 2257);
							}
							});
						}
						else if(resultjson.getInt("wished") == -1)
						{
							RareFunction.showMessageDialog(self, self.getResources().getString(R.string.ezdating_string00000201), "galsarex_error00001002");
							body.setText("galsarex_error00000025");
							btn_ok.setBackgroundResource(R.drawable.btn_gray_3);
							btn_ok.setOnClickListener(null);
						}	
						else if(resultjson.getInt("wished") == -2){
							body.setText("galsarex_error00000025");
							btn_ok.setBackgroundResource(R.drawable.btn_pink_2);
							btn_ok.setOnClickListener(new View.OnClickListener(){
							@Override public void onClick(View v) {
								self.startActivityForResult(new Intent(getActivity(), Wish_Activity.class), 2257);
							}
							});
							new AlertDialog.Builder(self)
							.setMessage(resultjson.getString("notice"))
							.setPositiveButton(R.string.ezdating_string00000148, new DialogInterface.OnClickListener() {									
								@Override
								public void onClick(DialogInterface dialog, int which) {
									self.startActivityForResult(new Intent(getActivity(), Wish_Activity.class), 2257);
									dialog.dismiss();
								}
							})
							.setNegativeButton(R.string.ezdating_string00000005, new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
							.show();
						}
						else
						{
							try
							{
								// The notice is optional here, so if it is missing or empty the
								// toast is skipped.
								if(!resultjson.isNull("notice") && !"".equals(resultjson.getString("notice")))
								{
									Toast.makeText(self, resultjson.getString("notice"), Toast.LENGTH_SHORT).show();
								}
							}
							catch(Exception ex){}
							body.setText("galsarex_error00000026");
							btn_ok.setBackgroundResource(R.drawable.btn_gray_3);
							btn_ok.setOnClickListener(null);
						}
					}
					else
					{
						RareFunction.ToastMsg(self, resultjson.getString("sysDesc"));
					}
				} catch (JSONException e) {
					Error_log.ipart_ErrProcess(e, msg);
				} catch (ParseException e) {
					Error_log.ipart_ErrProcess(e, msg);
				} catch (Exception ex) {
					Error_log.ipart_ErrProcess(ex, msg);
				}
				break;
			}
			// Runs after every message, failures included, so any reply closes the dialog.
			if(m_progress != null)
			{
				m_progress.dismiss();
				m_progress = null;
			}
		} 
	};

	
	
	
	
	/**
	 * Every request code and result code re-runs check, so a wish just made in Wish_Activity
	 * (2257) shows up at once.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		check();
	}
	@Override
	public void onResume() {
		// A return from an activity can reach check through both this and onActivityResult. The
		// dialog is reused if it is still open.
		super.onResume();
		check();
	}
}
