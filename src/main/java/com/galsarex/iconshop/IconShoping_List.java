package com.galsarex.iconshop;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galsarex.moudle.ThreadCenter;
import com.galsarex.part.IpartActivity;
import com.galsarex.record.Error_log;

import galsarex.com.eddate.R;

import org.json.JSONObject;

/**
 * The sticker shop: one row per sticker pack for sale (1001 and 1002, the packs the chat offers),
 * each with its title and price from IconShoping_DetailLoader's reply. A row opens IconShoping_Detail. A pack bought
 * there (888) or a trip to the top-up pages (889) ends this screen with the same result; leaving
 * without buying gives -12345, as IconShoping_Detail does.
 */
public class IconShoping_List extends IpartActivity {

	static final int[] ITEMS = { 1001, 1002 };

	private final String[] titles = new String[ITEMS.length];
	private final String[] points = new String[ITEMS.length];
	private ArrayAdapter<Integer> adapter;
	/** The pack whose details are being loaded; the loaders run one after the other. */
	private int loading = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Error_log.SaveTrack("貼圖商店");
		ListView lv = new ListView(this);
		setContentView(lv);
		Integer[] rows = new Integer[ITEMS.length];
		for (int i = 0; i < ITEMS.length; i++)
			rows[i] = i;
		adapter = new ArrayAdapter<Integer>(this, android.R.layout.simple_list_item_2, android.R.id.text1, rows) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				((TextView) v.findViewById(android.R.id.text1)).setText(titles[position] == null ? "" : titles[position]);
				((TextView) v.findViewById(android.R.id.text2)).setText(points[position] == null ? "" : points[position]);
				return v;
			}
		};
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(self, IconShoping_Detail.class);
				intent.putExtra("item_no", ITEMS[position]);
				startActivityForResult(intent, 117);
				overridePendingTransition(R.anim.slid_left, R.anim.slid_out_left);
			}
		});
		ThreadCenter.addThread(new IconShoping_DetailLoader(this, handler, ITEMS[loading]));
	}

	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == IconShoping_DetailLoader.EXECUTE_SUCCESS) {
				try {
					JSONObject jo = new JSONObject(msg.getData().getString("result"));
					if (jo.getInt("s") == 1) {
						titles[loading] = jo.getJSONObject("d").getString("title");
						points[loading] = jo.getJSONObject("d").getString("point");
					}
				} catch (Exception e) {
					Error_log.ipart_ErrProcess(e, msg);
				}
				adapter.notifyDataSetChanged();
			}
			if (++loading < ITEMS.length)
				ThreadCenter.addThread(new IconShoping_DetailLoader(IconShoping_List.this, handler, ITEMS[loading]));
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 117 && (resultCode == 888 || resultCode == 889)) {
			setResult(resultCode);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		setResult(-12345);
		finish();
		overridePendingTransition(R.anim.slid_right, R.anim.slid_out_right);
	}
}
