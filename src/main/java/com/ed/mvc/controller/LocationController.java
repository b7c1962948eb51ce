/*
 * Fills a country spinner and a dependent city spinner from JSON lists and reports the chosen
 * labels and codes. loadCountry parses the country list, installs countryItemClick and selects an
 * entry. Each country choice either collapses the city spinner to a single "all" entry or requests
 * that country's city list over HTTP. The reply comes back through handler as message 2 and is
 * turned into the city adapter by loadCity, which also restores a saved city for interest or date
 * searches. loadCountry must run first, because it stores the spinners that the listener, loadCity
 * and the getters all use.
 */
package com.ed.mvc.controller;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.galsarex.config.AppConfig;
import com.galsarex.config.SearchConfig;
import com.galsarex.function.RareFunction;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.record.Error_log;
import com.ed.mvc.type.SearchType;

import galsarex.com.eddate.R;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationController {

    /**
     * Each adapter is recreated together with its backing array whenever the list changes, rather
     * than updated in place.
     */
    private ArrayAdapter<Pair> m_country_adapter, m_city_adapter;
    private Pair[]             m_countries = new Pair[0];
    private Pair[]             m_cities = new Pair[0];
    private Spinner            country, city;
    /**
     * When true, the city spinner is seeded with a disabled "all" entry before any country is
     * chosen. Every loaded city list then gets that entry at index 0, which shifts the real cities
     * up by one.
     */
    private boolean selectAll = false;
    /**
     * Parsed "d" array of the country JSON, kept after loadCountry returns.
     */
    private JSONArray Big_Zone;
    /**
     * Decides which saved SearchConfig country and city are selected again; with OTHER nothing is
     * restored.
     */
    private SearchType searchType = SearchType.OTHER;
    private Context mContext;

    public LocationController(Context context, boolean selectAll){
        this.selectAll = selectAll;
        this.mContext = context;
    }

    /**
     * bzone must be an object whose "d" array holds one object per country, each mapping a code to
     * a label. The code becomes Pair.value and the label becomes Pair.key. A JSON failure outside
     * the inner loop is caught and printed, which ends the method at that step.
     */
    public void loadCountry(String bzone, Spinner country, Spinner city, SearchType type){
        this.searchType = type;
        this.country = country;
        this.city = city;
        try {
            JSONObject root = new JSONObject(bzone);
            Big_Zone = root.getJSONArray("d");
            StringBuilder sb = new StringBuilder();
            m_countries = new Pair[Big_Zone.length()];
            // Each element is expected to hold one key. With several keys, the last one read fills
            // slot i, and an element where no key could be read keeps a null slot. Example:
            // {"d":[{"X1":"First"}]} gives m_countries[0] = Pair("First","X1").
            for (short i = 0; i < Big_Zone.length(); i++) {
                Iterator<String> keys = Big_Zone.getJSONObject(i).keys();
                while (keys.hasNext()) {
                    try {
                        String key = keys.next();
                        RareFunction.debug(key + "=" + Big_Zone.getJSONObject(i).getString(key),3);
                        m_countries[i] = new Pair(Big_Zone.getJSONObject(i).getString(key), key);

                    } catch (Exception e) {
                        Error_log.ipart_ErrProcess(e);
                    }
                }
            }

            m_country_adapter = new ArrayAdapter<>(mContext, R.layout.spinner_location_item, m_countries);
            m_country_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            this.country.setAdapter(m_country_adapter);
            // The listener is installed before the selections below, so a selection change can
            // start the city request for the country that is chosen.
            this.country.setOnItemSelectedListener(countryItemClick);
            // With selectAll, the city spinner shows only the disabled "all" entry until a city
            // list arrives.
            if (selectAll == true) {
                m_cities = new Pair[1];
                String tmp = mContext.getString(R.string.ezdating_string00000044);
                Pair all = new Pair(tmp, "all");
                m_cities[0] = all;
                m_city_adapter = new ArrayAdapter<>(mContext, R.layout.spinner_location_item, m_cities);
                m_city_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                city.setAdapter(m_city_adapter);
                city.setEnabled(false);
                country.setSelection(0);

            } else {
                country.setSelection(0);
            }
            // A saved country code overrides the default first entry. If no Pair.value matches,
            // index 0 stays selected.
            if (type == SearchType.INTEREST) {

                for (int i = 0; i < m_countries.length; i++) {
                    RareFunction.debug("country value = " + m_countries[i].value + " InterestCountry = " + SearchConfig.InterestCountry);
                    if (m_countries[i].value.equals(SearchConfig.InterestCountry)) {
                        country.setSelection(i);
                        break;
                    }
                }
            } else if (type == SearchType.DATE) {

                for (int i = 0; i < m_countries.length; i++) {

                    if (m_countries[i].value.equals(SearchConfig.DateCountry)) {
                        country.setSelection(i);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs on the handler's thread once the city request finishes. The response text is read from
     * the "result" bundle key and parsed in the same shape as the country list. Example with
     * selectAll and three cities: the array has four slots, "all" is at 0, and the city at JSON
     * index 2 lands in slot 3.
     */
    private void loadCity(Message msg) {
        try {
            Bundle data = msg.getData();
            String result = data.getString("result");
            JSONArray cityArray;
            try {
                JSONObject root = new JSONObject(result);
                cityArray = root.getJSONArray("d");

                if (selectAll == true) {
                    m_cities = new Pair[cityArray.length() + 1];
                    String tmp = mContext.getString(R.string.ezdating_string00000044);
                    Pair all = new Pair(tmp, "all");
                    m_cities[0] = all;
                } else {
                    m_cities = new Pair[cityArray.length()];
                }
                for (short i = 0; i < cityArray.length(); i++) {
                    Iterator<String> keys = cityArray.getJSONObject(i).keys();
                    while (keys.hasNext()) {
                        try {
                            String key = keys.next();
                            if (selectAll == true) {
                                m_cities[i + 1] = new Pair(cityArray.getJSONObject(i).getString(key), key);
                            } else {
                                m_cities[i] = new Pair(cityArray.getJSONObject(i).getString(key), key);
                            }
                        } catch (Exception e) {
                            Error_log.ipart_ErrProcess(e);
                        }
                    }
                }

                m_city_adapter = new ArrayAdapter<Pair>(mContext, R.layout.spinner_location_item, m_cities);
                m_city_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                this.city.setAdapter(m_city_adapter);
                // The default choice is the first real city, which is index 1 when "all" occupies
                // index 0.
                if (selectAll == true) {
                    city.setSelection(1);
                } else {
                    city.setSelection(0);
                }
                // A saved city equal to "all" selects index 0. Otherwise the matching code is
                // selected, and when nothing matches the default set above stays.
                if (searchType == SearchType.INTEREST) {
                    if (!SearchConfig.InterestCity.equals("all")) {
                        for (int i = 0; i < m_cities.length; i++) {
                            if (m_cities[i].value.equals(SearchConfig.InterestCity)) {
                                city.setSelection(i);
                                break;
                            }
                        }
                    } else {
                        city.setSelection(0);
                    }

                } else if (searchType == SearchType.DATE) {
                    if (!SearchConfig.DateCity.equals("all")) {
                        for (int i = 0; i < m_cities.length; i++) {
                            if (m_cities[i].value.equals(SearchConfig.DateCity)) {
                                city.setSelection(i);
                                break;
                            }
                        }
                    } else {
                        city.setSelection(0);
                    }

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * key is the label shown in the spinner through toString. value is the code sent in the city
     * request and compared with the SearchConfig values.
     */
    public class Pair {
        public Pair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String key;
        public String value;

        @Override
        public String toString() {
            return key;
        }
    }

    /**
     * A country whose code is "all" reduces the city spinner to a disabled "all" entry and sends
     * no request. Any other country re-enables the city spinner and sends a GET with type=big3 and
     * f set to the country code. The mobile_charset header is taken from the login language, and
     * the reply arrives at handler with what 2.
     */
    AdapterView.OnItemSelectedListener countryItemClick = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> arg0, View v, int position, long id) {
            Pair pair=(Pair)arg0.getSelectedItem();
            if (pair.value.equals("all")) {
                m_cities = new Pair[1];
                Pair tmp=new Pair(mContext.getString(R.string.ezdating_string00000044), "all");
                m_cities[0] = tmp;
                m_city_adapter = new ArrayAdapter<>(mContext, R.layout.spinner_location_item, m_cities);
                m_city_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                city.setAdapter(m_city_adapter);
                city.setEnabled(false);
                return;
            } else {
                city.setEnabled(true);
            }
            String countryName = pair.key;
            String countryCode = pair.value;
            Bundle data = new Bundle();
            data.putString("country_c", countryName);
            data.putString("country", countryCode);
            data.putString("city_c", "");
            data.putString("city", "0");
            data.putString("zone_c", "");
            data.putString("zone", "0");

            HttpLoader loader = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/gt/location/index.php?", handler, 2);
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("mobile_charset", RareFunction.getLoginLang(mContext));
            loader.setMoreHeader(map);
            // city list of the selected country, cached for one day
            loader.set_paraData("type", "big3")
                    .set_paraData("f", countryCode)
                    .SetCache(2, 1000L * 60L * 60L * 24L, true)
                    .setGet()
                    .setKeepAlive().start();
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    };

    /**
     * Only message code 2, the code given to the city loader, is acted on; every other code is
     * ignored.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    loadCity(msg);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * When nothing is selected or loadCountry never ran, the cast or field access throws and the
     * method returns "all".
     */
    public String getCountryValue() {
        try {
            Pair pair=(Pair)country.getSelectedItem();
            return pair.value;
        } catch (Exception e) {
            return "all";
        }
    }

    /**
     * Label counterpart of getCountryValue, falling back to an empty string.
     */
    public String getCountryName(){
        try {
            Pair pair = (Pair)country.getSelectedItem();
            return pair.key;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns the city label, or an empty string when the city spinner has no Pair selected.
     */
    public String getCityName() {
        try {
            Pair pair = (Pair)city.getSelectedItem();
            return pair.key;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Uses the same fallback as the country code and returns "all" when the city spinner has no
     * Pair selected.
     */
    public String getCityValue() {
        try {
            Pair pair=(Pair)city.getSelectedItem();
            return pair.value;
        } catch (Exception e) {
            return "all";
        }
    }

}
