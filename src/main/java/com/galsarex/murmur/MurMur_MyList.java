/*
 * Shows one member's picture posts as a paged, scrolling list, and gives the signed-in user's own
 * feed extra controls for posting, privacy settings and deletion. onCreateView inflates one of two
 * layouts depending on whether tno equals the signed-in user's number. load() then posts a page
 * request whose reply reaches the shared handler, where parseMurMur appends rows to arrayList for
 * the inner BaseAdapter, shown through an animation wrapper. Once a page has parsed, index 0 of
 * arrayList is a photos-only summary item and later indices are posts, and getView picks a row
 * layout on that split. For the own feed, onResume schedules MyMurMur_Refresher on a static Timer
 * every five seconds and onPause cancels it; refresh replies arrive as message 51 and are inserted
 * below the summary. Image loads report back to the same handler, which fills mMemoryCache so
 * later getView calls can reuse the bitmaps.
 */
package com.galsarex.murmur;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baoyz.widget.PullRefreshLayout;
import com.galsarex.config.AppConfig;
import com.galsarex.config.UserConfig;
import com.galsarex.function.CacheBuilder;
import com.galsarex.function.CommonFunction;
import com.galsarex.function.DialogBuilder;
import com.galsarex.function.RareFunction;
import com.galsarex.function.StringParser;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.moudle.ImageBox;
import com.galsarex.moudle.IpartImageCenter;
import com.galsarex.obj_gson.IPartApiMurMurResult;
import com.galsarex.part.IpartFragment;
import com.galsarex.part.UnreadCenter;
import com.galsarex.record.Error_log;
import com.ed.mvc.activity.MurDialogActivity;
import com.ed.mvc.model.UnreadItem;
import com.ed.mvc.tool.MyStyleDrawable;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;

import galsarex.com.eddate.R;

import java.util.ArrayList;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class MurMur_MyList extends IpartFragment {
    /**
     * Backing list for the adapter. After a successful parse, index 0 holds the summary item and
     * posts start at index 1, so adapter positions equal arrayList indices. The delete reply and
     * the privacy result both index arrayList with a stored adapter position and depend on this.
     */
    public ArrayList<MurMur_ListRes> arrayList = new ArrayList<MurMur_ListRes>();// 加載出的資料
    public SwingBottomInAnimationAdapter baseAdapter;
    /**
     * Counts error replies and parse failures. The value before the increment is compared with 3,
     * so the first four failures (values 0 to 3) leave isEnd alone and the fifth (4 > 3) sets it.
     */
    byte load_count = 0;
    /**
     * True while a page request is in flight. load() refuses to start another one, and the handler
     * clears the flag on message 1 or -1 before parsing.
     */
    boolean Loading = false;
    ListView ls;
    TextView tv;
    boolean isEnd = false;
    float Ratio = 1f;
    /**
     * Number of the member whose posts are listed. Equality with UserConfig UNO selects the
     * own-feed layout, the poster-only controls and the auto-refresh timer.
     */
    int tno = 1;
    /**
     * With the own-feed layout, true hides the menu bar and makes the home button close the
     * fragment instead of opening the left menu.
     */
    public boolean showSingle = false;
    /**
     * Static, so the next onResume or onPause of any instance cancels a timer left by any other
     * instance before a new one is scheduled.
     */
    static Timer callToServer60;
    /**
     * Reset to null by reload().
     */
    static String nxtUrl;
    private PullRefreshLayout refresh;
    /**
     * Uses the default constructor, so tno is the signed-in user's number and the own-feed layout
     * is built.
     */
    public static IpartFragment newInstance() {
        return new MurMur_MyList();
    }

    /**
     * Assigns tno and showSingle after construction, which overrides the default tno the
     * constructor set.
     */
    public static IpartFragment newInstance(int tno, boolean showSingle) {
        MurMur_MyList list = new MurMur_MyList();
        list.tno = tno;
        list.showSingle = showSingle;
        return list;
    }

    /**
     * Points at this fragment once onCreateView runs; row click handlers pass it to the host's
     * single-post screen.
     */
    MurMur_MyList list;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public MurMur_MyList() {
        // Default member is the signed-in user; newInstance(int, boolean) replaces it afterwards.
        tno = UserConfig.getInstance().UNO;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Ratio = RareFunction.getPixelRatio(self);
        list = this;
        // Image cache shared by getView and the handler's image case; onDestroyView empties it.
        mMemoryCache = CacheBuilder.getImgCacheSpaceStrkey();

        // Own-feed branch: tab bar, notice entry, post button and the optional single-feed mode.
        if (tno == UserConfig.getInstance().UNO) {
            html = inflater.inflate(R.layout.murmur_my, null);
            // Both overlays stay visible until parseMurMur decides from the list size which one to
            // hide.
            html.findViewById(R.id.nodata).setVisibility(View.VISIBLE);
            html.findViewById(R.id.loading_mask).setVisibility(View.VISIBLE);

            html.findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    self.OpenLeftMenu();

                }
            });

            // The two tabs hand control to the host activity, which shows the other feeds; both
            // send the same analytics label.
            html.findViewById(R.id.div_menu1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    self.MurMur_NearbyClick();

                    ga.sendEvent("自拍", "點擊tab", "熱門自拍", 1);

                }
            });
            html.findViewById(R.id.div_menu2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    self.MurMur_FavClick();
                    ga.sendEvent("自拍", "點擊tab", "熱門自拍", 1);
                }
            });
            html.findViewById(R.id.div_menu3).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            // Title and gdata open the same notice screen. Each hides the title badge first, and
            // updateViewCount shows it again when unread counts change.
            html.findViewById(R.id.tv_window_title).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    html.findViewById(R.id.title_num).setVisibility(View.GONE);
                    Intent view = new Intent(self, MurMur_notice.class);
                    self.startActivityForResult(view, 117);
                    self.overridePendingTransition(R.anim.slid_up, R.anim.not_move);
                }
            });
            html.findViewById(R.id.gdata).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    html.findViewById(R.id.title_num).setVisibility(View.GONE);
                    Intent view = new Intent(self, MurMur_notice.class);
                    self.startActivityForResult(view, 117);
                    self.overridePendingTransition(R.anim.slid_up, R.anim.not_move);
                }
            });
            html.findViewById(R.id.iv_moremenu).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Users who are not VIP and not female first get a server check whose reply
                    // arrives as message 12. Everyone else opens the post screen directly.
                    if (UserConfig.getInstance().vip != 1 && !UserConfig.getInstance().isFemale()) {
                        checkRelation();
                    } else {
                        Intent view = new Intent(self, PostMurMur.class);
                        self.startActivityForResult(view, 117);
                    }
                }
            });

            // Single-feed mode replaces the home button's icon and listener, so the left-menu
            // listener set above no longer fires.
            if (showSingle) {
                self.CloseTag();
                html.findViewById(R.id.ll_menu).setVisibility(View.GONE);
                ImageView iv = (ImageView) html.findViewById(R.id.btn_home);
                iv.setImageResource(R.drawable.title_icon_3);
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        self.ClosedisplayALLFragment();
                    }
                });

            } else {
                self.OpenTag();
            }

        } else {
            // Another member's feed: a separate layout with the post button hidden and the tag bar
            // closed.
            html = inflater.inflate(R.layout.murmur_other, null);
            html.findViewById(R.id.loading_mask).setVisibility(View.VISIBLE);
            html.findViewById(R.id.iv_moremenu).setVisibility(View.GONE);
            html.findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // tno is read again at click time and compared with the current UserConfig
                    // UNO, not with the value seen at creation.
                    if (tno == UserConfig.getInstance().UNO) {
                        self.ClosedisplayFragment();
                    } else {
                        self.ClosedisplayALLFragment();
                    }
                }
            });
            self.CloseTag();
        }
        ls = (ListView) html.findViewById(R.id.listView);
        ls.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // prevPos keeps the last first-visible row. Moving down closes the host's tag bar
                // and moving up reopens it, and equal positions change nothing.
                if (firstVisibleItem > prevPos) {
                    self.CloseTag();
                    prevPos = firstVisibleItem;
                } else if (firstVisibleItem < prevPos) {
                    self.OpenTag();
                    prevPos = firstVisibleItem;
                }
                // Requests the next page near the bottom. For example, 21 rows with rows 15 to 19
                // visible gives 15 + 5 = 20 >= 20, so load() is called; Loading and page >= 0
                // inside load() block duplicate or finished requests.
                if ((firstVisibleItem + visibleItemCount) >= (totalItemCount - 1)) {
                    if (!Loading) {
                        load();
                    }
                }
            }
        });
        ls.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        // The adapter has to be bound here, because onResume may call reload(), which notifies it.
        initAdapter();
        if (tno == UserConfig.getInstance().UNO) {
            final SharedPreferences sharedPreferences = self.getSharedPreferences("ipart", 0);
            // For female users on their own feed, the dialog opens on the first visit and then at
            // most once per 86,400,000 ms (24 × 60 × 60 × 1000). The stored timestamp is renewed
            // each time it opens.
            if (UserConfig.getInstance().isFemale()) {
                if (sharedPreferences.contains("MurDialogMark")) {
                    // The Long.MAX_VALUE default is not reached, because contains() was checked on
                    // the line above.
                    long time = sharedPreferences.getLong("MurDialogMark", Long.MAX_VALUE);
                    if (System.currentTimeMillis() - time > 24 * 60 * 60 * 1000l) {
                        Intent intent = new Intent(self, MurDialogActivity.class);
                        self.startActivityForResult(intent, 117);
                        sharedPreferences.edit().putLong("MurDialogMark", System.currentTimeMillis()).commit();
                    }
                } else {
                    Intent intent = new Intent(self, MurDialogActivity.class);
                    self.startActivityForResult(intent, 117);
                    sharedPreferences.edit().putLong("MurDialogMark", System.currentTimeMillis()).commit();
                }
            }

        }
        initRefresh();
        return html;
    }

    /**
     * Wires pull-to-refresh with the custom drawable and arrow color.
     */
    void initRefresh() {
        refresh = (PullRefreshLayout) html.findViewById(R.id.refresh);
        MyStyleDrawable drawable = new MyStyleDrawable(self, refresh);
        refresh.setRefreshDrawable(drawable);
        refresh.setColorSchemeColors(getResources().getColor(R.color.refresh_drawable_arraw));
        refresh.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // reload() clears the list and requests page 0, and initAdapter() binds a fresh
                // adapter. The spinner stops when the handler receives message 1 or -1.
                refresh.setRefreshing(true);
                reload();
                initAdapter();
            }
        });
    }

    /**
     * The reply arrives as message 12, which decides whether the relation-check dialog opens.
     */
    void checkRelation() {
        new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/user/app_pay_ipoint_checkV2.php?", handler, 12)
                .set_paraData("t", "vipother").setPost().start();

    }

    private LruCache<String, Bitmap> mMemoryCache;

    /**
     * Called by UnreadCenter whenever an unread item changes, so the badges follow without a
     * reload.
     */
    UnreadCenter.OnBadageInterface onBadageInterface = new UnreadCenter.OnBadageInterface() {
        @Override
        public void onBadageChangeListener(UnreadItem item) {
            updateViewCount();

        }
    };

    @Override
    public void onResume() {

        super.onResume();
        ga.setNowScreenName("我的自拍");
        RareFunction.debug("AiOut", "murmy onResume", 2);
        if (tno == UserConfig.getInstance().UNO) {
            final SharedPreferences sharedPreferences = self.getSharedPreferences("ipart", 0);
            // The flag defaults to true until coach_btn is tapped, which stores false.
            if (sharedPreferences.getBoolean("isMurMurCocahSee", true)) {
                html.findViewById(R.id.coach_mask).setVisibility(View.GONE);
                html.findViewById(R.id.coach_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sharedPreferences.edit().putBoolean("isMurMurCocahSee", false).commit();
                        html.findViewById(R.id.coach_mask).setVisibility(View.GONE);
                    }
                });
            } else {
                html.findViewById(R.id.coach_mask).setVisibility(View.GONE);
            }
        }
        // An empty list, such as on first resume, starts from page 0. A non-empty list is kept and
        // redrawn.
        if (arrayList.size() == 0) {
            reload();
        }
        RareFunction.debug("AiOut", "murmy arrayList.size() = " + arrayList.size() + " html = " + html, 2);
        // html can be null here when the view has not been created yet.
        if (arrayList.size() > 0 && html != null) {
            html.findViewById(R.id.nodata).setVisibility(View.GONE);
            html.findViewById(R.id.loading_mask).setVisibility(View.GONE);
            if (baseAdapter != null) {
                RareFunction.debug("AiOut", "mur notifyDataSetChanged", 2);
                baseAdapter.notifyDataSetChanged();
            }

        }
        self.OpenTag();
        // Forwards to IpartFragment's result handling only while the fragment is attached.
        if (isAdded()) {
            super.onActivityResult(774, 0, null);
        }
        // Drops any timer from an earlier resume, even on another member's feed, before deciding
        // whether to start a new one.
        if (callToServer60 != null) {
            callToServer60.cancel();
            callToServer60 = null;
        }
        // Own feed only: the refresher first runs after 5000 ms and then every 5000 ms, and its
        // replies reach the handler as message 51. If scheduling throws, the timer is discarded.
        if (tno == UserConfig.getInstance().UNO) {
            callToServer60 = new Timer();
            try {
                callToServer60
                        .schedule(new MyMurMur_Refresher(this, handler, UserConfig.getInstance().UNO), 5000, 5000);
            } catch (Exception e) {
                try {
                    callToServer60.cancel();
                    callToServer60 = null;
                } catch (Exception e2) {
                }
            }
        }

        super.onResume();
        self.OpenTag();
        // Registers the badge listener, then updates the badges at once with the current counts.
        UnreadCenter.getInstance(self).setSubListener(onBadageInterface);
        updateViewCount();
    }

    /**
     * update badage count
     */
    void updateViewCount() {
        if (html == null) {
            return;
        }

        // The title badge adds likes, messages and replies; the sub badge uses WAL_NEW alone. A
        // zero sum, or a missing view, hides the badge.
        UnreadItem item = com.galsarex.part.UnreadCenter.getInstance(self).getUnreadItem();

        TextView tv_count = (TextView) html.findViewById(R.id.title_num);
        if (((item.WAL_LIK + item.WAL_MSG + item.WAL_RPY) > 0) && (tv_count != null)) {
            tv_count.setText("N");
            tv_count.setVisibility(View.VISIBLE);
        } else if (tv_count != null) {
            tv_count.setVisibility(View.GONE);
        }

        // notice
        TextView tv_sub_unread = (TextView) html.findViewById(R.id.tv_sub_unread);
        if (item.WAL_NEW > 0 && (tv_sub_unread != null)) {
            tv_sub_unread.setVisibility(View.VISIBLE);
            tv_sub_unread.setText("N");
        } else if (tv_sub_unread != null) {
            tv_sub_unread.setVisibility(View.GONE);
        }

    }

    @Override
    public void onPause() {
        if (callToServer60 != null) {
            callToServer60.cancel();
            callToServer60 = null;
        }
        super.onPause();
    }

    int prevPos = 0;
    int click_pos = 0;

    /**
     * Resets paging to page 0 and clears the list. The adapter is notified before the request
     * starts, so rows disappear at once instead of when the reply arrives.
     */
    void reload() {
        nxtUrl = null;
        page = 0;
        // Clearing, notifying and starting the request run under the list's lock, together with
        // any other code that also synchronizes on arrayList.
        synchronized (arrayList) {
            arrayList.clear();
            if (baseAdapter != null) {
                RareFunction.debug("AiOut", "mur notifyDataSetChanged", 2);
                baseAdapter.notifyDataSetChanged();
            }
            load();
        }
    }

    /**
     * Wraps a new BaseAdapter in the swing-in animation adapter. setAbsListView is called before
     * setAdapter so the wrapper can find its list.
     */
    void initAdapter() {
        baseAdapter = new SwingBottomInAnimationAdapter(new BaseAdapter());
        baseAdapter.setAbsListView(ls);
        ls.setAdapter(baseAdapter);
        ls.setCacheColorHint(getResources().getColor(R.color.bg_f7));
    }

    /**
     * Parses one page reply from message 1. s == 0 marks the end, s == 1 merges rows, and other
     * values count as errors. The overlays are then set from the final list size, including after
     * an exception.
     */
    public void parseMurMur(Message msg) {
        // 收到新的一頁json
        try {
            // Passes through this class's onActivityResult, which only reacts to request 9996, so
            // this call reaches IpartFragment.
            this.onActivityResult(774, 774, null);
            Gson gson = new Gson();
            IPartApiMurMurResult<MurMur_ListRes> result = gson.fromJson(msg.getData().getString("result"),
                    new TypeToken<IPartApiMurMurResult<MurMur_ListRes>>() {
                    }.getType());

            switch (result.s) {
            case 0:
                html.findViewById(R.id.loading_mask).setVisibility(View.GONE);
                isEnd = true;
                break;
            case 1:
                html.findViewById(R.id.loading_mask).setVisibility(View.GONE);
                // Page 0 replaces the list, so a reload drops rows still left from a previous
                // load.
                if (page == 0) {
                    arrayList.clear();
                }
                // The summary row is built once per empty list from newest_image and image_cnt,
                // which is why posts start at index 1.
                if (arrayList.size() == 0) {
                    MurMur_ListRes m = new MurMur_ListRes();
                    m.onlypic = result.newest_image;
                    m.image_cnt = result.image_cnt;
                    arrayList.add(m);
                }
                html.findViewById(R.id.loading_mask).setVisibility(View.GONE);
                if (result.getData() != null) {
                    html.findViewById(R.id.nodata).setVisibility(View.GONE);
                    for (MurMur_ListRes temp : result.getData()) {
                        RareFunction.debug(temp.timestamp, 3);
                        // open and good_status arrive as numeric strings. Only "1" becomes true,
                        // and non-numeric text throws into the catch below.
                        temp.isOpenMsg = Integer.parseInt(temp.open) == 1;
                        temp.good_state = Integer.parseInt(temp.good_status) == 1;
                        arrayList.add(temp);
                    }
                    // t holds the timestamp of the first post row, index 1, not of the summary
                    // row.
                    if (arrayList.size() > 1) {
                        t = arrayList.get(1).timestamp;
                    }
                    // Moves to the next page only when data was present. A reply without data sets
                    // page to -1, which makes load() return false from then on.
                    page++;
                    baseAdapter.notifyDataSetChanged();
                } else {
                    page = -1;

                    break;
                }

                break;
            default:
                // Post-increment: load_count goes up on every error reply, and isEnd is set from
                // the fifth one.
                if (load_count++ > 3) {
                    isEnd = true;
                }
                Error_log.ipart_ErrMsg(self, result.sysType, result.sysDesc);
                break;
            }

            // Reached only without an exception; the handler already cleared Loading before
            // calling this method.
            Loading = false;
        } catch (Exception e) {
            e.printStackTrace();
            if (load_count++ > 3) {
                isEnd = true;
            }
            Error_log.ipart_ErrProcess(e, msg);
        }
        html.findViewById(R.id.loading_mask).setVisibility(View.GONE);
        if (arrayList.size() == 0) {
            html.findViewById(R.id.nodata).setVisibility(View.VISIBLE);
        } else {
            html.findViewById(R.id.nodata).setVisibility(View.GONE);
        }
    }

    /**
     * Handles the periodic refresh reply (message 51). Only s == 1 with data changes the list;
     * other statuses are ignored.
     */
    void parseNewMurMur(String r) {
        try {
            Gson gson = new Gson();
            IPartApiMurMurResult<MurMur_ListRes> result = gson.fromJson(r,
                    new TypeToken<IPartApiMurMurResult<MurMur_ListRes>>() {
                    }.getType());
            switch (result.s) {

            case 1:

                if (result.getData() != null) {
                    html.findViewById(R.id.nodata).setVisibility(View.GONE);
                    for (MurMur_ListRes temp : result.getData()) {

                        temp.isOpenMsg = Integer.parseInt(temp.open) == 1;

                        temp.good_state = Integer.parseInt(temp.good_status) == 1;
                        // Each new post is inserted at index 1, just below the summary, so the
                        // reply's order is reversed. For example, a reply of [A, B] gives summary,
                        // B, A, then the older rows.
                        arrayList.add(1, temp);
                    }
                    if (arrayList.size() > 1) {
                        t = arrayList.get(1).timestamp;
                    }
                    baseAdapter.notifyDataSetChanged();
                } else {
                    // A refresh reply without data also sets page to -1, which stops further page
                    // loads.
                    page = -1;
                }

                break;
            }

        } catch (Exception e) {
            Error_log.ipart_ErrProcess(e, r);
        }
    }

    /**
     * Next page number to request. -1 means there are no more pages, and reload() resets it to 0.
     */
    int page = 0;

    /**
     * Starts one page request and returns true, or returns false while a request is running or
     * after paging ended.
     */
    public boolean load() {

        if ((!Loading) && (page >= 0)) {
            Loading = true;
            // Uses message codes 1 and -1, which are the cases the handler handles for this
            // request.
            HttpLoader temp = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/moodpost/get_msg_all.php?", handler, 1,
                    -1);
            temp.set_paraData("uno", tno);

            // nt is sent only when non-null.
            if (nt != null) {
                temp.set_paraData("nt", nt);
            }
            // Asks for 20 posts per page, starting at the current page number.
            temp.set_paraData("page", page).set_paraData("page_data", 20);
            temp.set_paraData("lat", AppConfig.lat).set_paraData("lng", AppConfig.lng);
            // Reports the full screen width from the system display metrics, not from this view's
            // size.
            int width = Resources.getSystem().getDisplayMetrics().widthPixels;
            temp.set_paraData("mobile_width", width);
            temp.set_appendData("searchType", 2);
            temp.setPost().start();

            return true;
        } else {
            return false;
        }

    }

    @Override
    public void onDestroyView() {

        // Empties the image cache when the view goes away, so later image messages refill it.
        if (mMemoryCache != null) {
            mMemoryCache.evictAll();
        }
        super.onDestroyView();
    }

    /**
     * Receives every HTTP reply and image-load result this screen starts, keyed by msg.what.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            RareFunction.debug("AiOut", "mymur handler(" + msg.what + ") = " + msg.getData(), 2);
            switch (msg.what) {
            // Request failure: unlocks paging and stops the pull-to-refresh spinner without
            // touching the list.
            case -1:
                Loading = false;
                if (refresh != null) {
                    refresh.setRefreshing(false);
                }
                break;
            case 1:
                // Loading is cleared before parsing, so a parse exception does not leave paging
                // locked. Continue() then lets the image center go on loading.
                Loading = false;
                if (refresh != null) {
                    refresh.setRefreshing(false);
                }
                parseMurMur(msg);
                IpartImageCenter.Continue();
                break;
            case 12: // 是否允許新增VIP自拍
                try {
                    JSONObject j = new JSONObject(msg.getData().getString("result"));
                    // Any status other than -1 opens the relation-check dialog with the raw reply.
                    // The pos value is copied into a Bundle whether or not it was set.
                    if (Integer.parseInt(j.getString("s")) != -1) {
                        Bundle b = new Bundle();
                        b.putInt("pos", msg.getData().getInt("pos"));
                        CommonFunction.OpenRelationCheck(self, msg.getData().getString("result"), b, "個性簽名");
                    }
                } catch (Exception e) {
                    Error_log.ipart_ErrProcess(e, msg.getData().getString("result"));
                }
                break;
            case 31:// 刪除自拍
                try {
                    JSONObject j = new JSONObject(msg.getData().getString("result"));
                    // On s == 1 the row at the adapter position sent with the delete request is
                    // removed. pos counts the summary row, so it is a direct arrayList index.
                    if (j.getInt("s") == 1) {
                        int pos = msg.getData().getInt("pos");
                        arrayList.remove(pos);
                        baseAdapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 51:// 自動更新自拍
                parseNewMurMur(msg.getData().getString("result"));
                break;
            // The privacy-setting reply needs no action; the row was already updated when the
            // result came back.
            case 451:// 設定
                break;
            case 987:
            {
                // 9 is the value passed to LoadBmp for the horizontal photo strip. Those images
                // are set on the view from the cache, and other images go through
                // setBitmapToViewAndDestory. In both paths the bitmap is cached under its uri
                // first.
                if (((ImageBox) msg.obj).index_key == 9) {
                    if ((((ImageBox) msg.obj).uri != null) && (((ImageBox) msg.obj).bmp != null)) {
                        mMemoryCache.put(((ImageBox) msg.obj).uri, ((ImageBox) msg.obj).bmp);
                        ((ImageBox) msg.obj).iv.setImageBitmap(mMemoryCache.get(((ImageBox) msg.obj).uri));
                    }
                } else {
                    if ((((ImageBox) msg.obj).uri != null) && (((ImageBox) msg.obj).bmp != null)) {
                        mMemoryCache.put(((ImageBox) msg.obj).uri, ((ImageBox) msg.obj).bmp);
                        ((ImageBox) msg.obj).setBitmapToViewAndDestory();
                    }
                }

            }
                break;
            }
        }
    };

    /**
     * Static, so a value set anywhere would be sent by every instance's load() until changed.
     */
    static String nt;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        RareFunction.debug("AiOut", "murmy onActivityResult requestCode = " + requestCode, 2);
        // Handles the result of the privacy screen opened from a row's limit_menu. The extras
        // carry the row index, and resultCode packs the setting into bits.
        if (requestCode == 9996 && data!=null) {// 單一自拍加鎖
            if (data != null && data.getExtras() != null && data.getExtras().containsKey("index")) {
                // Bit 8 is the open flag, and the low three bits select one of three "to" values:
                // 1 gives "8", 2 gives "2", and 4 gives "1". For example, resultCode 10 gives 10 &
                // 8 = 8, so open, and 10 & 7 = 2, so to = "2". Any other low-bit value leaves to
                // unchanged.
                arrayList.get(data.getExtras().getInt("index")).isOpenMsg = (resultCode & 8) > 0;
                switch (resultCode & 7) {
                case 0x01:
                    arrayList.get(data.getExtras().getInt("index")).to = "8";
                    break;
                case 0x02:
                    arrayList.get(data.getExtras().getInt("index")).to = "2";
                    break;
                case 0x04:
                    arrayList.get(data.getExtras().getInt("index")).to = "1";
                    break;

                default:
                    break;
                }

            }

            RareFunction.debug("AiOut", "murmy onActivityResult requestCode = " + requestCode, 2);
            // Only an attached fragment redraws; the server update below is sent either way.
            if (baseAdapter != null&&isAdded()) {
                baseAdapter.notifyDataSetChanged();
            }
            RareFunction.debug(
                    "AiOut",
                    "murmy onActivityResult t = " + arrayList.get(data.getExtras().getInt("index")).timestamp
                            + " type = " + arrayList.get(data.getExtras().getInt("index")).to + " open = "
                            + (arrayList.get(data.getExtras().getInt("index")).isOpenMsg ? 1 : 0), 2);
            // Sends the row's timestamp, new "to" value and open flag. The reply comes back as
            // message 451, which the handler ignores.
            HttpLoader temp = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/moodpost/set_msg.php?vn=100", handler, 451,
                    -451);
            temp.set_paraData("t", arrayList.get(data.getExtras().getInt("index")).timestamp);
            temp.set_paraData("type", arrayList.get(data.getExtras().getInt("index")).to);
            temp.set_paraData("open", arrayList.get(data.getExtras().getInt("index")).isOpenMsg ? 1 : 0);
            temp.setPost().start();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Timestamp of the post at index 1, refreshed by both parse methods after they add rows.
     */
    public String t = null;

    /**
     * Renders arrayList. Position 0 uses the summary layout and higher positions use the post
     * layout. Without separate view types, recycled views are checked against the layout id in
     * their Holder.
     */
    class BaseAdapter extends android.widget.BaseAdapter {

        @Override
        public int getCount() {
            return arrayList.size();
        }

        @Override
        public Object getItem(int position) {
            return arrayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View v, ViewGroup parent) {
            View opt;
            if (v == null) {

                // A new view is built to match its position: the post layout for positions above 0
                // and the summary layout for 0.
                if (position > 0) {

                    opt = makeItemView();
                } else {

                    opt = build_onlypic_layout();
                }
            } else {
                opt = v;
            }
            Holder h = (Holder) opt.getTag();
            if (position > 0) {
                // A recycled view may come from the other layout. If the Holder's id does not
                // match, a fresh post view is built instead of reusing it.
                if (h.layout_id != R.layout.murmur_listitem) {
                    opt = makeItemView();
                    h = (Holder) opt.getTag();
                }
                final MurMur_ListRes r = arrayList.get(position);

                if (r != null) {
                    // The VIP badge is shown for VIP authors other than the signed-in user.
                    if (r.vip == 1 && !r.no.equals("" + UserConfig.getInstance().UNO)) {
                        h.iv_vip.setVisibility(View.VISIBLE);
                    } else {
                        h.iv_vip.setVisibility(View.GONE);
                    }
                    // A cached avatar is set at once. On a miss, LoadBmp sends the result to the
                    // handler, which caches it and fills the view.
                    Bitmap referenceBitmap = mMemoryCache.get(r.img);

                    if (referenceBitmap == null) {
                        IpartImageCenter.LoadBmp(handler, h.iv_photo, r.img, "MurMurMyList");
                        IpartImageCenter.Continue();
                    } else {
                        h.iv_photo.setImageBitmap(referenceBitmap);
                    }

                    if (r.isOpenMsg) {
                        h.div_open.setVisibility(View.GONE);
                    } else {
                        h.div_open.setVisibility(View.VISIBLE);
                    }
                    h.tv_nickname.setText(r.nickname);

                    // Compares the author number string with the signed-in user's number and
                    // controls the privacy menu, the delete button, the info text and the profile
                    // links.
                    boolean my_mur = r.no.equals(String.valueOf(UserConfig.getInstance().UNO));

                    // Only other members' avatars and names get profile links. A recycled own-post
                    // view keeps whatever listeners it had before.
                    if (!my_mur) {
                        h.iv_photo.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                try {
                                    self.OtherProfileClick(Integer.parseInt(r.no));
                                } catch (Exception e) {
                                }
                            }
                        });
                        h.tv_nickname.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                try {
                                    self.OtherProfileClick(Integer.parseInt(r.no));
                                } catch (Exception e) {
                                }
                            }
                        });
                    }

                    // Picks the info text and lock drawable from "to", with cases 2 and 8 and
                    // everything else under default. A non-numeric "to" throws out of getView.
                    switch (Integer.parseInt(r.to)) {
                    default:
                        if (my_mur) {

                            h.tv_info.setText(R.string.ezdating_string00000185);
                            h.and_1.setVisibility(View.VISIBLE);
                            h.limit.setVisibility(View.GONE);
                            if (r.isOpenMsg) {
                                h.limit.setImageResource(R.drawable.mur_limit_3);
                            } else {
                                h.limit.setImageResource(R.drawable.mur_limit_3_off);
                            }
                        } else {
                            h.limit.setVisibility(View.GONE);
                            h.and_1.setVisibility(View.GONE);
                            try {
                                // For other members, title2 like "a,b" is shown as " | a | b | ".
                                // With fewer than two parts the index access throws and the raw
                                // title2 is shown instead.
                                String[] as = r.title2.split(",");
                                h.tv_info.setText(String.format(" | %1$s | %2$s | ", as[0], as[1]));
                            } catch (Exception e) {
                                h.tv_info.setText(r.title2);
                            }
                        }

                        break;
                    case 2:
                        if (my_mur) {

                            h.tv_info.setText(R.string.ezdating_string00000113);
                            h.limit.setVisibility(View.GONE);
                            h.and_1.setVisibility(View.VISIBLE);
                            if (r.isOpenMsg) {
                                h.limit.setImageResource(R.drawable.mur_limit_2);
                            } else {
                                h.limit.setImageResource(R.drawable.mur_limit_2_off);
                            }
                        } else {
                            h.limit.setVisibility(View.GONE);
                            h.and_1.setVisibility(View.GONE);
                            try {
                                String[] as = r.title2.split(",");
                                h.tv_info.setText(String.format(" | %1$s | %2$s | ", as[0], as[1]));
                            } catch (Exception e) {
                                h.tv_info.setText(r.title2);
                            }
                        }

                        break;
                    case 8:
                        if (my_mur) {
                            h.tv_info.setText(R.string.ezdating_string00000184);
                            h.limit.setVisibility(View.GONE);
                            h.and_1.setVisibility(View.VISIBLE);
                            if (r.isOpenMsg) {
                                h.limit.setImageResource(R.drawable.mur_limit_1);
                            } else {
                                h.limit.setImageResource(R.drawable.mur_limit_1_off);
                            }
                        } else {
                            h.limit.setVisibility(View.GONE);
                            h.and_1.setVisibility(View.GONE);
                            try {
                                String[] as = r.title2.split(",");
                                h.tv_info.setText(String.format(" | %1$s | %2$s | ", as[0], as[1]));
                            } catch (Exception e) {
                                h.tv_info.setText(r.title2);
                            }
                        }

                        break;
                    }

                    if (r.good_state) {
                        h.iv_like.setImageResource(R.drawable.mur_listicon_1_on);
                        h.tv_likenum.setText(String.valueOf(r.good_cnt));
                    } else {
                        h.iv_like.setImageResource(R.drawable.mur_listicon_1_off);
                        h.tv_likenum.setText(String.valueOf(r.good_cnt));
                    }

                    final Holder h2 = h;
                    // Sends the like toggle to the server, then flips the local state at once
                    // without waiting for the reply (message 912, which the handler does not
                    // handle).
                    h.div_like.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // 本機ui反應
                            HttpLoader temp = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/moodpost/add_msg_good.php?",
                                    handler, 912);
                            temp.set_paraData("ot", r.timestamp);
                            temp.set_paraData("o_uno", r.no);
                            temp.setPost().start();

                            r.good_state = !r.good_state;
                            if (r.good_state) {
                                // good_cnt is a numeric string changed by one, so "3" becomes "4"
                                // on like and "2" on unlike.
                                r.good_cnt = String.valueOf(Integer.parseInt(r.good_cnt) + 1);
                                h2.iv_like.setImageResource(R.drawable.mur_listicon_1_on);
                                h2.tv_likenum.setText(String.valueOf(r.good_cnt));
                                ga.sendEvent("我的自拍", "按讚", "UserId[" + r.no + "]", 1);
                            } else {
                                r.good_cnt = String.valueOf(Integer.parseInt(r.good_cnt) - 1);
                                h2.iv_like.setImageResource(R.drawable.mur_listicon_1_off);
                                h2.tv_likenum.setText(String.valueOf(r.good_cnt));
                                ga.sendEvent("我的自拍", "取消按讚", "UserId[" + r.no + "]", 1);
                            }

                        }
                    });

                    if (my_mur) {
                        h.limit_menu.setVisibility(View.VISIBLE);
                        h.limit_menu.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(self, MurMurPrivateSetting.class);
                                // optionVal uses the same bits onActivityResult decodes: 8 marks
                                // open, and 4, 2 and 1 match "to" values 1, 2 and other. For
                                // example, to = 2 while open sends 10 (8 | 2).
                                switch (Integer.parseInt(r.to)) {
                                case 1:
                                    intent.putExtra("optionVal", r.isOpenMsg ? (byte) 12 : (byte) 4);
                                    break;
                                case 2:
                                    intent.putExtra("optionVal", r.isOpenMsg ? (byte) 10 : (byte) 2);
                                    break;
                                default:
                                    intent.putExtra("optionVal", r.isOpenMsg ? (byte) 9 : (byte) 1);
                                    break;
                                }
                                intent.putExtra("t", r.timestamp);
                                // The row position goes out as "index" so the result can find the
                                // same arrayList entry; it stays valid as long as rows above it
                                // are not inserted or removed meanwhile.
                                intent.putExtra("index", position);
                                self.startActivityForResult(intent, 9996);

                            }
                        });
                    } else {
                        h.limit_menu.setVisibility(View.GONE);
                    }
                    // Visibility depends on msg being empty, but the text shown is slice_msg.
                    if (("").equals(r.msg)) {
                        h.tv_msg.setVisibility(View.GONE);
                    } else {
                        h.tv_msg.setVisibility(View.VISIBLE);
                        h.tv_msg.setText(r.slice_msg);

                    }

                    h.tv_age.setText(String.valueOf(r.age));

                    RareFunction.debug("AiOut", "mymur gender = " + r.gender, 2);
                    if (isAdded()) {
                        if (r.gender.equals("F")) {
                        }
                    }
                    h.div_msg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            ga.sendEvent("我的自拍", "單則自拍", "UserId[" + r.no + "]", 1);
                            self.MurMur_OneALlClick(r.timestamp, r.no, list, position);
                        }
                    });
                    h.iv_msg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ga.sendEvent("我的自拍", "單則自拍", "UserId[" + r.no + "]", 1);
                            self.MurMur_OneALlClick(r.timestamp, r.no, list, position);
                        }
                    });

                    h.tv_msgnum.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ga.sendEvent("我的自拍", "單則自拍", "UserId[" + r.no + "]", 1);
                            self.MurMur_OneALlClick(r.timestamp, r.no, list, position);
                            return;
                        }
                    });
                    // Uses the first 13 digits of the timestamp as the time value. Shorter strings
                    // make substring throw, and the fallback scales them up to 13 digits.
                    try {
                        h.tv_distance_time.setText(StringParser.TimeFormat(self,
                                Long.parseLong(r.timestamp.substring(0, 13))));
                    } catch (Exception e2) {
                        // 伺服器回傳非13xx
                        long bTime = Long.parseLong(r.timestamp.substring(0, r.timestamp.length()));
                        // For example, a 10-digit timestamp gives emend = 3 and is multiplied by
                        // 1000. A 13-digit or longer string does not reach this point.
                        int emend = 13 - r.timestamp.length();
                        for (byte i = 0; i < emend; i++) {
                            bTime *= 10;
                        }
                        h.tv_distance_time.setText(StringParser.TimeFormat(self, bTime));
                    }

                    h.tv_likenum.setText(String.valueOf(r.good_cnt));
                    h.tv_msgnum.setText(String.valueOf(r.reply_cnt));
                    // Only the poster's own rows get the delete button, which asks for
                    // confirmation first.
                    if (my_mur) {
                        h.div_delete.setVisibility(View.VISIBLE);

                        h.div_delete.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                final DialogBuilder talk = new DialogBuilder(self, 0);
                                talk.setMessage(getString(R.string.ezdating_string00000187))
                                        .setYesClick(getString(R.string.ezdating_string00000148), new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                talk.dismiss();
                                                ga.sendEvent("我的自拍", "刪除自拍", null, 1);
                                                // The adapter position is appended as "pos", so the
                                                // message 31 reply can remove exactly that row.
                                                new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/moodpost/del_msg.php?",
                                                        handler, 31).set_paraData("t", r.timestamp)
                                                        .set_appendData("pos", position).setPost().start();
                                            }
                                        }).setNoClick(getString(R.string.ezdating_string00000005), new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                talk.dismiss();

                                            }
                                        }).show();

                            }
                        });
                    } else {
                        h.div_delete.setVisibility(View.GONE);
                    }

                    // Zero images hides the photo area, one image shows a single view, and more
                    // images fill a horizontal strip with a count label.
                    if (r.image != null) {
                        switch (r.image.length) {
                        case 0:
                            h.div_photos.setVisibility(View.GONE);
                            break;
                        case 1:
                            h.photos_sum.setVisibility(View.GONE);
                            h.div_photos.setVisibility(View.VISIBLE);
                            h.iv_onephoto.setVisibility(View.VISIBLE);
                            h.div_manyphotos.setVisibility(View.GONE);
                            referenceBitmap = mMemoryCache.get(r.image[0].thumb);
                            if (referenceBitmap == null) {
                                IpartImageCenter.LoadBmp(handler, h.iv_onephoto, r.image[0].thumb, "MurMurMyList");
                                IpartImageCenter.Continue();
                            } else {

                                h.iv_onephoto.setImageBitmap(referenceBitmap);
                            }
                            try {
                                h.iv_onephoto.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(self, PhotoShowMeMurMur2.class);
                                        intent.putExtra("m_item", r);
                                        intent.putExtra("index", 0);
                                        self.startActivityForResult(intent, 117);
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        default:
                            h.photos_sum.setVisibility(View.VISIBLE);
                            h.photos_sum.setText(StringParser.iPairStrFormat(
                                    getString(R.string.ezdating_string00000178), String.valueOf(r.image.length)));
                            h.div_photos.setVisibility(View.VISIBLE);
                            h.iv_onephoto.setVisibility(View.GONE);
                            h.div_manyphotos.setVisibility(View.VISIBLE);

                            // 建立ScrollView內圖片
                            h.scroll_manyphoto.removeAllViews();
                            // The strip is rebuilt on each bind, after removeAllViews, so recycled
                            // views do not keep earlier photos.
                            for (byte i = 0; i < r.image.length; i++) {

                                // item用
                                View temp = LayoutInflater.from(self).inflate(R.layout.murmur_ninepic, null);
                                ImageView photo_one;
                                photo_one = (ImageView) temp.findViewById(R.id.iv);

                                // Each strip cell is as wide as displayMetrics.widthPixels and as
                                // tall as the min_mur_height dimension.
                                h.scroll_manyphoto.addView(temp, new LinearLayout.LayoutParams(
                                        displayMetrics.widthPixels, self.getResources().getDimensionPixelSize(
                                                R.dimen.min_mur_height)));

                                referenceBitmap = mMemoryCache.get(r.image[i].thumb);
                                if (referenceBitmap == null) {
                                    RareFunction.debug("image", "thumb = " + r.image[i].thumb);
                                    // The extra 9 is the value the handler's image case checks
                                    // before setting the bitmap directly.
                                    IpartImageCenter.LoadBmp(handler, photo_one, r.image[i].thumb, 9, "MurMur_MyList");
                                    IpartImageCenter.Continue();
                                } else {

                                    photo_one.setImageBitmap(referenceBitmap);
                                }
                                try {
                                    final int photoIndex = i;
                                    photo_one.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            Intent intent = new Intent(self, PhotoShowMeMurMur2.class);
                                            intent.putExtra("m_item", r);
                                            intent.putExtra("index", photoIndex);
                                            self.startActivityForResult(intent, 117);
                                            // Records which row opened the photo viewer.
                                            click_pos = position;
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            IpartImageCenter.Continue();
                            break;
                        }
                    } else {
                        h.div_photos.setVisibility(View.GONE);
                    }
                }
            } else {
                // Summary row at position 0. A recycled post view is replaced by a fresh summary
                // view.
                if (h.layout_id != R.layout.murmur_listonlypic) {
                    opt = build_onlypic_layout();
                    h = (Holder) opt.getTag();
                }
                final MurMur_ListRes m_item = (MurMur_ListRes) arrayList.get(position);

                // If the reply had no newest_image, the summary area is hidden but the row still
                // takes up position 0.
                if (m_item != null && m_item.onlypic != null) {
                    h.rl_onlypic.setVisibility(View.VISIBLE);
                    h.tv_onlypic_num.setText(String.valueOf(m_item.image_cnt));

                    // Shows at most five thumbnails: 8 images show 5, and 3 images show 3. The
                    // count label uses the server's image_cnt, not the array length.
                    byte max_show = 5;
                    if (m_item.onlypic.length <= 5) { // 小於五張全部秀出來
                        max_show = (byte) m_item.onlypic.length;
                    } else {
                        max_show = 5;
                    }
                    h.ll_onlypic.removeAllViews();
                    for (byte i = 0; i < max_show; i++) {
                        View temp = LayoutInflater.from(self).inflate(R.layout.photo5050, null);
                        ImageView photo_one;
                        photo_one = (ImageView) temp.findViewById(R.id.iv);
                        h.ll_onlypic.addView(temp);
                        // Summary thumbnails are requested every time without checking
                        // mMemoryCache.
                        IpartImageCenter.LoadBmp(handler, photo_one, m_item.onlypic[i], "MurMur_MyList");
                        IpartImageCenter.Continue();
                    }

                    h.rl_onlypic.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The grid screen opens only when there is at least one image, and it
                            // gets the member number tno.
                            if (m_item.onlypic.length > 0) {
                                Intent intent = new Intent(self, PhotoGridOnlyPic.class);
                                intent.putExtra("uno", tno);
                                self.startActivityForResult(intent, 117);
                                self.overridePendingTransition(R.anim.slid_left, R.anim.slid_out_left);
                            }

                        }
                    });

                } else {

                    h.rl_onlypic.setVisibility(View.GONE);
                }
            }
            return opt;
        }

        /**
         * View references for one row. layout_id records which layout the views belong to, and
         * getView compares it before reusing a recycled view.
         */
        class Holder {
            int layout_id;

            RelativeLayout div_delete;
            RelativeLayout div_like;
            RelativeLayout div_msg;
            RelativeLayout rl_onlypic;
            LinearLayout ll_onlypic;

            ImageView iv_onephoto;

            RelativeLayout div_photos;
            HorizontalScrollView div_manyphotos;
            ImageView limit;
            ImageView limit_menu;

            LinearLayout div_open;

            ImageView iv_like;
            ImageView iv_photo;
            ImageView iv_msg;
            ImageView iv_vip;

            TextView and_1;
            TextView tv_info;
            TextView tv_nickname;
            TextView photos_sum;
            TextView tv_onlypic_num;
            TextView tv_age;
            TextView tv_distance_time;
            TextView tv_lastmsg;
            TextView tv_msg;

            TextView tv_likenum;
            TextView tv_msgnum;
            LinearLayout scroll_manyphoto;
        }

        /**
         * Inflates the post row layout, fills a Holder with its views and stores it as the view's
         * tag. tv_msg is set up for copying text.
         */
        View makeItemView() {

            Holder h;

            View tempView;
            h = new Holder();
            tempView = LayoutInflater.from(self).inflate(R.layout.murmur_mylistitem, null);
            h.and_1 = (TextView) tempView.findViewById(R.id.and_1);
            h.iv_vip = (ImageView) tempView.findViewById(R.id.iv_vip);
            h.div_open = (LinearLayout) tempView.findViewById(R.id.div_open);
            h.iv_photo = (ImageView) tempView.findViewById(R.id.iv_photo);
            h.iv_onephoto = (ImageView) tempView.findViewById(R.id.iv_onephoto);
            h.iv_like = (ImageView) tempView.findViewById(R.id.iv_like);
            h.iv_msg = (ImageView) tempView.findViewById(R.id.iv_msg);
            h.tv_likenum = (TextView) tempView.findViewById(R.id.tv_likenum);
            h.tv_msgnum = (TextView) tempView.findViewById(R.id.tv_msgnum);
            h.tv_nickname = (TextView) tempView.findViewById(R.id.tv_nickname);
            h.tv_age = (TextView) tempView.findViewById(R.id.tv_age);
            h.tv_lastmsg = (TextView) tempView.findViewById(R.id.tv_text);
            h.tv_msg = (TextView) tempView.findViewById(R.id.tv_msg);
            CommonFunction.setCopyEvent(h.tv_msg);
            h.tv_info = (TextView) tempView.findViewById(R.id.limit_info);

            h.limit = (ImageView) tempView.findViewById(R.id.limit);
            h.photos_sum = (TextView) tempView.findViewById(R.id.photos_sum);

            h.tv_distance_time = (TextView) tempView.findViewById(R.id.tv_distance_time);
            h.div_manyphotos = (HorizontalScrollView) tempView.findViewById(R.id.div_manyphotos);
            h.scroll_manyphoto = (LinearLayout) tempView.findViewById(R.id.scroll_manyphoto);

            h.div_like = (RelativeLayout) tempView.findViewById(R.id.div_like);
            h.div_msg = (RelativeLayout) tempView.findViewById(R.id.div_msg);
            h.div_delete = (RelativeLayout) tempView.findViewById(R.id.div_delete);
            h.div_photos = (RelativeLayout) tempView.findViewById(R.id.div_photos);

            h.limit_menu = (ImageView) tempView.findViewById(R.id.limit_menu);

            // The id stored here is the value getView compares against for post rows.
            h.layout_id = R.layout.murmur_listitem;

            tempView.setTag(h);
            return tempView;
        }

        /**
         * Inflates the summary row and fills only the three Holder fields that getView reads for
         * position 0.
         */
        View build_onlypic_layout() {

            Holder h;

            View tempView;
            h = new Holder();
            tempView = LayoutInflater.from(self).inflate(R.layout.murmur_listonlypic, null);

            h.layout_id = R.layout.murmur_listonlypic;

            h.rl_onlypic = (RelativeLayout) tempView.findViewById(R.id.rl_onlypic);
            h.ll_onlypic = (LinearLayout) tempView.findViewById(R.id.ll_onlypic);
            h.tv_onlypic_num = (TextView) tempView.findViewById(R.id.tv_onlypic_num);

            tempView.setTag(h);
            return tempView;
        }

    }
}
