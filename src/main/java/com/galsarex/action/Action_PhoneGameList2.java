/*
 * Lists mobile games offered by the drive endpoint, and gives each a button that starts the game
 * when it is installed and otherwise opens its store link. onCreate sends a GET with type "list"
 * and the device IMEI. The reply comes back to handler as message 201, whose JSON sets the header
 * text and fills boxArrayList. MyAdapter renders boxArrayList through an AlphaInAnimationAdapter
 * so that rows fade in, and it builds its rows with makeView. Image loads report back to the same
 * handler as message 987.
 */
package com.galsarex.action;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galsarex.config.AppConfig;
import com.galsarex.config.UserConfig;
import com.galsarex.function.RareFunction;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.moudle.ImageBox;
import com.galsarex.moudle.IpartImageCenter;
import com.galsarex.moudle.PicText;
import com.galsarex.part.IpartActivity;
import com.galsarex.record.Error_log;
import com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter;

import galsarex.com.eddate.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Action_PhoneGameList2 extends IpartActivity {
	/**
	 * Filled only by the handler for message 201, and never cleared.
	 */
	ArrayList<box> boxArrayList = new ArrayList<box>();
	AlphaInAnimationAdapter myAdapter;

	/**
	 * One game entry; the six strings are copied as-is from one element of the reply's "game"
	 * array.
	 */
	class box {
		String icon;
		String title;
		String s_statement;
		String package_name;
		String startpoint;
		String gp_uri;

		public box(String icon, String title, String s_statement, String package_name,
				String startpoint, String gp_uri) {
			this.icon = icon;
			this.title = title;
			this.s_statement = s_statement;
			this.package_name = package_name;
			this.startpoint = startpoint;
			this.gp_uri = gp_uri;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.action_gamedetail2);

		findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View paramView) {
				finish();
			}
		});

		// The reply arrives as message 201, which the handler parses below.
		new HttpLoader(

		AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/drive/index.php?", handler, 201)
				.set_paraData("type", "list")
				.set_paraData("imei", RareFunction.getImei(self))
				.setGet()
				.start();

		ListView lv = (ListView) findViewById(R.id.lv_games);
		// The animation wrapper sits between the list and MyAdapter, so refreshes go through
		// myAdapter rather than the inner adapter.
		myAdapter = new AlphaInAnimationAdapter(new MyAdapter());
		// Gives the wrapper the list whose rows it animates.
		myAdapter.setAbsListView(lv);
		lv.setAdapter(myAdapter);

	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 201) {

				try {
					JSONObject obj = new JSONObject(msg.getData().getString("result"));
					// Games are read only when the "statment" key is present, so a reply without
					// it shows no header text and no games even if "game" exists.
					if (!obj.isNull("statment")) {
						TextView t = (TextView) findViewById(R.id.sub_text);
						t.setText(new PicText(self, obj.getString("statment")).getText());
						if (!obj.isNull("game")) {
							JSONArray arr = obj.getJSONArray("game");
							for (short i = 0; i < arr.length(); i++) {
								JSONObject object1 = arr.getJSONObject(i);
								// getString throws if any of the six keys is missing. Entries
								// added before that one stay in the list, but the refresh below is
								// skipped and the catch logs the error.
								boxArrayList.add(new box(object1.getString("icon"), object1
										.getString("title"),
										object1.getString("s_statement"), object1
												.getString("package_name"), object1
												.getString("startpoint"), object1
												.getString("gp_uri")));
							}
							myAdapter.notifyDataSetChanged();
						}
					}
				} catch (Exception e) {
					// Malformed JSON or a missing key ends up here, and the exception is logged
					// together with the message.
					Error_log.ipart_ErrProcess(e, msg);
				}
			} else if (msg.what == 987) {
				ImageBox box = (ImageBox) msg.obj;
				// This only places the finished bitmap; the list is not refreshed.
				box.setBitmapToViewAndDestory();
			}
		}
	};

	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return boxArrayList.size();
		}

		@Override
		public Object getItem(int paramInt) {
			return boxArrayList.get(paramInt);
		}

		@Override
		public long getItemId(int paramInt) {
			return paramInt;
		}

		@Override
		public View getView(int position, View contentView, ViewGroup paramViewGroup) {
			View view = contentView;
			if (view == null) {
				view = makeView();
			}
			Holder holder = (Holder) view.getTag();
			// A null entry leaves a recycled row with its old text and its old click handler.
			final box b = boxArrayList.get(position);
			if (b != null) {
				holder.tv_gameName.setText(b.title);
				holder.tv_gameFinishTime.setText(new PicText(self, b.s_statement).getText());
				IpartImageCenter.LoadBmp(handler, holder.iv_gamePic, b.icon, "玩手遊=>" + b.title);
				holder.tv_gameInstall.setText("立即玩");
				// Rebinding replaces the listener, so the click always uses the game now bound to
				// this row.
				holder.tv_gameInstall.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View paramView) {
						String opName1 = "玩手遊=>" + b.title + " Click";

						Error_log.SaveTrack(opName1);
						// launch the game if installed, otherwise open its store page
						if (RareFunction.CheckPackageExist(self, b.package_name)) {
							// Targets the game's activity directly by its package and startpoint,
							// and passes the user's number and email as extras. The NEW_TASK flag
							// starts it in its own task.
							Intent i = new Intent(Intent.ACTION_MAIN);
							ComponentName cn = new ComponentName(b.package_name, b.startpoint);
							i.putExtra("uid", String.valueOf(UserConfig.getInstance().UNO));
							i.putExtra("email", UserConfig.getInstance().user_email);
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							i.setComponent(cn);
							startActivityForResult(i, 8877);
						} else {
							// gp_uri is opened with ACTION_VIEW by whichever app handles that
							// link.
							startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri
									.parse(b.gp_uri)), 8877);
						}
					}
				});
			}
			return view;

		}

	}

	/**
	 * Inflates one row and keeps its four child views in a Holder set as the view's tag, which
	 * getView reads back for recycled rows.
	 */
	View makeView() {
		LayoutInflater li = self.getLayoutInflater();
		View view = li.inflate(R.layout.action_appdriver_item, null);
		Holder holder = new Holder();
		holder.iv_gamePic = (ImageView) view.findViewById(R.id.iv_gamePic);
		holder.tv_gameName = ((TextView) view.findViewById(R.id.tv_gameName));
		holder.tv_gameFinishTime = ((TextView) view.findViewById(R.id.tv_gameFinishTime));
		holder.tv_gameInstall = ((TextView) view.findViewById(R.id.tv_gameInstall));

		view.setTag(holder);
		return view;
	}

	class Holder {
		ImageView iv_gamePic;
		TextView tv_gameName;
		TextView tv_gameFinishTime;
		TextView tv_gameInstall;
	}
}
