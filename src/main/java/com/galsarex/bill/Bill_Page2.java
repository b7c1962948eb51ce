// Stand-in for the top-up payment page: the payment service behind it is not rebuilt, so this page
// shows what was chosen on the top-up pages and takes no payment; nothing is bought or granted.
package com.galsarex.bill;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galsarex.part.IpartActivity;
import com.galsarex.record.Error_log;

import galsarex.com.eddate.R;

import org.json.JSONObject;

/**
 * Started by Bill_Page1, Bill_Page1_v3, BillDialogV3 and IpartWebView with the extras json (the
 * apps_ptype.api.php reply), select_region_txt/val and product_ct/name/txt. It ends with
 * RESULT_CANCELED, so the page that opened it stays open.
 */
public class Bill_Page2 extends IpartActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Error_log.SaveTrack("金流PAGE2");

		LinearLayout page = new LinearLayout(this);
		page.setOrientation(LinearLayout.VERTICAL);
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		page.setPadding(pad, pad, pad, pad);

		Button home = new Button(this);
		home.setText(R.string.ezdating_string00000005);
		home.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		page.addView(home);

		Bundle extras = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
		addLine(page, extras.getString("product_name"), 20);
		addLine(page, extras.getString("product_txt"), 16);
		addLine(page, extras.getString("select_region_txt"), 14);
		try {
			JSONObject json = new JSONObject(extras.getString("json", "{}"));
			addLine(page, json.optString("RMsg", json.optString("sysDesc", "")), 14);
		} catch (Exception e) {
			Error_log.ipart_ErrProcess(e, extras.getString("json"));
		}
		setContentView(page);
	}

	private void addLine(LinearLayout page, String text, int sp) {
		if (text == null || text.length() == 0)
			return;
		TextView tv = new TextView(this);
		tv.setText(text);
		tv.setTextSize(sp);
		page.addView(tv);
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
		overridePendingTransition(R.anim.slid_right, R.anim.slid_out_right);
	}
}
