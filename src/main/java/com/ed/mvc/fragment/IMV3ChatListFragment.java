/*
 * Lists the conversations IMV3Controller keeps, paging older rows in as the list reaches its last
 * row and rebuilding the list on resume, on a chat broadcast and on request 9999. Paging state is
 * chats, oldestTs and hasMore: loadMore appends the rows older than oldestTs and lowers it, while
 * reload resets all three and pages again. Every change to chats is followed by show or
 * notifyDataSetChanged, since the adapter reads chats directly.
 */
package com.ed.mvc.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import com.galsarex.config.AppConfig;
import com.galsarex.function.StringParser;
import com.galsarex.moudle.ImageBox;
import com.galsarex.moudle.IpartImageCenter;
import com.galsarex.obj_class.IMV2_UserList;
import com.galsarex.part.IpartFragment;
import com.ed.mvc.controller.IMV3Controller;

import galsarex.com.eddate.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The chat tab: the conversations in IMV3Controller's local "List" table, 30 at a time, with
 * their unread counts. It reloads whenever IMV3Controller broadcasts BROADCAST_SENDMESSAGE and
 * when MainActivity.updateChatList hands it request 9999. A row opens the chat.
 */
public class IMV3ChatListFragment extends IpartFragment {

    /**
     * How the rows are ordered (RevNode.compareTo): 4 puts the most unread first, any other value
     * the newest first.
     */
    public static int ltype = 0;

    private IMV3Controller imv3;
    /**
     * The rows in display order once show has sorted them; reload clears this same list in place,
     * so the adapter and the click listener always read it.
     */
    private ArrayList<IMV2_UserList> chats = new ArrayList<>();
    private ChatListAdapter adapter;
    private ListView listView;
    /** ts of the oldest row shown; the next page is older than this. */
    private long oldestTs = Long.MAX_VALUE;
    /** false once a page came back empty. */
    private boolean hasMore = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.z_ed_frag_chatlist, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        html = getView();
        // imv3 is set here, before onResume, whose reload reaches GetLocalChatList through
        // loadMore.
        imv3 = IMV3Controller.getInstance(self);
        html.findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                self.OpenLeftMenu();
            }
        });
        html.findViewById(R.id.menubutton3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ga.sendEvent("聊天", "點擊tab", "見面對象", 1);
                self.ChatEachClick();
            }
        });
        adapter = new ChatListAdapter();
        listView = (ListView) html.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes chats directly, matching the rows because getItem reads the
                // same list.
                openChat(chats.get(position));
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last row is visible, e.g. rows 20 to 29 of 30 give 20 + 10 >= 30;
                // totalItemCount > 0 keeps an empty list from paging, and hasMore stops paging
                // after an empty page.
                if (hasMore && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount)
                    loadMore();
            }
        });
        self.OpenTag();
    }

    @Override
    public void onResume() {
        super.onResume();
        ga.setNowScreenName("聊天列表");
        // Registered only between onResume and onPause, so broadcasts sent while the tab is paused
        // are missed; the reload that follows catches up.
        self.registerReceiver(chatReceiver, new IntentFilter(AppConfig.BROADCAST_SENDMESSAGE));
        reload();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Swallows the exception unregisterReceiver throws when the receiver is not
            // registered.
            self.unregisterReceiver(chatReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // adapter is null until onActivityCreated, and reload's show needs it.
        if (requestCode == 9999 && adapter != null)
            reload();
    }

    /** New messages and status changes are already in the List table when this is sent. */
    private final BroadcastReceiver chatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reload();
        }
    };

    /** Reads the newest page again, then as many older pages as were shown before. */
    void reload() {
        // The number of rows to refill, at least 1 so an empty list still reads one page; e.g. 45
        // rows shown with 30-row pages reads two pages, 60 rows, since 30 < 45 but 60 >= 45.
        int shown = Math.max(chats.size(), 1);
        chats.clear();
        oldestTs = Long.MAX_VALUE;
        hasMore = true;
        // Stops early when a page comes back empty, so a table that shrank ends the loop.
        while (hasMore && chats.size() < shown)
            loadMore();
        // loadMore calls show only for a non-empty page, so an empty result needs this call to
        // clear the old rows from the screen and show nodata.
        if (chats.isEmpty())
            show();
    }

    void loadMore() {
        // With oldestTs at Long.MAX_VALUE after a reset, this reads the newest page.
        ArrayList<IMV2_UserList> page = imv3.GetLocalChatList(oldestTs);
        hasMore = !page.isEmpty();
        for (IMV2_UserList u : page) {
            // The minimum over every row seen, so the order of rows inside a page does not matter.
            oldestTs = Math.min(oldestTs, u.ts);
            chats.add(u);
        }
        if (hasMore)
            show();
    }

    private void show() {
        // The whole list is sorted after each page, so with ltype 4 a row from a later page can
        // move above earlier ones.
        Collections.sort(chats);
        adapter.notifyDataSetChanged();
        html.findViewById(R.id.nodata).setVisibility(chats.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** Opening a conversation reads it: its unread count goes back to 0. */
    void openChat(IMV2_UserList u) {
        if (u.unread_count > 0) {
            // Zeroed in memory and saved to the List table before the chat opens, so the badge
            // stays gone when this tab reloads.
            u.unread_count = 0;
            imv3.saveChatList(u, false);
            adapter.notifyDataSetChanged();
        }
        // isOpen is passed as a boolean, true only for the value 1.
        self.Chat1by1V2Click(u.fid, u.close_by_user, u.friendProfile.nickname, u.isOpen == 1);
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages with what 987 carry an ImageBox in obj, which puts its bitmap into its
            // view; other messages are ignored.
            if (msg.what == 987)
                ((ImageBox) msg.obj).setBitmapToViewAndDestory();
        }
    };

    class ChatListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return chats.size();
        }

        @Override
        public IMV2_UserList getItem(int position) {
            return chats.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                // Inflated, with its views looked up once; a reused convertView takes them from
                // the Holder tag instead.
                v = LayoutInflater.from(self).inflate(R.layout.z_ed_listitem_chatlist, parent, false);
                Holder h = new Holder();
                h.iv_photo = (ImageView) v.findViewById(R.id.iv_photo);
                h.tv_nickname = (TextView) v.findViewById(R.id.tv_nickname);
                h.tv_msg = (TextView) v.findViewById(R.id.tv_msg);
                h.tv_time = (TextView) v.findViewById(R.id.tv_time);
                h.tv_count = (TextView) v.findViewById(R.id.tv_count);
                v.setTag(h);
            }
            Holder h = (Holder) v.getTag();
            IMV2_UserList u = getItem(position);
            h.tv_nickname.setText(u.friendProfile.nickname);
            // msg_type 2 is a sticker and 4 a photo; text (1) and notices (64) show their text.
            if (u.msg_type == 2)
                h.tv_msg.setText(R.string.ezdating_string00000225);
            else if (u.msg_type == 4)
                h.tv_msg.setText(R.string.ezdating_string00000226);
            else if (u.msg_type == 1 || u.msg_type == 64)
                h.tv_msg.setText(u.msg);
            else
                h.tv_msg.setText("");
            h.tv_time.setText(StringParser.TimeFormatV3(self, u.ts));
            if (u.unread_count > 0) {
                h.tv_count.setText(String.valueOf(u.unread_count));
                h.tv_count.setVisibility(View.VISIBLE);
            } else {
                h.tv_count.setVisibility(View.GONE);
            }
            // Cleared first so a reused row does not show the previous conversation's photo while
            // LoadBmp loads the new one, with handler passed along.
            h.iv_photo.setImageDrawable(null);
            IpartImageCenter.LoadBmp(handler, h.iv_photo, u.friendProfile.img, "IMV3ChatList");
            return v;
        }
    }

    class Holder {
        ImageView iv_photo;
        TextView tv_nickname, tv_msg, tv_time, tv_count;
    }
}
