/*
 * Shows app offers from the drive endpoint, headed by two VIP-day figures passed in by the
 * activity that started this one. onCreate shows a progress bar and sends a GET with type "list"
 * and the device IMEI, and the reply comes back as message 300. The handler hides the bar and
 * turns each entry of "d" with a nonzero id into a GameInfo. It then inflates a header with the
 * VIP texts and attaches the header and a GameItemAdapter over games to the list. The header and
 * adapter are added only when the reply's status is 1.
 */
package com.galsarex.action;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galsarex.config.AppConfig;
import com.galsarex.function.RareFunction;
import com.galsarex.function.StringParser;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.part.IpartActivity;
import com.galsarex.record.Error_log;

import galsarex.com.eddate.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Action_appdriver extends IpartActivity {
	private Context m_context;
	private ProgressBar preloading;

	private ArrayList<GameInfo> games = new ArrayList<GameInfo>();

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 300) {
				try {
					JSONObject obj = new JSONObject(msg.getData().getString("result"));
					// The bar is hidden as soon as the reply parses as JSON, even when its status
					// is not 1.
					preloading.setVisibility(View.GONE);
					if (obj.getInt("s") == 1) {
						RareFunction.debug("APPDRIVER JSON:" + obj, 3);
						// "d" is read as text and parsed as a JSON array.
						int l = new JSONArray(obj.getString("d")).length();
						for (int i = 0; i < l; i++) {
							// Entries with id 0 are skipped; for example, ids 0, 5 and 7 give two
							// rows.
							if (new JSONArray(obj.getString("d")).getJSONObject(i).getInt("id") != 0) {
								GameInfo tgame = new GameInfo();
								tgame.name = new JSONArray(obj.getString("d")).getJSONObject(i)
										.getString("name");
								tgame.image = new JSONArray(obj.getString("d")).getJSONObject(i)
										.getString("icon");
								tgame.time = new JSONArray(obj.getString("d")).getJSONObject(i)
										.getString("end_time");
								tgame.uri = new JSONArray(obj.getString("d")).getJSONObject(i)
										.getString("location");

								games.add(tgame);

							}

						}

						LayoutInflater mInflater = (LayoutInflater) Action_appdriver.this

						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View view = mInflater.inflate(R.layout.action_appdriver_top, null, false);

						// Both values come from the Intent extras that Action_select sets.
						String vipDay = getIntent().getExtras().getString("vipDay");
						String getVipDay = getIntent().getExtras().getString("getVipDay");

						// A missing value or the text "null" is shown as 0.
						if (getVipDay == null || getVipDay.equals("null")) {
							getVipDay = "0";

						}
						TextView milestone2 = ((TextView) view.findViewById(R.id.tv_msg2));
						milestone2.setText(StringParser.iPairStrFormat(
								"galsarex_error00001800", (vipDay)));
						TextView milestone4 = ((TextView) view.findViewById(R.id.tv_msg4));
						milestone4.setText(StringParser.iPairStrFormat(
								"galsarex_error00001802", getVipDay));

						ListView lv = (ListView) Action_appdriver.this.findViewById(R.id.lv_games);
						// The header is added before setAdapter, and passing false keeps it from
						// being selected or clicked.
						lv.addHeaderView(view, null, false);
						// The adapter keeps a reference to games, not a copy.
						lv.setAdapter(new GameItemAdapter(m_context, games));
					}

				} catch (JSONException e) {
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

		setContentView(R.layout.action_appdriver);
		Error_log.SaveTrack("appdriver");
		// Kept for the IMEI lookup and for the adapter built in the handler.
		m_context = this;
		preloading = (ProgressBar) findViewById(R.id.pro_preloading);
		new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/drive/index.php?", handler, 300)
				.set_paraData("type", "list")
				.set_paraData("imei", RareFunction.getImei(m_context))
				.setGet()
				.start();

		Button close = (Button) findViewById(R.id.btn_home);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				finish();
			}
		});

	}
}
