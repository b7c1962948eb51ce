/*
 * Shows a FAQ fetched from the server as section titles, each followed by questions whose answers
 * open and close on tap. onCreate binds the views and then calls init, which either requests the
 * FAQ JSON through HttpLoader or renders a response that an earlier instance stored in the static
 * bundle. The handler passes code 1 messages to initData. Only a response that renders with "s"
 * equal to 1 is cached. Each question row carries a QuestionHolder in its tag, so its click
 * listener can reach its own answer and arrow.
 */
package com.ed.mvc.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galsarex.config.AppConfig;
import com.galsarex.function.RareFunction;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.part.IpartActivity;

import galsarex.com.eddate.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FAQActivity extends IpartActivity {
	
	/**
	 * Cached response shared by every instance for the life of the process. Once it is set, later
	 * screens render from it without a network request, and nothing in this class clears it.
	 */
	private static Bundle bundle = null;

	private Context mContext;
	private LinearLayout div_faqdata;
	private ProgressBar progressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.z_ed_activity_faq);
		findView();
		init();
	}

	public void findView() {
		mContext = this;
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		// The spinner stays until initData runs, which hides it whatever the response holds.
		progressBar.setVisibility(View.VISIBLE);
		div_faqdata = (LinearLayout) findViewById(R.id.div_faqdata);
		findViewById(R.id.btn_add).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(mContext,ServiceCenterTabActivity.class));
					}
				});
		findViewById(R.id.btn_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
	}

	public void init() {
		if(bundle==null){
			new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/user/app_faq.php?", handler, 1).setGet().start();
		}else{
			try {
				initData(bundle);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			RareFunction.debug("AiOut", "CONTACTUS handler(" + msg.what + ") = " + msg.getData(), 2);
			if (msg.what == 1) {
				try {
					if (initData(msg.getData())) {
						// Caching happens only after a successful render, so a failed or malformed
						// response leaves bundle null and the next visit requests again.
						bundle = msg.getData();
					} else {
						RareFunction.ToastMsg(mContext, mContext.getString(R.string.ezdating_string00000236));
					}
				} catch (Exception e) {
					// Parse failures, such as a missing "result" or invalid JSON, end in the same
					// toast as an "s" other than 1.
					RareFunction.ToastMsg(mContext, mContext.getString(R.string.ezdating_string00000236));
				}
			}
		}

	};
	
	/**
	 * Clears the container and rebuilds it from the JSON in bBundle's "result". It returns false
	 * when "s" is not 1, which leaves the list empty, and throws JSONException on bad JSON or a
	 * missing "data" array. Example: two sections with three and zero questions add 2 title rows
	 * plus 3 question rows, so 5 views.
	 */
	private boolean initData(Bundle bBundle) throws JSONException {
		progressBar.setVisibility(View.GONE);
		div_faqdata.removeAllViews();

		String bundleString = bBundle.getString("result");
		JSONObject js = new JSONObject(bundleString);
		LayoutInflater lfInflater = LayoutInflater.from(mContext);

		if (js.optInt("s") == 1) {
			JSONArray data = js.getJSONArray("data");
			for (int i = 0; i < data.length(); i++) {
				JSONObject obj = data.getJSONObject(i);
				View faq_title_layout = lfInflater.inflate(
						R.layout.z_ed_item_faqtitle, null);
				TextView tv_faq_title = (TextView) faq_title_layout
						.findViewById(R.id.tv_faq_title);
				tv_faq_title.setText(obj.optString("title"));
				div_faqdata.addView(faq_title_layout);

				JSONArray array = obj.optJSONArray("sub_data");
				// A section without "sub_data" gets only its title row.
				for (int j = 0; array != null && j < array.length(); j++) {
					JSONObject obj1 = array.getJSONObject(j);
					QuestionHolder item = new QuestionHolder();
					View faq_layout = lfInflater.inflate(
							R.layout.z_ed_item_faqresponse, null);
					TextView tv_faq_q = (TextView) faq_layout.findViewById(R.id.tv_faq_q);
					item.tv_answer = (TextView) faq_layout.findViewById(R.id.tv_faq_ans);
					item.arrow = (ImageView) faq_layout.findViewById(R.id.arrow);
					item.tv_answer.setVisibility(View.GONE);
					item.arrow.setImageResource(R.drawable.pagedown);
					tv_faq_q.setText(obj1.optString("question"));
					item.tv_answer.setText(obj1.optString("answer"));
					tv_faq_q.setTag(item);
					tv_faq_q.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							QuestionHolder answerHolder = (QuestionHolder) v.getTag();
							// Toggle: a hidden answer is shown with the up arrow, and a shown one
							// is hidden with the down arrow, matching the collapsed state set when
							// the row was built.
							if (answerHolder.tv_answer.getVisibility() != View.VISIBLE) {
								answerHolder.tv_answer.setVisibility(View.VISIBLE);
								answerHolder.arrow.setImageResource(R.drawable.pageup);
							} else {
								answerHolder.tv_answer.setVisibility(View.GONE);
								answerHolder.arrow.setImageResource(R.drawable.pagedown);
							}

						}
					});
					div_faqdata.addView(faq_layout);
				}

			}
		} else {
			return false;
		}

		return true;
	}

	class QuestionHolder {
		public TextView tv_answer;
		public ImageView arrow;
	}

}
