/*
 * Shows one post with its reply thread and handles liking, replying, deleting, reporting and
 * paying to unlock replies. A newInstance overload stores the post id and owner in m_item and
 * calls load_Data at once. The answer reaches handler as what 1, parseMurMur fills m_item, and
 * makeView builds the card and one row per reply through makeReplyView. Every HttpLoader here
 * reports to the same handler, told apart only by msg.what. Payment checks go out as what 222 to
 * CommonFunction.OpenRelationCheck and are settled in onActivityResult by unlocking a reply,
 * opening the relationship or sending.
 */
package com.galsarex.murmur;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ParseException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.galsarex.config.AppConfig;
import com.galsarex.config.UserConfig;
import com.galsarex.function.CommonFunction;
import com.galsarex.function.DialogBuilder;
import com.galsarex.function.RareFunction;
import com.galsarex.function.StringParser;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.moudle.ImageBox;
import com.galsarex.moudle.IpartImageCenter;
import com.galsarex.moudle.PicText;
import com.galsarex.obj_class.NoUnderlineSpan;
import com.galsarex.obj_class.ObjBox;
import com.galsarex.obj_class.ReplyPeople;
import com.galsarex.obj_class.Thumb;
import com.galsarex.obj_class.replyData;
import com.galsarex.part.IpartFragment;
import com.galsarex.part.MainActivity;
import com.galsarex.record.Error_log;
import com.ed.mvc.activity.EDBillActivity;

import galsarex.com.eddate.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MurMur_One extends IpartFragment {

    /**
     * Container for the post card. makeView adds MainVIew here, and an empty container tells
     * makeView that the card must be inflated again.
     */
    LinearLayout div_content;
    /**
     * Scrolled by handler case -44444, which case 990 posts after it appends a sent reply.
     */
    ScrollView scrollView;
    /**
     * True while a reply page request is in flight. load_ReplyData sets it, and handler cases 11,
     * -11, 555, 990 and -990 clear it. The btn_more listener will not request another page while
     * it is set, so page requests do not overlap.
     */
    boolean Loading = false;
    /**
     * The post being shown. A newInstance overload creates it holding only murmur_id and user_no.
     * parseMurMur fills the remaining fields and overwrites both ids with the server's values.
     * onStart closes the fragment when it is still null.
     */
    MurMurItem m_item = null;
    /**
     * Photo-viewer payload. It starts null, so the first photo tap fails Integer.parseInt(res.no)
     * with an exception and the catch block builds it from m_item. Later taps reuse it.
     */
    MurMur_ListRes res;
    /**
     * Replies per page, sent as page_data. parseReply treats any page shorter than this as the
     * last one: with num 5, a page of 3 rows sets isEnd.
     */
    byte num = 5;
    /**
     * True until parseMurMur receives status 1. While it is true, the btn_more listener only shows
     * a toast instead of loading replies.
     */
    boolean waitForInit = true;
    /**
     * No more reply pages. It is set by a short page or status 0 in parseReply, by status 0 in
     * parseMurMur, or by too many unexpected statuses. makeView and the btn_more listener stop
     * paging once it is set.
     */
    boolean isEnd = false;
    /**
     * Counts unexpected statuses across both parseReply and parseMurMur. The test load_count++ > 3
     * compares the old value, so the first four pass and the fifth sets isEnd.
     */
    byte load_count = 0;
    /**
     * Pending reply deletions as id and view pairs. makeReplyView adds one when a delete is
     * confirmed. Handler case 50 removes the entry with the matching id once the server reports
     * success.
     */
    LinkedList<ObjBox> dbox = new LinkedList<ObjBox>();
    /**
     * Spinner shared by reply paging and locked-reply taps. It is created lazily, in onCreateView
     * or in the locked-row listener, and dismissed at the end of handleMessage.
     */
    ProgressDialog m_progress = null;
    /**
     * Holds one row per reply. It is assigned from MainVIew on each makeView call, so
     * makeReplyView, reloadReplay, send_reply and handler case 50 all need makeView to have run
     * first.
     */
    LinearLayout ll_othermsg;
    /**
     * Chooses how the fragment closes: 1 calls ClosedisplayFragment and any other value calls
     * ClosedisplayALLFragment. This applies in onStart, on the home button and for the -2
     * statuses.
     */
    int lv = 1;
    /**
     * Each newInstance overload that takes a list sets just one of these three. The like,
     * reply-count and delete code writes counters into element pos of whichever one is set and
     * notifies its adapter, checking them in this order.
     */
    MurMur_Nearby l1;
    MurMur_Fav l2;
    MurMur_MyList l3;
    /**
     * Creates the fragment and starts load_Data before any view exists. The answer can therefore
     * arrive before onCreateView. To handle that, parseMurMur wraps its div_bottom access in a try
     * and makeView returns when the fragment is not added. onStart then calls makeView because
     * isLoadingOver is true by then.
     */
    public static IpartFragment newInstance(String murmur_id, String user_no){
        MurMur_One m_one = new MurMur_One();
        m_one.m_item = new MurMurItem();
        m_one.m_item.murmur_id = murmur_id;
        m_one.m_item.user_no = user_no;

        m_one.load_Data();
        return m_one;
    }
    /**
     * Same as the two-argument form, but also sets lv, which decides how the fragment closes.
     */
    public static IpartFragment newInstance(String murmur_id, String user_no,int lv){
        MurMur_One m_one = new MurMur_One();
        m_one.m_item = new MurMurItem();
        m_one.m_item.murmur_id = murmur_id;
        m_one.m_item.user_no = user_no;
        m_one.lv = lv;

        m_one.load_Data();
        return m_one;
    }
    /**
     * Variant opened from a list. Besides lv, it keeps the list reference and the row index pos,
     * so that like and reply counts changed here can be mirrored into that row.
     */
    public static IpartFragment newInstance(String murmur_id, String user_no,int lv , MurMur_Nearby l1,int pos){
        MurMur_One m_one = new MurMur_One();
        m_one.m_item = new MurMurItem();
        m_one.m_item.murmur_id = murmur_id;
        m_one.m_item.user_no = user_no;
        m_one.lv = lv;
        m_one.l1 =l1;
        m_one.pos = pos;

        m_one.load_Data();
        return m_one;
    }
    /**
     * As the previous overload, but the list reference is stored in l2.
     */
    public static IpartFragment newInstance(String murmur_id, String user_no,int lv , MurMur_Fav l1,int pos){
        MurMur_One m_one = new MurMur_One();
        m_one.m_item = new MurMurItem();
        m_one.m_item.murmur_id = murmur_id;
        m_one.m_item.user_no = user_no;
        m_one.lv = lv;
        m_one.l2 =l1;
        m_one.pos = pos;

        m_one.load_Data();
        return m_one;
    }
    /**
     * As the previous overloads, with the list reference stored in l3.
     */
    public static IpartFragment newInstance(String murmur_id, String user_no,int lv , MurMur_MyList l3,int pos){
        MurMur_One m_one = new MurMur_One();
        m_one.m_item = new MurMurItem();
        m_one.m_item.murmur_id = murmur_id;
        m_one.m_item.user_no = user_no;
        m_one.lv = lv;
        m_one.l3 =l3;
        m_one.pos = pos;

        m_one.load_Data();
        return m_one;
    }
    /**
     * Runs on every start. With no m_item there is nothing to show, so the fragment closes. Once
     * parseMurMur has set isLoadingOver, makeView binds the card; this covers an answer that
     * arrived while the fragment was not yet added.
     */
    @Override
    public void onStart() {
        if(m_item == null){
            if(lv == 1) self.ClosedisplayFragment();
            else self.ClosedisplayALLFragment();

        }else if(m_item.isLoadingOver){
            makeView();
        }
        super.onStart();
    }

    /**
     * Index of this post's row in the list passed to newInstance.
     */
    int pos ;

    /**
     * Inflates the page and keeps it in html. The send, reply and message code later looks up
     * edt_msg, div_bottom and tv_msgnum in html. The card itself is added to div_content by
     * makeView, not here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        html = inflater.inflate(R.layout.murmur_one, null);
        scrollView =  (ScrollView)html.findViewById(R.id.scroll);
        div_content = (LinearLayout)html.findViewById(R.id.div_content);

        // Back button. It closes the page the same way onStart does for a missing post.
        html.findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(lv == 1) self.ClosedisplayFragment();
                else self.ClosedisplayALLFragment();
            }
        });
        // Reuses a spinner created earlier, so a fragment whose view is recreated keeps a single
        // dialog.
        if(m_progress == null){
            m_progress = new ProgressDialog(self);
        }
        m_progress.setMessage(getResources().getString(R.string.ezdating_string00000259));



        return html;
    }

    /**
     * Undoes the menu lock applied in onResume. Any error from the main activity lookup is
     * ignored.
     */
    @Override
    public void onPause() {
        super.onPause();
        try{
            MainActivity.getMain().setMenuEnable(true);
        }catch(Exception e){}
        RareFunction.debug("AiOut", "murone reply_cnt = "+ m_item.reply_cnt, 2);
    }

    /**
     * Locks the menu, shows or hides the reply bar from m_item.isOpenMsg and wires the send
     * button. parseMurMur sets the bar's visibility again when the post arrives. Nothing is wired
     * while m_item or html is null.
     */
    @Override
    public void onResume() {
        ga.setNowScreenName("自拍內頁");
        try{
            self.setMenuEnable(false);
            self.CloseTag();

        }catch(Exception e){}
        super.onResume();
        if(m_item != null && html != null)
        {
            if(m_item.isOpenMsg){
                html.findViewById(R.id.div_bottom).setVisibility(View.VISIBLE);
            }else{
                html.findViewById(R.id.div_bottom).setVisibility(View.GONE);
            }
            ((Button)html.findViewById(R.id.btn_send)).setOnClickListener(new View.OnClickListener() {
                // Send chooses between posting at once and asking for payment first. If a reply
                // target ppl is set, it posts when that reply is open and otherwise starts a
                // vipother1 payment check. With no target, it posts when a relationship exists or
                // the post is the user's own, and otherwise starts a vipother2 check.
                @Override
                public void onClick(View v) {
                    // isDipDucket comes from the post's is_close_mouth flag. While it is set, the
                    // button does nothing and send_reply shows a toast.
                    if(UserConfig.getInstance().isDipDucket){
                        return;
                    }
                    if(ppl != null) {

                        if(ppl.isOpen){
                            RareFunction.debug("mur R1", 3);
                            send_reply((byte) 0);     //送回復留言
                        } else{
                            RareFunction.debug("mur R2", 3);
                            // Payment check for the reply target. Its answer arrives as what 222
                            // with type vipother1, and onActivityResult later branches on that
                            // type.
                            new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/user/app_pay_ipoint_checkV2.php?",
                                    handler, 222)
                                    .set_paraData("sid", String.valueOf(ppl.user_no))
                                    .set_paraData("t", "moodpost")
                                    .set_appendData("type", "vipother1")
                                    .set_appendData("checktype","回覆留言")
                                    .setPost()
                                    .start();
                            // Also sets up a relationship check for the same user. Its answer is
                            // what 555, which parseCheck shows.
                            send_replyCheck(ppl.user_no + "");   //送回復留言的會員查詢
                        }


                    }else{
                        if(m_item.isRelation){
                            RareFunction.debug("mur R3", 3);
                            send_reply((byte) 0);     //送回復留言
                        }else{
                            RareFunction.debug("mur m_item.user_no = "+ m_item.user_no, 3);
                            RareFunction.debug("mur UserConfig.getInstance().UNO = "+UserConfig.getInstance().UNO, 3);
                            // Compares the parsed owner number with the signed-in UNO. user_no
                            // must be numeric, or the parse throws out of the click.
                            if(Integer.valueOf(m_item.user_no) == UserConfig.getInstance().UNO){
                                RareFunction.debug("mur R5", 3);
                                send_reply((byte) 0);     //送回復留言

                            }else{
                                RareFunction.debug("R4", 3);
                                // Payment check against the post owner. For type vipother2,
                                // onActivityResult opens the relationship through
                                // api_relationship_open, and that call's what 22 answer then sends
                                // the message.
                                new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/user/app_pay_ipoint_checkV2.php?",
                                        handler, 222)
                                        .set_paraData("sid", m_item.user_no)
                                        .set_paraData("t", "moodpost")
                                        .set_appendData("type", "vipother2")
                                        .set_appendData("checktype","回覆留言")
                                        .setPost()
                                        .start();
                                // Sets up the owner relationship check whose what 12 answer
                                // parseMainCheck turns into a payment menu.
                                openCheck(m_item.user_no);
                            }

                        }
                    }
                }
            });
        }

    }

    /**
     * Requests one page of replies, using page as the page number and num as the page size. The
     * answer is what 11, handled by parseReply, with -11 as the other code. isMore is appended, so
     * it comes back in the message data, just as the appended type, rp, msg and id values that
     * other handler cases read.
     */
    void load_ReplyData(boolean isMore){
        Loading = true;
        // The spinner stays up until the handler dismisses it after 11 or -11.
        if(m_progress != null)  m_progress.show();
        HttpLoader reg = new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/moodpost/get_msg_reply_all.php?", handler, 11 , -11);
        reg.set_paraData("t", m_item.murmur_id);
        reg.set_paraData("page", page);
        reg.set_paraData("page_data", num);
        reg.set_appendData("change",isMore);
        reg.setPost().start();
    }


    /**
     * Loads the post by id and owner and sends the display width. The answer is what 1, handled by
     * parseMurMur.
     */
    void load_Data(){
        HttpLoader reg = new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/moodpost/get_msg_one.php?", handler, 1 , -1);
        reg.set_paraData("t", m_item.murmur_id);
        reg.set_paraData("o_uno", m_item.user_no);
        reg.set_paraData("mobile_width", Resources.getSystem().getDisplayMetrics().widthPixels);
        reg.setPost().start();
    }
    /**
     * Builds a GET to api_relationship_check for user uno with t=2. Its answer is keyed what 12
     * and goes to parseMainCheck.
     */
    void openCheck(String uno){
        new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN
                            +"/guestbook/api_relationship_check.php?", handler, 12)
                .set_paraData("tu", uno)
                .set_paraData("t", 2)
                .setGet();
    }
    /**
     * Payment check for unlocking the single reply rp, labelled msg. Type vip makes handler case
     * 222 put rp into the bundle it hands to CommonFunction.OpenRelationCheck. onActivityResult
     * can then unlock that reply through open_msg_reply.
     */
    void CheckRelaionV2(replyData rp,String msg){
        new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/user/app_pay_ipoint_checkV2.php?", handler, 222)
                .set_paraData("sid", rp.user_no)
                .set_paraData("t", "moodpost")
                .set_appendData("rp", rp)
                .set_appendData("type", "vip")
                .set_appendData("checktype", msg)
                .setPost()
                .start();
    }
    /**
     * Turns a relationship check for the post owner into a payment menu. Status 0 goes straight to
     * CommonFunction.ValueAdd; any other status builds the menu from Cpay and Ipay. Choosing
     * crystal or points opens a confirm dialog whose yes button calls api_relationship_open with t
     * 2 or t 1. That call's what 22 answer sends the pending reply.
     */
    void parseMainCheck(Message msg){
        int index = msg.getData().getInt("pos");
        JSONObject json;
        try {
            json = new JSONObject(msg.getData().getString("result"));

            if(json.getInt("s") == 0){
                CommonFunction.ValueAdd(self);
            }else{
                // A positive Cpay or Ipay enables that payment. The amounts are used only in this
                // test.
                boolean isEX = json.getInt("Cpay")>0;
                boolean isIP = json.getInt("Ipay")>0;
                CharSequence[] items;
                // The last entry is always the cancel string. For example, Cpay 2 and Ipay 0 give
                // Cbutton and cancel, both positive give Cbutton, Ibutton and cancel, and both
                // zero give a fixed label and cancel.
                if(isEX){
                    if(isIP){
                        items = new String[]{json.getString("Cbutton"),json.getString("Ibutton"),self.getResources().getString(R.string.ezdating_string00000005)};
                    }else{
                        items = new String[]{json.getString("Cbutton"),self.getResources().getString(R.string.ezdating_string00000005)};
                    }
                }else{
                    if(isIP){
                        items = new String[]{json.getString("Ibutton"),self.getResources().getString(R.string.ezdating_string00000005)};
                    }else{
                        items = new String[]{getString(R.string.ezdating_string00000126),self.getResources().getString(R.string.ezdating_string00000005)};
                    }
                }

                // The server's title text becomes the dialog body through a custom view, while the
                // dialog title comes from a string resource.
                TextView title = new TextView(self);
                title.setText(json.getString("title"));
                title.setPadding(8, 8, 8, 8);
                title.setTextColor(self.getResources().getColor(R.color.bg_ff));

                AlertDialog.Builder builder = new AlertDialog.Builder(self);
                builder.setView(title);
                builder.setTitle(R.string.ezdating_string00000201);
                {
                    // Final copies, so that the click listener can read them.
                    final JSONObject json2 = json;
                    final CharSequence[] items2 = items ;
                    final boolean CanUseCrystal = isEX ;
                    final boolean CanIpoint = isIP;
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int item) {
                            // Index 0 is crystal if offered, else points, else the top-up label.
                            // Index 1 is points only when there are three entries; otherwise it is
                            // cancel.
                            switch (item) {
                                case 0:
                                    try {
                                        if(CanUseCrystal){
                                            final DialogBuilder talk = new DialogBuilder(self, 0);
                                            talk.setMessage( json2.getString("Cmsg"))
                                                    .setYesClick(getString(R.string.ezdating_string00000148), new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            talk.dismiss();
                                                            // Crystal path: opens the relationship with t=2 and
                                                            // m=1, answered as what 22.
                                                            HttpLoader reg = new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/guestbook/api_relationship_open.php?", handler, 22 );
                                                            reg.set_paraData("tu", m_item.user_no);
                                                            reg.set_paraData("t", 2);
                                                            reg.set_paraData("m", "1");
                                                            reg.setGet()
                                                                    .start();
                                                        }
                                                    })
                                                    .setNoClick(getString(R.string.ezdating_string00000005), new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            talk.dismiss();
                                                        }
                                                    }).show();
                                        }else if(CanIpoint){
                                            final DialogBuilder talk = new DialogBuilder(self, 0);
                                            talk.setMessage( json2.getString("Imsg"))
                                                    .setYesClick(getString(R.string.ezdating_string00000148), new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            talk.dismiss();
                                                            HttpLoader reg = new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/guestbook/api_relationship_open.php?", handler, 22 );
                                                            reg.set_paraData("tu", m_item.user_no);
                                                            reg.set_paraData("t", 1);
                                                            reg.set_paraData("m", "1");
                                                            reg.setGet()
                                                                    .start();
                                                        }
                                                    })
                                                    .setNoClick(getString(R.string.ezdating_string00000005), new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            talk.dismiss();
                                                        }
                                                    }).show();
                                        }else{
                                            CommonFunction.ValueAdd(self);
                                        }
                                    } catch (Exception e) {
                                        Error_log.ipart_ErrProcess(e, msg);
                                    }

                                    break;
                                case 1:
                                    try {
                                        // Three entries means both payments exist, so index 1 is
                                        // Ibutton.
                                        if(items2.length>2 && CanIpoint){
                                            final DialogBuilder talk = new DialogBuilder(self, 0);
                                            talk.setMessage( json2.getString("Imsg"))
                                                    .setYesClick(getString(R.string.ezdating_string00000148), new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            talk.dismiss();
                                                            HttpLoader reg = new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/guestbook/api_relationship_open.php?", handler, 22 );
                                                            reg.set_paraData("tu", m_item.user_no);
                                                            reg.set_paraData("t", 1);
                                                            reg.set_paraData("m", "1");
                                                            reg.setGet()
                                                                    .start();
                                                        }
                                                    })
                                                    .setNoClick(getString(R.string.ezdating_string00000005), new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            talk.dismiss();
                                                        }
                                                    }).show();
                                        }else{
                                            // Here index 1 is cancel. When no payment is offered,
                                            // cancel still leads to ValueAdd.
                                            if(!CanUseCrystal && !CanIpoint) CommonFunction.ValueAdd(self);
                                            else dialog.dismiss();
                                        }
                                    } catch (Exception e) {
                                        Error_log.ipart_ErrProcess(e, msg);
                                    }
                                    break;
                            }
                        }
                    });
                }
                builder.show();
            }
        } catch (JSONException e) {
            // Bad JSON and any other error are all logged with the raw result text.
            Error_log.ipart_ErrProcess(e, msg.getData().getString("result"));
        } catch (ParseException e) {
            Error_log.ipart_ErrProcess(e, msg.getData().getString("result"));
        } catch (Exception e) {
            Error_log.ipart_ErrProcess(e, msg.getData().getString("result"));
        }
    }

    /**
     * Next reply page to request. It starts at 1, parseReply adds 1 after each successful page,
     * and reloadReplay resets it to 0.
     */
    int page = 1;
    /**
     * Drops every loaded reply and row and requests the thread again from page 0. It runs after a
     * reply is unlocked, so that reply's row is rebuilt open. m_item.replys must be non-null here.
     */
    void reloadReplay(){
        m_item.replys.clear();
        page = 0;
        ll_othermsg.removeAllViews();
        load_ReplyData(false);
    }
    /**
     * Single callback for every request and image load started here, chosen by msg.what.
     * m_progress is dismissed after the switch, so a code with no case, such as 9 from the like
     * button or -1 from load_Data, only ends the spinner.
     */
    Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            RareFunction.debug("AiOut", "mursend handler("+msg.what+") = " + msg.getData(), 2);


            JSONObject json = null;
            switch(msg.what){
                // Relationship check for a reply target, set up by send_replyCheck.
                case 555:{
                    Loading = false;
                    parseCheck(msg);
                }
                break;
                case 1:{
                    parseMurMur(msg);
                }break;

                // Relationship check for the post owner, set up by openCheck.
                case 12:{
                    parseMainCheck(msg);
                }break;
                // A page of replies arrived. Loading is cleared before parsing, so the next page
                // can be requested.
                case 11:{
                    Loading = false;
                    parseReply(msg);
                    if(m_progress != null) m_progress.dismiss();
                }  break;
                // The page request reported its other code. Loading is cleared so btn_more can try
                // again.
                case -11:{
                    Loading = false;
                    if(m_progress != null) m_progress.dismiss();
                }break;

                // The relationship was opened after payment, so the reply is now sent with p_type
                // 0.
                case 22:
                    send_reply((byte) 0);
                    break;
                // The target lies past the end of the content, and ScrollView clamps it to the
                // bottom, so the reply just added comes into view.
                case -44444:{
                    scrollView.smoothScrollTo(0, scrollView.getMeasuredHeight()+150);
                }break;
                // msg.obj is an ImageBox, and setBitmapToViewAndDestory applies its bitmap to its
                // view.
                case 987: {

                    ((ImageBox)msg.obj).setBitmapToViewAndDestory();
                }break;
                // Reply deletion result. reply_cnt was lowered when the delete was confirmed, so
                // success only shows it. It then removes the first row whose replyData tag has the
                // deleted id, plus the matching dbox entry. Any other status shows the server's
                // sysType and sysDesc.
                case 50:{
                    try {
                        json = new JSONObject(msg.getData().getString("result"));
                        if(json.getInt("s") == 1){
                            ((TextView)MainVIew.findViewById(R.id.tv_msgnum)).setText(String.valueOf(m_item.reply_cnt));

                            // Each row's tag is the replyData set by makeReplyView.
                            for(int i = 0; i < ll_othermsg.getChildCount(); i++)
                                if(msg.getData().getString("id").equals(((replyData)(ll_othermsg.getChildAt(i).getTag())).id))
                                {
                                    ll_othermsg.removeViewAt(i);
                                    break;
                                }
                            // Removing through the iterator keeps the loop valid, and only the
                            // first match is removed.
                            Iterator<ObjBox> iter = dbox.iterator();
                            ObjBox obj_b ;
                            while (iter.hasNext()) {
                                obj_b = iter.next();
                                if(obj_b.id.equals(msg.getData().getString("id"))){
                                    ll_othermsg.removeView(obj_b.v);
                                    iter.remove();
                                    break;
                                }
                            }

                        }else {
                            Error_log.ipart_ErrMsg(self, json.getString("sysType"), json.getString("sysDesc"));
                        }
                    } catch (JSONException e) {
                        Error_log.ipart_ErrProcess(e,msg);
                    } catch (Exception e) {
                        Error_log.ipart_ErrProcess(e,msg);
                    }
                }break;
                // A reply was unlocked by open_msg_reply. Reloading rebuilds the rows, so that
                // reply shows open.
                case 446:{
                    try {
                        json = new JSONObject(msg.getData().getString("result"));
                        if(json.getInt("s") == 1){

                        reloadReplay();

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Error_log.ipart_ErrProcess(e,msg);
                    }
                }
                break;

                // Payment check answer. The bundle always carries type and, for vip checks, the
                // reply rp. CommonFunction.OpenRelationCheck receives the bundle together with the
                // raw result and the check label.
                case 222:{
                    try {
                        Bundle bundle = new Bundle();
                        if("vip".equals(msg.getData().getString("type"))){
                            bundle.putSerializable("rp", msg.getData().getSerializable("rp"));
                        }
                        bundle.putString("type", msg.getData().getString("type"));
                        String checkMsg = msg.getData().getString("checktype");
                        CommonFunction.OpenRelationCheck(self,msg.getData().getString("result"),bundle,checkMsg);
                    }catch (ParseException e) {
                        Error_log.ipart_ErrProcess(e,msg.getData().getString("result"));
                    }catch (Exception e) {
                        Error_log.ipart_ErrProcess(e,msg.getData().getString("result"));
                    }
                }break;

                // Result of add_msg_reply from send_reply. Status 1 builds the new row locally and
                // -2 closes the page. Statuses -5 and any unlisted one put the draft back, and -1
                // shows a fixed error.
                case 990:{
                    Loading = false;
                    try {
                        json = new JSONObject(msg.getData().getString("result"));
                        int s = json.getInt("s");

                        if(s == 1){
                            ga.sendEvent("自拍內頁", "送出留言", "UserId["+(m_item.user_no)+"]", 1);
                            // Clearing the draft copy here means a later failure has nothing stale
                            // to restore.
                            temp_text = "";
                            // The count is pre-incremented as it is shown, so reply_cnt and the
                            // label move together: 4 becomes 5.
                            replyData rp;
                            ((TextView)html.findViewById(R.id.tv_msgnum)).setText(String.valueOf(++m_item.reply_cnt));
                            if(m_item.replys == null) m_item.replys = new ArrayList<replyData>();
                            rp = new replyData();
                            // The reply target is copied into the row and then cleared, so the
                            // next send goes to the post rather than to the same person.
                            if(ppl != null){
                                rp.reply_to_user_name = ppl.user_nickname;
                                rp.reply_to_user_no = ppl.user_no;
                                ppl = null;
                            }
                            // Age is left unset when the server sends null.
                            if(!json.isNull("age"))
                                rp.age = json.getInt("age");

                            rp.id = json.getString("t");
                            rp.oid = json.getString("ot");
                            rp.city = json.optString("city", "-1");
                            // The text comes from the appended data, where send_reply replaced
                            // each newline with <br/>, not from the server response.
                            rp.msg = msg.getData().getString("msg");
                            rp.isFemale = UserConfig.getInstance().isFemale();
                            rp.user_no = String.valueOf(UserConfig.getInstance().UNO);
                            rp.userPic_c = UserConfig.getInstance().img;
                            rp.user_nickname = UserConfig.getInstance().nickname;
                            rp.show_date = String.format(getString(R.string.ezdating_string00000260), "1");
                            rp.isOpen = true;
                            // Every send_reply call here passes 0, so with these callers
                            // isRelation keeps its value.
                            if(msg.getData().getInt("p_type") > 0) m_item.isRelation = true;
                            m_item.replys.add(rp);
                            // isBottom true puts the new row after the existing ones.
                            makeReplyView(rp, true);
                            // The scroll is queued as a separate message after this one instead of
                            // running now.
                            this.sendMessage(this.obtainMessage(-44444));
                        }else if(s == -2){
                            RareFunction.ToastMsg(self, json.getString("sysDesc"));
                            if(lv ==1) self.ClosedisplayFragment();
                            else self.ClosedisplayALLFragment();

                        }else if(s == -5){
                            try{
                                EditText e = ((EditText)html.findViewById(R.id.edt_msg));
                                if("".equals(e.getText().toString()))
                                    e.setText(temp_text);
                            }catch(Exception e){}
                            RareFunction.ToastMsg(self, json.getString("sysDesc"));
                        }else if(s == -1){
                            RareFunction.ToastMsg(self, self.getString(R.string.ezdating_string00000273));
                        }else{
                            try{
                                EditText e = ((EditText)html.findViewById(R.id.edt_msg));
                                if("".equals(e.getText().toString()))
                                    e.setText(temp_text);
                            }catch(Exception e){}
                        }
                    } catch (JSONException e) {
                        Error_log.ipart_ErrProcess(e, String.valueOf(msg.getData().getString("result")));

                    } catch (Exception e) {
                        Error_log.ipart_ErrProcess(e, String.valueOf(msg.getData().getString("result")));
                    }
                }break;

                // The request reported its other code. The draft is restored into an empty field,
                // as for -5.
                case -990:{
                    Loading = false;
                    try{
                        EditText e = ((EditText)html.findViewById(R.id.edt_msg));
                        if("".equals(e.getText().toString()))
                            e.setText(temp_text);
                    }catch(Exception e){}
                }break;
            }
            if(m_progress != null) m_progress.dismiss();
        }

    };
    /**
     * Set when makeView inflates a fresh card.
     */
    boolean isNew = false ;
    /**
     * The card built by makeItemView, with a Holder as its tag. It is null until the first
     * makeView, and the reply and message code that reads it assumes the card exists.
     */
    View MainVIew = null;
    /**
     * Turns a relationship check for a reply target into a payment menu. With status 1 and a
     * positive Cpay it offers crystal, points and cancel; with no Cpay it offers points and
     * cancel. Confirming calls open_msg_reply with p_type 2 from the crystal branch or 1 from the
     * points branch, answered as what 446. Status 0 goes to ValueAdd, and other statuses are
     * ignored.
     */
    void parseCheck(Message msg){
        try {
            String original = msg.getData().getString("result");
            JSONObject json = new JSONObject(original);
            int status = json.getInt("s");
            if(status == 1){
                if(json.getInt("Cpay")>0){

                    final JSONObject json2 = json;
                    // The reply to unlock is read from the message data. Bundle returns null when
                    // no rp was attached.
                    final replyData rp = (replyData)msg.getData().getSerializable("rp");
                    final int index = msg.getData().getInt("pos");
                    try {
                        CharSequence[] items;
                        // The item order fixes the switch below: 0 is crystal, 1 is points and 2
                        // is cancel, which has no case.
                        items = new String[]{json.getString("Cbutton"),json.getString("Ibutton"),getResources().getString(R.string.ezdating_string00000005)};

                        TextView title = new TextView(self);
                        title.setText(json.getString("title"));
                        title.setPadding(8, 8, 8, 8);
                        title.setTextColor(getResources().getColor(R.color.font_white));

                        AlertDialog.Builder builder = new AlertDialog.Builder(self);
                        builder.setView(title);
                        builder.setTitle(R.string.ezdating_string00000201);
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int item) {
                                switch (item) {
                                    case 1:
                                        try {
                                            // Points path. Only a positive Ipay opens the confirm
                                            // dialog; otherwise the user goes to ValueAdd.
                                            if(json.getInt("Ipay")>0){
                                                AlertDialog.Builder builder2 = new AlertDialog.Builder(self);
                                                builder2.setTitle(null);
                                                builder2.setMessage(json2.getString("Imsg"));
                                                builder2.setPositiveButton(json2.getString("Ibutton"), new DialogInterface.OnClickListener(){
                                                    @Override
                                                    public void onClick(DialogInterface _dialog, int whichButton) {
                                                        // p_type 1 marks the points branch, and the 446
                                                        // answer reloads the thread on success.
                                                        HttpLoader loader = new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/moodpost/open_msg_reply.php?", handler, 446 , -446);
                                                        loader.set_paraData("ot", rp.oid);
                                                        loader.set_paraData("p_type", 1);
                                                        loader.set_paraData("uno", rp.user_no);
                                                        loader.set_appendData("rp", (replyData)rp);
                                                        loader.setPost().start();
                                                        _dialog.dismiss();
                                                    }
                                                });
                                                builder2.setNegativeButton(R.string.ezdating_string00000005, new DialogInterface.OnClickListener(){
                                                    @Override
                                                    public void onClick(DialogInterface _dialog, int whichButton) {
                                                        _dialog.dismiss();
                                                    }
                                                });
                                                builder2.show();
                                            }else{
                                                CommonFunction.ValueAdd(self);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    case 0:
                                        try {
                                            // Crystal path, sending p_type 2.
                                            if(json2.getInt("Cpay")>0){
                                                AlertDialog.Builder builder2 = new AlertDialog.Builder(self);
                                                builder2.setTitle(null);
                                                builder2.setMessage(json2.getString("Cmsg"));
                                                builder2.setPositiveButton(json2.getString("Cbutton"), new DialogInterface.OnClickListener(){
                                                    @Override
                                                    public void onClick(DialogInterface _dialog, int whichButton) {
                                                        HttpLoader loader = new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/moodpost/open_msg_reply.php?", handler, 446 , -446);
                                                        loader.set_paraData("ot", rp.oid);
                                                        loader.set_paraData("p_type", 2);
                                                        loader.set_paraData("uno", rp.user_no);
                                                        loader.set_appendData("rp", (replyData)rp);
                                                        loader.setPost().start();
                                                        _dialog.dismiss();
                                                    }
                                                });
                                                builder2.setNegativeButton(R.string.ezdating_string00000005, new DialogInterface.OnClickListener(){
                                                    @Override
                                                    public void onClick(DialogInterface _dialog, int whichButton) {
                                                        _dialog.dismiss();
                                                    }
                                                });
                                                builder2.show();
                                            }else{
                                                Toast.makeText(self, "galsarex_error00000181", Toast.LENGTH_LONG).show();
                                            }
                                        } catch (Exception e) {
                                        }
                                        break;
                                }
                            }
                        });

                        builder.show();
                    } catch (JSONException e) {
                        Error_log.ipart_ErrProcess(e,original);
                    }catch (ParseException e) {
                        Error_log.ipart_ErrProcess(e,original);
                    }catch (Exception e) {
                        Error_log.ipart_ErrProcess(e,original);
                    }


                }else{
                    // No crystal on offer, so this is a two-item menu in which only index 0,
                    // points, has a case.
                    final int index = msg.getData().getInt("pos");
                    final int open_type = msg.getData().getInt("open_type");
                    final replyData rp = (replyData)msg.getData().getSerializable("rp");
                    try {
                        CharSequence[] items;
                        items = new String[]{json.getString("Ibutton"),getResources().getString(R.string.ezdating_string00000005)};

                        TextView title = new TextView(self);
                        title.setText(json.getString("title"));
                        title.setPadding(8, 8, 8, 8);
                        title.setTextColor(getResources().getColor(R.color.font_white));

                        AlertDialog.Builder builder = new AlertDialog.Builder(self);
                        builder.setView(title);
                        builder.setTitle(R.string.ezdating_string00000201);
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int item) {
                                switch (item) {
                                    case 0:
                                        try {
                                            if(json.getInt("Ipay")>0){
                                                AlertDialog.Builder builder2 = new AlertDialog.Builder(self);
                                                builder2.setTitle(null);
                                                builder2.setMessage(json.getString("Imsg"));
                                                builder2.setPositiveButton(json.getString("Ibutton"), new DialogInterface.OnClickListener(){
                                                    @Override
                                                    public void onClick(DialogInterface _dialog, int whichButton) {
                                                        HttpLoader loader = new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/moodpost/open_msg_reply.php?", handler, 446 , -446);
                                                        loader.set_paraData("ot", rp.oid);
                                                        loader.set_paraData("p_type", 1);
                                                        loader.set_paraData("uno", rp.user_no);
                                                        loader.set_appendData("rp", (replyData)rp);
                                                        loader.setPost().start();
                                                        _dialog.dismiss();
                                                    }
                                                });
                                                builder2.setNegativeButton(R.string.ezdating_string00000005, new DialogInterface.OnClickListener(){
                                                    @Override
                                                    public void onClick(DialogInterface _dialog, int whichButton) {
                                                        _dialog.dismiss();
                                                    }
                                                });
                                                builder2.show();
                                            }else{
                                                CommonFunction.ValueAdd(self);
                                            }
                                        } catch (Exception e) {
                                        }
                                        break;
                                }
                            }
                        });

                        builder.show();
                    } catch (Exception e) {
                        Error_log.ipart_ErrProcess(e,original);
                    }
                }

            }else if(status == 0){
                CommonFunction.ValueAdd(self);
            }
        } catch (JSONException e) {
            Error_log.ipart_ErrProcess(e,msg);
        } catch (ParseException e) {
            Error_log.ipart_ErrProcess(e,msg);
        } catch (Exception e) {
            Error_log.ipart_ErrProcess(e,msg);
        }
    }
    /**
     * Parses one page of replies. Status 1 advances page, adds each row to m_item.replys and
     * inserts its view at the top of ll_othermsg, so a page of rows a, b, c reads c, b, a from the
     * top. Status 0 hides btn_more and ends paging. Other statuses count toward load_count.
     */
    void parseReply(Message msg){
        try {
            JSONObject json = new JSONObject(msg.getData().getString("result"));
            switch(json.getInt("s")){
                case 1:{
                    page++;
                    JSONArray jar = json.getJSONArray("data");
                    // A short page is the last: with num 5, four rows set isEnd and hide
                    // ll_moremsg.
                    if((jar.length()) < num){
                        isEnd = true;
                        LinearLayout ll_moremsg = (LinearLayout)html.findViewById(R.id.ll_moremsg);
                        ll_moremsg.setVisibility(View.GONE);
                    }
                    // A missing required key makes getString or getInt throw, which stops the
                    // loop. Rows already added stay.
                    for(short i = 0; i < jar.length(); i++){
                        JSONObject value = jar.getJSONObject(i);
                        replyData rp = new replyData();
                        rp.isFemale = ("F".equals(value.getString("gender")));
                        rp.user_no = value.getString("user_no");
                        rp.id = value.getString("timestamp");
                        rp.oid = value.getString("o_timestamp");
                        rp.isVip = value.getInt("vip")>0;
                        // reply_to_user_no is required, while the nickname is optional.
                        rp.reply_to_user_no = value.getInt("reply_to_user_no");
                        if(!value.isNull("reply_to_user_nickname"))
                            rp.reply_to_user_name = value.getString("reply_to_user_nickname");
                        if(!value.isNull("age"))
                            rp.age = value.getInt("age");
                        if(!value.isNull("title"))
                            rp.title = value.getString("title");

                        rp.msg = value.getString("msg");
                        rp.user_nickname =  value.getString("nickname");
                        if(!value.isNull("img"))
                            rp.userPic_c = value.getString("img");
                        else  rp.userPic_c = "";
                        rp.show_date = value.getString("show_date");

                        // relation 1 marks the reply open. Otherwise makeReplyView shows a
                        // placeholder and offers payment.
                        rp.isOpen = value.getInt("relation")==1;
                        m_item.replys.add(rp);
                        makeReplyView(rp, false);
                    }

                }break;
                case 0:{
                    html.findViewById(R.id.btn_more).setVisibility(View.GONE);
                    isEnd = true;
                }break;
                default:{
                    if(load_count++>3){
                        isEnd = true;
                    }
                }break;
            }

        }catch(JSONException e){
            e.printStackTrace();
            Error_log.ipart_ErrProcess(e,msg);
        } catch (Exception e) {
            e.printStackTrace();
            Error_log.ipart_ErrProcess(e,msg);
        }

    }

    //傳送會員查詢的相關資料
    void send_replyCheck(String CU){
        // Sets up a GET relationship check for user CU with t=2, keyed what 555 with -555 as its
        // other code. Case 555 passes the answer to parseCheck.
        EditText edt = (EditText)html.findViewById(R.id.edt_msg);

        HttpLoader reg2 = new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/guestbook/api_relationship_check.php?", handler, 555 , -555);
        reg2.set_paraData("tu", CU);
        reg2.set_paraData("t", 2);
        reg2.setGet();
    }

    /**
     * Parses the post. Status 1 fills m_item and renders it, and -2 shows the server text and
     * closes. 0 ends paging, 555 reuses parseCheck, and any other status counts toward load_count.
     * Only JSONException is caught here.
     */
    void parseMurMur(Message msg){
        try {
            JSONObject json = new JSONObject(msg.getData().getString("result"));
            switch(json.getInt("s")){
				case -2:{
					RareFunction.ToastMsg(self, json.getString("sysDesc"));
					if(lv ==1) self.ClosedisplayFragment();
					else self.ClosedisplayALLFragment();
				}break;
                case 555:
                    parseCheck(msg);
                    break;
                case 1:{
                    // These two flags let btn_more load pages and let onStart bind the card.
                    waitForInit = false;
                    m_item.isLoadingOver = true;

                    // A non-null is_close_mouth sets isDipDucket on the shared UserConfig, which
                    // stops the send button and send_reply on this page.
                    if(!json.isNull("is_close_mouth")){
                        try{
                            UserConfig.getInstance().isDipDucket = json.getInt("is_close_mouth") == 1;
                        }catch(Exception E){}
                    }
                    JSONObject result = json.getJSONObject("data");
                    byte i = 0;
                    if(m_item == null){
                        m_item = new MurMurItem();
                    }
                    JSONArray jar ;
                    // optInt returns 0 for missing keys, so absent flags read as false and absent
                    // counts as 0.
                    m_item.good_status = result.optInt("good_status") == 1;
                    m_item.to = (short)result.optInt("to");
                    m_item.isOpenMsg = result.optInt("open") == 1;
                    try{
                        if(m_item.isOpenMsg) html.findViewById(R.id.div_bottom).setVisibility(View.VISIBLE);
                        else html.findViewById(R.id.div_bottom).setVisibility(View.GONE);
                    }catch(Exception e){}
                    m_item.isRelation = result.optInt("relation") == 1;
                    // Counts are narrowed to short, so they hold up to 32767; 40000 would be
                    // stored as -25536.
                    m_item.reply_cnt = (short)result.optInt("reply_cnt");
                    m_item.good_cnt = (short)result.optInt("good_cnt");
                    // The owner and post id given to newInstance are replaced here by the server's
                    // values.
                    m_item.user_no = result.optString("no");
                    m_item.msg = result.optString("msg");
                    m_item.age = result.optInt("age");
                    m_item.title	=result.optString("title2");
                    m_item.isVip =result.optInt("vip")>0;
                    m_item.isFemale = ("F".equals(result.optString("gender")));
                    m_item.user_nickname = result.optString("nickname");
                    m_item.userPic_c = result.optString("img");
                    m_item.show_date = result.optString("show_date");
                    m_item.murmur_id = result.optString("timestamp");
                    m_item.good_str = result.optString("good_str");
                    m_item.city = result.optString("city", "-1");
                    // Creates one Thumb per image, holding the owner, thumbnail, original and
                    // photo id. A null image leaves m_item.image as it was.
                    if(!result.isNull("image")){
                        jar = result.getJSONArray("image");
                        m_item.image = new Thumb[jar.length()];
                        for(i = 0; i < jar.length(); i++){
                            m_item.image[i] = new Thumb(m_item.user_no,
                                    jar.getJSONObject(i).getString("thumb"),
                                    jar.getJSONObject(i).getString("ori"),
                                    jar.getJSONObject(i).getString("image_photo_id"));
                        }
                    }

                    // reply_data is read only while no replies are held, so a repeated answer
                    // keeps replies already paged in instead of replacing them.
                    if(!result.isNull("reply_data") && m_item.replys == null ){
                        jar = result.getJSONArray("reply_data");

                        m_item.replys  = new ArrayList<replyData>();
                        for(i = 0; i < jar.length(); i++){
                            JSONObject value = jar.getJSONObject(i);
                            replyData rp = new replyData();
                            rp.id = value.getString("timestamp");
                            rp.oid = value.getString("o_timestamp");
                            rp.isFemale = ("F".equals(value.getString("gender")));
                            rp.user_no = value.getString("no");
                            rp.isVip = value.getInt("vip")>0;
                            rp.reply_to_user_no = value.getInt("reply_to_user_no");
                            // A null nickname becomes an empty string, which is what makeReplyView
                            // treats as having no reply target.
                            if(!value.isNull("reply_to_user_nickname"))
                                rp.reply_to_user_name = value.getString("reply_to_user_nickname");
                            else rp.reply_to_user_name = "";

                            if(!value.isNull("title2"))
                                rp.title = value.getString("title2");
                            if(!value.isNull("age"))
                                rp.age = value.getInt("age");
                            if(!value.isNull("img"))
                                rp.userPic_c = value.getString("img");
                            else  rp.userPic_c = "";
                            rp.msg = value.getString("msg");
                            rp.user_nickname =  value.getString("nickname");
                            rp.show_date = value.getString("show_date");

                            // optInt is used here, so a missing relation counts as locked.
                            rp.isOpen = value.optInt("relation")==1;
                            rp.city = value.optString("city", "-1");
                            m_item.replys.add(rp);
                        }
                    }
                    if(m_item != null){

                        makeView();
                    }

                }break;
                case 0:{
                    isEnd = true;
                }break;
                default:{
                    if(load_count++>3){
                        isEnd = true;
                    }
                }break;
            }

        } catch (JSONException e) {
            Error_log.ipart_ErrProcess(e,msg);
        }

    }

    /**
     * resultCode 99 is tested before the request code, so it applies to any request. For request
     * 117 with extras, 5550 and 5552 use p_type 1 and t=1, the values sent by the points branches
     * of parseCheck and parseMainCheck. 5551 uses p_type 2 and t=2, as the crystal branches do,
     * and 5553 sends the reply at once.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 99: the user chose to top up, open the billing page
        if(resultCode == 99){
            try{
                // Any error, such as null data, is ignored before returning.
                String from = data.getStringExtra("from");
                Intent intent = new Intent(self, EDBillActivity.class);
                intent.putExtra("from", from);
                startActivity(intent);
                ga.sendEvent("自拍內頁", from + "-加值", "UserId["+(m_item.user_no)+"]", 1);
            }catch(Exception e){}
            return;
        }
        // 117 is also the request code used to open the photo viewer. Only results that carry
        // extras reach the switch.
        if(requestCode == 117 && data != null && data.getExtras() != null){
            // rp is read for the vip and vipother1 types. The vipother2 branches use
            // m_item.user_no instead.
            replyData rp = (replyData)data.getExtras().getSerializable("rp");
            switch(resultCode){
                case 5550:
                case 5552:
                    if("vip".equals(data.getExtras().getString("type"))){
                        HttpLoader loader = new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/moodpost/open_msg_reply.php?", handler, 446 , -446);
                        loader.set_paraData("ot", rp.oid);
                        loader.set_paraData("p_type", 1);
                        loader.set_paraData("uno", rp.user_no);
                        loader.set_appendData("rp", rp);
                        loader.setPost().start();
                    }else if("vipother1".equals(data.getExtras().getString("type"))){
                        HttpLoader loader = new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/moodpost/open_msg_reply.php?", handler, 446 , -446);
                        loader.set_paraData("ot", rp.oid);
                        loader.set_paraData("p_type", 1);
                        loader.set_paraData("uno", rp.user_no);
                        loader.set_appendData("rp", rp);
                        loader.setPost().start();
                    }else if("vipother2".equals(data.getExtras().getString("type"))){
                        // Opens the relationship with the post owner, and what 22 then sends the
                        // reply.
                        new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/guestbook/api_relationship_open.php?", handler, 22)
                                .set_paraData("tu", m_item.user_no)
                                .set_paraData("t", 1)
                                .set_paraData("m", "1")
                                .setGet()
                                .start();
                    }
                    break;
                case 5551:
                    if("vip".equals(data.getExtras().getString("type"))){
                        HttpLoader loader = new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/moodpost/open_msg_reply.php?", handler, 446 , -446);
                        loader.set_paraData("ot", rp.oid);
                        loader.set_paraData("p_type", 2);
                        loader.set_paraData("uno", rp.user_no);
                        loader.set_appendData("rp", rp);
                        loader.setPost().start();
                    }else if("vipother1".equals(data.getExtras().getString("type"))){
                        HttpLoader loader = new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/moodpost/open_msg_reply.php?", handler, 446 , -446);
                        loader.set_paraData("ot", rp.oid);
                        loader.set_paraData("p_type", 2);
                        loader.set_paraData("uno", rp.user_no);
                        loader.set_appendData("rp", rp);
                        loader.setPost().start();
                    }else if("vipother2".equals(data.getExtras().getString("type"))){
                        new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/guestbook/api_relationship_open.php?", handler, 22)
                                .set_paraData("tu", m_item.user_no)
                                .set_paraData("t", 2)
                                .set_paraData("m", "1")
                                .setGet()
                                .start();
                    }
                    break;
                // 5553 sends the reply directly, without an unlock request.
                case 5553:
                    send_reply((byte) 0);
                    break;
            }
        }
    }

    /**
     * Builds one reply row from rp and inserts it at the bottom when isBottom is set, otherwise at
     * the top. Open replies show text with clickable spans plus report and reply links. Locked
     * ones show a placeholder and start a payment check when tapped. The time comes from the first
     * 13 characters of rp.id read as milliseconds, so ids need at least 13 characters. Returns at
     * once when the fragment is not added.
     */
    void makeReplyView(final replyData rp, boolean isBottom){
        if(!isAdded()) return;
        // btn_moremsg is the empty-thread button that makeView shows when no replies are held, and
        // adding any row hides it.
        MainVIew.findViewById(R.id.btn_moremsg).setVisibility(View.GONE);

        ll_othermsg.setVisibility(View.VISIBLE);
        View v = LayoutInflater.from(self).inflate(R.layout.murmur_reply, null);
        ((TextView)v.findViewById(R.id.tv_moreinfo)).setText(rp.city);
        ((TextView)v.findViewById(R.id.tv_moreinfo)).setVisibility(View.GONE);
        // Age is filled in only for other users' replies.
        if(!rp.user_no.equals(String.valueOf(UserConfig.getInstance().UNO))){
            ((TextView)v.findViewById(R.id.tv_age)).setText(String.valueOf(rp.age));
            if(isAdded()){
                if(rp.isFemale){
                }else{
                }
            }
        }
        ((TextView)v.findViewById(R.id.del)).setText(StringParser.iPairStrFormat("| ## |", getString(R.string.ezdating_string00000149)));

        // Delete is offered on the user's own replies and on every reply under the user's own
        // post.
        if(rp.user_no.equals(String.valueOf(UserConfig.getInstance().UNO)) ||  m_item.user_no.equals(String.valueOf(UserConfig.getInstance().UNO))){
            v.findViewById(R.id.del).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v3) {

                    try{
                        final DialogBuilder talk = new DialogBuilder(self, 0);
                        talk.setMessage(self.getString(R.string.ezdating_string00000181))
                                .setYesClick(getString(R.string.ezdating_string00000148), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v2) {
                                        talk.dismiss();
                                        // The deletion is answered as what 50 and carries the id,
                                        // so case 50 can find the row.
                                        HttpLoader loader = new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/moodpost/del_msg_reply.php?", handler, 50 , -50);
                                        loader.set_paraData("t", rp.id);
                                        loader.set_paraData("ot", rp.oid);
                                        loader.set_appendData("id", rp.id);
                                        loader.set_appendData("pos", ll_othermsg.getChildCount());
                                        loader.setPost().start();
                                        MainVIew.findViewById(R.id.ll_moremsg).setVisibility(View.GONE);

                                        dbox.add(new ObjBox(rp.id, v2));
                                        // The count drops before the server answers, and case 50
                                        // only displays it.
                                        m_item.reply_cnt--;
                                        ((TextView)MainVIew.findViewById(R.id.tv_msgnum)).setText(String.valueOf(m_item.reply_cnt));

                                        // Mirrors the new count into the list row that opened this
                                        // page.
                                        if(l1 != null){
                                            l1.arrayList.get(pos).reply_cnt = String.valueOf(m_item.reply_cnt);
                                            l1.baseAdapter.notifyDataSetChanged();
                                        }
                                        else if(l2 != null){
                                            l2.arrayList.get(pos).reply_cnt = String.valueOf(m_item.reply_cnt);
                                            l2.baseAdapter.notifyDataSetChanged();
                                        }
                                        else if(l3 != null){
                                            l3.arrayList.get(pos).reply_cnt = String.valueOf(m_item.reply_cnt);
                                            l3.baseAdapter.notifyDataSetChanged();
                                        }
                                    }
                                })
                                .setNoClick(getString(R.string.ezdating_string00000005), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        talk.dismiss();
                                    }
                                }).show();
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }else{
            v.findViewById(R.id.del).setVisibility(View.GONE);
        }
        // Users cannot report or reply to their own replies.
        if(rp.user_no.equals(String.valueOf(UserConfig.getInstance().UNO))){
            v.findViewById(R.id.report).setVisibility(View.GONE);
            v.findViewById(R.id.reply).setVisibility(View.GONE);

        }else{
            ((TextView)v.findViewById(R.id.reply)).setText(StringParser.iPairStrFormat("| ## |", getString(R.string.ezdating_string00000180)));

            v.findViewById(R.id.reply).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v3) {
                    // A locked reply cannot be answered until it is unlocked, so a payment check
                    // starts instead.
                    if(!rp.isOpen){
                        CheckRelaionV2(rp,"看留言");
                    }else{
                        try{
                            ((EditText)html.findViewById(R.id.edt_msg)).setHint("@"+rp.user_nickname+":");
                            // The target records the replier and whether the reply is open, and
                            // btn_send reads isOpen to choose between sending and checking
                            // payment. A non-numeric user_no leaves the previous target in place.
                            ppl = new ReplyPeople(Integer.parseInt(rp.user_no),rp.reply_to_user_no,rp.user_nickname,rp.isOpen);
                        }catch(Exception e){}
                    }
                }
            });

            ((TextView)v.findViewById(R.id.report)).setText(StringParser.iPairStrFormat("| ## |", getString(R.string.ezdating_string00000021)));

            // Report appears only on open replies.
            if(rp.isOpen){
                v.findViewById(R.id.report).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v3) {
                        CommonFunction.takeReport(self,rp.user_no, "moodpostReply", "" , rp.oid +","+rp.id );
                    }
                });
            }else{
                v.findViewById(R.id.report).setVisibility(View.GONE);
            }
        }

        TextView tv_msg = (TextView)v.findViewById(R.id.tv_text);

        if(rp.isOpen){
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            ((TextView)v.findViewById(R.id.tv_nickname)).setText(rp.user_nickname);
            // Profile links are added only for other users; the checks inside the listeners repeat
            // this guard.
            if(!rp.user_no.equals(String.valueOf(UserConfig.getInstance().UNO))){
                v.findViewById(R.id.tv_nickname).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if ((Integer.parseInt(rp.user_no) != UserConfig.getInstance().UNO))	self.OtherProfileClick(Integer.parseInt(rp.user_no));
                    }
                });
                v.findViewById(R.id.iv_photo).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if ((Integer.parseInt(rp.user_no) != UserConfig.getInstance().UNO))	self.OtherProfileClick(Integer.parseInt(rp.user_no));

                    }
                });
            }
            IpartImageCenter.LoadBmp(handler, (ImageView)v.findViewById(R.id.iv_photo), rp.userPic_c, "MurMurOne");

            CharSequence charSequence;
            // With no reply target, the whole text becomes one ReplyClickSpan, unless the reply
            // was addressed to the signed-in user, in which case it stays plain.
            if("".equals(rp.reply_to_user_name)){
                PicText pic = new PicText(self, rp.msg);
                charSequence = pic.getText();

                SpannableStringBuilder spanString = new SpannableStringBuilder();
                spanString.append(charSequence);
                if(rp.reply_to_user_no != UserConfig.getInstance().UNO){
                    spanString.setSpan(new ReplyClickSpan(),0,spanString.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spanString.setSpan(new NoUnderlineSpan(),0,spanString.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spanString.setSpan(new ForegroundColorSpan(self.getResources().getColor(R.color.font_666)), 0, spanString.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                }
                charSequence = spanString;
            }else{
                // With a target, the text starts with the name and a colon. For the name abc that
                // prefix is 4 characters, so NameClickSpan covers 0 to 4 and ReplyClickSpan covers
                // 4 to the end, again only when the reply was not addressed to the signed-in user.
                String name = rp.reply_to_user_name+":";
                SpannableStringBuilder spanString = new SpannableStringBuilder();
                spanString.append(name);
                spanString.append(new PicText(self, rp.msg).getText());
                spanString.setSpan(new NameClickSpan(),0,name.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanString.setSpan(new NoUnderlineSpan(),0,name.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanString.setSpan(new ForegroundColorSpan(self.getResources().getColor(R.color.font_username)), 0, name.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                if(rp.reply_to_user_no != UserConfig.getInstance().UNO){
                    spanString.setSpan(new ReplyClickSpan(),name.length(),spanString.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spanString.setSpan(new NoUnderlineSpan(),name.length(),spanString.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spanString.setSpan(new ForegroundColorSpan(self.getResources().getColor(R.color.font_666)), name.length(), spanString.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                charSequence = spanString;
            }
            tv_msg.setText(charSequence);
            // ClickableSpan only reacts to taps when the TextView uses LinkMovementMethod.
            tv_msg.setMovementMethod(LinkMovementMethod.getInstance());
            // Both span classes read their ReplyPeople from this tag, because their onClick only
            // receives the TextView.
            tv_msg.setTag(new ReplyPeople(Integer.parseInt(rp.user_no),rp.reply_to_user_no,rp.user_nickname,rp.isOpen));
            v.setOnClickListener(null);
        }else{
            // Locked reply: placeholder text, and a tap anywhere on the row starts the payment
            // check.
            tv_msg.setText(R.string.ezdating_string00000090);
            ((TextView)v.findViewById(R.id.tv_nickname)).setText(rp.user_nickname);
            IpartImageCenter.LoadBmp(handler, (ImageView)v.findViewById(R.id.iv_photo), rp.userPic_c, "MurMurOne");
            v.findViewById(R.id.iv_photo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ((Integer.parseInt(rp.user_no) != UserConfig.getInstance().UNO))
                        self.OtherProfileClick(Integer.parseInt(rp.user_no));

                }
            });
            // Shows the spinner, stores the tapped row in openView and starts a vip payment check
            // for rp.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if(m_progress == null){
                        m_progress = new ProgressDialog(self);
                    }
                    m_progress.setMessage(getResources().getString(R.string.ezdating_string00000259));
                    m_progress.show();
                    openView = v;
                    CheckRelaionV2(rp,"看留言");
                }
            });
        }

        ((TextView)v.findViewById(R.id.tv_time)).setText(StringParser.TimeFormat(self, Long.parseLong(rp.id.substring(0, 13))));
        v.findViewById(R.id.iv_vip).setVisibility(View.GONE);
        v.findViewById(R.id.div_text).setVisibility(View.VISIBLE);

        // The replyData tag lets case 50 find this row by id.
        v.setTag(rp);
        Animation animation = AnimationUtils.loadAnimation(v.getContext(), R.anim.slid_left);

        v.startAnimation(animation);
        // Rows from pages and from makeView go to the top, while newly sent ones go to the bottom.
        if(isBottom)
            ll_othermsg.addView(v, ll_othermsg.getChildCount());
        else ll_othermsg.addView(v, 0);

    }

    /**
     * Last locked row tapped, set before its payment check starts.
     */
    View openView = null;
    /**
     * Reply target. It is set by the reply link or by ReplyClickSpan and cleared when a reply
     * succeeds. The send button and send_reply both read it.
     */
    ReplyPeople ppl = null;
    /**
     * Posts the edit text as a reply to the post with the given type, or returns with a toast when
     * the user is muted. The field is cleared at once and its text kept in temp_text, so cases -5,
     * -990 and unlisted statuses can put it back.
     */
    void send_reply(byte type){
        if(UserConfig.getInstance().isDipDucket){
            RareFunction.ToastMsg(self,"galsarex_error00001281");
            return;
        }
        HttpLoader loader = new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/moodpost/add_msg_reply.php?", handler, 990 , -990);
        loader.set_paraData("ot", m_item.murmur_id);
        loader.set_paraData("o_uno", m_item.user_no);
        EditText edt = (EditText)html.findViewById(R.id.edt_msg);
        temp_text = edt.getText().toString();
        loader.set_paraData("msg", edt.getText().toString());
        // The appended copy turns each newline into <br/>. The text a, newline, b is posted as
        // typed, but case 990 stores it as a<br/>b in the row it builds.
        loader.set_appendData("msg", edt.getText().toString().replaceAll("\n", "<br/>"));
        loader.set_appendData("r_uno", 0);
        loader.set_appendData("r_name", "");
        // Only a target with a positive user_no adds r_uno to the request.
        if(ppl != null){
            if(ppl.user_no > 0){
                loader.set_paraData("r_uno", ppl.user_no);
            }
        }
        loader.set_paraData("lat", AppConfig.lat);
        loader.set_paraData("lng", AppConfig.lng);
        // The type is both sent and appended, so case 990 can read it back.
        loader.set_paraData("p_type", type);
        loader.set_appendData("p_type", type);
        loader.setPost().start();
        edt.setText("");
        edt.setHint("");
        if(ll_othermsg.getChildCount() < 4){
            ((Button)MainVIew.findViewById(R.id.btn_more)).setVisibility(View.GONE);
        }
        // The list row gets reply_cnt + 1 before the server answers, while reply_cnt itself only
        // rises in case 990 on success.
        if(l1 != null){
            l1.arrayList.get(pos).reply_cnt = String.valueOf(m_item.reply_cnt+1);
            l1.baseAdapter.notifyDataSetChanged();
        }
        else if(l2 != null){
            l2.arrayList.get(pos).reply_cnt = String.valueOf(m_item.reply_cnt+1);
            l2.baseAdapter.notifyDataSetChanged();
        }
        else if(l3 != null){
            l3.arrayList.get(pos).reply_cnt = String.valueOf(m_item.reply_cnt+1);
            l3.baseAdapter.notifyDataSetChanged();
        }

        self.CloseInputWindow();

    }
    /**
     * Draft saved by send_reply and restored on failure; case 990 clears it on success.
     */
    String temp_text = "";
    /**
     * Binds m_item to the card, inflating it with makeItemView the first time or whenever
     * div_content is empty. Later calls rebind in place and rebuild every reply row from
     * m_item.replys. Each row is inserted at the top, so replies r0, r1, r2 show as r2, r1, r0.
     * Returns when the fragment is not added, and onStart covers that by calling again.
     */
    void makeView(){
        if(!isAdded()) return;
        if(MainVIew == null || div_content.getChildCount() == 0){
            MainVIew = makeItemView();
            div_content.addView(MainVIew);
            isNew = true;
        }

        final Holder holder = ((Holder)MainVIew.getTag());

        IpartImageCenter.LoadBmp(handler, holder.iv_photo, m_item.userPic_c, "MurMurOne");

        holder.iv_photo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(Integer.parseInt(m_item.user_no) != UserConfig.getInstance().UNO){
                    self.OtherProfileClick(Integer.parseInt(m_item.user_no));
                }
            }
        });


        // The VIP badge shows only on other users' posts.
        if(m_item.isVip&& !m_item.user_no.equals("" + UserConfig.getInstance().UNO))
            holder.iv_vip.setVisibility(View.VISIBLE);
        else holder.iv_vip.setVisibility(View.GONE);

        holder.tv_nickname.setText(m_item.user_nickname);
        holder.tv_nickname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Integer.parseInt(m_item.user_no) != UserConfig.getInstance().UNO){
                    self.OtherProfileClick(Integer.parseInt(m_item.user_no));
                }
            }
        });

        // The like icon follows good_status, and the count is shown either way.
        if(m_item.good_status){
            holder.iv_like.setImageResource(R.drawable.mur_listicon_1_on);
            holder.tv_likenum.setText(String.valueOf(m_item.good_cnt));
        }
        else{
            holder.iv_like.setImageResource(R.drawable.mur_listicon_1_off);
            holder.tv_likenum.setText(String.valueOf(m_item.good_cnt));
        }
        // Likes toggle locally before the server answers. The request is keyed what 9, which has
        // no handler case, so its result is not read. The new state is mirrored into the list row
        // and passed to self.onactivityEvent with code 8989 and m_item.
        holder.div_like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                HttpLoader loader = new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/moodpost/add_msg_good.php?", handler, 9 );
                loader.set_paraData("ot", m_item.murmur_id);
                loader.set_paraData("o_uno", m_item.user_no);
                loader.setPost().start();

                // Toggling first makes the count move in the right direction: off with 10 likes
                // becomes on with 11.
                m_item.good_status = !m_item.good_status;
                if(m_item.good_status){
                    m_item.good_cnt++;
                    if(l1 != null){
                        l1.arrayList.get(pos).good_state = m_item.good_status;
                        l1.arrayList.get(pos).good_cnt = String.valueOf(m_item.good_cnt);
                        l1.baseAdapter.notifyDataSetChanged();
                    }else if(l2 != null){
                        l2.arrayList.get(pos).good_state = m_item.good_status;
                        l2.arrayList.get(pos).good_cnt = String.valueOf(m_item.good_cnt);
                        l2.baseAdapter.notifyDataSetChanged();
                    }else if(l3 != null){
                        l3.arrayList.get(pos).good_state = m_item.good_status;
                        l3.arrayList.get(pos).good_cnt = String.valueOf(m_item.good_cnt);
                        l3.baseAdapter.notifyDataSetChanged();
                    }

                    holder.iv_like.setImageResource(R.drawable.mur_listicon_1_on);
                    holder.tv_likenum.setText(String.valueOf(m_item.good_cnt));

                    ga.sendEvent("自拍內頁", "按讚", "UserId["+(m_item.user_no)+"]", 1);
                }else{
                    m_item.good_cnt--;
                    if(l1 != null){
                        l1.arrayList.get(pos).good_state = m_item.good_status;
                        l1.arrayList.get(pos).good_cnt = String.valueOf(m_item.good_cnt);
                        l1.baseAdapter.notifyDataSetChanged();
                    }else if(l2 != null){
                        l2.arrayList.get(pos).good_state = m_item.good_status;
                        l2.arrayList.get(pos).good_cnt = String.valueOf(m_item.good_cnt);
                        l2.baseAdapter.notifyDataSetChanged();
                    }else if(l3 != null){
                        l3.arrayList.get(pos).good_state = m_item.good_status;
                        l3.arrayList.get(pos).good_cnt = String.valueOf(m_item.good_cnt);
                        l3.baseAdapter.notifyDataSetChanged();
                    }else RareFunction.debug("0000000000000000000", 3);

                    holder.iv_like.setImageResource(R.drawable.mur_listicon_1_off);
                    holder.tv_likenum.setText(String.valueOf(m_item.good_cnt));
                    ga.sendEvent("自拍內頁", "取消按讚", "UserId["+(m_item.user_no)+"]", 1);
                }
                Intent intent = new Intent();
                intent.putExtra("m_item", m_item);

                self.onactivityEvent(8989, 8989, intent);

            }
        });
        // The city fills the info line; parseMurMur stores a missing city as -1.
        holder.tv_info.setText(m_item.city);

        // An empty message hides the text view instead of leaving a blank gap.
        if("".equals(m_item.msg))
            holder.tv_msg.setVisibility(View.GONE);
        else{
            holder.tv_msg.setVisibility(View.VISIBLE);
            holder.tv_msg.setText(new PicText(self, m_item.msg).getText());
        }

        CommonFunction.setCopyEvent(holder.tv_msg);

        holder.tv_age.setText(String.valueOf(m_item.age));
        if(isAdded()){
            if(m_item.isFemale){
            }else{
            }
        }
        TextView goodlist = (TextView)MainVIew.findViewById(R.id.tv_goodlist_str);

        // Only the owner sees who liked the post, and tapping opens that list through
        // MurMurGoodListClick.
        if(m_item.user_no.equals(String.valueOf(UserConfig.getInstance().UNO))){
            goodlist.setText(m_item.good_str);
            ((RelativeLayout)holder.div_goodlist).setVisibility(View.VISIBLE);
            goodlist.setVisibility(View.VISIBLE);
            ((RelativeLayout)holder.div_goodlist).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    self.MurMurGoodListClick(m_item.murmur_id);
                }
            });
        }else {
            ((RelativeLayout)holder.div_goodlist).setVisibility(View.GONE);
        }

        // The post id doubles as the time. If it is longer than 10 characters, the first 13 are
        // read as milliseconds, so such ids need at least 13. If it is exactly 10, it is read as
        // seconds and multiplied by 1000. Anything else is shown as it is.
        if(m_item.murmur_id != null && m_item.murmur_id.length() > 10)
            holder.tv_distance_time.setText(
    StringParser.TimeFormat(self, Long.parseLong(m_item.murmur_id.substring(0, 13))));
        else
        if(m_item.murmur_id != null && m_item.murmur_id.length() == 10){
            holder.tv_distance_time.setText(
    StringParser.TimeFormat(self, Long.parseLong(m_item.murmur_id)*1000));
        }
        else
            holder.tv_distance_time.setText(m_item.murmur_id);

        holder.tv_likenum.setText(String.valueOf(m_item.good_cnt));
        holder.tv_msgnum.setText(String.valueOf(m_item.reply_cnt));

        // Zero images hide the photo area, one uses the single large view, and more fill the
        // horizontal strip. A null image array leaves the area as laid out.
        if(m_item.image != null){
            switch(m_item.image.length){
                case 0:
                    holder.div_photos.setVisibility(View.GONE);
                    break;
                case 1:
                    if(holder.photos_sum != null)
                        holder.photos_sum.setVisibility(View.GONE);
                    holder.div_photos.setVisibility(View.VISIBLE);
                    holder.iv_onephoto.setVisibility(View.VISIBLE);
                    holder.div_manyphotos.setVisibility(View.GONE);

                    holder.iv_onephoto.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try{
                                // parseInt on res.no tests whether res has already been built. A
                                // null res or a non-numeric no throws, and the catch builds res
                                // from m_item before opening the viewer with request code 117.
                                int no = Integer.parseInt(res.no);
                                Intent intent = new Intent(self, PhotoShowMeMurMur2.class);
                                intent.putExtra("m_item", res);
                                intent.putExtra("index", 0);
                                self.startActivityForResult(intent, 117);
                            }catch(Exception e){
                                res = new MurMur_ListRes();
                                res.nickname = m_item.user_nickname;
                                res.image = m_item.image;
                                res.reply_cnt = String.valueOf(m_item.reply_cnt);
                                res.good_cnt = String.valueOf(m_item.good_cnt);
                                res.msg = m_item.msg;
                                res.timestamp = m_item.murmur_id;
                                res.no = m_item.user_no;
                                Intent intent = new Intent(self, PhotoShowMeMurMur2.class);
                                intent.putExtra("m_item", res);
                                intent.putExtra("index", 0);
                                self.startActivityForResult(intent, 117);
                            }
                        }
                    });

                    IpartImageCenter.LoadBmp(handler, holder.iv_onephoto, m_item.image[0].thumb, "MurMurOne");
                    break;
                default:

                    holder.div_photos.setVisibility(View.VISIBLE);
                    holder.iv_onephoto.setVisibility(View.GONE);
                    holder.div_manyphotos.setVisibility(View.VISIBLE);
                    // Clears tiles from an earlier bind, so a rebind does not duplicate them.
                    holder.scroll_manyphoto.removeAllViews();
                    if(holder != null && holder.photos_sum != null){

                        holder.photos_sum.setVisibility(View.VISIBLE);
                        holder.photos_sum.setText(StringParser.iPairStrFormat(getString(R.string.ezdating_string00000178), String.valueOf(m_item.image.length)));
                    }
                    // index is copied into a final int, so each tile opens the viewer at its own
                    // image.
                    for(byte i = 0;i < m_item.image.length ; i++){
                        final int index = i;
                        View image_v = LayoutInflater.from(self).inflate(R.layout.murmur_detailpic, null);
                        ImageView download = (ImageView)image_v.findViewById(R.id.iv);

                        download.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try{
                                    // Same test as the single-photo case; res.image is filled from
                                    // m_item when missing.
                                    int no = Integer.parseInt(res.no);
                                    Intent intent = new Intent(self, PhotoShowMeMurMur2.class);
                                    if(res.image == null)
                                        res.image = m_item.image;
                                    intent.putExtra("m_item", res);
                                    intent.putExtra("index", index);
                                    self.startActivityForResult(intent, 117);
                                }catch(Exception e){
                                    res = new MurMur_ListRes();

                                    res.timestamp = m_item.murmur_id;
                                    res.no = m_item.user_no;
                                    if(res.image == null)
                                        res.image = m_item.image;
                                    Intent intent = new Intent(self, PhotoShowMeMurMur2.class);
                                    intent.putExtra("m_item", res);
                                    intent.putExtra("index", index);
                                    self.startActivityForResult(intent, 117);
                                }
                            }
                        });
                        // Each tile is displayMetrics.widthPixels wide and min_mur_height tall.
                        holder.scroll_manyphoto.addView(image_v, new ViewGroup.LayoutParams(displayMetrics.widthPixels,self.getResources().getDimensionPixelSize(R.dimen.min_mur_height)));
                        IpartImageCenter.LoadBmp(handler, download , m_item.image[i].ori, 9, "MurMur_One");
                    }

                    IpartImageCenter.Continue();
            }
        }


        // Reassigned on each bind, because the card can be inflated again.
        ll_othermsg = (LinearLayout)MainVIew.findViewById(R.id.ll_othermsg);

        if(m_item.replys != null){
            if(m_item.replys != null && !isEnd) html.findViewById(R.id.ll_moremsg).setVisibility(View.VISIBLE);
            // Rows are rebuilt from m_item.replys, so they survive a rebind.
            ll_othermsg.removeAllViews();
            for(int i = 0;i < m_item.replys.size(); i++)
                makeReplyView(m_item.replys.get(i),false);

        }

        // On the user's own post, report is hidden but keeps its space. On other users' posts,
        // delete keeps its space and report opens CommonFunction.takeReport.
        if(m_item.user_no.equals(String.valueOf(UserConfig.getInstance().UNO))){
            holder.div_delete.setVisibility(View.GONE);
            holder.div_report.setVisibility(View.INVISIBLE);
            holder.div_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v1) {
                    final DialogBuilder talk = new DialogBuilder(self, 0);
                    talk.setMessage(getString(R.string.ezdating_string00000187))
                            .setYesClick(getString(R.string.ezdating_string00000148), new View.OnClickListener() {
                                @Override
                                public void onClick(View v4) {
                                    talk.dismiss();
                                    m_item.reply_cnt--;
                                    if(l1 != null){
                                        l1.arrayList.get(pos).reply_cnt = String.valueOf(m_item.reply_cnt);
                                        l1.baseAdapter.notifyDataSetChanged();
                                    }
                                    else if(l2 != null){
                                        l1.arrayList.get(pos).reply_cnt = String.valueOf(m_item.reply_cnt);
                                        l2.baseAdapter.notifyDataSetChanged();
                                    }
                                    else if(l3 != null){
                                        l1.arrayList.get(pos).reply_cnt = String.valueOf(m_item.reply_cnt);
                                        l3.baseAdapter.notifyDataSetChanged();
                                    }
                                }
                            })
                            .setNoClick(getString(R.string.ezdating_string00000005), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    talk.dismiss();
                                }
                            }).show();
                }
            });
        }else {
            holder.div_delete.setVisibility(View.INVISIBLE);
            holder.div_report.setVisibility(View.VISIBLE);
            holder.div_report.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommonFunction.takeReport(self,m_item.user_no, "moodpost", m_item.murmur_id , null);
                }
            });

        }
        // A post closed to messages relabels the empty-thread button.
        if(!m_item.isOpenMsg){
            ((Button)MainVIew.findViewById(R.id.btn_moremsg)).setText(R.string.ezdating_string00000258);
        }
        // Button state comes from the loaded replies. With none loaded, btn_moremsg is shown. With
        // all of them loaded (isEnd, or replys.size() equals reply_cnt), both buttons are hidden.
        // Otherwise btn_more loads the next page; for example, reply_cnt 12 with 5 loaded shows
        // btn_more. A null m_item.replys counts as none loaded.
        if(m_item.replys == null || m_item.replys.size() == 0){
            MainVIew.findViewById(R.id.btn_moremsg).setVisibility(View.VISIBLE);
            ((Button)MainVIew.findViewById(R.id.btn_more)).setVisibility(View.GONE);
            MainVIew.findViewById(R.id.btn_more).setOnClickListener(null);
        }else if(isEnd||m_item.replys.size() == m_item.reply_cnt){
            MainVIew.findViewById(R.id.btn_moremsg).setVisibility(View.GONE);
            ((Button)MainVIew.findViewById(R.id.btn_more)).setVisibility(View.GONE);
            MainVIew.findViewById(R.id.btn_more).setOnClickListener(null);
            MainVIew.findViewById(R.id.btn_more).setVisibility(View.GONE);
        }else{
            MainVIew.findViewById(R.id.btn_moremsg).setVisibility(View.GONE);
            MainVIew.findViewById(R.id.btn_more).setVisibility(View.VISIBLE);
            // Taps made before the post has loaded only show a toast. Later taps load the next
            // page unless one is already in flight or paging has ended.
            MainVIew.findViewById(R.id.btn_more).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(waitForInit){
                        RareFunction.ToastMsg(self,getString(R.string.ezdating_string00000259));
                    }else if(!Loading && !isEnd){
                        load_ReplyData(true);
                    }

                }
            });
        }
        // Fewer than 5 loaded replies hide btn_more even after the branch above showed it. With
        // reply_cnt 12 and 4 loaded, btn_more ends up hidden.
        if(m_item.replys == null || m_item.replys.size() < 5){
            MainVIew.findViewById(R.id.btn_more).setVisibility(View.GONE);
        }
    }
    /**
     * Inflates the card layout and stores its views in a Holder set as the view's tag, so makeView
     * can rebind without looking them up again.
     */
    View makeItemView(){
        Holder holder =  new Holder();
        View View = LayoutInflater.from(self).inflate(R.layout.murmur_oneitem, null);
        holder.iv_vip = (ImageView)View.findViewById(R.id.iv_vip);
        holder.photos_sum = (TextView)View.findViewById(R.id.photos_sum);

        holder.iv_photo = (ImageView)View.findViewById(R.id.iv_photo);
        holder.mask = (ImageView)View.findViewById(R.id.mask);
        holder.iv_onephoto = (ImageView)View.findViewById(R.id.iv_onephoto);
        holder.iv_like = (ImageView)View.findViewById(R.id.iv_like);
        holder.iv_msg = (ImageView)View.findViewById(R.id.iv_msg);
        holder.tv_likenum = (TextView)View.findViewById(R.id.tv_likenum);
        holder.tv_msgnum = (TextView)View.findViewById(R.id.tv_msgnum);
        holder.tv_nickname = (TextView)View.findViewById(R.id.tv_nickname);
        holder.tv_age = (TextView)View.findViewById(R.id.tv_age);
        holder.tv_lastmsg = (TextView)View.findViewById(R.id.tv_text);
        holder.tv_msg = (TextView)View.findViewById(R.id.tv_msg);

        holder.tv_info = (TextView)View.findViewById(R.id.tv_info);
        holder.tv_distance_time = (TextView)View.findViewById(R.id.tv_distance_time);
        holder.div_manyphotos = (HorizontalScrollView)View.findViewById(R.id.div_manyphotos);
        holder.scroll_manyphoto = (LinearLayout)View.findViewById(R.id.scroll_manyphoto);
        holder.div_like = (RelativeLayout)View.findViewById(R.id.div_like);
        holder.div_msg = (RelativeLayout)View.findViewById(R.id.div_msg);
        holder.div_delete = (RelativeLayout)View.findViewById(R.id.div_delete);
        holder.div_report = (RelativeLayout)View.findViewById(R.id.div_report);
        holder.div_photos = (RelativeLayout)View.findViewById(R.id.div_photos);
        holder.div_goodlist = (RelativeLayout)View.findViewById(R.id.div_goodlist);
        View.setTag(holder);
        return View;
    }
    /**
     * View cache for the card; tv_lastmsg points at the tv_text view.
     */
    class Holder{
        ImageView iv_vip;
        ImageView mask;
        ImageView iv_photo;
        ImageView iv_like;
        ImageView iv_msg;
        TextView tv_likenum;
        TextView tv_msgnum;
        TextView tv_nickname;
        TextView tv_age;
        TextView tv_lastmsg;
        TextView tv_msg;
        TextView tv_info;
        TextView tv_distance_time;
        HorizontalScrollView div_manyphotos;
        LinearLayout scroll_manyphoto;
        RelativeLayout div_like;
        RelativeLayout div_msg;
        RelativeLayout div_delete;
        RelativeLayout div_report;
        ImageView iv_onephoto;
        TextView photos_sum;
        RelativeLayout div_photos;
        RelativeLayout div_goodlist;
    }

    class ReplyClickSpan extends ClickableSpan{
        @Override
        public void onClick(View widget) {
            try{
                ReplyPeople rp = (ReplyPeople)widget.getTag();
                ((EditText)html.findViewById(R.id.edt_msg)).setHint("@"+rp.user_nickname+":");
                ppl = rp;
            }catch(Exception e){}

        }
    }
    /**
     * Tap on the name prefix. It opens the profile of the tag's r_uno when
     * CommonFunction.CheckSelfData(self, 2) passes and r_uno is not the signed-in user. Errors are
     * ignored.
     */
    class NameClickSpan extends ClickableSpan{
        @Override
        public void onClick(View widget) {

            try{
                if(CommonFunction.CheckSelfData(self, 2) && (((ReplyPeople)widget.getTag()).r_uno != UserConfig.getInstance().UNO))	self.OtherProfileClick(((ReplyPeople)widget.getTag()).r_uno);
            }catch(Exception e){}
        }
    }
}
