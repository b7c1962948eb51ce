/*
 * Lets the user edit the date-search filters (sex, age range, country and city, date type, time
 * and who pays) and saves them to the static `SearchConfig` fields. `onCreate` starts two HTTP GET
 * requests whose replies arrive in `handler` by message code. It then copies the saved
 * `SearchConfig` values into fields, wires listeners and replays clicks so the views show those
 * values. The listeners only change the shared fields. The OK button copies those fields back into
 * `SearchConfig`, saves, sets result 4475 and finishes. Each listener must be attached before its
 * `performClick` or `setChecked` restore call, or the restore would change nothing.
 */
package com.galsarex.dating;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.galsarex.config.AppConfig;
import com.galsarex.config.SearchConfig;
import com.galsarex.config.UserConfig;
import com.galsarex.function.RareFunction;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.obj_class.SeekBarChangeListener;
import com.galsarex.part.IpartActivity;
import com.galsarex.record.Error_log;
import com.galsarex.ui.SeekBarWithTwoThumb;
import com.ed.mvc.controller.LocationController;
import com.ed.mvc.type.SearchType;

import galsarex.com.eddate.R;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatingV2_Search extends IpartActivity implements
		SeekBarChangeListener {
	/**
	 * Sex filter: 0 when the girl icon is chosen, 1 for the boy icon, 2 when the both box is
	 * checked; `onCreate` overwrites the initial -1.
	 */
	byte sex = -1;

	DatingSetup config = new DatingSetup();

	/**
	 * Each is 0 when its "all" box is checked, otherwise cell index plus one. The defaults 1, 2
	 * and 3 match the cells the all-boxes fall back to when unchecked.
	 */
	int type = 1, time = 2, pay = 3;

	/**
	 * Ages in years; the two-thumb seek bar works in offsets from 18.
	 */
	int age_s = 18, age_e = 99;

	ProgressDialog m_progress = null;

	/**
	 * The value 999999 marks a search over all countries and maps to
	 * `SearchConfig.DATE_SEARCH_ALL`.
	 */
	int nationKey = -1;
	int CityKey = -1;

	private int type_p = 0;
	/**
	 * Stays true until `change_subLoc_UI` finds the saved city in a city list.
	 */
	boolean init = true;
	 private LocationController locationController;

	/**
	 * Receives the replies of the two `HttpLoader` requests by the codes given to them: 4453 and
	 * -4453 from the big-zone request, 4454 and -4454 from the location request. A successful
	 * reply carries its body under "result".
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			Bundle b = msg.getData();

			switch (msg.what) {
			// The big-zone reply and its error code are the only ones that dismiss the progress dialog.
			case 4453:
				try {
					if (m_progress != null)
						m_progress.dismiss();
					takeSearch(b.getString("result"));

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

			case 4454:

				try {
					// `locationController` is created in `loadCountry` before this request starts,
					// so it exists when the reply arrives. The controller fills the country and
					// city spinners from the JSON.
					locationController.loadCountry(msg.getData().getString("result"),(Spinner)findViewById(R.id.loc_nation)
        					, (Spinner)findViewById(R.id.loc_city),SearchType.DATE);
				} catch (Exception e) {
					Error_log.ipart_ErrProcess(9994, e, msg, "REG API -4453 地區資料 DIE");
				}

				break;
			case -4454:
				Error_log.ipart_ErrProcess(9994, null, msg,
						"REG API -4454 地區資料 DIE");

				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.datingv2_searchdating);

        // The request is started before the progress dialog is shown; the handler dismisses the
        // dialog on either big-zone code.
        new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN
				+ "/gt/location/bigzone_with_all.php?", handler, 4453, -4453)
        .set_paraData("type", "bigZone").setGet().start();
		if (m_progress == null)
			m_progress = new ProgressDialog(self);

		m_progress.setMessage(getResources().getString(
				R.string.ezdating_string00000259));
		m_progress.show();

		Error_log.SaveTrack("搜尋約會");
		
		getSharedPreferences("ipart", 0);
		try {
			// If reading the saved sex throws, the girl selection (0) is used.
			sex = SearchConfig.SearchSex;
		} catch (Exception e) {
			sex = 0;
		}

		findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		this.age_s = SearchConfig.AgeStart;
		this.age_e = SearchConfig.AgeEnd;
		nationKey = SearchConfig.InterestL1;
        // In search-all mode the country key becomes the 999999 marker, while the city key is
        // still read from `InterestL2`.
        if(SearchConfig.DATE_SEARCH_ALL){
            nationKey = 999999;
                      }
		CityKey = SearchConfig.InterestL2;
	
		this.type = SearchConfig.DATE_TYPE;
		this.time = SearchConfig.DATE_TIME;
		this.pay = SearchConfig.DATE_PAY;

		// 性別選擇
		final ImageView iv_gril = (ImageView) findViewById(R.id.iv_girl);
		final ImageView iv_boy = (ImageView) findViewById(R.id.iv_boy);
		// The girl and boy icon listeners each set `sex` and swap the on/off drawables, so only
		// one icon looks selected.
		iv_gril.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				sex = 0;
				v.setBackgroundResource(R.drawable.sex_female_on);
				((ImageView) v).setImageResource(R.drawable.search_female_icon_on);
				
				iv_boy.setBackgroundResource(R.drawable.sex_male_off);
				iv_boy.setImageResource(R.drawable.search_male_icon_off);

			}
		});
		iv_boy.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				sex = 1;
				
				v.setBackgroundResource(R.drawable.sex_male_on);
				((ImageView) v).setImageResource(R.drawable.search_male_icon_on);

				iv_gril.setBackgroundResource(R.drawable.sex_female_off);
				iv_gril.setImageResource(R.drawable.search_female_icon_off);
			}
		});

		// Any value other than 0 clicks the boy icon and sets sex to 1. A saved 2 is restored
		// below by checking the both box.
		if (sex == 0) {
			iv_gril.performClick();
		} else {
			iv_boy.performClick();
		}

		((CheckBox) findViewById(R.id.chk_sexall))
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						 // Unchecking falls back to the sex opposite the user's: a female user
						 // gets the boy icon (sex 1), anyone else gets the girl icon (sex 0).
						 if (isChecked) {
							 sex = 2;
							 iv_boy.setBackgroundResource(R.drawable.sex_male_on);
							 iv_gril.setBackgroundResource(R.drawable.sex_female_on);
							 
							 iv_boy.setImageResource(R.drawable.search_male_icon_on);
							 iv_gril.setImageResource(R.drawable.search_female_icon_on);
		                    } else {
		                    	if ( UserConfig.getInstance().isFemale() )
		                    		iv_boy.performClick();
								else
									iv_gril.performClick();
		                        
		                    }

					}
				});
		

		if (SearchConfig.SearchSex == 2)
			((CheckBox) findViewById(R.id.chk_sexall)).setChecked(true);

		// 年齡選擇

		SeekBarWithTwoThumb sb = (SeekBarWithTwoThumb) findViewById(R.id.view);
		// Thumb positions run from 0 to 81; `SeekBarValueChanged` adds 18, giving ages 18 to 99.
		sb.setValueMax(81);
		sb.setSeekBarChangeListener(this);
		
		
		// A saved start age of 0 counts as unset. The thumbs go to 0 and 17, and the label reads
		// 18 ~ 35 because 18 + 17 = 35.
		if( this.age_s==0 ){
			sb.setDefaultMin(0);
			sb.setDefaultMax(17);
			((TextView) findViewById(R.id.tv_sage))
				.setText("18 ~ 35");
		}else{
			// For example, a saved range of 25 to 40 puts the thumbs at 7 and 22.
			sb.setDefaultMin(age_s-18);
			sb.setDefaultMax(age_e-18);
			((TextView) findViewById(R.id.tv_sage))
			.setText(age_s + " ~ " + age_e);
		}
		
		findViewById(R.id.btn_ok)
				.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {

						
						SearchConfig.SearchSex = sex;
						Log.d("date","searchSex = "+(int) SearchConfig.SearchSex);
						
						SearchConfig.AgeStart = age_s;
						SearchConfig.AgeEnd = age_e;
						// With the all-countries marker, only the flag is stored; `InterestL1` and
						// `InterestL2` keep their earlier values.
						if(nationKey==999999){
						    SearchConfig.DATE_SEARCH_ALL = true;
                                                   }else{
					    SearchConfig.DATE_SEARCH_ALL = false;
						SearchConfig.InterestL1 = nationKey;
						SearchConfig.InterestL2 = CityKey;
						}
						
						SearchConfig.DATE_TYPE = type;
						SearchConfig.DATE_TIME = time;
						SearchConfig.DATE_PAY = pay;
						SearchConfig.DateCountry = locationController
								.getCountryValue();
						SearchConfig.DateCity = locationController
								.getCityValue();
						SearchConfig.Save(self);

						// The caller receives 4475 as the result code.
						setResult(4475);

						// Any exception from the analytics calls is swallowed, so `finish()` still
						// runs.
						try {
							 ga.sendEvent("約會搜尋", "年齡",
							 "MaxAge["+age_e+"]" , 1);
							 ga.sendEvent("約會搜尋", "年齡",
							 "MinAge["+age_s+"]" , 1);
							 
							 ga.sendEvent("約會搜尋", "選擇國家",locationController.getCountryName(), 1);
							 ga.sendEvent("約會搜尋", "選則城市",locationController.getCityName(), 1);
							 ga.sendEvent("約會搜尋", "約會類型", self.getString(config.typeStr[type]), 1);
							 ga.sendEvent("約會搜尋", "約會時間", self.getString(config.timeStr[time]), 1);
							 ga.sendEvent("約會搜尋", "送出", null, 1);
						} catch (Exception e) {
						}

						finish();
					}
				});

		// Each type cell is tagged with its index, and its click handler parses the tag back.
		for (byte i = 0; i < config.rl_type.length; i++) {
			Math.pow(2, i);

			findViewById(config.rl_type[i]).setTag(i);
			findViewById(config.rl_type[i]).setOnClickListener(
					new View.OnClickListener() {
						
						public void onClick(View v) {

							// `type_p` records the tapped index; in the code shown it is only
							// logged.
							type_p = Integer.valueOf(v.getTag().toString());
							RareFunction.debug("datesearch", "type_p = "
									+ type_p);

							byte j = Byte.parseByte(v.getTag().toString());
							RelativeLayout rl = null;
							TextView tv = null;

							((CheckBox) findViewById(R.id.chk_type_all))
									.setChecked(false);
							// The all-box is cleared before this loop because its uncheck listener
							// resets `type` to 1 and highlights cell 0. The loop then overwrites
							// both, for example setting type 3 and highlighting the third cell.
							for (byte i = 0; i < config.rl_type.length; i++) {
								if (i == j) {
									type = j + 1;

									rl = (RelativeLayout) findViewById(config.rl_type[j]);
									// Child 1 of each cell is its label; the highlight helpers
									// also clear child 0's background.
									tv = (TextView) rl.getChildAt(1);

									foucsView(rl, tv);
								} else {
									rl = (RelativeLayout) findViewById(config.rl_type[i]);
									tv = (TextView) rl.getChildAt(1);

									unfoucsView(rl, tv);
								}
							}

						}
					});
		}

		// Time cells capture their index in `j` instead of using a tag; cell j gives `time` j + 1.
		for (byte i = 0; i < config.rl_time.length; i++) {
			Math.pow(2, i);
			final int j = i;
			findViewById(config.rl_time[i]).setOnClickListener(
					new View.OnClickListener() {
						
						public void onClick(View v) {

							RelativeLayout rl = null;
							TextView tv = null;

							((CheckBox) findViewById(R.id.chk_time_all))
									.setChecked(false);
							for (byte i = 0; i < config.rl_time.length; i++) {
								if (i == j) {
									time = j + 1;

									rl = (RelativeLayout) findViewById(config.rl_time[j]);
									tv = (TextView) rl.getChildAt(1);

									foucsView(rl, tv);
								} else {
									rl = (RelativeLayout) findViewById(config.rl_time[i]);
									tv = (TextView) rl.getChildAt(1);

									unfoucsView(rl, tv);
								}
							}

						}
					});
		}
		// Preselects the second cell (time 2) before the saved time is restored further down.
		findViewById(config.rl_time[1]).performClick();

		// Who pays: cell j gives pay j + 1.
		for (byte i = 0; i < config.rl_whopay.length; i++) {
			final int j = i;
			findViewById(config.rl_whopay[i]).setOnClickListener(
					new View.OnClickListener() {

						public void onClick(View v) {
							((CheckBox) findViewById(R.id.chk_whopay_all)).setChecked(false);
							for (byte i = 0; i < config.rl_whopay.length; i++) {
								RelativeLayout rl = (RelativeLayout) findViewById(config.rl_whopay[i]);
								if (i == j) {
									pay = j + 1;
									foucsView(rl, (TextView) rl.getChildAt(1));
								} else {
									unfoucsView(rl, (TextView) rl.getChildAt(1));
								}
							}
						}
					});
		}

		((CheckBox) findViewById(R.id.chk_type_all))
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						RelativeLayout rl = null;
						TextView tv = null;

						// Checking sets the value to 0 and highlights every cell. Unchecking
						// resets it to its default (type 1, time 2, pay 3) and unhighlights the
						// other cells; the default cell stays highlighted.
						if (isChecked) {

							// Every type cell is highlighted while "all" is on, since all types
							// are included.
							for (byte i = 0; i < config.rl_type.length; i++) {

								type = 0;

								rl = (RelativeLayout) findViewById(config.rl_type[i]);
								tv = (TextView) rl.getChildAt(1);

								foucsView(rl, tv);
							}

						} else {

							type = 1;

							for (byte i = 0; i < config.rl_type.length; i++) {

								rl = (RelativeLayout) findViewById(config.rl_type[i]);
								tv = (TextView) rl.getChildAt(1);

								if (i == 0)
									foucsView(rl, tv);
								else
									unfoucsView(rl, tv);
							}

						}
					}
				});

		((CheckBox) findViewById(R.id.chk_time_all))
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						RelativeLayout rl = null;
						TextView tv = null;

						if (isChecked) {

							for (byte i = 0; i < config.rl_time.length; i++) {

								time = 0;

								rl = (RelativeLayout) findViewById(config.rl_time[i]);
								tv = (TextView) rl.getChildAt(1);

								foucsView(rl, tv);
							}

						} else {

							time = 2;

							for (byte i = 0; i < config.rl_time.length; i++) {

								rl = (RelativeLayout) findViewById(config.rl_time[i]);
								tv = (TextView) rl.getChildAt(1);

								if (i == 1)
									foucsView(rl, tv);
								else
									unfoucsView(rl, tv);
							}

						}

					}
				});

		((CheckBox) findViewById(R.id.chk_whopay_all))
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						RelativeLayout rl = null;
						TextView tv = null;

						if (isChecked) {

							for (byte i = 0; i < config.rl_whopay.length; i++) {

								pay = 0;

								rl = (RelativeLayout) findViewById(config.rl_whopay[i]);
								tv = (TextView) rl.getChildAt(1);

								foucsView(rl, tv);
							}

						} else {

							pay = 3;

							for (byte i = 0; i < config.rl_whopay.length; i++) {

								rl = (RelativeLayout) findViewById(config.rl_whopay[i]);
								tv = (TextView) rl.getChildAt(1);

								if (i == 2)
									foucsView(rl, tv);
								else
									unfoucsView(rl, tv);
							}

						}
					}
				});
		// A saved value of 0 or less clicks the matching all-box, and `performClick` on an
		// unchecked box checks it and fires its listener. Otherwise the cell at value minus one is
		// clicked. An out-of-range value throws, and the dimensions after it are then left
		// unrestored.
		try {

			if (SearchConfig.DATE_TYPE <= 0)
				findViewById(R.id.chk_type_all).performClick();
			else
				findViewById(config.rl_type[SearchConfig.DATE_TYPE - 1])
						.performClick();

			if (SearchConfig.DATE_TIME <= 0)
				findViewById(R.id.chk_time_all).performClick();
			else
				findViewById(config.rl_time[SearchConfig.DATE_TIME - 1])
						.performClick();

			if (SearchConfig.DATE_PAY <= 0)
				findViewById(R.id.chk_whopay_all).performClick();
			else
				findViewById(config.rl_whopay[SearchConfig.DATE_PAY - 1])
						.performClick();

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Guests get all three "all" boxes checked whatever was saved.
		if (UserConfig.getInstance().isGuest()) {
			((CheckBox) findViewById(R.id.chk_type_all)).setChecked(true);
			((CheckBox) findViewById(R.id.chk_time_all)).setChecked(true);
			((CheckBox) findViewById(R.id.chk_whopay_all)).setChecked(true);
		}
		
		loadCountry();

	}

	@Override
	public void onResume() {
		super.onResume();
		ga.setNowScreenName("約會搜尋");
	}
	
	private void loadCountry() {
	    // The controller is created before the request starts so the handler's 4454 case can use
	    // it.
	    locationController = new LocationController(self, true);
	    HttpLoader httpLoader = new HttpLoader(AppConfig.HttpProtocol
				+ AppConfig.HOST_DOMAIN + "/gt/location/index.php?",
				handler,4454, -4454);
    	httpLoader.set_paraData("type", "big3");
    	httpLoader.setGet().start();
	  }
	
	private void takeSearch(String strHttpResult) throws JSONException {
		
	}

	/**
	 * Selected look: white label text on a #c2185b cell, with child 0 and the label left
	 * transparent.
	 */
	private void foucsView(RelativeLayout rl, TextView tv) {
		tv.setTextColor(getResources().getColor(R.color.font_white));

		rl.getChildAt(0).setBackgroundColor(Color.TRANSPARENT);
		rl.setBackgroundColor(Color.parseColor("#c2185b"));
		tv.setBackgroundColor(Color.TRANSPARENT);
	}

	/**
	 * Unselected look: the same layout on a semi-transparent (alpha 0x88) background with white
	 * text.
	 */
	private void unfoucsView(RelativeLayout rl, TextView tv) {

		rl.setBackgroundColor(Color.parseColor("#88880E4F"));
		rl.getChildAt(0).setBackgroundColor(Color.TRANSPARENT);
		
		tv.setTextColor(Color.WHITE);
		tv.setBackgroundColor(Color.TRANSPARENT);

	}

	/**
	 * `change_subLoc_UI` reads `sub_locations` by country index. Each entry is a JSON array string
	 * of objects that map city ids to city names.
	 */
	HashMap<Integer, String> sub_locations;
	CharSequence[] cs2;
	CharSequence[] cs;

	HashMap<Integer, String> m_locations;

	/**
	 * Sets `nationKey` to `index` and fills `cs2` with the city names of that country in array
	 * order. On the first call outside search-all mode, it picks the city whose id equals the
	 * saved `InterestL2`, sets the city label and clears `init`; if no id matches, nothing is
	 * picked and `init` stays true. On any other call, the first id read becomes `CityKey`.
	 */
	private void change_subLoc_UI(int index) {
		JSONArray jLoc_Bunch;
		
		RareFunction.debug("BIGindex: " + index, 1);

		try {
		    
		    nationKey = index;
			jLoc_Bunch = new JSONArray(sub_locations.get(index));
			cs2 = new CharSequence[jLoc_Bunch.length()];
			short x = 0;
			boolean change = false;
			for (int i = 0; i < jLoc_Bunch.length(); i++) {
				JSONObject finalObject = new JSONObject(jLoc_Bunch.getString(i));
				Iterator<String> smalls = finalObject.keys();

				while (smalls.hasNext()) {
					String small_sub_index = smalls.next();
					cs2[x++] = finalObject.getString(small_sub_index);

					 RareFunction.debug(CityKey + "==" + small_sub_index, 1);
					 
					 if(init && nationKey!=999999){
						 if(SearchConfig.InterestL2 == Integer.parseInt(small_sub_index)){
							 CityKey = Integer.parseInt(small_sub_index);
							 ((TextView) findViewById(R.id.tv_city)).setText(finalObject.getString(small_sub_index));
							 init = false;
							 change = true;
						 }
					 }else{
						 // `change` turns true on the first id, and `CityKey` then equals that id.
						 // For example, with cities 5 and 7, `CityKey` ends at 5.
						 if( (CityKey == Integer.parseInt(small_sub_index)) || !change) {
							 CityKey = Integer.parseInt(small_sub_index);
							 change = true;
							 ((TextView) findViewById(R.id.tv_city)).setText(finalObject.getString(small_sub_index));
						 }
					 }
				}
			}

		} catch (Exception e) {
			// Any parse or lookup failure is logged, and whatever was set before it remains.
			RareFunction.debug("AiOut", e.getMessage(), 4);
		}

	}

	
	/**
	 * Called by the seek bar with thumb offsets; min 7 and max 22 give ages 25 to 40 and the label
	 * "25 ~ 40".
	 */
	public void SeekBarValueChanged(int min, int max) {
		age_s = 18 + min;
		age_e = 18 + max;
		((TextView) findViewById(R.id.tv_sage)).setText(age_s+" ~ "+age_e);
	}

}
