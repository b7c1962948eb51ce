/*
 * Presents ways to earn VIP days: inviting friends, app offers and mobile games. onCreate sends a
 * GET with type "main" and the device IMEI, and the reply comes back as message 300. The handler
 * reads the "mission" object to show or hide the invite box and the game box. Clicks open
 * Action_appdriver, Action2013_inviteCode or Action_PhoneGameList2, and the app-offer screen
 * receives two VIP-day strings as extras.
 */
package com.galsarex.action;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galsarex.config.AppConfig;
import com.galsarex.function.RareFunction;
import com.galsarex.function.StringParser;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.moudle.PicText;
import com.galsarex.part.IpartActivity;
import com.galsarex.record.Error_log;

import galsarex.com.eddate.R;

import org.json.JSONException;
import org.json.JSONObject;

public class Action_select extends IpartActivity {
	private LinearLayout ll_eventbox1;
	private LinearLayout ll_eventbox2;
	private ProgressBar pro_preloading;

	private Context m_context;
	/**
	 * Set from the invite mission in the reply and shown in txt_msg3.
	 */
	private String inviteVipDays;
	private String appdriveVipDays;
	private String appdriveGetVipDays;

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 300) {
				try {
					JSONObject obj = new JSONObject(msg.getData().getString("result"));
					// Boxes change only when the status is 1 and "mission" is present; otherwise
					// they stay as the layout declares them.
					if (obj.getInt("s") == 1) {
						if (!obj.isNull("mission")) {
							RareFunction.debug("JSON:" + obj, 3);
							JSONObject mission = obj.getJSONObject("mission");
							if (!mission.isNull("invite")) {
								// An invite value of 1 shows the invite box with its day count,
								// and any other value hides it. When the "invite" key is missing,
								// the box is left as it is.
								if (mission.getJSONObject("invite").getInt("invite") == 1) {
									Action_select.this.inviteVipDays = mission.getJSONObject(
											"invite").getString("inviteVipDays");
									((TextView) Action_select.this
											.findViewById(R.id.txt_msg3))
											.setText(StringParser.iPairStrFormat(
													"galsarex_error00001798",
													Action_select.this.inviteVipDays));
									Action_select.this.ll_eventbox2.setVisibility(View.VISIBLE);

								} else {
									Action_select.this.ll_eventbox2.setVisibility(View.GONE);

								}
							}
							if (!mission.isNull("handtour")) {
								JSONObject o1 = mission.getJSONObject("handtour");
								// Only a show value of 1 reveals the game box and wires its
								// button; any other value leaves the box and button untouched.
								if (o1.getInt("show") == 1) {
									TextView t = (TextView) findViewById(R.id.txt_msg4);
									t.setText(new PicText(self, o1.getString("statement"))
											.getText());
									findViewById(R.id.ll_eventbox_3).setVisibility(View.VISIBLE);
									findViewById(R.id.btn_invateGame).setOnClickListener(
											new View.OnClickListener() {

												@Override
												public void onClick(View v) {
													Error_log.SaveTrack("免費列表-玩手遊 Click");

													startActivityForResult(new Intent(self,
															Action_PhoneGameList2.class), 117);
												}
											});
								}
							}

						}

					}
				} catch (JSONException e) {
					// Malformed JSON or missing keys are logged together with the message.
					Error_log.ipart_ErrProcess(e, msg);
				} catch (NumberFormatException ne) {
					Error_log.ipart_ErrProcess(ne, msg);
				} catch (Exception e) {

				}
			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.action_select);

		m_context = this;
		Error_log.SaveTrack("遊戲活動");
		ll_eventbox1 = (LinearLayout) findViewById(R.id.ll_eventbox_1);
		ll_eventbox2 = (LinearLayout) findViewById(R.id.ll_eventbox_2);
		pro_preloading = (ProgressBar) findViewById(R.id.pro_preloading);
		pro_preloading.setIndeterminate(false);
		// The reply arrives as message 300; type "main" asks for the mission summary rather than
		// the game list.
		new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/drive/index.php?", handler, 300)
				.set_paraData("type", "main")
				.set_paraData("imei", RareFunction.getImei(m_context))
				.setGet()
				.start();

		RelativeLayout relat = (RelativeLayout) findViewById(R.id.rl_downloadApp);
		relat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				RareFunction.debug("appdriver", 3);
				Intent intent = new Intent(self, Action_appdriver.class);
				// Action_appdriver shows a missing getVipDay as 0.
				intent.putExtra("vipDay", Action_select.this.appdriveVipDays);
				intent.putExtra("getVipDay", Action_select.this.appdriveGetVipDays);
				startActivity(intent);

			}

		});

		Button button = (Button) findViewById(R.id.btn_invateApp);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View paramView) {
				Error_log.SaveTrack("免費列表-邀請朋友 Click");
				startActivityForResult(new Intent(self, Action2013_inviteCode.class), 117);
			}
		});
		Button close = (Button) Action_select.this.findViewById(R.id.btn_home);
		close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View paramView) {
				finish();
			}
		});

	}
}
