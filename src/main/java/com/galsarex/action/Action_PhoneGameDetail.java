/*
 * Detail screen for one phone game, built from the ActionPhoneGameRes passed as the "res" extra.
 * It loads the banner through IpartImageCenter and shows the title, plus the statement rendered
 * through PicText. When the game is installed, the play button launches its start activity
 * directly with the user's id and email; otherwise it opens the game's store URI. The handler
 * applies finished banner bitmaps sent as message 987.
 */
package com.galsarex.action;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsarex.config.UserConfig;
import com.galsarex.function.RareFunction;
import com.galsarex.moudle.ImageBox;
import com.galsarex.moudle.IpartImageCenter;
import com.galsarex.moudle.PicText;
import com.galsarex.part.IpartActivity;
import com.galsarex.record.Error_log;

import galsarex.com.eddate.R;

public class Action_PhoneGameDetail extends IpartActivity{
	ActionPhoneGameRes res;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.action_gamebase_main);
		try {
			// If reading the extra throws, the error is logged and finish() is requested.
			res=(ActionPhoneGameRes) getIntent().getSerializableExtra("res");
		} catch (Exception e) {
			Error_log.ipart_ErrProcess(e);
			finish();
		}
		IpartImageCenter.LoadBmp(handler, (ImageView)findViewById(R.id.tv_gamebanner), res.pic, "Action_PhoneGameDetail");
		findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView)findViewById(R.id.tv_gamename)).setText(res.title);
		((TextView)findViewById(R.id.tv_gameinfo)).setText(new PicText(self, res.statement).getText());
		
		findViewById(com.facebook.R.id.button).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Error_log.SaveTrack("立刻玩=>"+res.title+ " Click");
				// Checks whether the game's package is installed before launching it directly.
				if(RareFunction.CheckPackageExist(self,res.package_name)){
					RareFunction.debug(res.package_name+ ":"+res.startpoint, 3);
					Intent intent = new Intent(Intent.ACTION_MAIN);
					// Names the exact activity from startpoint inside package_name instead of
					// relying on a launcher intent.
					intent.setClassName(res.package_name, res.startpoint);
					// The numeric user id is sent as a String extra, next to the account email.
					intent.putExtra("uid", String.valueOf(UserConfig.getInstance().UNO));
					intent.putExtra("email", UserConfig.getInstance().user_email);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivityForResult(intent, 8877);
				}else{
					startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(res.gp_uri)), 8877);
				}
			}
		});
		
	}
	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// 987 is the code IpartImageCenter uses for a ready banner; the bitmap is applied to
			// its view and the holder released.
			if(msg.what==987){
				ImageBox box=(ImageBox)msg.obj;
				box.setBitmapToViewAndDestory();
			}
			super.handleMessage(msg);
		}
	};
}
