/*
 * Shows a paged feed of posts in a ListView, with pull-to-refresh, endless scrolling, likes, photo
 * strips and ad rows. load sends a request to get_msg_nearby.php, and its reply passes through a
 * per-load filter into handler. For a page reply, handler calls parseMurMur, which appends items
 * to the static arrayList and advances the nt cursor. For a background check, it calls
 * parseMurMurbg, which can offer a newer first page behind the newdata button. The Loading, isEnd
 * and load_count flags decide when a load may start and when paging stops; images come back to
 * handler as ImageBox messages and are kept in an LRU cache keyed by image uri, which getView
 * reads first.
 */
package com.galsarex.murmur;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baoyz.widget.PullRefreshLayout;
import com.galsarex.action.Action_PhoneGameList;
import com.galsarex.action.Action_PhoneGameList2;
import com.galsarex.bill.Action_NewWindow;
import com.galsarex.config.AppConfig;
import com.galsarex.config.UserConfig;
import com.galsarex.function.CacheBuilder;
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
import com.ed.mvc.controller.AccountKitController;
import com.ed.mvc.model.UnreadItem;
import com.ed.mvc.tool.MyStyleDrawable;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;

import galsarex.com.eddate.R;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class MurMur_Nearby extends IpartFragment {
    /**
     * Static, so the loaded posts outlive the fragment's view; getView, the click listeners and
     * both parse methods all index into it by row position.
     */
    public static ArrayList<MurMur_ListRes> arrayList = new  ArrayList<MurMur_ListRes>() ; // 第一次叫出的array
    /**
     * Paging cursor: the ts of the last item appended, sent as "nt" by load(false); null means the
     * next load asks for the first page.
     */
    static String nt = null;
    /**
     * The one shared fragment handed out by newInstance.
     */
    private static MurMur_Nearby instance = null;
    /**
     * Time of the last page reply; onResume compares it with AppConfig.loadLimit to decide whether
     * to run a background check for newer posts.
     */
    private static long loadTs = 0;
    public SwingBottomInAnimationAdapter baseAdapter;
    private PullRefreshLayout refresh;
    /**
     * Next-page uri from the last successful reply, or "" when the reply had none.
     */
    String nxtUrl;
    /**
     * Counts failed replies; both parse methods set isEnd once it has already reached 4 before the
     * increment, so the fifth failure stops paging.
     */
    byte load_count = 0;
    /**
     * Bumped by every load; a reply is handled only if it belongs to the latest load.
     */
    int loadSeq = 0;
    /**
     * Loading is true while a request is out and blocks further loads; isEnd blocks loads until a
     * pull-to-refresh clears it.
     */
    boolean Loading = false, isEnd = false;
    float Ratio = (float) 1.0;
    MurMur_Nearby list;
    /**
     * First visible row from the previous scroll callback, compared with the next one to tell the
     * scroll direction.
     */
    int prevPos = 0;
    ListView ls;
    TextView tv;
    /**
     * Bitmap cache keyed by image uri, filled by the 987 case of handler and read by getView
     * before it asks for a download.
     */
    private LruCache<String, Bitmap> mMemoryCache;

    /**
     * Redraws the unread badges whenever UnreadCenter reports a change; registered at the end of
     * onCreateView.
     */
    UnreadCenter.OnBadageInterface onBadageInterface = new UnreadCenter.OnBadageInterface() {
        public void onBadageChangeListener(UnreadItem unreadItem) {
            updateViewCount();
        }
    };

    /**
     * Creates the fragment on the first call and returns that same object on every later call.
     */
    public static IpartFragment newInstance() {
        if (instance == null) {
            instance = new MurMur_Nearby();
        }
        return instance;
    }

    @Override
    public void onResume() {
        ga.setNowScreenName("熱門自拍");
        RareFunction.debug("mur MurMur_Nearby onResume");
            // An empty list means nothing is loaded yet, or a refresh cleared it, so a first page
            // is requested.
            if (arrayList.size() == 0 ) {
                load(false);
            }
        // With posts already held, the masks are hidden at once. If the last reply is older than
        // AppConfig.loadLimit, a background check is sent; load(true) never changes the list
        // itself and can only reveal the newdata button.
        if (arrayList.size() > 0 && html != null) {
            html.findViewById(R.id.nodata).setVisibility(View.GONE);
            html.findViewById(R.id.loading_mask).setVisibility(View.GONE);
            if (System.currentTimeMillis() - loadTs> AppConfig.loadLimit) {
                load(true);
            }
        }
        super.onResume();
        self.OpenTag();
        if(isAdded()){
            // Passes request code 774 to the base class, the same code handler uses after each
            // page reply.
            super.onActivityResult(774,0,null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        html = inflater.inflate(R.layout.murmur_nearby, null);
        list = this;
        // The mask stays up until a parse method hides it, or until onResume does when posts are
        // already held.
        html.findViewById(R.id.loading_mask).setVisibility(View.VISIBLE);
        ((Button) html.findViewById(R.id.newdata)).setText("⬆"+self.getString(R.string.ezdating_string00000408).replaceAll("##", self.getString(R.string.ezdating_string00000125)) );

        Ratio = RareFunction.getPixelRatio(self);
        // The cache is taken anew with each view, since onDestroyView evicts everything in it.
        mMemoryCache = CacheBuilder.getImgCacheSpaceStrkey();

        html.findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                self.OpenLeftMenu();
            }
        });

        // The listener for this first tab is empty, so tapping it does nothing.
        html.findViewById(R.id.div_menu1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        html.findViewById(R.id.div_menu2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                self.MurMur_FavClick();
                ga.sendEvent("自拍", "點擊tab", "見面自拍", 1);
            }
        });

        html.findViewById(R.id.div_menu3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                self.MurMur_MyClick();
                ga.sendEvent("自拍", "點擊tab", "我的自拍", 1);
            }
        });

        // Badges are drawn once here with the current counts; later changes arrive through
        // onBadageInterface.
        updateViewCount();

        // Guests are sent to login; others get the notice screen, and the title badge is hidden
        // before it opens.
        html.findViewById(R.id.tv_window_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserConfig.getInstance().isGuest()) {
                    self.callLogin();
                } else {
                    html.findViewById(R.id.title_num).setVisibility(View.GONE);
                    self.startActivityForResult(new Intent(self, MurMur_notice.class), 117);
                    self.overridePendingTransition(R.anim.slid_up, R.anim.not_move);
                }
            }
        });

        // Same action as tapping the title.
        html.findViewById(R.id.gdata).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserConfig.getInstance().isGuest()) {
                    self.callLogin();
                } else {
                    html.findViewById(R.id.title_num).setVisibility(View.GONE);
                    self.startActivityForResult(new Intent(self, MurMur_notice.class), 117);
                    self.overridePendingTransition(R.anim.slid_up, R.anim.not_move);
                }
            }
        });

        ls = (ListView) html.findViewById(R.id.listView);
        // Guests are sent to login; users with vip 1 and female users go straight to the posting
        // screen, while the rest first go through checkRelation.
        html.findViewById(R.id.iv_moremenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserConfig.getInstance().isGuest()) {
                    self.callLogin();
                } else if (UserConfig.getInstance().vip == 1 || UserConfig.getInstance().isFemale()) {
                    Intent InToPost = new Intent(self, PostMurMur.class);
                    self.startActivityForResult(InToPost, 117);
                } else {
                   checkRelation();
                }
            }
        });
        ls.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView arg0, int arg1) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The first visible row growing means scrolling down, which calls CloseTag;
                // shrinking calls OpenTag; an equal row changes nothing.
                if (firstVisibleItem > prevPos) {
                    self.CloseTag();
                    prevPos = firstVisibleItem;
                } else if (firstVisibleItem < prevPos) {
                    self.OpenTag();
                    prevPos = firstVisibleItem;
                }
                // Loads the next page once the last visible row is within one of the end. For
                // example, first 30, 9 visible and 40 total gives 39 >= 39. An empty list also
                // passes (0 >= -1); load's own Loading and isEnd checks keep this from repeating.
                if (firstVisibleItem + visibleItemCount >= totalItemCount - 1 && !Loading) {
                    load(false);
                }
            }
        });

        ls.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
                // The row id is used as the index into arrayList, which relies on getItemId
                // returning the position. A post opens its poster's profile from the numeric no,
                // and a non-number is caught and printed; an ad row goes to AdEvent.
                if (arrayList.get((int)arg3).ad_id == null)
                    try {
                    self.OtherProfileClick(Integer.parseInt(arrayList.get((int)arg3).no));
                    } catch (Exception e){
                       e.printStackTrace();
                    }
                else
                    AdEvent(arrayList.get((int)arg3));
            }
        });
        initAdapter();
        initRefresh();

        UnreadCenter.getInstance(self).setSubListener(onBadageInterface);

        return html;
    }

    /**
     * Sets up pull-to-refresh with the app's drawable and arrow color; each pull restarts paging
     * from the first page.
     */
    void initRefresh() {
        refresh = (PullRefreshLayout) html.findViewById(R.id.refresh);
        MyStyleDrawable msd = new MyStyleDrawable(self, refresh);
        refresh.setRefreshDrawable(msd);
        refresh.setColorSchemeColors(getResources().getColor(R.color.refresh_drawable_arraw));
        refresh.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh starts over: clearing isEnd, Loading, load_count and nt makes load
                // fetch the first page again.
                refresh.setRefreshing(true);
                isEnd = false;
                load_count = 0;
                Loading = false;
                html.findViewById(R.id.newdata).setVisibility(View.GONE);
                nt = null;
                // The new load bumps loadSeq, so a reply from any earlier load still in flight is
                // dropped and cannot land in the cleared list. Clearing after load is called still
                // comes before its reply, since replies are handled on this thread later.
                load(false);
                arrayList.clear();
                baseAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Asks the server whether this user may post, for users who are neither vip 1 nor female; the
     * reply comes back to handler as case 12.
     */
    void checkRelation() {
        String url = AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/user/app_pay_ipoint_checkV2.php?";
        // POST with t=vipother.
        HttpLoader http = new HttpLoader(url, handler, 12).set_paraData("t", "vipother");
        http.setPost().start();
    }

    /**
     * Shows an "N" on the title badge when WAL_LIK + WAL_MSG + WAL_RPY is above zero, on
     * tv_sub_unread when WAL_NEW is, and on tv_unread when USR_VST is.
     */
    void updateViewCount() {
        UnreadItem unreadItem = UnreadCenter.getInstance(self).getUnreadItem();

        if (unreadItem.WAL_LIK + unreadItem.WAL_MSG + unreadItem.WAL_RPY > 0) {
            TextView title_num = (TextView) html.findViewById(R.id.title_num);
            title_num.setText("N");
            title_num.setVisibility(View.VISIBLE);
        } else {
            html.findViewById(R.id.title_num).setVisibility(View.GONE);
        }

        TextView sub_ub = (TextView) html.findViewById(R.id.tv_sub_unread);
        if(unreadItem.WAL_NEW >0){
            sub_ub.setVisibility(View.VISIBLE);
            sub_ub.setText("N");
        }else {
            sub_ub.setVisibility(View.GONE);
        }

        TextView newuser_unepart = (TextView) html.findViewById(R.id.tv_unread);
        // tv_unread is null-checked because findViewById returns null when the inflated layout has
        // no such view.
        if (unreadItem.USR_VST > 0&&newuser_unepart!=null) {
            newuser_unepart.setVisibility(View.VISIBLE);
            newuser_unepart.setText("N");
        } else {
            if (newuser_unepart != null)
                newuser_unepart.setVisibility(View.GONE);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Wraps the row adapter in a swing-in animation adapter bound to this list view.
     */
    void initAdapter() {
        baseAdapter = new SwingBottomInAnimationAdapter(new BaseAdapter());
        baseAdapter.setAbsListView(ls);
        ls.setCacheColorHint(getResources().getColor(R.color.bg_f7));
        ls.setAdapter(baseAdapter);
    }

    /**
     * Dispatches this fragment's replies by msg.what: 12 for checkRelation, 1 and -1 for page
     * loads, 2 and -2 for background checks, and 987 for decoded images.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            RareFunction.debug("AiOut", "murnear handler(" + msg.what + ") = " + msg.getData(), 2);

            switch (msg.what) {
                case 12:
                    // Opens the relation check unless the server's "s" field is -1; a bad or
                    // non-numeric reply goes to Error_log with the raw result.
                    try {
                        JSONObject json = new JSONObject(msg.getData().getString("result"));
                        String s = json.getString("s");
                        int id = Integer.parseInt(s);
                        if (id != -1) {
                            Bundle bun = new Bundle();
                            bun.putInt("pos", msg.getData().getInt("pos"));
                            CommonFunction.OpenRelationCheck(self, msg.getData().getString("result"), bun, "個性簽名");
                        }
                    } catch (Exception e) {
                        Error_log.ipart_ErrProcess(e, msg.getData().getString("result"));
                    }
                    break;
                case 1:
                    // Reports the API response time and status code; a failure here is only
                    // printed, so parsing still runs.
                    try {
                        String gaTemp = "[熱門自拍列表]("+AppConfig.SIDE+"/moodpost/get_msg_nearby.php)";
                        ga.sendUserTiming("APIResponseTiming", msg.getData().getLong("usedtime"), gaTemp, "" + msg.getData().getInt("STATUSCODE_RESULT"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    onActivityResult(774, 774, null);
                    if(refresh!=null){
                        refresh.setRefreshing(false);
                    }
                    // loadTs is set before parsing, so even a page reply that fails to parse
                    // delays the next background check.
                    loadTs = System.currentTimeMillis();
                    parseMurMur(msg);
                    // Resumes IpartImageCenter's queue once the new rows are added.
                    IpartImageCenter.Continue();
                    break;
                // A failed background check only releases Loading, since no refresh spinner was
                // started for it.
                case -2:
                    Loading = false;
                    break;
                // A failed page load releases Loading and stops any refresh spinner. isEnd and
                // load_count stay as they are, so the next scroll to the end tries again.
                case -1:
                    Loading = false;
                    if(refresh!=null){
                        refresh.setRefreshing(false);
                    }
                    break;
                case 987:
                    // A reply without a uri or a bitmap is dropped.
                    if (((ImageBox) msg.obj).uri == null || ((ImageBox) msg.obj).bmp == null) {
                        break;
                    }
                    // getView tags each ImageView with the uri it asked for. If the row was
                    // recycled for another post in the meantime, the tag differs and the bitmap is
                    // only cached, not shown.
                    boolean current = ((ImageBox) msg.obj).uri.equals(((ImageBox) msg.obj).iv.getTag());
                    // Key 9 is used for strip thumbnails, cached unchanged. Key 5 is used for
                    // avatars, cached after RareFunction.getRectBitmap. Any other key, as with the
                    // single photo, is placed through setBitmapToViewAndDestory.
                    if (((ImageBox) msg.obj).index_key == 9) {
                        mMemoryCache.put(((ImageBox) msg.obj).uri, ((ImageBox) msg.obj).bmp);
                        if (current) ((ImageBox) msg.obj).iv.setImageBitmap(mMemoryCache.get(((ImageBox) msg.obj).uri));
                    } else if (((ImageBox) msg.obj).index_key == 5) {
                        mMemoryCache.put(((ImageBox) msg.obj).uri, RareFunction.getRectBitmap(((ImageBox) msg.obj).bmp));
                        if (current) ((ImageBox) msg.obj).iv.setImageBitmap(mMemoryCache.get(((ImageBox) msg.obj).uri));
                    } else {
                        mMemoryCache.put(((ImageBox) msg.obj).uri, ((ImageBox) msg.obj).bmp);
                        if (current) ((ImageBox) msg.obj).setBitmapToViewAndDestory();
                    }
                    break;
                case 2:
                    // Background check replies can only offer new data; they never append to the
                    // list.
                    parseMurMurbg(msg);
                    break;
            }
        }
    };

    /**
     * Reads straight from the static arrayList, so a reassigned or cleared list shows on the next
     * notifyDataSetChanged.
     */
    class BaseAdapter extends android.widget.BaseAdapter{

        @Override
        public int getCount() {
            return arrayList.size();
        }

        @Override
        public Object getItem(int arg0) {
            return arrayList.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            // The id equals the position, which onItemClick relies on.
            return arg0;
        }

        class Holder {
            ImageView iv_vip, iv_photo, iv_onephoto, iv_like, iv_msg,iv_star;
            TextView tv_likenum, tv_msgnum, tv_nickname, tv_info, tv_age, tv_lastmsg, photos_sum, tv_msg, tv_distance_time, tv_ad, tv_adtext;
            RelativeLayout div_like, div_msg, div_photos,div_adarea;
            LinearLayout div_open, scroll_manyphoto;
            HorizontalScrollView div_manyphotos;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled rows reuse the Holder that makeItemView stored as the view tag, so every
            // view below is set again on each bind.
            View view = convertView == null ? makeItemView() : convertView;
            Holder holder = (Holder) view.getTag();
            final MurMur_ListRes item = arrayList.get(position);

            RareFunction.debug("AiOut", "user_pic = " + item.img, 2);
            if (item != null) {
                if (item.vip == 1)
                    holder.iv_vip.setVisibility(View.VISIBLE);
                else
                    holder.iv_vip.setVisibility(View.GONE);

                // 大頭照
                Bitmap bm = mMemoryCache.get(item.img);
                // The tag is set before the load so the 987 handler case can tell whether this row
                // still shows the same avatar.
                holder.iv_photo.setTag(item.img);
                if (bm == null) {
                    holder.iv_photo.setImageResource(R.drawable.loading_icon_1_0);
                    // Avatars are requested with key 5, so handler caches them through
                    // getRectBitmap.
                    IpartImageCenter.LoadBmp(handler, holder.iv_photo, item.img, 5, "MurMur_Nearby");
                        IpartImageCenter.Continue();
                } else {
                    holder.iv_photo.setImageBitmap(bm);
                }
                // An open value of "1" hides div_open; any other value shows it.
                if (item.open.equals("1")) {
                    holder.div_open.setVisibility(View.GONE);
                } else {
                    holder.div_open.setVisibility(View.VISIBLE);
                }
                // 暱稱
                holder.tv_nickname.setText(item.nickname);
                // city
                holder.tv_info.setText(item.city);
                // msg
                if ("".equals(item.msg)) {
                    holder.tv_msg.setVisibility(View.GONE);
                } else {
                    // The row shows slice_msg, while the empty check is made on msg.
                    holder.tv_msg.setVisibility(View.VISIBLE);
                    holder.tv_msg.setText(item.slice_msg);
                }

                // age gender身分
                if(item.ad_id == null) {
                    // A null ad_id marks an ordinary post; ad rows hide age and distance/time and
                    // show the ad label instead.
                    holder.tv_age.setVisibility(View.VISIBLE);
                    holder.tv_ad.setVisibility(View.GONE);
                    holder.tv_age.setText(String.valueOf(item.age));
                    if (isAdded()) {
                        String gender = item.gender;
                        UserConfig.getInstance();
                        gender.equals("F");
                    }

                    holder.tv_distance_time.setVisibility(View.VISIBLE);
                }else{
                    holder.tv_distance_time.setVisibility(View.GONE);
                    holder.tv_age.setVisibility(View.GONE);
                    holder.tv_ad.setVisibility(View.VISIBLE);
                }
                // Only the first 13 characters of timestamp are parsed as a long for TimeFormat; a
                // shorter string throws StringIndexOutOfBoundsException.
                holder.tv_distance_time.setText(StringParser.TimeFormat(self, Long.parseLong(item.timestamp.substring(0, 13))));

                // likenum
                holder.tv_likenum.setText(String.valueOf(item.good_cnt));
                // msgnum
                holder.tv_msgnum.setText(String.valueOf(item.reply_cnt));

                // When checkMobileAuth returns true the tap does nothing. Otherwise a post opens
                // its detail view, given this fragment and the row position, and an ad row goes to
                // AdEvent.
                holder.div_msg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if( (new AccountKitController(self)).checkMobileAuth() ){
                        }else {
                            if (item.ad_id == null) {
                                ga.sendEvent("熱門自拍", "單則自拍", "UserId[" + item.no + "]", 1);
                                self.MurMur_OneALlClick(item.timestamp, item.no, list, position);
                            } else {
                                AdEvent(item);
                            }
                        }
                    }
                });

                // islike
                if (item.good_state) {
                    holder.iv_like.setImageResource(R.drawable.mur_listicon_1_on);
                    holder.tv_likenum.setText(String.valueOf(item.good_cnt));
                } else {
                    holder.iv_like.setImageResource(R.drawable.mur_listicon_1_off);
                    holder.tv_likenum.setText(String.valueOf(item.good_cnt));
                }
                holder.div_like.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if( (new AccountKitController(self)).checkMobileAuth() ){
                        }else {
                            if (UserConfig.getInstance().isGuest()) {
                                self.callLogin();
                            } else {
                                if (item.ad_id == null) {
                                    // Liking is optimistic: the request goes to add_msg_good.php
                                    // with the post's timestamp and owner no, and the row flips
                                    // state and count at once without waiting for the reply. For
                                    // example, an unliked good_cnt "7" becomes "8" and liked; a
                                    // second tap sends the same request and brings it back to "7".
                                    // good_cnt must parse as an int.
                                    HttpLoader http = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/moodpost/add_msg_good.php?", MurMur_Nearby.this.handler, 912);
                                    http.set_paraData("ot", item.timestamp);
                                    http.set_paraData("o_uno", item.no);
                                    http.setPost().start();
                                    item.good_state = !item.good_state;
                                    if (item.good_state) {
                                        item.good_cnt = String.valueOf(Integer.parseInt(item.good_cnt) + 1);
                                        holder.iv_like.setImageResource(R.drawable.mur_listicon_1_on);
                                        holder.tv_likenum.setText(String.valueOf(item.good_cnt));
                                        ga.sendEvent("熱門自拍", "按讚", "UserId[" + item.no + "]", 1);
                                    } else {
                                        item.good_cnt = String.valueOf(Integer.parseInt(item.good_cnt) - 1);
                                        holder.iv_like.setImageResource(R.drawable.mur_listicon_1_off);
                                        holder.tv_likenum.setText(String.valueOf(item.good_cnt));
                                        ga.sendEvent("熱門自拍", "取消按讚", "UserId[" + item.no + "]", 1);
                                    }
                                } else {
                                    AdEvent(item);
                                }
                            }
                        }
                    }
                });


                // A null image array hides the photo area.
                if (item.image == null) {
                    holder.div_photos.setVisibility(View.GONE);
                } else if (item.image.length == 0) {
                    holder.div_photos.setVisibility(View.GONE);
                } else if (item.image.length != 1) {
                    holder.photos_sum.setVisibility(View.VISIBLE);
                    holder.photos_sum.setText(StringParser.iPairStrFormat((getString(R.string.ezdating_string00000178)), String.valueOf(item.image.length)));
                    holder.div_photos.setVisibility(View.VISIBLE);
                    holder.iv_onephoto.setVisibility(View.GONE);
                    holder.div_manyphotos.setVisibility(View.VISIBLE);
                    holder.scroll_manyphoto.removeAllViews();
                    // One child view per image, each as wide as the screen and min_mur_height
                    // tall.
                    for (byte j = 0; j < item.image.length; j++) {
                        final int n = j;
                        View child = LayoutInflater.from(self).inflate(R.layout.murmur_ninepic, null);
                        ImageView iv = (ImageView) child.findViewById(R.id.iv);
                        iv.setTag(item.image[n].thumb);
                        holder.scroll_manyphoto.addView(child, new LinearLayout.LayoutParams(displayMetrics.widthPixels, self.getResources().getDimensionPixelSize(R.dimen.min_mur_height)));

                        RareFunction.debug("AiOut", "user_pic[" + n + "] = " + item.image[n], 2);
                        Bitmap bm1 = mMemoryCache.get(item.image[n].thumb);
                        holder.iv_onephoto.setImageResource(R.drawable.loading_icon_1_0);
                        if (bm1 == null) {
                            iv.setImageResource(R.drawable.loading_icon_1_0);
                            // Thumbnails are requested with key 9 and tagged with their uri, so
                            // handler caches them unchanged and shows them only while the tag
                            // still matches.
                            IpartImageCenter.LoadBmp(handler, iv, item.image[n].thumb, 9, "MurMur_Nearby");
                        } else {
                            iv.setImageBitmap(bm1);
                        }

                        try {
                            // n is the photo's index, passed so the viewer opens at the tapped
                            // photo; guests are sent to login and ad rows go to AdEvent.
                            iv.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (UserConfig.getInstance().isGuest()) {
                                        self.callLogin();
                                    } else {
                                        if (item.ad_id == null) {
                                            Intent InToPhoto = new Intent(self, PhotoShowMeMurMur2.class);
                                            InToPhoto.putExtra("m_item", item);
                                            InToPhoto.putExtra("index", n);
                                            self.startActivityForResult(InToPhoto, 117);
                                        } else {
                                            AdEvent(item);
                                        }
                                    }
                                }
                            });
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                    // Resumes the image queue once every thumbnail request of this row is queued.
                    IpartImageCenter.Continue();
                } else {
                    // 照片
                    holder.photos_sum.setVisibility(View.GONE);
                    // With one photo it goes to iv_onephoto and is requested without a key, so
                    // handler's default branch places it through setBitmapToViewAndDestory.
                    holder.div_photos.setVisibility(View.VISIBLE);
                    holder.iv_onephoto.setVisibility(View.VISIBLE);
                    holder.div_manyphotos.setVisibility(View.GONE);
                    holder.iv_onephoto.setImageResource(R.drawable.loading_icon_1_0);
                    Bitmap bm1 = mMemoryCache.get(item.image[0].thumb);
                    holder.iv_onephoto.setTag(item.image[0].thumb);
                    if (bm1 == null) {
                        holder.iv_onephoto.setImageResource(R.drawable.loading_icon_1_0);
                        IpartImageCenter.LoadBmp(handler, holder.iv_onephoto, item.image[0].thumb, "MurmurNearby");
                    } else {
                        holder.iv_onephoto.setImageBitmap(bm1);
                    }

                    try {
                        holder.iv_onephoto.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (UserConfig.getInstance().isGuest()) {
                                    self.callLogin();
                                }else {
                                    if(item.ad_id == null) {
                                        Intent InToPhoto = new Intent(self, PhotoShowMeMurMur2.class);
                                        InToPhoto.putExtra("m_item", item);
                                        InToPhoto.putExtra("index", 0);
                                        self.startActivityForResult(InToPhoto, 117);
                                    }else{
                                        AdEvent(item);
                                    }
                                }
                            }
                        });
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
                if(item.ad_id != null) {
                    holder.div_adarea.setVisibility(View.VISIBLE);
                    // ad_startpoint picks the star image here, "4.5" or anything else. AdEvent
                    // also uses it as the activity class name to launch.
                    if("4.5".equals(item.ad_startpoint))
                        holder.iv_star.setImageResource(R.drawable.mur_cm_star_1);
                    else
                        holder.iv_star.setImageResource(R.drawable.mur_cm_star_2);
                    holder.tv_adtext.setText(item.ad_playword);
                }else{
                    holder.div_adarea.setVisibility(View.GONE);
                }
            }
            return view;
        }

        /**
         * Inflates a row and keeps its looked-up views in a Holder set as the view tag.
         * setCopyEvent on tv_msg therefore runs once per created row, not on every bind.
         */
        View makeItemView() {
            Holder holder = new Holder();
            View view = LayoutInflater.from(self).inflate(R.layout.murmur_listitem, null);
            holder.iv_vip = (ImageView) view.findViewById(R.id.iv_vip);
            holder.div_open = (LinearLayout) view.findViewById(R.id.div_open);
            holder.iv_photo = (ImageView) view.findViewById(R.id.iv_photo);
            holder.iv_onephoto = (ImageView) view.findViewById(R.id.iv_onephoto);
            holder.iv_like = (ImageView) view.findViewById(R.id.iv_like);
            holder.iv_msg = (ImageView) view.findViewById(R.id.iv_msg);
            holder.tv_likenum = (TextView) view.findViewById(R.id.tv_likenum);
            holder.tv_msgnum = (TextView) view.findViewById(R.id.tv_msgnum);
            holder.tv_nickname = (TextView) view.findViewById(R.id.tv_nickname);
            holder.tv_age = (TextView) view.findViewById(R.id.tv_age);
            holder.tv_lastmsg = (TextView) view.findViewById(R.id.tv_text);
            holder.tv_msg = (TextView) view.findViewById(R.id.tv_msg);
            holder.tv_ad = (TextView) view.findViewById(R.id.tv_ad);
            CommonFunction.setCopyEvent(holder.tv_msg);
            holder.photos_sum = (TextView) view.findViewById(R.id.photos_sum);
            holder.tv_info = (TextView) view.findViewById(R.id.tv_info);
            holder.tv_distance_time = (TextView) view.findViewById(R.id.tv_distance_time);
            holder.div_manyphotos = (HorizontalScrollView) view.findViewById(R.id.div_manyphotos);
            holder.scroll_manyphoto = (LinearLayout) view.findViewById(R.id.scroll_manyphoto);
            holder.div_like = (RelativeLayout) view.findViewById(R.id.div_like);
            holder.div_msg = (RelativeLayout) view.findViewById(R.id.div_msg);
            holder.div_photos = (RelativeLayout) view.findViewById(R.id.div_photos);
            holder.div_adarea = (RelativeLayout) view.findViewById(R.id.div_adarea);
            holder.iv_star = (ImageView) view.findViewById(R.id.iv_star);
            holder.tv_adtext = (TextView)view.findViewById(R.id.tv_adtext);
            view.setTag(holder);
            return view;
        }
    }


    @Override
    public void onDestroyView() {
        // The bitmap cache is emptied with the view, while arrayList, nt and loadTs are static and
        // stay.
        mMemoryCache.evictAll();
        super.onDestroyView();
    }

    /**
     * Handles a page reply by its s field. 1 appends the items, 0 marks the end and -999 logs the
     * user out. Any other value, like a parse failure, counts toward load_count.
     */
    public void parseMurMur(Message msg) {
        IPartApiResult<MurMur_ListRes> iar;
        try {
            // Loading is released first, so that even a failed parse lets the next scroll try
            // again.
            Loading = false;
            iar = new Gson().fromJson(msg.getData().getString("result"),
                    new TypeToken<IPartApiResult<MurMur_ListRes>>() {
                    }.getType());
            switch (iar.s) {
                case 1:
                    html.findViewById(R.id.loading_mask).setVisibility(View.GONE);

                    if (iar.getData() != null) {
                        for (MurMur_ListRes item : iar.getData()){
                            try {
                                // nt is overwritten for every item, so after the loop it holds the
                                // last item's ts, the cursor for the next page. It is set before
                                // good_status is parsed, so an item skipped for a bad good_status
                                // still moves the cursor.
                                nt = item.ts;
                                item.good_state = Integer.parseInt(item.good_status) == 1;
                                arrayList.add(item);
                            }catch (java.lang.NumberFormatException e){
                                Error_log.ipart_ErrProcess(e, msg);
                            }catch (Exception e){
                                Error_log.ipart_ErrProcess(e, msg);
                            }
                        }
                        baseAdapter.notifyDataSetChanged();
                    } else RareFunction.debug("DATA NULL", 3);
                    nxtUrl = iar.nxtUri == null ? "" : iar.nxtUri;

                    break;
                case 0:
                    isEnd = true;
                    break;
                case -(999):
                    self.LogoutClick("MurMur_NearBy");
                    break;
                default:
                    // Post-increment: counts 0 to 3 pass, and the fifth failure, seen with count
                    // 4, sets isEnd.
                    if (load_count++ > 3) isEnd = true;
                    Error_log.ipart_ErrMsg(self, iar.sysType, iar.sysDesc);
            }
        } catch (Exception e) {
            if (load_count++ > 3) isEnd = true;
            Error_log.ipart_ErrProcess(e, msg);
        }
        // Whatever the result, the mask is hidden and the no-data view shows only while the list
        // is still empty.
        html.findViewById(R.id.loading_mask).setVisibility(View.GONE);
        if (arrayList.size() == 0 )
            html.findViewById(R.id.nodata).setVisibility(View.VISIBLE);
        else
            html.findViewById(R.id.nodata).setVisibility(View.GONE);
    }


    /**
     * Handles a background check reply. If the first post returned differs by timestamp from the
     * first one shown, the newdata button appears; the list stays untouched until it is tapped.
     */
    public void parseMurMurbg(Message msg) {
        IPartApiResult<MurMur_ListRes> Iar;
        try {
            Loading = false;
            Iar = new Gson().fromJson(msg.getData().getString("result"),
                    new TypeToken<IPartApiResult<MurMur_ListRes>>() {
                    }.getType());

            switch (Iar.s) {
                case 1:
                    if (Iar.getData() != null) {
                        Iterator<MurMur_ListRes> iterator = Iar.getData().iterator();
                        // Expects arrayList to be non-empty, as onResume ensures before calling
                        // load(true); an empty list makes get(0) throw into the catch below, which
                        // counts toward load_count.
                        if(!Iar.getData().get(0).timestamp.equals(arrayList.get(0).timestamp)) {
                            html.findViewById(R.id.newdata).setVisibility(View.VISIBLE);
                            html.findViewById(R.id.newdata).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The tap replaces arrayList with a new list holding only this
                                    // reply's items and moves nt to the last one's ts. It then
                                    // attaches a fresh animation adapter set up as in initAdapter
                                    // and hides the button.
                                    arrayList = new ArrayList<MurMur_ListRes>();
                                    while (iterator.hasNext()) {
                                        try {
                                            MurMur_ListRes item = iterator.next();
                                            nt = item.ts;
                                            item.good_state = Integer.parseInt(item.good_status) == 1;
                                            arrayList.add(item);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    baseAdapter = new SwingBottomInAnimationAdapter(new BaseAdapter());
                                    baseAdapter.setAbsListView(ls);
                                    ls.setCacheColorHint(getResources().getColor(R.color.bg_f7));
                                    ls.setAdapter(baseAdapter);
                                    nxtUrl = Iar.nxtUri == null ? "" : Iar.nxtUri;
                                    html.findViewById(R.id.newdata).setVisibility(View.GONE);
                                }
                            });
                        }
                    } else RareFunction.debug("DATA NULL", 3);

                    break;
                case 0:
                    isEnd = true;
                    break;
                case -(999):
                    self.LogoutClick("MurMur_Nearby");
                    break;
                default:
                    if (load_count++ > 3) isEnd = true;
                    Error_log.ipart_ErrMsg(self, Iar.sysType, Iar.sysDesc);

            }
        } catch (Exception e) {
            if (load_count++ > 3) isEnd = true;
            Error_log.ipart_ErrProcess(e, msg);
        }
        html.findViewById(R.id.loading_mask).setVisibility(View.GONE);
        if (arrayList.size() == 0 )
            html.findViewById(R.id.nodata).setVisibility(View.VISIBLE);
        else
            html.findViewById(R.id.nodata).setVisibility(View.GONE);

    }


    /**
     * Starts one request for posts unless a load is running or paging has ended, and returns
     * whether it started. bySub makes it a background check: it uses codes 2 and -2 instead of 1
     * and -1, and sends no nt, so the first page is asked for.
     */
    public boolean load(boolean bySub) {
        if (!Loading && !isEnd) {
            Loading = true;
            String url;
            url = AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/moodpost/get_msg_nearby.php?";
            // Each load takes a new seq; its reply reaches handler only if no later load has
            // started, so replies of superseded loads are dropped.
            final int seq = ++loadSeq;
            Handler reply = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (seq == loadSeq) handler.handleMessage(msg);
                }
            };
            HttpLoader http = new HttpLoader(url, reply, 1, -1);
            if (bySub) {
                http = new HttpLoader(url, reply, 2, -2);
            }
            http.set_paraData("uno", UserConfig.getInstance().UNO);
            // Reads the static cursor into a local of the same name.
            String nt = MurMur_Nearby.nt;
            RareFunction.debug("mur nt = " + nt, 3);
            if (nt != null) {
                if (!bySub)
                    http.set_paraData("nt", nt);
            }
            // Asks for 40 posts per page at the current AppConfig location, together with the
            // device's screen width.
            http.set_paraData("page_data", 40);
            http.set_paraData("lat", AppConfig.lat);
            http.set_paraData("lng", AppConfig.lng);
            http.set_paraData("mobile_width", Resources.getSystem().getDisplayMetrics().widthPixels);
            http.set_appendData("searchType", 2);
            http.setPost().start();
            return true;
        } else {
            return false;
        }
    }
    /**
     * Acts on an ad tap by ad_type, which must be numeric or parseInt throws. 1 and 2 open the two
     * game list screens; 3 and 4 launch the advertised app at ad_startpoint when its package is
     * installed. Otherwise 3 shows ad_uri in Action_NewWindow and 4 hands ad_uri to whichever app
     * handles ACTION_VIEW. Any other value does nothing.
     */
    void AdEvent(MurMur_ListRes item){
        switch (Integer.parseInt(item.ad_type)) {
            case 1:
                startActivityForResult(new Intent(self, Action_PhoneGameList2.class), 117);
                break;
            case 2:
                startActivityForResult(new Intent(self, Action_PhoneGameList.class), 117);
                break;
            case 3:
                if (RareFunction.CheckPackageExist(self, item.ad_package_name)) {
                    Intent InToHtml = new Intent("android.intent.action.MAIN");
                    InToHtml.setClassName(item.ad_package_name, item.ad_startpoint);
                    // FLAG_ACTIVITY_NEW_TASK starts the other app in its own task.
                    InToHtml.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivityForResult(InToHtml, 8877);
                } else {
                    Intent InToHtml = new Intent(self, Action_NewWindow.class);
                    InToHtml.putExtra("url", item.ad_uri);
                    self.startActivityForResult(InToHtml, 117);
                }
                break;
            case 4:
                if (RareFunction.CheckPackageExist(self, item.ad_package_name)) {
                    Intent InToHtml = new Intent("android.intent.action.MAIN");
                    InToHtml.setClassName(item.ad_package_name, item.ad_startpoint);
                    InToHtml.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivityForResult(InToHtml, 8877);
                } else {
                    startActivityForResult(new Intent("android.intent.action.VIEW", Uri.parse(item.ad_uri)), 8877);
                }
                break;
        }
    }
}
