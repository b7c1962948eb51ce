/*
 * Lets the user choose an age range, a sex and a distance for the nearby search, starting from the
 * values held in SearchConfig and writing them back when confirmed. onCreate reloads SearchConfig
 * and fills the two-thumb seek bar, the sex images and the radio group from it. It uses
 * performClick so the same listeners that handle user taps also set the activity's fields. On OK,
 * NearByGrid's shared result list and next-page link are cleared, Save copies the fields into
 * SearchConfig and persists them, and the activity returns result code 8.
 */
package com.galsarex.search;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.galsarex.config.SearchConfig;
import com.galsarex.location.NearByGrid;
import com.galsarex.obj_class.SeekBarChangeListener;
import com.galsarex.part.IpartActivity;
import com.galsarex.record.Error_log;
import com.galsarex.ui.SeekBarWithTwoThumb;

import galsarex.com.eddate.R;

public class Search_NearBy extends IpartActivity implements SeekBarChangeListener {

    /**
     * Stays -1 until the seek bar reports a change, so Save keeps the stored age when the user
     * never moves a thumb.
     */
    int age_s = -1;
    int age_e = -1;
    boolean isSelectFemale = true;
    /**
     * Seeded from SearchConfig below and then overwritten by the radio listener; a value of -1
     * would make Save leave the stored option untouched.
     */
    int NearByOption = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_nearby);
        Error_log.SaveTrack("附近在線搜尋");
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the shared NearByGrid list and its next-page link before the new filters
                // are saved.
                NearByGrid.dataArray.clear();
                NearByGrid.nxtUri = null;
                Save();
                setResult(8);
                finish();
            }
        });
        findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Must run before the stored values are read below, because NearByOption, the ages and the
        // sex are all copied out of SearchConfig's static fields.
        SearchConfig.Reload(self);
        NearByOption = SearchConfig.NearByOption;
        // seek bar range 0..81 maps to ages 18..99
        SeekBarWithTwoThumb seekbar = (SeekBarWithTwoThumb) findViewById(R.id.view);
        seekbar.setValueMax(81);
        seekbar.setSeekBarChangeListener(this);
        // A stored AgeStart above 0 counts as a saved range; for example, 25~40 places the thumbs
        // at 7 and 22.
        if (SearchConfig.AgeStart > 0) {
            seekbar.setDefaultMin(SearchConfig.AgeStart - 18);
            seekbar.setDefaultMax(SearchConfig.AgeEnd - 18);
            ((TextView) findViewById(R.id.tv_age_value)).setText(SearchConfig.AgeStart + "~" + SearchConfig.AgeEnd);
        } else {
            // With no saved range, both thumbs sit at the ends of the bar and the label shows the
            // full span.
            seekbar.setDefaultMin(0);
            seekbar.setDefaultMax(81);
            ((TextView) findViewById(R.id.tv_age_value)).setText("18~99");
        }

        final ImageView iv_gril = (ImageView) findViewById(R.id.iv_girl);
        final ImageView iv_boy = (ImageView) findViewById(R.id.iv_boy);

        iv_gril.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isSelectFemale = true;
                view.setBackgroundResource(R.drawable.sex_female_on);
                ((ImageView) view).setImageResource(R.drawable.search_female_icon_on);
                iv_boy.setBackgroundResource(R.drawable.sex_male_off);
                iv_boy.setImageResource(R.drawable.search_male_icon_off);
            }
        });
        iv_boy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isSelectFemale = false;
                view.setBackgroundResource(R.drawable.sex_male_on);
                ((ImageView) view).setImageResource(R.drawable.search_male_icon_on);
                iv_gril.setBackgroundResource(R.drawable.sex_female_off);
                iv_gril.setImageResource(R.drawable.search_female_icon_off);
            }
        });
        // performClick runs the listener set above, so both the images and isSelectFemale follow
        // the stored sex; the listeners must be attached before this point.
        if (!SearchConfig.isSearchFemale()) {
            iv_boy.performClick();
        } else {
            iv_gril.performClick();
        }

        // distance options: 1 = 5km, 2 = 10km, 4 = 30km, 8 = 100km, 16 = 1000km, 0 = unlimited
        ((RadioGroup) findViewById(R.id.div_distance)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Any id other than the five named buttons, opt_nkm included, falls to the default
                // and gives 0.
                switch (i) {
                    case R.id.opt_5km:
                        NearByOption = 1;
                        break;
                    case R.id.opt_10km:
                        NearByOption = 2;
                        break;
                    case R.id.opt_30km:
                        NearByOption = 4;
                        break;
                    case R.id.opt_100km:
                        NearByOption = 8;
                        break;
                    case R.id.opt_1000km:
                        NearByOption = 16;
                        break;
                    default:
                        NearByOption = 0;
                }
            }
        });
        // Runs after the listener is attached, so clicking the matching button also sets
        // NearByOption. Any stored value outside 1, 2, 4, 8 and 16, including -1, selects opt_nkm
        // and becomes 0. An analytics event for the restored distance is sent on every creation.
        switch (NearByOption) {
            case 1:
                findViewById(R.id.opt_5km).performClick();
                ga.sendEvent("附近搜尋", "距離", "5km", 1);
                break;
            case 2:
                findViewById(R.id.opt_10km).performClick();
                ga.sendEvent("附近搜尋", "距離", "10km", 1);
                break;
            case 4:
                findViewById(R.id.opt_30km).performClick();
                ga.sendEvent("附近搜尋", "距離", "30km", 1);
                break;
            case 8:
                findViewById(R.id.opt_100km).performClick();
                ga.sendEvent("附近搜尋", "距離", "100km", 1);
                break;
            case 16:
                findViewById(R.id.opt_1000km).performClick();
                ga.sendEvent("附近搜尋", "距離", "1000km", 1);
                break;
            default:
                findViewById(R.id.opt_nkm).performClick();
                ga.sendEvent("附近搜尋", "距離", "距離不限", 1);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ga.setNowScreenName("附近搜尋");
    }

    /**
     * Sex is encoded as 0 for female and 1 for male. If the seek bar never moved, age_s and age_e
     * are still -1, SearchConfig keeps its old range, and the logged MinAge and MaxAge read -1.
     */
    public void Save() {
        if (age_s > -1) {
            SearchConfig.AgeStart = age_s;
        }
        if (age_e > -1) {
            SearchConfig.AgeEnd = age_e;
        }
        byte sex = 0;
        if (!isSelectFemale) {
            sex = 1;
        }
        SearchConfig.SearchSex = sex;
        if (NearByOption > -1) {
            SearchConfig.NearByOption = NearByOption;
        }
        SearchConfig.Save(self);
        ga.sendEvent("附近搜尋", "年齡", "MaxAge[" + age_e + "]", 1);
        ga.sendEvent("附近搜尋", "年齡", "MinAge[" + age_s + "]", 1);
        ga.sendEvent("附近搜尋", "送出", null, 1);

    }

    /**
     * Turns thumb positions into ages by adding 18; for example, positions 7 and 22 give 25~40.
     * The label updates at once, and Save reads the fields later.
     */
    @Override
    public void SeekBarValueChanged(int minValue, int maxValue) {
        age_s = minValue + 18;
        age_e = maxValue + 18;
        ((TextView) findViewById(R.id.tv_age_value)).setText(age_s + "~" + age_e);
    }
}
