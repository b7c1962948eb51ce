/*
 * Shows a paged list of users with pull-to-refresh; this screen is tracked as 見面對象. loadAPI starts
 * HttpLoader requests that reply on handler: what 1 is the first page and replaces the list, what
 * 2 is a further page fetched from nxtUri and is appended. isLoading stops a second page request
 * from starting while one is pending. EachAdapter draws the rows and asks IpartImageCenter for
 * photos, which come back on the same handler as what 987. Scrolling the list hides or shows the
 * host's tab strip through self, and ga records screens and events.
 */
package com.ed.mvc.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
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
import com.galsarex.function.RareFunction;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.moudle.ImageBox;
import com.galsarex.moudle.IpartImageCenter;
import com.galsarex.part.IpartFragment;
import com.ed.mvc.model.BaseUser;
import com.ed.mvc.tool.JSONPauser;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import galsarex.com.eddate.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatEachFragment extends IpartFragment {
    private PullToRefreshListView listView;
    private EachAdapter adapter;
    /**
     * Set true when a page request starts; cleared by any handler reply except a photo.
     */
    private boolean isLoading;
    /**
     * After notifiData, this list and the adapter's list are the same object, so addAll in case 2
     * grows what the adapter shows.
     */
    private ArrayList<BaseUser> users;
    private View nodata, loading_mask;
    /**
     * Sent only with the first-page request; later pages rely on nxtUri alone.
     */
    private final int APILOADSIZE = 15;
    /**
     * The first visible row from the previous scroll callback, used to tell scrolling down from
     * scrolling up.
     */
    int prevPos = 0;
    /**
     * Empty until the first page arrives. optString returns "" when a reply has no nxtUri, and
     * that stops further paging.
     */
    private String nxtUri = "";

    public ChatEachFragment() {
    }

    public static ChatEachFragment getInstance() {
        return new ChatEachFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.z_ed_frag_chateach, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // init must run first, because loadAPI uses loading_mask, which init looks up.
        init();
        //API
        loadAPI(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        ga.setNowScreenName("見面對象");
    }

    void init() {
        getView().findViewById(R.id.menubutton2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ga.sendEvent("聊天", "點擊tab", "對話中", 1);
                self.ChatListV2Click();
            }
        });
        loading_mask = getView().findViewById(R.id.loading_mask);
        nodata = getView().findViewById(R.id.nodata);
        listView = (PullToRefreshListView) getView().findViewById(R.id.listView);
        getView().findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                self.OpenLeftMenu();
            }
        });
        listView.setOnLastItemVisibleListener(lastViewEvent);
        adapter = new EachAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClick);
        listView.setOnScrollListener(scroll);
        listView.setOnRefreshListener(refresh);
        self.OpenTag();
    }

    /**
     * Pass null for the first page: this shows the mask and sends the page size, and the reply is
     * what 1. Any other value is fetched exactly as given, and the reply is what 2.
     */
    private void loadAPI(String _nxtUri) {
        isLoading = true;
        if (_nxtUri == null) {//初始資料
            loading_mask.setVisibility(View.VISIBLE);
            new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN_CHATEACH, handler, 1)
                    .set_paraData("size", APILOADSIZE).setGet().start();
        } else {
            new HttpLoader(_nxtUri, handler, 2).setGet().start();
        }
    }

    PullToRefreshBase.OnRefreshListener refresh = new PullToRefreshBase.OnRefreshListener() {
        @Override
        public void onRefresh(PullToRefreshBase refreshView) {
            RareFunction.debug("AiOut", "chat OnRefreshListener", 2);
            String label = DateUtils.formatDateTime(
                    self, System.currentTimeMillis(),
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

            // Update the LastUpdatedLabel
            refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
            // A pull reloads the first page, so case 1 replaces the list and ends the refreshing
            // state.
            loadAPI(null);
        }
    };

    PullToRefreshBase.OnLastItemVisibleListener lastViewEvent = new PullToRefreshBase.OnLastItemVisibleListener() {
        @Override
        public void onLastItemVisible() {
            // Loads the next page only when a next link exists and no page request is still
            // pending.
            if (!"".equals(nxtUri) && !isLoading)
                loadAPI(nxtUri);
        }
    };

    AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position is shifted down by one to match the row the pull-to-refresh list puts
            // above the items: the first user arrives here as position 1. The last argument is
            // true for female users or those with vip 1.
            BaseUser baseUser = adapter.getItem(position - 1);
            self.Chat1by1V2Click(baseUser.no, 0, baseUser.nickname, UserConfig.getInstance().isFemale() || UserConfig.getInstance().vip == 1);
            ga.sendEvent("見面對象", "對話中", "UserId[" + baseUser.no + "]", 1);
        }
    };

    AbsListView.OnScrollListener scroll = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Example: the first visible row goes from 3 to 5, so the tabs close and prevPos
            // becomes 5. If it then goes back to 4, the tabs open again. An unchanged index does
            // nothing.
            if (firstVisibleItem > prevPos) {
                self.CloseTag();
                prevPos = firstVisibleItem;
            } else if (firstVisibleItem < prevPos) {
                self.OpenTag();
                prevPos = firstVisibleItem;
            }
        }
    };
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A page reply ends the loading state; a photo (987) does not.
            if (msg.what != 987) isLoading = false;
            RareFunction.debug("AiOut", "chat handler(" + msg.what + ") = " + msg.getData(), 2);
            try {
                JSONObject result;
                switch (msg.what) {
                    // First page or refresh: the mask and pull indicator are cleared whatever the
                    // status is. With status 1 the list is replaced and "no data" shows when it is
                    // empty.
                    case 1://初始化
                        loading_mask.setVisibility(View.GONE);
                        listView.setRefreshing(false);
                        result = new JSONObject(msg.getData().getString("result"));
                        int status = result.getInt("s");
                        // With a status other than 1, the current list is left in place; this only
                        // makes sure it is not null.
                        if (users == null) users = new ArrayList<>();
                        if (status == 1) {
                            users = JSONPauser.BaseUsersPauser(result.getJSONArray("d").toString());
                            nxtUri = result.optString("nxtUri");
                            adapter.notifiData(users);
                            RareFunction.debug("AiOut", "chat users.size = " + users.size(), 2);
                            if (users.size() <= 0) nodata.setVisibility(View.VISIBLE);
                            else nodata.setVisibility(View.GONE);
                        }
                        break;
                    // Next page: with status 1, the new users are appended and nxtUri moves
                    // forward; the "no data" view is left unchanged.
                    case 2://加入集合
                        result = new JSONObject(msg.getData().getString("result"));
                        status = result.getInt("s");
                        if (users == null) users = new ArrayList<>();
                        if (status == 1) {
                            ArrayList<BaseUser> tmp = JSONPauser.BaseUsersPauser(result.getJSONArray("d").toString());
                            users.addAll(tmp);
                            nxtUri = result.optString("nxtUri");
                            adapter.notifiData(users);
                            RareFunction.debug("AiOut", "chat users.size = " + users.size(), 2);
                        }
                        break;
                    // A photo requested by getView is ready; msg.obj carries the ImageBox to
                    // apply.
                    case 987: {
                        //IMG
                        ImageBox imgBox = (ImageBox) msg.obj;
                        imgBox.setBitmapToViewAndDestory();
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Starts with an empty list, so the list shows no rows until the first page arrives.
     */
    class EachAdapter extends BaseAdapter {
        ArrayList<BaseUser> users = new ArrayList<>();

        @Override
        public int getCount() {
            return users.size();
        }

        @Override
        public BaseUser getItem(int position) {
            return users.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row returns 0; rows are found by position, as itemClick does.
            return 0;
        }

        public void notifiData(ArrayList<BaseUser> users) {
            this.users = users;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final BaseUser _user = getItem(position);
            // 建立 ViewHolder
            Holder holder;
            // A new row view is inflated only when none is being recycled, and its child views are
            // cached in a Holder tag for reuse.
            if (convertView == null) {
                convertView = LayoutInflater.from(self).inflate(R.layout.z_ed_listitem_chateach, null);
                //建立Holder
                holder = new Holder();
                holder.iv_photo = (ImageView) convertView.findViewById(R.id.iv_photo);
                holder.tv_age = (TextView) convertView.findViewById(R.id.tv_age);
                holder.tv_nickname = (TextView) convertView.findViewById(R.id.tv_nickname);
                holder.iv_vip = (ImageView) convertView.findViewById(R.id.iv_vip);
                holder.tv_signature = (TextView) convertView.findViewById(R.id.tv_signature);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            // A photo is requested on every bind, with the row position. The result reaches
            // handler as what 987.
            IpartImageCenter.LoadBmp(handler, holder.iv_photo, _user.img, position, "ChatEssh");
            RareFunction.debug("AiOut", "chat users.name = " + _user.nickname, 2);
            if (_user.vip == 1)
                holder.iv_vip.setVisibility(View.VISIBLE);
            else
                holder.iv_vip.setVisibility(View.GONE);
            //meta
            holder.tv_nickname.setText(_user.nickname + ". " + _user.age);
            holder.tv_signature.setText(_user.signature);
            return convertView;
        }

        class Holder {
            public ImageView iv_photo;
            public TextView tv_age;
            public TextView tv_nickname;
            public ImageView iv_vip;
            public TextView tv_signature;
        }
    }
}
