/*
 * Shows one date listing in a pager inside the host activity and lets the user apply to it, unlock
 * its contact relation or open the poster's profile. Entries come either from a list shared with
 * another screen (Robby, Each) or, for a single id, from a request whose reply fills a blank
 * entry; any other source closes the fragment at once. Every network request posts its reply to
 * the one Handler, whose message code picks the branch that updates the entry, relabels the apply
 * button through initDate and refreshes the adapter. Paging appends to list and mListViews
 * together, so the two stay index-aligned, and the pid and nxtUri fields gate further page
 * requests.
 */
package com.galsarex.dating;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galsarex.config.AppConfig;
import com.galsarex.config.SearchConfig;
import com.galsarex.config.UserConfig;
import com.galsarex.function.CommonFunction;
import com.galsarex.function.RareFunction;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.moudle.ImageBox;
import com.galsarex.moudle.IpartImageCenter;
import com.galsarex.obj_gson.IPartApiResult;
import com.galsarex.obj_gson.IPartApiResultSingle;
import com.galsarex.part.IpartFragment;
import com.galsarex.part.MainActivity;
import com.galsarex.record.Error_log;
import com.galsarex.ui.MyViewPagerV2;
import com.ed.mvc.activity.EDBillActivity;
import com.ed.mvc.controller.AccountKitController;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import galsarex.com.eddate.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class DatingV2_One extends IpartFragment {
    /**
     * Factory for the single-date path. mid becomes id, the listing fetched by getData, and Uno is
     * sent later to init_date.php. Pass "otherProfile" as str, since only "Robby", "Each" and
     * "otherProfile" keep the fragment open.
     */
    public static DatingV2_One newInstance(String str, String mid, String Uno) {
        DatingV2_One fragment = new DatingV2_One();
        fragment.From = str;
        fragment.id = mid;
        fragment.uno = Uno;
        return fragment;
    }

    /**
     * Factory for the list paths. position selects the entry of the shared list shown first. When
     * nxtUri is not null, getList follows it instead of building a first-page query. An empty
     * nxtUri means there are no further pages, so getList does nothing.
     */
    public static DatingV2_One newInstance(String str, String nxtUri, int position) {
        DatingV2_One fragment = new DatingV2_One();
        fragment.nxtUri = nxtUri;
        fragment.From = str;
        fragment.Position = position;

        return fragment;
    }

    /**
     * Built in onCreateView with the host activity. Its checkMobileAuth() gates every apply click:
     * a true result ends the click before any event or dialog.
     */
    AccountKitController accountKitController;
    private ProgressDialog m_progress;
    /**
     * One inflated page view per entry of list. Every add to list in this class is paired with an
     * add here, and the two are cleared together, so an index names the same entry in both.
     */
    private LinkedList<View> mListViews = new LinkedList<>();
    MyViewPagerV2 mvp;
    /**
     * For Robby and Each this becomes the same object as the other screen's static list, not a
     * copy, so pages appended here by handler case 1 also appear there.
     */
    ArrayList<RobbyListRes> list = new ArrayList<>();
    CusAdapter adapter;
    /**
     * isFromRobby and isFromEach record which source matched in onCreateView. isProfileOpen is set
     * and cleared around each OtherProfileClick call.
     */
    boolean isFromRobby = false, isFromEach = false, isProfileOpen = false;
    /**
     * id holds the msg_id of the entry in view; onPageSelected sets it, and so does the adapter
     * while it is still empty. It is also the mid that getData sends. From selects the data
     * source.
     */
    String temp = "", id = "", From = "", uno = "";
    /**
     * Index of the entry the pager shows. instantiateItem and the first initDate both read it, and
     * the apply checks send it as the index that comes back in their replies.
     */
    int Position = 0;
    /**
     * Budget labels, read in onCreateView. A budget value n above zero shows element n - 1.
     */
    String[] budgets;
    String nxtUri = null;
    /**
     * Holds the id returned by start() for the running page request, or -1 when none is running.
     * getList starts nothing while it is not -1, and handler case 1 resets it.
     */
    int pid = -1;
    /**
     * Both start at zero and are filled by the init_date.php reply in handler case 8. An
     * apply_cost above zero changes the apply label. A non-female user whose likes are below
     * apply_cost is sent to billing instead of applying.
     */
    private int apply_cost = 0, likes = 0;// 報名費, 點數

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The root view is kept in html. initDate and the handler search it for the shared title,
        // apply button, image and report controls.
        html = inflater.inflate(R.layout.datingv2_robby_one, null);
        accountKitController = new AccountKitController(self);
        RareFunction.debug("AiOut", "DateV2 One onCreateView = " + From, 2);
        budgets = self.getResources().getStringArray(R.array.budgets_show);

        // Shown only on the otherProfile path. Handler case 7 or -7 dismisses it.
        m_progress = new ProgressDialog(self);
        m_progress.setMessage(getResources().getString(R.string.ezdating_string00000259));

        if ("Robby".equals(From)) {
            isFromRobby = true;
            // Shared reference, see the list field. One page view is inflated per existing entry
            // so the indexes line up.
            list = DatingV2_RobbyList.list;
            for (short i = 0; i < list.size(); i++) {
                mListViews.add(inflater.inflate(R.layout.datingv2_oneitem, null));
            }
        }
        if ("Each".equals(From)) {
            isFromEach = true;
            list = DatingV2_EachList.list;
            for (short i = 0; i < list.size(); i++) {
                mListViews.add(inflater.inflate(R.layout.datingv2_oneitem, null));
            }
        }

        // Single-date path. It starts from empty lists, shows progress and waits for the
        // get_msg_one.php reply. Until that reply arrives list is empty, so the initial initDate
        // is skipped and the adapter reports zero pages.
        if ("otherProfile".equals(From)) {
            isFromEach = true;
            mListViews = new LinkedList<>();
            list = new ArrayList<>();
            m_progress.show();
            getData(id);
        }

        // Attaching a listener makes this view clickable. Taps on the header area are consumed
        // here rather than falling through to views beneath it.
        html.findViewById(R.id.top_layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        RareFunction.debug("AiOut", "list.size = " + list.size(), 2);
        RareFunction.debug("AiOut", "Position = " + Position, 2);

        // Both flags false means From matched none of the three sources, and the fragment closes
        // at once. From can equal only one literal, so at most one of the branches above runs.
        if (!(isFromRobby ^ isFromEach)) {
            self.ClosedisplayALLFragment();
        }

        html.findViewById(R.id.btn_home).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CloseSelf();
            }
        });
        // The adapter reads list, mListViews and Position directly rather than holding copies. Any
        // change to those fields shows after the next notifyDataSetChanged.
        mvp = (MyViewPagerV2) html.findViewById(R.id.viewpage);
        adapter = new CusAdapter();
        mvp.setAdapter(adapter);
        mvp.setClickable(true);
        mvp.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int i) {
                // The selected page index is used directly as a list index, so list must hold at
                // least i + 1 entries here.
                final RobbyListRes rr = list.get(i);
                id = rr.msg_id;

                ((TextView) html.findViewById(R.id.tv_title)).setText(rr.nickname);

                try {
                    // Only a positive numeric poster number gets a profile click. A zero, negative
                    // or non-numeric no leaves the previous listener in place; parseInt throws on
                    // non-numeric input and the empty catch swallows it. html.findViewById returns
                    // the first view with this id in the hierarchy.
                    if (Integer.parseInt(rr.no) > 0) {
                        html.findViewById(R.id.gdata).setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View arg0) {
                                // The flag stops a double tap from opening the profile twice.
                                if (!isProfileOpen) {
                                    isProfileOpen = true;
                                    ga.sendEvent("約會內頁", "他人檔案", "UserId[" + rr.no + "]", (long) 1);
                                    self.OtherProfileClick(Integer.parseInt(rr.no));
                                    isProfileOpen = false;
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                }

                RareFunction.debug("AiOut", "date one apply_can = " + rr.apply_can, 2);
                RareFunction.debug("AiOut", "date one apply_flag = " + rr.apply_flag, 2);
                RareFunction.debug("AiOut", "date one interest_relation = " + rr.interest_relation, 2);
                RareFunction.debug("AiOut", "date one relation = " + rr.relation, 2);

                // initDate relabels the shared apply button and rebinds its listener for this
                // entry.
                initDate(rr);

                // load the next page shortly before the end is reached
                if (i == mListViews.size() - 3) {
                    // getList returns false without starting a request when one is already running
                    // or no next page exists. Example: with 20 page views, selecting index 17 asks
                    // for the next page.
                    getList();
                }
            }
        });

        adapter.notifyDataSetChanged();

        if (list.size() > 0) {
            // Position must be below list.size() here. For Robby and Each it is the index the
            // caller passed to newInstance.
            RobbyListRes res = list.get(Position);
            initDate(res);
            // The event category names the source screen. Anything other than Robby or Each is
            // logged under the third category.
            if (From.equals("Robby")) {
                ga.sendEvent("熱門約會", "約會內頁", "UserId[" + res.no + "]", 1L);
            } else if (From.equals("Each")) {
                ga.sendEvent("見面約會", "約會內頁", "UserId[" + res.no + "]", 1L);
            } else {
                ga.sendEvent("他人檔案", "約會內頁", "UserId[" + res.no + "]", 1L);
            }
        }

        html.findViewById(R.id.report).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports the poster of the entry at MyViewPagerV2's current screen number, which
                // handler case 11 moves. It does not use Position.
                CommonFunction.takeReport(self, String.valueOf(list.get(mvp.getCurrentScreenNum()).no), "wantToDate", "", null);
            }
        });

        return html;
    }

    /**
     * Sends a GET to get_msg_one.php with the listing id, and the reply comes back as what 7. The
     * -7 given here matches the handler branch that dismisses progress and closes the fragment.
     */
    void getData(String mid) {
        new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/want_to_date/get_msg_one.php?", handler, 7, -7)
                .set_paraData("mid", mid)
                .setGet().start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Disables the main menu while this screen is visible, and onPause enables it again. A
        // NullPointerException from getMain() or setMenuEnable is printed and ignored, so the
        // lifecycle call still finishes.
        ga.setNowScreenName("約會內頁");
        try {
            MainActivity.getMain().setMenuEnable(false);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        // Turns the main menu back on after onResume turned it off, with the same
        // NullPointerException handling.
        super.onPause();
        try {
            MainActivity.getMain().setMenuEnable(true);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the title and the apply button for one entry. The button takes one of three states:
     * closed when apply_can is 0, applied when apply_flag is "1", otherwise an apply action whose
     * click depends on interest_relation, relation, the user's gender and the points fields. It
     * runs for the first entry, on each page change and after the init_date reply.
     */
    void initDate(final RobbyListRes rr) {
        RareFunction.debug("AiOut", "date one apply_can = " + rr.apply_can, 2);
        RareFunction.debug("AiOut", "date one apply_flag = " + rr.apply_flag, 2);
        RareFunction.debug("AiOut", "date one interest_relation = " + rr.interest_relation, 2);
        RareFunction.debug("AiOut", "date one relation = " + rr.relation, 2);

        ((TextView) html.findViewById(R.id.tv_title)).setText(rr.nickname);

        // apply_can is checked first, so a closed listing shows the closed label even when
        // apply_flag is "1". With a null listener, taps on the button do nothing.
        if (rr.apply_can == 0) {
            ((Button) html.findViewById(R.id.btn_add)).setText(R.string.ezdating_string00000057);
            html.findViewById(R.id.btn_add).setOnClickListener(null);
        } else if ("1".equals(rr.apply_flag)) {
            ((Button) html.findViewById(R.id.btn_add)).setText(R.string.ezdating_string00000154);
            // Applied state: the click only offers chat. The last argument to Chat1by1V2Click is
            // true for a female user or a user whose vip equals 1; the leading false does not
            // change the result.
            html.findViewById(R.id.btn_add).setOnClickListener(
                    new OnClickListener() {
                        public void onClick(View v) {
                            if (accountKitController.checkMobileAuth()) {
                                return;
                            }
                            // The success event is sent on every tap of the applied-state button,
                            // before the chat dialog appears.
                            ga.sendEvent("約會內頁", "報名成功", "UserId[" + rr.no + "]", 1L);
                            new AlertDialog.Builder(
                                    self).setMessage(
                                    R.string.ezdating_string00000203).setPositiveButton(
                                    R.string.ezdating_string00000148,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ga.sendEvent("約會內頁", "聊天", "UserId[" + rr.no + "]", 1L);
                                            self.Chat1by1V2Click(
                                                    String.valueOf(rr.no),
                                                    0, rr.nickname,
                                                    false || UserConfig.getInstance().isFemale() || UserConfig.getInstance().vip == 1);
                                            dialog.dismiss();
                                        }
                                    }
                            ).setNegativeButton(R.string.ezdating_string00000005,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }
                            ).show();

                        }
                    });
        } else {
            // These labels depend first on interest_relation, then on relation. The block that
            // follows sets the label again in every case, so the button ends up with the cost text
            // or the plain apply text.
            if ("0".equals(rr.interest_relation)) {
                if ("F".equals(rr.gender)) {
                    ((TextView) html.findViewById(R.id.btn_add)).setText("galsarex_error00000355");
                } else {
                    ((TextView) html.findViewById(R.id.btn_add)).setText("galsarex_error00000356");
                }
            } else if ("0".equals(rr.relation)) {
                if ("F".equals(rr.gender)) {
                    ((TextView) html.findViewById(R.id.btn_add)).setText(R.string.ezdating_string00000155);
                } else {
                    ((TextView) html.findViewById(R.id.btn_add)).setText(R.string.ezdating_string00000155);
                }
            }
            Button btn = (Button) html.findViewById(R.id.btn_add);
            // The "##" marker in the resource string is replaced by apply_cost, so an apply_cost
            // of 30 puts "30" in its place. replaceAll reads "##" as a regex, and that regex
            // matches the two literal characters.
            if (apply_cost > 0) {
                btn.setText(self.getString(R.string.ezdating_string00000967).replaceAll("##", String.valueOf(apply_cost)));
            } else {
                btn.setText(self.getString(R.string.ezdating_string00000155));
            }
            // Click order: an interest relation still at "0" goes to CheckEachOpen first (handler
            // case 11 sets it to "1"). Next, a message relation at "0" goes to CheckMsgOpen (case
            // 15 sets it to "1"). The user applies only when neither is "0".
            html.findViewById(R.id.btn_add).setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    RareFunction.debug("AiOut", "date one btn_add Click 1", 2);
                    if (accountKitController.checkMobileAuth()) {
                        return;
                    }
                    if ("0".equals(rr.interest_relation)) {
                        // Position is sent as the index, not the current page. It comes back in
                        // the reply and selects the entry that handler case 11 or 15 updates.
                        CheckEachOpen(
                                rr.msg_id,
                                rr.no, Position);
                    } else if ("0".equals(rr.relation)) {
                        RareFunction.debug("AiOut", "date msg_id = " + rr.msg_id + " user_no = " + rr.no, 2);
                        CheckMsgOpen(
                                rr.msg_id,
                                rr.no, Position);
                    } else {
                        // Female users apply without a points check.
                        if (UserConfig.getInstance().isFemale()) {
                            RareFunction.debug("AiOut", "date one btn_add M", 2);

                            ((TextView) html.findViewById(R.id.btn_add))
                                    .setText(R.string.ezdating_string00000154);
                            // The entry is marked applied and its people count raised by one
                            // before the server answers. people must hold an integer string, or
                            // parseInt throws inside this click. The adapter refresh redraws the
                            // count.
                            rr.apply_flag = "1";
                            rr.people = String.valueOf(Integer.parseInt(rr.people) + 1);

                            adapter.notifyDataSetChanged();

                            ga.sendEvent("約會內頁", "報名成功", "UserId[" + rr.no + "]", 1L);

                            // Confirms the application and offers to open a chat with the poster.
                            new AlertDialog.Builder(
                                    self)
                                    .setMessage(R.string.ezdating_string00000203)
                                    .setPositiveButton(
                                            R.string.ezdating_string00000155,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    ga.sendEvent("約會內頁", "聊天", "UserId[" + rr.no + "]", 1L);
                                                    self.Chat1by1V2Click(
                                                            String.valueOf(rr.no),
                                                            0, rr.nickname,
                                                            false || UserConfig.getInstance().isFemale() || UserConfig.getInstance().vip == 1);
                                                    dialog.dismiss();
                                                }
                                            }
                                    )
                                    .setNegativeButton(
                                            R.string.ezdating_string00000005,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            }
                                    ).show();

                            // Rebinds the button to the same applied-state action that initDate
                            // sets up when apply_flag is "1", so a second tap only offers chat and
                            // does not apply again.
                            html.findViewById(R.id.btn_add).setOnClickListener(
                                    new OnClickListener() {
                                        public void onClick(View v) {
                                            if (accountKitController.checkMobileAuth()) {
                                                return;
                                            }
                                            ga.sendEvent("約會內頁",
                                                    "報名成功", "UserId[" + rr.no + "]",
                                                    1L);
                                            new AlertDialog.Builder(
                                                    self)
                                                    .setMessage(
                                                            R.string.ezdating_string00000203)
                                                    .setPositiveButton(
                                                            R.string.ezdating_string00000148,
                                                            new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    ga.sendEvent("約會內頁",
                                                                            "聊天",
                                                                            "UserId["
                                                                                    + rr.no
                                                                                    + "]",
                                                                            1L);
                                                                    self.Chat1by1V2Click(
                                                                            String.valueOf(rr.no),
                                                                            0, rr.nickname,
                                                                            false || UserConfig.getInstance().isFemale() || UserConfig.getInstance().vip == 1);
                                                                    dialog.dismiss();
                                                                }
                                                            }
                                                    )
                                                    .setNegativeButton(
                                                            R.string.ezdating_string00000005,
                                                            new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    dialog.dismiss();
                                                                }
                                                            }
                                                    ).show();
                                        }
                                    });

                            // Sends a POST to add_apply.php with the listing id. The reply arrives
                            // as what 5; the handler has no branch for that code, so the reply
                            // only reaches its debug log.
                            new HttpLoader(
                                    AppConfig.HttpProtocol
                                            + AppConfig.HOST_DOMAIN
                                            + "/want_to_date/add_apply.php?",
                                    handler, 5)
                                    .set_paraData("mid", rr.msg_id)
                                    .setPost().start();
                        } else {
                            // Non-female users need likes of at least apply_cost. Example: likes
                            // 10 and apply_cost 30 opens billing and shows a toast without
                            // applying. An apply_cost of 0 passes whenever likes is not negative.
                            if (likes < apply_cost) {
                                startActivity(new Intent(self, EDBillActivity.class));
                                RareFunction.ToastMsg(self, self.getString(R.string.ezdating_string00001099));
                            } else {
                                ((TextView) html.findViewById(R.id.btn_add))
                                        .setText(R.string.ezdating_string00000154);
                                // Same local update as the female branch, but no confirmation
                                // dialog is shown. The applied-state listener is bound next.
                                rr.people = String.valueOf(Integer.parseInt(rr.people) + 1);
                                adapter.notifyDataSetChanged();

                                rr.apply_flag = "1";
                                html.findViewById(R.id.btn_add).setOnClickListener(
                                        new OnClickListener() {
                                            public void onClick(View v) {
                                                if (accountKitController.checkMobileAuth()) {
                                                    return;
                                                }
                                                ga.sendEvent("約會內頁",
                                                        "報名成功", "UserId[" + rr.no + "]",
                                                        1L);
                                                new AlertDialog.Builder(
                                                        self)
                                                        .setMessage(
                                                                R.string.ezdating_string00000203)
                                                        .setPositiveButton(
                                                                R.string.ezdating_string00000148,
                                                                new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        ga.sendEvent("約會內頁",
                                                                                "聊天",
                                                                                "UserId["
                                                                                        + rr.no
                                                                                        + "]",
                                                                                1L);
                                                                        self.Chat1by1V2Click(
                                                                                String.valueOf(rr.no),
                                                                                0, rr.nickname,
                                                                                false || UserConfig.getInstance().isFemale() || UserConfig.getInstance().vip == 1);
                                                                        dialog.dismiss();
                                                                    }
                                                                }
                                                        )
                                                        .setNegativeButton(
                                                                R.string.ezdating_string00000005,
                                                                new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        dialog.dismiss();
                                                                    }
                                                                }
                                                        ).show();
                                            }
                                        });

                                temp = "";
                                RareFunction.debug("AiOut", "date mid = " + rr.msg_id, 2);
                                // Same add_apply.php request as the female branch.
                                new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/want_to_date/add_apply.php?",
                                        handler, 5)
                                        .set_paraData("mid", rr.msg_id)
                                        .setPost().start();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns false when a request is already running (pid not -1) or the end was reached (nxtUri
     * empty). Otherwise it starts a request for the next 50 listings and returns true. A null
     * nxtUri builds a first-page query from the saved search; any other value is followed as the
     * server's next link. Replies arrive as what 1.
     */
    boolean getList() {
        if (pid != -1 || "".equals(nxtUri)) {
            return false;
        }
        if (nxtUri == null) {
            // Mode 0 is Context.MODE_PRIVATE.
            SharedPreferences settings = self.getSharedPreferences(
                    "ipart", 0);
            HttpLoader hl = new HttpLoader(
                    AppConfig.HttpProtocol
                            + AppConfig.HOST_DOMAIN
                            + "/want_to_date/get_msg_all.php?",
                    handler, 1, -1).setGet();
            // When CommonSearchSex is missing (-1), the query asks for the opposite of the user's
            // gender. A saved 1 asks for "M", and any other saved value asks for "F".
            if (settings.getInt("CommonSearchSex", -1) != -1) {
                if (settings.getInt("CommonSearchSex", 1) == 1) {
                    hl.set_paraData("s", "M");
                } else {
                    hl.set_paraData("s", "F");
                }
            } else {
                if (UserConfig.getInstance().isFemale()) {
                    hl.set_paraData("s", "M");
                } else {
                    hl.set_paraData("s", "F");
                }
            }
            // Each filter is sent only when it is non-zero, so zero in SearchConfig means no
            // filter on that field.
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
            // Page size of 50 listings.
            hl.set_paraData("pd", 50);
            // The id returned by start() marks a request as running until handler case 1 clears
            // pid.
            pid = hl.setGet().setKeepAlive().start();
        } else {
            // The next link already carries the query, so only the page size is added.
            pid = new HttpLoader(nxtUri, handler, 1, -1).set_paraData("pd", 50).setGet().setKeepAlive().start();
        }
        return true;
    }

    /**
     * resultCode 99 from any request opens billing. requestCode 117 runs the relation-opening
     * request that the returned choice asks for. Its extras use the same keys (tno, mid, type,
     * index) that handler case 12 packs. The intent and its type extra must be present, since
     * equals is called on the type string.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == 99) {
            Intent i = new Intent(self, EDBillActivity.class);
            i.putExtra("from", "報名約會");
            startActivity(i);

            try {
                // Any exception here, such as on an empty list, is swallowed; only the analytics
                // event is lost.
                RobbyListRes res = list.get(Position);
                ga.sendEvent("約會內頁", "加值", "UserId[" + res.no + "]", 1L);
            } catch (Exception err) {
            }

        } else if (requestCode == 117) {

            // 5550 and 5552 share one path: type vip opens the message relation with p_type 1
            // (reply what 15), and type interest opens the interest relation (reply what 11). 5551
            // with type vip uses p_type 2. Other codes do nothing.
            switch (resultCode) {
                case 5550:
                case 5552:
                    if (intent.getStringExtra("type").equals("vip")) {
                        new HttpLoader(
                                AppConfig.HttpProtocol
                                        + AppConfig.HOST_DOMAIN
                                        + "/want_to_date/open_msg_relation.php?",
                                handler, 15)
                                .set_paraData("p_type", 1)
                                .set_appendData("index", intent.getIntExtra("index", 0))
                                .set_paraData("mid", intent.getStringExtra("mid"))
                                .set_paraData("uno", intent.getStringExtra("tno"))
                                .setGet().start();
                    } else if (intent.getStringExtra("type").equals("interest")) {
                        new HttpLoader(
                                AppConfig.HttpProtocol
                                        + AppConfig.HOST_DOMAIN
                                        + "/want_to_date/open_each_relation.php?",
                                handler, 11)
                                .set_paraData("mid", intent.getStringExtra("mid"))
                                .set_appendData("index", intent.getIntExtra("index", 0))
                                .set_paraData("uno", intent.getStringExtra("tno"))
                                .setGet().start();
                    }
                    break;
                case 5551:
                    if (intent.getStringExtra("type").equals("vip")) {
                        new HttpLoader(
                                AppConfig.HttpProtocol
                                        + AppConfig.HOST_DOMAIN
                                        + "/want_to_date/open_msg_relation.php?",
                                handler, 15)
                                .set_paraData("p_type", 2)
                                .set_appendData("index", intent.getIntExtra("index", 0))
                                .set_paraData("mid", intent.getStringExtra("mid"))
                                .set_paraData("uno", intent.getStringExtra("tno"))
                                .setGet().start();
                    }
            }
        }
    }

    /**
     * Single callback for every request in this class, keyed by msg.what: 1 is a list page; 7 and
     * 8 are the single-date load; 10 to 12 and 15 are relation checks and openings; 86528 is the
     * paid-open choice; 987 is image delivery; -7 is a load failure. The Bundle carries "result"
     * and any values given to set_appendData. Created at construction, it binds to that thread's
     * Looper.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            RareFunction.debug("AiOut", "datingone handler(" + msg.what + ") = "
                    + msg.getData(), 2);
            switch (msg.what) {
                // Message relation opened. The entry at the returned index gets relation "1" and
                // takes any img, nickname and no from data, then its page is redrawn.
                case 15:// vip邀請開啟
                    try {
                        final JSONObject json = new JSONObject(msg.getData().getString("result"));
                        if (json.getInt("s") == 1) {
                            int index = msg.getData().getInt("index");
                            // index comes from set_appendData in the request, so it names the
                            // entry the request was made for, which need not be the page in view.
                            RobbyListRes res = list.get(index);
                            res.relation = "1";

                            JSONObject j = json.getJSONObject("data");
                            if (!j.isNull("img")) {
                                // Both picture fields take the same img value, and the page image
                                // reloads from it.
                                res.userPic_b = j.getString("img");
                                res.userPic_c = j.getString("img");
                                IpartImageCenter.LoadBmp(
                                        handler,
                                        (ImageView) mListViews.get(index)
                                                .findViewById(R.id.gdata),
                                        res.userPic_b,
                                        "DatingOne");
                            }
                            if (!j.isNull("nickname")) {
                                res.nickname = j.getString("nickname");
                            }

                            if (!j.isNull("no")) {
                                res.no = j.getString("no");
                                try {
                                    // Profile clicks are bound only for a positive numeric no. The
                                    // title then shows the new nickname, and tapping it also opens
                                    // the profile.
                                    if (Integer.parseInt(res.no) > 0) {
                                        mListViews
                                                .get(index)
                                                .findViewById(R.id.gdata)
                                                .setOnClickListener(new OnClickListener() {

                                                    @Override
                                                    public void onClick(View v) {
                                                        if (!isProfileOpen) {
                                                            isProfileOpen = true;
                                                            ga.sendEvent(
                                                                    "約會內頁",
                                                                    "他人檔案",
                                                                    "UserId["
                                                                            + res.no
                                                                            + "]",
                                                                    (long) 1);
                                                            self.OtherProfileClick(Integer
                                                                    .parseInt(res.no));
                                                            isProfileOpen = false;
                                                        }
                                                    }
                                                });
                                        ((TextView) html.findViewById(R.id.tv_title)).setText(res.nickname);
                                        html.findViewById(R.id.tv_title).setOnClickListener(new OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                if (!isProfileOpen) {
                                                    isProfileOpen = true;
                                                    ga.sendEvent("約會內頁", "他人檔案", "UserId[" + res.no + "]", (long) 1);
                                                    self.OtherProfileClick(Integer.parseInt(res.no));
                                                    isProfileOpen = false;
                                                }
                                            }
                                        });

                                    }
                                } catch (Exception err) {
                                }
                            }

                            // Jumps without animation to the updated entry's page, then redraws.
                            mvp.setCurrentItem(index, false);
                            adapter.notifyDataSetChanged();
                            mvp.invalidate();
                        }
                    } catch (Exception e) {
                        Error_log.ipart_ErrProcess(e, msg);
                    }
                    break;
                case 1:// next page of the date list
                    // pid is cleared before parsing, so even a failed or unreadable reply lets
                    // getList start another request.
                    pid = -1;
                    try {
                        // Parses the reply as a typed result whose data is the list of listings.
                        IPartApiResult<RobbyListRes> api = new Gson().fromJson(msg.getData().getString("result"),
                                new TypeToken<IPartApiResult<RobbyListRes>>() {
                                }.getType());
                        if (api.isSuccess()) {
                            // Each listing is appended together with its own page view, which
                            // keeps list and mListViews index-aligned. iter.remove empties the
                            // parsed data as it goes.
                            Iterator<RobbyListRes> iter = api.getData().iterator();
                            LayoutInflater inflater = LayoutInflater.from(self);
                            while (iter.hasNext()) {
                                list.add(iter.next());
                                mListViews.add(inflater.inflate(R.layout.datingv2_oneitem, null));
                                adapter.notifyDataSetChanged();
                                iter.remove();
                            }
                            adapter.notifyDataSetChanged();
                            // A missing next link becomes "", which stops getList for good.
                            nxtUri = api.nxtUri;
                            if (nxtUri == null) {
                                nxtUri = "";
                            }
                        } else {
                            // On a failed status, the first page (nxtUri still null) also ends
                            // paging. A failure after a link was known keeps that link, so a later
                            // getList retries it.
                            if (nxtUri == null) {
                                nxtUri = "";
                            }
                        }
                    } catch (Exception err) {
                        Error_log.ipart_ErrProcess(err, msg);
                    }
                    break;
                // This path starts with empty lists, so the blank entry added here sits at index
                // 0. parseOne then fills it in place. If parseOne hits a missing key or a failed
                // status, it removes the entry and the fragment closes.
                case 7: {// single date loaded by id
                    list.add(new RobbyListRes());
                    mListViews.add(LayoutInflater
                            .from(self).inflate(R.layout.datingv2_oneitem, null));
                    parseOne(msg);
                    // An empty list means parseOne failed and has already closed the fragment;
                    // only the progress dialog is left to dismiss.
                    if (list.isEmpty()) {
                        m_progress.dismiss();
                        break;
                    }

                    // On this path entry 0 is the single listing just parsed.
                    RobbyListRes res = list.get(0);
                    initDate(res);

                    if (From.equals("Robby")) {
                        ga.sendEvent("熱門約會", "約會內頁", "UserId[" + res.no + "]", 1L);
                    } else if (From.equals("Each")) {
                        ga.sendEvent("見面約會", "約會內頁", "UserId[" + res.no + "]", 1L);
                    } else {
                        ga.sendEvent("他人檔案", "約會內頁", "UserId[" + res.no + "]", 1L);
                    }
                    adapter.notifyDataSetChanged();
                    m_progress.dismiss();
                    // Requests init_date.php for the poster's uno. Its reply, what 8, fills
                    // apply_cost and likes and runs initDate again.
                    new HttpLoader(
                            AppConfig.HttpProtocol
                                    + AppConfig.HOST_DOMAIN
                                    + "/want_to_date/init_date.php?",
                            handler, 8, -8)
                            .set_paraData("uno", uno)
                            .setGet().start();
                    break;
                }
                // init_date.php reply. apply_cost comes from data and likes from the top level of
                // the reply; both default to 0. A missing data object makes optInt throw on null,
                // the catch prints it, and both values stay unchanged.
                case 8:
                    try {
                        JSONObject json = new JSONObject(msg.getData().getString("result"));
                        if (json.getInt("s") == 1) {
                            JSONObject j = json.optJSONObject("data");
                            apply_cost = j.optInt("apply_cost", 0);
                            likes = json.optInt("likes", 0);

                            // initDate runs again on entry 0 so the apply label picks up the new
                            // apply_cost.
                            RobbyListRes res = list.get(0);
                            initDate(res);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Interest check reply. On success the user confirms, with the server's sysDesc as
                // the message, before the relation opens. s 2 opens it at once without asking, s
                // -2 sends the user to add value, and other statuses do nothing.
                case 10: {
                    int index = msg.getData().getInt("index");
                    IPartApiResultSingle<RobbyListRes> api = new Gson().fromJson(msg.getData().getString("result"),
                            new TypeToken<IPartApiResultSingle<RobbyListRes>>() {
                            }.getType());
                    if (api.isSuccess()) {
                        new AlertDialog.Builder(self)
                                .setMessage(api.sysDesc)
                                .setPositiveButton(R.string.ezdating_string00000148, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // mid and uno come from the page in view when the button
                                        // is pressed, while index is the one carried by the reply.
                                        new HttpLoader(
                                                AppConfig.HttpProtocol
                                                        + AppConfig.HOST_DOMAIN
                                                        + "/want_to_date/open_each_relation.php?",
                                                handler, 11)
                                                .set_paraData("mid", list.get(mvp.getCurrentScreenNum()).msg_id)
                                                .set_appendData("index", index)
                                                .set_paraData("uno", list.get(mvp.getCurrentScreenNum()).no)
                                                .setGet().start();
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton(R.string.ezdating_string00000005, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    } else {
                        if (api.s == 2) {
                            new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/want_to_date/open_each_relation.php?",
                                    handler, 11)
                                    .set_paraData("mid", list.get(mvp.getCurrentScreenNum()).msg_id)
                                    .set_appendData("index", index)
                                    .set_paraData("uno", list.get(mvp.getCurrentScreenNum()).no)
                                    .setGet().setKeepAlive().start();
                        } else if (api.s == -2) {
                            CommonFunction.ValueAdd(self);
                        }
                    }
                    break;
                }
                // Interest relation opened. A reply whose index is outside list is ignored.
                case 11:
                    try {
                        JSONObject jsondata = new JSONObject(
                                msg.getData().getString("result"));
                        if (jsondata.getInt("s") == 1) {
                            int index = msg.getData().getInt("index");
                            if (index >= 0 && index < list.size()) {
                                RobbyListRes res;
                                // Reads the entry while holding the list's own lock.
                                synchronized (list) {
                                    res = list.get(index);
                                }
                                ((TextView) html.findViewById(R.id.btn_add)).setText(R.string.ezdating_string00000155);
                                // Marks the interest relation open, so the next apply tap moves on
                                // to the relation check or to applying. The label becomes the
                                // plain apply text.
                                res.interest_relation = "1";

                                JSONObject j = jsondata.getJSONObject("data");
                                if (!j.isNull("img")) {
                                    res.userPic_b = j.getString("img");
                                    res.userPic_c = j.getString("img");
                                    IpartImageCenter.LoadBmp(
                                            handler,
                                            (ImageView) mListViews.get(index)
                                                    .findViewById(R.id.gdata),
                                            res.userPic_b,
                                            "DatingOne");
                                }
                                if (!j.isNull("nickname")) {
                                    res.nickname = j.getString("nickname");
                                }
                                // Only keys present and non-null in data overwrite the entry; the
                                // others keep their old values.
                                if (!j.isNull("relation")) {
                                    res.relation = j.getString("relation");
                                }
                                if (!j.isNull("apply_flag")) {
                                    res.apply_flag = j.getString("apply_flag");
                                }
                                if (!j.isNull("no")) {
                                    res.no = j.getString("no");
                                    try {
                                        if (Integer.parseInt(res.no) > 0) {
                                            mListViews.get(index).findViewById(R.id.gdata).setOnClickListener(
                                                    new OnClickListener() {

                                                        @Override
                                                        public void onClick(View v) {
                                                            if (!isProfileOpen) {
                                                                isProfileOpen = true;
                                                                ga.sendEvent("約會內頁",
                                                                        "他人檔案", "UserId[" + res.no + "]", (long) 1);
                                                                self.OtherProfileClick(Integer.parseInt(res.no));
                                                                isProfileOpen = false;
                                                            }
                                                        }
                                                    });
                                            ((TextView) html.findViewById(R.id.tv_title)).setText(res.nickname);
                                            html.findViewById(R.id.tv_title).setOnClickListener(new OnClickListener() {

                                                @Override
                                                public void onClick(View v) {
                                                    if (!isProfileOpen) {
                                                        isProfileOpen = true;
                                                        ga.sendEvent("約會內頁", "他人檔案", "UserId[" + res.no + "]", (long) 1);
                                                        self.OtherProfileClick(Integer.parseInt(res.no));
                                                        isProfileOpen = false;
                                                    }
                                                }
                                            });
                                        }
                                    } catch (Exception err) {
                                    }
                                }

                                // Moves MyViewPagerV2's current screen number to this entry. The
                                // report button and the case 10 requests read that number.
                                mvp.setCurrentScreenNum(index);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    } catch (Exception err) {
                        Error_log.ipart_ErrProcess(err, msg);
                    }
                    break;
                // Pay check reply from CheckMsgOpen or CheckEachOpen. The appended tno, mid, type
                // and index are repacked, together with the raw result, for OpenRelationCheck,
                // labelled with the source event.
                case 12:
                    try {
                        Bundle bd = new Bundle();
                        bd.putString("tno", msg.getData().getString("tno"));
                        bd.putString("mid", msg.getData().getString("mid"));
                        bd.putString("type", msg.getData().getString("type"));
                        bd.putInt("index", msg.getData().getInt("index"));
                        CommonFunction.OpenRelationCheck(
                                self,
                                msg.getData().getString("result"),
                                bd,
                                "報名約會");
                    } catch (Exception err) {
                        Error_log.ipart_ErrProcess(err, msg.getData().getString("result"));
                    }
                    break;
                // Paid-open choice; parseMsgOpenCheck builds the dialogs.
                case 86528:
                    parseMsgOpenCheck(msg);
                    break;
                // Image loads started with this handler deliver an ImageBox in obj, which sets its
                // bitmap on its own view.
                case 987:
                    ((ImageBox) msg.obj).setBitmapToViewAndDestory();
                    break;

                // The single-date load failed: dismiss progress and close.
                case -7:
                    m_progress.dismiss();
                    self.ClosedisplayALLFragment();
                    break;
            }
        }
    };

    /**
     * This fills the blank entry at list index 0 from "data". Every field read with getString is
     * required, and the first missing one throws, which removes the entry and closes the fragment. Only area_c
     * (default "") and apply_can (default 0) are optional. Any s other than 1 closes the fragment.
     */
    void parseOne(Message msg) {
        try {
            JSONObject jsondata = new JSONObject(
                    msg.getData().getString("result"));
            JSONObject js;

            if (jsondata.getInt("s") == 1) {
                js = jsondata.getJSONObject("data");

                // Every field goes into entry 0 in place, so the adapter and initDate read them
                // through the same object.
                list.get(0).msg_id = js
                        .getString("msg_id");
                list.get(0).no = js.getString("no");
                list.get(0).age = js.getString("age");
                list.get(0).gender = js.getString("gender");
                list.get(0).nickname = js
                        .getString("nickname");
                list.get(0).msg = js.getString("msg");
                list.get(0).slice_msg = js.getString("slice_msg");
                // img fills userPic_c and, further down, userPic_b. The adapter loads img_big
                // instead.
                list.get(0).userPic_c = js.getString("img");
                list.get(0).img_big = js
                        .getString("img_big");

                // The one title key fills both title and title2.
                list.get(0).title = js.getString("title");
                list.get(0).title2 = js.getString("title");
                list.get(0).budget = js
                        .getString("budget");
                list.get(0).budget_type = js
                        .getString("budget_type");
                list.get(0).type = js.getString("type");
                list.get(0).time = js.getString("time");
                list.get(0).pay = js.getString("pay");
                list.get(0).people = js
                        .getString("people");
                list.get(0).show_date = js
                        .getString("show_date");
                list.get(0).apply_flag = js
                        .getString("apply_flag");
                list.get(0).relation = js
                        .getString("relation");
                list.get(0).userPic_b = js
                        .getString("img");
                // optString gives "" when area_c is missing, and the adapter then hides the area
                // row.
                list.get(0).area_c = js.optString("area_c");
                list.get(0).apply_can = js.optInt("apply_can",0);

                ((TextView) html.findViewById(R.id.tv_title)).setText(list.get(0).nickname);
            } else {
                // Clearing both lists keeps them aligned and lets handler case 7 detect the
                // failure through list.isEmpty().
                list.clear();
                mListViews.clear();
                self.ClosedisplayALLFragment();
            }
        } catch (Exception e) {
            e.printStackTrace();
            list.clear();
            mListViews.clear();
            self.ClosedisplayALLFragment();
        }
    }

    /**
     * Handles the paid-open reply by status s. -96 shows sysDesc as a toast, 0 goes to add value,
     * and 1 builds a chooser; other statuses do nothing. With Cpay above zero, the chooser offers
     * Cbutton, Ibutton and cancel; otherwise it offers Ibutton and cancel. Confirming Cbutton
     * opens the relation with p_type 2, confirming Ibutton opens it with p_type 1, and both reply
     * as what 15.
     */
    void parseMsgOpenCheck(Message msg) {
        try {
            final JSONObject json;
            String result = msg.getData().getString("result");
            json = new JSONObject(result);
            if (json.getInt("s") == -96) {
                RareFunction.ToastMsg(self, json.getString("sysDesc"));
            } else if (json.getInt("s") == 1) {
                // key is the list index carried by the request. Every confirm button reuses it so
                // that the reply updates the same entry.
                final int key = msg.getData().getInt("index");
                final RobbyListRes res = list.get(key);
                if (json.getInt("Cpay") > 0) {
                    msg.getData().getInt("index");
                    try {
                        // The item order sets the switch cases: 0 is Cbutton and 1 is Ibutton.
                        // Item 2, cancel, has no case, so choosing it only closes the list.
                        CharSequence[] items = {
                                json.getString("Cbutton"),
                                json.getString("Ibutton"),
                                getResources().getString(R.string.ezdating_string00000005)};
                        // The title text goes in a custom TextView with 8-pixel padding and white
                        // text, shown as the dialog's view above the item list.
                        TextView msgView = new TextView(self);
                        msgView.setText(json.getString("title"));
                        msgView.setPadding(8, 8, 8, 8);
                        msgView.setTextColor(getResources().getColor(R.color.font_white));

                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                self);
                        builder.setView(msgView);
                        builder.setTitle(R.string.ezdating_string00000201);
                        builder.setItems(items,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int item) {
                                        switch (item) {
                                            case 0:
                                                try {
                                                    if (json.getInt("Cpay") > 0) {
                                                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                                                self);
                                                        builder.setTitle(null);
                                                        builder.setMessage(json
                                                                .getString("Cmsg"));
                                                        builder.setPositiveButton(
                                                                json.getString("Cbutton"),
                                                                new DialogInterface.OnClickListener() {
                                                                    public void onClick(
                                                                            DialogInterface dialog,
                                                                            int which) {
                                                                        // The Cbutton choice sends p_type 2. The index is
                                                                        // appended so that handler case 15 finds the entry.
                                                                        new HttpLoader(
                                                                                AppConfig.HttpProtocol
                                                                                        + AppConfig.HOST_DOMAIN
                                                                                        + "/want_to_date/open_msg_relation.php?",
                                                                                handler,
                                                                                15)
                                                                                .set_paraData("p_type", 2)
                                                                                .set_appendData("index", key)
                                                                                .set_paraData("mid", res.msg_id)
                                                                                .set_paraData("uno", res.no)
                                                                                .setGet().start();
                                                                    }
                                                                });
                                                        builder.setNegativeButton(
                                                                R.string.ezdating_string00000005,
                                                                new DialogInterface.OnClickListener() {
                                                                    public void onClick(
                                                                            DialogInterface dialog,
                                                                            int which) {
                                                                        dialog.dismiss();
                                                                    }
                                                                });
                                                        builder.show();
                                                    } else {
                                                        Toast.makeText(
                                                                self,
                                                                "galsarex_error00000181",
                                                                Toast.LENGTH_LONG)
                                                                .show();
                                                    }
                                                } catch (Exception e) {
                                                }
                                                break;
                                            case 1:
                                                try {
                                                    // When Ipay is above zero, the user confirms first;
                                                    // at zero or below, the user goes straight to add
                                                    // value instead.
                                                    if (json.getInt("Ipay") > 0) {
                                                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                                                self);
                                                        builder.setTitle(null);
                                                        builder.setMessage(json
                                                                .getString("Imsg"));
                                                        builder.setPositiveButton(
                                                                json.getString("Ibutton"),
                                                                new DialogInterface.OnClickListener() {
                                                                    public void onClick(
                                                                            DialogInterface dialog,
                                                                            int which) {
                                                                        // The Ibutton choice sends p_type 1 with the same
                                                                        // appended index.
                                                                        new HttpLoader(
                                                                                AppConfig.HttpProtocol
                                                                                        + AppConfig.HOST_DOMAIN
                                                                                        + "/want_to_date/open_msg_relation.php?",
                                                                                handler,
                                                                                15)
                                                                                .set_paraData("p_type", 1)
                                                                                .set_paraData("mid", res.msg_id)
                                                                                .set_appendData("index", key)
                                                                                .set_paraData("uno", res.no)
                                                                                .setGet().start();
                                                                        dialog.dismiss();
                                                                    }
                                                                });
                                                        builder.setNegativeButton(
                                                                R.string.ezdating_string00000005,
                                                                new DialogInterface.OnClickListener() {
                                                                    public void onClick(
                                                                            DialogInterface dialog,
                                                                            int which) {
                                                                        dialog.dismiss();
                                                                    }
                                                                });
                                                        builder.show();
                                                    } else {
                                                        CommonFunction
                                                                .ValueAdd(self);
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                break;
                                        }
                                    }
                                });

                        // Errors while building the chooser, such as a missing Cbutton, Ibutton or
                        // title key, are logged with the raw reply, and no dialog is shown.
                        builder.show();
                    } catch (final JSONException e) {
                        Error_log.ipart_ErrProcess(e, result);
                    } catch (final Exception e) {
                        Error_log.ipart_ErrProcess(e, result);
                    }
                } else {
                    msg.getData().getInt("index");
                    msg.getData().getInt("open_type");
                    try {
                        // Two items only: 0 is Ibutton and 1 is cancel, which has no case.
                        CharSequence[] items = {
                                json.getString("Ibutton"),
                                getResources().getString(R.string.ezdating_string00000005)
                        };
                        TextView msgView = new TextView(self);
                        msgView.setText(json.getString("title"));
                        msgView.setPadding(8, 8, 8, 8);
                        msgView.setTextColor(getResources().getColor(R.color.font_white));

                        AlertDialog.Builder builder = new AlertDialog.Builder(self);
                        builder.setView(msgView).setTitle(R.string.ezdating_string00000201);
                        builder.setItems(
                                items,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int item) {
                                        switch (item) {
                                            case 0:
                                                try {
                                                    if (json.getInt("Ipay") > 0) {
                                                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                                                self);
                                                        builder.setTitle(null);
                                                        builder.setMessage(json
                                                                .getString("Imsg"));
                                                        builder.setPositiveButton(
                                                                json.getString("Ibutton"),
                                                                new DialogInterface.OnClickListener() {
                                                                    public void onClick(
                                                                            DialogInterface dialog,
                                                                            int which) {
                                                                        new HttpLoader(
                                                                                AppConfig.HttpProtocol
                                                                                        + AppConfig.HOST_DOMAIN
                                                                                        + "/want_to_date/open_msg_relation.php?",
                                                                                handler,
                                                                                15)
                                                                                .set_paraData("p_type", 1)
                                                                                .set_appendData("index", key)
                                                                                .set_paraData("mid", res.msg_id)
                                                                                .set_paraData("uno", res.no)
                                                                                .setGet().start();
                                                                        dialog.dismiss();
                                                                    }
                                                                });
                                                        builder.setNegativeButton(
                                                                R.string.ezdating_string00000005,
                                                                new DialogInterface.OnClickListener() {
                                                                    public void onClick(
                                                                            DialogInterface dialog,
                                                                            int which) {
                                                                        dialog.dismiss();
                                                                    }
                                                                });
                                                        builder.show();
                                                    } else {
                                                        CommonFunction
                                                                .ValueAdd(self);
                                                    }
                                                } catch (Exception e) {
                                                }
                                                break;
                                        }

                                    }
                                });

                        builder.show();
                    } catch (final Exception e) {
                        Error_log.ipart_ErrProcess(e, result);
                    }
                }
            } else if (json.getInt("s") == 0) {
                // Status 0 is passed on to the add-value flow.
                CommonFunction.ValueAdd(self,json.getInt("s"));
            }
        } catch (final JSONException e) {
            // Any parse failure, including a missing s, is logged with the raw reply.
            Error_log.ipart_ErrProcess(e, msg.getData().getString("result"));
        } catch (final Exception e) {
            Error_log.ipart_ErrProcess(e, msg.getData().getString("result"));
        }
    }

    /**
     * Asks the points-check service about opening the message relation for poster Uno on listing
     * mid. sid and t are sent as parameters. mid, tno, index and type travel with the request and
     * come back in the reply Bundle to handler case 12. Type "vip" later selects
     * open_msg_relation.php in onActivityResult.
     */
    void CheckMsgOpen(final String mid, final String Uno, int index) {
        new HttpLoader(
                AppConfig.HttpProtocol
                        + AppConfig.HOST_DOMAIN
                        + "/user/app_pay_ipoint_checkV2.php?",
                handler, 12)
                .set_paraData("sid", Uno)
                .set_paraData("t", "want_to_date")
                .set_appendData("mid", mid)
                .set_appendData("tno", Uno)
                .set_appendData("index", index)
                .set_appendData("type", "vip")
                .setPost().start();
    }

    /**
     * Same check for the interest relation. t and type are both "interest", which onActivityResult
     * maps to open_each_relation.php.
     */
    void CheckEachOpen(final String mid, final String Uno, int index) {
        new HttpLoader(
                AppConfig.HttpProtocol
                        + AppConfig.HOST_DOMAIN
                        + "/user/app_pay_ipoint_checkV2.php?",
                handler, 12)
                .set_paraData("sid", Uno)
                .set_paraData("t", "interest")
                .set_appendData("mid", mid)
                .set_appendData("tno", Uno)
                .set_appendData("index", index)
                .set_appendData("type", "interest")
                .setPost().start();
    }

    /**
     * Closes through the host activity, the same call used when loading fails or From is unknown.
     */
    public void CloseSelf() {
        self.ClosedisplayALLFragment();
    }

    /**
     * Pager adapter over mListViews. It shows at most one page: the entry at Position, with the
     * view index clamped to the number of views, filled from list.
     */
    class CusAdapter extends PagerAdapter {
        /**
         * Created on the first instantiateItem; supplies the type and time icon and label arrays.
         */
        DatingSetup config;

        @Override
        public int getCount() {
            // One page whenever any view exists, none otherwise. Before the otherProfile reply
            // arrives, the pager is therefore empty.
            if (mListViews.size() > 0) {
                return 1;
            }
            return 0;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (config == null) {
                config = new DatingSetup();
            }
            // The position argument is not used. The view index is Position clamped to the last
            // view: with 4 views and Position 2, view 2 is shown; with Position 6, view 3 is used.
            View v = mListViews.get(Math.min(mListViews.size() - 1, Position));
            RobbyListRes res = list.get(Math.min(Position, mListViews.size()));
            RareFunction.debug("AiOut", "res  = " + res + "  v = " + v, 2);
            // While id is still empty, it takes this entry's msg_id.
            if ("".equals(id)) {
                id = res.msg_id;
            }
            // The view is attached before it is filled. isViewFromObject matches it because this
            // method returns the view itself.
            container.addView(v);
            View count = v.findViewById(R.id.div_count);
            // Female users do not see the count row. The type and time fields are parsed as
            // integers and clamped into their arrays: type "7" with five icons uses index 4, "-1"
            // uses index 0, and a non-numeric value throws NumberFormatException.
            if(UserConfig.getInstance().isFemale())
                count.setVisibility(View.GONE);
            ((ImageView) v.findViewById(R.id.iv_type))
                    .setImageResource(config.type[Math.min(config.type.length - 1, Math.max(Integer.parseInt(res.type), 0))]);
            ((TextView) v.findViewById(R.id.tv_type))
                    .setText(config.typeStr[Math.min(config.typeStr.length - 1, Math.max(Integer.parseInt(res.type), 0))]);

            ((ImageView) v.findViewById(R.id.iv_time))
                    .setImageResource(config.time[Math.min(config.time.length - 1, Math.max(Integer.parseInt(res.time), 0))]);
            ((TextView) v.findViewById(R.id.tv_time))
                    .setText(config.timeStr[Math.min(config.timeStr.length - 1, Math.max(Integer.parseInt(res.time), 0))]);

            ImageView pImg = (ImageView) v.findViewById(R.id.iv_paytype);
            TextView pText = (TextView) v.findViewById(R.id.tv_paytype);
            // pay "1" selects one icon and label; any other value, including null, selects the
            // other.
            if ("1".equals(res.pay)) {
                pImg.setImageResource(
                        R.drawable.data_person_1);
                pText.setText(self
                        .getString(R.string.ezdating_string00000123));
            } else {
                pImg.setImageResource(
                        R.drawable.date_budget_2_2);
                pText.setText(self
                        .getString(R.string.ezdating_string00000797));
            }
            ((TextView) v.findViewById(R.id.tv_ppl_num))
                    .setText(res.people);

            try {
                // An empty area_c hides the area row, and any exception also hides it. A null
                // area_c leaves the row visible.
                if ("".equals(res.area_c)) {
                    v.findViewById(R.id.database).setVisibility(View.GONE);
                } else {
                    v.findViewById(R.id.database).setVisibility(View.VISIBLE);
                    ((TextView) v.findViewById(R.id.date_point))
                            .setText(res.area_c);
                }
            } catch (Exception e) {
                v.findViewById(R.id.database).setVisibility(View.GONE);
            }
            try {
                // Same binding rule as elsewhere: only a positive numeric no opens the profile,
                // and a non-numeric no is swallowed by the empty catch.
                if (Integer.parseInt(res.no) > 0) {
                    v.findViewById(R.id.gdata).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!isProfileOpen) {
                                isProfileOpen = true;
                                ga.sendEvent("約會內頁", "他人檔案", "UserId[" + res.no + "]", (long) 1);
                                self.OtherProfileClick(Integer.parseInt(res.no));
                                isProfileOpen = false;
                            }
                        }
                    });
                }
            } catch (Exception e) {
            }

            // Loads img_big into the page image with the fragment's handler, whose case 987
            // applies delivered ImageBox bitmaps.
            IpartImageCenter.LoadBmp(handler, (ImageView) v.findViewById(R.id.gdata), res.img_big, "DatingOne");

            ((TextView) v.findViewById(R.id.tv_age)).setText(String.valueOf(res.age));
            // The gender check runs only while the fragment is attached, and gender must be
            // non-null there since equals is called on it. "F" hides the pay row.
            if (isAdded()) {
                if(res.gender.equals("F")) {
                    v.findViewById(R.id.datapay).setVisibility(View.GONE);
                } else {
                    v.findViewById(R.id.datapay).setVisibility(View.VISIBLE);
                }
            }

            ((TextView) v.findViewById(R.id.tv_userinfo)).setText(res.nickname);
            ((TextView) v.findViewById(R.id.tv_userinfo2)).setText(res.title2);
            ((TextView) v.findViewById(R.id.tv_userinfo2)).setVisibility(View.GONE);
            // A budget n above zero shows budget_type followed by budgets[n - 1]: budget "2" shows
            // budget_type + budgets[1], and "0" shows nothing. budget must parse as an integer.
            RareFunction.debug("AiOut", "res.budget = " + res.budget, 2);
            ((TextView) v.findViewById(R.id.tv_money)).setText(Integer.valueOf(res.budget) > 0 ? res.budget_type + budgets[Integer.valueOf(res.budget) - 1] : "");
            ((TextView) v.findViewById(R.id.tv_msg)).setText(res.msg);

            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            try {
                // Removes the view at the clamped position and signals a data change. Any
                // exception is logged instead of thrown.
                container.removeView(mListViews.get(Math.min(mListViews.size() - 1, position)));
                notifyDataSetChanged();
            } catch (NumberFormatException e) {
                Error_log.ipart_ErrProcess(e);
            } catch (Exception e) {
                Error_log.ipart_ErrProcess(e);
            }
        }
    }
}
