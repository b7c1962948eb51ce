/*
 * Builds the "interest" search-filter screen: an age range, a gender choice and a country/city
 * choice, with the location lists filled by a LocationController. onCreate sets the slider and
 * gender icons from SearchConfig, then loadCountry creates the controller and requests the
 * location list. The handler passes the reply and both spinners to the controller. Save later
 * copies the slider ages, gender and the controller's country and city values into SearchConfig,
 * persists them and sends analytics events. Sub-location helpers build a second list from JSON
 * strings kept in sub_locations, and onActivityResult shows an address returned by a zone-picking
 * screen.
 */
package com.galsarex.search;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galsarex.config.AppConfig;
import com.galsarex.config.SearchConfig;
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
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Search_Interest extends IpartActivity implements SeekBarChangeListener {
    /**
     * Slider-derived ages; -1 means the slider was not moved, so Save keeps the stored ages.
     */
    int age_s = -1;
    int age_e = -1;
    boolean isSelectFemale = true;
    /**
     * These hold the labels and ids for location choices made through the sub-location helpers
     * below.
     */
    String Big="",Small="";
    private HashMap<Integer, String> m_locations;
    private HashMap<Integer, String> sub_locations;
    private ArrayAdapter<CharSequence> m_loc_adapter;
    private ArrayAdapter<CharSequence> m_sub_adapter;
    private int master_key;
    /**
     * Request codes are built from a base of 0x100 (256), so REQUEST_ZONE is 259.
     */
    private final int REQUEST_BASE_CODE = 0x100;
    private final int REQUEST_ZONE = REQUEST_BASE_CODE + 3;
    CharSequence cs[] = null;
    CharSequence cs2[] = null;
    int key1 = 0;
    int key2 = 0;
    int InterestLocation = 1, InterestSubLocation = 101;
    private LocationController locationController;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.search_interest);
        Error_log.SaveTrack("感興趣搜尋");
        this.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Save runs before finish so a caller that sees result code 8 reads the updated
                // SearchConfig.
                Save();
                setResult(8);
                ga.sendEvent("見面搜尋", "點擊", "搜尋", 1);
                finish();


            }
        });
        this.findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Leaves without saving, so slider and gender changes are discarded.
                finish();

            }
        });
        SeekBarWithTwoThumb view = (SeekBarWithTwoThumb) this.findViewById(R.id.view);
        // The slider spans 0..81 and ages are offset by 18, covering 18..99.
        view.setValueMax(81);
        view.setSeekBarChangeListener(this);
        // A stored start age of 0 means no range was saved, so the full 18~99 range is shown;
        // otherwise the thumbs are set back by 18, e.g. 30~45 puts them at 12 and 27.
        if (SearchConfig.AgeStart == 0) {
            view.setDefaultMin(0);
            view.setDefaultMax(81);
            ((TextView) this.findViewById(R.id.tv_age_value)).setText("18~99");
        } else {
            view.setDefaultMin(SearchConfig.AgeStart - 18);
            view.setDefaultMax(SearchConfig.AgeEnd - 18);
            ((TextView) this.findViewById(R.id.tv_age_value)).setText(SearchConfig.AgeStart
                    + "~" + SearchConfig.AgeEnd);
        }


        final ImageView iv_gril = (ImageView) this.findViewById(R.id.iv_girl);
        final ImageView iv_boy = (ImageView) this.findViewById(R.id.iv_boy);
        iv_gril.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                isSelectFemale = true;
                v.setBackgroundResource(R.drawable.sex_female_on);
                iv_gril.setImageResource(R.drawable.search_female_icon_on);
                iv_boy.setBackgroundResource(R.drawable.sex_male_off);
                iv_boy.setImageResource(R.drawable.search_male_icon_off);


            }
        });

        iv_boy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                isSelectFemale = false;
                v.setBackgroundResource(R.drawable.sex_male_on);
                iv_boy.setImageResource(R.drawable.search_male_icon_on);
                iv_gril.setBackgroundResource(R.drawable.sex_female_off);
                iv_gril.setImageResource(R.drawable.search_female_icon_off);
            }
        });

        // performClick runs the listener above, setting both the flag and the icons from the
        // stored gender.
        if (!SearchConfig.isSearchFemale())
            iv_boy.performClick();
        else
            iv_gril.performClick();

        loadCountry();
    }

    private void loadCountry() {
        // The controller must exist before the request starts, because the handler uses it as soon
        // as the reply arrives.
        locationController = new LocationController(self, true);
        HttpLoader httpLoader =
                new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/gt/location/index.php?",
                        handler, 4454, -4454);
        httpLoader.set_paraData("type", "big3");
        httpLoader.setGet().start();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.ga.setNowScreenName("見面搜尋");
    }

    Handler handler =
            new Handler() {
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    String msgResult;
                    switch (msg.what) {
                        case -4454:
                            // A failed request is logged under code 9994 and the spinners stay
                            // empty.
                            Error_log.ipart_ErrProcess(9994, null, msg, "REG API -4454 地區資料 DIE");
                            break;
                        case 4454:
                            try {
                                msgResult = msg.getData().getString("result");
                                // The controller receives the raw JSON and both spinners, so it
                                // owns the parsing and the selection state that Save reads back.
                                locationController.loadCountry(msgResult, (Spinner) findViewById(R.id.loc_nation),
                                        (Spinner) findViewById(R.id.loc_city), SearchType.INTEREST);
                            } catch (Exception ex) {
                                Error_log.ipart_ErrProcess(9994, ex, msg, "REG API -4453 地區資料 DIE");
                            }

                            break;
                    }
                }
            };

    AdapterView.OnItemClickListener countryItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            LocationController.Pair o = (LocationController.Pair) adapterView.getSelectedItem();

        }
    };
    private AdapterView.OnItemSelectedListener locationItemClickListener =
            new AdapterView.OnItemSelectedListener() {
                // Looks up the selected label cs[index] among the m_locations names; on a match it
                // records the position and the map key as InterestLocation and rebuilds the
                // sub-location spinner for that key.
                public void onItemSelected(AdapterView<?> adapterView, View v, int index, long id) {
                    // 城市變更的時候，要同步更新"城區"
                    RareFunction.debug(
                            "Country",
                            " Country = " + String.valueOf(m_loc_adapter.getItem(index)));
                    if (m_locations.containsValue(String.valueOf(cs[index]))) {
                        Iterator i = m_locations.entrySet().iterator();
                        while (i.hasNext()) {
                            Map.Entry me = (Map.Entry) i.next();

                            if (me.getValue().equals(String.valueOf(cs[index]))) {
                                key1 = index;
                                InterestLocation = (Integer) me.getKey();
                                change_subLoc_UI((Integer) me.getKey());
                                break;
                            }
                        }
                    }

                }

                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            };

    void change_subLoc_UI(int zone_number) {

        try {
            JSONArray sub_loc;

            // master_key records the zone so the sub-location listener can parse the same list
            // again.
            master_key = zone_number;
            InterestLocation = zone_number;
            String Loc = "";
            // sub_locations maps a zone id to a JSON array string; with no entry for the zone the
            // spinner is left unchanged.
            Loc = sub_locations.get(zone_number);

            if (Loc == null) {
                return;
            }

            sub_loc = new JSONArray(Loc);
            cs2 = new CharSequence[sub_loc.length()];
            int default_option = 0, s = 0;

            // Each array element is parsed from its string form; every id/name pair adds its name
            // to cs2, and the pair whose id equals SearchConfig.InterestL2 becomes the default and
            // sets InterestTitle. For example, with [{"101":"A"},{"102":"B"}] and InterestL2 102,
            // cs2 is [A, B] and position 1 is selected.
            for (int i = 0; i < sub_loc.length(); i++) {
                JSONObject obj = new JSONObject(sub_loc.getString(i));
                Iterator<String> it = obj.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    if (Integer.parseInt(key) == SearchConfig.InterestL2) {
                        SearchConfig.InterestTitle = obj.getString(key);
                        default_option = s;
                    }
                    cs2[s++] = obj.getString(key);
                }
            }

            Spinner spinner2 = (Spinner) this.findViewById(R.id.loc_city);
            m_sub_adapter = new ArrayAdapter<CharSequence>(this, R.layout.spinner_layout, cs2);

            spinner2.setAdapter(m_sub_adapter);
            // The listener is set before setSelection so the default choice also updates
            // InterestSubLocation.
            spinner2.setOnItemSelectedListener(sublocationItemClickListener);

            spinner2.setSelection(default_option);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private AdapterView.OnItemSelectedListener sublocationItemClickListener =
            new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> adapterView, View v, int index, long id) {

                    try {
                        // Maps the chosen label back to its id by scanning the same JSON list and
                        // comparing each name with cs2[index]; if names repeat, the last match
                        // wins.
                        JSONArray arr = new JSONArray(sub_locations.get(master_key));
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject obj = arr.getJSONObject(i);
                            Iterator<String> it = obj.keys();
                            while (it.hasNext()) {
                                String key = it.next();
                                if (obj.get(key).equals(String.valueOf(cs2[index]))) {
                                    key2 = index;
                                    InterestSubLocation = Integer.parseInt(key);
                                }
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            };

    public void Save() {
        // Each age is copied and reported only if the slider set it.
        if (age_s > -1) {
            SearchConfig.AgeStart = age_s;
            this.ga.sendEvent("見面搜尋", "年齡搜尋", "MinAge[" + SearchConfig.AgeStart + "]", 1);
        }

        if (age_e > -1) {
            SearchConfig.AgeEnd = age_e;
            this.ga.sendEvent("見面搜尋", "年齡搜尋", "MaxAge[" + SearchConfig.AgeEnd + "]", 1);
        }

        // 0 is stored for female and 1 for male.
        SearchConfig.SearchSex = isSelectFemale ? (byte) 0 : (byte) 1;

        // Country and city come from the controller, not from InterestLocation or
        // InterestSubLocation.
        SearchConfig.InterestCountry = locationController.getCountryValue();
        SearchConfig.InterestCity = locationController.getCityValue();

        // Values are persisted before the analytics calls; empty country or city names are not
        // reported.
        SearchConfig.Save(self);

        if (locationController.getCountryName().length() > 0)
            this.ga.sendEvent("見面搜尋", "選擇國家", locationController.getCountryName(), 1);

        if (locationController.getCityName().length() > 0)
            this.ga.sendEvent("見面搜尋", "選擇城市", locationController.getCityName(), 1);
    }


    @Override
    public void SeekBarValueChanged(int min, int max) {
        // Converts slider positions to ages, e.g. 12 and 27 give 30~45.
        this.age_s = min + 18;
        this.age_e = max + 18;


        ((TextView) this.findViewById(R.id.tv_age_value)).setText(this.age_s + "~" + this.age_e);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful zone-picker result is used; the city and zone labels are joined with
        // no separator in the address view.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_ZONE:
                    TextView btn = (TextView) this
                            .findViewById(R.id.btn_address);
                    btn.setText(data.getStringExtra("city_c")
                            + data.getStringExtra("zone_c"));
                    // 這裡就是回傳的結果
                    break;
                default:
                    break;
            }
        }
    }

}
