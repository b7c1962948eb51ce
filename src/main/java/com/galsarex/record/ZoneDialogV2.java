/*
 * A dialog-style activity for choosing a country, city and zone from three chained spinners.
 * Countries come from the "d" array in the intent's "json" extra. Choosing a country requests its
 * cities from the server, and choosing a city requests its zones. Responses return through handler
 * under message codes 2 and 3. Each choice is written into bundle. OK returns that bundle as
 * RESULT_OK extras, while Cancel finishes without setting a result. A canModLoc extra of 0 locks
 * the country spinner.
 */
package com.galsarex.record;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.galsarex.config.AppConfig;
import com.galsarex.function.RareFunction;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.part.IpartActivity;

import galsarex.com.eddate.R;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 地區對話窗
 */

public class ZoneDialogV2 extends IpartActivity {
    private static final String TAG = ZoneDialogV2.class.getSimpleName();
    /**
     * Each entry is a JSON object whose key is matched against country and stored as Pair.value,
     * and whose value becomes the label shown.
     */
    JSONArray Big_Zone;
    /**
     * Preselection targets from the intent, compared against JSON keys when a list loads.
     */
    String country;
    String city;
    /**
     * The Pair.value of the current choice. country_id is prefixed to the city value in the zone
     * request.
     */
    String country_id;
    String city_id;

    /**
     * Result extras, rewritten on every selection and returned as a whole by OK.
     */
    private Bundle bundle = new Bundle();
    private Context m_context;
    /**
     * These start empty and are replaced wholesale on each load; each array backs its adapter
     * directly.
     */
    private Pair[] m_countries = new Pair[0];
    private Pair[] m_cities = new Pair[0];
    private Pair[] m_zones = new Pair[0];
    private ArrayAdapter<Pair> m_country_adapter;
    private ArrayAdapter<Pair> m_city_adapter;
    private ArrayAdapter<Pair> m_zone_adapter;
    // 控制不可修改地區
    int canModLoc = 1;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_context = this;
        try {
            // With no extras at all, getExtras() is null. The exception is logged and canModLoc
            // keeps its default of 1.
            if (getIntent().getExtras().containsKey("canModLoc"))
                canModLoc = getIntent().getExtras().getInt("canModLoc", 1);
            else
                canModLoc = 1;
            if (getIntent().getExtras().containsKey("country")) country = getIntent().getStringExtra("country");
            if (getIntent().getExtras().containsKey("city")) city = getIntent().getStringExtra("city");
        } catch (Exception e1) {
            Error_log.ipart_ErrProcess(e1);
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_zone_v2);
        try{
            Big_Zone = new JSONObject(getIntent().getExtras().getString("json")).getJSONArray("d");
        }catch(JSONException e){
            finish();
        }
        ((Button) findViewById(R.id.btn_ok)).setOnClickListener(okClickListener);
        ((Button) findViewById(R.id.btn_cancel)).setOnClickListener(cancelClickListener);

        // Defaults, so an OK pressed before any selection callback still returns these keys as
        // empty strings.
        bundle.putString("country", "");
        bundle.putString("city", "");
        bundle.putString("zone", "");
        loadCountry();
    }

    private void loadCountry() {
        try {
            StringBuilder country_text_buf = new StringBuilder();
            // One Pair per entry. If an object has several keys, the last key iterated fills the
            // slot, and any matching key sets selected.
            m_countries = new Pair[Big_Zone.length()];
            int selected = -1;
            for (short i = 0; i < Big_Zone.length(); i++) {
                for (Iterator keys = (Big_Zone.getJSONObject(i)).keys(); keys.hasNext(); ) {
                    try {
                        String key = (String) keys.next();
                        if (key.equals(country)) selected = i;

                        RareFunction.debug(key + "=" + Big_Zone.getJSONObject(i).getString(key), 3);
                        m_countries[i] = new Pair(Big_Zone.getJSONObject(i).getString(key), key);
                    } catch (Exception ex) {
                        Error_log.ipart_ErrProcess(ex);
                    }
                }
            }
            Spinner spn_country = (Spinner) findViewById(R.id.spn_country);
            m_country_adapter = new ArrayAdapter<Pair>(m_context, android.R.layout.simple_spinner_item,
                    m_countries);
            m_country_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spn_country.setAdapter(m_country_adapter);
            spn_country.setOnItemSelectedListener(countryItemSelectedListener);
            // Selection changes reach countryItemSelectedListener, which starts the city request
            // for that country.
            if (selected > -1)
                spn_country.setSelection(selected);
            m_country_adapter.notifyDataSetChanged();

            // At 0 the country spinner is disabled so it can't be changed; the tip is shown in
            // either branch.
            if (canModLoc == 0) {
                findViewById(R.id.tv_tip).setVisibility(View.VISIBLE);
                spn_country.setEnabled(false);
            } else {
                findViewById(R.id.tv_tip).setVisibility(View.VISIBLE);
                spn_country.setEnabled(true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void loadCity(Message msg) {
        try {
            // Reads the response that HttpLoader put under "result". It has the same shape as the
            // country data: a "d" array of single-key objects.
            JSONObject jObj = new JSONObject(msg.getData().getString("result"));
            JSONArray jArr = jObj.getJSONArray("d");
            m_cities = new Pair[jArr.length()];
            int selected = -1;
            for (short i = 0; i < jArr.length(); i++) {
                for (Iterator keys = jArr.getJSONObject(i).keys(); keys.hasNext(); ) {
                    try {
                        String key = (String) keys.next();
                        // The city preselection matches on key alone, so it applies to whichever
                        // country's list contains that key.
                        if (key.equals(city)) selected = i;
                        m_cities[i] = new Pair(jArr.getJSONObject(i).getString(key), key);
                    } catch (Exception ex) {
                        Error_log.ipart_ErrProcess(ex);
                    }
                }
            }
            Spinner spn_city = (Spinner) findViewById(R.id.spn_city);
            // Re-enables the spinner that the country listener disabled while the request was in
            // flight.
            spn_city.setEnabled(true);
            spn_city.setClickable(true);
            m_city_adapter = new ArrayAdapter<Pair>(m_context, android.R.layout.simple_spinner_item, m_cities);
            m_city_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spn_city.setAdapter(m_city_adapter);
            spn_city.setOnItemSelectedListener(cityItemSelectedListener);
            if (selected > -1)
                spn_city.setSelection(selected);
            m_city_adapter.notifyDataSetChanged();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void loadZone(Message msg) {
        Spinner spn_zone = (Spinner) findViewById(R.id.spn_zone);

        // Any parse failure, including a missing result, falls back to one blank Pair so the
        // adapter always has a row.
        try {
            JSONObject jObj = new JSONObject(msg.getData().getString("result"));
            JSONArray jArr = jObj.getJSONArray("d");
            m_zones = new Pair[jArr.length()];
            for (short i = 0; i < jArr.length(); i++) {
                for (Iterator keys = jArr.getJSONObject(i).keys(); keys.hasNext(); ) {
                    try {
                        String key = (String) keys.next();
                        m_zones[i] = new Pair(jArr.getJSONObject(i).getString(key), key);
                    } catch (Exception ex) {
                        Error_log.ipart_ErrProcess(ex);
                    }
                }
            }
        } catch (Exception ex) {
            m_zones = new Pair[1];
            m_zones[0] = new Pair("", "");
        }
        m_zone_adapter = new ArrayAdapter<Pair>(m_context, android.R.layout.simple_spinner_item, m_zones);
        m_zone_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spn_zone.setAdapter(m_zone_adapter);
        spn_zone.setOnItemSelectedListener(zoneItemSelectedListener);
        // Enabled only with two or more rows. A list of exactly one zone, or the blank fallback,
        // leaves it disabled.
        spn_zone.setEnabled(m_zones.length > 1);
        spn_zone.setClickable(true);
        m_zone_adapter.notifyDataSetChanged();
    }

    private AdapterView.OnItemSelectedListener countryItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position,
                                   long id) {
            Pair item = (Pair) parent.getSelectedItem();
            // A new country invalidates the earlier city and zone. Their values reset to "0" and
            // their labels to "", unlike onCreate's empty defaults.
            bundle.putString("country_c", item.key);
            bundle.putString("country", item.value);
            bundle.putString("city_c", "");
            bundle.putString("city", "0");
            bundle.putString("zone_c", "");
            bundle.putString("zone", "0");
            country_id = item.value;
            Spinner spn_city = (Spinner) findViewById(R.id.spn_city);
            spn_city.setClickable(false);
            if (true) {
                // Code 2 routes the response through handler to loadCity.
                HttpLoader http = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/gt/location/index.php?", handler, 2);
                http.set_paraData("lang", RareFunction.getLoginLang(self));
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("mobile_charset", RareFunction.getLoginLang(m_context));
                http.setMoreHeader(headers);
                // "f" carries the chosen country's value.
                http.set_paraData("type","big3").set_paraData("f", item.value).SetCache(2, 86400000L, true).setGet().setKeepAlive().start();
            }

            Spinner spn_zone = (Spinner) findViewById(R.id.spn_zone);
            // The city and zone spinners stay locked until the new lists arrive.
            spn_city.setEnabled(false);
            spn_city.setClickable(false);
            spn_zone.setEnabled(false);
            spn_zone.setClickable(false);
            // 清空地區
            m_cities = new Pair[1];
            m_cities[0] = new Pair("", "");
            m_city_adapter = new ArrayAdapter<Pair>(m_context, android.R.layout.simple_spinner_item, m_cities);
            spn_city.setAdapter(m_city_adapter);
            // Clearing the listeners stops the blank placeholder rows from firing callbacks that
            // would overwrite the reset bundle or request zones.
            spn_city.setOnItemSelectedListener(null);
            m_city_adapter.notifyDataSetChanged();

            m_zones = new Pair[1];
            m_zones[0] = new Pair("", "");
            m_zone_adapter = new ArrayAdapter<Pair>(m_context, android.R.layout.simple_spinner_item, m_zones);
            spn_zone.setAdapter(m_zone_adapter);
            spn_zone.setOnItemSelectedListener(null);
            m_zone_adapter.notifyDataSetChanged();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    private AdapterView.OnItemSelectedListener cityItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position,
                                   long id) {
            Pair item = (Pair) parent.getSelectedItem();
            // A new city resets only the zone fields; the country fields stay as they are.
            bundle.putString("city_c", item.key);
            bundle.putString("city", item.value);
            bundle.putString("zone_c", "");
            bundle.putString("zone", "0");
            city_id = item.value;
            Spinner spn_zone = (Spinner) findViewById(R.id.spn_zone);
            spn_zone.setClickable(false);
            if (true) {
                // Code 3 routes the response to loadZone. "f" joins both values, so country "5"
                // and city "12" give "5,12".
                HttpLoader http = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/gt/location/index.php?", handler, 3);
                http.set_paraData("lang", RareFunction.getLoginLang(self));
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("mobile_charset", RareFunction.getLoginLang(m_context));
                http.setMoreHeader(headers);
                http.set_paraData("type","big3").set_paraData("f", country_id + "," + item.value).SetCache(3, 86400000L, true).setGet().setKeepAlive().start();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    private AdapterView.OnItemSelectedListener zoneItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position,
                                   long id) {
            Pair item = (Pair) parent.getSelectedItem();
            // The zone is the last level, so its selection only records values and makes no
            // request.
            bundle.putString("zone_c", item.key);
            bundle.putString("zone", item.value);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    private View.OnClickListener okClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            // The result carries country, city and zone values plus their _c labels.
            intent.putExtras(bundle);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // No setResult call here, so the caller receives RESULT_CANCELED.
            finish();
        }
    };

    /**
     * Built while the activity is constructed on the main thread, so loadCity and loadZone run
     * there and can update the spinners.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    loadCity(msg);
                    break;
                case 3:
                    loadZone(msg);
                    break;
            }
        }
    };


    /**
     * key holds the display text, which toString returns for the spinner rows; value holds the
     * JSON key used as the id in requests and results.
     */
    public class Pair {
        public String key;
        public String value;

        public Pair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public String toString() {
            return key;
        }
    }
}
