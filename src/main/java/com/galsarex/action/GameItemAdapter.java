/*
 * Turns a list of GameInfo into rows showing a name, an end time, an icon and a button that opens
 * the offer's link. getView inflates a fresh row on every call and fills it from the entry at that
 * position. Icons are loaded through IpartImageCenter, which reports back to imageHandler as
 * message 987. The list is held by reference, so entries the caller adds later appear after the
 * list is refreshed.
 */
package com.galsarex.action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsarex.function.RareFunction;
import com.galsarex.moudle.ImageBox;
import com.galsarex.moudle.IpartImageCenter;

import galsarex.com.eddate.R;

import java.util.ArrayList;

public class GameItemAdapter extends BaseAdapter {

	private LayoutInflater myInflate;
	private GameInfo infoObj;
	private ArrayList<GameInfo> info;
	private Context m_context;

	public GameItemAdapter(Context context, ArrayList<GameInfo> gameInfo) {
		myInflate = LayoutInflater.from(context);
		// The caller's list is kept by reference, not copied.
		this.info = gameInfo;
		m_context = context;
	}

	@Override
	public int getCount() {
		return info.size();
	}

	@Override
	public Object getItem(int position) {
		return info.get(position);

	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = myInflate.inflate(R.layout.action_appdriver_item, null);

		ImageView iv_gamePic = (ImageView) view.findViewById(R.id.iv_gamePic);
		TextView tv_gameName = (TextView) view.findViewById(R.id.tv_gameName);
		TextView tv_gameFinishTime = (TextView) view.findViewById(R.id.tv_gameFinishTime);
		TextView tv_gameInstall = (TextView) view.findViewById(R.id.tv_gameInstall);
		// This shared field is overwritten on every call, so the click handler reads the link from
		// the button's tag instead of from this field.
		infoObj = info.get(position);
		RareFunction.debug("AAAAa", 3);
		if (infoObj != null) {

			tv_gameName.setText(infoObj.name);
			tv_gameFinishTime.setText(infoObj.time);

			IpartImageCenter.LoadBmp(imageHandler, iv_gamePic, infoObj.image, "GameItemAdapter");
			IpartImageCenter.Continue();

			// each row keeps its own link in the button's tag
			tv_gameInstall.setTag(infoObj.uri);

			tv_gameInstall.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The activity is started from the constructor's context; Action_appdriver
					// passes itself, so no NEW_TASK flag is set.
					Uri uri = Uri.parse((String) v.getTag());
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					m_context.startActivity(intent);

				}
			});
		}
		return view;
	}

	/**
	 * Created along with the adapter on the thread that builds it. It only places finished bitmaps
	 * and does not refresh the list.
	 */
	private Handler imageHandler = new Handler() {

		public void handleMessage(Message msg) {
			if (msg.what == 987) {

				ImageBox box = (ImageBox) msg.obj;
				box.setBitmapToViewAndDestory();

			}

		}
	};

}
