/*
 * Lets a user compose and publish a dating post. onCreate checks mobile auth, requests zone and
 * location data, and restores the last choices from the SYSTEM_STATIC_DATA preferences. It also
 * wires single-choice grids for type, time and payer, plus budget and currency pickers. Every HTTP
 * reply comes back to the one handler, keyed by a request code whose negative is its failure code.
 * Tapping OK first calls init_date (code 8), and the handler then sends the user to billing, asks
 * to confirm the card cost, or goes straight to sendDateRequest, which validates, saves the
 * choices and posts add_date (code 1); success finishes with result 4475.
 */
package com.galsarex.dating;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.galsarex.config.AppConfig;
import com.galsarex.config.UserConfig;
import com.galsarex.function.RareFunction;
import com.galsarex.function.StringParser;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.part.IpartActivity;
import com.galsarex.record.Error_log;
import com.ed.mvc.activity.EDBillActivity;
import com.ed.mvc.controller.AccountKitController;
import com.ed.mvc.controller.LocationController;
import com.ed.mvc.type.SearchType;

import galsarex.com.eddate.R;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatingV2_CreateDate extends IpartActivity {

	/**
	 * Supplies the view ID tables; a cell's position in rl_type, rl_time or rl_whopay plus one is
	 * the value stored in type, time or pay.
	 */
	DatingSetup config = new DatingSetup();
	
	/**
	 * One-based selections, 1 by default. Values restored in onCreate must lie between 1 and the
	 * matching rl array's length, because each is used as array index value - 1 for performClick.
	 */
	int type = 1, time = 1, pay = 1;
	/**
	 * Shared by every request; handler cases 1 and -1 set it to null, after which the OK button
	 * skips showing it and sendDateRequest builds a new one.
	 */
	ProgressDialog m_progress = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.datingv2_createdating);

		AccountKitController iAccountController = new AccountKitController(self);
		// When this returns true the screen backs out and onCreate stops here.
		if (iAccountController.checkMobileAuth()) {
			self.onBackPressed();
			return;
		}

		// Zone request, answered as 4453 or -4453; both codes dismiss the progress dialog shown
		// below. The cache age is 1000*60*60*24 = 86,400,000 ms, one day.
		new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/gt/location/index.php?",
				this.handler, 4453, -4453)
				.set_paraData("type", "bigZone")
				.setGet().setKeepAlive().SetCache(4453, 1000L*60*60*24, true)
				.start();

		if (m_progress == null) {
			m_progress = new ProgressDialog(self);
		}
		m_progress.setMessage(getResources().getString(
				R.string.ezdating_string00000259));
		m_progress.show();

		Error_log.SaveTrack("建立約會");
		self.CloseInputWindow();

		// These keys are the same ones sendDateRequest writes, and each default is the field's
		// current value, so a first launch keeps nationKey and CityKey at -1 and type, time and
		// pay at 1.
		SharedPreferences settings = getSharedPreferences("SYSTEM_STATIC_DATA", 0);
		nationKey = settings.getInt("CommonSearchNation", nationKey);
		CityKey = settings.getInt("CommonSearchCity", CityKey);
		type = settings.getInt("DatingType", type);
		time = settings.getInt("DatingTime", time);
		pay = settings.getInt("DatingPay", pay);

		// 0 means no budget picked; sendDateRequest refuses to post for non-female users while it
		// stays 0.
		moneyselection = settings.getInt("DatingBudgetSelection", 0);
		budget_type = settings.getString("DatingBudgetType", "");
		if( !"".equals(budget_type) ) {
			((TextView) findViewById(R.id.tv_curtype)).setText(budget_type);
		}
		// An empty saved value also falls back, because earlier saves may hold "".
		budget = settings.getString("DatingBudget",
				this.getString(R.string.ezdating_string00000019));
		if ("".equals(budget)) {
			budget = getString(R.string.ezdating_string00000019);
		}
		((TextView) findViewById(R.id.edt_datecost_num)).setText(budget);

		content = settings.getString("DatingContent", "");
		((TextView) findViewById(R.id.edt_msg)).setText(content);

		// Returning false leaves every key to the EditText's normal handling.
		findViewById(R.id.edt_msg).setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				return false;
			}
		});
		// Uses the same result code, 4475, as a successful publish.
		findViewById(R.id.btn_home).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						setResult(4475);
						finish();
					}
				});

		SpannableStringBuilder spb = new SpannableStringBuilder();
		String rule = StringParser.iPairStrFormat("galsarex_error00001677",
				"galsarex_error00001678");
		spb.append(rule);
		int indx = rule.indexOf(" ",
				rule.indexOf("galsarex_error00001678") + 1);
		if (indx == -1) {
			indx = rule.length();
		}
		((TextView) findViewById(R.id.tv_rule)).setMovementMethod(LinkMovementMethod
				.getInstance());
		((TextView) findViewById(R.id.tv_rule)).setText(spb);

		// OK does not post yet: it asks init_date (reply 8 or -8) for the card figures first, and
		// the handler decides whether to post.
		findViewById(R.id.btn_ok).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (DatingV2_CreateDate.this.m_progress != null
								&& !DatingV2_CreateDate.this.m_progress
										.isShowing()) {
							DatingV2_CreateDate.this.m_progress.show();
						}
						
						new HttpLoader(AppConfig.HttpProtocol
								+ AppConfig.HOST_DOMAIN
								+ "/want_to_date/init_date.php?",
								DatingV2_CreateDate.this.handler, 8, -8)
								.set_paraData("uno",
										"" + UserConfig.getInstance().UNO).setGet()
								.start();
					}
				});

		// Female users never get the budget picker wired, matching sendDateRequest skipping both
		// budget checks for them; linearLayout2 is hidden either way.
		if (UserConfig.getInstance().isFemale()) {
			findViewById(R.id.rl_datecost).setVisibility(View.GONE);
			findViewById(R.id.linearLayout2).setVisibility(View.GONE);
		} else {
			findViewById(R.id.linearLayout2).setVisibility(View.GONE);
			findViewById(R.id.edt_datecost_num).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							final CharSequence[] items = DatingV2_CreateDate.this.self
									.getResources().getStringArray(
											R.array.budgets);
							AlertDialog.Builder builder = new AlertDialog.Builder(
									DatingV2_CreateDate.this.self);
							builder.setItems(items,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int item) {

											// Stored as item + 1 so 0 stays free for no choice:
											// picking the third entry (item 2) gives 3. This
											// number is what add_date receives as budget; the
											// shown text is only saved to preferences.
											moneyselection = item + 1;
											budget_string = items[item]
													.toString();
											((TextView) findViewById(R.id.edt_datecost_num))
													.setText(items[item]);
											dialog.dismiss();
										}
									});
							builder.show();
						}
					});
		}

		
		
		// The label starts as the restored currency or USD; a tap replaces it with a budget_type
		// entry, and sendDateRequest sends the label text.
		final CharSequence[] curtypes = self.getResources().getStringArray(R.array.budget_type);
		if ("".equals(budget_type))
			( (TextView) findViewById(R.id.tv_curtype) ).setText("USD");
		findViewById(R.id.tv_curtype).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(
						DatingV2_CreateDate.this.self);
				// Only the label changes; sendDateRequest later reads the currency back from this
				// TextView's text.
				builder.setItems(curtypes,
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog, int item) {

								( (TextView) findViewById(R.id.tv_curtype) ).setText(curtypes[ item ]);
								
								dialog.dismiss();
							}
						});
				builder.show();
			}
		});
		
		
		
		byte index;
		for (index = 0; index < config.rl_type.length; index++) {
			Math.pow(2, index);
			// A final copy of the loop counter for the listener; byte is wide enough since the
			// largest table has 12 entries.
			final byte id = index;

			findViewById(config.rl_type[index]).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Each tap restyles every cell: the tapped one is focused and sets
							// type to j + 1, the rest are unfocused, so one cell stays
							// highlighted. Tapping rl_type3 (id 2) gives type 3.
							for (byte j = 0; j < config.rl_type.length; j++) {
								if (j == id) {
									type = j + 1;
									RelativeLayout rl = (RelativeLayout) findViewById(config.rl_type[j]);
									// Assumes each cell's second child is a TextView and that a
									// first child exists, since foucsView and unfoucsView touch
									// child 0.
									TextView tv = (TextView) rl
											.getChildAt(1);

									foucsView(rl, tv);
								} else {
									RelativeLayout rl = (RelativeLayout) findViewById(config.rl_type[j]);
									TextView tv = (TextView) rl
											.getChildAt(1);

									unfoucsView(rl, tv);
								}
							}
						}
					});
		}
		// Highlights the restored type.
		findViewById(config.rl_type[type - 1]).performClick();

		// Same single-choice pattern for the four time cells, setting time.
		for (index = 0; index < config.rl_time.length; index++) {
			Math.pow(2, index);
			final byte id = index;
			findViewById(config.rl_time[index]).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							for (byte j = 0; j < config.rl_time.length; j++) {
								if (j == id) {
									time = j + 1;
									RelativeLayout rl = (RelativeLayout) findViewById(config.rl_time[j]);
									TextView tv = (TextView) rl
											.getChildAt(1);

									foucsView(rl, tv);
								} else {
									RelativeLayout rl = (RelativeLayout) findViewById(config.rl_time[j]);
									TextView tv = (TextView) rl
											.getChildAt(1);

									unfoucsView(rl, tv);
								}
							}
						}
					});
		}
		// Highlights the restored time.
		findViewById(config.rl_time[time - 1]).performClick();

		// Same pattern for the two payer cells, setting pay to 1 or 2.
		for (index = 0; index < config.rl_whopay.length; index++) {
			Math.pow(2, index);
			final byte id = index;
			findViewById(config.rl_whopay[index]).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							for (byte j = 0; j < config.rl_whopay.length; j++) {
								if (j == id) {
									pay = j + 1;
									RareFunction.debug("pay = " + pay);
									RelativeLayout rl = (RelativeLayout) findViewById(config.rl_whopay[j]);
									rl.getChildAt(0)
											.setBackgroundResource(R.drawable.data_stylebox_on);

									TextView tv = (TextView) rl
											.getChildAt(1);

									foucsView(rl, tv);
								} else {
									RelativeLayout rl = (RelativeLayout) findViewById(config.rl_whopay[j]);
									rl.getChildAt(0)
											.setBackgroundColor(getResources()
													.getColor(
															R.color.bg_ff));

									TextView tv = (TextView) rl
											.getChildAt(1);

									unfoucsView(rl, tv);
								}
							}
						}
					});
		}
		// Highlights the restored payer.
		findViewById(config.rl_whopay[pay - 1]).performClick();
		
		loadCountry();
	}

	/**
	 * Must run before sendDateRequest, which reads the country and city from locationController;
	 * when onCreate returns early on the auth check this is never reached and the field stays
	 * null. The reply arrives as 4454 or -4454.
	 */
	private void loadCountry() {
		locationController = new LocationController(self, false);

		String apiUrl = AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN
				+ "/gt/location/index.php?";

		HttpLoader iAPI = new HttpLoader(apiUrl, handler, 4454, -4454);
		iAPI.set_paraData("type", "big3");
		iAPI.setGet().start();
	}

	private LocationController locationController;

	/**
	 * Focused style: white text, a #c2185b cell background, and icon and text backgrounds set to
	 * color 0, which is fully transparent.
	 */
	private void foucsView(RelativeLayout rl, TextView tv) {
		( tv ).setTextColor(
				DatingV2_CreateDate.this.getResources().getColor(
						R.color.font_white));
		rl.getChildAt(0).setBackgroundColor(0);
		rl.setBackgroundColor(Color.parseColor("#c2185b"));
		tv.setBackgroundColor(0);
	}

	/**
	 * Unfocused style: translucent cell background (alpha 0x88 in the ARGB string), white text,
	 * transparent child backgrounds.
	 */
	private void unfoucsView(RelativeLayout rl, TextView tv) {
		rl.setBackgroundColor(Color.parseColor("#88880E4F"));
		rl.getChildAt(0).setBackgroundColor(0);
		tv.setTextColor(Color.WHITE);
		tv.setBackgroundColor(0);
	}

	/**
	 * sub_locations maps a nation key to a JSON array string of city entries, read by
	 * change_subLoc_UI.
	 */
	HashMap<Integer, String> m_locations, sub_locations;
	int nationKey = -1, CityKey = -1;

	/**
	 * Reads sub_locations for the nation: each array item is a JSON object string whose keys are
	 * city IDs and values names, all collected into cs2. The first key becomes CityKey and the
	 * city label. For [{"12":"A"},{"15":"B"}], cs2 becomes [A, B], CityKey 12 and the label A.
	 */
	private void change_subLoc_UI(int BIGindex) {
		
		RareFunction.debug("BIGindex: " + BIGindex, 4);

		try {
			// Set before parsing, so it changes even if the parse below fails.
			nationKey = BIGindex;
			JSONArray jay = new JSONArray(sub_locations.get(BIGindex));
			// Sized by item count while index advances per key, so an item with two keys overruns
			// cs2; that exception, like any parse error, lands in the catch and is only logged.
			cs2 = new CharSequence[jay.length()];
			int index = 0;
			for (int i = 0; i < jay.length(); i++) {
				final JSONObject job = new JSONObject(jay.getString(i));
				for (Iterator<String> iter = (Iterator<String>) job.keys(); iter
						.hasNext();) {
					String key = iter.next();
					cs2[index++] = job.getString(key);

					if (i == 0) {
						CityKey = Integer.parseInt(key);
						( (TextView) findViewById(R.id.tv_city) ).setText(job
								.getString(key));
					} else {
						if (CityKey == Integer.parseInt(key)) {
							( (TextView) findViewById(R.id.tv_city) )
									.setText(job.getString(key));
						}
					}
				}
			}
		} catch (Exception e1) {
			RareFunction.debug("AiOut", e1.getMessage(), 4);
		}
	}

	String content;
	String budget;
	String budget_type;

	CharSequence[] cs, cs2;

	int moneyselection = 0;
	String budget_string = "";
	CharSequence[] cud = { "TWD", "USD", "JPY", "CNY", "HKD", "MYR", "THB", "IDR", "VND", "SAR", "EUR", "RUB"};

	/**
	 * Checks run in order: a budget picked and a currency label that is neither empty nor the
	 * default budget text (both only for non-female users), then non-blank content. A failed check
	 * toasts and returns before any dialog, save or request.
	 */
	void sendDateRequest() {

		content = ( (EditText) findViewById(R.id.edt_msg) ).getText().toString();
		Log.d("date", "moneyselection = " + moneyselection);
		if (!UserConfig.getInstance().isFemale()
				&& moneyselection == 0) {

			RareFunction.ToastMsg(self, getString(R.string.ezdating_string00000124));
			return;
		}
		if( !UserConfig.getInstance().isFemale() && ("".equals( ( ( (TextView) findViewById(R.id.tv_curtype) ).getText().toString() ))
				|| getString(R.string.ezdating_string00000019).equals(((TextView) findViewById(R.id.tv_curtype)).getText().toString())) ) {
			RareFunction.ToastMsg(self, "galsarex_error000019851");
			return;
		}
		if ("".equals(content.trim())) {
			RareFunction.ToastMsg(self, getString(R.string.ezdating_string00000070));
			return;
		}
		if (m_progress == null) {
			m_progress = new ProgressDialog(self);
		}
		m_progress.setMessage(getResources().getString(
				R.string.ezdating_string00000259));
		m_progress.show();

		// Choices are saved with commit before the request starts, so they are restored next time
		// even if posting fails.
		SharedPreferences.Editor edit = getSharedPreferences("SYSTEM_STATIC_DATA", 0).edit();
		edit.putInt("CommonSearchNation", nationKey);
		edit.putInt("CommonSearchCity", CityKey);
		edit.putInt("DatingType", type);
		edit.putInt("DatingTime", time);
		edit.putInt("DatingPay", pay);
		edit.putString("DatingBudgetType",  ( (TextView) findViewById(R.id.tv_curtype) ).getText().toString());
		edit.putString("DatingBudget", ( (TextView) findViewById(R.id.edt_datecost_num) ).getText().toString());
		edit.putInt("DatingBudgetSelection", moneyselection);
		edit.putString("DatingContent", content);
		edit.commit();

		RareFunction.debug("AiOut", "DatingType = " + type + " DatingTime = "
				+ time + " DatingPay = " + pay, 2);

		// budget carries the moneyselection number, budget_type the currency label text, and
		// notice_interest is 1 or 0 from checkBox2.
		new HttpLoader(AppConfig.HttpProtocol
				+ AppConfig.HOST_DOMAIN
				+ "/want_to_date/add_date.php?",
				this.handler, 1, -1).set_paraData("country", locationController.getCountryValue())
				.set_paraData("city", locationController.getCityValue())
				.set_paraData("type", type).set_paraData("time", time)
				.set_paraData("pay", pay)
				.set_paraData("budget_type", ( (TextView) findViewById(R.id.tv_curtype) ).getText().toString())
				.set_paraData("budget", moneyselection)
				.set_paraData("notice_interest", ((CheckBox) findViewById(R.id.checkBox2)).isChecked() ? 1 : 0)
				.set_paraData("content", content).setPost().start();

	}

	private void takeSearch(final String result) throws JSONException {
	}
	
	/**
	 * Created while the activity is constructed, so it handles messages on that thread's looper,
	 * where the UI calls below run. Each request has a positive reply code and its negative for
	 * failure.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			RareFunction.debug("AiOut", "handler(" + msg.what + ") = "
					+ msg.getData(), 2);

			switch (msg.what) {
			case -1:
				// request failed
				if (m_progress != null) {
					m_progress.dismiss();
					m_progress = null;
				}
				break;
			case 1:
				if (m_progress != null) {
					m_progress.dismiss();
					m_progress = null;
				}
				try {
					final JSONObject jObj = new JSONObject(msg.getData()
							.getString("result"));
					// Any s other than 1 shows sysDesc and keeps the screen open; s of 1 closes
					// the screen with result 4475 after the ga.sendEvent call.
					if (jObj.getInt("s") != 1) {
						RareFunction.ToastMsg(self,
								jObj.getString("sysDesc"));
					} else {
						ga.sendEvent("我的約會", "發佈約會",
								null, 1);
						setResult(4475);
						finish();
					}
				} catch (Exception e) {
					Error_log.ipart_ErrProcess(e, msg);
				}
				break;
			case 4453:
				// zone data loaded
				try {
					if (DatingV2_CreateDate.this.m_progress != null) {
						DatingV2_CreateDate.this.m_progress.dismiss();
					}
					takeSearch(msg.getData().getString("result"));
				} catch (JSONException e) {
					Error_log.ipart_ErrProcess(e, msg);
				} catch (Exception e) {
					Error_log.ipart_ErrProcess(e, msg);
				}

				break;

			case -4453:
				if (m_progress != null)
					m_progress.dismiss();
				break;
				
			// Only logged; the nation and city spinners stay unfilled.
			case -4454:
				// location error
				Error_log.ipart_ErrProcess(9994, null, msg, "REG API -4454 地區資料 DIE");
				
				break;
			case 4454:
				try {

					// Hands the location JSON and both spinners to locationController, whose
					// values sendDateRequest later sends.
					locationController.loadCountry(msg.getData().getString("result"), (Spinner) findViewById(R.id.loc_nation), (Spinner) findViewById(R.id.loc_city), SearchType.OTHER);

				} catch (Exception e) {
					Error_log.ipart_ErrProcess(9994, e, msg, "REG API -4453 地區資料 DIE");
				}
				break;
				
			case -8:
				if (m_progress != null && m_progress.isShowing()) {
					m_progress.dismiss();
				}
				break;
			case 8:
				try {
					if (m_progress != null && m_progress.isShowing()) {
						m_progress.dismiss();
					}
					JSONObject jObj = new JSONObject(msg.getData().getString("result"));
					if (jObj.getInt("s") != 1) {
						RareFunction.ToastMsg(self,
								jObj.optString("sysDesc"));
					} else if (jObj.getInt("s") == 1) {

						// myCard comes from likes and needcard from post_cost; leastcard is
						// date_cards, or needcard - 1 when that is null. With likes 3 and
						// post_cost 5 the user goes to billing. With likes 5, post_cost 2 and null
						// date_cards, the dialog fills #1# with 1 and #2# with 2. A post_cost of 0
						// posts at once.
						int myCard = jObj.optInt("likes", 0);
						int needcard = jObj.optInt("post_cost", 0);
						int leastcard = 0;

						if (jObj.isNull("date_cards")) {
							leastcard = needcard - 1;
						} else {
							leastcard = Integer.valueOf(jObj.getString("date_cards"));
						}
						
						if (myCard < needcard) {
							RareFunction.ToastMsg(self,
									self.getString(R.string.ezdating_string00001099));
							// Opens billing and leaves this screen, so no post is made.
							startActivity(new Intent(self, EDBillActivity.class));
							onBackPressed();
						} else if ( needcard > 0 ) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									self);

							String tmp = self.getString(R.string.ezdating_string00000981);
							tmp = tmp.replace("#1#", "" + leastcard);
							tmp = tmp.replace("#2#", "" + needcard);

							builder.setMessage(tmp);
							builder.setPositiveButton(R.string.ezdating_string00000167,
									new android.content.DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											sendDateRequest();
										}
									});
							// No listener: cancel only closes the dialog and nothing is posted.
							builder.setNegativeButton(R.string.ezdating_string00000005, null);
							builder.show();

						} else {
							sendDateRequest();
						}
					}
				} catch (Exception e1) {
					// A parse error such as a non-numeric date_cards ends here with only a stack
					// trace, and no post is made.
					e1.printStackTrace();
				}
				break;
			default:
				break;
			}
		}
	};
}
