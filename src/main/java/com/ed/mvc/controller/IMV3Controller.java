/*
 * Polls an instant-messaging HTTP endpoint on a one-thread executor while the app is in front.
 * Each received message goes to the local chat database (IMDB), its sender's profile goes to the
 * profile database (iPartDB), and the message is broadcast to the screen. RunListen starts the
 * loop. Each poll result goes to ListenPauser, which parses the JSON, updates the unread counter,
 * writes message and chat-list rows, closes both databases and queues the next poll through
 * Listen; a null result retries after two seconds. The readers build IMV2_UserList and
 * IMV2_MessageInfo objects from query rows. Per-user settings live in the "chat_sp" preferences
 * file.
 */
package com.ed.mvc.controller;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.ArraySet;

import com.galsarex.config.AppConfig;
import com.galsarex.config.UserConfig;
import com.galsarex.db.IMDB;
import com.galsarex.db.iPartDB;
import com.galsarex.function.RareFunction;
import com.galsarex.imv2.IMV2_MessageInfo;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.obj_class.IMV2_UserList;
import com.galsarex.obj_class.Profile;
import com.galsarex.part.UnreadCenter;
import com.ed.mvc.tool.JSONPauser;

import galsarex.com.eddate.R;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Usually reached through getInstance, but the constructor is public; the executor is static, so
 * every instance shares the same poll thread.
 */
public class IMV3Controller{
    /** Android Context */
    Context self = null;


    /**
     * ListenPauser, GetLocalMessage and GetLocalBeforeMessage close this after their work;
     * CheckMsgExist, CheckChitlistExist and updateChannelStatus create a new one if the field is
     * null.
     */
    public IMDB imdb;/** 存取 聊天列表 和 聊天內容 */
    public iPartDB iPartdb;/** 存取 個人檔案 */
    private static IMV3Controller instance;

    /**
     * get instance
     */
    public static IMV3Controller getInstance(Context context){
        // Built with the context of the first call; later calls ignore their context argument.
        if(instance ==null)
            instance = new IMV3Controller(context);
        return instance;
    }

    /**
     * A single thread means polls, and the parsing and saving done inside them, run one after
     * another in submit order.
     */
    private static ExecutorService GeneralService = null;		/** 一般的service */

    /**
     * Holds quick-reply strings, favourite-dialog flags and favourite status bits; several keys
     * embed the current user's UNO so accounts on one device stay apart.
     */
    private final SharedPreferences chat_sp;

    /**
     * Turns any value into a quoted SQL literal by escaping it with sqlEscapeString; for example
     * 12'3 becomes '12''3', and a null value becomes the literal 'null'.
     */
    private static String sqlLiteral(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    public IMV3Controller(Context context) {
        this.self = context;
        // Only the first constructed controller creates the pool; later ones reuse it.
        if(GeneralService==null)
            GeneralService = Executors.newFixedThreadPool(1);
        imdb = new IMDB(context);
        iPartdb = new iPartDB(context );
        chat_sp = self.getSharedPreferences("chat_sp", Context.MODE_PRIVATE);
    }


    /**
     * The run flag keeps a second polling loop from starting; listenRunnable clears it when it
     * stops, so a later RunListen can restart polling.
     */
    public void RunListen(){
        RareFunction.debug("IMV3 RunListen run = "+run);
        if(!run){
            run=true;
            GeneralService.submit(listenRunnable);
        }
    }

    /**
     * Server cursor taken from "nxtTs" after a successful poll; while it is 0 the request omits
     * "ts".
     */
    long ts = 0l;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the controller, so
     * that thread needs a Looper; the two-second retry runs there before resubmitting to the
     * executor.
     */
    Handler handler = new Handler();
    /**
     * Submits without touching run; listenRunnable checks the flag itself and ends the loop if it
     * is false.
     */
    public void Listen(){
        GeneralService.submit(listenRunnable);
    }
    private boolean run=false;

    Runnable listenRunnable = new Runnable() {
        @Override
        public void run() {
            RareFunction.debug("IMV3 listenRunnable");
        // Polling stops, and run is reset, when the app is not in the top view, when run was
        // cleared, or when no CCUID is known.
        if(!RareFunction.isAppInTopView(self)||!run||UserConfig.getInstance().CCUID==null){
            RareFunction.debug("IMV3 CloseListener");
            run = false;
            return;
        }
        HttpLoader h = new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN_IMAPI, handler, 1, -1);
        h.set_paraData("CCUID", UserConfig.getInstance().CCUID);
        h.set_paraData("lang", UserConfig.getInstance().mobile_charset);
            if(ts!=0){
                h.set_paraData("ts", ts);
            }
        // The request is made in this executor thread and its Bundle read here; a non-null result
        // goes to ListenPauser, which queues the next poll itself.
        Bundle r = h.setGet().RunINMainThread();
        RareFunction.debug("IMV3 Bundle = "+r);
        if(r!=null){
            ListenPauser(r);
        }else{
            // No result: wait 2000 ms on the handler's thread, then call Listen, which puts
            // another poll on the executor.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Listen();
                }
            }, 2000);
        }
        }
    };


    /**
     * Returns the user's quick-reply strings. An old string-set entry under "CUSMSG_<UNO>" is
     * migrated to the JSON entry "CUSMSG_JSON<UNO>" (for UNO 1234: "CUSMSG_1234" and
     * "CUSMSG_JSON1234"). Every fallback returns a fresh list holding one default string resource,
     * and that fallback is not stored.
     */
    public ArrayList<String> getCusMsgStrings(){
        String CUSTOMMSG_STRING_KEY = "CUSMSG_"+UserConfig.getInstance().UNO;
        String CUSTOMMSG_STRING_JSON_KEY = "CUSMSG_JSON"+UserConfig.getInstance().UNO;
        if(chat_sp.contains(CUSTOMMSG_STRING_KEY)){
            try{
                // ArraySet needs API 23, so older devices skip migration and get the default list
                // while the old entry stays in place.
                if(Build.VERSION.SDK_INT>=23){
                    Set<String> setArr = chat_sp.getStringSet(CUSTOMMSG_STRING_KEY,new ArraySet<String>());
                    // The list's order is the set's iteration order, since a string set keeps no
                    // order.
                    ArrayList<String> list = new ArrayList<String>(setArr);
                    saveCusMsgStrings(list);
                    // The JSON entry is written first, so after removal the next call reads the
                    // migrated list from the JSON branch.
                    chat_sp.edit().remove(CUSTOMMSG_STRING_KEY).commit();
                    return list;
                }else{
                    ArrayList<String> list = new ArrayList<>();
                    list.add(self.getString(R.string.ezdating_string00000418));
                    return list;
                }
            }catch (NoClassDefFoundError e){
                ArrayList<String> list = new ArrayList<>();
                list.add(self.getString(R.string.ezdating_string00000418));
                return list;
            }
        }else if(chat_sp.contains(CUSTOMMSG_STRING_JSON_KEY)){
            String json = chat_sp.getString(CUSTOMMSG_STRING_JSON_KEY,"[]");
            try {
                ArrayList<String> list = new ArrayList<>();
                // A stored "[]" gives an empty list, not the default one; only unparsable JSON
                // falls back to the default.
                JSONArray jarr = new JSONArray(json);
                for(int i = 0;i<jarr.length();i++){
                    list.add(jarr.getString(i));
                }
                return list;
            } catch (JSONException e) {
                ArrayList<String> list = new ArrayList<>();
                list.add(self.getString(R.string.ezdating_string00000418));
                return list;
            }
        }else{

            // No entry of either kind: default list.
            ArrayList<String> list = new ArrayList<>();
            list.add(self.getString(R.string.ezdating_string00000418));
            return list;
        }


    }


    /**
     * Replaces the whole stored array with the given list as a JSON string; commit writes it
     * before returning.
     */
    public void saveCusMsgStrings(ArrayList<String> list){

        String CUSTOMMSG_STRING_JSON_KEY = "CUSMSG_JSON"+UserConfig.getInstance().UNO;
        JSONArray jarr = new JSONArray();
        for(String info : list) {
            jarr.put(info);
        }
        chat_sp.edit().putString(CUSTOMMSG_STRING_JSON_KEY,jarr.toString()).commit();
    }
    /**
     * Only the key's presence matters to showFavDialogAble; the stored time is not read here.
     * Unlike the status key, this key does not include the UNO.
     */
    public void showFavDialogFlag(String fid){
        chat_sp.edit().putLong("FAVDIALOG_"+fid, System.currentTimeMillis()).commit();
    }
    public boolean showFavDialogAble(String fid){
        return !chat_sp.contains("FAVDIALOG_"+fid);
    }
    /**
     * Bit field stored under "<UNO>_<fid>_FavStatus", 0 when absent; FavStatusClick toggles bit
     * 0x10 and the readers take bit 1 from the List row's status.
     */
    public int getFavStatus(String fid){
        return chat_sp.getInt(UserConfig.getInstance().UNO+"_"+fid+"_FavStatus", 0);
    }
    /**
     * Keeps three places in step: the preference, the List row's status column, and a broadcast
     * carrying "updateStatus", "fid" and "status" so open screens can redraw.
     */
    public void setFavStatus(String fid,int status){
        chat_sp.edit().putInt(UserConfig.getInstance().UNO+"_"+fid+"_FavStatus", status).commit();
        updateChannelStatus(fid, status);

        RareFunction.debug("IMV3 SEMDMessage", 4);
        if(self == null) return;
        Intent _i = new Intent();
        _i.putExtra("updateStatus","");
        _i.putExtra("fid", fid);
        _i.putExtra("status", status);
        _i.setAction(AppConfig.BROADCAST_SENDMESSAGE);
        self.sendBroadcast(_i);
    }
    /**
     * Toggles the top flag 0x10 and tells the server. For example, 0x11 becomes 0x01 with a
     * delete-top request, and 0x01 becomes 0x11 with an add-top request. Local state changes
     * before the request starts, and its outcome is not checked here.
     */
    public void FavStatusClick(String fid){
        int status = getFavStatus(fid);
        int afterStatus=0;
        if((status & 0x10) ==0x10){
            afterStatus = status & ~0x10;//remove Top
            setFavStatus(fid, afterStatus);
            HttpLoader h = new HttpLoader(
                    AppConfig.HttpProtocol+AppConfig.HOST_IMV2_DOMAIN+AppConfig.IMV2_DELTOP
                    , handler, 6);
            h.set_paraData("uId", fid).setPost().start();
        }else{
            afterStatus = status | 0x10;//add Top
            setFavStatus(fid, afterStatus);
            HttpLoader h = new HttpLoader(
                    AppConfig.HttpProtocol+AppConfig.HOST_IMV2_DOMAIN+AppConfig.IMV2_ADDTOP
                    , handler, 6);
            h.set_paraData("uId", fid).setPost().start();
        }
    }

    /**
     * 把新的聊天資料存入 IMV2_UserList
     * @param msg 要處理的資料
     * @param isNew whether saveMessage stored it as a new message
     * @return IMV2_UserList
     */
    public IMV2_UserList saveMessageToList(IMV2_MessageInfo msg, boolean isNew){
    try{
        RareFunction.debug("IMV3 SaveMessageToList"
                +" fid = "+msg.friend_id
                +" msg_type = "+msg.msg_type
        );
        // When no List row exists, getFriendChat returns a blank object, so the unread count below
        // starts from 0.
        IMV2_UserList user = getFriendChat(msg.friend_id);
        user.fid = msg.friend_id;
        user.msg_type = msg.msg_type;
        user.msg_state = msg.msg_state;
        user.msg = msg.msg;
        // isOpen is 1 when the current user has vip 1 or is female, otherwise 0.
        user.isOpen = (UserConfig.getInstance().vip==1
                || UserConfig.getInstance().isFemale())?1:0;
        // A message from the user gives 0; a new one from the other member adds 1 to the stored
        // count (the listener may hand a message over twice).
        if(msg.sender.equals("" + UserConfig.getInstance().UNO))
            user.unread_count = 0;
        else if(isNew)
            user.unread_count++;
        // The message's profile replaces any profile loaded by getFriendChat.
        user.friendProfile = msg.friendProfile;
        user.ts = msg.ts;

        /// 把上面的資料存到聊天列表裡面
        saveChatList(user, false);
        // Any exception along the way yields null instead.
        return user;
    }catch (Exception e){ e.printStackTrace();}
        return null;
    }

    /**
     * 把Listen的到的資料datas解析之後存到 IMV2_MessageInfo
     * Synchronized like the other store methods: it closes both databases at its end, which must
     * not happen while the chat screen's thread is saving through them.
     *     @param bundle Server傳回來的
    */
    private synchronized void ListenPauser(Bundle bundle) {
        try {
            JSONObject after;

            JSONObject json = null;
            // The server answer is a JSON string under "result"; a missing or malformed string
            // throws into the outer catch, which still reaches the closing steps and Listen.
            json  = new JSONObject(bundle.getString("result"));
            RareFunction.debug("IMVBundle", "ListenPauser json = " + json);

            // Any "s" other than 1 only refreshes the unread badge; ts stays as it was, so the
            // next poll asks from the same point.
            if (!(json.optInt("s", 0)==1)) {
                // While a chat screen is open the badge is forced to 0 whatever the server
                // reports.
                if(AppConfig.isInChat)
                    UnreadCenter.getInstance(self).setChatCount(0);
                else{
                    UnreadCenter.getInstance(self).setChatCount(json.optInt("unread", 0));
                }
                RareFunction.debug("IMV2Center", "self  = " +self);
            }else{

                // A missing "nxtTs" gives 0, so the next request is sent without "ts".
                ts = json.optLong("nxtTs", 0);
                if(AppConfig.isInChat)
                    UnreadCenter.getInstance(self).setChatCount(0);
                else{
                    UnreadCenter.getInstance(self).setChatCount(json.optInt("unread", 0));
                }


                /** 玩家資料 */
                JSONObject ppl = json.optJSONObject("ppl");
                // Messages are in "d", with a shared "ppl" object passed to the parser. If "d" is
                // absent, the loop throws into the outer catch and the finishing steps still run.
                JSONArray jd = json.optJSONArray("d");

                for (short i = 0; i < jd.length(); i++) {
                    // Each item has its own try, so a bad item is logged and the rest are still
                    // saved.
                    try {
                        after = new JSONObject();
                        IMV2_MessageInfo u = JSONPauser.MessagePauser(jd.getString(i),ppl);
                        // Items the parser cannot turn into a message are skipped.
                        if(u==null) continue;
                        if (u.udata.block_data == 0) {
                            // When isOpen is 0, the earlier stored messages with this friend are
                            // removed before the new one is saved, so only newly received ones
                            // remain.
                            if(u.udata.isOpen==0){
                                // 刪除舊的聊天訊息
                                try{imdb.delete("Message", "friend_id", new String[]{u.friend_id});}catch (Exception e){e.printStackTrace();}
                            }
                            //存userProfile
                            u.friendProfile.Save(iPartdb);
                            //更新聊天記錄
                            boolean isNew = saveMessage(u,false);
                            //更新聊天列表
                            saveMessageToList(u, isNew);
                            //將消息發送出去給前台使用
                            sendMessage(u);
                        }else{
                            //block_data 不為 0 時刪除聊天列表
                            imdb.delete("List", "friend_id", new String[]{u.friend_id});
                        }
                    }catch (Exception e) {e.printStackTrace();}


                }
            }


        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // Closed after every poll, successful or not; the GetLocal readers close them the same
        // way.
        if(imdb!=null)imdb.close();
        if(iPartdb!=null)iPartdb.close();
        // Queues the next poll, which keeps the loop going until listenRunnable's checks stop it.
        Listen();
    }

    /**
     * 刪除與這個人的聊天列表
     * @param u 聊天列表資料
     */
    public synchronized void deleteChatList(IMV2_UserList u) {
        try{
            // Removes every List row for this friend_id, whatever its owner; errors are only
            // logged.
            imdb.delete("List", "friend_id", new String[]{u.fid});
        }catch(Exception e){e.printStackTrace();}
    }

    /**
     * 存入聊天列表,已存在則更新
     * @param u 聊天列表資料
     * @param chkProfile 新增時是否一併存入個人檔案
     */
    public synchronized boolean saveChatList(IMV2_UserList u,boolean chkProfile) {
        // CheckChitlistExist already updates an existing row as a side effect, so the else branch
        // only refreshes the profile. Returns true only when a row was inserted.
        if (!CheckChitlistExist(u)) {
            ContentValues n = new ContentValues();
            n.put("owner", UserConfig.getInstance().UNO);
            n.put("friend_id", u.fid);
            n.put("unread_count", u.unread_count);
            n.put("status", u.status);
            n.put("msg_type", u.msg_type);
            n.put("msg_state", u.msg_state);
            n.put("msg_data", u.msg);
            n.put("isOpen", u.isOpen);
            n.put("ts", u.ts);
            imdb.insert("List", n);
            // On insert the profile is saved only when asked; ListenPauser has saved it earlier,
            // which is why saveMessageToList passes false.
            if(chkProfile) u.friendProfile.Save(iPartdb);
            return true;
        }else{
            u.friendProfile.Save(iPartdb);
            return false;
        }
    }

    /**
     * 存入聊天訊息,已存在則不新增
     * @param u   聊天訊息
     * @return boolean
     */
    public synchronized boolean saveMessage(IMV2_MessageInfo u,boolean onlyInsert){
        // True only when a row was inserted; an existing message, possibly updated by
        // CheckMsgExist, gives false whatever onlyInsert is, which is why saveMessageToList adds
        // to the unread count only on true.
        if(!CheckMsgExist(u)){
            ContentValues n = new ContentValues();
            n.put("owner", UserConfig.getInstance().UNO);
            n.put("friend_id", u.friend_id);
            n.put("sender", u.sender);
            n.put("mid", u.msg_id);
            n.put("temp_mid", u.temp_key);
            n.put("msg_type", u.msg_type);
            n.put("msg_data", u.msg);
            n.put("msg_state", u.msg_state);
            n.put("msg_extradata", u.msg_extradata);
            n.put("second", u.second);
            n.put("ts", u.ts);
            imdb.insert("Message", n);
            RareFunction.debug("IMV3 insert SUCCESS mid= "+u.msg_id+" temp_key = "+u.temp_key + " ts = "+u.ts);
            return true;
        }else{
            if(onlyInsert)return false;
        }
        return false;
    }
    /**
     * Answers whether the message is already stored and may update it on the way: with a non-empty
     * temp_key, the row whose mid matches is overwritten with the new fields, and a hit counts as
     * existing.
     */
    boolean CheckMsgExist(IMV2_MessageInfo u){
        if(imdb==null) imdb = new IMDB(self);
        if(!("".equals(u.temp_key))){
            ContentValues n = new ContentValues();
            n.put("mid", u.msg_id);
            n.put("temp_mid", u.temp_key);
            n.put("ts", u.ts);
            n.put("msg_type", u.msg_type);
            n.put("msg_data", u.msg);
            n.put("msg_state", u.msg_state);
            n.put("msg_extradata", u.msg_extradata);
            n.put("second", u.second);

            if(imdb.update("Message", n, "mid", new String[]{u.msg_id})>0){
                return true;
            }
        }

        // 沒有 mid 的訊息視為已存在
        if("".equals(u.msg_id)){
            return true;
        }
        // Looks up by mid across all owners.
        String[][] r = imdb.select("SELECT * FROM Message WHERE mid=" + sqlLiteral(u.msg_id) + ";");
        if(r!= null && r.length>0)
            return true;
        return false;
    }

    /**
     * 將聊天資料給前台
     * @param u 要發的資料
     */
    public void sendMessage(IMV2_MessageInfo u){

        // The message travels as an Intent extra, so IMV2_MessageInfo is Serializable or
        // Parcelable for this call to compile.
        RareFunction.debug("IMV3 SEMDMessage", 4);
        if(self == null) return;
        if(u==null)return;

        Intent _i = new Intent();
        _i.putExtra("message", u);
        _i.setAction(AppConfig.BROADCAST_SENDMESSAGE);
        self.sendBroadcast(_i);
    }

    /**
     * 判斷使用者的聊天列表裡是否有與 IMV2_UserList這個人的聊天列表
     * @param u IMV2_UserList
     * @return 有則回傳true 無則false
     */
     boolean CheckChitlistExist(IMV2_UserList u) {
        // Updates the row in place when ts is not 0 and at least one row matched; otherwise it
        // falls back to a plain lookup. Both match on friend_id alone, not on owner.
        if(imdb==null) imdb = new IMDB(self);
        if(u.ts!=0){
            ContentValues n = new ContentValues();
            // The owner column is written from u.id.
            n.put("owner", u.id);
            n.put("friend_id", u.fid);
            n.put("unread_count", u.unread_count);
            n.put("status", u.status);
            n.put("msg_type", u.msg_type);
            n.put("msg_state", u.msg_state);
            n.put("msg_data", u.msg);
            n.put("ts", u.ts);
            n.put("isOpen", u.isOpen);
            if (imdb.update("List", n, "friend_id", new String[]{u.fid}) > 0) {
                return true;
            }
        }
        String[][] r = imdb.select("SELECT * FROM List WHERE friend_id=" + sqlLiteral(u.fid) + ";");
        if(r!= null &&r.length>0)
            return true;
        else
            return false;
    }

    /**
     * 得到與這個使用者friend_id聊天列表內容
     * @param friend_id friend_id
     * @return IMV2_UserList
     */
    public synchronized IMV2_UserList getFriendChat(String friend_id) {
        // With several matching rows the last one read wins; with none, a blank object is
        // returned. A parse error stops filling midway and returns what was filled so far.
        IMV2_UserList u = new IMV2_UserList();
        try{
            // 取得聊天列表內容
            String s[][] = imdb.select("SELECT owner,friend_id,unread_count,status,msg_type,msg_data," +
                    "msg_state,ts,isOpen FROM List WHERE `friend_id`=" + sqlLiteral(friend_id) + ";");
            if (s != null) {

                for(String[] data : s){
                    u.id = data[0];
                    u.fid = data[1];
                    u.unread_count = Integer.valueOf(data[2]);
                    u.status = Integer.valueOf(data[3]);
                    u.msg_type = Integer.valueOf(data[4]);
                    u.msg = data[5]; //msg_data
                    u.msg_state = Integer.valueOf(data[6]);
                    u.ts = Long.valueOf(data[7]);
                    u.isOpen = Integer.valueOf(data[8]);

                    u.friendProfile = new Profile(u.fid);
                    u.friendProfile.Load(iPartdb);
                }
            }
        }catch(Exception e){e.printStackTrace();}

        return u;
    }

    /**
     *紀錄收藏狀態 同步;
     * @param friend_id friend_id
     * @param status 收藏狀態
     */
    public synchronized void updateChannelStatus(String friend_id,int status) {
        // Sets the status column of every List row with this friend_id; no row is created when
        // none exists.
        if(imdb==null) imdb = new IMDB(self);
        ContentValues n = new ContentValues();
        n.put("status", status);
        imdb.update("List", n, "friend_id", new String[]{friend_id});
    }

    /**
     *得到這個使用者ts之前的聊天列表內容,最多30筆
     *@param timestamp 時間上限
     */
    public synchronized ArrayList<IMV2_UserList> GetLocalChatList(long timestamp) {
        try{
            // One page of up to 30 rows with ts below the bound, newest first. To fetch the next
            // page, pass the smallest ts of the current page. Rows whose profile fails to load are
            // dropped, so a page can be shorter than 30 even when older rows exist.
            String s[][] = imdb.select("SELECT owner,friend_id,unread_count,status,msg_type,msg_data," +
                    "msg_state,ts,isOpen FROM List WHERE `ts`<" + timestamp + " ORDER BY `ts` DESC LIMIT 0,30;");

            ArrayList<IMV2_UserList> r = new ArrayList<>();
            if (s != null) {
                for(String[] u_s : s){
                    IMV2_UserList u = new IMV2_UserList();
                    u.id = u_s[0];
                    u.fid = u_s[1];
                    u.unread_count = Integer.valueOf(u_s[2]);
                    u.status = Integer.valueOf(u_s[3]);
                    u.msg_type = Integer.valueOf(u_s[4]);
                    u.msg = u_s[5]; //msg_data
                    u.msg_state = Integer.valueOf(u_s[6]);

                    u.ts = Long.valueOf(u_s[7]);
                    u.isOpen = Integer.valueOf(u_s[8]);

                    /** 試著得到user profile */
                    u.friendProfile = new Profile(u.fid);
                    // A non-numeric friend_id throws here, and the catch turns the whole call into
                    // an empty list.
                    u.friendProfile.uno = Integer.valueOf(u.fid);
                    if(u.friendProfile.Load(iPartdb)){
                        r.add(u);
                    }else{
                        RareFunction.debug("IMV3 Profile Loaderror = " + u.fid);
                    }
                }
            }
            return r;
        }catch(Exception e){e.printStackTrace();}
        return new ArrayList<>();
    }

    /**
     * 得到聊天訊息 的內容
     * @param UserNo1 UserNo1
     * @return ArrayList<IMV2_MessageInfo>
     */
    public synchronized ArrayList<IMV2_MessageInfo> GetLocalMessage(String UserNo1) {
        try{
            // The 20 most recent messages between the current user and UserNo1, newest first. A
            // message is returned only when its friend's profile loads from iPartDB.
            String s[][]=imdb.select("SELECT owner,friend_id,sender,mid,temp_mid,msg_data,msg_type,msg_extradata,msg_state," +
                            "ts,second FROM Message WHERE owner=" +
                            UserConfig.getInstance().UNO
                            + " AND friend_id=" + sqlLiteral(UserNo1) + " ORDER BY `ts` DESC LIMIT 0,20;");

            ArrayList<IMV2_MessageInfo> r = new ArrayList<>();
            if (s != null) {
                for (int i = 0; i < s.length; i++) {
                    IMV2_MessageInfo u = new IMV2_MessageInfo(Long.parseLong(s[i][9]));
                    u.owner = s[i][0];
                    u.udata.user_no = u.friend_id = s[i][1];
                    u.sender = s[i][2];
                    u.msg_id = s[i][3];
                    u.temp_key = s[i][4];
                    u.msg = s[i][5];
                    if(u.msg==null) u.msg = "";
                    RareFunction.debug(u.sender, 4);
                    RareFunction.debug(u.msg_id + "=" + u.msg, 4);
                    u.msg_type = Integer.parseInt(s[i][6]);
                    u.msg_extradata = s[i][7];
                    if(u.msg_extradata==null) u.msg_extradata = "";
                    u.msg_state = Integer.parseInt(s[i][8]);
                    u.ts = Long.parseLong(s[i][9]);
                    u.second = Integer.valueOf(s[i][10]);

                    Profile p= new Profile(Integer.parseInt(u.friend_id));
                    if(p.Load(iPartdb)){
                        u.udata.user_sex= p.gender;
                        u.udata.user_nickname= p.nickname;
                        u.udata.vip_level= p.vip;
                        u.udata.user_age= p.age;
                        u.udata.user_job= p.job;
                        u.udata.address= p.address;
                        u.udata.photo= p.img;

                        // Bit 1 of the List row's status becomes isOpen: status 0x11 gives 1 and
                        // 0x10 gives 0. Without a row, isOpen keeps the parser's default.
                        String open[][] = imdb.select("SELECT status FROM List WHERE owner=" + sqlLiteral(u.owner) + " AND friend_id=" + sqlLiteral(u.friend_id) + ";");
                        if(open!=null){
                            u.udata.isOpen= Integer.parseInt(open[0][0])&1;
                        }else{
                            RareFunction.debug(u.friend_id+"=?", 4);
                        }
                        u.friendProfile = p;
                        r.add(u);
                    }else{
                        RareFunction.debug("u.friend_id2:"+u.friend_id, 4);
                    }
                }
            }
            // Both databases are closed on the success path and on the error path.
            imdb.close();
            iPartdb.close();
            return r;
        }catch(Exception e){e.printStackTrace();}
        imdb.close();
        iPartdb.close();
        return new ArrayList<IMV2_MessageInfo>();
    }

    /**
     * 得到與這個人的圖片訊息
     * @param UserNo1 UserNo1
     * @return 圖片訊息的 msg_extradata
     */
    public synchronized ArrayList<String> GetLocalImage(String UserNo1) {
        // Returns the msg_extradata of every message with msg_type 4 with this friend, oldest
        // first. It returns an empty list when the query gives null, and it does not close the
        // databases.
        ArrayList<String> r = new ArrayList<>();
        String s[][] =
                imdb.select("SELECT mid,msg_extradata,ts FROM Message WHERE owner="
                        + UserConfig.getInstance().UNO
                        + " AND friend_id=" + sqlLiteral(UserNo1) + " AND msg_type=4 ORDER BY `ts` ;");

        if(s==null)return r;

        for (String[] gs : s) {
            r.add(gs[1]);
        }
        return r;
    }

    /**
     *得到與這個這個聊天訊息之前ts的20則訊息
     * @param UserNo1 UserNo1
     * @param ts ts
     * @return  ArrayList<IMV2_MessageInfo>
     */
    public synchronized ArrayList<IMV2_MessageInfo> GetLocalBeforeMessage(String UserNo1, long ts) {
        try{
            // Same row mapping as GetLocalMessage, but limited to messages older than ts. Paging
            // backwards means passing the oldest ts already shown.
            String s[][]=imdb.select("SELECT owner,friend_id,sender,mid,temp_mid,msg_data,msg_type,msg_extradata,msg_state,ts,second FROM Message WHERE owner=" +
                    UserConfig.getInstance().UNO
                    + " AND friend_id=" + sqlLiteral(UserNo1) + " AND `ts`<" + ts + " ORDER BY `ts` DESC LIMIT 0,20;");

            ArrayList<IMV2_MessageInfo> r = new ArrayList<>();
            if (s != null) {
                for (int i = 0; i < s.length; i++) {
                    IMV2_MessageInfo u = new IMV2_MessageInfo(Long.parseLong(s[i][9]));
                    u.owner = s[i][0];
                    u.udata.user_no = u.friend_id = s[i][1];
                    u.sender = s[i][2];
                    u.msg_id = s[i][3];
                    u.temp_key = s[i][4];
                    u.msg = s[i][5];
                    if(u.msg==null) u.msg = "";
                    RareFunction.debug(u.sender, 4);
                    RareFunction.debug(u.msg_id + "=" + u.msg, 4);
                    u.msg_type = Integer.parseInt(s[i][6]);
                    u.msg_extradata = s[i][7];
                    if(u.msg_extradata==null) u.msg_extradata = "";
                    u.msg_state = Integer.parseInt(s[i][8]);
                    u.ts = Long.parseLong(s[i][9]);
                    u.second = Integer.valueOf(s[i][10]);

                    Profile p= new Profile(Integer.parseInt(u.friend_id));
                    if(p.Load(iPartdb)){
                        u.udata.user_sex= p.gender;
                        u.udata.user_nickname= p.nickname;
                        u.udata.vip_level= p.vip;
                        u.udata.user_age= p.age;
                        u.udata.user_job= p.job;
                        u.udata.address= p.address;
                        u.udata.photo= p.img;

                        String open[][] = imdb.select("SELECT status FROM List WHERE owner=" + sqlLiteral(u.owner) + " AND friend_id=" + sqlLiteral(u.friend_id) + ";");
                        if(open!= null){
                            u.udata.isOpen= Integer.parseInt(open[0][0])&1;
                        }else{
                            RareFunction.debug(u.friend_id+"=?", 4);
                        }
                        u.friendProfile = p;
                        r.add(u);
                    }else{
                        RareFunction.debug("u.friend_id2:"+u.friend_id, 4);
                    }
                }
            }
            imdb.close();
            iPartdb.close();
            return r;

        }catch(Exception e){e.printStackTrace();}
        imdb.close();
        iPartdb.close();
        return new ArrayList<>();
    }

    /**
     * 刪除按照自定義ID刪除這個聊天內容
     * @param temp_mid 自定義ID
     */
    public void deleteMsgFromDB(IMV2_MessageInfo temp_mid) {
        // Deletes by the message's temp_key, so it reaches rows stored with that temporary id, for
        // any owner.
        imdb.delete("Message","temp_mid",new String[]{temp_mid.temp_key});
    }

    /**
     * 清空所有資料
     */
    public void clearDB() {imdb.clearAllData();}

    /**
     * 刪除聊天列表
     */
    public void deleteChannel() {
        // The List table is cleared through IMDB; Message rows are left to clearDB.
        imdb.deleteList();
    }

}
