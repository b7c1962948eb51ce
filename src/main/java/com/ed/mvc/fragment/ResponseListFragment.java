/*
 * Requests the current user's service messages and replies from "/user/app_user_sc.php" and shows
 * each entry's sc_contents and reply_contents as a list row. Views are looked up in
 * onActivityCreated, and the request is sent on every onResume, so coming back to the screen
 * reloads it. The handler parses the reply with JSONPauser into responses, which ResponseAdapter
 * reads. The nodata view is shown when the status is not 1, the list is empty, or parsing throws.
 */
package com.ed.mvc.fragment;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galsarex.config.AppConfig;
import com.galsarex.function.RareFunction;
import com.galsarex.moudle.HttpLoader;
import com.ed.mvc.model.ServiceResponseModel;
import com.ed.mvc.tool.JSONPauser;

import galsarex.com.eddate.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class ResponseListFragment extends Fragment {
	private Context mContext;
	private ListView list;
	private ProgressBar progressBar;
	private ResponseAdapter adapter;
	/**
	 * Stays null until the first successful reply, and getCount treats null as an empty list.
	 */
	private ArrayList<ServiceResponseModel> responses;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.z_ed_frag_resopnselist, null);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// findView relies on getView() being non-null, which holds once onCreateView has returned
		// the inflated layout.
		findView();
	}

	void findView() {
		mContext = getActivity();
		progressBar = (ProgressBar)getView().findViewById(R.id.progressBar);
		list = (ListView) getView().findViewById(R.id.list);
		adapter = new ResponseAdapter();
		list.setAdapter(adapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, not only the first, so each return to the fragment sends a fresh
		// request.
		init();
	}

	void init() {
		StringBuilder sb = new StringBuilder();
		sb.append(AppConfig.HttpProtocol);
		sb.append(AppConfig.HOST_DOMAIN);
		// The query carries the app version name, the Android release string, and type=sel.
		sb.append("/user/app_user_sc.php");
		sb.append("?vn=");
		sb.append(getVersionName());
		sb.append("&os=");
		sb.append(Build.VERSION.RELEASE);
		sb.append("&type=sel");

		// what 1 routes the reply to case 1 of the handler below.
		HttpLoader loader = new HttpLoader(sb.toString(), handler, 1, -1);
		loader.setGet();
		loader.start();

	}

	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			RareFunction.debug("AiOut", "Response handler("
					+ msg.what + ") = " + msg.getData(), 2);
			// The progress bar is hidden for every message, including failures and unknown codes.
			progressBar.setVisibility(View.GONE);
			switch (msg.what) {

			case 1:
				try {
					JSONObject obj = new JSONObject(msg.getData().getString(
							"result"));
					// Only status 1 is parsed into rows; any other status leaves responses
					// unchanged and shows the empty-state view.
					if (obj.optInt("s") == 1) {
						responses = JSONPauser.ServiceResponsePauser(msg
								.getData().getString("result"));
						if (responses.size()<= 0) {
							getView().findViewById(R.id.nodata)
									.setVisibility(View.VISIBLE);
						}else {
							getView().findViewById(R.id.nodata)
									.setVisibility(View.GONE);
						}
						adapter.notifyDataSetChanged();
					} else {
						getView().findViewById(R.id.nodata).setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// getView() can be null here when the reply arrives after the view has been
					// destroyed, so it is checked before use.
					View root = getView();
					if (root != null) {
						root.findViewById(R.id.nodata).setVisibility(View.VISIBLE);
					}
				}
				break;
			}
		}
	};

	private String getVersionName() {
		// Stays "" when the package lookup fails or the version name is null, so the vn parameter
		// is then sent empty.
		String version = "";
		PackageManager packageManager = getActivity().getPackageManager();
		try {
			PackageInfo packInfo = packageManager.getPackageInfo(
					getActivity().getPackageName(), 0);
			if (packInfo.versionName != null) {
				version = packInfo.versionName;
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return version;
	}

	class ResponseAdapter extends BaseAdapter {
		LayoutInflater inflater;

		public ResponseAdapter() {
			inflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			if (responses == null)
				return 0;
			return responses.size();
		}

		@Override
		public ServiceResponseModel getItem(int position) {
			return responses.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call, and convertView is not reused.
			ServiceResponseModel model = getItem(position);
			Holder h = new Holder();
			View v = inflater.inflate(R.layout.z_ed_listitem_serviceresponse,
					null);
			h.tv_ans = (TextView) v.findViewById(R.id.tv_ans);
			h.tv_response = (TextView) v.findViewById(R.id.tv_response);
			h.tv_ans.setText(model.sc_contents);
			h.tv_response.setText(model.reply_contents);
			return v;
		}

		class Holder {
			TextView tv_ans;
			TextView tv_response;
		}

	}

}
