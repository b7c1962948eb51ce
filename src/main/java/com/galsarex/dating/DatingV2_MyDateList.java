/*
 * Shows the user's own dates as pages of a ViewPager, one ListView per date, and lets the user
 * create a date, end one, and open an applicant's profile or chat. reload() requests all of the
 * user's dates, and the handler's message 1 turns each returned record into an entry of list plus
 * a ListView in mListViews at the same index; the pager adapter shows those ListViews.
 * Instantiating a page requests that date's applicants, which return as message 2 and fill
 * pageReply at the page's index, where slot 0 is a placeholder rendered as the date header. list,
 * mListViews and pageReply are read by the same index, and the header bar above the pager is
 * refreshed through NotifyMainUiChange when the list arrives or the page changes.
 */
package com.galsarex.dating;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galsarex.config.AppConfig;
import com.galsarex.config.UserConfig;
import com.galsarex.function.RareFunction;
import com.galsarex.function.StringParser;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.moudle.ImageBox;
import com.galsarex.moudle.IpartImageCenter;
import com.galsarex.obj_gson.IPartApiResult;
import com.galsarex.part.IpartFragment;
import com.galsarex.record.Error_log;
import com.galsarex.ui.MyViewPagerV2;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import galsarex.com.eddate.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

public class DatingV2_MyDateList extends IpartFragment {
    /**
     * Paging marker read by getList: null means no successful list reply yet, an empty string
     * means no further request will be made, and any other value would be requested as the next
     * URL.
     */
    String nxtUri=null;
    MyViewPagerV2 mvp;
    /**
     * One ListView per date, in the same order as list; the pager's page count is this list's
     * size.
     */
    LinkedList<ListView> mListViews=new LinkedList<ListView>();
    ArrayList<DatingV2_MyistRes> list=new ArrayList<DatingV2_MyistRes>();
    MyDateListPageAdapter adapter;
    /**
     * Index of the page last passed to ChagetoPage.
     */
    int nowpos=0;
    /**
     * Guard flag set around the profile-opening call in applicant row clicks.
     */
    boolean isProfileOpen=false;
    /**
     * Labels from R.array.budgets; a date's budget value n is shown as budgets[n - 1], so budget
     * "1" shows the first label.
     */
    String budgets[];
    /**
     * Supplies the icon arrays type, time and person that NotifyMainUiChange indexes with a date's
     * numeric fields.
     */
    DatingSetup config=new DatingSetup();
    /**
     * Earliest time, in epoch seconds, at which a new date may be posted; it stays -1 until a
     * reply says posting is locked, and -1 × 1000 is below any current time, so posting is then
     * allowed.
     */
    int CanPostTimeStamp=-1;
    /**
     * Loading dialog shown in onCreateView; the handler dismisses it on the first message of any
     * kind and clears the field.
     */
    ProgressDialog m_progress=null;
    /**
     * Formats the posting-unlock time shown in NewDate's toast.
     */
    SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    @Override
    public void onResume() {
        super.onResume();
        self.OpenTag();
        ga.setNowScreenName("我的約會");
        // Replays request code 774 with result 0 and no data through the parent class's
        // onActivityResult, only while the fragment is attached to an activity.
        if( isAdded() )
        {
            super.onActivityResult(774, 0,null);
        }

    }
    /**
     * Creates the fragment with an empty argument bundle, so no setup values are passed in.
     */
    public static DatingV2_MyDateList newInstance() {
        DatingV2_MyDateList fragment = new DatingV2_MyDateList();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }
    private View html;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        html = inflater.inflate(R.layout.datingv2_mylist, container, false);
        // The no-data panel and the empty placeholder both start visible; message 1 hides the
        // placeholder, and NotifyMainUiChange hides rl_nodata once at least one page exists.
        html.findViewById(R.id.rl_nodata).setVisibility(View.VISIBLE);
        html.findViewById(R.id.empty).setVisibility(View.VISIBLE);
        // Creates a new dialog only when none is pending, since the handler nulls the field after
        // dismissing it.
        if(m_progress == null)
            m_progress = new ProgressDialog(self);
        m_progress.setMessage(getResources().getString(R.string.ezdating_string00000259));
        m_progress.show();
        html.findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                self.MenuClick();
            }
        });
        ((TextView) html.findViewById(R.id.nodate)).setText(getString(R.string.ezdating_string00000173).replaceAll("##", "\n"));
        // Loaded before reload() so header rows built from list responses can index it.
        budgets = self.getResources().getStringArray(R.array.budgets);
        ibtn_icon1 = (ImageView) html.findViewById(R.id.ibtn_icon1);
        ibtn_icon2 = (ImageView) html.findViewById(R.id.ibtn_icon2);
        ibtn_icon3 = (ImageView) html.findViewById(R.id.ibtn_icon3);
        ibtn_icon4 = (ImageButton) html.findViewById(R.id.ibtn_icon4);
        tv_ppl = (TextView) html.findViewById(R.id.tv_nowmoney);
        
        // Both tab buttons log an analytics event and then hand navigation to the host activity.
        html.findViewById(R.id.chk_type_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ga.sendEvent("約會", "點擊tab", "熱門約會", 1);
                self.DateLobbyClick();
            }
        });
        html.findViewById(R.id.menubutton3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ga.sendEvent("約會", "點擊tab", "見面約會", 1);
                self.DateEachClick();
            }
        });
        html.findViewById(R.id.ibtn_new).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewDate();
            }
        });
        html.findViewById(R.id.ibtn_new2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewDate();
            }
        });
        ((TextView)html.findViewById(R.id.tv_read_cnt3)).setText("N");
        mvp = (MyViewPagerV2) html.findViewById(R.id.viewpage);
        mvp.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset,
                        positionOffsetPixels);
            }
    
            @Override
            public void onPageSelected(int position) {
                // Each page change refreshes the header bar for the newly selected date.
                ChagetoPage(position);
            }
        });
        // The adapter starts with zero pages because mListViews is still empty.
        adapter = new MyDateListPageAdapter();
        mvp.setAdapter(adapter);
        mvp.setClickable(true);
        mvp.setCurrentItem(0);
        adapter.notifyDataSetChanged();
    
        if( html != null && isAdded() )
        {
            TextView tv= (TextView) html.findViewById(R.id.tv_unread);
            if( tv != null )
            {
                tv.setVisibility(View.INVISIBLE);
            }
        }
        // Runs last because the handler that receives the reply uses the views, adapter and
        // budgets set up above.
        reload();

        return html;
    }
    /**
     * Opens the create-date screen with request code 117 after checking the posting lock; if any
     * of the user's dates can still be ended (can_del "1"), a confirmation dialog must be accepted
     * first.
     */
    void NewDate()
    {
        // CanPostTimeStamp is in seconds; multiplying by the long 1000l makes the product a long,
        // so a value such as 1700000000 becomes 1700000000000 ms without int overflow before it is
        // compared with currentTimeMillis.
        if(CanPostTimeStamp * 1000l < System.currentTimeMillis()) {
            boolean rel = false;
            // Stops at the first date whose can_del is "1".
            for(short i = 0 ; i < list.size() ; i++)
            {
                if("1".equals(list.get(i).can_del))
                {
                    rel=true;
                    break;
                }
            }
            if(rel) {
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
            }
            else
            {
                self.startActivityForResult(new Intent(self, DatingV2_CreateDate.class), 117);
            }
        }
        else
        {
            // Posting is still locked, so the toast shows the unlock time formatted with df
            // instead of opening the screen.
            RareFunction.ToastMsg(self, StringParser.iPairStrFormat("galsarex_error00001696",df.format(new Date(CanPostTimeStamp*1000l))));
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A child screen finishing with result code 4475 makes the host reopen this screen through
        // DateMyClick(true).
        if(resultCode == 4475)
        {
            self.DateMyClick(true);
        }
    }
    /**
     * Discards every page and starts over from the first list request; pager children, list,
     * mListViews and the pager adapter are cleared together so their indexes stay aligned, and
     * nxtUri returns to null.
     */
    void reload()
    {
        // Removing the pager's children matters because instantiateItem only adds a ListView when
        // the container has no child at that position.
        mvp.removeAllViews();
        list.clear();
        mListViews.clear();
        adapter.notifyDataSetChanged();
        nxtUri=null;
        pid=-1;
        // The returned id marks a list request in flight until message 1 or message -1 sets pid
        // back to -1.
        pid = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN
                + "/want_to_date/get_my_all.php?",handler, 1, -1).setGet().start();
    }
    int pid = -1,subpid=-1;
    /**
     * Starts a list request only when none is in flight and paging has not ended, returning true
     * when one was started; a null nxtUri requests the first page, and any other non-empty value
     * is used as the URL.
     */
    boolean getList() {
        if (pid == -1 && !"".equals(nxtUri)) {
            if(nxtUri == null )
            {
                pid = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/want_to_date/get_my_all.php?",handler, 1, -1).setGet().start();
            }
            else
            {
                pid = new HttpLoader(nxtUri, handler, 1, -1).setGet().start();
            }
            return true;
        }
        return false;
    }
    /**
     * Requests up to pd=200 applicants for date mid, appending pageIndex so message 2 can read it
     * back and fill the matching page. Always returns true.
     */
    boolean getSubPeopleList(String mid,int pageIndex,boolean iscache)
    {
        // When iscache is true the request is built without SetCache; when false it adds
        // SetCache(2, 60000, true), where 1000l*60 gives 60000 ms.
        if(iscache)
        subpid = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/want_to_date/get_apply_all.php?",handler, 2, -2).set_paraData("mid",mid).set_paraData("pd",200).set_appendData("pageIndex", pageIndex).setGet().start();
        else
            subpid = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/want_to_date/get_apply_all.php?",handler, 2, -2).set_paraData("mid",mid).set_paraData("pd",200).set_appendData("pageIndex", pageIndex).setGet().SetCache(2, 1000l*60, true).start();
        return true;
    }
    TextView tv_ppl;
    ImageView ibtn_icon1,ibtn_icon2,ibtn_icon3;
    ImageButton ibtn_icon4;
    /**
     * Applicant rows per page, indexed like list; element 0 of each list is an empty
     * DatingV2_AddMyDateRes that the row adapter renders as the date header, so applicants start
     * at index 1.
     */
    LinkedList<DatingV2_AddMyDateRes>[] pageReply;
    /**
     * Receives list replies (1), applicant replies (2), request ends (-1) and image loads (987);
     * any message dismisses the loading dialog if it is showing. Message 8 from ending a date
     * matches no case, so only that dismissal runs for it.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            RareFunction.debug("AiOut", "handler(" + msg.what + ") = "
                    + msg.getData(), 2);
            if (m_progress != null) {
                m_progress.dismiss();
                m_progress = null;
            }
            switch (msg.what) {
                case -1:
                    // Marks the list request as finished so getList can start another.
                    pid = -1;
                    break;
                case 987:
                    ((ImageBox)msg.obj).setBitmapToViewAndDestory();
                    break;
                case 2:
                    try {
                        RareFunction.debug(msg.getData().getString("result"), 1);
                        IPartApiResult<DatingV2_AddMyDateRes> res = new Gson().fromJson(msg.getData()
                                        .getString("result"),
                                new TypeToken<IPartApiResult<DatingV2_AddMyDateRes>>(){}.getType());

                        // pageIndex is the value appended in getSubPeopleList; it selects the
                        // ListView, the date record and the pageReply slot together.
                        final int pageKey = msg.getData().getInt("pageIndex");
                        final ListView view = mListViews.get(pageKey);
                        final DatingV2_MyistRes mainRes=list.get(pageKey);
                        if( res.isSuccess() && res.getData() != null) {

                            // The data is cast to LinkedList so the header placeholder can be
                            // inserted at index 0, which pushes applicants to positions 1 and up.
                            pageReply[pageKey]=(LinkedList<DatingV2_AddMyDateRes>)res.getData();
                            pageReply[pageKey].add(0,new DatingV2_AddMyDateRes());
                        }
                        else
                        {

                            // On failure or missing data the page still gets a list holding only
                            // the placeholder, so the header renders and rl_noppl is shown.
                            pageReply[pageKey]=new LinkedList();
                            pageReply[pageKey].add(0,new DatingV2_AddMyDateRes());
                        }

                        final ArrayAdapter<DatingV2_AddMyDateRes> adapter=new ArrayAdapter<DatingV2_AddMyDateRes>(self,R.layout.datingv2_myitem,pageReply[pageKey]){
                            @Override
                            public View getView(final int position, View convertView, ViewGroup parent) {
                                // Position 0 is always the date header, inflated anew on each call
                                // instead of reusing convertView, because convertView may be an
                                // applicant row.
                                if(position  == 0)
                                {
                                    convertView = makeTopView();
                                    final Holder holder = (Holder) convertView.getTag();
                                    holder.date_info.setText(mainRes.slice_msg);
                                    holder.tv_area.setText(mainRes.area_c);
                                    if(UserConfig.getInstance().isFemale()){
                                        holder.datingbase2.setVisibility(View.GONE);
                                    }else{
                                        holder.datingbase2.setVisibility(View.VISIBLE);
                                        // budget is parsed and shifted by one into budgets: budget
                                        // "2" shows budgets[1].
                                        holder.tv_money.setText(mainRes.budget_type + " " +budgets[Integer.valueOf(mainRes.budget) - 1]);
                                    }

                                    holder.tv_time.setText(mainRes.show_date);
                                    // can_del "0" marks a date that has been ended; ending one in
                                    // NotifyMainUiChange sets this value locally.
                                    if("0".equals(mainRes.can_del))//結束顯示
                                    {
                                        holder.tv_done.setVisibility(View.VISIBLE);
                                    }
                                    else
                                    {
                                        holder.tv_done.setVisibility(View.INVISIBLE);
                                    }
                                    // When the short text equals the full text there is nothing to
                                    // expand; otherwise a tap on the header switches between msg
                                    // and slice_msg, with tv_more's visibility recording which one
                                    // is shown.
                                    if(mainRes!=null&&mainRes.slice_msg!=null&&mainRes.msg!=null&&mainRes.slice_msg.equals(mainRes.msg))
                                    {
                                        holder.tv_more.setVisibility(View.GONE);
                                    }
                                    else
                                    {
                                        holder.tv_more.setVisibility(View.VISIBLE);
                                        convertView.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                if(holder.tv_more.getVisibility()==View.VISIBLE)
                                                {
                                                    holder.date_info.setText(mainRes.msg);
                                                    holder.tv_more.setVisibility(View.GONE);
                                                }
                                                else
                                                {
                                                    holder.date_info.setText(mainRes.slice_msg);
                                                    holder.tv_more.setVisibility(View.VISIBLE);
                                                }
                                            }
                                        });
                                    }
                                    // A size of 1 means only the placeholder is present, i.e. no
                                    // applicants.
                                    if(pageReply[pageKey].size() == 1)//應徵人數
                                    {
                                        holder.rl_noppl.setVisibility(View.VISIBLE);
                                    }
                                    else
                                    {
                                        holder.rl_noppl.setVisibility(View.GONE);
                                    }
                                }
                                else
                                {
                                    int positions = position;
                                    // Applicant rows reuse convertView only when its holder came
                                    // from the applicant layout; a recycled header (res_id of the
                                    // top layout) lacks these fields, so a fresh row is inflated.
                                    if(convertView == null) {
                                        convertView = makeView();
                                    }
                                    Holder holder = (Holder) convertView.getTag();
                                    if (holder.res_id != R.layout.datingv2_myitem) {
                                        convertView = makeView();
                                        holder = (Holder) convertView.getTag();
                                    }
                                    final DatingV2_AddMyDateRes res = pageReply[pageKey].get(positions);
                                    if (res != null) {
                                        Log.d("image", res.img + "");
                                        IpartImageCenter.LoadBmp(handler, holder.iv_photo, res.img,
                                                "MurMurMyList");
                                        convertView.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // The flag is set before OtherProfileClick and
                                                // cleared right after it, so it only blocks a click
                                                // that arrives while that call is still running.
                                                if (!isProfileOpen) {
                                                    isProfileOpen=true;
                                                    // The applicant's no field is parsed as the integer
                                                    // user id passed to the profile screen and the
                                                    // analytics label.
                                                    final int t = Integer.parseInt(pageReply[pageKey].get(position).no);
                                                    self.OtherProfileClick(t);
                                                    isProfileOpen=false;
                                                    ga.sendEvent("我的約會", "他人檔案", "UserId[" + t +"]", 1);
                                                }
                                            }
                                        });
                                        holder.tv_age.setText(String.valueOf(res.age));
                                        if (isAdded()) {
                                            try {
                                                // title is read as two comma-separated parts, so
                                                // "A,B" is formatted with A and B; a title without a
                                                // comma leaves one element and s[1] throws, and a
                                                // null title throws on split, so the raw title is
                                                // shown in both cases.
                                                String[] s = res.title.split(",");
                                                holder.tv_userinfo
                                                        .setText(StringParser.iPairStrFormat(
                                                                "galsarex_error00001750", s[0],
                                                                s[1]));
                                            } catch( java.lang.Exception ex )
                                            {
                                                holder.tv_userinfo.setText(res.title);
                                            }

                                        }
                                        holder.tv_nickname.setText(res.nickname);

                                        holder.tv_time.setText(res.show_date);
                                        holder.btn_sendmsg.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                ga.sendEvent("我的約會", "聊天", "UserId[" + res.no +"]", 1);
                                                // Opens a one-to-one chat with this applicant,
                                                // passing the id as a string together with the
                                                // nickname and the user's gender flag.
                                                self.Chat1by1V2Click(String.valueOf(res.no), 0,
                                                        res.nickname, UserConfig.getInstance().isFemale());
                                            }
                                        });
                                    }
                                }
                                return convertView;
                            }
                        };
                        // Each applicant reply replaces the page's adapter with a new ArrayAdapter
                        // over pageReply[pageKey].
                        view.setDivider(null);
                        view.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // Parse or binding errors are passed to the error log together with the
                        // message that caused them.
                        Error_log.ipart_ErrProcess(ex, msg);
                    }
                    break;
                case 1:
                    // The empty placeholder is hidden as soon as any list reply arrives, whether
                    // it succeeded or not.
                    html.findViewById(R.id.empty).setVisibility(View.GONE);
                    try {
                        IPartApiResult<DatingV2_MyistRes> res = new Gson()
                                .fromJson(msg.getData().getString("result"),
                                        new TypeToken<IPartApiResult<DatingV2_MyistRes>>() {
                                        }.getType());
                        // Clears the in-flight mark before parsing the rest, so getList is allowed
                        // again.
                        pid = -1;
                        // can_post "0" locks posting until can_post_ts seconds; other values leave
                        // CanPostTimeStamp unchanged, so a lock set by an earlier reply remains.
                        if("0".equals(res.can_post))
                        {
                            CanPostTimeStamp=Integer.parseInt(res.can_post_ts);
                        }
                        if (res.isSuccess()) {

                            // After the first successful reply nxtUri becomes "", which stops
                            // getList from requesting again; no next URL is read from the
                            // response.
                            if (nxtUri == null) {
                                nxtUri = "";
                            }
                            // Without data the coach mark depends only on pages loaded earlier,
                            // and the early return skips NotifyMainUiChange.
                            if (res.getData() == null) {
                                if(mListViews.size() > 0) {
                                    // The coach mark keeps appearing until its button stores
                                    // isMyDatingV2Show = false in the "ipart" preferences.
                                    if(self.getSharedPreferences("ipart", 0)
                                            .getBoolean("isMyDatingV2Show", true))
                                    {
                                        html.findViewById(R.id.coach_mark).setVisibility(View.VISIBLE);
                                        html.findViewById(R.id.coach_btn).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                self.getSharedPreferences("ipart", 0).edit()
                                                        .putBoolean("isMyDatingV2Show", false).commit();
                                                html.findViewById(R.id.coach_mark).setVisibility(View.GONE);
                                            }
                                        });
                                    }
                                    else
                                    {
                                        html.findViewById(R.id.coach_mark).setVisibility(View.GONE);
                                    }
                                }
                                else
                                {
                                    html.findViewById(R.id.coach_mark).setVisibility(View.GONE);
                                    html.findViewById(R.id.rl_nodata).setVisibility(View.VISIBLE);
                                }
                                return;
                            }
                            else {
                                // pageReply is sized to this reply's date count; reload() empties
                                // list beforehand, so the indexes of list and pageReply match.
                                pageReply=new LinkedList[res.getData().size()];
                                for (Iterator<DatingV2_MyistRes> iterator = res
                                                .getData().iterator(); iterator
                                             .hasNext();) {
                                    // Each date is appended to list together with a new ListView
                                    // at the same index, then removed from the reply data once
                                    // copied.
                                    DatingV2_MyistRes value = iterator.next();
                                    list.add(value);
                                    ListView singleview = new ListView(
                                            self);
                                    mListViews.add(singleview);
                                    iterator.remove();
                                }
                                // Telling the pager the page count changed makes it instantiate
                                // pages, and each instantiated page requests its applicants.
                                adapter.notifyDataSetChanged();
                                if(mListViews.size() > 0) {
                                    if(self.getSharedPreferences("ipart", 0)
                                            .getBoolean("isMyDatingV2Show", true))
                                    {
                                        html.findViewById(R.id.coach_mark).setVisibility(View.VISIBLE);
                                        html.findViewById(R.id.coach_btn).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                self.getSharedPreferences("ipart", 0).edit()
                                                        .putBoolean("isMyDatingV2Show", false).commit();
                                                html.findViewById(R.id.coach_mark).setVisibility(View.GONE);
                                            }
                                        });
                                    }
                                    else
                                    {
                                        html.findViewById(R.id.coach_mark).setVisibility(View.GONE);
                                    }
                                }
                                else
                                {
                                    html.findViewById(R.id.coach_mark).setVisibility(View.GONE);
                                    html.findViewById(R.id.rl_nodata).setVisibility(View.VISIBLE);
                                }
                            }
                        } else {
                            // Code -999 logs the user out; any other failure code ends paging when
                            // nothing had been loaded yet.
                            switch (res.s) {
                                case -999:
                                    self.LogoutClick("DavingV2_MyDateList");
                                    break;
                                default:
                                    if (nxtUri == null) {
                                        nxtUri = "";
                                        break;
                                    }
                            }
                        }
                        // Fills the header bar for the first page after a reply that has data or
                        // that failed.
                        NotifyMainUiChange(0);
                    } catch (Exception ex) {
                        Error_log.ipart_ErrProcess(ex, msg);
                    }
            }
        }
    };
    /**
     * View holder shared by both row layouts; each layout fills only its own fields, and res_id
     * records which layout created the view so getView can tell them apart.
     */
    class Holder
    {
        TextView tv_done,date_info,tv_msg,tv_area,tv_ppl_num,tv_time,tv_more,tv_age,tv_nickname,tv_userinfo,tv_distance,tv_money;
        ImageView iv_photo,btn_sendmsg;
        RelativeLayout rl_noppl,datingbase2;
        int res_id;
        ImageView iv_icon1,iv_icon2,iv_icon3;
    }
    /**
     * Inflates an applicant row with no parent and tags it with a holder for its photo, chat
     * button and text fields; the header fields stay null.
     */
    View makeView()
    {
        final Holder holder=new Holder();
        View view=LayoutInflater.from(getActivity()).inflate(R.layout.datingv2_myitem,null);
        holder.iv_photo=(ImageView)view.findViewById(R.id.iv_photo);
        holder.btn_sendmsg=(ImageView)view.findViewById(R.id.btn_sendmsg);
        holder.tv_age=(TextView)view.findViewById(R.id.tv_age);
        holder.tv_nickname=(TextView)view.findViewById(R.id.tv_nickname);
        holder.tv_time=(TextView)view.findViewById(R.id.tv_time);
        holder.tv_userinfo=(TextView)view.findViewById(R.id.tv_userinfo);
        holder.res_id=R.layout.datingv2_myitem;
        view.setTag(holder);
        return view;
    }
    /**
     * Inflates a date header row with no parent and tags it with a holder for the date's text,
     * area, budget, time, ended label, expand marker and no-applicant panel.
     */
    View makeTopView()
    {
        final Holder holder=new Holder();
        View view=LayoutInflater.from(getActivity()).inflate(R.layout.datingv2_myitem_top,null);
        holder.datingbase2=(RelativeLayout)view.findViewById(R.id.datingbase2);
        holder.date_info=(TextView)view.findViewById(R.id.date_info);
        holder.rl_noppl=(RelativeLayout)view.findViewById(R.id.rl_noppl);
        holder.tv_area =(TextView)view.findViewById(R.id.tv_area);
        holder.tv_money=(TextView)view.findViewById(R.id.tv_money);
        holder.tv_time=(TextView)view.findViewById(R.id.tv_time);
        holder.tv_done=(TextView)view.findViewById(R.id.tv_done);
        holder.tv_more=(TextView)view.findViewById(R.id.tv_more);
        holder.res_id=R.layout.datingv2_myitem_top;
        view.setTag(holder);
        return view;
    }
    /**
     * Records the selected page, passes it to the pager and refreshes the header bar for that
     * date.
     */
    void ChagetoPage(int page) {
        nowpos = page;
        mvp.setCurrentScreenNum(nowpos);
        NotifyMainUiChange(page);

    }
    /**
     * Fills the header bar above the pager from one date: type, time and pay select icons from
     * config, people fills tv_ppl, and the end-date button appears only for dates with can_del
     * "1". The page is clamped to the last index, so page 4 with three dates reads list.get(2).
     */
    void NotifyMainUiChange(int page)
    {
        if(mListViews.size() > 0 )
        {
            html.findViewById(R.id.rl_nodata).setVisibility(View.GONE);
            nowpos=0;
            final DatingV2_MyistRes mainRes=list.get(Math.min(list.size() - 1, page));
            // type, time and pay are numeric strings used directly as indexes into config's
            // arrays.
            int type=Integer.parseInt(mainRes.type);
            ibtn_icon1.setImageResource(config.type[type]);
            int time=Integer.parseInt(mainRes.time);
            ibtn_icon2.setImageResource(config.time[time]);
            int person=Integer.parseInt(mainRes.pay);
            ibtn_icon3.setImageResource(config.person[person]);

            tv_ppl.setText(mainRes.people);
            if("1".equals(mainRes.can_del))
            {
                ibtn_icon4.setVisibility(View.VISIBLE);
                ibtn_icon4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(self)
                                .setMessage(getString(R.string.ezdating_string00000069))
                                .setPositiveButton(R.string.ezdating_string00000148,	new DialogInterface.OnClickListener() {
                                    // Confirming marks the date ended locally before sending the
                                    // request: the button hides, can_del becomes "0", and
                                    // invalidating the current page's ListView redraws its rows so
                                    // the header shows tv_done. The POST to del_date.php replies
                                    // as message 8.
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        RareFunction.ToastMsg(self, getString(R.string.ezdating_string00000057));
                                        ibtn_icon4.setVisibility(View.INVISIBLE);
                                        mainRes.can_del = "0";
                                        mListViews.get(mvp.getCurrentScreenNum()).invalidateViews();
                                        new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/want_to_date/del_date.php?",handler, 8).set_paraData("mid", mainRes.msg_id).setPost().start();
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
            }
            else
            {
                ibtn_icon4.setVisibility(View.INVISIBLE);
            }
        }
        else
        {
            // With no pages loaded, only the no-data panel is shown and the header bar is left
            // unchanged.
            html.findViewById(R.id.rl_nodata).setVisibility(View.VISIBLE);
        }
    }
    /**
     * Pager adapter whose pages are the ListViews in mListViews; instantiateItem returns the
     * ListView itself, which is why isViewFromObject compares by identity.
     */
    class MyDateListPageAdapter extends PagerAdapter
    {
        /**
         * Created on the first instantiateItem call.
         */
        DatingSetup config;
        public int getCount() {
            return mListViews.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            if(config==null)
            {
                config=new DatingSetup();
            }
            // The container child is looked up by page position; only when none exists there is
            // the ListView for that position, clamped to the last index, added.
            ListView v = (ListView) container.getChildAt(position);
            if (container.getChildAt(position) == null) {
                v = mListViews
                        .get(Math.min(mListViews.size() - 1, position));
                container.addView(v);
            }
            // Builds a header view for this date and binds it the same way position 0 of the row
            // adapter does, including the tap-to-expand toggle.
            final DatingV2_MyistRes mainRes=list.get(Math.min(list.size() - 1, position));
            final View view=makeTopView();
            final Holder holder =(Holder)view.getTag();
            holder.date_info.setText(mainRes.slice_msg);
            holder.tv_time.setText(mainRes.show_date);
            holder.tv_area.setText(mainRes.area_c);
            if(UserConfig.getInstance().isFemale()){
                holder.datingbase2.setVisibility(View.GONE);
            }else{
                holder.datingbase2.setVisibility(View.VISIBLE);
                holder.tv_money.setText(mainRes.budget_type + " " + budgets[Integer.valueOf(mainRes.budget) - 1]);
            }
            if(mainRes!=null&&mainRes.slice_msg!=null&&mainRes.msg!=null&&mainRes.slice_msg.equals(mainRes.msg))
            {
                holder.tv_more.setVisibility(View.GONE);
            }
            else
            {
                holder.tv_more.setVisibility(View.VISIBLE);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(holder.tv_more.getVisibility()==View.VISIBLE)
                        {
                            holder.date_info.setText(mainRes.msg);
                            holder.tv_more.setVisibility(View.GONE);
                        }
                        else
                        {
                            holder.date_info.setText(mainRes.slice_msg);
                            holder.tv_more.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }

            // Resets this page's applicant list to only the placeholder and refreshes an existing
            // ArrayAdapter so old applicants disappear, before fresh applicants are requested for
            // the same slot.
            pageReply[position]=pageReply[position]!=null?pageReply[position]:new LinkedList();
            pageReply[position].clear();
            pageReply[position].add(new DatingV2_AddMyDateRes());
            if (mListViews.get(position).getAdapter() instanceof ArrayAdapter) {
                ((ArrayAdapter) mListViews.get(position).getAdapter()).notifyDataSetChanged();
            }
            // Uses the page position as pageIndex so message 2 fills this page; iscache true sends
            // the request without SetCache.
            getSubPeopleList(mainRes.msg_id, position,true);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            notifyDataSetChanged();
        }

    }
}
