/*
 * Builds a search-filter screen where the user picks an age range, a gender and a country/city
 * pair, then stores them in SearchConfig when OK is pressed. onCreate sets up the controls from
 * the current SearchConfig values and requests the country list over HTTP. The shared handler
 * routes that reply to loadCountry. Choosing a country requests that country's cities, whose reply
 * also reaches the handler and is passed to loadCity. The country and city listeners write their
 * ids straight into SearchConfig as the user picks them, while age and gender are copied only by
 * Save.
 */
package com.galsarex.search;

import android.net.ParseException;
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
import com.galsarex.config.UserConfig;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.obj_class.SeekBarChangeListener;
import com.galsarex.part.IpartActivity;
import com.galsarex.record.Error_log;
import com.galsarex.ui.SeekBarWithTwoThumb;

import galsarex.com.eddate.R;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class Search_Area extends IpartActivity implements SeekBarChangeListener {
  /**
   * Slider-derived ages; -1 means the slider has not been moved this session, so Save leaves the
   * stored ages alone.
   */
  int age_s = -1;
  int age_e = -1;
  boolean isSelectFemale = true;
  /**
   * Country and city lists are rebuilt from each server reply; the arrays start empty so nothing
   * is null before the first reply.
   */
  private ArrayAdapter<Pair> m_country_adapter;
  private Pair[] m_countries = new Pair[0];
  Spinner m_country;
  private ArrayAdapter<Pair> m_city_adapter;
  Spinner m_city;
  private Pair[] m_cities = new Pair[0];

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.search_area);
    Error_log.SaveTrack("地區在線搜尋");
    this.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Save runs before finish so the caller, seeing result code 8, reads the updated
        // SearchConfig.
        Save();
        setResult(8);
        finish();

      }
    });
    this.findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Leaves without Save, so age and gender changes are dropped; country and city ids may
        // already have been written by the spinner listeners.
        finish();

      }
    });


    SeekBarWithTwoThumb view = (SeekBarWithTwoThumb) this.findViewById(R.id.view);
    // The slider runs 0..81 and every value is offset by 18, giving ages 18..99.
    view.setValueMax(81);
    view.setSeekBarChangeListener(this);
    // A stored start age above zero restores the saved range, e.g. AgeStart 25 and AgeEnd 40 put
    // the thumbs at 7 and 22; otherwise the full range is shown.
    if (SearchConfig.AgeStart > 0) {
      view.setDefaultMin(SearchConfig.AgeStart - 18);
      view.setDefaultMax(SearchConfig.AgeEnd - 18);
      ((TextView) this.findViewById(R.id.tv_age_value)).setText(SearchConfig.AgeStart + "~"
              + SearchConfig.AgeEnd);
    } else {
      view.setDefaultMin(0);
      view.setDefaultMax(81);
      ((TextView) this.findViewById(R.id.tv_age_value)).setText("18~99");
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

    // performClick runs the matching listener above, so both the flag and the icons reflect the
    // stored gender from the start.
    if (!SearchConfig.isSearchFemale())
      iv_boy.performClick();
    else
      iv_gril.performClick();

    HttpLoader httpLoader =
            new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/gt/location/index.php?",
                    handler, 4453, -4453);
    httpLoader.set_paraData("type", "big333");
    // The reply is cached under the same id for 24 hours (86,400,000 ms); the result arrives in
    // handler as what 4453.
    httpLoader.setGet().SetCache(4453, (24 * 60 * 60 * 1000), true).start();

  }

  public void Save() {
    // Only ages the slider actually set are copied; the -1 sentinel keeps earlier values.
    if (age_s > -1) {
      SearchConfig.AgeStart = age_s;
    }
    if (age_e > -1) {
      SearchConfig.AgeEnd = age_e;
    }

    // 0 is stored for female and 1 for male.
    SearchConfig.SearchSex = isSelectFemale ? (byte) 0 : (byte) 1;

    SearchConfig.Save(self);
  }

  Handler handler = new Handler() {
    public void handleMessage(Message msg) {
      // Both replies carry their JSON text in the "result" bundle entry; a failure is logged with
      // that text and the screen stays as it was. Any other what value is ignored.
      switch (msg.what) {
        case 4453:
          try {
            String msgResult = msg.getData().getString("result");
            loadCountry(msgResult);
          } catch (ParseException ex) {
            Error_log.ipart_ErrProcess(ex, msg.getData().getString("result"));
          } catch (Exception ex) {
            Error_log.ipart_ErrProcess(ex, msg.getData().getString("result"));
          }
          break;
        case 2:
          try {
            loadCity(msg);
          } catch (ParseException ex) {
            Error_log.ipart_ErrProcess(ex, msg.getData().getString("result"));
          } catch (Exception ex) {
            Error_log.ipart_ErrProcess(ex, msg.getData().getString("result"));
          }
          break;
      }
    }
  };


  @Override
  public void SeekBarValueChanged(int min, int max) {
    // Converts slider positions back to ages, e.g. min 0 and max 81 give 18~99.
    this.age_s = min + 18;
    this.age_e = max + 18;


    ((TextView) this.findViewById(R.id.tv_age_value)).setText(this.age_s + "~" + this.age_e);

  }


  /**
   * Holds one list entry: key is the label shown in the spinner (toString returns it) and value is
   * the id sent to the server and parsed as an int.
   */
  public class Pair {
    public String key;
    public String value;


    public Pair(String value, String value2) {
      this.key = value;
      this.value = value2;

    }

    public String toString() {
      return this.key;
    }
  }

  /**
   * Expects a JSON object with an array "d" of one-entry objects mapping id to name, plus an
   * optional "user_country" id.
   */
  private void loadCountry(String msgResult) {
    String user_country = "";
    try {
      JSONObject json = new JSONObject(msgResult);
      JSONArray d = json.getJSONArray("d");
      if (!json.isNull("user_country")) {
        user_country = json.getString("user_country");
      }

      m_countries = new Pair[d.length()];
      int index = 0;
      int select_index = 0;
      while (index < d.length()) {
        try {

          JSONObject obj = d.getJSONObject(index);
          Iterator<String> it = obj.keys();
          while (it.hasNext()) {
            String key = it.next();
            // The id becomes Pair.value and the name Pair.key; if an object had several keys, the
            // last one read fills this slot.
            m_countries[index] = new Pair(obj.getString(key), key);
            // Pre-selects the entry matching the stored country or the user's own country; the
            // later match in the list wins, and with no match the first entry is used.
            if (key.equals(String.valueOf(SearchConfig.AreaCountry)) || key.equals(user_country)) {
              select_index = index;
            }
          }
        } catch (Exception e) {
          // A bad entry only skips that slot, so the rest of the list still loads.
          e.printStackTrace();
        }
        index++;
      }

      m_country = (Spinner) findViewById(R.id.loc_nation);
      m_country_adapter =
              new ArrayAdapter<Pair>(self, android.R.layout.simple_spinner_item, m_countries);
      m_country_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      m_country.setAdapter(m_country_adapter);
      // The listener is attached before setSelection so the pre-selected country also drives the
      // city request.
      m_country.setOnItemSelectedListener(countryItemSelectedListener);
      m_country.setSelection(select_index);
    } catch (Exception e) {
      Error_log.ipart_ErrProcess(e, msgResult);
    }
  }

  private AdapterView.OnItemSelectedListener countryItemSelectedListener = new AdapterView.OnItemSelectedListener() {

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View v, int index, long id) {

      Pair o = (Pair) adapterView.getSelectedItem();
      // The country id is written to SearchConfig immediately, not in Save.
      SearchConfig.AreaCountry = Integer.parseInt(o.value);
      m_country.setSelection((int) id);


      // Guests and members request cities with different "type" values; both send the country id
      // as "f" and the list position as "index", and the reply comes back as what 2.
      if (UserConfig.getInstance().isGuest()) {
        HttpLoader httpLoader =
                new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN
                        + "/gt/location/index.php?", handler, 2);
        httpLoader.set_paraData("type", "big333").set_paraData("f", o.value)
                .set_appendData("index", index).setGet().start();

      } else {
        HttpLoader httpLoader =
                new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN
                        + "/gt/location/index.php?", handler, 2);
        httpLoader.set_paraData("type", "big3").set_paraData("f", o.value)
                .set_appendData("index", index).setGet().start();
      }

    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {

    }
  };


  private void loadCity(Message msg) {
    try {
      // 先解析json -> 存入 Adapter
      String msgResult = msg.getData().getString("result");
      JSONObject json = new JSONObject(msgResult);
      JSONArray d = json.getJSONArray("d");

      m_cities = new Pair[d.length()];
      int index = 0, select_index = 0;
      while (index < d.length()) {
        try {

          JSONObject obj = d.getJSONObject(index);
          Iterator<String> it = obj.keys();
          while (it.hasNext()) {
            String key = it.next();
            m_cities[index] = new Pair(obj.getString(key), key);
            // With no stored city, each object stops after its first key and select_index stays 0,
            // so the first city is chosen.
            if (SearchConfig.AreaCity == 0) {
              break;
            }
            if (key.equals(String.valueOf(SearchConfig.AreaCity))) {
              select_index = index;
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
        index++;
      }

      m_city = (Spinner) findViewById(R.id.loc_city);
      // With zero or one city there is nothing to choose: the spinner is disabled and AreaCity
      // becomes 0 for an empty list or the only city's id.
      if (d.length() <= 1) {
        m_city.setEnabled(false);
        SearchConfig.AreaCity = d.length() == 0 ? 0 : Integer.parseInt(m_cities[0].value);
      } else {
        m_city.setEnabled(true);
      }
      m_city_adapter =
              new ArrayAdapter<Pair>(self, android.R.layout.simple_spinner_item, m_cities);
      m_city_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      m_city.setAdapter(m_city_adapter);
      m_city.setOnItemSelectedListener(cityItemSelectedListener);
      m_city.setSelection(select_index);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private AdapterView.OnItemSelectedListener cityItemSelectedListener = new AdapterView.OnItemSelectedListener() {

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View v, int index, long id) {

      Pair o = (Pair) adapterView.getSelectedItem();
      // The chosen city id goes straight into SearchConfig, so it survives even if the user leaves
      // without pressing OK.
      SearchConfig.AreaCity = Integer.parseInt(o.value);
      m_city.setSelection((int) id);

    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {

    }
  };

}
