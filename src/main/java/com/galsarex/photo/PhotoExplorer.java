package com.galsarex.photo;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.galsarex.part.IpartActivity;

import galsarex.com.eddate.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lets the user pick up to "select_limit" photos of the device, newest first. The paths of
 * "dataSet" start selected. OK returns RESULT_PHOTOS with the whole selection, in the order
 * picked, as the String[] "PhotoExplorerResult"; back returns nothing.
 */
public class PhotoExplorer extends IpartActivity {
	public static final int RESULT_PHOTOS = 44533;

	final ArrayList<String> photos = new ArrayList<String>();
	final ArrayList<String> selected = new ArrayList<String>();
	int select_limit;
	int cell_size;
	TextView tv_count;
	Adapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.photo_explorer);
		select_limit = getIntent().getByteExtra("select_limit", (byte) 9);
		String[] dataSet = getIntent().getStringArrayExtra("dataSet");
		if (dataSet != null)
			selected.addAll(Arrays.asList(dataSet));
		loadPhotos();
		// Picked files that the media store doesn't list (edited or downloaded copies) come
		// first, so they can be seen and dropped too.
		for (int i = selected.size() - 1; i >= 0; i--) {
			if (!photos.contains(selected.get(i)))
				photos.add(0, selected.get(i));
		}
		cell_size = Resources.getSystem().getDisplayMetrics().widthPixels / 3;
		tv_count = (TextView) findViewById(R.id.tv_count);
		showCount();

		GridView gridView = (GridView) findViewById(R.id.gridView);
		adapter = new Adapter();
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String path = photos.get(position);
				if (selected.contains(path))
					selected.remove(path);
				else if (selected.size() < select_limit)
					selected.add(path);
				showCount();
				adapter.notifyDataSetChanged();
			}
		});

		findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("PhotoExplorerResult", selected.toArray(new String[selected.size()]));
				setResult(RESULT_PHOTOS, data);
				finish();
			}
		});
	}

	void loadPhotos() {
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media.DATE_ADDED + " DESC");
		if (cursor == null)
			return;
		while (cursor.moveToNext()) {
			String path = cursor.getString(0);
			if (path != null)
				photos.add(path);
		}
		cursor.close();
	}

	void showCount() {
		tv_count.setText(selected.size() + "/" + select_limit);
	}

	class Adapter extends BaseAdapter {
		@Override
		public int getCount() {
			return photos.size();
		}

		@Override
		public Object getItem(int position) {
			return photos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView iv = (ImageView) convertView;
			if (iv == null) {
				iv = new ImageView(self);
				iv.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cell_size));
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			String path = photos.get(position);
			// A selected photo gets a coloured frame and is dimmed.
			boolean isSelected = selected.contains(path);
			int pad = isSelected ? cell_size / 16 : 2;
			iv.setPadding(pad, pad, pad, pad);
			iv.setBackgroundColor(isSelected ? 0xFFE5395C : Color.TRANSPARENT);
			iv.setAlpha(isSelected ? 0.7f : 1f);
			Glide.with(self).load(new File(path)).apply(RequestOptions.centerCropTransform()).into(iv);
			return iv;
		}
	}
}
