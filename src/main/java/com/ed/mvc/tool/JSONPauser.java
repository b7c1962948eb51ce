/*
 * Converts JSON from the server and the billing service into app models: users, in-app products,
 * service replies, profiles, chat messages and chat list entries. Failures are absorbed
 * differently per method. Some return null, some return an empty list, some skip only the bad
 * element, and BaseUsersPauser and ServiceResponsePauser throw JSONException to the caller. The
 * list parsers for users and products turn each element back into text and hand it to a
 * single-object parser. Both message parsers and the chat list map the server's numeric message
 * type through AndyTypeToOld, and fill profiles from a lookup object keyed by user number, using
 * UserConfig's UNO to find the current user's own entry.
 */
package com.ed.mvc.tool;

import com.galsarex.config.UserConfig;
import com.galsarex.function.RareFunction;
import com.galsarex.imv2.IMV2_MessageInfo;
import com.galsarex.obj_class.IMV2_UserList;
import com.galsarex.obj_class.Profile;
import com.ed.mvc.model.BaseUser;
import com.ed.mvc.model.IABModel;
import com.ed.mvc.model.ServiceResponseModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONPauser {

    // 抽象解析 BaseUser
    public static BaseUser BaseUserPauser(String jsonStr){
        // Every field is read with a strict getter, so a single missing or wrongly typed key
        // aborts the whole user and returns null.
        try{
            BaseUser user = new BaseUser();
            JSONObject object = new JSONObject(jsonStr);

            user.age      = object.getInt("age");
            user.vip      = object.getInt("vip");
            user.online   = object.getInt("online");
            user.no       = object.getString("no");
            user.nickname = object.getString("nickname");
            user.signature= object.getString("signature");
            user.img      = object.getString("img");
            user.gender   = object.getString("gender");
            user.from     = object.getString("from");
            user.distance = object.getString("distance");

            return user;
        }catch(JSONException e){
            e.printStackTrace();
            return null;
        }
    }

    // 抽象解析 BaseUser 列表
    public static ArrayList<BaseUser> BaseUsersPauser(String jsonStr) throws JSONException{
        // Throws if the text is not an array; elements that fail to parse are dropped, and the
        // list still succeeds.
        JSONArray usersJson = new JSONArray(jsonStr);
        ArrayList<BaseUser> users = new ArrayList<>();

        for(int i = 0; i < usersJson.length(); i++) {
            BaseUser user = JSONPauser.BaseUserPauser(usersJson.getJSONObject(i).toString());
            if(user != null){
                users.add(user);
            }
        }
        return users;
    }

    public static ArrayList<String> BillVipPauser(String json){
        try{

            ArrayList<String> ret = new ArrayList<>();
            // optJSONArray gives null when "vip" is absent, so length() throws and the catch
            // returns an empty list; an empty array also gives an empty list, unlike the two
            // methods below.
            JSONArray vipJAR = new JSONObject(json).optJSONArray("vip");
            for(int i=0;i<vipJAR.length();i++){
                ret.add(vipJAR.getString(i));
            }
            return ret;
        }catch(Exception e){
            return new ArrayList<>();
        }
    }
    public static ArrayList<String> BillLikesPauser(String json){
        try{

            ArrayList<String> ret = new ArrayList<>();
            // getJSONArray throws when "likes" is missing, and the catch returns null; callers
            // must therefore handle null as well as a filled list.
            JSONArray likesJAR = new JSONObject(json).getJSONArray("likes");
            for(int i=0;i<likesJAR.length();i++){
                ret.add(likesJAR.getString(i));
            }
            if(likesJAR.length() == 0){ // 空列表視為無資料
                return null;
            }
            return ret;
        }catch(Exception e){
            return null;
        }
    }

    public static ArrayList<String> BillLimitVipPauser(String json){
        try{

            ArrayList<String> ret = new ArrayList<>();
            // Follows the same rules as BillLikesPauser for the "limit_vip" key: null when the key
            // is missing, the JSON is malformed or the array is empty.
            JSONArray LimitVipJAR = new JSONObject(json).getJSONArray("limit_vip");
            for(int i=0;i<LimitVipJAR.length();i++){
                ret.add(LimitVipJAR.getString(i));
            }
            if(LimitVipJAR.length() == 0){ // 空列表視為無資料
                return null;
            }
            return ret;
        }catch(Exception e){
            return null;
        }
    }

    // 解析 IAB
    public static ArrayList<IABModel> IABsPauser(String jsonStr){
        try{

            // A malformed top-level array yields an empty list; bad entries are skipped because
            // IABPauser returns null for them.
            JSONArray jsonArray = new JSONArray(jsonStr);
            ArrayList<IABModel> ret = new ArrayList<>();
            for(int i = 0; i < jsonArray.length(); i++) {
                IABModel model = JSONPauser.IABPauser(jsonArray.getJSONObject(i).toString());
                if(model != null){
                    ret.add(model);
                }
            }
            return ret;
        }catch(JSONException e){
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    // 解析 IAB
    public static IABModel IABPauser(String jsonStr){
        try{
            // All seven keys are required; if any one is missing, the method returns null.
            JSONObject jsonObject = new JSONObject(jsonStr);
            IABModel model = new IABModel();
            // Removes every literal parenthesised tag of this form from the title; the parentheses
            // are escaped because replaceAll takes a regular expression.
            model.title = jsonObject.getString("title").replaceAll("\\(GalsaRex\\)", "");
            model.price = jsonObject.getString("price");
            model.description = jsonObject.getString("description");
            model.type = jsonObject.getString("type");
            model.price_currency_code = jsonObject.getString("price_currency_code");
            model.productId = jsonObject.getString("productId");
            // The price in millionths of the currency unit, e.g. 1990000 for a price of 1.99.
            model.price_amount_micros = jsonObject.getLong("price_amount_micros");


            return model;
        }catch(JSONException e){
            e.printStackTrace();
            return null;
        }
    }

    // 解析客服回信息
    public static ArrayList<ServiceResponseModel> ServiceResponsePauser(String jsonStr) throws JSONException{

        // Strict getters are used on every row, so one bad row throws JSONException and fails the
        // whole list.
        JSONArray jsonArray = new JSONObject(jsonStr).getJSONArray("d");
        ArrayList<ServiceResponseModel> ret = new ArrayList<>();

        for (int i=0; i<jsonArray.length(); i++) {

            JSONObject jsonObject = jsonArray.getJSONObject(i);
            ServiceResponseModel model = new ServiceResponseModel();
            model.no = jsonObject.getInt("no");
            model.sc_no = jsonObject.getInt("sc_no");
            model.sc_contents = jsonObject.getString("sc_contents");
            model.sc_dt = jsonObject.getString("sc_dt");
            // optString yields empty text for a ticket with no reply, while admin_dt is still
            // required.
            model.reply_contents = jsonObject.optString("reply_contents");// 要注意可能沒有
            model.admin_dt = jsonObject.getString("admin_dt");
            ret.add(model);
        }
        return ret;
    }

    /*
        解析對象資料列表
    */
    public static ArrayList<Profile> ProfilesPauser(String jsonStr){
        try{

            // Returns null only when the outer object or its "d" array cannot be read; a failing
            // row is logged and skipped.
            JSONObject profileAR = new JSONObject(jsonStr);
            ArrayList<Profile> lovePeopleArray = new ArrayList<>();
            JSONArray profileJA = profileAR.getJSONArray("d");
            for (int i = 0; i < profileJA.length(); i++) {
                try{
                    JSONObject profileJO = profileJA.getJSONObject(i);
                    // 解析对象资料
                    Profile profile = new Profile(Integer.parseInt(profileJO.getString("no")));
                    profile.nickname =      profileJO.optString("nickname");// 不一定有值
                    profile.gender =        profileJO.optString("gender");
                    profile.img =           profileJO.optString("img");
                    profile.job =           profileJO.optString("job");
                    // The server's "city" key fills the address field.
                    profile.address =       profileJO.optString("city");
                    profile.age =           profileJO.optInt("age");
                    profile.height =        profileJO.optString("height");
                    profile.weight =        profileJO.optString("weight");
                    profile.vip =           profileJO.optInt("vip");
                    profile.blood =         profileJO.optString("blood");
                    profile.zodiac =        profileJO.optString("zodiac");
                    // Only an is_online value of exactly 1 counts as online; an absent key or any
                    // other number means offline.
                    profile.isOnline =      profileJO.optInt("is_online") == 1;
                    // A missing signature becomes the marker text "-1", which keeps it distinct
                    // from an empty signature.
                    profile.sign =          profileJO.optString("signature", "-1");//有可能不帶值
                    // isNull is true both for an absent key and for a JSON null, so either case
                    // yields an empty distance.
                    if(profileJO.isNull("distance")){
                        profile.distance = "";
                    }else{
                        profile.distance = profileJO.optString("distance");
                    }
                    // 放入列表
                    lovePeopleArray.add(profile);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }

            return lovePeopleArray;
        }catch(JSONException e){
            e.printStackTrace();
            return null;
        }
    }


    // 解析 MessageInfo
    public static IMV2_MessageInfo MessagePauser(String jsonStr, JSONObject object){

        // Any failure, including a missing self or friend entry in object, returns null for the
        // whole message.
        try{
            JSONObject messageInfo_json = new JSONObject(jsonStr);

            // 詳細訊息參數
            String ts = messageInfo_json.optString("ts", "0");
            // Long.valueOf throws NumberFormatException on a non-numeric ts, and the outer catch
            // turns that into null.
            long timeStamp = Long.valueOf(ts);
            IMV2_MessageInfo messageInfo = new IMV2_MessageInfo(timeStamp);
            int self = messageInfo_json.optInt("self");
            messageInfo.ts = timeStamp;
            messageInfo.owner = "0";
            // friend_id is also used as the udata user number; it defaults to "0" when otherUId is
            // absent.
            messageInfo.udata.user_no = messageInfo.friend_id = messageInfo_json.optString("otherUId", "0");
            // self of 0 means the friend sent the message; any other value marks the current
            // user's UNO as the sender.
            messageInfo.sender = (self == 0) ? messageInfo.friend_id : UserConfig.getInstance().UNO + "";
            messageInfo.msg_id = messageInfo_json.getString("uId");
            int type = messageInfo_json.getInt("type");
            // msg_type stores the old numbering while the switch below still tests the new type;
            // for example, new type 4 is stored as 32 but is handled here as voice.
            messageInfo.msg_type = AndyTypeToOld(type);
            messageInfo.msg = messageInfo_json.getString("msg");
            // 下面是特殊快訊及訊號標識及語音資訊
            switch (type) {
                case 7:
                {
                    messageInfo.msg_state = 0;
                }
                break;
                case 4: // Voice 語音時長
                {
                    try {

                        // For voice, msg itself is a JSON string carrying "sec" and "url"; if
                        // parsing fails, the error is logged and second and msg_extradata are left
                        // unset by this block.
                        JSONObject _robj = new JSONObject(messageInfo.msg);
                        messageInfo.second = Integer.valueOf(_robj.optString("sec", "0"));
                        messageInfo.playingsecond = messageInfo.second; // 停止播放的秒數為最初秒數
                        RareFunction.debug("@@@@.000000 left.msg.msgid = " + messageInfo.second);
                        messageInfo.msg_extradata = _robj.getString("url");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
                case 3:
                {
                    try {
                        // Types 3 and 2 both take only the "url" from msg and store it as extra
                        // data.
                        JSONObject _robj = new JSONObject(messageInfo.msg);
                        // 取出網址
                        messageInfo.msg_extradata = _robj.getString("url");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
                case 2:
                {
                    try {
                        JSONObject _robj = new JSONObject(messageInfo.msg);
                        // 圖片的話也是網址
                        messageInfo.msg_extradata = _robj.getString("url");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            {
                // Self profile
                messageInfo.msg_state = 0;
                // optJSONObject returns null when the current user's entry is missing; the next
                // getString then throws, the outer catch handles it, and the message becomes null.
                JSONObject selfObj = object.optJSONObject(UserConfig.getInstance().UNO + "");

                messageInfo.udata.user_sex = selfObj.getString("user_sex");
                messageInfo.udata.user_nickname = selfObj.getString("user_nickname");
                messageInfo.udata.vip_level = selfObj.getInt("vip_level");
                messageInfo.udata.user_age = selfObj.getInt("user_age");
                messageInfo.udata.user_job = "";
                // isNull treats a missing or null city as empty text.
                messageInfo.udata.address = selfObj.isNull("user_city") ? "" : selfObj.getString("user_city");
                messageInfo.udata.photo = selfObj.getString("user_photo");
                messageInfo.udata.isOpen = 1;
                // block_data arrives as text and must parse as an integer, or the whole message is
                // lost.
                messageInfo.udata.block_data = Integer.valueOf(selfObj.getString("block_data"));


                JSONObject friendObj = object.optJSONObject(messageInfo.friend_id);
                // friend_id must be numeric; with the default "0", object also needs an entry
                // keyed "0" or the friend lookup fails.
                Profile profile = new Profile(Integer.parseInt(messageInfo.friend_id));
                profile.nickname = friendObj.getString("user_nickname");
                profile.gender = friendObj.getString("user_sex");
                profile.vip = friendObj.getInt("vip_level");
                profile.age = friendObj.getInt("user_age");
                profile.job = "";
                profile.address = friendObj.isNull("user_city") ? "" : friendObj.getString("user_city");
                profile.img = friendObj.getString("user_photo");
                messageInfo.friendProfile = profile;

            }

            return messageInfo;
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }


    // 解析 聊天列表
    public static ArrayList<IMV2_UserList> ChatListPauser(JSONObject object){

        // A missing "ppl" or "data" key returns an empty list; an entry that fails, for example
        // one with no ppl record for its otherUId, is skipped on its own.
        try{
            ArrayList<IMV2_UserList> ret = new ArrayList<>();

            // 詳細訊息參數
            JSONObject ppl = object.getJSONObject("ppl");
            JSONArray data = object.getJSONArray("data");

            for(int i=0;i<data.length();i++){
                try{
                    JSONObject userObj = data.getJSONObject(i);
                    IMV2_UserList tmp = new IMV2_UserList();
                    tmp.fid = userObj.getString("otherUId");
                    tmp.unread_count = userObj.optInt("unread", 0);
                    // A favorite value of 1 maps to status 16; anything else maps to 0.
                    tmp.status = (userObj.optInt("favorite", 0) == 1) ? 16 : 0;
                    // A missing type defaults to 1, which AndyTypeToOld keeps as 1.
                    tmp.msg_type = AndyTypeToOld(userObj.optInt("type", 1));
                    tmp.msg = userObj.optString("msg", "");
                    tmp.msg_state = userObj.optInt("msg_state", 0);
                    // ts arrives as text; a non-numeric value drops only this entry.
                    tmp.ts = Long.valueOf(userObj.optString("ts", "0"));
                    tmp.close_by_user = userObj.optInt("CloseByUser", 0);
                    tmp.isOpen = userObj.optInt("isOpen", 0);

                    // Each conversation's profile comes from the ppl map, keyed by the same
                    // otherUId text.
                    JSONObject pplObj = ppl.getJSONObject(tmp.fid);
                    // 解析 Profile
                    tmp.friendProfile = new Profile(tmp.fid);
                    // Integer.valueOf throws on a non-numeric fid, which skips the entry through
                    // the inner catch.
                    tmp.friendProfile.uno = Integer.valueOf(tmp.fid);
                    tmp.friendProfile.nickname=pplObj.optString("user_nickname"); // 暱稱
                    tmp.friendProfile.img=pplObj.optString("user_photo"); // 照片URL
                    tmp.friendProfile.address=pplObj.optString("user_city"); // 城市
                    // block_data is numeric text that defaults to "0"; a non-numeric value drops
                    // the entry.
                    tmp.friendProfile.is_black = Integer.valueOf(pplObj.optString("block_data", "0")); // 是否黑名單
                    tmp.friendProfile.age = pplObj.optInt("user_age", 0); // 年齡
                    tmp.friendProfile.gender = pplObj.optString("user_sex"); // 性別


                    tmp.friendProfile.vip = pplObj.optInt("vip_level", 0); // VIP

                    ret.add(tmp);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            return ret;
        }catch(Exception e){
            e.printStackTrace();
            return new ArrayList<>();
        }
    }


    // 解析 MessageInfo (訊息內容在 roomMsg / detailMsg)
    public static IMV2_MessageInfo MessagePauserFromHeart(String jsonStr, JSONObject object){

        // Performs the same mapping as MessagePauser, except that msg_id comes from detailUId, msg
        // comes from roomMsg, and the extra fields for types 4, 3 and 2 are read from the separate
        // detailMsg string instead of from msg.
        try{
            JSONObject messageInfo_json = new JSONObject(jsonStr);

            // 詳細訊息參數
            String ts = messageInfo_json.optString("ts", "0");
            long timeStamp = Long.valueOf(ts);
            IMV2_MessageInfo messageInfo = new IMV2_MessageInfo(timeStamp);
            int self = messageInfo_json.optInt("self");
            messageInfo.ts = timeStamp;
            messageInfo.owner = "0";
            messageInfo.udata.user_no = messageInfo.friend_id = messageInfo_json.optString("otherUId", "0");
            messageInfo.sender = (self == 0) ? messageInfo.friend_id : UserConfig.getInstance().UNO + "";
            messageInfo.msg_id = messageInfo_json.getString("detailUId");
            int type = messageInfo_json.getInt("type");
            messageInfo.msg_type = AndyTypeToOld(type);
            messageInfo.msg = messageInfo_json.getString("roomMsg");
            // 下面是特殊快訊及訊號標識及語音資訊
            switch (type) {
                case 7:
                {
                    messageInfo.msg_state = 0;
                }
                break;
                case 4: // Voice 語音時長
                {
                    try {

                        // detailMsg is read strictly; if it is missing, the exception is caught
                        // here and only the voice fields stay unset, while the message itself is
                        // still returned.
                        JSONObject _robj = new JSONObject(messageInfo_json.getString("detailMsg"));
                        messageInfo.second = Integer.valueOf(_robj.optString("sec", "0"));
                        messageInfo.playingsecond = messageInfo.second; // 停止播放的秒數為最初秒數
                        messageInfo.msg_extradata = _robj.getString("url");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
                case 3:
                {
                    try {
                        JSONObject _robj = new JSONObject(messageInfo_json.getString("detailMsg"));
                        // 取出網址
                        messageInfo.msg_extradata = _robj.getString("url");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
                case 2:
                {
                    try {
                        JSONObject _robj = new JSONObject(messageInfo_json.getString("detailMsg"));
                        // 圖片的話也是網址
                        messageInfo.msg_extradata = _robj.getString("url");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            {
                // Self profile
                messageInfo.msg_state = 0;
                // Uses the same self and friend lookup as MessagePauser; a missing entry makes the
                // whole result null.
                JSONObject selfObj = object.optJSONObject(UserConfig.getInstance().UNO + "");

                messageInfo.udata.user_sex = selfObj.getString("user_sex");
                messageInfo.udata.user_nickname = selfObj.getString("user_nickname");
                messageInfo.udata.vip_level = selfObj.getInt("vip_level");
                messageInfo.udata.user_age = selfObj.getInt("user_age");
                messageInfo.udata.user_job = "";
                messageInfo.udata.address = selfObj.isNull("user_city") ? "" : selfObj.getString("user_city");
                messageInfo.udata.photo = selfObj.getString("user_photo");
                messageInfo.udata.isOpen = 1;
                messageInfo.udata.block_data = Integer.valueOf(selfObj.getString("block_data"));


                JSONObject friendObj = object.optJSONObject(messageInfo.friend_id);
                Profile profile = new Profile(Integer.parseInt(messageInfo.friend_id));
                profile.nickname = friendObj.getString("user_nickname");
                profile.gender = friendObj.getString("user_sex");
                profile.vip = friendObj.getInt("vip_level");
                profile.age = friendObj.getInt("user_age");
                profile.job = "";
                profile.address = friendObj.isNull("user_city") ? "" : friendObj.getString("user_city");
                profile.img = friendObj.getString("user_photo");
                messageInfo.friendProfile = profile;

            }

            return messageInfo;
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }


    // 新版訊息類型轉為舊版 msg_type
    public static int AndyTypeToOld(int type) {
        // Maps the new numbering to the old codes: 1 and 2 stay the same, 3 becomes 4, 4 becomes
        // 32, 5 becomes 64, 6 becomes 16, 7 becomes 256 and 8 stays 8. Any other value, including
        // 0 or a negative number, falls back to 1.
        switch (type) {
            case 1: return 1;
            case 2: return 2;
            case 3: return 4;
            case 4: return 32;
            case 5: return 64;
            case 6: return 16;
            case 7: return 256;
            case 8: return 8;
            default: return 1;
        }
    }


}
