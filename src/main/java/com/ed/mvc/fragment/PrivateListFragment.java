/*
 * Shows a paged, pull-to-refresh list of friend entries loaded from the "/gt/photo/?" endpoint,
 * and lets the user open a profile or remove an entry. onCreateView wires up the list, the scroll
 * listener and the refresh layout, then starts loadMyBoard. HttpLoader replies come back to the
 * shared handler, which appends parsed items to dataArray through parseList; the adapter draws its
 * rows straight from that same list. nxtUri holds the paging state: null means start from the
 * first page, a URL means fetch that next page, and the empty string means there are no more
 * pages.
 */
package com.ed.mvc.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baoyz.widget.PullRefreshLayout;
import com.galsarex.config.AppConfig;
import com.galsarex.config.UserConfig;
import com.galsarex.friend.Frienditem;
import com.galsarex.function.DialogBuilder;
import com.galsarex.function.RareFunction;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.moudle.ImageBox;
import com.galsarex.moudle.IpartImageCenter;
import com.galsarex.obj_gson.IPartApiResult;
import com.galsarex.part.IpartFragment;
import com.ed.mvc.tool.MyStyleDrawable;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import galsarex.com.eddate.R;

import java.util.ArrayList;

public class PrivateListFragment extends IpartFragment {
	private PullRefreshLayout refresh;
	ListView ls;
	adapter adapter;
	/**
	 * Set when a request starts and cleared by the handler on what 1 or -1, so the scroll listener
	 * does not start a second page request while one is still in flight.
	 */
	boolean isLodaing=false;
	/**
	 * Paging cursor: null requests the first page, "" means the server sent no next link, and any
	 * other value is used as the next request URL.
	 */
	String nxtUri = null;
	ArrayList<Frienditem> dataArray = new ArrayList<Frienditem>();
	boolean isLoading = false;
	boolean initRefresh =true;
	boolean isChecking = false;
	public static IpartFragment newInstance() {
		
		PrivateListFragment talk = new PrivateListFragment();
		return talk;
	}
	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		initRefresh = true;
		html = inflater.inflate(R.layout.z_ed_frag_private, null);
		
		// Both overlays stay hidden until the first list reply decides whether the empty-state
		// view is needed.
		html.findViewById(R.id.nodata).setVisibility(View.GONE);
		html.findViewById(R.id.loading_mask).setVisibility(View.INVISIBLE);
		self.CloseTag(false);
		html.findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				self.ClosedisplayFragment();
			}
		});
		ls = (ListView)html.findViewById(R.id.listView);
		TextView tv = (TextView)html.findViewById(R.id.textView);
		// Turns each "##" marker in the string resource into a line break before showing it.
		tv.setText(self.getString(R.string.ezdating_string00000543).replaceAll("##","\n"));
		ls.setOnScrollListener(new AbsListView.OnScrollListener() {

	       
	        @Override
	        public void onScrollStateChanged(AbsListView view, int scrollState) {


	        }

	        @Override
	        public void onScroll(AbsListView view, int firstVisibleItem,
	                int visibleItemCount, int totalItemCount) {

	        	// load the next page once the last item is visible
	        	if (totalItemCount>0 && (totalItemCount == firstVisibleItem + visibleItemCount)) {
	        		// When nxtUri is null this still passes, because "".equals(null) is false, so
	        		// the first page can load. Only the "" end marker stops paging. For example,
	        		// with 20 rows, first visible 12 and 8 visible, 12+8 == 20 triggers a load.
	        		if (!isLodaing&&!"".equals(nxtUri)) {
	        			loadMyBoard();

	        		}
	        	}
	        }
	    });
		// The adapter must exist before loadMyBoard, since parseList calls
		// adapter.notifyDataSetChanged. initRefresh must run before the reply arrives, because the
		// handler calls refresh.setRefreshing.
		initAdapter();
		initRefresh();
		loadMyBoard();
		self.CloseTag();
		return html;
	}
	void initRefresh() {
        refresh = (PullRefreshLayout) html.findViewById(R.id.refresh);

        // listen refresh event
        final MyStyleDrawable it=new MyStyleDrawable(self, refresh);
        refresh.setRefreshDrawable(it);
        refresh.setColorSchemeColors(getResources().getColor(R.color.refresh_drawable_arraw));

        // A pull resets nxtUri to null and empties dataArray, so the reload fetches page one and
        // replaces the old rows instead of appending to them.
        refresh.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh.setRefreshing(true);
                nxtUri = null;
                dataArray.clear();
                initRefresh = true;
                initAdapter();
                ls.setAdapter(adapter);
                loadMyBoard();

            }
        });
    }
	void initAdapter(){
		adapter = new adapter();
		ls.setAdapter(adapter);
	}
	/**
	 * Both branches report as what 1, so first pages and later pages go through the same parseList
	 * path and are appended to dataArray.
	 */
	void loadMyBoard() {
		isLodaing = true;
		if (nxtUri==null) {
			// first
			HttpLoader loader = new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+ "/gt/photo/?", handler, 1);
			loader.setGet();
			loader.start();
		}else {
			HttpLoader loader = new HttpLoader(nxtUri, handler, 1);
			loader.setGet();
			loader.start();
		}
	}
	/**
	 * The no-argument Handler binds to the Looper of the thread that creates the fragment, so the
	 * UI updates below run on that thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message what) {
			RareFunction.debug("AiOut", "badfriend handler("+what.what+") = "+what.getData(), 2);
			// Only list replies (1) and failed loads (-1) clear the loading flags and stop the
			// spinner; image results (987) do not.
			 switch (what.what) {
				case -1:
					isLodaing = false;
					initRefresh = false;
					refresh.setRefreshing(false);
					break;
				case 1:
					isLodaing = false;
					initRefresh = false;
					refresh.setRefreshing(false);
					html.findViewById(R.id.loading_mask).setVisibility(View.INVISIBLE);
					// The delete request in deleteItem reports as what 2, so its response is
					// not parsed here.
					parseList(what, 1);
					if (dataArray.size()==0) {
						html.findViewById(R.id.nodata).setVisibility(View.VISIBLE);
					}else {
						html.findViewById(R.id.nodata).setVisibility(View.GONE);
					}

					break;
				case 987:
					((ImageBox)what.obj).setBitmapToViewAndDestory();
					break;
			
			}
		};
	};
	/**
	 * Deserializes the "result" string into IPartApiResult<Frienditem>. On success it appends
	 * every returned item and moves the paging cursor forward, then refreshes the adapter even
	 * when the data is null. On failure, status -999 sends the user to logout and any other status
	 * is ignored.
	 */
	void parseList(Message what, int what2) {
		Gson g = new Gson();
		String result = what.getData().getString("result");
		IPartApiResult<Frienditem> results = g.fromJson(result, new TypeToken<IPartApiResult<Frienditem>>() {}.getType());
		if (results.isSuccess()) {
			if (results.getData()!=null) {
				for (Frienditem item : results.getData()) {
					dataArray.add(item);
				}
				// A missing next link is stored as "" rather than null. A null here would make the
				// next scroll restart from the first page and append duplicate rows.
				if (results.nxtUri==null) {
					nxtUri = "";
				}else {
					nxtUri = results.nxtUri;
				}
				if (initRefresh) {
					initRefresh = false;
				}
			}
			adapter.notifyDataSetChanged();
		}else {
			if (results.s==-999) {
				self.LogoutClick("PrivateListFragment");
			}
		}
	}
	/**
	 * Reads dataArray directly, so each list position is the index into that list and getItemId
	 * simply returns the position.
	 */
	class adapter extends BaseAdapter {

		@Override
		public int getCount() {
			return dataArray.size();
		}

		@Override
		public Object getItem(int position) {
			return dataArray.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Views built by MakeNormalView carry a Holder as their tag, so the cast at getTag
			// works for both recycled and new rows.
			if (convertView==null) {
				convertView = MakeNormalView();
			}
			
			// Listeners are set again on every bind, so a recycled row captures its current
			// position and item rather than the ones from its earlier use.
			convertView.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					deleteItem(position);
					return true;
				}
			});
			final Frienditem temp = dataArray.get(position);
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (self!=null) {
						// temp.no must be a decimal integer string; any other value makes
						// Integer.parseInt throw NumberFormatException.
						self.OtherProfileClick(Integer.parseInt(temp.no));
					}
					
				}
			});
			Holder h = (Holder)convertView.getTag();
			if (temp!=null) {
				// Image loading gets the fragment's handler, the target ImageView, the row
				// position and the "BadFriendList" tag.
				IpartImageCenter.LoadBmp(handler, h.iv_photo, temp.img, position,"BadFriendList");
				IpartImageCenter.Continue();
				h.tv_nickname.setText(temp.nickname);
				h.tv_age.setText(String.valueOf(temp.age));
				if (isAdded()) {
					UserConfig.getInstance();
				}
				h.signature.setText(temp.signature);
				
				// Both branches set the visibility, so a recycled row never keeps the VIP badge
				// from an earlier item.
				if (temp.vip==1) {
					h.iv_vip.setVisibility(View.VISIBLE);
				}else {
					h.iv_vip.setVisibility(View.GONE);
				}
				
				h.tv_moreinfo.setText(temp.city);
				// vip 2 shows the photo_vip overlay; every other value resets the mask to
				// R.color.Empty, which also clears leftovers on recycled rows.
				if (temp.vip == 2) {
					h.mask.setImageResource(R.drawable.photo_vip);
				}else {
					h.mask.setImageResource(R.color.Empty);
				}
			}
			return convertView;
		}
		View MakeNormalView() {
			LayoutInflater inflater = LayoutInflater.from(self);
			View view = inflater.inflate(R.layout.friend_badlistitem, null, false);
			Holder h = new Holder();
			h.iv_vip = (ImageView)view.findViewById(R.id.iv_vip);
			h.iv_photo = (ImageView)view.findViewById(R.id.iv_photo);
			h.mask = (ImageView)view.findViewById(R.id.mask);
			h.iv_isfav = (ImageView)view.findViewById(R.id.iv_isfav);
			h.tv_moreinfo = (TextView)view.findViewById(R.id.tv_moreinfo);
			h.tv_age = (TextView)view.findViewById(R.id.tv_age);
			h.tv_nickname = (TextView)view.findViewById(R.id.tv_nickname);
			h.signature = (TextView)view.findViewById(R.id.signature);
			view.setTag(h);
			return view;
		}
		class Holder {
			ImageView iv_photo,iv_vip,mask,iv_isfav;
			TextView tv_moreinfo,tv_nickname,tv_age,signature;
		}
	}
	/**
	 * Asks for confirmation first. On yes it sends a DELETE with type "black" and the entry's fno,
	 * then removes the row locally straight away, without waiting for the server reply.
	 */
	public void deleteItem(final int position){
		synchronized (dataArray) {
			final DialogBuilder talk = new DialogBuilder(self, 0);
			talk.setMessage(getString(R.string.ezdating_string00000447)).setYesClick(getString(R.string.ezdating_string00000148), new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					talk.dismiss();
					HttpLoader loader = new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+ "/gt/photo/?", handler, 2);
					loader.set_paraData("type", "black");
					// The id is read before the remove below runs; the other order would send the
					// id of the item that moves into this position.
					loader.set_paraData("fno", dataArray.get(position).no);
					loader.setDelete();
					loader.start();
					dataArray.remove(Math.max(position, 0));
					adapter.notifyDataSetChanged();
					// Deleting the last row brings the empty-state view back, just as an empty
					// reply does in the handler.
					if (dataArray.size()==0) html.findViewById(R.id.nodata).setVisibility(View.VISIBLE);
				}
			}).setNoClick(getString(R.string.ezdating_string00000005), new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					talk.dismiss();
				}
			}).show();
		}
	}
}
