/*
 * Shows nearby users as a paged grid inside a pull-to-refresh ListView, with ad, sort, search and
 * love-bomb actions around it. loadFriends() sends either a first-page search built from the last
 * location, the SearchConfig filters and the sort value, or the next-page URL kept in nxtUri.
 * Replies come back on handler, where parseFriendsGson() appends the users to the static
 * dataArray, updates nxtUri and saves each profile to iPartDB on a background task.
 * FadeGridViewAdapter turns every row_num entries of dataArray into one list row, and scrolling to
 * the last row asks for the next page. The loading flag is set in loadFriends() and cleared by the
 * handler or reload(), so only one page request runs at a time.
 */
package com.galsarex.location;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baoyz.widget.PullRefreshLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;
import com.galsarex.config.AppConfig;
import com.galsarex.config.SearchConfig;
import com.galsarex.config.UserConfig;
import com.galsarex.db.iPartDB;
import com.galsarex.function.CacheBuilder;
import com.galsarex.function.CommonFunction;
import com.galsarex.function.RareFunction;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.moudle.ImageBox;
import com.galsarex.moudle.IpartImageCenter;
import com.galsarex.moudle.ScreenAdmin;
import com.galsarex.moudle.ScreenEvent;
import com.galsarex.obj_class.FadeGridView_OnClickListener;
import com.galsarex.obj_class.FragmentInterface;
import com.galsarex.obj_class.FriendInfo;
import com.galsarex.obj_class.Profile;
import com.galsarex.obj_gson.IPartApiResult;
import com.galsarex.part.IpartFragment;
import com.galsarex.part.UnreadCenter;
import com.galsarex.record.Error_log;
import com.galsarex.search.Search_NearBy;
import com.galsarex.setting.LoveBomb_v2;
import com.ed.mvc.model.UnreadItem;
import com.ed.mvc.tool.MyStyleDrawable;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import galsarex.com.eddate.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NearByGrid extends  IpartFragment implements FragmentInterface{

    private static NearByGrid instance;
    /**
     * Static, so it is shared by every instance and kept when the fragment is recreated, which
     * lets a rebuilt view show the users already fetched. The adapter and the item click listener
     * both index into it, and only reload() empties it.
     */
    public static ArrayList<FriendInfo> dataArray = new ArrayList<FriendInfo>();
    boolean loading = false;
    /**
     * Users per list row. It sets the cell width, the adapter's row count, the page size of
     * row_num * 15 = 30 and the footer check at the end of parseFriendsGson().
     */
    int row_num = 2;
    FadeGridViewAdapter adapter;
    /**
     * prevPos holds the last first-visible row seen by onScroll, which compares against it to hide
     * or show the tag bar.
     */
    int prevPos = 0,startCount = 0;
    boolean init = true;
    boolean isMenuShow = false;
    boolean animWorking = false;
    /**
     * Sent with the first-page request as refreshView. reload() and loadCache() set it, and it is
     * cleared after a page reply is handled.
     */
    boolean FirstPageUpdateView = false;
    /**
     * Paging state shared with parseFriendsGson(). null means the first page has not been
     * requested since the last reset, an empty string means the server gave no further page, and
     * any other value is the URL loadFriends() requests next.
     */
    public static String nxtUri = null;
    iPartDB profiledb;
    int rect_side;
    private LruCache<String, Bitmap> mMemoryCache;
    private PullRefreshLayout refresh;
    AbsListView.LayoutParams layoutParams;
    public static long NeatbylastRefresh_ts=0;
    View foot;
    ListView gv;
    String profileField = "`uno`,`nickname`,`age`,`vip`,`job`,`address`,`gender`,`img`,`date_type`,`date_time`,`date_pay`,`dateText`,`mutterIds`,`mutterMsg`,`show`,`distance`,`local_update_ts`";

    public static IpartFragment newInstance(){
        return new NearByGrid();
    }

    @Override
    public void onDestroy() {
        // The memory cache comes from CacheBuilder in onCreateView(); evicting it here drops its
        // bitmaps when the fragment goes away. The ad view is destroyed before the superclass
        // teardown runs.
        if (mMemoryCache!=null)
            mMemoryCache.evictAll();

        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mAdView != null) {
            mAdView.pause();
        }
    }
    @Override
    public void onResume() {
        // Reopens the tag bar, which onScroll may have closed, and records the screen name for
        // analytics before the ad view resumes.
        self.OpenTag();
        ga.setNowScreenName("附近");
        RareFunction.debug("nearby onResume");
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    private ProgressDialog m_progress;
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        RareFunction.debug("nearby onActivityCreated");
    }

    private AdView mAdView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RareFunction.debug("nearby onCreateView");
        mMemoryCache = CacheBuilder.getImgCacheSpaceStrkey();

        html = inflater.inflate(R.layout.location_nearby_grid, container, false);
        html.findViewById(R.id.tv_loading_tag).setVisibility(View.GONE);
        mAdView = (AdView)html.findViewById(R.id.ad_view);
        AdRequest req = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build();
        // VIP users and female users see no ads
        if(!(UserConfig.getInstance().vip == 1 || UserConfig.getInstance().isFemale())){
            mAdView.loadAd(req);
        }

        // The progress dialog is built once and reused. CallLoveBomb() shows it, and the handler's
        // 301 and -301 cases dismiss it.
        if(m_progress == null)
            m_progress = new ProgressDialog(self);
        m_progress.setMessage(getResources().getString(R.string.ezdating_string00000259));
        rect_side = (Resources.getSystem().getDisplayMetrics().widthPixels - 10) / row_num;
        // Each grid cell takes an equal share of the screen width and a fixed height from
        // resources. On a 1080-pixel-wide screen with row_num 2, each cell is 540 pixels wide.
        layoutParams = new AbsListView.LayoutParams(((int)((double)(Resources.getSystem().getDisplayMetrics().widthPixels)/(double)(row_num))), getResources().getDimensionPixelSize(R.dimen.neargird_height));
        html.findViewById(R.id.btn_home).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                self.OpenLeftMenu();
            }
        });
        self.OpenTag();
        final ImageView iv_moremenu = (ImageView)html.findViewById(R.id.iv_moremenu);
        html.findViewById(R.id.btn_search).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the menu icon toggles the submenu, so each submenu action calls it
                // first to close the submenu before it runs.
                iv_moremenu.performClick();
                ga.sendEvent("附近","搜尋",null,1);
                Intent intent = new Intent(self, Search_NearBy.class);
                // Request code 117 is matched in onActivityResult(), where a result code of 8
                // clears the cache and reloads.
                startActivityForResult(intent, 117);
            }
        });
        html.findViewById(R.id.btn_list).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                iv_moremenu.performClick();
                self.NearByListClick();
            }
        });

        html.findViewById(R.id.btn_lovbomb).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                iv_moremenu.performClick();
                RareFunction.debug("AiOut","btn_lovbomb click", 2);
                // Guests are sent to login instead of fetching the love-bomb data.
                if(UserConfig.getInstance().isGuest()) {
                    self.callLogin();
                }else{
                    RareFunction.debug("AiOut","CallLoveBomb click", 2);
                    CallLoveBomb();
                }
            }
        });

        html.findViewById(R.id.nogps_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 3434 makes onActivityResult() rerun loadCache() when the user
                // returns from the location settings screen.
                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 3434);
            }
        });

        gv = (ListView)html.findViewById(R.id.listView);
        gv.setDivider(null);
        adapter = new FadeGridViewAdapter(OnItemclickListener);
        gv.setCacheColorHint(getResources().getColor(R.color.title_text));
        foot = LayoutInflater.from(self).inflate(R.layout.listview_load_footer, null);
        // The footer row holds the loading indicator. It is added before setAdapter() because
        // ListView on older Android releases rejects footers added after an adapter is set.
        // parseFriendsGson() removes it once no further page exists.
        gv.addFooterView(foot);
        // loadCache() fetches the first page only when dataArray is empty and nxtUri is null, so a
        // recreated view reuses what the static list already holds.
        loadCache();

        gv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                RareFunction.debug("AiOut","near onScroll", 2);
                // getView() can return null while the fragment has no view; the empty catch
                // swallows that and any failed lookup, so scrolling continues.
                try {
                    if (isMenuShow
                            && getView().findViewById(R.id.div_submenu).getVisibility() == View.VISIBLE) {
                        getView().findViewById(R.id.div_submenu).setVisibility(View.GONE);
                    }
                } catch (Exception e) {}
                // Scrolling down past the last seen first row closes the tag bar, and scrolling up
                // reopens it. prevPos then moves to the new first row, so each change of direction
                // is acted on once.
                if (firstVisibleItem > prevPos) {
						self.CloseTag();
                    prevPos = firstVisibleItem;
                }
                else if (firstVisibleItem < prevPos) {
						self.OpenTag();
                    prevPos = firstVisibleItem;
                }

                // load the next page once the last row is visible
                if (totalItemCount > 0) {
                    // totalItemCount includes the footer row, so this holds once the last row or
                    // the footer is on screen. For 15 grid rows plus the footer, firstVisibleItem
                    // 12 with 4 visible gives 16 and asks for the next page. onScroll fires on
                    // every scroll step, so the loading flag and the empty-nxtUri check stop
                    // repeated calls.
                    if (totalItemCount == firstVisibleItem + visibleItemCount) {
                        if (!loading) {
                            if (!"".equals(nxtUri))
                            {
                                loadFriends();
                            }
                        }
                    }
                }
            }
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        });
        gv.setAdapter(adapter);
        iv_moremenu.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                // Toggles the submenu between shown and hidden; onScroll also hides it while the
                // list scrolls.
                View submenu = html.findViewById(R.id.div_submenu);
                if (submenu.getVisibility() == View.VISIBLE) {
                    submenu.setVisibility(View.GONE);
                } else {
                    submenu.setVisibility(View.VISIBLE);
                }
            }
        });
        html.findViewById(R.id.tv_window_title).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showSortAlert();
            }
        });
        html.findViewById(R.id.title_arrow).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showSortAlert();
            }
        });
        initRefresh();
        UnreadCenter.getInstance(self).setSubListener(onBadageInterface);
        return html;
    }
    private void showSortAlert()
    {
        // Lists the three sort choices and appends a check mark to the one matching the current
        // sort value: empty for the first choice, "p" for the second and "t" for the third.
        CharSequence[] charSequences = new CharSequence[]{
                (sort.length() == 0 ? self.getString(R.string.ezdating_string00000039) + "✓" : self.getString(R.string.ezdating_string00000039)),
                (sort.equals("p") ? self.getString(R.string.ezdating_string00000393) + "✓" : self.getString(R.string.ezdating_string00000393)),
                (sort.equals("t") ? self.getString(R.string.ezdating_string00000392) + "✓" : self.getString(R.string.ezdating_string00000392))};
        AlertDialog.Builder builder = new AlertDialog.Builder(self);
        builder.setItems(charSequences, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The loading mask stays up until parseFriendsGson() hides it when the reply
                // arrives.
                html.findViewById(R.id.loading_mask).setVisibility(View.VISIBLE);
                switch (which) {
                    case 0:
                        sort = "";
                        ga.sendEvent("約會", "約會排序", "全部",1);
                        reload();
                        break;
                    case 1:
                        sort = "p";
                        ga.sendEvent("約會", "約會排序", "依人氣",1);
                        reload();
                        break;
                    case 2:
                        sort = "t";
                        ga.sendEvent("約會", "約會排序", "依時間",1);
                        reload();
                        break;
                }
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Static, so the chosen order outlives the fragment just as dataArray does. It is sent as the
     * sort parameter only when it is non-empty.
     */
    static String sort = "";

    void initRefresh(){
        refresh = (PullRefreshLayout) html.findViewById(R.id.refresh);

        MyStyleDrawable dr = new MyStyleDrawable(self, refresh);
        refresh.setRefreshDrawable(dr);
        refresh.setColorSchemeColors(getResources().getColor(R.color.refresh_drawable_arraw));
        // Pulling down restarts the list from the first page through reload().
        refresh.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });
    }

    /**
     * Counts page replies since the last first-page request. loadFriends() resets it to 0 when it
     * sends a first-page search, and the handler increments it on each reply.
     */
    int page = 0;
    /**
     * Resets paging to its start state and requests the first page again. nxtUri goes back to null
     * so loadFriends() builds a fresh search instead of following the old next-page URL. loading
     * is cleared first so the new request goes out even while an earlier one is outstanding.
     * notifyDataSetChanged() after the clear makes the list show no rows until the reply arrives.
     */
    private void reload()
    {
        RareFunction.debug("reload", 4);
        refresh.setRefreshing(true);
        FirstPageUpdateView = true;
        nxtUri = null;
        startCount = 0;
        prevPos = 0;
        FirstPageUpdateView = true;
        SearchConfig.Reload(self);
        dataArray.clear();
        loading = false;
        loadFriends();
        adapter.notifyDataSetChanged();
    }

    /**
     * Bit 0 of AppConfig.System_state chooses between the normal view and the no-signal panel.
     * When the bit is set, the search tag shows the label for SearchConfig.NearByOption, and
     * unknown option values fall through to the option 0 label. The first page is then requested
     * if nothing has been loaded since the last reset.
     */
    void loadCache() {
        if((AppConfig.System_state & 1) == 1){
            html.findViewById(R.id.nosignal).setVisibility(View.GONE);
            RareFunction.debug("loadCache", 4);
            switch (SearchConfig.NearByOption) {
                default:
                case 0:
                    ((TextView)html.findViewById(R.id.tv_search_tag)).setText(getString(R.string.ezdating_string00000022));
                    break;
                case 1:
                    ((TextView)html.findViewById(R.id.tv_search_tag)).setText(R.string.ezdating_string00000266);
                    break;
                case 2:
                    ((TextView)html.findViewById(R.id.tv_search_tag)).setText(R.string.ezdating_string00000267);
                    break;
                case 4:
                    ((TextView)html.findViewById(R.id.tv_search_tag)).setText(R.string.ezdating_string00000268);
                    break;
                case 8:
                    ((TextView)html.findViewById(R.id.tv_search_tag)).setText(R.string.ezdating_string00000269);
                    break;
                case 16:
                    ((TextView)html.findViewById(R.id.tv_search_tag)).setText(R.string.ezdating_string00000270);
                    break;
            }
            FirstPageUpdateView = true;
            if(dataArray.size() == 0 && nxtUri == null) {
                loadFriends();

            }
        }else{
            html.findViewById(R.id.nosignal).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the progress dialog and fetches the greeting data; the reply lands in handler as code
     * 301, or as -301 on failure. A BadTokenException from show(), raised when the window can no
     * longer host a dialog, is caught so the request is still sent.
     */
    public void CallLoveBomb() {
        try{
            m_progress.show();
        }catch (WindowManager.BadTokenException ex){
            ex.printStackTrace();
        }
        RareFunction.debug("AiOut","handler 301 CallLoveBomb", 2);
        new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/gt/chat/index.php?",handler,301,-301)
                .set_paraData("type","fetchStmt")
                .setGet().start();
    }

    /**
     * Sends one page request and returns whether it got past the guard without an exception. With
     * nxtUri null it builds the first-page search, and with a next-page URL it requests that URL
     * as given. With an empty nxtUri nothing is sent, yet loading stays true, so later calls
     * return false until reload() clears it. An exception after loading is set also leaves it true
     * and returns false.
     */
    private boolean loadFriends() {
        RareFunction.debug("loadFriends loading = "+loading+" nxtUri = "+nxtUri, 4);
        // Guards against concurrent requests. Set before any request is sent; it is cleared in
        // the handler after a page response or failure is handled, or by reload().
        if(loading) return false;
        loading = true;
        try {
            RareFunction.debug("loadFriends (1)", 4);
            // Element 1 of the returned location is sent as x and element 0 as y.
            double[] mLocation = RareFunction.getUserLastLocation(self);
            RareFunction.debug("loadFriends (2)", 4);
            {
                RareFunction.debug("loadFriends (3)", 4);
                if (nxtUri == null) {
                    RareFunction.debug("loadFriends (4)", 4);
					String url;
					url = AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/gt/location/index.php?";
                    HttpLoader http = new HttpLoader(url,handler,1,-1)
                            .set_paraData("type", "searchNearby")
                            .set_paraData("x", mLocation[1])
                            .set_paraData("y", mLocation[0])
                            ;
                    if(sort.length() > 0)
                        http.set_paraData("sort",sort);

                    // The gender parameter asks for the other gender: "M" for a female user and
                    // "F" otherwise.
                    if (UserConfig.getInstance().isFemale())
                        http.set_paraData("gender", "M");
					else
                        http.set_paraData("gender", "F");
                    // The page size is 15 rows of row_num users, which is 30 with row_num at 2, so
                    // a full page fills whole rows.
                    http.set_paraData("size", row_num * 15);
                    // The age range is sent only when a start age above zero is set.
                    if (SearchConfig.AgeStart > 0) {
                        http.set_paraData("age_s", SearchConfig.AgeStart);
                        http.set_paraData("age_e",SearchConfig.AgeEnd);
                    }

                    RareFunction.debug("near NearByOption:" + SearchConfig.NearByOption, 2);
                    // NearByOption codes 0, 1, 2, 4, 8 and 16 map to d values 0, 5, 10, 30, 100
                    // and 1000, and the tag text is updated to match. Any other code sends no d
                    // parameter and leaves the tag as it was.
                    switch (SearchConfig.NearByOption) {
                        case 0:
                            http.set_paraData("d", 0);
                            RareFunction.debug("near 距離不限", 2);
                            ((TextView) html.findViewById(R.id.tv_search_tag)).setText(getString(R.string.ezdating_string00000022));
                            break;
                        case 1:
                            http.set_paraData("d", 5);
                            RareFunction.debug("near 5km", 2);
                            ((TextView) html.findViewById(R.id.tv_search_tag)).setText(R.string.ezdating_string00000266);
                            break;
                        case 2:
                            http.set_paraData("d", 10);
                            RareFunction.debug("near 10km", 2);
                            ((TextView) html.findViewById(R.id.tv_search_tag)).setText(R.string.ezdating_string00000267);
                            break;
                        case 4:
                            http.set_paraData("d", 30);
                            RareFunction.debug("near 30km", 2);
                            ((TextView) html.findViewById(R.id.tv_search_tag)).setText(R.string.ezdating_string00000268);
                            break;
                        case 8:
                            http.set_paraData("d", 100);
                            RareFunction.debug("near 100km", 2);
                            ((TextView) html.findViewById(R.id.tv_search_tag)).setText(R.string.ezdating_string00000269);
                            break;
                        case 16:
                            http.set_paraData("d", 1000);
                            RareFunction.debug("near 1000km", 2);
                            ((TextView) html.findViewById(R.id.tv_search_tag)).setText(R.string.ezdating_string00000270);
                            break;
                    }

                    // refreshView travels with the request and comes back in the reply bundle,
                    // where parseFriendsGson() reads it.
                    http.set_appendData("refreshView", FirstPageUpdateView);
                   http.setGet().start();

                    // The page count restarts with each new search, so the first reply is not
                    // reported as a scroll event.
                    page = 0;
                }else{
                    if (!"".equals(nxtUri)) {
                        // Next-page requests reuse the server-built URL with no extra parameters,
                        // and their replies share code 1 with the first page.
                        new HttpLoader(nxtUri, handler, 1, -1)
                                .set_appendData("refreshView",true)
                                .setGet().start();
                    }
                }
            }
            return true;
        }catch (IllegalStateException e) {

            e.printStackTrace();
        }catch (Exception e2){

            e2.printStackTrace();
        }
        return false;
    }

    /**
     * Dispatches messages by code. 1 and -1 are nearby-page replies and failures, 301 and -301 are
     * love-bomb replies and failures, and 987 carries an ImageBox whose bitmap is put onto its
     * view.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            RareFunction.debug("AiOut","near handler("+msg.what+") = "+msg.getData(), 2);
            switch (msg.what) {
                case -301:
                    m_progress.dismiss();
                    break;
                case -1:
                    // On a failed page load the spinner stops, loading is cleared so scrolling can
                    // request the page again, and a toast is shown.
                    refresh.setRefreshing(false);
                    loading = false;
                    RareFunction.ToastMsg(self,self.getString(R.string.ezdating_string00000236));
                    break;
                case 987:
                    ((ImageBox)msg.obj).setBitmapToViewAndDestory();
                    break;
                case 301:
                    m_progress.dismiss();
                    try {
                        // With no signed-in user number the reply is dropped, and the early return
                        // also skips the CheckScreen call at the end of this case.
                        if (UserConfig.getInstance().UNO == 0) {
                            return;
                        }
                        JSONObject json = new JSONObject(msg.getData().getString("result"));

                        int s = json.getInt("s");
                        // s equal to 1 enables the love-bomb flag. A positive left count opens
                        // LoveBomb_v2 with the reply's fields. With none left, female users get a
                        // toast while other users still reach LoveBomb_v2 with left 0. Any other s
                        // disables the flag and shows the server's sysDesc text.
                        if(s == 1){
                            AppConfig.LoveBombEnable = true;
                            int left = 0;
                            // isNull() is true for a missing key as well as a JSON null, so either
                            // case leaves left at 0.
                            if(!json.isNull("left")){
                                left = json.getInt("left");
                            }
                            if(left > 0) {
                                Intent loveintent = new Intent(self, LoveBomb_v2.class);
                                loveintent.putExtra("pay_item",json.optInt("pay_type"));
                                loveintent.putExtra("stmt",json.optString("stmt"));
                                loveintent.putExtra("num",json.optString("num"));
                                loveintent.putExtra("stmt_custom",json.optString("stmt_custom"));
                                loveintent.putExtra("stmt_custom_status",json.optInt("stmt_custom_status"));
                                loveintent.putExtra("left",left);
                                ScreenAdmin.addEvent(new ScreenEvent(self, loveintent));
                                ScreenAdmin.CheckScreen();
                                ga.sendEvent("附近", "打招呼", null, 1);
                            }else{
                                if(UserConfig.getInstance().isFemale())
                                    RareFunction.ToastMsg(self, self.getString(R.string.ezdating_string00000296));
                                else {
                                    Intent loveintent = new Intent(self, LoveBomb_v2.class);
                                    loveintent.putExtra("pay_item", json.optInt("pay_type"));
                                    loveintent.putExtra("stmt", json.optString("stmt"));
                                    loveintent.putExtra("num", json.optString("num"));
                                    loveintent.putExtra("stmt_custom", json.optString("stmt_custom"));
                                    loveintent.putExtra("stmt_custom_status", json.optInt("stmt_custom_status"));
                                    loveintent.putExtra("left", left);
                                    ScreenAdmin.addEvent(new ScreenEvent(self, loveintent));
                                    ScreenAdmin.CheckScreen();
                                    ga.sendEvent("附近", "打招呼", null, 1);
                                }
                            }
                        }else{
                            AppConfig.LoveBombEnable = false;
                            String stmt = json.getString("sysDesc");
                            RareFunction.ToastMsg(self, stmt);
                        }

                    } catch (JSONException e) {
                        Error_log.ipart_ErrProcess(e);
                    }catch (NumberFormatException e) {
                        Error_log.ipart_ErrProcess(e);
                    }catch (Exception e) {
                        Error_log.ipart_ErrProcess(e,msg);
                    }
                    // Runs after every 301 reply that gets past the user-number check, including
                    // one that failed to parse.
                    ScreenAdmin.CheckScreen();
                    break;
                case 1:
                    try {
                        // The first reply after a search has page 0 and sends no event; the next
                        // reply sends PageNumber[1], and so on.
                        if(page>0)
                        ga.sendEvent("附近", "滑動", "PageNumber["+page+"]",1);
                        page++;
                        parseFriendsGson(msg);
                        refresh.setRefreshing(false);
                        // loading is cleared only after parsing, which keeps onScroll from
                        // requesting another page while this one is still being added.
                        loading = false;
                        FirstPageUpdateView = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                        Error_log.ipart_ErrProcess(e,msg);
                        // On a parse failure the spinner stops and loading is cleared, so
                        // scrolling can ask for a page again.
                        refresh.setRefreshing(false);
                        loading = false;
                    }
                    break;
            }
        }
    };

    /**
     * Shows a plain "N" marker on the unread badge whenever the visit count in the update is above
     * zero, and hides it otherwise. It does nothing before the view exists. onCreateView()
     * registers it with UnreadCenter.
     */
    UnreadCenter.OnBadageInterface onBadageInterface = new UnreadCenter.OnBadageInterface() {

        @Override
        public void onBadageChangeListener(UnreadItem data) {
            if(html != null){
                TextView tv_unread = (TextView) html.findViewById(R.id.tv_unread);
                if(tv_unread == null) return;

                if(data.USR_VST > 0)
                {
                    tv_unread.setVisibility(View.VISIBLE);
                    tv_unread.setText("N");
                }
                else
                {
                    tv_unread.setVisibility(View.GONE);
                }
            }
        }
    };

    FadeGridView_OnClickListener OnItemclickListener = new FadeGridView_OnClickListener() {
        @Override
        public void OnItemClick(View view, int position) {
            // position is the dataArray index stored in the cell's Holder key. The user number is
            // parsed as an int, and initial is parsed as a long and multiplied by 1000 before
            // being passed on.
            ga.sendEvent("附近","他人檔案","UserId["+dataArray.get(position).no+"]",1);
            self.OtherProfileClick(Integer.parseInt(dataArray.get(position).no),
                    Long.parseLong(dataArray.get(position).initial)*1000);
        }

    };

    /**
     * Adapts the flat dataArray into rows of row_num cells. Each ListView row is a horizontal
     * LinearLayout holding the users from index pos * row_num up to the end of that row or of the
     * list.
     */
    class FadeGridViewAdapter extends BaseAdapter {

        /**
         * key is the dataArray index the cell currently shows, or -1 before it is bound. Click
         * handlers read it at click time, so a recycled cell reports the user it shows now.
         */
        class Holder{
            ImageView iv_vip,iv_online,iv_photo;
            TextView div_from,div_name,div_age,div_msg;
            int key = -1;
        }

        FadeGridView_OnClickListener clickListener;
        public FadeGridViewAdapter(FadeGridView_OnClickListener listener){
            clickListener = listener;
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public Object getItem(int pos) {
            return dataArray.get(pos);
        }

        // each list row holds row_num grid items
        @Override
        public int getCount() {
            // For example, 5 users with row_num 2 give ceil(2.5) = 3 rows, and the last row holds
            // a single cell. An empty list gives 0 rows.
            return (int)Math.ceil((double)dataArray.size() / (double)row_num);
        }

        /**
         * Inflates one cell with the shared layoutParams and stores its view lookups in a Holder
         * tag, so binding needs no repeated findViewById calls.
         */
        View MakeNormalView(ViewGroup parent){
            View v = LayoutInflater.from(self).inflate(R.layout.location_nearby_griditem, parent, false);
            v.setLayoutParams(layoutParams);
            Holder h = new Holder();
            h.iv_vip = (ImageView)v.findViewById(R.id.iv_vip);
            h.iv_online = (ImageView)v.findViewById(R.id.iv_online);
            h.iv_photo = (ImageView)v.findViewById(R.id.iv_photo);
            h.div_from = (TextView)v.findViewById(R.id.div_from);
            h.div_name = (TextView)v.findViewById(R.id.div_name);
            h.div_age = (TextView)v.findViewById(R.id.div_age);
            h.div_msg = (TextView)v.findViewById(R.id.div_msg);
            v.setTag(h);
            return v;
        }

        @Override
        public View getView(int pos, View v1, ViewGroup parent) {
            return getGridView(pos,v1,parent);
        }

        public View getGridView(int pos, View v1, ViewGroup parent){
            LinearLayout lay = null;
            if(v1 != null)
                lay = (LinearLayout)v1;

            // begin..end is this row's slice of dataArray, with end clipped to the list size. For
            // pos 2 with 5 users, begin is 4 and end is 5, so the row shows one cell.
            int end = 1,begin = 0;
            if (row_num*pos+row_num > dataArray.size()) {
                end = dataArray.size();
            }else
                end = (row_num * pos + row_num);
            begin = (pos + 0) * row_num;

            // With no recycled row, a new LinearLayout is built with one freshly inflated and
            // bound cell per user in the slice.
            if(lay == null){
                lay = new LinearLayout(self);

                LinearLayout.LayoutParams layoutParam2 = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParam2.weight = 1;

                for(int i = 0;i<(end-begin);i++){

                        View v = MakeNormalView(lay);
                        Holder holderTmp = (Holder)v.getTag();
                        holderTmp.key = row_num * pos + i;
                        FriendInfo info = dataArray.get(row_num * pos + i);
                        if (info.is_online == 0) {
                            holderTmp.iv_online.setVisibility(View.INVISIBLE);
                        }else{
                            holderTmp.iv_online.setVisibility(View.VISIBLE);
                        }
                        if (info.vip == 1)
                        {
                            holderTmp.iv_vip.setVisibility(View.VISIBLE);
                        }else
                            holderTmp.iv_vip.setVisibility(View.GONE);
                        holderTmp.div_name.setText(info.nickname);
                        holderTmp.div_from.setText(info.city);
                        holderTmp.div_age.setText(info.age + "");
                        holderTmp.div_msg.setText(info.signature);

                        // The placeholder is set before Glide starts loading, so the cell shows it
                        // instead of an earlier image while the new one loads. CenterCrop fills
                        // the cell and crops the overflow.
                        holderTmp.iv_photo.setImageResource(R.drawable.loading_icon_1_0);
                        RequestOptions options = new RequestOptions().bitmapTransform(new MultiTransformation<Bitmap>(new CenterCrop()) );
                        Glide.with(holderTmp.iv_photo.getContext()).load(info.img).apply(options).into(holderTmp.iv_photo);
                        if(clickListener != null){
                            // The listener reads the key from the clicked view's tag when clicked,
                            // instead of capturing the position when the row is built.
                            v.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    clickListener.OnItemClick(v,((Holder)v.getTag()).key);
                                }
                            });
                        }
                        lay.addView(v);
                }

            }else{

                if((end-begin) != 4){
                    lay.removeAllViews();
                }
                // Cells are reused by index while the row still has them. A missing child, as
                // after removeAllViews(), is inflated and appended, and then each cell is rebound
                // to the user in its slot.
                for(int i = 0;i<(end-begin);i++){

                        View v = lay.getChildAt(i);
                        if(v == null){
                            v = MakeNormalView(lay);
                            lay.addView(v);
                        }
                        Holder holderTmp = (Holder)v.getTag();
                        holderTmp.key = row_num * pos + i;
                        FriendInfo info = dataArray.get(row_num * pos + i);
                        if (info.is_online == 0) {
                            holderTmp.iv_online.setVisibility(View.INVISIBLE);
                        }else{
                            holderTmp.iv_online.setVisibility(View.VISIBLE);
                        }
                        if (info.vip == 1)
                        {
                            holderTmp.iv_vip.setVisibility(View.VISIBLE);
                        }else
                            holderTmp.iv_vip.setVisibility(View.GONE);

                        holderTmp.div_name.setText(info.nickname);
                        holderTmp.div_from.setText(info.city);
                        holderTmp.div_age.setText(info.age + "");
                        holderTmp.div_msg.setText(info.signature);

                        holderTmp.iv_photo.setImageResource(R.drawable.loading_icon_1_0);
                        RequestOptions options = new RequestOptions().bitmapTransform(new MultiTransformation<Bitmap>(new CenterCrop()) );
                        Glide.with(holderTmp.iv_photo.getContext()).load(info.img).apply(options).into(holderTmp.iv_photo);
                        // A blank image URL hides the photo view of a recycled cell.
                        if("".equals(info.img.trim()))
                            holderTmp.iv_photo.setVisibility(View.INVISIBLE);
                        if(clickListener != null){
                            v.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    clickListener.OnItemClick(v,((Holder)v.getTag()).key);
                                }
                            });
                        }
                }
            }

            return lay;
        }
    }


    /**
     * Decodes a page reply into IPartApiResult and acts on its status s. 1 appends the users and
     * updates the footer and no-data views, and -999 logs out. Values below -10000 show the
     * server's sysDesc text, and any other value shows the no-signal panel with the GPS button
     * hidden. A decoding exception propagates to the caller; the handler's case 1 catches it.
     */
    void parseFriendsGson(Message m) throws UnsupportedEncodingException {

        Gson gson = new Gson();
        IPartApiResult<FriendInfo> Iar = gson.fromJson(m.getData().getString("result"),
                new TypeToken<IPartApiResult<FriendInfo>>() {}.getType());
        html.findViewById(R.id.loading_mask).setVisibility(View.GONE);
        // A missing nxtUri becomes an empty string, the value that stops onScroll from calling
        // loadFriends() again.
        if(Iar.nxtUri == null) Iar.nxtUri = "";
        nxtUri = Iar.nxtUri;
        if (Iar.s == 1) {
            RareFunction.debug("near showTitle = "+Iar.showTitle, 2);
            html.findViewById(R.id.loading_mask).setVisibility(View.GONE);
            if (Iar.getData() != null) {
                html.findViewById(R.id.nodata).setVisibility(View.GONE);
                profiledb = new iPartDB(self);

                for (FriendInfo info : Iar.getData()) {
                    dataArray.add(info);
                    adapter.notifyDataSetChanged();
                    IpartImageCenter.Continue();
                }


                boolean refreshView = m.getData().getBoolean("refreshView");

                NearByGrid.nxtUri = Iar.nxtUri == null ? "" : Iar.nxtUri;
                // With no next page the loading footer is removed. ListView.removeFooterView()
                // just returns false when the footer is already gone, so repeating this is
                // harmless.
                if ("".equals(NearByGrid.nxtUri))
                    gv.removeFooterView(foot);
                if (dataArray.size() == 0) {
                    html.findViewById(R.id.nodata).setVisibility(View.VISIBLE);
                }
                // Saves each received user as a Profile in iPartDB on a background thread. Fields
                // are copied one to one, address takes info.from, and local_update_ts is stamped
                // with the time of the save.
                new AsyncTask<Void,Void,Void>(){
                    @Override
                    protected Void doInBackground(Void... voids) {
                        for (FriendInfo info:Iar.getData()) {
                            // reload() sets nxtUri to null, so a reload during the save stops the
                            // remaining users of this page from being written.
                            if(NearByGrid.nxtUri != null){
                                Profile t = new Profile(Integer.parseInt(info.no));
                                t.nickname = info.nickname;
                                t.age = info.age;
                                t.vip = info.vip;
                                t.job = info.job;
                                t.address = info.from;
                                t.gender = info.gender;
                                t.img = info.img;
                                t.date_type = info.date_type;
                                t.date_time = info.date_time;
                                t.date_pay = info.date_pay;
                                t.dateText = info.dateText;
                                t.mutterIds = info.mutterIds;
                                t.mutterMsg = info.mutterMsg;
                                t.show = info.show;
                                t.distance = info.distance;
                                t.local_update_ts = System.currentTimeMillis();
                                    t.Save(profiledb);
                            }
                        }

                        return null;
                    }
                }.execute();

            } else {
                NearByGrid.nxtUri = Iar.nxtUri == null ? "" : Iar.nxtUri;
                if (dataArray.size() == 0) {
                    html.findViewById(R.id.nodata).setVisibility(View.VISIBLE);
                }
            }
        }
        else if (Iar.s == -999) {
            self.LogoutClick("NearByGrid");
        }
        else if (Iar.s < -10000) {
            try {
                RareFunction.ToastMsg(self, Iar.sysDesc);
            } catch (Exception e) {
                Error_log.ipart_ErrProcess(e,m);
            }
        }else{
            ((TextView)html.findViewById(R.id.textView2)).setText("galsarex_error00001840");
			html.findViewById(R.id.nogps_btn).setVisibility(View.GONE);
            html.findViewById(R.id.nosignal).setVisibility(View.VISIBLE);

        }

        // A user count not divisible by row_num means a partly filled last row, which is taken as
        // the final page, so the footer is dropped. With row_num 2, 31 users remove it while 30
        // keep it.
        if(dataArray.size() % row_num != 0)
            gv.removeFooterView(foot);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from location settings reruns loadCache() to check the signal state again.
        if(requestCode == 3434)
        loadCache();
        // A result code of 8 from the search screen clears CommonFunction's cache and restarts the
        // list. A failure while clearing is only printed, so the reload still happens.
        if(requestCode == 117 && resultCode == 8)
        {
            try {
                CommonFunction.CleanCache(self);
            } catch (Exception e) {
                e.printStackTrace();
            }
            reload();
        }
    }

    /**
     * Sets the search tag from the d parameter of nxtUri, not from the uri argument. It takes the
     * first "d=", reads up to the next "&" or the end, and parses the digits; for "...&d=4&..."
     * the value 4 selects the same label loadCache() uses for option 4. Values other than 1, 2, 4
     * and 8 get the option 0 label, and a non-numeric value throws NumberFormatException.
     */
    private void SetTagText(String uri){
        int i = nxtUri.indexOf("d=");
        if(i > -1){
            int e = nxtUri.indexOf("&", i);
            if(e == -1) e = nxtUri.length();
            TextView txt = (TextView)html.findViewById(R.id.tv_search_tag);
            txt.setVisibility(View.VISIBLE);
            switch (Integer.parseInt(nxtUri.substring(i+2, e))){
                default:
                case 0:
                    txt.setText(getString(R.string.ezdating_string00000022));
                    break;
                case 1:
                    txt.setText(R.string.ezdating_string00000266);
                    break;
                case 2:
                    txt.setText(R.string.ezdating_string00000267);
                    break;
                case 4:
                    txt.setText(R.string.ezdating_string00000268);
                    break;
                case 8:
                    txt.setText(R.string.ezdating_string00000269);
                    break;
            }
        }
    }
}
