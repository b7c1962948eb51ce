/*
 * Binds a list of Feeling entries to cells inflated from one layout that holds an image view and a
 * text view. Depending on the entry's feel_type, a cell shows either a picture or a text code.
 * Recycled views reuse a cached holder instead of looking their children up again.
 */
package com.galsarex.im;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;
import com.galsarex.function.RareFunction;

import galsarex.com.eddate.R;

import java.util.ArrayList;

public class FeelingAdapter extends ArrayAdapter<Feeling> {
	private Context m_context;
	private ArrayList<Feeling> m_f;
	public FeelingAdapter( Context context, int textViewResourceId, ArrayList<Feeling> o ) {
		super( context, textViewResourceId, o );
		m_f=o;
		m_context=context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// An out-of-range position leaves the entry null. The cell is then returned without being
		// rebound and keeps whatever a recycled view last showed.
		Feeling o = null;
		View v = null;
		try{
			o=m_f.get(position);
		}catch(Exception e1){
			o=null;
		}
		ViewHolder holder;
		// The holder stored as the view's tag here is read back in the else branch, so recycled
		// cells skip the findViewById lookups.
		if( convertView == null )
		{
			holder = new ViewHolder();
			LayoutInflater vi  = (LayoutInflater)m_context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			v = vi.inflate( R.layout.feel_icon_big, null);
			holder.ib=(ImageView) v.findViewById(R.id.iv);
			holder.tv=(TextView) v.findViewById(R.id.tv);
			v.setTag(holder);
		}
		else{
			v=convertView;
			holder = (ViewHolder)v.getTag();
		}
		
		if(o != null){
			switch(o.feel_type){
			case 1:
				 holder.ib.setVisibility(View.VISIBLE);
				 holder.tv.setVisibility(View.GONE);
				 // A positive resource id is loaded through Glide with a center crop; otherwise
				 // res_data is decoded to a bitmap. With neither, the image view keeps its
				 // previous picture, and feel_type values other than 0 and 1 leave the cell
				 // unchanged.
				 if(o.res_id>0){
					 RequestOptions requestOptions = RequestOptions.bitmapTransform(
			                    new MultiTransformation<Bitmap>(new CenterCrop()));
			            Glide.with(holder.ib.getContext())
			                    .load(o.res_id)
			                    .apply(requestOptions)
			                    .into(holder.ib);
				 }
				 else if(o.res_data!=null){
					 holder.ib.setImageBitmap(RareFunction.decodeToBmp(o.res_data));
				 }
				break;
			case 0://是文本字
				holder.tv.setVisibility(View.VISIBLE);
				 holder.ib.setVisibility(View.GONE);
				holder.tv.setText(o.code);
				holder.tv.setTextSize(16);
				break;
			}
		}
		return v;
	}
}
