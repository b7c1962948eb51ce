/*
 * Shows a paged list of people from the interest endpoint and lets the user answer, delete, or pay
 * to reveal entries. load() builds the first-page request from datatype (0 mixture, 1 interestMe,
 * 2 interestMutual) or follows nxtUri, and the inner BaseAdapter draws rows straight from
 * dataArray. Every HttpLoader here reports to the one Handler, which branches on msg.what: 77499
 * feeds parseFriends, 31 and 11 lead to the ipoint check and pay confirmation, 12 reveals a hidden
 * row, and 987 delivers a loaded image. The fields m_loadingMore, Loading, nxtUri and isInitFirst
 * are shared by the listeners and the handler, and together they decide whether a request may
 * start. The filter buttons and pull-to-refresh both empty the list and reset paging before
 * calling load() again.
 */
package com.galsarex.Interest;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.widget.PullRefreshLayout;
import com.galsarex.config.AppConfig;
import com.galsarex.config.UserConfig;
import com.galsarex.dating.DatingSetup;
import com.galsarex.db.iPartDB;
import com.galsarex.function.CommonFunction;
import com.galsarex.function.DialogBuilder;
import com.galsarex.function.RareFunction;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.moudle.ImageBox;
import com.galsarex.moudle.IpartImageCenter;
import com.galsarex.moudle.ThreadCenter;
import com.galsarex.obj_gson.IPartApiResult;
import com.galsarex.obj_gson.InterestMeData;
import com.galsarex.part.IpartFragment;
import com.galsarex.part.UnreadCenter;
import com.galsarex.record.Error_log;
import com.ed.mvc.controller.InterestController;
import com.ed.mvc.model.UnreadItem;
import com.ed.mvc.tool.MyStyleDrawable;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import galsarex.com.eddate.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONObject;

/**
 * Fragment whose list state lives in plain fields. Click listeners, the scroll listener and the
 * handler all read and write those fields, so changing one field's meaning affects all of them.
 */
public class InterestMe extends IpartFragment {
    private InterestController interestController;
    private PullRefreshLayout refresh;

    public static IpartFragment newInstance() {
        IpartFragment fragment = new InterestMe();
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        ga.setNowScreenName("見面通知");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Backing list for the adapter, and row position equals the index here. Dialogs and loaders
     * carry a "pos" extra that is later used to index this list again, so removing or clearing
     * rows in between shifts what that index points at.
     */
    ArrayList<InterestMeData> dataArray = new ArrayList<InterestMeData>();
    /**
     * Paging marker with three states. null means no page has been loaded under the current
     * filter. An empty string means the server gave no next page, because parseFriends turns a
     * null nxtUri into "". Any other value is the URL of the next page.
     */
    String nxtUri = null;
    ListView ls;
    InterestMeAdapter adapter;
    /**
     * One progress dialog, created lazily by whichever action needs it first and then reused. The
     * 77499 branch sets it to null after dismissing it, so the next action builds a fresh one.
     */
    private ProgressDialog m_progress = null;
    /**
     * Guard against overlapping requests. It is set before a request starts and cleared by nearly
     * every handler message and by parseFriends.
     */
    boolean m_loadingMore = false;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (m_progress != null) {
            m_progress.dismiss();
        }
        // Only this request/result pair triggers the reveal request. The "pos" extra falls back to
        // 0 when it is absent.
        if (requestCode == 117 && resultCode == 5550) {
            final int position = data.getIntExtra("pos", 0);
            // A position that is no longer inside dataArray throws inside this try, and no request
            // is sent.
            try {
                InterestMeData item = dataArray.get(position);
                // Same interestOpen POST that payInterest sends. The handler parses code 12 as the
                // reply and treats -12 only as a signal to dismiss the dialog and reset pid. pid
                // is kept so that a cancelled dialog can stop this thread.
                pid = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/gt/interest/index.php?", handler, 12, -12)
                        .set_paraData("type", "interestOpen").set_paraData("target_no", item.data_id)
                        .set_appendData("pos", position)
                        .setPost()
                        .start();
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (isAdded()) {
            super.onActivityResult(774, 0, null);
        }
        // Only when rows are already present, InterestMeClickForce is called on the host each time
        // the fragment starts.
        if (dataArray.size() > 0) {
            self.InterestMeClickForce();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        html = inflater.inflate(R.layout.interest_me, container, false);
        final ImageView iv_moremenu = (ImageView) html.findViewById(R.id.iv_moremenu);
        // Each filter button runs the same sequence. It sets datatype, empties dataArray, nulls
        // nxtUri and clears isInitFirst so that load() takes its first-page branch. The reset has
        // to come before load(), or load() would follow the old nxtUri instead. While an earlier
        // request is still pending, m_loadingMore makes this load() do nothing.
        html.findViewById(R.id.btn_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datatype = 0;
                dataArray.clear();
                nxtUri = null;
                isInitFirst = false;
                initAdapter();
                load();
                // iv_moremenu's listener flips div_submenu visibility, so this click closes the
                // submenu that was open when the button was tapped.
                iv_moremenu.performClick();
                ((Button) v).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.radio_style1_on), null, null, null);
                ((Button) html.findViewById(R.id.btn_likeme)).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.radio_style1_off), null, null, null);
                ((Button) html.findViewById(R.id.btn_each)).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.radio_style1_off), null, null, null);
                // The dialog is created only once and then reused. This show() pairs with the
                // dismiss in the 77499 branch.
                if (m_progress == null) {
                    m_progress = new ProgressDialog(self);
                }
                m_progress.setMessage(getResources().getString(R.string.ezdating_string00000259));
                m_progress.show();
                ga.sendEvent("見面對象", "過濾", "全部", 1);
            }
        });
        html.findViewById(R.id.btn_likeme).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datatype = 1;
                dataArray.clear();
                nxtUri = null;
                isInitFirst = false;
                initAdapter();
                load();
                ((Button) html.findViewById(R.id.btn_all)).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.radio_style1_off), null, null, null);
                ((Button) v).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.radio_style1_on), null, null, null);
                ((Button) html.findViewById(R.id.btn_each)).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.radio_style1_off), null, null, null);
                iv_moremenu.performClick();
                if (m_progress == null) {
                    m_progress = new ProgressDialog(self);
                }
                m_progress.setMessage(getResources().getString(R.string.ezdating_string00000259));
                m_progress.show();
                ga.sendEvent("見面對象", "過濾", "想見你", 1);
            }
        });
        html.findViewById(R.id.btn_each).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datatype = 2;
                dataArray.clear();
                nxtUri = null;
                isInitFirst = false;
                initAdapter();
                load();
                iv_moremenu.performClick();
                ((Button) html.findViewById(R.id.btn_all)).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.radio_style1_off), null, null, null);
                ((Button) html.findViewById(R.id.btn_likeme)).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.radio_style1_off), null, null, null);
                ((Button) v).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.radio_style1_on), null, null, null);
                if (m_progress == null) {
                    m_progress = new ProgressDialog(self);
                }
                m_progress.setMessage(getResources().getString(R.string.ezdating_string00000259));
                m_progress.show();
                ga.sendEvent("見面對象", "過濾", "見面對象", 1);
            }
        });
        // Plain toggle: VISIBLE becomes GONE, and any other state becomes VISIBLE.
        iv_moremenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View div_submenu = html.findViewById(R.id.div_submenu);
                if (div_submenu.getVisibility() == View.VISIBLE) {
                    div_submenu.setVisibility(View.GONE);
                } else {
                    div_submenu.setVisibility(View.VISIBLE);
                }
            }
        });
        // The mask starts visible and is hidden only when the first 77499 reply arrives.
        html.findViewById(R.id.loading_mask).setVisibility(View.VISIBLE);
        html.findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                self.OpenLeftMenu();
            }
        });
        html.findViewById(R.id.div_menu1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ga.sendEvent("見面", "點擊tab", "想見面嗎", 1);
                self.InterestClick();
            }
        });
        // Marks div_menu2 as the current tab. Its listener is empty, so tapping it does nothing.
        html.findViewById(R.id.div_menu2).setBackgroundResource(R.drawable.navtagbg_on);
        html.findViewById(R.id.div_menu2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        html.findViewById(R.id.div_menu3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                self.InterestEachClick();
            }
        });
        ls = (ListView) html.findViewById(R.id.listView);
        // Only rows whose role is "1" offer deletion. Returning false for other rows lets the
        // normal item click handle the touch. The row is looked up by id, which equals the
        // position because getItemId returns the position.
        ls.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position,
                                           long id) {
                if ("1".equals(dataArray.get((int) id).role)) {
                    final DialogBuilder talk = new DialogBuilder(self, 0);
                    talk.setMessage(getString(R.string.ezdating_string00000187))
                            .setYesClick(getString(R.string.ezdating_string00000148), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    talk.dismiss();
                                    // The DELETE request is started with code 9921, and the row is
                                    // removed locally right away rather than on the reply.
                                    new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/gt/interest/index.php?", handler, 9921)
                                            .set_paraData("type", "interestMutualDel")
                                            .set_paraData("target_no", dataArray.get(position).data_id)
                                            .setDelete()
                                            .start();
                                    // data_id was already read for the request on the lines above,
                                    // so the removal must stay after the loader is built.
                                    dataArray.remove(position);
                                    adapter.notifyDataSetChanged();
                                }
                            }).setNoClick(getString(R.string.ezdating_string00000005), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            talk.dismiss();
                        }
                    }).show();
                    return true;
                }
                return false;
            }
        });
        ls.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView arg0, int arg1) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {

                // Scroll direction drives the tab bar. A growing first visible index calls
                // CloseTag, and a shrinking one calls OpenTag. prevPos only changes when the index
                // moves, so repeated callbacks at the same index do nothing.
                if ((firstVisibleItem) > prevPos) {
                    self.CloseTag();
                    prevPos = firstVisibleItem;
                } else if ((firstVisibleItem) < prevPos) {
                    self.OpenTag();
                    prevPos = firstVisibleItem;
                }

                // Prefetch trigger. It fires when the end of the visible range reaches the
                // next-to-last row; for example, first 10 plus visible 9 gives 19, which is at
                // least 20 − 1. A null or empty nxtUri blocks it, so it never fires before the
                // first page or after the last. Loading stays true until the 77499 branch ends.
                if ((firstVisibleItem + visibleItemCount) >= (totalItemCount - 1) && !Loading && nxtUri != null && nxtUri.length() > 0) {
                    Loading = true;
                    load();
                }
            }
        });
        interestController = new InterestController();
        interestController.setContent(self, null);
        ls.setDrawingCacheBackgroundColor(getResources().getColor(R.color.bg_ff));
        ls.setDrawingCacheBackgroundColor(Color.parseColor("#FFFFFFFF"));
        ls.setOnItemClickListener(itemClickListener);
        // The badge is drawn once from the current unread state, and onBadageInterface keeps it in
        // sync after that.
        initINTBadage(UnreadCenter.getInstance(self).getUnreadItem());
        UnreadCenter.getInstance(self).setSubListener(onBadageInterface);

        // Fetches the first page for the current datatype. The loading mask set above stays up
        // until the reply comes back.
        load();
        self.OpenTag();
        initRefresh();
        return html;
    }

    /**
     * Sets up pull-to-refresh with the custom drawable and colour. The listener repeats the
     * filter-button reset but keeps datatype unchanged.
     */
    void initRefresh() {
        refresh = (PullRefreshLayout) html.findViewById(R.id.refresh);
        MyStyleDrawable style = new MyStyleDrawable(self, refresh);
        refresh.setRefreshDrawable(style);
        refresh.setColorSchemeColors(getResources().getColor(R.color.refresh_drawable_arraw));
        refresh.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh resets paging like the filter buttons but keeps the current datatype. A
                // pull while a page is loading is ignored.
                if (m_loadingMore) {
                    refresh.setRefreshing(false);
                    return;
                }
                refresh.setRefreshing(true);
                dataArray.clear();
                nxtUri = null;
                isInitFirst = false;
                initAdapter();
                load();
            }
        });
    }

    /**
     * Reads only USR_VST from the UnreadItem. Any positive count shows a fixed "N" rather than the
     * number itself, and zero or less hides the badge.
     */
    void initINTBadage(final UnreadItem item) {
        TextView tv_unread = (TextView) html.findViewById(R.id.tv_unread);
        if (tv_unread != null) {//一開始還沒初始化前會收到，會進不了這感。
            if (item.USR_VST > 0) {
                tv_unread.setVisibility(View.VISIBLE);
                tv_unread.setText("N");
            } else {
                tv_unread.setVisibility(View.GONE);
            }
        }
    }

    byte datatype = 0;//0: all, 1: interested in me, 2: mutual
    /**
     * Becomes true when the first 77499 reply arrives. While it is false and both nxtUri and
     * dataArray are empty, load() sends a first-page request. The filter buttons and refresh set
     * it back to false.
     */
    boolean isInitFirst = false;

    /**
     * The position indexes dataArray directly. item.no is parsed as an int for OtherProfileClick,
     * and a non-numeric value is caught, so the tap then only sends the event.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            InterestMeData item = dataArray.get(position);
            ga.sendEvent("見面通知", "他人檔案", "UserId[" + item.no + "]", 1);
            try {
                self.OtherProfileClick(Integer.parseInt(item.no));
            } catch (NumberFormatException e) {
            }
        }
    };

    /**
     * End-of-list listener that checks only Loading before calling load(). load() itself applies
     * m_loadingMore and decides which URL to request.
     */
    PullToRefreshBase.OnLastItemVisibleListener lastViewEvent = new PullToRefreshBase.OnLastItemVisibleListener() {
        @Override
        public void onLastItemVisible() {
            if (!Loading) {
                Loading = true;
                load();
                Toast.makeText(self, "Loading...", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Creates and attaches the adapter once. Later calls keep the same adapter, which reads
     * dataArray live, so clearing the list is enough to reset what it shows.
     */
    void initAdapter() {
        if (adapter == null) {
            adapter = new InterestMeAdapter();
            ls.setAdapter(adapter);
        }
    }

    /**
     * Scroll-level guard, separate from m_loadingMore. The scroll and last-item listeners set it,
     * and only the end of the 77499 branch clears it.
     */
    boolean Loading = false;
    /**
     * Row adapter over dataArray. A row with role "1" shows the two-photo match frame, and other
     * rows show a single photo. The bits in intereststate choose between the mutual view, yes/no
     * buttons, or neither.
     */
    class InterestMeAdapter extends BaseAdapter {
        /**
         * Child views of one row, cached as the row's tag so that a recycled row can skip
         * findViewById.
         */
        class Holder {
            int key = -1;
            TextView tv_age;
            TextView tv_nickname;
            TextView tv_distance;
            TextView tv_moreinfo;
            ImageView tv_eachicon;
            TextView tv_text;
            RelativeLayout div_moodpost;
            ImageView iv_photo;
            ImageView iv_online;
            ImageView iv_vip;
            ImageButton btn_yes;
            ImageButton btn_no;
            RelativeLayout div_button;
            RelativeLayout div_text;
            ImageView iv_icon1;
            ImageView iv_icon2;
            ImageView iv_icon3;
            TextView date_msg;
            RelativeLayout div_date;
            TextView tv_time;
            ImageView iv_much_box;
            ImageView iv_clickBox;
            ImageView iv_myPhoto;
            ImageView iv_matchPhoto;
            RelativeLayout div_myPhoto;
            RelativeLayout div_matchPhoto;
        }

        /**
         * Holds the icon resource arrays that the mutual branch indexes with appt_type, appt_time
         * and appt_pay.
         */
        DatingSetup config = new DatingSetup();

        /**
         * Inflates one row and fills its Holder. div_data is set non-clickable so that it does not
         * take the tap itself.
         */
        View makeView(ViewGroup parent) {
            View view;

            Holder holder = new Holder();
            view = LayoutInflater.from(self).inflate(R.layout.interest_me_item_v2, parent, false);
            holder.tv_age = (TextView) view.findViewById(R.id.tv_age);
            holder.tv_nickname = (TextView) view.findViewById(R.id.tv_nickname);
            holder.tv_distance = (TextView) view.findViewById(R.id.tv_distance);
            holder.tv_moreinfo = (TextView) view.findViewById(R.id.tv_moreinfo);
            holder.tv_text = (TextView) view.findViewById(R.id.tv_text);
            holder.tv_eachicon = (ImageView) view.findViewById(R.id.tv_eachicon);
            holder.iv_vip = (ImageView) view.findViewById(R.id.iv_vip);
            holder.iv_photo = (ImageView) view.findViewById(R.id.iv_photo);
            holder.iv_online = (ImageView) view.findViewById(R.id.iv_online);
            holder.div_button = (RelativeLayout) view.findViewById(R.id.div_button);
            holder.div_text = (RelativeLayout) view.findViewById(R.id.div_text);
            holder.btn_yes = (ImageButton) view.findViewById(R.id.btn_yes);
            holder.btn_no = (ImageButton) view.findViewById(R.id.btn_no);
            holder.iv_icon1 = (ImageView) view.findViewById(R.id.iv_icon1);
            holder.iv_icon2 = (ImageView) view.findViewById(R.id.iv_icon2);
            holder.iv_icon3 = (ImageView) view.findViewById(R.id.iv_icon3);
            holder.date_msg = (TextView) view.findViewById(R.id.date_msg);
            holder.div_date = (RelativeLayout) view.findViewById(R.id.div_date);
            holder.tv_time = (TextView) view.findViewById(R.id.tv_time);

            holder.iv_myPhoto = (ImageView) view.findViewById(R.id.iv_myPhoto);
            holder.iv_matchPhoto = (ImageView) view.findViewById(R.id.iv_matchPhoto);
            holder.div_myPhoto = (RelativeLayout) view.findViewById(R.id.div_myPhoto);
            holder.div_matchPhoto = (RelativeLayout) view.findViewById(R.id.div_matchPhoto);
            holder.iv_much_box = (ImageView) view.findViewById(R.id.iv_much_box);
            holder.iv_clickBox = (ImageView) view.findViewById(R.id.iv_clickBox);
            view.findViewById(R.id.div_data).setClickable(false);
            view.setTag(holder);
            return view;
        }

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
            // Returns the position as the id. The long-click listener relies on this when it
            // indexes dataArray by id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // A recycled view keeps its Holder, so only new views are inflated.
            if (convertView == null) {
                convertView = makeView(parent);
            }
            final Holder holder = ((Holder) convertView.getTag());
            final InterestMeData item = dataArray.get(position);
            // Visibility is reset first because a recycled view may still carry another row's
            // state. tv_age stays hidden because the age is shown in the nickname line instead.
            holder.tv_moreinfo.setVisibility(View.VISIBLE);
            holder.tv_age.setVisibility(View.GONE);
            if (item != null) {
                holder.tv_age.setText(String.valueOf(item.age));

                if (item.vip == 1) {
                    holder.iv_vip.setVisibility(View.VISIBLE);
                } else {
                    holder.iv_vip.setVisibility(View.GONE);
                }
                if (isAdded()) {
                    UserConfig.getInstance();
                }
                RareFunction.debug("AiOut", "interest each data.nickname = " + item.nickname, 2);

                // Nickname and age share one line; for example, nickname "abc" with age 25 shows
                // "abc. 25".
                holder.tv_nickname.setText(item.nickname + ". " + item.age);
                holder.tv_moreinfo.setText(item.city);
                // INVISIBLE rather than GONE keeps the layout space when the user is offline.
                if (item.online > 0) {
                    holder.iv_online.setVisibility(View.VISIBLE);
                } else {
                    holder.iv_online.setVisibility(View.INVISIBLE);
                }
                holder.tv_time.setText(item.timesticker);
                holder.tv_distance.setText(item.distance);

                // Every view toggled here is set in both branches, so a recycled row never keeps a
                // match frame or single photo from another row. For a match, the current user's
                // own image is loaded into iv_myPhoto.
                if ("1".equals(item.role)) {
                    holder.tv_eachicon.setVisibility(View.VISIBLE);
                    holder.tv_text.setVisibility(View.INVISIBLE);
                    holder.iv_photo.setVisibility(View.INVISIBLE);

                    holder.iv_much_box.setVisibility(View.INVISIBLE);
                    holder.div_myPhoto.setVisibility(View.INVISIBLE);
                    holder.div_matchPhoto.setVisibility(View.VISIBLE);
                    holder.iv_clickBox.setVisibility(View.VISIBLE);
                    IpartImageCenter.LoadBmp(handler, holder.iv_myPhoto, UserConfig.getInstance().img, "InterestMeUser");
                } else {
                    holder.tv_eachicon.setVisibility(View.INVISIBLE);
                    holder.iv_photo.setVisibility(View.VISIBLE);
                    holder.iv_much_box.setVisibility(View.INVISIBLE);
                    holder.div_myPhoto.setVisibility(View.INVISIBLE);
                    holder.div_matchPhoto.setVisibility(View.INVISIBLE);
                    holder.iv_clickBox.setVisibility(View.INVISIBLE);
                }

                // The date area is hidden here, and every later branch also leaves it hidden.
                holder.div_date.setVisibility(View.GONE);

                // For a match, the other person's image goes into the match frame, and iv_photo
                // gets a placeholder. Otherwise the image loads straight into iv_photo. Loaded
                // images arrive through handler case 987.
                if ("1".equals(item.role)) {
                    IpartImageCenter.LoadBmp(handler, holder.iv_matchPhoto, item.img, "InterestMeMatch");
                    holder.iv_photo.setImageResource(R.drawable.loading_icon_1_0);
                } else {
                    IpartImageCenter.LoadBmp(handler, holder.iv_photo, item.img, "InterestMe");
                }
                IpartImageCenter.Continue();


                // These three listeners open the profile. A non-numeric item.no is caught and
                // ignored. For hidden rows, the block further down replaces them.
                holder.iv_photo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            self.OtherProfileClick(Integer.parseInt(item.no));
                            ga.sendEvent("見面通知", "他人檔案", "UserId[" + item.no + "]", 1);
                        } catch (Exception e) {
                        }
                    }
                });
                holder.tv_nickname.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            self.OtherProfileClick(Integer.parseInt(item.no));
                        } catch (Exception e) {
                        }
                    }
                });
                holder.iv_clickBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            self.OtherProfileClick(Integer.parseInt(item.no));
                        } catch (Exception e) {
                        }
                    }
                });

                // intereststate is a bit set. When both 1 and 2 are set (value 3), the row takes
                // the mutual branch, and bit 1 alone shows the buttons. parseFriends sets 3 for
                // role "1" and 1 otherwise. YES turns 1 into 3 by OR-ing in 2, and NO turns 1 into
                // 5 by OR-ing in 4.
                if ((item.intereststate & 3) == 3) { //Mutual
                    holder.div_button.setVisibility(View.GONE);
                    holder.div_text.setVisibility(View.GONE);
                    // An appt_type of -1 skips the icon lookups. Otherwise the three fields index
                    // config's arrays, and the appointment text is set.
                    if (item.appt_type > -1) {
                        holder.div_date.setVisibility(View.GONE);

                        holder.iv_icon1.setImageResource(config.type[item.appt_type]);
                        holder.iv_icon2.setImageResource(config.time[item.appt_time]);
                        holder.iv_icon3.setImageResource(config.person[item.appt_pay]);
                        holder.date_msg.setText(item.appt_text);
                    } else {
                        holder.div_date.setVisibility(View.GONE);
                    }
                } else if ((item.intereststate & 1) > 0) { //show button
                    holder.div_button.setVisibility(View.VISIBLE);
                    holder.div_text.setVisibility(View.GONE);
                    // YES sends the controller call, adds bit 2 and sets role to "1". The
                    // following notifyDataSetChanged redraws this row through the state-3 mutual
                    // branch, and that redraw hides div_text again.
                    holder.btn_yes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Clears this fragment's unread counter whenever the user answers a
                            // row.
                            unread = 0;
                            interestController.YES(item.no);
                            item.intereststate = (short) (item.intereststate | 2);
                            holder.div_button.setVisibility(View.GONE);
                            holder.div_text.setVisibility(View.VISIBLE);
                            if ("F".equals(item.gender)) {
                                holder.tv_text.setText("galsarex_error00000315");
                            } else {
                                holder.tv_text.setText("galsarex_error00000313");
                            }
                            ga.sendEvent("見面通知", "Yes", "UserId[" + item.no + "]", 1);
                            item.role = "1";
                            InterestMeAdapter.this.notifyDataSetChanged();
                        }
                    });
                    // NO adds bit 4 and removes the row at the position captured when this view
                    // was bound, so later rows move up by one.
                    holder.btn_no.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            unread = 0;
                            interestController.NO(item.no);
                            item.intereststate = (short) (item.intereststate | 4);
                            holder.div_button.setVisibility(View.GONE);
                            holder.div_text.setVisibility(View.VISIBLE);
                            if ("F".equals(item.gender)) {
                                holder.tv_text.setText("galsarex_error00000314");
                            } else {
                                holder.tv_text.setText("galsarex_error00000312");
                            }
                            ga.sendEvent("見面通知", "No", "UserId[" + item.no + "]", 1);
                            dataArray.remove(position);
                            adapter.notifyDataSetChanged();
                        }
                    });
                } else {
                    holder.div_date.setVisibility(View.GONE);
                    holder.div_button.setVisibility(View.GONE);
                    holder.div_text.setVisibility(View.GONE);
                }
            }
            // Rows with visible 0 replace the three profile listeners with ones that start the
            // ipoint check. The inner check still reads visible at click time, so a row revealed
            // by case 12 no longer starts another check. After it is redrawn, the profile
            // listeners are bound again.
            if (item != null && item.visible == 0) {
                holder.iv_photo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (item.visible == 0) {
                            checkIPoint(position);
                        }
                    }
                });
                holder.tv_nickname.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (item.visible == 0) {
                            checkIPoint(position);
                        }
                    }
                });
                holder.iv_clickBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (item.visible == 0) {
                            checkIPoint(position);
                        }
                    }
                });
            }
            return convertView;
        }
    }

    /**
     * Thread id returned by HttpLoader.start() for a cancellable request, and -1 means there is
     * none. The dialog's cancel listeners pass it to ThreadCenter.stopThread.
     */
    int pid = -1;
    /**
     * Single receiver for every loader reply, keyed by msg.what. Every code except 987 clears
     * m_loadingMore at the top, so image deliveries never release the request guard.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            RareFunction.debug("AiOut", "interest each handler(" + msg.what + ") = " + msg.getData(), 2);
            if (msg.what != 987) {
                m_loadingMore = false;
            }
            switch (msg.what) {
                // Failure codes only dismiss the dialog and reset the guard and pid. Nothing in
                // the list changes.
                case -12:
                case -11: {
                    if (m_progress != null) {
                        m_progress.dismiss();
                    }
                    m_loadingMore = false;
                    pid = -1;
                }
                break;
                // Reply to interestOpen. When s is 1 and pos is valid, the row is rewritten with
                // user_no, pic and nickname from "d" and marked visible. The redraw then loads the
                // new picture and restores the profile clicks. A pos past the end of the list
                // throws and is logged.
                case 12: {
                    try {
                        if (m_progress != null) {
                            m_progress.dismiss();
                        }

                        m_loadingMore = false;
                        pid = -1;
                        int pos = msg.getData().getInt("pos", -1);
                        //if open then refresh the current item
                        JSONObject json = new JSONObject(msg.getData().getString("result"));
                        if (json.getInt("s") == 1) {
                            if (pos > -1) {
                                JSONObject data = json.getJSONObject("d");
                                InterestMeData item = dataArray.get(pos);
                                item.no = data.getString("user_no");
                                item.img = data.getString("pic");
                                item.nickname = data.getString("nickname");
                                item.visible = 1;
                                adapter.notifyDataSetChanged();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Error_log.ipart_ErrProcess(e, msg);
                    }
                }
                break;
                // Image delivery from IpartImageCenter. The ImageBox puts its bitmap into the
                // target view.
                case 987: {
                    ((ImageBox) (msg.obj)).setBitmapToViewAndDestory();
                }
                break;
                // Reply to checkIPoint. The raw result and the row position are handed to
                // CommonFunction.OpenRelationCheck, which handles everything after this point.
                case 31: {
                    try {
                        if (m_progress != null) {
                            m_progress.dismiss();
                        }
                        Bundle paras = new Bundle();
                        paras.putInt("pos", msg.getData().getInt("pos"));
                        CommonFunction.OpenRelationCheck(self, msg.getData().getString("result"), paras, "見面通知");
                    } catch (ParseException e) {
                        Error_log.ipart_ErrProcess(e, msg.getData().getString("result"));
                    } catch (Exception e) {
                        Error_log.ipart_ErrProcess(e, msg.getData().getString("result"));
                    }
                }
                break;
                // When s is 1 and a position is present, the server's "d" text is shown in a
                // confirm dialog whose yes button calls payInterest. Any other s is passed to
                // CommonFunction.ValueAdd.
                case 11: {
                    if (m_progress != null) {
                        m_progress.dismiss();
                    }
                    m_loadingMore = false;
                    try {
                        final int pos = msg.getData().getInt("pos", -1);
                        JSONObject json = new JSONObject(msg.getData().getString("result"));
                        if (json.getInt("s") == 1 && pos > -1) {
                            final DialogBuilder talk = new DialogBuilder(self, 0);
                            talk.setMessage(json.getString("d"))
                                    .setYesClick(getString(R.string.ezdating_string00000148), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            talk.dismiss();
                                            payInterest(pos);
                                        }
                                    }).setNoClick(getString(R.string.ezdating_string00000005), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    talk.dismiss();
                                }
                            }).show();
                        } else {
                            CommonFunction.ValueAdd(self, json.getInt("s"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Error_log.ipart_ErrProcess(e, msg);
                    }
                }
                break;
                // Page reply. It drops the dialog, hides the first-load mask and stops the refresh
                // spinner. It also sets isInitFirst so that later load() calls follow nxtUri
                // instead of requesting the first page again.
                case 77499: {
                    if (m_progress != null) {
                        m_progress.dismiss();
                        m_progress = null;
                    }
                    html.findViewById(R.id.loading_mask).setVisibility(View.GONE);
                    isInitFirst = true;
                    m_loadingMore = false;
                    if (refresh != null) {
                        refresh.setRefreshing(false);
                    }
                    parseFriends(msg);
                    // Keeps loading while fewer than 15 rows are present and a next page exists.
                    // For example, pages of 8 rows lead to a second fetch that ends at 16 rows.
                    // This works because parseFriends has just cleared m_loadingMore.
                    if (dataArray.size() < 15 && nxtUri != null && nxtUri.length() > 0) {
                        RareFunction.debug("interest","nxtUri Load");
                        load();
                    }
                    // Cleared last, so the scroll listener cannot start another page while this
                    // reply is still being handled.
                    Loading = false;
                }
                break;
            }
            RareFunction.debug("interest m_loadingMore:" + m_loadingMore);
        }
    };

    /**
     * Starts the ipoint check for a hidden row, and the reply comes back as message 31. Cancelling
     * the dialog stops the loader by pid and clears m_loadingMore.
     */
    private void checkIPoint(int position) {
        m_loadingMore = true;
        if (m_progress == null) {
            m_progress = new ProgressDialog(self);
        }
        m_progress.setMessage(getResources().getString(R.string.ezdating_string00000259));
        m_progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (pid != -1) {
                    ThreadCenter.stopThread(pid);
                    pid = -1;
                }
                m_loadingMore = false;
            }
        });
        m_progress.show();
        final InterestMeData item = dataArray.get(position);
        // sid is the row's data_id, and pos is appended so that message 31 can pass the row on to
        // OpenRelationCheck.
        pid = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/user/app_pay_ipoint_checkV2.php?", handler, 31)
                .set_paraData("sid", item.data_id)
                .set_paraData("t", "interest")
                .set_appendData("pos", position)
                .setPost().start();
    }

    /**
     * Runs only when no request is pending. If building or starting the request throws, for
     * example because the position is past the end of dataArray, the flag, dialog and pid are
     * rolled back so that later actions are not blocked.
     */
    private void payInterest(int position) {
        if (!m_loadingMore) {
            m_loadingMore = true;
            if (m_progress == null) {
                m_progress = new ProgressDialog(self);
            }
            m_progress.setMessage(getResources().getString(R.string.ezdating_string00000259));
            m_progress.setCancelable(true);
            m_progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (pid != -1) {
                        ThreadCenter.stopThread(pid);
                        pid = -1;
                    }
                    m_loadingMore = false;
                }
            });
            m_progress.show();
            try {
                InterestMeData item = dataArray.get(position);

                pid = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/gt/interest/index.php?", handler, 12, -12)
                        .set_paraData("type", "interestOpen").set_paraData("target_no", item.data_id)
                        .set_appendData("pos", position)
                        .setPost()
                        .start();
            } catch (Exception e) {
                if (m_progress != null) {
                    m_progress.dismiss();
                }
                m_loadingMore = false;
                pid = -1;
            }
        }
    }

    /**
     * Sends at most one request, and its reply arrives as 77499. It asks for the first page of the
     * current filter when nothing is loaded yet, and otherwise follows the stored nxtUri.
     */
    void load() {
        RareFunction.debug("interest m_loadingMore:" + m_loadingMore);
        // m_loadingMore keeps a second request from starting while one is pending. Every handler
        // message except image messages clears it, and so does parseFriends.
        if (!m_loadingMore) {
            m_loadingMore = true;
            // All three conditions together mean a fresh start: nxtUri is null, the list is empty,
            // and no first reply has arrived since the last reset. The request asks for page 0
            // with size 20.
            if (nxtUri == null && dataArray.size() <= 0 && !isInitFirst) {
                initAdapter();
                switch (datatype) {
                    // default shares the case 0 body, so any datatype other than 1 or 2 loads the
                    // mixture list.
                    default:
                    case 0: {
                        new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/gt/interest/index.php?", handler, 77499)
                                .set_paraData("type", "mixture").set_paraData("page", 0).set_paraData("size", 20)
                                .setGet()
                                .start();
                    }
                    break;
                    case 1: {
                        new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/gt/interest/index.php?", handler, 77499)
                                .set_paraData("type", "interestMe").set_paraData("page", 0).set_paraData("size", 20)
                                .setGet()
                                .start();
                    }
                    break;
                    case 2: {
                        new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/gt/interest/index.php?", handler, 77499)
                                .set_paraData("type", "interestMutual").set_paraData("page", 0).set_paraData("size", 20)
                                .setGet()
                                .start();
                    }
                    break;
                }
            } else if (nxtUri != null) {
                RareFunction.debug("interest nxtUri:" + nxtUri);
                // nxtUri is used as a complete URL, exactly as the server sent it.
                new HttpLoader(nxtUri, handler, 77499).setGet().start();
            }
        }
    }

    /**
     * First visible index seen at the last scroll callback, used to work out scroll direction.
     */
    int prevPos = 0;

    /**
     * Parses the reply with Gson into IPartApiResult. It stores nxtUri, turning null into "" to
     * mean the last page. Each item's role is then forced from datatype: 1 gives "0", 2 gives "1",
     * and 0 keeps the server's value. intereststate is 3 for role "1" and 1 otherwise, and each
     * item is appended.
     */
    private void parseFriends(Message msg) {
        try {
            IPartApiResult<InterestMeData> ipart = new Gson().fromJson(msg.getData().getString("result"), new TypeToken<IPartApiResult<InterestMeData>>() {
            }.getType());
            if (ipart.isSuccess()) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                if (ipart.nxtUri == null) {
                    nxtUri = "";
                } else {
                    nxtUri = ipart.nxtUri;
                }
                if (ipart.getData() != null) {
                    StringBuffer sb = new StringBuffer();
                    // getData() is cast to LinkedList. Any other list type throws, and the catch
                    // below logs it.
                    for (final InterestMeData item : (LinkedList<InterestMeData>) ipart.getData()) {
                        switch (datatype) {
                            case 0:
                                break;
                            case 1: {
                                item.role = "0";
                            }
                            break;
                            case 2: {
                                item.role = "1";
                            }
                            break;
                        }
                        item.intereststate = "1".equals(item.role) ? (short) 3 : (short) 1;
                        dataArray.add(item);
                    }
                    adapter.notifyDataSetChanged();
                }
            } else {
                // A reply that is not a success shows the server's sysType and sysDesc and adds no
                // rows.
                Error_log.ipart_ErrMsg(self, ipart.sysType, ipart.sysDesc);
            }
        } catch (ParseException e) {
            Error_log.ipart_ErrProcess(e, msg.getData().getString("result"));
        } catch (Exception e) {
            Error_log.ipart_ErrProcess(e, msg.getData().getString("result"));
        }
        // The empty view follows the whole list. An error on a later page therefore keeps the rows
        // that are already shown.
        if (dataArray.size() == 0) {
            html.findViewById(R.id.nodata).setVisibility(View.VISIBLE);
        } else {
            html.findViewById(R.id.nodata).setVisibility(View.GONE);
        }
        // Cleared even after a parse error, so paging is never left blocked by a bad reply.
        m_loadingMore = false;
    }

    /**
     * Set back to 0 whenever the user taps yes or no on a row.
     */
    int unread = 0;
    iPartDB db;

    /**
     * Null or whitespace-only input is skipped. The iPartDB is built on the first call that has
     * real content and reused afterwards.
     */
    void SaveCache(String data) {
        if (data != null && data.trim().length() > 0) {
            if (db == null) {
                db = new iPartDB(self);
            }
            db.UpdateInterestCache(data);
        }
    }

    /**
     * Registered with UnreadCenter in onCreateView, and every unread change redraws the badge
     * through initINTBadage.
     */
    UnreadCenter.OnBadageInterface onBadageInterface = new UnreadCenter.OnBadageInterface() {
        @Override
        public void onBadageChangeListener(final UnreadItem unreadItem) {
            initINTBadage(unreadItem);
        }
    };
}
