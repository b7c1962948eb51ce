/*
 * Shows the user's own dates and who has applied to them. On every resume it wires the buttons and
 * requests the user's dates. The first date becomes a grid header, and that in turn requests its
 * applicants, whose photos fill the grid. Every server reply comes back through one shared
 * Handler, keyed by request code, and the Handler updates the shared lists and the adapter. Unread
 * badges are redrawn from UnreadCenter, both on resume and whenever UnreadCenter reports a change.
 */
package com.ed.mvc.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.TextView;

import com.galsarex.config.AppConfig;
import com.galsarex.config.UserConfig;
import com.galsarex.dating.DatingSetup;
import com.galsarex.dating.DatingV2_AddMyDateRes;
import com.galsarex.dating.DatingV2_CreateDate;
import com.galsarex.dating.DatingV2_MyistRes;
import com.galsarex.function.CommonFunction;
import com.galsarex.function.RareFunction;
import com.galsarex.function.StringParser;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.moudle.ImageBox;
import com.galsarex.moudle.IpartImageCenter;
import com.galsarex.obj_gson.IPartApiResult;
import com.galsarex.part.IpartFragment;
import com.galsarex.part.UnreadCenter;
import com.galsarex.record.Error_log;
import com.ed.mvc.model.UnreadItem;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import galsarex.com.eddate.R;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

import org.json.JSONObject;

public class MyDateV3Fragment extends IpartFragment {

	private GridViewWithHeaderAndFooter grid;
	private UserGridAdapter adapter;
	private View header;
	private TextView tv_ppl_num;
	/**
	 * A time in seconds before which no new date may be posted; NewDate multiplies it by 1000 to
	 * compare with the clock, so -1 lets every attempt through.
	 */
	int CanPostTimeStamp = -1;
	/**
	 * Applicants of the date shown in the header, replaced by each code-2 reply; null until the
	 * first such reply arrives.
	 */
	LinkedList<DatingV2_AddMyDateRes> users;
	/**
	 * The user's dates from the latest code-1 reply; only the first is drawn, but NewDate scans
	 * them all.
	 */
	LinkedList<DatingV2_MyistRes> list = new LinkedList<DatingV2_MyistRes>();
	private ProgressDialog m_progress;
	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	DatingSetup config = new DatingSetup();
	/**
	 * Last first-visible grid index seen; both scroll listeners compare against it to tell
	 * scrolling down from scrolling up.
	 */
	private int prevPos = 0;

	/**
	 * Set only by newInstance; when true the top menu is hidden, the home button becomes a close
	 * button, and the first scroll listener does not reopen the tag.
	 */
	public boolean showSingle = false;

	public static MyDateV3Fragment newInstance(boolean showSingle) {
		MyDateV3Fragment fragment = new MyDateV3Fragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		fragment.showSingle = showSingle;

		return fragment;
	}

	@Override
	public void onResume() {
		super.onResume();
		self.OpenTag();
		ga.setNowScreenName("我的約會");
		if (isAdded())
			super.onActivityResult(774, 0, null);

		initView();
		initBadate();

		// Keeps the badges current while the fragment is visible by rerunning initBadate on each
		// change.
		UnreadCenter.getInstance(self).setSubListener(onBadageInterface);
	}

	UnreadCenter.OnBadageInterface onBadageInterface = new UnreadCenter.OnBadageInterface() {
		@Override
		public void onBadageChangeListener(UnreadItem item) {
			initBadate();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.z_ed_frag_mydatev3, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * The listener can fire before the view exists, hence the early return. Badges show the letter
	 * N rather than a count. The second badge is null-checked because its view may be absent from
	 * the layout.
	 */
	void initBadate() {
		if (getView() == null)
			return;
		UnreadItem item = UnreadCenter.getInstance(self).getUnreadItem();
		TextView tv_dat = (TextView) getView().findViewById(R.id.tv_read_cnt3);

		RareFunction.debug("myDate DAT_NEW = " + item.DAT_NEW);
		if (item.DAT_NEW > 0) {
			tv_dat.setVisibility(View.VISIBLE);
			tv_dat.setText("N");
		} else
			tv_dat.setVisibility(View.GONE);

		TextView tv_usr = (TextView) getView().findViewById(R.id.tv_unread);

		if (item.USR_VST > 0 && tv_usr != null) {
			tv_usr.setVisibility(View.VISIBLE);
			tv_usr.setText("N");
		} else if (tv_usr != null) {
			tv_usr.setVisibility(View.GONE);
		}
	}

	/**
	 * Uses getView(), so it must run after onCreateView; it also creates the progress dialog that
	 * reload() shows, so that must happen before reload.
	 */
	void initView() {

		if (m_progress == null)
			m_progress = new ProgressDialog(self);
		m_progress.setMessage(getResources().getString(R.string.ezdating_string00000259));

		// The no-data panel stays visible until a code-1 reply with at least one date hides it.
		getView().findViewById(R.id.rl_nodata).setVisibility(View.VISIBLE);
		((TextView) getView().findViewById(R.id.nodate)).setText(getString(R.string.ezdating_string00000173).replaceAll("##", "\n"));

		// LobbyClick
		getView().findViewById(R.id.chk_type_all).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ga.sendEvent("約會", "點擊tab", "熱門約會", 1);
				self.DateLobbyClick();
			}
		});

		// EachClick
		getView().findViewById(R.id.menubutton3).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ga.sendEvent("約會", "點擊tab", "見面約會", 1);
				// Clears the new-date badge state before leaving for the other date tab.
				UnreadCenter.getInstance(self).ClearDAT_NEW();
				self.DateEachClick();
			}
		});

		// NewDate
		getView().findViewById(R.id.ibtn_new2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NewDate();
			}
		});
		// NewDate
		getView().findViewById(R.id.ibtn_new).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NewDate();
			}
		});

		self.OpenTag();
		grid = (GridViewWithHeaderAndFooter) getView().findViewById(R.id.grid);

		// 上下滑動tag
		grid.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int i) {
			}

			public void onScroll(AbsListView absListView, int firstVisibleItem, int i1, int i2) {
				RareFunction.debug("MyDate onScroll");
				if (firstVisibleItem > prevPos) {
					self.CloseTag();

					prevPos = firstVisibleItem;
				} else if (firstVisibleItem < prevPos) {
					if (!showSingle)
						self.OpenTag();
					prevPos = firstVisibleItem;
				}

			}
		});

		reload();

		if (showSingle) {
			getView().findViewById(R.id.topmenu).setVisibility(View.GONE);
			ImageView backbtn = (ImageView) getView().findViewById(R.id.btn_home);
			backbtn.setImageResource(R.drawable.title_icon_3);
			backbtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					self.ClosedisplayALLFragment();
				}
			});
		} else {
			getView().findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					self.MenuClick();
				}
			});
		}

	}

	/**
	 * Empties both lists so stale rows are not shown, then waits under the progress dialog for the
	 * code-1 reply in the handler.
	 */
	void reload() {
		list.clear();
		RareFunction.debug("AiOut", "mydate reload", 3);
		if (users != null)
			users.clear();

		m_progress.show();
		new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/want_to_date/get_my_all.php?", handler, 1, -1).setGet().start();
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			RareFunction.debug("AiOut", "mydate handler(" + msg.what + ") = " + msg.getData(), 3);
			// 1 is the list of my dates, 2 is the applicants for the shown date, 12 is the relation
			// check and 987 an applicant's photo. Replies with other codes, such as 8 from the
			// delete request, are not handled.
			switch (msg.what) {
				// An applicant's photo has loaded; the ImageBox puts it into its view.
				case 987:
					((ImageBox) msg.obj).setBitmapToViewAndDestory();
					break;

				case 12:
					try {
						JSONObject jobj = new JSONObject(msg.getData().getString("result"));

						// The status field s must be numeric, or the parse throws and the error is
						// logged. A value of -1 stops here without opening anything.
						int value = Integer.parseInt(jobj.getString("s"));
						if (value == -1)
							break;
						Bundle bun = new Bundle();
						bun.putInt("pos", msg.getData().getInt("pos"));
						CommonFunction.OpenRelationCheck(self, msg.getData().getString("result"), bun, "個性簽名");

					} catch (Exception e) {
						Error_log.ipart_ErrProcess(e, msg.getData().getString("result"));
					}
					break;
				case 1:
					try {
						// The dialog is dismissed before parsing, so it closes even if the reply
						// is malformed.
						if (m_progress != null)
							m_progress.dismiss();
						IPartApiResult<DatingV2_MyistRes> result = new Gson()
								.fromJson(msg.getData().getString("result"),
										new TypeToken<IPartApiResult<DatingV2_MyistRes>>() {
								}.getType());

						if (result.getData().size() > 0) {

							// Only the first date is drawn; initHeader then requests that date's
							// applicants with code 2.
							list = result.getData();

							getView().findViewById(R.id.rl_nodata).setVisibility(View.GONE);
							initHeader(list.get(0));

						} else {
							// With no dates, an empty adapter clears any applicants left from an
							// earlier load.
							adapter = new UserGridAdapter(new LinkedList<DatingV2_AddMyDateRes>());
							grid.setAdapter(adapter);

							getView().findViewById(R.id.rl_nodata).setVisibility(View.VISIBLE);
						}



					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 2:
					try {
						RareFunction.debug(msg.getData().getString("result"), 1);
						IPartApiResult<DatingV2_AddMyDateRes> result = (IPartApiResult<DatingV2_AddMyDateRes>)new Gson()
								.fromJson(msg.getData().getString("result"),
										new TypeToken<IPartApiResult<DatingV2_AddMyDateRes>>() {
										}.getType());

						// Relies on the adapter created by initHeader, which always runs before a
						// code-2 request is sent.
						users = result.getData();
						if (tv_ppl_num != null && users != null)
							tv_ppl_num.setText(users.size() + "");
						adapter.notifyDataSetChanged(users);

						// Taps on applicants are accepted only once an applicant list has arrived.
						grid.setOnItemClickListener(gridClick);
					} catch (Exception e) {
						e.printStackTrace();
						// On a bad reply the grid is refreshed with whatever list it already
						// holds.
						if (users != null)
							adapter.notifyDataSetChanged();
					}
					break;

			}
		}
	};
	/**
	 * Opens a one-to-one chat with the tapped applicant. The last argument is true for female
	 * users or users whose vip is 1.
	 */
	AdapterView.OnItemClickListener gridClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			DatingV2_AddMyDateRes user = adapter.getItem(position);
			ga.sendEvent("我的約會", "聊天", "UserId[" + user.no + "]", 1);
			self.Chat1by1V2Click(String.valueOf(user.no), 0, user.nickname, UserConfig.getInstance().isFemale() || UserConfig.getInstance().vip == 1 ? true : false);
		}
	};

	void checkRelation() {
		// app_pay_ipoint_checkV2
		String mainurl = AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/user/app_pay_ipoint_checkV2.php?";
		// Its reply arrives as code 12, which opens the relation check unless s is -1.
		new HttpLoader(mainurl, handler, 12).set_paraData("t", "vipother").setPost().start();
	}

	/**
	 * The timestamp is multiplied by the long 1000l, so a value such as 1700000000 seconds becomes
	 * 1700000000000 ms without int overflow. While any listed date still has can_del "1", the user
	 * is asked to confirm before the create screen opens with request code 117.
	 */
	void NewDate() {
		if (CanPostTimeStamp * 1000l < System.currentTimeMillis()) {
			boolean canDel = false;
			for (int i = 0; i < list.size(); i++) {
				if ("1".equals(list.get(i).can_del)) {
					canDel = true;
					break;
				}
			}
			if (canDel) {
				new AlertDialog.Builder(self).setMessage(getString(R.string.ezdating_string00000204)).setPositiveButton(R.string.ezdating_string00000148, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						self.startActivityForResult(new Intent(self, DatingV2_CreateDate.class), 117);
						dialog.dismiss();
					}
				}).setNegativeButton(R.string.ezdating_string00000005, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
			} else
				self.startActivityForResult(new Intent(self, DatingV2_CreateDate.class), 117);

		} else {
			// Too early to post: the toast shows, formatted by df, the time from which posting is
			// allowed.
			RareFunction.ToastMsg(self, StringParser.iPairStrFormat("galsarex_error00001696", df.format(new Date(CanPostTimeStamp * 1000l))));
		}
	}

	/**
	 * The parameter named users is a single date and hides the applicant-list field, which is
	 * reached as this.users. Any earlier header is removed first, so repeated loads do not stack
	 * headers.
	 */
	void initHeader(final DatingV2_MyistRes users) {
		if (header != null)
			grid.removeHeaderView(header);
		String[] strBudgets = self.getResources().getStringArray(R.array.budgets_show);
		header = LayoutInflater.from(self).inflate(R.layout.z_ed_item_mydateheader, null);
		TextView date_point = (TextView) header.findViewById(R.id.date_point);
		TextView tv_money = (TextView) header.findViewById(R.id.tv_money);
		TextView date_info = (TextView) header.findViewById(R.id.date_info);
		tv_ppl_num = (TextView) header.findViewById(R.id.tv_ppl_num);
		ImageView iv_type = (ImageView) header.findViewById(R.id.iv_type);
		ImageView iv_time = (ImageView) header.findViewById(R.id.iv_time);
		ImageView iv_paytype = (ImageView) header.findViewById(R.id.iv_paytype);
		TextView tv_type = (TextView) header.findViewById(R.id.tv_type);
		TextView tv_time = (TextView) header.findViewById(R.id.tv_time);
		TextView tv_paytype = (TextView) header.findViewById(R.id.tv_paytype);
		TextView tv_date_time = (TextView) header.findViewById(R.id.tv_date_time);
		final TextView tv_done = (TextView) header.findViewById(R.id.tv_done);

		final TextView ibtn_icon4 = (TextView) header.findViewById(R.id.ibtn_icon4);



		tv_date_time.setText(users.show_date);
		date_point.setText(users.area_c);
		date_info.setText(users.msg);
		// A can_del of "0" marks the date as finished, and "1" offers the end button; any other
		// value shows neither.
		if ("0".equals(users.can_del))
			tv_done.setVisibility(View.VISIBLE);
		else
			tv_done.setVisibility(View.INVISIBLE);

		if ("1".equals(users.can_del)) {
			ibtn_icon4.setVisibility(View.VISIBLE);
			ibtn_icon4.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(self).setMessage(getString(R.string.ezdating_string00000069)).setPositiveButton(R.string.ezdating_string00000148, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, int which) {
							RareFunction.ToastMsg(self, getString(R.string.ezdating_string00000057));
							((View) ibtn_icon4).setVisibility(View.INVISIBLE);
							// The local state is updated at once, because the code-8 reply from
							// the delete request is not handled.
							users.can_del = "0";
							tv_done.setVisibility(View.VISIBLE);
							// 刪除約會
							new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/want_to_date/del_date.php?", handler, 8).set_paraData("mid", users.msg_id).setPost().start();
							dialog.dismiss();
							ga.sendEvent("我的約會", "結束約會", null, 1);
						}
					}).setNegativeButton(R.string.ezdating_string00000005, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();

				}
			});
		} else
			ibtn_icon4.setVisibility(View.INVISIBLE);

		if (UserConfig.getInstance().isFemale())
			header.findViewById(R.id.datapay).setVisibility(View.GONE);
		else {
			header.findViewById(R.id.datapay).setVisibility(View.VISIBLE);
			// Budget is 1-based in the data, so "3" picks index 2 of budgets_show. A non-numeric
			// value or a value outside the array throws.
			tv_money.setText(users.budget_type + " " + strBudgets[Integer.valueOf(users.budget) - 1]);
		}
		// Time is clamped into the array bounds: "-2" picks index 0, and a value past the end
		// picks the last entry.
		tv_time.setText(config.timeStr[Math.min(config.timeStr.length - 1, Math.max(Integer.parseInt(users.time), 0))]);
		if ("1".equals(users.pay)) {
			iv_paytype.setImageResource(R.drawable.data_person_1);
			tv_paytype.setText(self.getString(R.string.ezdating_string00000123));
		} else {
			iv_paytype.setImageResource(R.drawable.date_budget_2_2);
			tv_paytype.setText(self.getString(R.string.ezdating_string00000797));
		}
		tv_type.setText(users.type_str);
		iv_type.setImageResource(config.type[Math.min(config.type.length - 1, Math.max(Integer.parseInt(users.type), 0))]);
		iv_time.setImageResource(config.time[Math.min(config.time.length - 1, Math.max(Integer.parseInt(users.time), 0))]);
		grid.addHeaderView(header);
		if (tv_ppl_num != null && this.users != null)
			tv_ppl_num.setText(this.users.size() + "");
		// this.users was cleared or left null by reload, so the grid starts empty until the code-2
		// reply fills it.
		adapter = new UserGridAdapter(this.users);
		grid.setAdapter(adapter);

		getSubPeopleList(users.msg_id, true);

		// Replaces the listener set in initView; this one reopens the tag even when showSingle is
		// true.
		MyDateV3Fragment.this.grid.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int i) {
			}

			public void onScroll(AbsListView absListView, int firstVisibleItem, int i1, int i2) {
				if (firstVisibleItem > prevPos) {
					self.CloseTag();
					prevPos = firstVisibleItem;
				} else if (firstVisibleItem < prevPos) {
					self.OpenTag();
					prevPos = firstVisibleItem;
				}
			}
		});
	}

	/**
	 * A first pull always asks the server, while later pulls go through HttpLoader's cache
	 * settings. Both request up to pd=200 applicants for date id did, reply as code 2, and always
	 * return true.
	 */
	boolean getSubPeopleList(String did, boolean firstPull) {
		// 顯示報名者
		if (firstPull)
			new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/want_to_date/get_apply_all.php?", handler, 2, -2).set_paraData("mid", did).set_paraData("pd", 200).setGet().start();
		else
			new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/want_to_date/get_apply_all.php?", handler, 2, -2).set_paraData("mid", did).set_paraData("pd", 200).setGet()
					.SetCache(2, 60000L, true).start();
		return true;
	}

	/**
	 * Keeps its own copy of the applicant list, so clearing or replacing the fragment's list does
	 * not change the grid until notifyDataSetChanged is called with the new list.
	 */
	class UserGridAdapter extends BaseAdapter {
		LinkedList<DatingV2_AddMyDateRes> users;

		public UserGridAdapter(LinkedList<DatingV2_AddMyDateRes> users) {
			if (users != null)
				this.users = new LinkedList<DatingV2_AddMyDateRes>(users);
		}

		@Override
		public int getCount() {
			if (users == null)
				return 0;
			return users.size();
		}

		/**
		 * A null list keeps the current rows, but the grid is still told to redraw.
		 */
		public void notifyDataSetChanged(LinkedList<DatingV2_AddMyDateRes> users) {
			if (users != null)
				this.users = new LinkedList<DatingV2_AddMyDateRes>(users);
			super.notifyDataSetChanged();
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public DatingV2_AddMyDateRes getItem(int position) {
			// Throws if no list was ever given, but getCount then reports 0, so the grid does not
			// ask for items.
			return users.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder hold;
			if (convertView == null) {
				hold = new Holder();
				convertView = LayoutInflater.from(self).inflate(R.layout.z_ed_griditem_mydate, null);
				hold.iv_photo = (ImageView) convertView.findViewById(R.id.iv_photo);
				convertView.setTag(hold);
			} else {
				hold = (Holder) convertView.getTag();
			}
			DatingV2_AddMyDateRes user = getItem(position);
			// Loads the photo asynchronously, using the position as a key; completion comes back
			// to the handler as code 987.
			IpartImageCenter.LoadBmp(handler, hold.iv_photo, user.img, position, 0, "MyDate");
			return convertView;
		}

		class Holder {
			ImageView iv_photo;
		}
	}
}
