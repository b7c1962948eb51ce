/*
 * Holds one member's profile and moves it to and from the userInfo table of an iPartDB. Load picks
 * the row by uno when uno is positive, otherwise by flno. ParseProfile reads the columns listed in
 * load_Filed by position, moving the shared count cursor, and ChekcNullAndEmpty skips null or
 * empty columns and clears isDataPerfect when a required one is missing. Save goes the other way:
 * it gathers every field that holds no skip marker into ContentValues, tries an insert, and falls
 * back to an SQL UPDATE built in the shared field buffer.
 */
package com.galsarex.obj_class;

import android.content.ContentValues;

import com.galsarex.config.UserConfig;
import com.galsarex.db.iPartDB;
import com.galsarex.function.RareFunction;
import com.galsarex.record.Error_log;

import java.io.Serializable;

//不會使用到的欄位請用 -9 或 "" 這樣Save時會跳過這些欄位
public class Profile implements Serializable {

    /**
     * This is the row key for Save and dumpBy_uno. Save does nothing unless uno is above 0, and
     * ParseProfile replaces it with the stored value.
     */
    public int uno = -9;
    public String nickname = "";
    /**
     * Load uses this key when uno is not positive. Save writes it even when it is empty, but only
     * on the insert path, because the UPDATE never sets flno.
     */
    public String flno = "";


    public int age = -9;
    public int vip = -9;
    public String sign = "";
    public String job;
    public String gender = "";

    public String address = "";            //從userInfo取回
    public int date_type = -9;
    public int date_time = -9;
    public int date_pay = -9;
    public String dateText = ""; //有update
    public String mutterIds = ""; // Mutter 編號
    public String mutterMsg = "";
    public String mutterPhoto = "";
    public String img = ""; //from userInfo
    public String dateid = "";


    /**
     * ParseProfile reads this back and falls back to 1 if the stored value does not parse. Save
     * never writes it.
     */
    public int show = -9;
    public String distance = "";
    public int is_friend = -9; //有update
    public String brief = "";
    public String relationshipdetail = "";
    public String find = "";
    public String marriage;

    public String birth = "";
    public int country = -9;

    public String height = "";
    public String weight = "";
    public String iheight = ""; //有update, 其中的"'"變"[8.8]"
    public String iweight = "";
    public String blood = "";
    public String astro = "";
    public String race ="";
    public String zodiac = "";
    public String interest = "";
    public String wish = "";

    public String data_id = "";
    public String user_last_login_date = "";

    public String albumCover = ""; //from userInfo
    public String albumPhotos = ""; //from userInfo
    /**
     * This defaults to "0", which is not a skip marker, so Save writes it unless it is set to ""
     * or null.
     */
    public String interested = "0"; //有update
    public int is_black;

    public String figure;
    public WantToDate wantToDate;
    public String[] wish_c;
    public int is_marriage;

    /**
     * It is set when the object is built and replaced by the stored value in ParseProfile. Save
     * ignores this field and writes the current time instead.
     */
    public long local_update_ts = System.currentTimeMillis(); //用來記錄這筆資料的最近更新時間

    /**
     * Column cursor shared by ParseProfile and ChekcNullAndEmpty. It is reset to 0 at the start of
     * each parse, and a byte is enough for the 44 columns read.
     */
    private byte count = 0;

    /**
     * stared and MsgOpenState below default to 0, not -9, so Save writes them for every profile.
     */
    public int stared = 0;
    public boolean isOnline = false; //是否出現"在線"標誌
    public int MsgOpenState = 0;
    public int panel_card=0;
    public int bidding_likes = 1;
    public String[] photos;

    //判斷資料是否完整取得
    private boolean isDataPerfect = false;

    public Profile(int uno) {
        this.uno = uno;
    }

    public Profile(String flno) {
        this.flno = flno;
    }



    /**
     * True only for an exact, case-sensitive "F". A null gender gives false.
     */
    public boolean isFemale() {
        UserConfig.getInstance();
        return "F".equals(gender);
    }

    /**
     * The column order here must match the order of the positional reads in ParseProfile. A new
     * column needs its read inserted at the same index there.
     */
    private String load_Filed = "`uno`" +
            ",`flno`" +
            ",`nickname`" +
            ",`age`" +
            ",`vip`" +
            ",`job`" +
            ",`address`" +
            ",`gender`" +
            ",`date_type`" +
            ",`date_time`" +
            ",`date_pay`" +
            ",`dateText`" +
            ",`mutterIds`" +
            ",`mutterMsg`" +
            ",`mutterPhoto`" +
            ",`distance`" +
            ",`brief`" +
            ",`relationshipdetail`" +
            ",`birth`" +
            ",`country`" +
            ",`height`" +
            ",`weight`" +
            ",`iheight`" +
            ",`iweight`" +
            ",`blood`" +
            ",`race`" +
            ",`astro`" +
            ",`img`" +
            ",`is_friend`" +
            ",`zodiac`" +
            ",`interest`" +
            ",`wish`" +
            ",`data_id`" +
            ",`user_last_login_date`" +
            ",`stared`" +
            ",`albumCover`" +
            ",`albumPhotos`" +
            ",`interested`" +
            ",`find`" +
            ",`dateid`" +
            ",`MsgOpenState`" +
            ",`local_update_ts`" +
            ",`show`" +
            ",`sign`";

    /**
     * Returns whether ParseProfile succeeded. In the flno branch, photos are fetched after parsing
     * using this.uno, so they are keyed by the uno just read from the row. The uno branch loads no
     * photos; call LoadPhoto for those.
     */
    public boolean Load(iPartDB db) {
        boolean bFlag = false;
        if (uno > 0) {
            bFlag = ParseProfile(db.getProfile(uno, load_Filed));
        } else {
            if (!"".equals(flno)) {
                bFlag = ParseProfile(db.getProfileFromFlno(flno, load_Filed));
                ParseProfilePhoto(db.getPhoto(this.uno));
            }
        }
        return bFlag;
    }

    /**
     * Does nothing when db is null. photos is replaced only if getPhoto returns data that is not
     * null.
     */
    public void LoadPhoto(iPartDB db) {
        if (db != null)
            ParseProfilePhoto(db.getPhoto(uno));
    }


    /**
     * Reads only row 0. Every column must move count by exactly one so that later columns stay
     * aligned: ChekcNullAndEmpty moves it for a null or empty value, otherwise data[0][count++]
     * does. For example, with an empty age column count goes from 3 to 4, age keeps its old value,
     * isDataPerfect becomes false and vip is read from index 4.
     */
    private boolean ParseProfile(String[][] data) {
        count = 0;
        if (data != null) {
            try {
                isDataPerfect = true;
                uno = Integer.parseInt(data[0][count++]);
                flno = data[0][count++];
                nickname = data[0][count++];
                if (ChekcNullAndEmpty(data[0][count], true)) {
                    age = Integer.parseInt(data[0][count++]);
                }
                if (ChekcNullAndEmpty(data[0][count], true))
                    vip = Integer.parseInt(data[0][count++]);
                job = data[0][count++];
                address = data[0][count++];
                gender = data[0][count++];
                if (ChekcNullAndEmpty(data[0][count], false))
                    date_type = Integer.parseInt(data[0][count++]);

                if (ChekcNullAndEmpty(data[0][count], false))
                    date_time = Integer.parseInt(data[0][count++]);

                if (ChekcNullAndEmpty(data[0][count], false))
                    date_pay = Integer.parseInt(data[0][count++]);

                dateText = data[0][count++];
                mutterIds = data[0][count++];
                mutterMsg = data[0][count++];
                mutterPhoto = data[0][count++];
                distance = data[0][count++];
                brief = data[0][count++];
                relationshipdetail = data[0][count++];
                birth = data[0][count++];
                if (ChekcNullAndEmpty(data[0][count], true))
                    country = Integer.parseInt(data[0][count++]);
                height = data[0][count++];
                weight = data[0][count++];
                // Turns the "[8.8]" form that Save stores back into an apostrophe. A null value
                // must move the cursor by hand here, because no ChekcNullAndEmpty call does it.
                if (data[0][count] != null)
                    iheight = data[0][count++].replace("[8.8]", "'");
                else
                    count++;
                iweight = data[0][count++];
                blood = data[0][count++];
                race = data[0][count++];
                astro = data[0][count++];
                img = data[0][count++];
                if (ChekcNullAndEmpty(data[0][count], true))
                    is_friend = Integer.parseInt(data[0][count++]);
                if (ChekcNullAndEmpty(data[0][count], false))
                    zodiac = data[0][count++];
                if (ChekcNullAndEmpty(data[0][count], false))
                    interest = data[0][count++];
                if (ChekcNullAndEmpty(data[0][count], false))
                    wish = data[0][count++];
                if (ChekcNullAndEmpty(data[0][count], false))
                    data_id = data[0][count++];
                if (ChekcNullAndEmpty(data[0][count], false))
                    user_last_login_date = data[0][count++];
                if (ChekcNullAndEmpty(data[0][count], false))
                    stared = Integer.parseInt(data[0][count++]);
                if (ChekcNullAndEmpty(data[0][count], false))
                    albumCover = data[0][count++];
                if (ChekcNullAndEmpty(data[0][count], false))
                    albumPhotos = data[0][count++];
                if (ChekcNullAndEmpty(data[0][count], false))
                    interested = data[0][count++];
                if (ChekcNullAndEmpty(data[0][count], false))
                    find = data[0][count++];
                if (ChekcNullAndEmpty(data[0][count], false))
                    dateid = data[0][count++];
                if (ChekcNullAndEmpty(data[0][count], true))
                    MsgOpenState = Integer.parseInt(data[0][count++]);

                // This read has no guard: a null or non-numeric timestamp throws and the parse
                // returns false, but fields already assigned keep their new values.
                local_update_ts = Long.parseLong(data[0][count++]);
                try {
                    // count++ runs before parseInt can throw, so a bad show value falls back to 1
                    // without shifting the column used for sign.
                    show = Integer.parseInt(data[0][count++]);
                } catch (Exception e) {
                    show = 1;
                }

                if (ChekcNullAndEmpty(data[0][count], false))
                    sign = data[0][count++];


                return true;
            } catch (Exception e) {
                // Reached on any parse or index failure, including a data array with no rows. The
                // error goes to Error_log and the method returns false.
                Error_log.ipart_ErrProcess(e);
            }

        }
        return false;
    }

    /**
     * Keeps only the first column of each row. Null data leaves photos unchanged and returns
     * false. An empty array gives an empty photos array and returns true.
     */
    private boolean ParseProfilePhoto(String[][] data) {
        if (data != null) {
            photos = new String[data.length];
            for (int i = 0; i < data.length; i++) {
                photos[i] = data[i][0];
            }
            return true;
        }
        return false;
    }

    /**
     * Skip rule for text: null and "" are never saved. Anything else is saved, whitespace
     * included.
     */
    private boolean CheckNeedSave(String data) {
        if (data == null)
            return false;

        return !data.equals("");
    }

    /**
     * Holds the SET list for the UPDATE. Save swaps in a new buffer before each build, and because
     * Save is synchronized two saves never share one buffer.
     */
    StringBuffer field = new StringBuffer();

    /**
     * Appends `name`='value' with each apostrophe doubled so it stays inside the SQL string
     * literal. For example, O'Neil becomes 'O''Neil'.
     */
    private void MakeSql(String fieldName, String data) {
        if (CheckNeedSave(data)) {
            // 跳脫單引號，避免破壞SQL字串
            field.append("`" + fieldName + "`" + "=" + "'" + data.replace("'", "''") + "',");
        }
    }

    /**
     * Numbers go in unquoted, and -9 is skipped.
     */
    private void MakeSql(String fieldName, int data) {
        if (CheckNeedSave(data)) {
            field.append("`" + fieldName + "`" + "=" + data + ",");
        }
    }

    private void MakeSql(String fieldName, long data) {
        if (CheckNeedSave(data)) {
            field.append("`" + fieldName + "`" + "=" + data + ",");
        }
    }

    /**
     * Returns true when the insert adds a row or the fallback UPDATE runs without throwing.
     * Returns false when uno is not positive, when there is nothing beyond the fixed entries, or
     * when the UPDATE throws.
     */
    public synchronized boolean Save(iPartDB db) {
        if (uno > 0) {
            ContentValues newValues = new ContentValues();
            newValues.put("uno", uno);
            newValues.put("flno", flno);

            if (CheckNeedSave(nickname))
                newValues.put("nickname", nickname);
            if (CheckNeedSave(age))
                newValues.put("age", age);
            if (CheckNeedSave(vip))
                newValues.put("vip", vip);
            if (CheckNeedSave(job))
                newValues.put("job", job);
            if (CheckNeedSave(address))
                newValues.put("address", address);
            if (CheckNeedSave(gender))
                newValues.put("gender", gender);
            if (CheckNeedSave(date_type))
                newValues.put("date_type", date_type);
            if (CheckNeedSave(date_time))
                newValues.put("date_time", date_time);
            if (CheckNeedSave(date_pay))
                newValues.put("date_pay", date_pay);

            // dateText, mutterMsg and brief lose every apostrophe before storage. In iheight,
            // apostrophes are instead encoded as "[8.8]", which ParseProfile decodes.
            if (CheckNeedSave(dateText))
                newValues.put("dateText", dateText.replaceAll("'", ""));
            if (CheckNeedSave(mutterIds))
                newValues.put("mutterIds", mutterIds);
            if (CheckNeedSave(mutterMsg))
                newValues.put("mutterMsg", mutterMsg.replaceAll("'", ""));
            if (CheckNeedSave(mutterPhoto))
                newValues.put("mutterPhoto", mutterPhoto);
            if (CheckNeedSave(distance))
                newValues.put("distance", distance);
            if (CheckNeedSave(is_friend))
                newValues.put("is_friend", is_friend);
            if (CheckNeedSave(brief))
                newValues.put("brief", brief.replaceAll("'", ""));
            if (CheckNeedSave(relationshipdetail))
                newValues.put("relationshipdetail", relationshipdetail);
            if (CheckNeedSave(birth))
                newValues.put("birth", birth);
            if (CheckNeedSave(country))
                newValues.put("country", country);
            if (CheckNeedSave(height))
                newValues.put("height", height);
            if (CheckNeedSave(weight))
                newValues.put("weight", weight);
            if (CheckNeedSave(iheight))
                newValues.put("iheight", iheight.replace("'", "[8.8]"));
            if (CheckNeedSave(iweight))
                newValues.put("iweight", iweight);
            if (CheckNeedSave(blood))
                newValues.put("blood", blood);
            if (CheckNeedSave(race))
                newValues.put("race", race);
            if (CheckNeedSave(astro))
                newValues.put("astro", astro);
            if (CheckNeedSave(img))
                newValues.put("img", img);
            if (CheckNeedSave(zodiac))
                newValues.put("zodiac", zodiac);
            if (CheckNeedSave(interest))
                newValues.put("interest", interest);
            if (CheckNeedSave(wish))
                newValues.put("wish", wish);
            if (CheckNeedSave(data_id))
                newValues.put("data_id", data_id);
            if (CheckNeedSave(albumCover))
                newValues.put("albumCover", albumCover);
            if (CheckNeedSave(albumPhotos))
                newValues.put("albumPhotos", albumPhotos);
            if (CheckNeedSave(interested))
                newValues.put("interested", interested);
            if (CheckNeedSave(user_last_login_date))
                newValues.put("user_last_login_date", user_last_login_date);
            if (CheckNeedSave(stared))
                newValues.put("stared", stared);
            if (CheckNeedSave(find))
                newValues.put("find", find);
            if (CheckNeedSave(dateid))
                newValues.put("dateid", dateid);
            if (CheckNeedSave(MsgOpenState))
                newValues.put("MsgOpenState", MsgOpenState);



            if (CheckNeedSave(sign))
                newValues.put("sign", sign);

            newValues.put("local_update_ts",
                    System.currentTimeMillis());

            // uno, flno and local_update_ts are always present, so more than three entries means
            // at least one other field. An untouched new Profile(5) still passes: interested "0",
            // stared 0 and MsgOpenState 0 are not skip markers, which gives six entries.
            if (newValues.size() > 3) {
                long index = db.insert("userInfo", newValues);
                RareFunction.debug("Uno:" + uno + " insertCode:" + index + "  INSERT", 2);
                // A result of 0 or -1 is taken to mean no row was added, so the same fields are
                // written with an UPDATE on the row whose uno matches.
                if (index == 0 || index == -1) {
                    field = new StringBuffer();


                    MakeSql("nickname", nickname);
                    MakeSql("age", age);
                    MakeSql("vip", vip);

                    MakeSql("job", job);


                    MakeSql("address", address);
                    MakeSql("gender", gender);
                    MakeSql("date_type", date_type);
                    MakeSql("date_time", date_time);
                    MakeSql("date_pay", date_pay);

                    // These four fields are null-checked here because they are transformed before
                    // MakeSql's own null check runs. The other calls rely on that check.
                    if (dateText != null)
                        MakeSql("dateText", dateText.replaceAll("'", ""));
                    MakeSql("mutterIds", mutterIds);
                    if (mutterMsg != null)
                        MakeSql("mutterMsg", mutterMsg.replaceAll("'", ""));
                    MakeSql("mutterPhoto", mutterPhoto);
                    MakeSql("distance", distance);
                    MakeSql("is_friend", is_friend);
                    if (brief != null)
                        MakeSql("brief", brief.replaceAll("'", ""));
                    MakeSql("relationshipdetail", relationshipdetail);
                    MakeSql("birth", birth);
                    MakeSql("country", country);
                    MakeSql("height", height);
                    MakeSql("weight", weight);
                    if (iheight != null)
                        MakeSql("iheight", iheight.replace("'", "[8.8]"));
                    MakeSql("iweight", iweight);

                    MakeSql("sign", sign);

                    MakeSql("blood", blood);
                    MakeSql("race", race);
                    MakeSql("astro", astro);
                    MakeSql("img", img);
                    MakeSql("zodiac", zodiac);
                    MakeSql("interest", interest);
                    MakeSql("wish", wish);
                    MakeSql("data_id", data_id);
                    MakeSql("user_last_login_date", user_last_login_date);
                    MakeSql("stared", stared);
                    MakeSql("find", find);
                    MakeSql("dateid", dateid);

                    MakeSql("albumCover", albumCover);
                    MakeSql("albumPhotos", albumPhotos);
                    MakeSql("interested", interested);

                    MakeSql("MsgOpenState", MsgOpenState);



                    // This entry is never skipped, so the buffer always ends with a comma, which
                    // the next step removes.
                    MakeSql("local_update_ts", System.currentTimeMillis());

                    if (field.toString().endsWith(",")) {
                        field.delete(field.length() - 1, field.length());
                    }
                    try {
                        db.execSQL("UPDATE userInfo SET " + field.toString()
                                + " WHERE `uno`=" + uno + ";");
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }

                } else {
                    return true;
                }
            }
        }
        return false;
    }




    /**
     * Returns true only for a value that is neither null nor empty, and leaves count for the
     * caller to move. Otherwise it moves count itself so the column is skipped, and with Force set
     * it clears isDataPerfect; the empty case also logs the position. It is public, but it is
     * meaningful only during ParseProfile because of the shared cursor.
     */
    public boolean ChekcNullAndEmpty(String chekcData, boolean Force) {
        if (chekcData == null) {
            count++;
            if (Force)
                isDataPerfect = false;
            return false;
        } else if ("".equals(chekcData)) {
            count++;
            if (Force) {
                RareFunction.debug("Num: " + count + " Fail", 3);
                isDataPerfect = false;
            }
            return false;
        }

        return true;


}

    /**
     * Starts false. ParseProfile sets it to true, and ChekcNullAndEmpty clears it when age, vip,
     * country, is_friend or MsgOpenState is null or empty.
     */
    public boolean isDataPerfect() {
        return isDataPerfect;
    }


    /**
     * Deletes by uno with raw SQL and returns 1 however many rows were removed.
     */
    public int dumpBy_uno(iPartDB db) {
        RareFunction.debug("Uno:" + uno + " flno:" + flno + "  DUMP", 2);
        db.execSQL("DELETE FROM userInfo WHERE `uno`=" + uno + ";");
        return 1;
    }

    public int dumpBy_flno(iPartDB db) {
        RareFunction.debug("Uno:" + uno + " flno:" + flno + "  DUMP", 2);
        return db.delete("userInfo", "flno", new String[]{String.valueOf(flno)});
    }

    /**
     * -9 is the skip marker for numbers. Every other value, including 0 and -1, is saved.
     */
    private boolean CheckNeedSave(int data) {
        if (data == -9)
            return false;
        return true;
    }

    private boolean CheckNeedSave(long data) {
        if (data == -9)
            return false;
        return true;
    }

    /**
     * Plain holder that neither Load nor Save reads or writes.
     */
    public static class WantToDate {
        public String msg_id = "";
        public String type_str = "";
        public String time = "";
        public String ori_content = "";
        public String city = "";
        public int apply_cost;
    }
}
