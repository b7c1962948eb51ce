/*
 * Shows people near the user in a two-column grid that grows page by page from a location search
 * API, with a menu for sorting, searching and starting a greeting request. onActivityCreated wires
 * the views and calls loadCache, which fetches the first page when nothing is held yet. Scrolling
 * to the end, pull-to-refresh, sorting and returning from search or location settings all lead to
 * loadFriends, directly or through reload. Each page request replies through a pageHandler wrapper
 * tagged with reloadGen, so only replies from the latest reload reach handler. Handler case 1
 * parses the page into dataArray and notifies the adapter, while the greeting request uses codes
 * 301 and -301 on handler directly.
 */
package com.ed.mvc.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.baoyz.widget.PullRefreshLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;
import com.galsarex.config.AppConfig;
import com.galsarex.config.SearchConfig;
import com.galsarex.config.UserConfig;
import com.galsarex.function.CommonFunction;
import com.galsarex.function.RareFunction;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.moudle.ScreenAdmin;
import com.galsarex.moudle.ScreenEvent;
import com.galsarex.obj_class.FriendInfo;
import com.galsarex.obj_gson.IPartApiResult;
import com.galsarex.part.IpartFragment;
import com.galsarex.part.UnreadCenter;
import com.galsarex.record.Error_log;
import com.galsarex.search.Search_NearBy;
import com.galsarex.setting.LoveBomb_v2;
import com.ed.mvc.activity.EDBillActivity;
import com.ed.mvc.controller.AccountKitController;
import com.ed.mvc.model.UnreadItem;
import com.ed.mvc.tool.MyStyleDrawable;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import galsarex.com.eddate.R;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedList;

import jp.wasabeef.glide.transformations.BlurTransformation;

import org.json.JSONException;
import org.json.JSONObject;

public class NearByV2 extends IpartFragment {

    /**
     * Scroll metrics refreshed on every onScrolled call: the children currently laid out, the
     * items in the adapter, and the first visible position.
     */
    int pastVisiblesItems,  visibleItemCount, totalItemCount;
    /**
     * Single shared instance handed out by getInstance. Because the list state lives in fields, a
     * reused instance keeps its loaded friends when its view is recreated.
     */
    private static IpartFragment instance = null;
    private RecyclerViewAdapter recyclerViewAdapter;
    private ProgressDialog m_progress;
    /**
     * Backing list that the adapter reads directly, so every change to it must be followed by a
     * notify call on recyclerViewAdapter.
     */
    private ArrayList<FriendInfo> dataArray = new ArrayList<FriendInfo>();
    private GridLayoutManager gridLayoutManager;
    /**
     * nxtUri has three states that loadFriends branches on. Null means no page has been fetched
     * yet, so it builds the first-page search. Empty means the server gave no next page, so
     * nothing is requested. Any other value is fetched as the next page. sort holds "", "p" or "t"
     * from showSortAlert and is sent only when it is non-empty.
     */
    private String nxtUri = null, sort="";
    /**
     * Used only for the paging analytics event in handler case 1; see that case for how it
     * advances.
     */
    private int page = 0;
    /**
     * Column count of the grid.
     */
    private final int row_num = 2;
    /**
     * Blocks overlapping requests. loadFriends sets it and clears it if it fails; otherwise only
     * handler cases 1 and -1, or reload, clear it.
     */
    private boolean loading = false;
    /**
     * Bumped by reload; pageHandler compares against it to discard replies to requests started
     * before the latest reload.
     */
    private int reloadGen = 0;
    AdView mAdView;


    @BindView(R.id.rec_layout)     RecyclerView rec_layout;
    @BindView(R.id.btn_home)       View btn_home;
    @BindView(R.id.btn_lovbomb)    View btn_lovbomb;
    @BindView(R.id.btn_search)     View btn_search;
    @BindView(R.id.nosignal)       View nosignal;
    @BindView(R.id.nogps_btn)      View nogps_btn;
    @BindView(R.id.nodata)         View nodata;
    @BindView(R.id.iv_moremenu)    View iv_moremenu;
    @BindView(R.id.div_submenu)    View div_submenu;
    @BindView(R.id.tv_search_tag)  TextView tv_search_tag;
    @BindView(R.id.refresh)        PullRefreshLayout refresh;
    @BindView(R.id.tv_unread)      TextView tv_unread;
    @BindView(R.id.tv_window_title) View tv_window_title;
    @BindView(R.id.title_arrow)    View title_arrow;

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static IpartFragment getInstance(){
        if(instance==null)
            instance = new NearByV2();
        return instance;
    }

    @Override
    public void onDestroy() {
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
        self.OpenTag();
        ga.setNowScreenName("附近");
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
        // Refreshes the unread badge from the current counts, then registers for later changes so
        // the badge keeps updating while the fragment is shown.
        initINTBadage(UnreadCenter.getInstance(self).getUnreadItem());
        UnreadCenter.getInstance(self).setSubListener(onBadageInterface);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent. ButterKnife then fills every @BindView field from this view,
        // so those fields stay null until this runs.
        View view=inflater.inflate(R.layout.z_ed_fragment_nearby_v2,null);
        ButterKnife.bind(this,view);
        return view;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        m_progress = new ProgressDialog(self);
        initRefresh();
        m_progress.setMessage(getResources().getString(R.string.ezdating_string00000259));
        // The adapter and the scroll listener both read dataArray and gridLayoutManager, so these
        // must be set before loadCache can trigger the first fetch.
        gridLayoutManager = new GridLayoutManager(self,row_num);
        rec_layout.setLayoutManager(gridLayoutManager);
        recyclerViewAdapter = new RecyclerViewAdapter();
        rec_layout.setAdapter(recyclerViewAdapter);
        rec_layout.setOnScrollListener(recylerScroller);
        nogps_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 3434 is matched in onActivityResult, which reloads whatever the
                // settings screen returns.
                startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), 3434);
            }
        });
        tv_window_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSortAlert();
            }
        });
        title_arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSortAlert();
            }
        });
        btn_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                self.OpenLeftMenu();
            }
        });
        iv_moremenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the submenu. The search and greeting buttons call performClick on this
                // button to close the submenu before acting.
                if(div_submenu.getVisibility()==View.VISIBLE)
                    div_submenu.setVisibility(View.GONE);
                else
                    div_submenu.setVisibility(View.VISIBLE);
            }
        });
        btn_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iv_moremenu.performClick();
                ga.sendEvent("附近", "搜尋", null, 1);
                startActivityForResult(new Intent(self, Search_NearBy.class), 117);
            }
        });
        btn_lovbomb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iv_moremenu.performClick();
                CallLoveBomb();
            }
        });
        // Runs last because a fetch needs the views, the adapter and the refresh layout set up
        // above.
        loadCache();
    }


    public void CallLoveBomb() {
        // A true result from checkMobileAuth stops here, before any dialog is shown or request is
        // sent.
        if(new AccountKitController(self).checkMobileAuth()){
            //still not verify
            return;
        }
        // show can throw BadTokenException when the hosting window is no longer valid; the request
        // is still sent without the dialog.
        try {
            m_progress.show();
        }catch (WindowManager.BadTokenException localBadTokenException) {
            localBadTokenException.printStackTrace();
        }
        RareFunction.debug("AiOut", "handler 301 CallLoveBomb", 2);
        // The reply goes to handler directly, not through pageHandler, so reload does not drop it.
        // Code 301 carries the result and -301 only closes the dialog.
        new HttpLoader( AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/gt/chat/index.php?", handler, 301, -301)
                .set_paraData("type", "fetchStmt").setGet().start();
    }
    private void showSortAlert(){
        // Three entries in a fixed order that matches the switch below, with a check mark on the
        // current sort: empty for the first entry, "p" and "t" for the others.
        CharSequence[] cSequence = new CharSequence[]{
                (sort.length()==0) ? self.getString(R.string.ezdating_string00000039) + "✓" : self.getString(R.string.ezdating_string00000039)  ,
                ( sort.equals("p") ) ? self.getString(R.string.ezdating_string00000393) + "✓" : self.getString(R.string.ezdating_string00000393) ,
                ( sort.equals("t") ) ? self.getString(R.string.ezdating_string00000392) + "✓" : self.getString(R.string.ezdating_string00000392) ,
        };
        new AlertDialog.Builder(self)
                .setItems(cSequence, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            DialogInterface dialoginterface, int i) {
                        // Picking any entry, including the one already selected, sets sort and
                        // reloads from the first page; the index is the tapped position.
                        switch (i) {
                            case 0:
                                sort="";
                                ga.sendEvent("約會", "約會排序", "全部", 1);
                                reload();
                                break;
                            case 1:
                                sort="p";
                                ga.sendEvent("約會", "約會排序", "依人氣", 1);
                                reload();
                                break;
                            case 2:
                                sort="t";
                                ga.sendEvent("約會", "約會排序", "依時間", 1);
                                reload();
                                break;
                            default:
                                break;
                        }
                        dialoginterface.dismiss();
                    }
                })
                .show();
    }
    void initINTBadage(UnreadItem unreadItem) {
        // onBadageInterface can call this while no view is bound, so it returns early when the
        // field is null.
        if(tv_unread ==null)return;
        // Shows the letter N rather than a count when USR_VST is positive; zero or a negative
        // value hides the badge.
        if(unreadItem.USR_VST > 0){
            tv_unread.setVisibility(View.VISIBLE);
            tv_unread.setText("N");
        }else{
            tv_unread.setVisibility(View.GONE);
        }

    }


    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        super.onActivityResult(requestCode, responseCode, data);
        switch (requestCode) {
            case 3434:
                nosignal.setVisibility(View.GONE);
                reload();
                break;
            case 117:// 從搜尋結束回來 狀態有變的話 就刷新一次
                // Only result code 8 from the search screen counts as changed filters. The cache
                // is then cleared, a failure there is only printed, and the list reloads either
                // way.
                if (responseCode == 0x8) {
                    try {
                        CommonFunction.CleanCache(self);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    reload();
                }
                break;
        }
    }
    private void loadCache() {
        // When the lowest bit of AppConfig.System_state is clear, only the nosignal view is shown
        // and nothing is loaded.
        if ((AppConfig.System_state & 1) == 1) {
            nosignal.setVisibility(View.GONE);
            RareFunction.debug("loadCache",  4);
            // Sets the filter label from NearByOption with the same mapping loadFriends uses; any
            // value other than 1, 2, 4, 8 and 16, including 0, gets the default label.
            switch (SearchConfig.NearByOption) {
                case 1:
                    tv_search_tag.setText(R.string.ezdating_string00000266);
                    break;
                case 2:
                    tv_search_tag.setText(R.string.ezdating_string00000267);
                    break;
                case 4:
                    tv_search_tag.setText(R.string.ezdating_string00000268);
                    break;
                case 8:
                    tv_search_tag.setText(R.string.ezdating_string00000269);
                    break;
                case 16:
                    tv_search_tag.setText(R.string.ezdating_string00000270);
                    break;
                default:
                    tv_search_tag.setText(getString(R.string.ezdating_string00000022));
            }
            // Fetches only when no page has been received yet, so a recreated view on the shared
            // instance shows the list it already holds.
            if (dataArray.size()==0 && nxtUri == null) {
                loadFriends();
            }
        }else
            nosignal.setVisibility(View.VISIBLE);
    }
    void initRefresh(){
        MyStyleDrawable msd = new MyStyleDrawable(self, refresh);
        refresh.setRefreshDrawable(msd);
        refresh.setColorSchemeColors(getResources().getColor(R.color.refresh_drawable_arraw));
        // Pull-to-refresh restarts the list from the first page.
        refresh.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });
    }
    private void reload() {
        RareFunction.debug("reload",4);
        // The order matters. The generation bump makes pageHandler drop replies still in flight.
        // Clearing nxtUri makes loadFriends build a first-page search. Clearing loading lets that
        // search start even if an older request never answered.
        reloadGen++;
        nxtUri = null;
        // Runs before loadFriends, which reads SearchConfig's age and distance fields.
        SearchConfig.Reload(self);
        dataArray.clear();
        loading=false;
        loadFriends();
        // The adapter reads dataArray directly, so it must be told the list was emptied before the
        // new page arrives.
        recyclerViewAdapter.notifyDataSetChanged();
    }
    private Handler pageHandler() {
        // Captured once per request. For example, a request started at generation 3 whose reply
        // arrives after a pull-to-refresh raised reloadGen to 4 is ignored. Its items are not
        // appended to the new list, and its loading reset does not affect the new request.
        final int gen = reloadGen;
        return new Handler() {
            public void handleMessage(Message msg) {
                if (gen == reloadGen)
                    handler.handleMessage(msg);
            }
        };
    }
    private boolean loadFriends() {
        // Returns false when a request is already pending or when setup throws. Otherwise it
        // returns true, even when nxtUri is empty and nothing is sent; in that case loading stays
        // true, which stops scroll-triggered paging until reload clears it.
        if (!loading ) {
            loading = true;
            try {
                // Element 1 is sent as x and element 0 as y.
                double[] doubleLoc = RareFunction.getUserLastLocation(self);
                if (nxtUri == null) {
                    String url = AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/gt/location/index.php?";
                    HttpLoader httpLoader = new HttpLoader(url, pageHandler(), 1, -1);
                    httpLoader.set_paraData("type", "searchNearby");
                    httpLoader.set_paraData("x", doubleLoc[1]);
                    httpLoader.set_paraData("y", doubleLoc[0]);
                    if(sort.length()>0)
                        httpLoader.set_paraData("sort", sort);
                    // Asks for the gender opposite to the current user's: a female user searches
                    // for M, and anyone else searches for F.
                    if(UserConfig.getInstance().isFemale())
                        httpLoader.set_paraData("gender", "M");
                    else
                        httpLoader.set_paraData("gender", "F");
                    httpLoader.set_paraData("size", 30);

                    // The age bounds are sent as a pair, and only when the start age is positive.
                    if(SearchConfig.AgeStart > 0) {
                        httpLoader.set_paraData("age_s", SearchConfig.AgeStart);
                        httpLoader.set_paraData("age_e", SearchConfig.AgeEnd);
                    }
                    RareFunction.debug("near NearByOption:" + SearchConfig.NearByOption, 2);
                    // Maps the option to the distance parameter d (1→5, 2→10, 4→30, 8→100,
                    // 16→1000, 0→0) and updates the label. Any other value sends no d and leaves
                    // the label unchanged.
                    switch (SearchConfig.NearByOption) {
                        case 1:
                            RareFunction.debug("near 5km", 2);
                            httpLoader.set_paraData("d", 5);
                            tv_search_tag.setText(R.string.ezdating_string00000266);
                            break;
                        case 2:
                            RareFunction.debug("near 10km", 2);
                            httpLoader.set_paraData("d", 10);
                            tv_search_tag.setText(R.string.ezdating_string00000267);
                            break;
                        case 4:
                            RareFunction.debug("near 30km", 2);
                            httpLoader.set_paraData("d", 30);
                            tv_search_tag.setText(R.string.ezdating_string00000268);
                            break;
                        case 8:
                            RareFunction.debug("near 100km", 2);
                            httpLoader.set_paraData("d", 100);
                            tv_search_tag.setText(R.string.ezdating_string00000269);
                            break;
                        case 16:
                            RareFunction.debug("near 1000km", 2);
                            httpLoader.set_paraData("d", 1000);
                            tv_search_tag.setText(R.string.ezdating_string00000270);
                            break;
                        case 0:
                            httpLoader.set_paraData("d", 0);
                            RareFunction.debug("near 距離不限", 2);
                            tv_search_tag.setText(getString(R.string.ezdating_string00000022));
                            break;
                    }
                    // The spinner is shown only for first-page requests; handler case 1 or -1
                    // clears it.
                    refresh.setRefreshing(true);
                    httpLoader.setGet().start();
                    // page restarts at 0 for a new list.
                    page = 0;
                } else if (!"".equals(nxtUri)) {
                    page++;
                    // Next pages reuse the server-supplied URL as it is, appending only
                    // refreshView, so filters and sort come from that URL rather than from the
                    // current settings.
                    new HttpLoader(nxtUri, pageHandler(), 1, -1).set_appendData("refreshView", true).setGet().start();
                }
                return true;
            } catch (Exception e) {
                // Any failure above, for example in the location lookup or parameter setup,
                // releases the loading flag so a later scroll or refresh can retry.
                e.printStackTrace();
                loading = false;
                return false;
            }
        }else
            return false;
    }
    private RecyclerView.OnScrollListener recylerScroller = new RecyclerView.OnScrollListener() {
        // Index of the first visible item at the previous callback, used to tell the scroll
        // direction.
        private int prevPos = 0;
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            visibleItemCount = gridLayoutManager.getChildCount();
            totalItemCount = gridLayoutManager.getItemCount();
            pastVisiblesItems = gridLayoutManager.findFirstVisibleItemPosition();
            try {
                // Any scroll closes the submenu; exceptions here are ignored.
                if(div_submenu.getVisibility() == View.VISIBLE)
                    div_submenu.setVisibility(View.GONE);
            }catch (Exception e){}
            int currPos = gridLayoutManager.findFirstVisibleItemPosition();
            // Moving further down the list calls self.CloseTag and moving back up calls
            // self.OpenTag; an unchanged first position does neither.
            if (currPos > prevPos) {
                self.CloseTag();
                prevPos = currPos;
            } else {
                if (currPos < prevPos) {
                    self.OpenTag();
                    prevPos = currPos;
                }
            }
            if (!loading) {
                // Fetches the next page once the last adapter item is on screen. For example,
                // first visible position 24 plus 6 laid-out children reaches 30 items. The loading
                // flag stops repeated callbacks while a request is pending.
                if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                    loadFriends();
                }
            }
        }
    };
    UnreadCenter.OnBadageInterface onBadageInterface = new UnreadCenter.OnBadageInterface() {
        @Override
        public void onBadageChangeListener(UnreadItem item) {
            initINTBadage(item);
        }
    };

    /**
     * Shared reply target: page replies arrive here only through pageHandler, and greeting replies
     * arrive directly.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            RareFunction.debug("AiOut", "near handler(" + msg.what + ") = " + msg.getData(), 2);
            switch (msg.what) {
                case 1:// 接收完server傳回來的資料
                    try {
                        String url = "[附近列表](" + AppConfig.SIDE + "/gt/location/index.php?type=searchNearby)";
                        // A failure while sending the timing report is printed and does not stop
                        // the page from being processed.
                        ga.sendUserTiming("APIResponseTiming", msg.getData().getLong("usedtime"), url, "" + msg.getData().getInt("STATUSCODE_RESULT"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        // How page advances: the first-page reply sees 0, logs nothing and sets
                        // page to 1. The next-page request raises it to 2, so that reply logs
                        // PageNumber[2] and leaves page at 3.
                        if (page > 0)
                            ga.sendEvent("附近", "滑動", "PageNumber[" + page + "]", 1);
                        page++;
                        // Parsing appends to dataArray and updates nxtUri before the adapter is
                        // notified. On failure the spinner and the loading flag are still cleared,
                        // so paging is not stuck.
                        parseFriendsGson(msg);
                        refresh.setRefreshing(false);
                        recyclerViewAdapter.notifyDataSetChanged();
                        loading = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                        refresh.setRefreshing(false);
                        loading = false;
                        Error_log.ipart_ErrProcess(e, msg);
                    }
                    break;
                case -1:
                    refresh.setRefreshing(false);
                    loading = false;
                    // nxtUri is unchanged and loading is cleared, so the next scroll retries the
                    // same request.
                    RareFunction.ToastMsg(self, self.getString(R.string.ezdating_string00000236));
                    break;
                case 301:
                    if (m_progress != null) {
                        m_progress.dismiss();
                    }
                    try {
                        // A UNO of 0 returns here, which skips the CheckScreen call after the try.
                        if(UserConfig.getInstance().UNO == 0)return;
                        JSONObject jsonObject = new JSONObject(msg.getData().getString("result"));
                        int s = jsonObject.getInt("s");
                        // An s of 1 enables the feature; any other s disables it and shows the
                        // server's sysDesc.
                        if (s == 1) {
                            AppConfig.LoveBombEnable = true;
                            int left = 0;
                            // A missing or null left counts as 0.
                            if (!jsonObject.isNull("left"))
                                left = jsonObject.getInt("left");
                            // The greeting screen opens when credits remain, and also for
                            // non-female users with none left (it then receives left 0). A female
                            // user with none left only gets a toast.
                            if (left > 0) {
                                Intent intent = new Intent(self, LoveBomb_v2.class);
                                intent.putExtra("pay_item", jsonObject.optInt("pay_type"));
                                intent.putExtra("stmt", jsonObject.optString("stmt"));
                                intent.putExtra("num", jsonObject.optString("num"));
                                intent.putExtra("stmt_custom", jsonObject.optString("stmt_custom"));
                                intent.putExtra("stmt_custom_status", jsonObject.optInt("stmt_custom_status"));
                                intent.putExtra("left", left);
                                // The screen is queued through ScreenAdmin rather than started
                                // here, and CheckScreen is then asked to show it.
                                ScreenAdmin.addEvent(new ScreenEvent(self, intent));
                                ScreenAdmin.CheckScreen();
                                ga.sendEvent("附近", "打招呼", null, 1);

                            }else{
                                if(UserConfig.getInstance().isFemale())
                                    RareFunction.ToastMsg(self,self.getString(R.string.ezdating_string00000296));
                                else{
                                    Intent intent = new Intent(self, LoveBomb_v2.class);
                                    intent.putExtra("pay_item", jsonObject.optInt("pay_type"));
                                    intent.putExtra("stmt", jsonObject.optString("stmt"));
                                    intent.putExtra("num", jsonObject.optString("num"));
                                    intent.putExtra("stmt_custom", jsonObject.optString("stmt_custom"));
                                    intent.putExtra("stmt_custom_status", jsonObject.optInt("stmt_custom_status"));
                                    intent.putExtra("left", left);
                                    ScreenAdmin.addEvent(new ScreenEvent(self, intent));
                                    ScreenAdmin.CheckScreen();
                                    ga.sendEvent("附近", "打招呼", null, 1);
                                }
                            }
                        } else {
                            AppConfig.LoveBombEnable = false;
                            String sysDesc = jsonObject.getString("sysDesc");
                            RareFunction.ToastMsg(self, sysDesc);
                        }
                    } catch (JSONException e) {
                        Error_log.ipart_ErrProcess(e);
                    } catch (NumberFormatException e) {
                        Error_log.ipart_ErrProcess(e);
                    } catch (Exception e) {
                        Error_log.ipart_ErrProcess(e, msg);
                    }
                    // Runs after success or after any caught error; only the UNO check above skips
                    // it.
                    ScreenAdmin.CheckScreen();
                    break;
                case -301:
                    if (m_progress != null) {
                        m_progress.dismiss();
                    }
                    break;
            }
        }
    };
    /**
     * Reads the reply's result string as JSON. A malformed reply makes Gson throw, and handler
     * case 1 catches and logs that.
     */
    @SuppressWarnings("unchecked")
    void parseFriendsGson(Message msg) throws UnsupportedEncodingException{
        Gson gson = new Gson();
        // The TypeToken captures the generic IPartApiResult<FriendInfo> type so Gson can fill the
        // typed data list.
        Type type = new TypeToken<IPartApiResult<FriendInfo>>() {}.getType();
        IPartApiResult<FriendInfo> ipartGson = gson.fromJson(msg.getData().getString("result"), type);
        // A null nxtUri is stored as empty, which ends paging in loadFriends. This runs before the
        // status check, so every status updates it.
        nxtUri = ipartGson.nxtUri == null ? "" : ipartGson.nxtUri;
        if (ipartGson.s == 1) {
            RareFunction.debug("near showTitle = " + ipartGson.showTitle,2);
            tv_search_tag.setText(ipartGson.showTitle);
            // Items are appended, never replaced, because pages accumulate. nodata is shown only
            // when the whole list is still empty after this page.
            if (ipartGson.getData() != null) {
                nodata.setVisibility(View.GONE);
                for (FriendInfo day : (LinkedList<FriendInfo>) ipartGson.getData()) {
                    dataArray.add(day);
                }
                nxtUri = ipartGson.nxtUri == null ? "" : ipartGson.nxtUri;
                if (dataArray.size() == 0)
                    nodata.setVisibility(View.VISIBLE);
            } else {
                nxtUri = ipartGson.nxtUri == null ? "" : ipartGson.nxtUri;
                if (dataArray.size() == 0)
                    nodata.setVisibility(View.VISIBLE);
            }
        } else if (ipartGson.s == -999) {
            self.LogoutClick("NearByGrid");
        } else if (ipartGson.s < -10000) {
            try {
                RareFunction.ToastMsg(self, ipartGson.sysDesc);
            } catch (Exception e) {
                Error_log.ipart_ErrProcess(e, msg);
            }
        }
    }

    /**
     * Binding reads UserConfig on every call, so a change to VIP, gender or nearby_block shows on
     * the next bind.
     */
    public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.Holder> {
        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.location_nearby_griditem, parent, false);
            return new Holder(itemView);
        }

        @Override
        public void onBindViewHolder(final Holder holder, int position) {
            final FriendInfo f = dataArray.get(position);
            // An is_online of 0 hides the dot but keeps its space (INVISIBLE), while a non-VIP
            // badge is removed from the layout (GONE).
            if(f.is_online == 0){
                holder.iv_online.setVisibility(View.INVISIBLE);
            }else{
                holder.iv_online.setVisibility(View.VISIBLE);
            }
            if(f.vip == 1){
                holder.iv_vip.setVisibility(View.VISIBLE);
            }else{
                holder.iv_vip.setVisibility(View.GONE);
            }
            holder.div_name.setText(f.nickname);
            holder.div_from.setText(f.distance);
            // Concatenated with an empty string so the int age is shown as text;
            // TextView.setText(int) would treat the number as a resource id.
            holder.div_age.setText(""+f.age);
            holder.div_msg.setText(f.signature);

            // The placeholder is set first so a recycled cell does not show the previous person's
            // photo while Glide loads.
            holder.iv_photo.setImageResource(R.drawable.loading_icon_1_0);
            RequestOptions requestOptions = RequestOptions.bitmapTransform(new MultiTransformation<Bitmap>(new CenterCrop()));
            // When nearby_block is 1, photos are blurred for users who are neither VIP nor female;
            // otherwise each photo is only centre-cropped.
            if(UserConfig.getInstance().nearby_block==1){
                if(UserConfig.getInstance().vip == 1 || UserConfig.getInstance().isFemale()) {
                    requestOptions = RequestOptions.bitmapTransform(new MultiTransformation<Bitmap>(new CenterCrop()));
                    Glide.with(holder.iv_photo.getContext())
                            .load(f.img)
                            .apply(requestOptions)
                            .into(holder.iv_photo);
                }else{
                    RequestOptions requestOptions_b = RequestOptions.bitmapTransform(new MultiTransformation<Bitmap>(new BlurTransformation(25, 5),new CenterCrop()));
                    Glide.with(holder.iv_photo.getContext())
                            .load(f.img)
                            .apply(requestOptions_b)
                            .into(holder.iv_photo);
                }
            }else{
                Glide.with(holder.iv_photo.getContext())
                        .load(f.img)
                        .apply(requestOptions)
                        .into(holder.iv_photo);
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same gate as the photo: a blocked user is sent to EDBillActivity with a
                    // toast instead of the profile. For allowed users, initial is passed
                    // multiplied by 1000.
                    if(UserConfig.getInstance().nearby_block==1){
                        if(UserConfig.getInstance().vip == 1 || UserConfig.getInstance().isFemale()) {
                            ga.sendEvent("附近", "他人檔案", "UserId["+f.no+"]", 1);
                            self.OtherProfileClick(Integer.parseInt(f.no), Long.parseLong(f.initial) * 1000L);
                        }else{
                            Intent intent = new Intent(self, EDBillActivity.class);
                            startActivity(intent);
                            RareFunction.ToastMsg(self,self.getString(R.string.ezdating_string00000456));
                        }
                    }else {
                        ga.sendEvent("附近", "他人檔案", "UserId["+f.no+"]", 1);
                        self.OtherProfileClick(Integer.parseInt(f.no), Long.parseLong(f.initial) * 1000L);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // The size follows dataArray at call time, which is why every change to the list is
            // followed by notifyDataSetChanged.
            return dataArray.size();
        }
        /**
         * Seven view fields that ButterKnife.bind fills in the constructor and its Unbinder nulls
         * again.
         */
        public class Holder extends RecyclerView.ViewHolder{
            @BindView(R.id.iv_vip)      ImageView iv_vip;
            @BindView(R.id.iv_online)   ImageView iv_online;
            @BindView(R.id.iv_photo)     ImageView iv_photo;
            @BindView(R.id.div_from)    TextView div_from;
            @BindView(R.id.div_name)    TextView div_name;
            @BindView(R.id.div_age)     TextView div_age;
            @BindView(R.id.div_msg)     TextView div_msg;
            public Holder(View itemView) {
                super(itemView);
                // Binding happens in the constructor so the fields are ready before
                // onBindViewHolder first uses this holder.
                ButterKnife.bind(this,itemView);
            }
        }

    }
}
