/*
 * Shows a five-star rating prompt and records in the "ipart" preferences, under "ActionViewTime",
 * whether the prompt was dismissed or completed. The center button opens this app's store page and
 * posts "set5star"; coming back from the store runs a "get5star" check whose reply reaches the
 * shared handler. The reply code decides the outcome: on 1 or 2 the activity stores Long.MAX_VALUE
 * and closes. On any other code it offers a retry, which posts "set5star" again and is answered
 * through the same handler. The skip button stores the current time and closes.
 */
package com.galsarex.action;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsarex.config.AppConfig;
import com.galsarex.function.RareFunction;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.obj_gson.IPartApiResult;
import com.galsarex.part.IpartActivity;
import com.galsarex.record.Error_log;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import galsarex.com.eddate.R;

public class Action2013_Start5 extends IpartActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity=this;
		// Stamps the view time as soon as the prompt opens, so it counts as shown even if the user
		// leaves without pressing anything.
		getSharedPreferences("ipart", 0).edit().putLong("ActionViewTime", System.currentTimeMillis()).commit();
		Error_log.SaveTrack("五顆星");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.action2013_star5);
		TextView tv2=(TextView)findViewById(R.id.tv2);
		// The shared text uses "##" as its line-break marker, and the store name is swapped so the
		// copy names Google Play.
		tv2.setText(getString(R.string.ezdating_string00000105).replaceAll("##","\n").replaceAll("App Store","Google Play"));
		// indexOf returns -1 when "zh" is absent, so any login language without "zh" gets the
		// English banner.
		if(RareFunction.getLoginLang(activity).indexOf("zh")<=-1){
			((ImageView)findViewById(R.id.iv_title)).setImageResource(R.drawable.event_banner_en);
		}
		findViewById(R.id.tv_skip).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Skipping overwrites the stamp with the current time, unlike the Long.MAX_VALUE
				// written once the server reports a rating.
				getSharedPreferences("ipart", 0).edit().putLong("ActionViewTime", System.currentTimeMillis()).commit();
				finish();
			}
		});
		findViewById(R.id.btn_center).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request code 7748 is the one onActivityResult reacts to. The "set5star" post
				// that follows uses message code 1, which neither handler branch checks, so its
				// reply is only logged and parsed.
				startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+getPackageName())),7748);
                //送API紀錄USER按了5星評論
                new HttpLoader(AppConfig.HttpProtocol+ AppConfig.HOST_DOMAIN+"/gt/misc/index.php?", handler, 1,-1).set_paraData("type", "set5star").setPost().start();
			}
		});
	}
	/**
	 * Set in onCreate and used as the dialog context inside the handler.
	 */
	private Activity activity;
	/**
	 * Created on the first return from the store and reused afterwards; it is dismissed only when
	 * a 7456 reply arrives.
	 */
	ProgressDialog m_progress=null;
	Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			RareFunction.debug("AiOut", "start handler("+msg.what+") = " + msg.getData(),2);
			
			String x = msg.getData().getString("result");
			
		      Gson gson = new Gson();
		      Type collectionType = new TypeToken<IPartApiResult<String>>(){}.getType();
		      // Every message is parsed before its code is checked, so the switches below read the
		      // server's "s" field from this object.
		      IPartApiResult<String> result = (IPartApiResult<String>) gson.fromJson(x, collectionType);

			  // 7456 is the reply to the "get5star" request sent from onActivityResult.
			  if(msg.what==7456){
				  if(m_progress!=null&&m_progress.isShowing())m_progress.dismiss();
				  switch(result.s){
					  case 1:
						  AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					 		builder.setMessage(self.getString(R.string.ezdating_string00000292)).setPositiveButton(R.string.ezdating_string00000148, new DialogInterface.OnClickListener() {
					 		  public void onClick(DialogInterface dialog, int id) {    
					 			 // Long.MAX_VALUE replaces the timestamp to mark the rating as
					 			 // done, as opposed to the current time written on open or skip.
					 			 getSharedPreferences("ipart", 0).edit().putLong("ActionViewTime", Long.MAX_VALUE).commit();
					 			 dialog.dismiss();
	                             finish();
					  		  }
					 		 }).show();  
					  	break;
					  case 2:
						  getSharedPreferences("ipart", 0).edit().putLong("ActionViewTime", Long.MAX_VALUE).commit();
                          finish();
						  break;
					  default:
						  builder = new AlertDialog.Builder(activity);
						  builder.setMessage(self.getString(R.string.ezdating_string00000291)).setNegativeButton(R.string.ezdating_string00000005, new DialogInterface.OnClickListener() {
					  		  public void onClick(DialogInterface dialog, int id) {    
					  			dialog.dismiss();
								  finish();
					  		  }
					  		  }).setPositiveButton(self.getString(R.string.ezdating_string00000294), new DialogInterface.OnClickListener() {
					  		 public void onClick(DialogInterface dialog, int id) {
					  			dialog.dismiss();
					  			//送API紀錄USER按了5星評論
					  	        new HttpLoader(AppConfig.HttpProtocol+ AppConfig.HOST_DOMAIN+"/gt/misc/index.php?", handler, 2,-1).set_paraData("type", "set5star").setPost().start();
					  		}
					  		 }).show();  
						  break;
				  }
			  }else{
					  // Handles replies to a retry from either default branch; message code 1 from
					  // the center button falls through and does nothing.
					  if(msg.what==2){
					  switch(result.s){
					  case 1:
						  AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					 		builder.setMessage(self.getString(R.string.ezdating_string00000292)).setPositiveButton(R.string.ezdating_string00000148, new DialogInterface.OnClickListener() {
					 		  public void onClick(DialogInterface dialog, int id) {    
					 			 getSharedPreferences("ipart", 0).edit().putLong("ActionViewTime", Long.MAX_VALUE).commit();
					 			 dialog.dismiss();
	                             finish();
					  		  }
					 		 }).show();  
					  	break;
					  case 2:
						  getSharedPreferences("ipart", 0).edit().putLong("ActionViewTime", Long.MAX_VALUE).commit();
                          finish();
						  break;
					  default:
						  builder = new AlertDialog.Builder(activity);
						  builder.setMessage(self.getString(R.string.ezdating_string00000291)).setNegativeButton(R.string.ezdating_string00000005, new DialogInterface.OnClickListener() {
					  		  public void onClick(DialogInterface dialog, int id) {    
					  			dialog.dismiss();
								  finish();
					  		  }
					  		  }).setPositiveButton(self.getString(R.string.ezdating_string00000294), new DialogInterface.OnClickListener() {
					  		 public void onClick(DialogInterface dialog, int id) {
					  			dialog.dismiss();
					  			//送API紀錄USER按了5星評論
					  	        new HttpLoader(AppConfig.HttpProtocol+ AppConfig.HOST_DOMAIN+"/gt/misc/index.php?", handler, 2,-1).set_paraData("type", "set5star").setPost().start();
					  		}
					  		 }).show();  
						  break;
					  }
				  }
			  }
			
		}
	};
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the store return (7748) is handled, and resultCode is ignored, so the server is
		// asked whether the rating happened no matter how the store was left.
		switch(requestCode){
		case 7748:
			if(m_progress==null)m_progress = new ProgressDialog(activity);
			m_progress.setMessage(self.getString(R.string.ezdating_string00000259));
			m_progress.show();
			// A keep-alive GET whose reply carries code 7456, which the handler uses to dismiss
			// the progress dialog.
			HttpLoader loader = new HttpLoader(AppConfig.HttpProtocol+ AppConfig.HOST_DOMAIN+"/gt/misc/index.php?", handler, 7456,-1).set_paraData("type", "get5star").setGet().setKeepAlive();
			loader.start();
			break;
		}
		// Runs for every request code, after any handling above.
		super.onActivityResult(requestCode, resultCode, data);
	};
}
