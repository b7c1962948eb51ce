/*
 * Shows one user's photos as a grid of thumbnails, three per screen width, loaded 20 at a time
 * from get_photo_all. loadData posts a page; the handler parses each entry into an onlyPicItem and
 * adds the same object to the grid's arrayList and to the static PhotoShowMeMurMur.Tarr list.
 * Scrolling to the last cell loads the next page. Tapping a cell opens PhotoShowMeMurMur at that
 * item's index in Tarr.
 */
package com.galsarex.murmur;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galsarex.config.AppConfig;
import com.galsarex.function.RareFunction;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.moudle.ImageBox;
import com.galsarex.moudle.IpartImageCenter;
import com.galsarex.part.IpartActivity;
import com.galsarex.record.Error_log;

import galsarex.com.eddate.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoGridOnlyPic extends IpartActivity {
	/**
	 * One third of the screen width in pixels (1080 gives 360), used as each cell's minimum and
	 * maximum size.
	 */
	int nine_rect_size;
	Adapter adapter;
	GridView gridView;
	ArrayList<onlyPicItem> arrayList = new ArrayList<onlyPicItem>();
	String nxtUri = null, sPath, oPath;
	boolean isLoading = false;
	short page = 0;
	int uno =0;
	boolean isEnd = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.murmur_onlypic_list);
		uno = getIntent().getExtras().getInt("uno");
		// A uno of 0 or below loads nothing and closes the screen.
		if (uno > 0) {
			loadData();
		}
		else{
			finish();
		}
		// Set after loadData has started, but the reply is handled on the main thread after
		// onCreate returns, so the size is ready by then.
		int w = Resources.getSystem().getDisplayMetrics().widthPixels;
		nine_rect_size = (short) (w/3);
		
		findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		
		gridView = (GridView)findViewById(R.id.gridView);
		gridView.setSelector(R.drawable.gridselector);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
        	@Override
			public void onItemClick(AdapterView<?> arg0, View view, int pos,	long id) 
        	{
        		Intent intent = new Intent(self, PhotoShowMeMurMur.class);
				// id equals the position (see getItemId), and the same object sits in Tarr, so
				// lastIndexOf finds its index there.
				intent.putExtra("index", PhotoShowMeMurMur.Tarr.lastIndexOf(arrayList.get((int) id)));
        		self.startActivityForResult(intent, 117);
				overridePendingTransition(R.anim.slid_left,  R.anim.slid_out_left);
        	}
        });
		gridView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				// Also fires when the empty grid first lays out (0 + 0 >= 0), and loadData's
				// isLoading check stops a duplicate request.
				if (firstVisibleItem + visibleItemCount >= totalItemCount && !"".equals(nxtUri) && !isEnd)
				{
					loadData();
				}
			}
		});
		adapter = new Adapter();
		gridView.setAdapter(adapter);
	}
	
	void loadData()
	{
		// One request at a time: isLoading is cleared by the handler for what 1 and what -1.
		if (!isLoading)
		{
			isLoading = true;
			// Tarr is static, so it is emptied on the first page; otherwise entries left from an
			// earlier grid would shift the indexes used on tap.
			if (page == 0)
				PhotoShowMeMurMur.Tarr.clear();
			
			HttpLoader httpLoader = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/moodpost/get_photo_all.php?", handler, 1, -1);
			httpLoader.set_paraData("uno",uno);
			httpLoader.set_paraData("page",page);
			httpLoader.set_paraData("page_data",20);
			httpLoader.set_paraData("mobile_width",Resources.getSystem().getDisplayMetrics().widthPixels);
			httpLoader.setPost().start();
		}
	}

	Handler	handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			Bundle bundle = msg.getData();
			JSONArray jsonArr;

			RareFunction.debug("AiOut","photo handler("+msg.what+") = "+bundle,2);
			switch (msg.what)
			{
				case 1:
					try {
						isLoading = false;
						LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,nine_rect_size);
						lparams.weight = 1;
						JSONObject object = new JSONObject(bundle.getString("result"));
						if (object.getInt("s") == 1)
						{
							// page advances only when s is 1, and paging ends only when a reply
							// has s 0, so a short page is still followed by one more request.
							page++;
							jsonArr = object.getJSONArray("data");
							for (byte b = 0 ; b < jsonArr.length() ; b ++)
							{
								try {
									onlyPicItem myPic = new onlyPicItem();
									myPic.t = jsonArr.getJSONObject(b).getString("timestamp");
									myPic.user_nickname = jsonArr.getJSONObject(b).getString("nickname");
									myPic.uno = jsonArr.getJSONObject(b).getInt("no");
									myPic.image_id = jsonArr.getJSONObject(b).getString("image_photo_id");
									myPic.image = jsonArr.getJSONObject(b).getString("image_ori");
									myPic.thumb = jsonArr.getJSONObject(b).getString("image_thumb");
									myPic.reply_cnt = jsonArr.getJSONObject(b).getInt("reply_cnt");
									myPic.good_cnt = jsonArr.getJSONObject(b).getInt("good_cnt");
									myPic.msg = jsonArr.getJSONObject(b).getString("msg");
									
									// The same object goes into both lists, so Tarr and arrayList
									// keep this grid's items in the same order.
									PhotoShowMeMurMur.Tarr.add(myPic);

									arrayList.add(myPic);
									// Notified per item, so cells appear as each entry is parsed.
									adapter.notifyDataSetChanged();
								}
							    catch (JSONException je)   {
									Error_log.ipart_ErrProcess(je,msg);
								}
							}
						}
						else if (object.getInt("s") == 0)
						{
							isEnd = true;
						}
						else
						{
							Error_log.ipart_ErrMsg(self,object.getString("sysType"), object.getString("sysDesc"));
						}
					} catch (JSONException je) {
						Error_log.ipart_ErrProcess(je,msg);
					} catch (Exception tempE) {
						Error_log.ipart_ErrProcess(tempE,msg);
					}
					break;
				case -1:
					// page is unchanged, so the next scroll to the end retries the same page.
					isLoading = false;
					break;
				case 987:
					ImageBox box = (ImageBox) msg.obj;
					// The loaded bitmap passes through RareFunction.getRectBitmap before it is
					// set.
					box.iv.setImageBitmap(RareFunction.getRectBitmap(box.bmp));
					break;
			}
			
		}
	};
	
	/**
	 * Reads arrayList directly, with each item's position as its id.
	 */
	class Adapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return arrayList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return arrayList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return (long) position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			// Recycled views are reused, but every call starts a fresh thumbnail load for the
			// current position.
			if (view == null)
				view = new ImageView(self);
			ImageView imageView = (ImageView) view;
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setMinimumHeight(nine_rect_size);
			imageView.setMinimumWidth(nine_rect_size);
			
			imageView.setMaxHeight(nine_rect_size);
			imageView.setMaxWidth(nine_rect_size);
			IpartImageCenter.LoadBmp(handler, imageView, arrayList.get(position).thumb ,"PhotoGridOnlyPic");
			return imageView;
		}
	}

}
