/*
 * Requests a remote photo through IpartImageCenter.LoadBmp, passing the handler and the
 * image_photo view. When a message with code 987 arrives, it shows the received bitmap in
 * image_back. It also sets the bitmap from RareFunction.getCircleBitmap on the view carried in the
 * ImageBox.
 */
package com.galsarex.test;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.galsarex.function.RareFunction;
import com.galsarex.moudle.ImageBox;
import com.galsarex.moudle.IpartImageCenter;

import galsarex.com.eddate.R;

public class testActivity extends Activity {
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only code 987 is handled; msg.obj must then be an ImageBox, or the casts below fail.
			if(msg.what == 987){
				((ImageView) findViewById(R.id.image_back)).setImageBitmap(((ImageBox)msg.obj).bmp);
				((ImageBox)msg.obj).iv.setImageBitmap(RareFunction.getCircleBitmap(((ImageBox)msg.obj).bmp));
				
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ed_regv1_p2);
		
		
		ImageView iv =(ImageView) findViewById(R.id.image_photo);
		
		IpartImageCenter.LoadBmp(handler, 
				iv, 
				"http://cdn.photos.example/ialbum/00/00/00/00/0000000/photo_0000000000m.jpg", "");
	}

}
