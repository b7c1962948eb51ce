/*
 * Shows a paged list of visitor records fetched from the server, with infinite scroll,
 * pull-to-refresh and a tap flow that either opens a profile or asks the server to reveal a hidden
 * visitor. Every HttpLoader request reports back through the single handler, and the message's
 * what code selects the branch. A page request carries a generation number (loadGen) that the
 * handler checks so replies from before a refresh are dropped. A request about one row carries
 * that row's dataArray index as "pos", and the reply is written back into that row. The row's
 * visible flag then decides what getView draws.
 */
package com.galsarex.friend;

import android.content.Intent;
import android.net.ParseException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.widget.PullRefreshLayout;
import com.galsarex.config.AppConfig;
import com.galsarex.config.UserConfig;
import com.galsarex.function.CommonFunction;
import com.galsarex.function.DialogBuilder;
import com.galsarex.function.RareFunction;
import com.galsarex.function.StringParser;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.moudle.ImageBox;
import com.galsarex.moudle.IpartImageCenter;
import com.galsarex.obj_gson.IPartApiResult;
import com.galsarex.part.IpartFragment;
import com.galsarex.record.Error_log;
import com.ed.mvc.tool.MyStyleDrawable;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import galsarex.com.eddate.R;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SeemeList extends IpartFragment {
	ListView ls;
	public static IpartFragment newInstance() {
		return new SeemeList();
	}

	/**
	 * Set before each page request and cleared only when a current-generation what-1 reply is
	 * handled, so the scroll listener cannot start a second page request while one is pending.
	 */
	boolean isLodaing = false;
	/**
	 * Three states: null means fetch the first-page URL, a non-empty string is the next page to
	 * fetch, and "" means the server gave no further page.
	 */
	String nxtUri = null;
	/**
	 * Backs the adapter; an index here equals the list position and the item id, and is what
	 * travels as "pos" through the row requests.
	 */
	ArrayList<SeemeItem> dataArray = new ArrayList<SeemeItem>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Cleared by parseList after the first successful page.
		initRefresh = true;
		html = inflater.inflate(R.layout.seeme_list, null);

		// The mask stays up until the first current reply reaches parseList, which hides it
		// whether or not the reply succeeded.
		html.findViewById(R.id.loading_mask).setVisibility(View.VISIBLE);
		html.findViewById(R.id.nodata).setVisibility(View.GONE);

		self.CloseTag();

		html.findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				self.ClosedisplayFragment();
			}
		});

		ls = (ListView) html.findViewById(R.id.listView);
		ls.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				try{
					// The id comes from getItemId, which returns the position, so it indexes
					// dataArray directly; a null or non-numeric no throws and falls to the catch.
					self.OtherProfileClick(Integer.parseInt(dataArray.get((int)id).no));
				}catch (Exception e) {
					// visitor number not readable: ask the server whether the profile can be opened
					HttpLoader loader = new HttpLoader(AppConfig.HttpProtocol
							+ AppConfig.HOST_DOMAIN
							+ "/user/app_pay_ipoint_checkV2.php?", handler,
							12);
					// The row index rides along with the request so the what-12 reply can pass it
					// on in the bundle for OpenRelationCheck.
					int pos = (int)id;
					loader.set_paraData("sid", dataArray.get(pos).data_id)
							.set_paraData("t", "vip")
							.set_appendData("pos", pos).setPost().start();
				}

			}
		});

		initAdapter();
		loadMyBoard();

		initRefresh();

		return html;
	}

	private PullRefreshLayout refresh;

	void initRefresh() {
		refresh = (PullRefreshLayout) html.findViewById(R.id.refresh);
		MyStyleDrawable acs = new MyStyleDrawable(self, refresh);
		refresh.setRefreshDrawable(acs);
		refresh.setColorSchemeColors(this.getResources().getColor(R.color.refresh_drawable_arraw));
		refresh.setOnRefreshListener(refreshData);
	}

	PullRefreshLayout.OnRefreshListener refreshData = new PullRefreshLayout.OnRefreshListener() {

		@Override
		public void onRefresh() {
			// Bumping loadGen before the new request makes the handler ignore any page reply still
			// in flight from before the refresh, so old rows are not appended to the cleared list.
			refresh.setRefreshing(true);
			loadGen++;
			nxtUri = null;
			dataArray.clear();
			initRefresh = true;
			initAdapter();
			ls.setAdapter(adapter);
			loadMyBoard();
		}
	};

	@Override
	public void onPause() {

		super.onPause();
	}

	@Override
	public void onResume() {

		super.onResume();
		ga.setNowScreenName("本月訪客");
	}

	adapter adapter;

	void initAdapter() {
		adapter = new adapter();
		// setOnScrollListener replaces the listener, so calling initAdapter again on refresh
		// leaves one scroll listener, not several.
		ls.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				// Skips the check while the list is empty, such as during the first load, when the
				// last row is trivially visible.
				if (dataArray.size() > 0) {

					final int current = firstVisibleItem + visibleItemCount;
					// Fires once the second-to-last row is on screen: with 20 rows, first visible
					// 12 and 7 visible, current is 19, which is at least 19. onScroll runs
					// repeatedly, so the guard in lastViewEvent keeps this from starting duplicate
					// requests.
					if (current >= totalItemCount - 1) {
						lastViewEvent.onLastItemVisible();
					}
				}
			}
		});
		ls.setAdapter(adapter);
	}

	PullToRefreshBase.OnLastItemVisibleListener lastViewEvent = new PullToRefreshBase.OnLastItemVisibleListener() {

		@Override
		public void onLastItemVisible() {

			// Loads only when no page request is pending and the server has not signalled the end
			// with "".
			if (!isLodaing && !"".equals(nxtUri)) {
				loadMyBoard();
			}
		}
	};

	/**
	 * Results always come back on handler with what 1 and, unless a refresh has started since,
	 * are appended by parseList.
	 */
	void loadMyBoard() {
		// Set before the request so scrolling during the wait cannot queue another one.
		isLodaing = true;
		if (nxtUri == null) {
			// The generation is appended so the reply carries the loadGen that was current when it
			// was sent.
			new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/gt/me/index.php?type=visitor", handler, 1).set_appendData("gen", loadGen).setGet().start();
		} else {
			new HttpLoader(nxtUri, handler, 1).set_appendData("gen", loadGen).setGet().start();
		}
	}

	/**
	 * Generation counter for page requests, incremented on each pull-to-refresh.
	 */
	int loadGen = 0;

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the fragment, so
	 * replies and list changes run on that thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			RareFunction.debug("AiOut", "seeme handler(" + msg.what + ") = " + msg.getData(), 2);
			switch (msg.what) {
			case 1:
				// A reply tagged with an older generation belongs to a list that has since been
				// cleared, so it is dropped.
				if (msg.getData().getInt("gen") != loadGen) {
					break;
				}
				parseList(msg, 1);
				isLodaing = false;
				break;
			case 7:
				try {
					// On s == 1 a confirm dialog is shown; accepting requests the path from the
					// reply with what 8 and the same row index.
					JSONObject json = new JSONObject(msg.getData().getString("result"));
					if (json.getInt("s") == 1) {

						final int pos = msg.getData().getInt("pos");
						// This local comes from the reply and shadows the paging field, which
						// stays untouched.
						final String nxtUri = json.getString("nxtUri");

						final DialogBuilder talk = new DialogBuilder(self, 0);
						DialogBuilder dialog = talk.setMessage(json.getString("title"))
								.setYesClick(getString(R.string.ezdating_string00000148), new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + nxtUri + "?", handler, 8)
												.set_appendData("pos", pos).setGet().start();
										talk.dismiss();
									}
								})
								.setNoClick(getString(R.string.ezdating_string00000005), new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										talk.dismiss();
									}
								});
						dialog.show();
					} else {
						CommonFunction.ValueAdd(self);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				break;
			case 8:
				try {
					JSONObject json = new JSONObject(msg.getData().getString("result"));
					int s = json.getInt("s");
					// On success the row gets the revealed no, img and nickname, and visible = 1
					// makes getView draw the real photo and name.
					if (s == 1) {
						JSONObject userInfo = json.getJSONObject("d");
						try {
							final int pos = msg.getData().getInt("pos");
							SeemeItem appo = dataArray.get(pos);
							appo.no = userInfo.getString("no");
							appo.img = userInfo.getString("img");
							appo.nickname = userInfo.getString("nickname");
							appo.visible = 1;

							adapter.notifyDataSetChanged();
						} catch (ParseException e) {
							e.printStackTrace();
							Error_log.ipart_ErrProcess(e, msg.getData().getString("result"));
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (s == -999) {
						// Other status codes each map to one action; an unlisted code does
						// nothing.
						self.LogoutClick("SeemeList");
					} else if (s == -792) {
						Toast.makeText(self, "galsarex_error00001934", Toast.LENGTH_LONG).show();
					} else if (s == -791) {
						Toast.makeText(self, "galsarex_error00000181", Toast.LENGTH_LONG).show();
					} else if (s == -993) {
						CommonFunction.ValueAdd(self);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				break;
			case 11:
				parseCheck(msg);
				break;
			case 12:
				try {
					// Only the row index goes into the bundle; the raw reply text is handed to
					// OpenRelationCheck as is.
					Bundle bundle = new Bundle();
					final int pos = msg.getData().getInt("pos");
					bundle.putInt("pos", pos);
					CommonFunction.OpenRelationCheck(self, msg.getData().getString("result"), bundle, "本月訪客");
				} catch (ParseException e) {
					Error_log.ipart_ErrProcess(e, msg.getData().getString("result"));
				} catch (Exception e) {
					Error_log.ipart_ErrProcess(e, msg.getData().getString("result"));
				}
				break;
			case 21:
				parseOpenResult(msg);
				break;
			// A what-987 message carries an ImageBox in obj, which is told to apply its bitmap to
			// its view.
			case 987:
				ImageBox box = (ImageBox) msg.obj;
				box.setBitmapToViewAndDestory();
				break;
			}
		}
	};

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
			// The position doubles as the id, which onItemClick uses as the dataArray index.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Recycled rows already carry the Holder tag set in MakeNormalView.
			if (convertView == null) {
				v = MakeNormalView();
			}

			Holder holder = (Holder) v.getTag();
			SeemeItem appo = dataArray.get(position);
			if (appo != null) {

				// visible == 1 marks a row whose identity has been revealed; other rows show a
				// placeholder chosen by gender, where anything other than "F" gets the male image.
				if (appo.visible == 1) {
					// The position is passed with the image request along with this handler.
					IpartImageCenter.LoadBmp(handler, holder.iv_photo, appo.img, position, "SeeMeList");
					IpartImageCenter.Continue();

					holder.tv_nickname.setText(appo.nickname);
				} else {
					UserConfig.getInstance();
					if ("F".equals(appo.gender)) {
						holder.iv_photo.setImageResource(R.drawable.stranggirl);
					} else {
						holder.iv_photo.setImageResource(R.drawable.strangman);
					}
				}

				holder.tv_moreinfo.setVisibility(View.VISIBLE);
				holder.tv_moreinfo.setText(appo.city);

				if ("1".equals(appo.vip))
					holder.mask.setImageResource(R.drawable.vip_1);
				else
					holder.mask.setImageResource(R.color.Empty);

				// getString throws if the fragment is no longer attached, so the text is only
				// filled while isAdded holds.
				if (isAdded() == true) {
					holder.text.setText(StringParser.iPairStrFormat(getString(R.string.ezdating_string00000245),
							appo.visit_num));
				}

				holder.iv_online.setVisibility((appo.is_online == 1) ? View.VISIBLE : View.INVISIBLE);
				holder.iv_online.setVisibility(View.INVISIBLE);

				holder.tv_distance.setText(appo.distance);
				// String.valueOf keeps a numeric age from being taken as a string resource id by
				// setText(int).
				holder.tv_age.setText(String.valueOf(appo.age));

				if (isAdded() == true) {
					UserConfig.getInstance();
				}

				holder.tv_ts.setVisibility(View.VISIBLE);
				holder.tv_ts.setText(appo.update_d);
			}

			return v;
		}

		class Holder {
			ImageView iv_photo;
			ImageView iv_online;
			ImageView mask;
			ImageView iv_isfav;
			TextView text;
			TextView tv_ts;
			TextView tv_distance;
			TextView tv_moreinfo;
			TextView tv_age;
			TextView tv_total;
			TextView tv_nickname;
		}

		View MakeNormalView() {
			// Inflated without a parent; the Holder is stored as the tag so getView can skip the
			// findViewById lookups on reuse.
			View v = LayoutInflater.from(self).inflate(R.layout.seeme_listitem, null, false);
			Holder holder = new Holder();
			holder.iv_photo = (ImageView) v.findViewById(R.id.iv_photo);
			holder.iv_online = (ImageView) v.findViewById(R.id.iv_online);
			holder.mask = (ImageView) v.findViewById(R.id.mask);
			holder.iv_isfav = (ImageView) v.findViewById(R.id.iv_isfav);
			holder.text = (TextView) v.findViewById(R.id.tv_text);
			holder.tv_ts = (TextView) v.findViewById(R.id.tv_ts);
			holder.tv_distance = (TextView) v.findViewById(R.id.tv_distance);
			holder.tv_moreinfo = (TextView) v.findViewById(R.id.tv_moreinfo);
			holder.tv_age = (TextView) v.findViewById(R.id.tv_age);
			holder.tv_total = (TextView) v.findViewById(R.id.tv_total);
			holder.tv_nickname = (TextView) v.findViewById(R.id.tv_nickname);
			v.setTag(holder);
			return v;
		}
	}

	/**
	 * True from view creation or refresh until a successful page has been parsed.
	 */
	boolean initRefresh = true;

	/**
	 * This runs for every current what-1 reply. It hides the loading mask, appends the page to dataArray,
	 * and shows the no-data view whenever the list is still empty, even after a failed reply.
	 */
	void parseList(Message msg, int mode) {

		// Stops the pull-to-refresh spinner for both refresh and scroll loads.
		if (refresh != null) {
			refresh.setRefreshing(false);
		}

		html.findViewById(R.id.loading_mask).setVisibility(View.GONE);
		Gson gson = new Gson();
		// The anonymous TypeToken subclass keeps the generic argument so Gson can build
		// IPartApiResult of SeemeItem.
		Type type = new TypeToken<IPartApiResult<SeemeItem>>() {
		}.getType();

		IPartApiResult<SeemeItem> result;
		result = gson.fromJson(msg.getData().getString("result"), type);

		// A failed reply other than -999 changes nothing in the list and leaves nxtUri as it was.
		if (result.isSuccess() == true) {
			if (result.getData() != null) {
				for (SeemeItem item : result.getData()) {
					dataArray.add(item);
				}

				// A finished page turns a null nxtUri into "" so scrolling loads no more pages;
				// only pull-to-refresh puts null back and restarts from the first page.
				nxtUri = (result.nxtUri == null) ? "" : result.nxtUri;

				if (initRefresh) {
					initRefresh = false;
				}
			}

			adapter.notifyDataSetChanged();

		} else if (result.s == -999) {
			self.LogoutClick("SeemeList");
		}

		if (dataArray.size() == 0)
			html.findViewById(R.id.nodata).setVisibility(View.VISIBLE);
		else
			html.findViewById(R.id.nodata).setVisibility(View.GONE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results for request 117: codes 5550 and 5552 send an open request with t = 1, code 5551
		// with t = 2, all answered on what 21; a missing "pos" extra falls back to row 0.
		if (requestCode == 117) {
			switch (resultCode) {
				case 5550:
				case 5552: {
					int pos = data.getIntExtra("pos", 0);
					new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/guestbook/api_relationship_open.php?", handler, 21)
							.set_paraData("tu", dataArray.get(pos).data_id).set_paraData("t", 1)
							.set_paraData("m", "1")
							.set_appendData("pos", pos)
							.setGet().start();
					break;
				}
				case 5551: {
					int pos = data.getIntExtra("pos", 0);
					new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/guestbook/api_relationship_open.php?", handler, 21)
							.set_paraData("tu", dataArray.get(pos).data_id).set_paraData("t", 2)
							.set_paraData("m", "1")
							.set_appendData("pos", pos)
							.setGet().start();
				}
					break;
			}

		}
	}

	boolean isChecking = false;

	/**
	 * The reply is read for the row carried in "pos"; when Ipay is positive the user is asked to
	 * confirm, otherwise ValueAdd is called.
	 */
	void parseCheck(Message msg) {
		isChecking = false;
		final int pos = msg.getData().getInt("pos");
		try {
			JSONObject json = new JSONObject(msg.getData().getString("result"));
			if (json.getInt("Ipay") > 0) {
				final DialogBuilder talk = new DialogBuilder(self, 0);
				DialogBuilder dialog = talk.setMessage(json.getString("Imsg"))
						.setYesClick(getString(R.string.ezdating_string00000148), new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// Accepting sends the same t = 1 open request as result code 5550,
								// answered by parseOpenResult on what 21.
								talk.dismiss();
								new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/guestbook/api_relationship_open.php?",
										handler, 21).set_paraData("tu", dataArray.get(pos).data_id)
										.set_paraData("t", 1)
										.set_paraData("m", "1")
										.set_appendData("pos", pos)
										.setGet().start();
							}
						})
						.setNoClick(getString(R.string.ezdating_string00000005), new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								talk.dismiss();
							}
						});
				dialog.show();
			} else {
				CommonFunction.ValueAdd(self);
			}
		} catch (JSONException e) {
			Error_log.ipart_ErrProcess(e, msg.getData().getString("result"));
		} catch (ParseException e) {
			Error_log.ipart_ErrProcess(e, msg.getData().getString("result"));
		} catch (Exception e) {
			Error_log.ipart_ErrProcess(e, msg.getData().getString("result"));
		}
	}

	/**
	 * Handles what-21 replies the same way as handler case 8, except the revealed identity is read
	 * from "user" instead of "d".
	 */
	void parseOpenResult(Message msg) {
		try {
			JSONObject json = new JSONObject(msg.getData().getString("result"));
			int s = json.getInt("s");
			if (s == 1) {
				JSONObject userInfo = json.getJSONObject("user");
				try {
					int pos = msg.getData().getInt("pos");

					// An index from the reply that is no longer in the list throws here and falls
					// into the generic catch, leaving the list unchanged.
					SeemeItem appo = dataArray.get(pos);
					appo.no = userInfo.getString("no");
					appo.img = userInfo.getString("img");
					appo.nickname = userInfo.getString("nickname");
					appo.visible = 1;

					// Redraws the list so the row now shows the revealed photo and nickname.
					adapter.notifyDataSetChanged();
				} catch (ParseException e) {
					e.printStackTrace();
					Error_log.ipart_ErrProcess(e, msg.getData().getString("result"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (s == -999) {
				self.LogoutClick("SeemeList");
			} else if (s == -792) {
				Toast.makeText(self, "galsarex_error00001934", Toast.LENGTH_LONG).show();
			} else if (s == -791) {
				Toast.makeText(self, "galsarex_error00000181", Toast.LENGTH_LONG).show();
			} else if (s == -993) {
				CommonFunction.ValueAdd(self);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Error_log.ipart_ErrProcess(e, msg.getData().getString("result"));

		} catch (ParseException e) {
			e.printStackTrace();
			Error_log.ipart_ErrProcess(e, msg.getData().getString("result"));
		} catch (Exception e) {
			e.printStackTrace();
			Error_log.ipart_ErrProcess(e, msg.getData().getString("result"));
		}
	}

}
