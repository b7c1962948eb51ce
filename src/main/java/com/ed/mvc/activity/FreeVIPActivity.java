/*
 * Fetches one invite event from the server and fills the invite screen with its rules, title,
 * code, duration and reward text. It then lets the user share the event's text through the system
 * chooser. onCreate binds the views in init before loadData starts the request, because the
 * handler writes into those fields. The handler reads every value from the first element of the
 * response's "data" array.
 */
package com.ed.mvc.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galsarex.config.AppConfig;
import com.galsarex.function.RareFunction;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.part.IpartActivity;

import galsarex.com.eddate.R;

import org.json.JSONObject;

public class FreeVIPActivity extends IpartActivity {
	private TextView tex_invite;
	private TextView invite_title;
	private TextView invite_date;
	private TextView invite_rule;
	private TextView invite_getdate;
	private TextView inviteCode;
	/**
	 * Set by the handler and sent as the share text; it stays null until a response parses.
	 */
	String codetext = null;
	String title = null;
	private Button share;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.z_ed_activity_freevip);
		init();
		loadData();

	}
	void init() {
		invite_title = (TextView) findViewById(R.id.invite_title);
		tex_invite = (TextView) findViewById(R.id.tex_invite);
		inviteCode = (TextView) findViewById(R.id.inviteCode);
		invite_date = (TextView) findViewById(R.id.invite_date);
		invite_getdate = (TextView) findViewById(R.id.invite_getdate);
		invite_rule = (TextView) findViewById(R.id.invite_rule);
		share = (Button) findViewById(R.id.share);

		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	void loadData() {
		// The mask covers the screen until the handler runs, and it is hidden for every message
		// code.
		findViewById(R.id.loading_mask).setVisibility(View.VISIBLE);
		String url = AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/user/app_event.php?";
		RareFunction.debug("AiOut", "INVITE url = " + url, 2);
		new HttpLoader( url, handler, 1, -1).setGet().start();
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			RareFunction.debug("AiOut", "INVITE handler(" + msg.what + ") = " + msg.getData(), 2);
			findViewById(R.id.loading_mask).setVisibility(View.GONE);

			if (msg.what == 1) {
				try {
					JSONObject jso = new JSONObject(msg.getData().getString("result"));
					// A missing "data" array or first element makes these chained lookups throw.
					// The catch below then leaves the remaining views unfilled and the share
					// button without a listener.
					invite_rule.setText(jso.optJSONArray("data").optJSONObject(0).optString("activity_description"));
					title = jso.optJSONArray("data").optJSONObject(0).optString("title");
					invite_title.setText(title);
					tex_invite.setText(jso.optJSONArray("data").optJSONObject(0).optString("code_c"));
					codetext=jso.optJSONArray("data").optJSONObject(0).optString("receive_content");
					inviteCode.setText(jso.optJSONArray("data").optJSONObject(0).optString("code"));
					String activity_deadline =jso.optJSONArray("data").optJSONObject(0).optString("activity_deadline");
					// Removes the deadline from the duration text so it can be coloured
					// separately: "A to B" with deadline "B" gives "A to ". The deadline is matched
					// as plain text here.
					String reference_date = jso.optJSONArray("data").optJSONObject(0).optString("activity_duration_c").replace(activity_deadline, "");
					// The rest of the duration is drawn in white and the deadline in the accent
					// colour, on one line.
					invite_date.setText(
							Html.fromHtml("<Html>" +
									"<font color=\"#FFFFFF\">"+reference_date+"</font>"+
									"<font color=\"#AC8AFF\">"+activity_deadline+"</font></Html>"));
					invite_getdate.setText(jso.optJSONArray("data").optJSONObject(0).optString("vip_c"));
					// The listener is attached only after parsing succeeds, so tapping share does
					// nothing before the data arrives.
					share.setOnClickListener(shareClick);
				} catch (Exception ex) {
                    ex.printStackTrace();
				}

			}
		}
	};

	View.OnClickListener shareClick = new View.OnClickListener(){
		@Override
		public void onClick(View view) {
			// A plain-text send intent is wrapped in a chooser, so the user picks the target app
			// each time.
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, codetext);
			startActivity(Intent.createChooser(sendIntent, getString(R.string.ezdating_string00000330)));
		}
	};

}
