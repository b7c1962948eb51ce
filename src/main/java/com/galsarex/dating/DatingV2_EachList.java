/*
 * Shows one paged list of dates in a ListView and moves between the date tabs. onCreateView wires
 * the tab buttons, search, scroll paging and pull-to-refresh, and only fetches when the shared
 * list is empty. getList sends one page request at a time, marked by pid. handler parses each
 * reply into the static list and nxtUri, then hides the loading and empty views; it also gets
 * image-ready messages (987) from IpartImageCenter. reload empties the list, and the stale flag
 * makes the handler drop a reply that was already in flight.
 */
package com.galsarex.dating;

import android.content.Intent;
import android.content.SharedPreferences;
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

import com.baoyz.widget.PullRefreshLayout;
import com.galsarex.config.AppConfig;
import com.galsarex.config.SearchConfig;
import com.galsarex.config.UserConfig;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.moudle.ImageBox;
import com.galsarex.moudle.IpartImageCenter;
import com.galsarex.obj_gson.IPartApiResult;
import com.galsarex.part.IpartFragment;
import com.galsarex.part.UnreadCenter;
import com.galsarex.record.Error_log;
import com.ed.mvc.tool.MyStyleDrawable;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import galsarex.com.eddate.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The "meet" dates tab beside the lobby and my dates: dates picked by the interest filter
 * (SearchConfig.InterestL1/L2), paged from /want_to_date/get_msg_all.php. list is static and is
 * shared with DatingV2_One's "Each" mode, which pages on with the same query.
 */
public class DatingV2_EachList extends IpartFragment {

    /**
     * Static, so it outlives this fragment; a new view reuses it and skips the first fetch.
     */
    static ArrayList<RobbyListRes> list = new ArrayList<RobbyListRes>();
    /**
     * null: nothing asked yet, so the next load is the first, filtered page. "": no more pages.
     * Otherwise the server's link to the next page.
     */
    static String nxtUri = null;
    /** -1 while no page request is in flight. */
    int pid = -1;
    /** true when the list was reset while a page request was in flight; that reply is dropped. */
    boolean stale = false;
    ListView lv;
    EachAdapter adapter;
    PullRefreshLayout refresh;

    public static DatingV2_EachList newInstance() {
        return new DatingV2_EachList();
    }

    @Override
    public void onResume() {
        super.onResume();
        ga.setNowScreenName("見面約會");
        self.OpenTag();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The shared list layout is reused; three of its views are not used on this tab and are
        // hidden.
        html = inflater.inflate(R.layout.datingv2_robbylist, container, false);
        html.findViewById(R.id.ibtn_new).setVisibility(View.GONE);
        html.findViewById(R.id.title_arrow).setVisibility(View.GONE);
        html.findViewById(R.id.newdata).setVisibility(View.GONE);

        // Opening this tab clears the DAT_NEW count. DAT_MIN is only read here, to show the "N"
        // badge, and menubutton2 clears it.
        UnreadCenter.getInstance(self).ClearDAT_NEW();
        html.findViewById(R.id.tv_read_cnt3).setVisibility(View.GONE);
        TextView tv_read_cnt2 = (TextView) html.findViewById(R.id.tv_read_cnt2);
        if (UnreadCenter.getInstance(self).getUnreadItem().DAT_MIN > 0) {
            tv_read_cnt2.setVisibility(View.VISIBLE);
            tv_read_cnt2.setText("N");
        } else {
            tv_read_cnt2.setVisibility(View.GONE);
        }

        html.findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                self.MenuClick();
                self.OpenTag();
            }
        });
        html.findViewById(R.id.chk_type_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                self.DateLobbyClick();
            }
        });
        html.findViewById(R.id.menubutton2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ga.sendEvent("約會", "點擊tab", "我的約會", 1);
                UnreadCenter.getInstance(self).ClearDAT_MIN();
                self.DateMyClick();
            }
        });
        html.findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ga.sendEvent("見面約會", "搜尋", null, 1);
                // 117 is matched in onActivityResult, which reloads only when the search page
                // answers 4475.
                startActivityForResult(new Intent(self, DatingV2_Search.class), 117);
            }
        });

        adapter = new EachAdapter();
        lv = (ListView) html.findViewById(R.id.view);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RobbyListRes res = list.get(position);
                ga.sendEvent("見面約會", "約會內頁", "UserId[" + res.no + "]", 1);
                // The row's msg_id and user number go to the profile page.
                self.DateOneProfileClick(res.msg_id, res.no);
            }
        });
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires near the bottom: with 50 rows, 40 as the first visible row and 9 rows on
                // screen, 40+9=49 >= 49 asks for more. onScroll fires often, so getList's guard
                // keeps this to one request.
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount - 1)
                    getList();
            }
        });

        refresh = (PullRefreshLayout) html.findViewById(R.id.refresh);
        refresh.setRefreshDrawable(new MyStyleDrawable(self, refresh));
        refresh.setColorSchemeColors(getResources().getColor(R.color.refresh_drawable_arraw));
        refresh.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });

        // A list kept from an earlier view is shown as it is, without the loading mask or the
        // empty view.
        if (list.size() == 0) {
            html.findViewById(R.id.loading_mask).setVisibility(View.VISIBLE);
            reload();
        } else {
            html.findViewById(R.id.loading_mask).setVisibility(View.GONE);
            html.findViewById(R.id.rl_nodata).setVisibility(View.GONE);
        }
        return html;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // DatingV2_Search answers 4475 when the filter was changed.
        if (requestCode == 117 && resultCode == 4475) {
            html.findViewById(R.id.loading_mask).setVisibility(View.VISIBLE);
            reload();
        } else if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * A request still in flight is marked stale before the list is cleared, so its page is not
     * appended to the new list. getList then returns at once because pid is still set, and the
     * handler starts the fresh first page when that old reply comes in.
     */
    void reload() {
        if (pid != -1)
            stale = true;
        nxtUri = null;
        list.clear();
        adapter.notifyDataSetChanged();
        getList();
    }

    /**
     * Asks for the next page unless one is in flight or there is none; the first page carries the
     * filter, later ones follow nxtUri.
     */
    void getList() {
        // A request in flight (pid set) or an end of pages ("") stops here; null falls through to
        // the first page.
        if (pid != -1 || "".equals(nxtUri))
            return;
        if (nxtUri != null) {
            // Later pages use the server's link as given, with only pd=50 added.
            pid = new HttpLoader(nxtUri, handler, 1, -1).set_paraData("pd", 50).setGet().setKeepAlive().start();
            return;
        }
        // The filter values are refreshed before they are read below.
        SearchConfig.Reload(self);
        HttpLoader hl = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/want_to_date/get_msg_all.php?", handler, 1, -1);
        SharedPreferences settings = self.getSharedPreferences("ipart", 0);
        // The stored choice 1 asks for "M" and any other stored value asks for "F". With no choice
        // stored (-1) it asks for the opposite sex: a female user gets "M".
        int sex = settings.getInt("CommonSearchSex", -1);
        if (sex != -1)
            hl.set_paraData("s", sex == 1 ? "M" : "F");
        else
            hl.set_paraData("s", UserConfig.getInstance().isFemale() ? "M" : "F");
        // A zero in SearchConfig means the filter is not set, so that parameter is left out.
        if (SearchConfig.AgeStart != 0)
            hl.set_paraData("af", SearchConfig.AgeStart);
        if (SearchConfig.AgeEnd != 0)
            hl.set_paraData("at", SearchConfig.AgeEnd);
        if (SearchConfig.InterestL1 != 0)
            hl.set_paraData("c", SearchConfig.InterestL1);
        if (SearchConfig.InterestL2 != 0)
            hl.set_paraData("a", SearchConfig.InterestL2);
        if (SearchConfig.DATE_TYPE != 0)
            hl.set_paraData("ty", SearchConfig.DATE_TYPE);
        if (SearchConfig.DATE_TIME != 0)
            hl.set_paraData("ti", SearchConfig.DATE_TIME);
        if (SearchConfig.DATE_PAY != 0)
            hl.set_paraData("pa", SearchConfig.DATE_PAY);
        hl.set_paraData("pd", 50);
        pid = hl.setGet().start();
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // While stale, any reply except an image drops its content, frees pid and asks again.
            // nxtUri is already null, so the new request is the first, filtered page.
            if (msg.what != 987 && stale) {
                stale = false;
                pid = -1;
                getList();
                return;
            }
            switch (msg.what) {
                // Image replies return before the reset below, as they are not page requests and
                // must not clear pid.
                case 987:
                    ((ImageBox) msg.obj).setBitmapToViewAndDestory();
                    return;
                case 1:
                    try {
                        IPartApiResult<RobbyListRes> result = new Gson().fromJson(msg.getData().getString("result"),
                                new TypeToken<IPartApiResult<RobbyListRes>>() {
                                }.getType());
                        // -999 logs the user out. The break still reaches the reset below, so pid
                        // is freed.
                        if (result.s == -999) {
                            self.LogoutClick("DatingV2_EachList");
                            break;
                        }
                        // nxtUri is set even when the reply fails. A missing link becomes "",
                        // which ends paging until the next reload.
                        nxtUri = result.nxtUri == null ? "" : result.nxtUri;
                        List<RobbyListRes> res = result.getData();
                        // Rows are only added on success with data. An empty page adds nothing but
                        // still moves nxtUri on.
                        if (result.isSuccess() && res != null) {
                            list.addAll(res);
                            adapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        Error_log.ipart_ErrProcess(e, msg);
                    }
                    break;
            }
            // Any other reply, a failure (-1) included, ends the request.
            pid = -1;
            // With no view left, only pid is reset.
            if (html == null)
                return;
            refresh.setRefreshing(false);
            html.findViewById(R.id.loading_mask).setVisibility(View.GONE);
            // The empty view shows whenever the list is still empty after a reply.
            html.findViewById(R.id.rl_nodata).setVisibility(list.size() > 0 ? View.GONE : View.VISIBLE);
        }
    };

    /**
     * Reads the static list directly, so notifyDataSetChanged is needed after every change to it.
     */
    class EachAdapter extends BaseAdapter {
        /**
         * Its type, time and person arrays map the date's index strings to icon resources.
         */
        DatingSetup config = new DatingSetup();

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Rows are inflated once, and their views are kept in a Holder set as the tag;
            // recycled rows reuse it.
            if (v == null) {
                v = LayoutInflater.from(self).inflate(R.layout.datingv2_listitem, null);
                Holder hd = new Holder();
                hd.iv_vip = (ImageView) v.findViewById(R.id.iv_vip);
                hd.iv_photo = (ImageView) v.findViewById(R.id.iv_photo);
                hd.iv_icon1 = (ImageView) v.findViewById(R.id.iv_icon1);
                hd.iv_icon2 = (ImageView) v.findViewById(R.id.iv_icon2);
                hd.iv_icon3 = (ImageView) v.findViewById(R.id.iv_icon3);
                hd.iv_online = (ImageView) v.findViewById(R.id.iv_online);
                hd.tv_distance = (TextView) v.findViewById(R.id.tv_distance);
                hd.tv_nickname = (TextView) v.findViewById(R.id.tv_nickname);
                hd.tv_userinfo = (TextView) v.findViewById(R.id.tv_userinfo);
                hd.tv_age = (TextView) v.findViewById(R.id.tv_age);
                hd.tv_msg = (TextView) v.findViewById(R.id.tv_msg);
                hd.tv_ppl_num = (TextView) v.findViewById(R.id.tv_ppl_num);
                hd.tv_time = (TextView) v.findViewById(R.id.tv_time);
                hd.ppl_div = v.findViewById(R.id.ppl_div);
                v.setTag(hd);
            }
            Holder hd = (Holder) v.getTag();
            RobbyListRes res = list.get(position);
            hd.iv_vip.setVisibility(res.vip == 1 ? View.VISIBLE : View.GONE);
            // INVISIBLE hides the people count for female users but keeps its space in the row.
            hd.ppl_div.setVisibility(UserConfig.getInstance().isFemale() ? View.INVISIBLE : View.VISIBLE);
            try {
                // A type, time or pay that is not a number, or is past its array, ends in the
                // catch. The icons not yet set keep what the recycled row showed.
                hd.iv_icon1.setImageResource(config.type[Integer.parseInt(res.type)]);
                hd.iv_icon2.setImageResource(config.time[Integer.parseInt(res.time)]);
                hd.iv_icon3.setImageResource(config.person[Integer.parseInt(res.pay)]);
            } catch (Exception e) {
                Error_log.ipart_ErrProcess(e);
            }
            hd.tv_nickname.setText(res.nickname);
            hd.tv_time.setText(res.show_date);
            hd.tv_userinfo.setText(self.getString(R.string.ezdating_string00000073) + res.area_c);
            hd.tv_msg.setText(res.msg);
            hd.tv_ppl_num.setText(res.people);
            hd.tv_age.setText("" + res.age);
            hd.tv_distance.setText("" + res.distance);
            // Only "1" counts as online; INVISIBLE keeps the row layout steady.
            hd.iv_online.setVisibility("1".equals(res.is_online) ? View.VISIBLE : View.INVISIBLE);
            // The loaded bitmap comes back through handler as a 987 message carrying an ImageBox.
            IpartImageCenter.LoadBmp(handler, hd.iv_photo, res.img, "DatingV2Each");
            return v;
        }
    }

    /**
     * Caches one row's views so getView doesn't look them up again on recycled rows.
     */
    class Holder {
        ImageView iv_vip, iv_photo, iv_icon1, iv_icon2, iv_icon3, iv_online;
        TextView tv_distance, tv_nickname, tv_userinfo, tv_age, tv_msg, tv_ppl_num, tv_time;
        View ppl_div;
    }
}
