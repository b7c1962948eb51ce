/*
 * Shows a pop-up for a pushed message: the sender's locally stored profile appears beside the
 * message text from the GCM_BOX extra. From the pop-up the user can open the profile in
 * MainActivity or send a reply inline. A reply goes to the message or chat endpoint according to
 * the activity's action, MSG or CHAT, and then the pop-up closes.
 */
package com.galsarex.notify_work;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.galsarex.config.AppConfig;
import com.galsarex.config.UserConfig;
import com.galsarex.db.iPartDB;
import com.galsarex.function.MediaFunction;
import com.galsarex.function.RareFunction;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.obj_class.GCM_BOX;
import com.galsarex.obj_class.Profile;
import com.galsarex.part.IpartActivity;
import com.galsarex.part.MainActivity;

import galsarex.com.eddate.R;

public class Notify_Dialog extends IpartActivity
{
	TextView tv_title, tv_name, tv_info, tv_msg, tv_age;
	ImageView iv_photo, mask;
	GCM_BOX notifyBox;
	/**
	 * The handler runs on the main thread. msg.obj holds the profile's img value, which is
	 * decoded, cropped and shown; a null message or value leaves the photo unset.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg != null && msg.obj != null) iv_photo.setImageBitmap(RareFunction.getRectBitmap(MediaFunction.getBmp((String) msg.obj)));
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must run before setContentView in makeMsgView, because window features cannot be
		// requested once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		notifyBox = (GCM_BOX) this.getIntent().getSerializableExtra("box");
		makeMsgView();
	}

	void makeMsgView()
	{
		setContentView(R.layout.notify_popwin);
		findViewById(R.id.close).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// 關閉視窗
				finish();
			}
		});
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_name = (TextView) findViewById(R.id.tv_nickname);
		tv_info = (TextView) findViewById(R.id.tv_moreinfo);
		tv_msg = (TextView) findViewById(R.id.tv_msg);
		tv_age = (TextView) findViewById(R.id.tv_age);
		iv_photo = (ImageView) findViewById(R.id.iv_photo);
		mask = (ImageView) findViewById(R.id.mask);
		// tno must parse as an int. Profile and photo come from the local database, which is
		// closed before the views are filled.
		Profile profile = new Profile(Integer.parseInt(notifyBox.tno));
		iPartDB mDB = new iPartDB(self);
		profile.Load(mDB);
		profile.LoadPhoto(mDB);
		mDB.close();

		tv_name.setText(profile.nickname); // 暱稱
		tv_info.setText(String.format(" | %1$s | %2$s | ", profile.address, profile.job));
		tv_msg.setText(notifyBox.umsg);
		if (profile.vip == 1)
			mask.setImageResource(R.drawable.photo_vip);
		else mask.setImageResource(R.color.Empty);
		tv_age.setText(String.valueOf(profile.age)); // 年齡
		UserConfig.getInstance();
		// Only "F" selects the female icon and background; any other gender, including null, gets
		// the male ones.
		if ("F".equals(profile.gender))
		{
			tv_age.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.list_icon_girl), null, null, null);
			tv_age.setBackgroundResource(R.drawable.sex_female_bg);
		} else
		{
			tv_age.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.list_icon_boy), null, null, null);
			tv_age.setBackgroundResource(R.drawable.sex_male_bg);
		}

		findViewById(R.id.btn_go).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(self,MainActivity.class);
				intent.setAction("PROFILE");
				intent.putExtras(getIntent().getExtras());
				startActivity(intent);
				finish();
			}
		});
		((EditText) findViewById(R.id.edt_msg)).setOnEditorActionListener(new OnEditorActionListener()
		{

			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
			{
				// Done on the keyboard triggers the send button. Returning false lets the editor
				// also apply its default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					findViewById(R.id.btn_ok).performClick();
				}
				return false;
			}
		});
		findViewById(R.id.btn_ok).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Blank or whitespace-only text does nothing, and the pop-up stays open.
				if (((EditText) findViewById(R.id.edt_msg)).getText().toString().trim().length() > 0)
				{
					if (HttpLoader.m_cookieStore == null) // cookie 尚未載入時先載入使用者設定
						UserConfig.getInstance().Load(self);
					// If the cookie store is still null after UserConfig's Load, nothing is sent.
					// The user is taken to the profile in MainActivity instead, with the same
					// extras.
					if (HttpLoader.m_cookieStore != null)
					{
						if ("MSG".equals(getIntent().getAction())) // 留言
						{
							// No handler is passed, so the toast and finish run right after the
							// request starts, whatever its outcome. An action other than MSG or
							// CHAT sends nothing but still shows the toast.
							new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/gt/msg/index.php?", null, 31, -31)
									.set_paraData("msg", ((EditText) findViewById(R.id.edt_msg)).getText().toString().trim()).set_paraData("type", 0)
									.set_paraData("fno", profile.uno).setPost().start();
						} else if ("CHAT".equals(getIntent().getAction())) // 聊天
						{
							new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/gt/chat/index.php?", null, 4499)
									.set_paraData("fno", profile.uno).set_paraData("msg", ((EditText) findViewById(R.id.edt_msg)).getText().toString().trim()).setPost().start();
						}
						RareFunction.ToastMsg(self, "galsarex_error00001136");
						finish();
					} else
					{
						Intent intent = new Intent(self,MainActivity.class);
						intent.setAction("PROFILE");
						intent.putExtras(getIntent().getExtras());
						startActivity(intent);
						finish();
					}
				}
			}
		});
		// The photo is queued as a message, so it is set after onCreate returns rather than while
		// the layout is being built.
		Message m = new Message();
		m.obj = profile.img;
		handler.sendMessage(m);
	}

}
