package com.galsarex.photo;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.galsarex.part.IpartActivity;

import galsarex.com.eddate.R;

/**
 * Shows the photos of the extra "photos" (URLs or file paths) full screen, one a page, from the
 * one at "index". A tap on a photo closes the viewer.
 */
public class PhotoShow extends IpartActivity {
	String[] photos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.photo_show);
		photos = getIntent().getStringArrayExtra("photos");
		if (photos == null || photos.length == 0) {
			finish();
			return;
		}
		final TextView tv_index = (TextView) findViewById(R.id.tv_index);
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return photos.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView iv = new ImageView(self);
				iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
				iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
				container.addView(iv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				Glide.with(self).load(photos[position]).into(iv);
				return iv;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				tv_index.setText((position + 1) + "/" + photos.length);
			}
		});
		pager.setCurrentItem(getIntent().getIntExtra("index", 0));
		tv_index.setText((pager.getCurrentItem() + 1) + "/" + photos.length);
	}
}
