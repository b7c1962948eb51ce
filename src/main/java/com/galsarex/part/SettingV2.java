/*
 * Settings screen that shows the account's notification, do-not-disturb, password-lock and
 * language options, and sends changes back to the server when the user leaves. In onCreate, the
 * settings JSON comes either from the copy cached under SETTING_KEY in the "ipart" preferences or
 * from a GET request; parse() then fills the views through SettingResult. The handler gets every
 * HTTP result by its msg.what code, caches and parses setting responses, and also shows and hides
 * the progress dialog. exit() and onSaveInstanceState call save(), which packs the checkboxes into
 * two bit masks and posts them along with the do-not-disturb times, which are kept as HHmm strings
 * in view tags. The password-lock checkbox shares its state with PasswdLock through that class's
 * own preferences file.
 */
package com.galsarex.part;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.galsarex.config.AppConfig;
import com.galsarex.config.UserConfig;
import com.galsarex.db.IMDB;
import com.galsarex.db.iPartDB;
import com.galsarex.function.MarketSwitch;
import com.galsarex.function.RareFunction;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.moudle.IpartDictionary;
import com.galsarex.moudle.IpartImageCenter;
import com.galsarex.moudle.PasswdLock;
import com.galsarex.obj_class.IF_FragmentWebView;
import com.galsarex.obj_gson.IPartUserInfo;
import com.galsarex.record.Error_log;
import com.galsarex.setting.AboutIpart;
import com.galsarex.setting.ChangeLoginPassword;
import com.galsarex.setting.LoveBombSelfMsg;
import com.galsarex.setting.MsgSetting;
import com.ed.mvc.activity.DeleteAccountActvity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import galsarex.com.eddate.R;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingV2 extends Activity implements IF_FragmentWebView {
	/**
	 * Key of the last settings JSON in the "ipart" preferences. onCreate reads it to skip the
	 * network fetch, and handler cases 771 and 772 overwrite it with each server reply.
	 */
	public static String SETTING_KEY = "setting_key";
	Activity m_activity;
	CheckBox notifyOnOff;
	CheckBox cbox_nocall;
	CheckBox cbox_pwlock;
	/**
	 * Holds whatever Uri is handed in through setUri.
	 */
	public Uri Uri = null;
	/**
	 * Display format for the do-not-disturb times: hour 7, minute 5 gives "07:05". time2format
	 * gives "0705", which is stored in the view tag and sent to the server.
	 */
	String timeformat = "%1$02d:%2$02d";
	String time2format = "%1$02d%2$02d";

	@Override
	public void setUri(Uri uri) {
		Uri = uri;
	}
	/**
	 * Set by any pick in the language dialog. exit() then clears local data and finishes with
	 * result -99 instead of simply closing.
	 */
	boolean needRestart=false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_activity = this;
		// The order here must match the switch cases in the language dialog and the indices
		// parse() uses to map charset codes, e.g. index 7 pairs with "ar".
		items = new CharSequence[]{"繁體中文",
				"简体中文",
				"English",
				"日本語",
				"Bahasa Melayu",
				"Bahasa Indonesia",
				"Tiếng Việt",
				"العربية","ภาษาไทย","한국어"
				};
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_v2);

		notifyOnOff = (CheckBox) this.findViewById(R.id.notify_enable);
		cbox_nocall = (CheckBox) this.findViewById(R.id.cbox_nocall);
		cbox_pwlock = (CheckBox) this.findViewById(R.id.cbox_pwlock);
		// Delete account is started with request code 0. Its result codes 819 and 999 are handled
		// in onActivityResult.
		this.findViewById(R.id.delete_account).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(m_activity, DeleteAccountActvity.class);
				m_activity.startActivityForResult(intent, 0);
			}
		});

		// nocall
		this.findViewById(R.id.nocall_stime).setTag("0000");
		this.findViewById(R.id.nocall_etime).setTag("0900");

		SharedPreferences preferences = this.getSharedPreferences("ipart",
				Context.MODE_PRIVATE);
		// When a cached JSON exists the screen is filled from it with no network call. Otherwise
		// the GET reply reaches the handler as message 771, which caches and parses it.
		if (preferences.getString(SETTING_KEY, null) != null) {
			parse(preferences.getString(SETTING_KEY, null));
		} else {
			HttpLoader http = new HttpLoader(AppConfig.HttpProtocol
					+ AppConfig.HOST_DOMAIN + "/gt/me/index.php?", handler,
					771, -771);
			http.set_paraData("type", "setting").setGet().setKeepAlive().start();
		}

		this.findViewById(R.id.btn_home).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						exit();
					}
				});

		// Switching the master box either way sets all seven kind boxes to the same state.
		// Checking the last five of them also fires listen, which only acts once none of them is
		// checked.
		notifyOnOff
		.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0,
					boolean isChecked) {
				if (isChecked) {
					 ((CheckBox)findViewById(R.id.cbox_interest)).setChecked(true); 
					 ((CheckBox)findViewById(R.id.cbox_msg)).setChecked(true); 
					  ((CheckBox) findViewById(R.id.cbox_chat)).setChecked(true);
					  ((CheckBox) findViewById(R.id.cbox_mur)).setChecked(true);
					  ((CheckBox) findViewById(R.id.cbox_date)).setChecked(true);
					  ((CheckBox) findViewById(R.id.cbox_voice)).setChecked(true);
					  ((CheckBox) findViewById(R.id.cbox_va)).setChecked(true);
				} else {
					 ((CheckBox) findViewById(R.id.cbox_interest)).setChecked(isChecked);
					 ((CheckBox) findViewById(R.id.cbox_msg)).setChecked(isChecked);
					 ((CheckBox) findViewById(R.id.cbox_chat)).setChecked(isChecked);
					  ((CheckBox) findViewById(R.id.cbox_mur)).setChecked(isChecked);
					  ((CheckBox) findViewById(R.id.cbox_date)).setChecked(isChecked);
					  ((CheckBox) findViewById(R.id.cbox_voice)).setChecked(isChecked);
					  ((CheckBox) findViewById(R.id.cbox_va)).setChecked(isChecked);
				}
				RefreshView();
			}
		});
		cbox_nocall
		.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0,
					boolean isChecked) {
				RefreshView();
			}
		});
		// The lock box starts checked only if the enable flag is true and a password is stored. It
		// is set before its listener is attached, so this does not start PasswdLock.
		if (this
				.getSharedPreferences(PasswdLock.PWD_SAVEKEY,
						Context.MODE_PRIVATE).getBoolean(
								PasswdLock.PWD_ENABLE, false)
						&& this.getSharedPreferences(PasswdLock.PWD_SAVEKEY,
								Context.MODE_PRIVATE).getString(
										PasswdLock.PWD, null) != null) {//開啟密碼鎖註記且有儲存密碼
			cbox_pwlock.setChecked(true);
		} else {
			cbox_pwlock.setChecked(false);
		}
		cbox_pwlock
		.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0,
					boolean isChecked) {
				// Checking writes the enable flag at once, then opens PasswdLock with CheckMode
				// false under request code 3301 so a password can be set.
				if (isChecked) {
					m_activity
					.getSharedPreferences(PasswdLock.PWD_SAVEKEY,
							Context.MODE_PRIVATE)
							.edit()
							.putBoolean(PasswdLock.PWD_ENABLE, true)
							.commit();
					RefreshView();
					Intent LockActivity = new Intent(m_activity,
							PasswdLock.class);
					LockActivity.putExtra("CheckMode", false);
					startActivityForResult(LockActivity, 3301);
				} else {
					// Unchecking also removes the stored password, so the check in onCreate finds
					// the lock off next time.
					m_activity
					.getSharedPreferences(PasswdLock.PWD_SAVEKEY,
							Context.MODE_PRIVATE)
							.edit()
							.putBoolean(PasswdLock.PWD_ENABLE, false)
							.putBoolean(PasswdLock.PWD_ENABLE, false)
							.remove(PasswdLock.PWD).commit();
					RefreshView();
				}
			}
		});
		this.findViewById(R.id.change_pw).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent LockActivity = new Intent(m_activity,
								PasswdLock.class);
						// EditMode is added only when a password already exists; otherwise
						// PasswdLock gets only CheckMode false.
						if (m_activity.getSharedPreferences(
								PasswdLock.PWD_SAVEKEY,
								Context.MODE_PRIVATE).contains(
										PasswdLock.PWD)) {
							LockActivity.putExtra("EditMode", true);
						}
						LockActivity.putExtra("CheckMode", false);
						startActivityForResult(LockActivity,
								3301);
					}
				});

		this.findViewById(R.id.nocall_stime).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The picker opens in 24-hour mode at the hour taken from the tag with
						// minute 0, e.g. tag "0900" opens at 9:00. The tag must start with two
						// digits.
						TimePickerDialog timePickerDialog = new TimePickerDialog(
								m_activity, timeSListener, Integer
								.parseInt(((TextView) findViewById(R.id.nocall_stime))
										.getTag().toString()
										.substring(0, 2)), 0, true);

						timePickerDialog.show();
					}
				});
		this.findViewById(R.id.nocall_etime).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						TimePickerDialog timePickerDialog = new TimePickerDialog(
								m_activity, timeEListener, Integer
								.parseInt(((TextView) findViewById(R.id.nocall_etime))
										.getTag().toString()
										.substring(0, 2)), 0, true);

						timePickerDialog.show();
					}
				});


		// The change-login-password row works only when fb_user_id is empty or missing (the
		// default is ""); any other value hides the row.
		if (preferences.getString("fb_user_id", "").matches("") ) {
			this.findViewById(R.id.change_loginpw).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent it = new Intent(m_activity,
									ChangeLoginPassword.class);
							m_activity.startActivityForResult(it,
									117);
						}
					});
		} else {
			this.findViewById(R.id.change_loginpw).setVisibility(View.GONE);
		}
		this.findViewById(R.id.about_ipart).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent it = new Intent(m_activity, AboutIpart.class);
						startActivity(it);
					}
				});
		this.findViewById(R.id.rl_selfmsg).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(m_activity,
								LoveBombSelfMsg.class));
					}
				});
		this.findViewById(R.id.msg_setting).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent it = new Intent(m_activity, MsgSetting.class);
						m_activity.startActivityForResult(it,
								117);
					}
				});
		// On the 360 market build the language row is hidden, though its click listener is still
		// attached below.
		if (MarketSwitch.is360()) {
			((RelativeLayout)findViewById(R.id.rl_lang)).setVisibility(View.GONE);
		}
		this.findViewById(R.id.rl_lang).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Any exception while building or showing the language dialog is caught
						// and ignored.
						try {
							new AlertDialog.Builder(m_activity)
							.setItems(
									items,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Each case dismisses the dialog, marks needRestart,
											// shows the chosen name and stores the locale code
											// through RareFunction.SetLang. These codes are the
											// same ones parse() maps back to items.
											switch (which) {
											case 0:
												dialog.dismiss();
												needRestart=true;
												((TextView) findViewById(R.id.tv_lang)).setText(items[which]);
												RareFunction.SetLang(m_activity,"zh_tw");
												break;
											case 1:
												dialog.dismiss();
												needRestart=true;
												((TextView) findViewById(R.id.tv_lang)).setText(items[which]);
												RareFunction.SetLang(m_activity,"zh_cn");
												break;
											case 2:
												dialog.dismiss();
												needRestart=true;
												((TextView) findViewById(R.id.tv_lang)).setText(items[which]);
												RareFunction.SetLang(m_activity,"en");
												break;
											case 3:
												dialog.dismiss();
												needRestart=true;
												((TextView) findViewById(R.id.tv_lang)).setText(items[which]);
												RareFunction.SetLang(m_activity,"ja_jp");
												break;
											case 4:
												dialog.dismiss();
												needRestart=true;
												((TextView) findViewById(R.id.tv_lang)).setText(items[which]);
												RareFunction.SetLang(m_activity,"ms_my");
												break;	
											case 5:
												dialog.dismiss();
												needRestart=true;
												((TextView) findViewById(R.id.tv_lang)).setText(items[which]);
												RareFunction.SetLang(m_activity,"id_id");
												break;
											case 6:
												dialog.dismiss();
												needRestart=true;
												((TextView) findViewById(R.id.tv_lang)).setText(items[which]);
												RareFunction.SetLang(m_activity,"vi_vn");
												break;
											case 7:
												dialog.dismiss();
												needRestart=true;
												((TextView) findViewById(R.id.tv_lang)).setText(items[which]);
												RareFunction.SetLang(m_activity,"ar");
												break;
											case 8:
												dialog.dismiss();
												needRestart=true;
												((TextView) findViewById(R.id.tv_lang)).setText(items[which]);
												RareFunction.SetLang(m_activity,"th_th");
												break;
											case 9:
												dialog.dismiss();
												needRestart=true;
												((TextView) findViewById(R.id.tv_lang)).setText(items[which]);
												RareFunction.SetLang(m_activity,"ko_kr");
												break;
											}
										}
									}).show();
						} catch (Exception e) {
						}
					}
				});
		// Only these five kind boxes get listen. Voice and va do not, so they never turn the
		// master switch off.
		if (((CheckBox) this
				.findViewById(R.id.cbox_interest)) != null) {
			((CheckBox) this
					.findViewById(R.id.cbox_interest))
					.setOnCheckedChangeListener(listen);
		}
		if (((CheckBox) this.findViewById(R.id.cbox_msg)) != null) {
			((CheckBox) this.findViewById(R.id.cbox_msg))
					.setOnCheckedChangeListener(listen);
		}
		if (((CheckBox) this.findViewById(R.id.cbox_chat)) != null) {
			((CheckBox) this.findViewById(R.id.cbox_chat))
					.setOnCheckedChangeListener(listen);
		}
		if (((CheckBox) this.findViewById(R.id.cbox_mur)) != null) {
			((CheckBox) this.findViewById(R.id.cbox_mur))
					.setOnCheckedChangeListener(listen);
		}
		if (((CheckBox) this.findViewById(R.id.cbox_date)) != null) {
			((CheckBox) this.findViewById(R.id.cbox_date))
					.setOnCheckedChangeListener(listen);
		}
		RefreshView();
	}
	CharSequence[] items ;
	/**
	 * When the last of the five kind boxes is unchecked, the master box is turned off. If it was
	 * on, its own listener then unchecks all seven boxes, including voice and va.
	 */
	CompoundButton.OnCheckedChangeListener listen = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// all notification kinds off turns the master switch off
			if (!((CheckBox) findViewById(R.id.cbox_mur)).isChecked()
					&& !((CheckBox) findViewById(R.id.cbox_msg)).isChecked()
					&& !((CheckBox) findViewById(R.id.cbox_interest)).isChecked()
					&& !((CheckBox) findViewById(R.id.cbox_date)).isChecked()
					&& !((CheckBox) findViewById(R.id.cbox_chat)).isChecked()) {
				notifyOnOff.setChecked(false);
			}
		}
	};

	// nocall&vv
	void RefreshView() {
		// In both branches these seven notification rows end up GONE. Only the password-lock rows
		// below depend on a checkbox.
		if (notifyOnOff.isChecked()) {
			this.findViewById(R.id.rl_nocall).setVisibility(View.GONE);
			this.findViewById(R.id.rl_vv).setVisibility(View.GONE);
			this.findViewById(R.id.rl_noti_type).setVisibility(View.GONE);
			this.findViewById(R.id.tv_vv).setVisibility(View.GONE);
			this.findViewById(R.id.tv_notitype).setVisibility(View.GONE);
			this.findViewById(R.id.rl_nocalltime).setVisibility(View.GONE);
			this.findViewById(R.id.textView10).setVisibility(View.GONE);
		} else {
			this.findViewById(R.id.rl_nocall).setVisibility(View.GONE);
			this.findViewById(R.id.rl_vv).setVisibility(View.GONE);
			this.findViewById(R.id.rl_noti_type).setVisibility(View.GONE);
			this.findViewById(R.id.tv_vv).setVisibility(View.GONE);
			this.findViewById(R.id.tv_notitype).setVisibility(View.GONE);
			this.findViewById(R.id.rl_nocalltime).setVisibility(View.GONE);
			this.findViewById(R.id.textView10).setVisibility(View.GONE);
		}
		// The change-password row, its divider and its label are shown only while the lock box is
		// checked.
		if (cbox_pwlock.isChecked()) {
			this.findViewById(R.id.change_pw).setVisibility(View.VISIBLE);
			this.findViewById(R.id.line13).setVisibility(View.VISIBLE);
			this.findViewById(R.id.textView12).setVisibility(View.VISIBLE);
		} else {
			this.findViewById(R.id.change_pw).setVisibility(View.GONE);
			this.findViewById(R.id.line13).setVisibility(View.GONE);
			this.findViewById(R.id.textView12).setVisibility(View.GONE);
		}
	}

	private ProgressDialog m_progress = null;
	/**
	 * Receives results by msg.what: 1001 shows a progress dialog, creating it on first use. 1002
	 * dismisses it, 771 and 772 carry settings JSON, 1 carries user info, and 100 carries a
	 * custom-status reply.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			RareFunction.debug("AiOut",  "setting handler(" + msg.what + ") = " + msg.getData(), 2);
			switch (msg.what) 
			{
			case 1001:
				if (m_progress == null) {
					m_progress = new ProgressDialog(m_activity);
					m_progress.setMessage(getResources().getString(
							R.string.ezdating_string00000259));
				}
				m_progress.show();
				break;
			case 1002:
				if (m_progress != null) {
					m_progress.dismiss();
					m_progress = null;
				}
				break;
			// A save reply (772) is cached and then falls through into 771, so the screen is
			// re-filled from the server's answer.
			case 772:
				getSharedPreferences("ipart", Context.MODE_PRIVATE)
				.edit()
				.putString(SETTING_KEY, msg.getData().getString("result"))
				.commit();
				// falls through
			case 771:		
				try {					
					if (m_progress != null) {
						m_progress.dismiss();
						m_progress = null;
					}
					getSharedPreferences("ipart", Context.MODE_PRIVATE)
							.edit()
							.putString(SETTING_KEY,
									msg.getData().getString("result"))
							.commit();
					parse(msg.getData().getString("result"));
				} catch (Exception ex) {
					// Any failure while caching or parsing is passed to Error_log together with
					// the message.
					Error_log.ipart_ErrProcess(ex, msg);
				}
				break;
			case 1:
				IPartUserInfo userinfo = new Gson().fromJson(
						msg.getData().getString("result"), new TypeToken<IPartUserInfo>() {
						}.getType());
				// UserConfig is updated and persisted only when the reply's s equals 1.
				if (userinfo.s == 1) {
					UserConfig.getInstance().ParseUserinfo(userinfo);
					UserConfig.getInstance().Save(m_activity);
				}
				break;
			case 100:
				try {
					JSONObject object = new JSONObject(msg.getData().getString("result"));
					// A stmt_custom_status of 0 hides the self-message row. A missing key or bad
					// JSON throws JSONException, which is printed and ignored.
					if (object.getInt("stmt_custom_status") == 0) {
						findViewById(R.id.rl_selfmsg).setVisibility(View.GONE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Fills the views from settings JSON and changes nothing unless s equals 1. Bits in
	 * notification_type mean on; bits in notifications mean off.
	 */
	void parse(String json) {
		SettingResult ret = new Gson().fromJson(json,
				new TypeToken<SettingResult>() {
				}.getType());
		if (ret.s == 1) {
			// The raw notification_type is kept in UserConfig. save() overwrites it with the value
			// rebuilt from the boxes.
			UserConfig.getInstance().act = ret.notification_type;
			// Bit 1 can only check the master box, never uncheck it. Checking fires the master
			// listener, which checks all seven kinds, and the lines below then override them.
			// Example: notification_type 5 and notifications 2 give master on, voice off, va on,
			// msg off and the other kinds on.
			if ((ret.notification_type & 1) > 0) {
				if (notifyOnOff != null) {
					notifyOnOff.setChecked(true);
				}
			}
			if ((ret.notification_type & 2) > 0) {
				if (((CheckBox) findViewById(R.id.cbox_voice)) != null) {
					((CheckBox) findViewById(R.id.cbox_voice)).setChecked(true);
				}
			} else {
				((CheckBox) findViewById(R.id.cbox_voice)).setChecked(false);
			}
			if ((ret.notification_type & 4) > 0) {
				if (((CheckBox) findViewById(R.id.cbox_va)) != null) {
					((CheckBox) findViewById(R.id.cbox_va)).setChecked(true);
				}
			} else {
				((CheckBox) findViewById(R.id.cbox_va)).setChecked(false);
			}
			// Inverted logic: a set bit leaves the box unchecked. With notifications 17, interest
			// (1) and date (16) end up unchecked.
			if (((CheckBox) findViewById(R.id.cbox_interest)) != null) {
				if ((ret.notifications & 1) > 0) {
					((CheckBox) findViewById(R.id.cbox_interest))
					.setChecked(false);
				} else {
					((CheckBox) findViewById(R.id.cbox_interest))
					.setChecked(true);
				}
			}
			if (((CheckBox) findViewById(R.id.cbox_msg)) != null) {
				if ((ret.notifications & 2) > 0) {
					((CheckBox) findViewById(R.id.cbox_msg)).setChecked(false);
				} else {
					((CheckBox) findViewById(R.id.cbox_msg)).setChecked(true);
				}
			}
			if (((CheckBox) findViewById(R.id.cbox_chat)) != null) {
				if ((ret.notifications & 4) > 0) {
					((CheckBox) findViewById(R.id.cbox_chat)).setChecked(false);
				} else {
					((CheckBox) findViewById(R.id.cbox_chat)).setChecked(true);
				}
			}
			if (((CheckBox) findViewById(R.id.cbox_mur)) != null) {
				if ((ret.notifications & 8) > 0) {
					((CheckBox) findViewById(R.id.cbox_mur)).setChecked(false);
				} else {
					((CheckBox) findViewById(R.id.cbox_mur)).setChecked(true);
				}
			}
			if (((CheckBox) findViewById(R.id.cbox_date)) != null) {
				if ((ret.notifications & 16) > 0) {
					((CheckBox) findViewById(R.id.cbox_date)).setChecked(false);
				} else {
					((CheckBox) findViewById(R.id.cbox_date)).setChecked(true);
				}
			}
			// Only a value of 1 changes the do-not-disturb box, and it can only check it.
			if (ret.no_bother == 1) {
				((CheckBox) findViewById(R.id.cbox_nocall)).setChecked(true);
			}
			// Known charset codes select the matching items entry. Any other code leaves the label
			// unchanged.
			if (findViewById(R.id.tv_lang)!=null) {
				if ("zh_tw".equals(ret.charset)) {
					((TextView) findViewById(R.id.tv_lang)).setText(items[0]);
				} else if ("zh_cn".equals(ret.charset)) {
					((TextView) findViewById(R.id.tv_lang)).setText(items[1]);
				} else if ("en".equals(ret.charset)) {
					((TextView) findViewById(R.id.tv_lang)).setText(items[2]);
				} else if ("ja_jp".equals(ret.charset)) {
					((TextView) findViewById(R.id.tv_lang)).setText(items[3]);
				} else if ("ms_my".equals(ret.charset)) {
					((TextView) findViewById(R.id.tv_lang)).setText(items[4]);
				} else if ("ar".equals(ret.charset)) {
					((TextView) findViewById(R.id.tv_lang)).setText(items[7]);
				}else if ("id_id".equals(ret.charset)) {
					((TextView) findViewById(R.id.tv_lang)).setText(items[5]);
				}else if ("vi_vn".equals(ret.charset)) {
					((TextView) findViewById(R.id.tv_lang)).setText(items[6]);
				}else if ("th_th".equals(ret.charset)) {
					((TextView) findViewById(R.id.tv_lang)).setText(items[8]);
				}
				else if ("ko_kr".equals(ret.charset)) {
					((TextView) findViewById(R.id.tv_lang)).setText(items[9]);
				}
			}
			// The HHmm string is split for display, e.g. "2230" shows "22:30". The raw string is
			// kept as the tag for the picker and for save().
			if (findViewById(R.id.nocall_stime) != null
					&& ret.no_bother_from != null) {
				((TextView) findViewById(R.id.nocall_stime)).setText(ret.no_bother_from.substring(0, 2) + ":"
						+ ret.no_bother_from.substring(2,ret.no_bother_from.length()));
				((TextView) findViewById(R.id.nocall_stime))
						.setTag(ret.no_bother_from);
			}
			if (findViewById(R.id.nocall_etime) != null
					&& ret.no_bother_to != null) {
				((TextView) findViewById(R.id.nocall_etime)).setText(ret.no_bother_to.substring(0, 2) + ":"
						+ ret.no_bother_to.substring(2,ret.no_bother_to.length()));
				((TextView) findViewById(R.id.nocall_etime))
						.setTag(ret.no_bother_to);
			}

			RefreshView();
		}
	}
	/**
	 * Gson fills these fields by name, so they must keep the JSON key names.
	 */
	class SettingResult {
		int s;
		int notification_type; // bits: 1 = notify_enable, 2 = cbox_voice, 4 = cbox_va
		String no_bother_from; // HHmm
		String no_bother_to; // HHmm
		int notifications; // set bit = turned off: 1 = interest, 2 = msg, 4 = chat, 8 = mur, 16 = date
		int no_bother;
		String charset;
	}
	/**
	 * Keeps the label and the tag in step, e.g. 7:05 sets the text "07:05" and the tag "0705".
	 * timeEListener does the same for the end time.
	 */
	TimePickerDialog.OnTimeSetListener timeSListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay,
				int minute) {
			((TextView) findViewById(R.id.nocall_stime)).setText(String.format(
					timeformat, hourOfDay, minute));
			findViewById(R.id.nocall_stime).setTag(String.format(
					time2format, hourOfDay, minute));
		}
	};
	TimePickerDialog.OnTimeSetListener timeEListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay,
				int minute) {
			((TextView) findViewById(R.id.nocall_etime)).setText(String.format(
					timeformat, hourOfDay, minute));
			findViewById(R.id.nocall_etime).setTag(String.format(
					time2format, hourOfDay, minute));
		}
	};

	// set data
	void save() {
		// Rebuilds both masks from the boxes. For example, master on, voice off and va on give 1|4
		// = 5; interest and date unchecked give 1|16 = 17.
		int notification_type = (notifyOnOff.isChecked()) ? 1 : 0;
		notification_type |= (((CheckBox) findViewById(R.id.cbox_voice))
				.isChecked()) ? 2 : 0;
		notification_type |= (((CheckBox) findViewById(R.id.cbox_va))
				.isChecked()) ? 4 : 0;
		// UserConfig is updated locally before the POST is sent, whatever the server later
		// replies.
		UserConfig.getInstance().act = notification_type;
		int notifications = (!((CheckBox) findViewById(R.id.cbox_interest))
				.isChecked()) ? 1 : 0;
		notifications |= ((CheckBox) findViewById(R.id.cbox_msg)).isChecked() ? 0
				: 2;
		notifications |= ((CheckBox) findViewById(R.id.cbox_chat)).isChecked() ? 0
				: 4;
		notifications |= ((CheckBox) findViewById(R.id.cbox_mur)).isChecked() ? 0
				: 8;
		notifications |= ((CheckBox) findViewById(R.id.cbox_date)).isChecked() ? 0
				: 16;

		// The reply comes back as 772, so the handler caches it and re-parses the screen.
		HttpLoader http = new HttpLoader(AppConfig.HttpProtocol
				+ AppConfig.HOST_DOMAIN + "/gt/me/index.php?", handler,
				772);
		http.set_paraData("type", "setting");
		http.set_paraData("notification_type", notification_type);
		http.set_paraData("notifications", notifications);
		http.set_paraData("no_bother", ((CheckBox) findViewById(R.id.cbox_nocall))
				.isChecked() ? 1 : 0);
		// Both times go out as the HHmm tags written by parse() or the time listeners.
		http.set_paraData("no_bother_from", ((TextView) findViewById(R.id.nocall_stime)).getTag().toString());
		http.set_paraData("no_bother_to", (String)((TextView) findViewById(R.id.nocall_etime)).getTag().toString());
		// charset is taken from RareFunction.getLoginLang, which reads the language stored by
		// SetLang, not the label on screen.
		http.set_paraData("charset", RareFunction.getLoginLang(m_activity));
		http.setPost().start();
	}

	// exit
	void exit() {
		// save() runs first, so the POST starts before either branch finishes the activity.
		save();
		if (needRestart) {
		// After a language change this stamps LoveBombTimeMark, shows the progress dialog, clears
		// both local databases and the dictionary cache, and finishes with result -99.
		this
		.getSharedPreferences("ipart",
				Context.MODE_PRIVATE).edit().putLong("LoveBombTimeMark", System.currentTimeMillis()).commit();
			Message msg=new Message();
			msg.what=1001;
			handler.sendMessage(msg);
			iPartDB db=new iPartDB(m_activity);
			db.clearAllData();
			db.DropInterestData();
			db.close();
			IMDB imdb=new IMDB(m_activity);
			imdb.clearAllData();
			imdb.close();
			IpartDictionary.DropCache();
			setResult(-99);
		finish();
		} else {
			// Without a language change, IpartImageCenter.Continue is called and the activity
			// closes. onDestroy makes the same call.
			IpartImageCenter.Continue();
			this.finish();
		}
	}

	@Override
	public void onBackPressed() {
		exit();
	}

	@Override
	protected void onDestroy() {
		IpartImageCenter.Continue();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Settings are also posted whenever the system saves instance state.
		save();
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result 819 is passed on to this screen's caller. Result 999 closes this screen and logs
		// out through MainActivity.
		if (resultCode == 819){
			setResult(819);
			finish();
	}else if(resultCode == 999){
		finish();
		MainActivity.getMain().LogoutClick("setting");	
		}
	}

}
