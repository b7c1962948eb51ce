/*
 * List adapter over custom message strings that are loaded from, and saved back to, an
 * IMV3Controller. Adding or deleting a message changes the shared list, refreshes the list view,
 * and then persists the whole list with saveCusMsgStrings. Rows reuse a Holder kept in each view's
 * tag.
 */
package com.ed.mvc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ed.mvc.controller.IMV3Controller;

import galsarex.com.eddate.R;

import java.util.ArrayList;

public class CusMessageAdapter extends BaseAdapter {
	private Context mContext;
	public ArrayList<String> msgs;
	private IMV3Controller imv3;

	public CusMessageAdapter(Context c,IMV3Controller i) {
		mContext = c;
		this.imv3 = i;
		// The adapter changes this list in place, so it is the same list object the controller
		// later saves.
		msgs = this.imv3.getCusMsgStrings();
	}

	public void addMessage(String msg) {
		this.msgs.add(msg);
		this.notifyDataSetChanged();
		this.imv3.saveCusMsgStrings(this.msgs);
	}

	@Override
	public int getCount() {
		return msgs.size();
	}

	@Override
	public String getItem(int position) {
		return this.msgs.get(position);
	}
	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so the list has no stable ids.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder vh = null;
		if (convertView == null) {
			vh = new Holder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.z_ed_listitem_cusmsg, null);

			// The text id comes from lib.image.R, not the app's own R.
			vh.text = ((TextView) convertView.findViewById(lib.image.R.id.text));
			vh.del = ((ImageView) convertView.findViewById(R.id.del));
			convertView.setTag(vh);
		} else {
			vh = ((Holder) convertView.getTag());
		}
		vh.text.setText(getItem(position));
		// A new listener is set on every bind and captures this row's position, so a tap removes
		// the item at the index the row was last bound to.
		vh.del.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CusMessageAdapter.this.msgs.remove(position);
				CusMessageAdapter.this.notifyDataSetChanged();
				CusMessageAdapter.this.imv3.saveCusMsgStrings(CusMessageAdapter.this.msgs);
			}
		});
		return convertView;
	}
	class Holder {
		public TextView text;
		public ImageView del;
	}
}
