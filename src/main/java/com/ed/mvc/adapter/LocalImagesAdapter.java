/*
 * RecyclerView adapter that shows image paths or URLs as center-cropped thumbnails with Glide and
 * opens PhotoShow when one is tapped. It keeps the list and a String array copy, s_images. Both
 * the constructor and notifyDataSetChanged(ArrayList) rebuild that array, and it is passed to
 * PhotoShow with the tapped index. Holder views are bound with ButterKnife.
 */
package com.ed.mvc.adapter;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;
import com.galsarex.photo.PhotoShow;

import galsarex.com.eddate.R;

import java.io.File;
import java.util.ArrayList;

public class LocalImagesAdapter extends RecyclerView.Adapter<LocalImagesAdapter.Holder> {

	private ArrayList<String> images;
	/**
	 * Array copy sent as the "photos" extra. If a null list is passed, it is not rebuilt and keeps
	 * its earlier contents (null when the list was null from the constructor).
	 */
	private String[] s_images;

	public LocalImagesAdapter(ArrayList<String> images) {

		this.images = images;
		if (this.images != null) {
			this.s_images = new String[this.images.size()];
			for (int i = 0; i < images.size(); i++) {
				this.s_images[i] = this.images.get(i);
			}
		}
	}

	@Override
	public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
		Holder holder = new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.z_ed_item_localimage, parent, false));
		return holder;
	}

	@Override
	public void onBindViewHolder(Holder holder, final int position) {
		String imageurl = this.images.get(position);
		RequestOptions options = RequestOptions.bitmapTransform(new MultiTransformation<>(new CenterCrop()));
		if (!imageurl.contains("http")) {
			Glide.with(holder.pic.getContext()).load(new File(imageurl)).apply(options).into(holder.pic);
		} else {
			Glide.with(holder.pic.getContext()).load(imageurl).apply(options).into(holder.pic);
		}
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(view.getContext(),PhotoShow.class);
				intent.putExtra("photos",s_images);
				// The bound position indexes s_images, which has the same order as the list.
				intent.putExtra("index",position);
				view.getContext().startActivity(intent);
			}
		});
	}
	/**
	 * Use this overload instead of the plain notifyDataSetChanged so that the array copy handed to
	 * PhotoShow stays in step with the displayed list.
	 */
	public void notifyDataSetChanged(ArrayList<String> images) {
		this.images = images;
		if (this.images != null) {
			this.s_images = new String[this.images.size()];
			for (int i = 0; i < images.size(); i++) {
				this.s_images[i] = this.images.get(i);
			}
		}
		super.notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		// A null list shows no rows.
		if (this.images == null)
			return 0;
		else
			return this.images.size();
	}

	public class Holder extends RecyclerView.ViewHolder {

		@BindView(R.id.pic)
		ImageView pic;

		public Holder(View itemView) {
			super(itemView);
			ButterKnife.bind(this, itemView);
		}
	}

}
