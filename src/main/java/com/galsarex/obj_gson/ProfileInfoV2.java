/*
 * Carries a user's profile as public fields and caches it on the device with Java serialization.
 * Save writes the whole object, including its nested pureLove and Album objects, to a file named
 * Profile_ plus the user number in the app's cache directory, and Load reads that file back by
 * number. Both methods report failure by doing nothing or returning null rather than throwing, so
 * callers must handle a missing cached profile.
 */
package com.galsarex.obj_gson;

import android.content.Context;
import android.os.Build;

import com.galsarex.function.RareFunction;
import com.galsarex.record.Error_log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ProfileInfoV2 implements Serializable {

    public int is_marriage;
    public String goldchat_day;
    public String goldeyes_day;

    public int vip;
    public String vip_day;
    public String nxtUri;
    public String preUri;
    public String want_to_date;

    public int is_black;
    public String user_last_login_date;

    public String relationshipdetail;

    public String marriage_c;
    public String job_c;
    public String figure_c;
    public String race_c;
    public String city_c;
    public String zone_c;
    public String astro_c;
    public String[] relationship_c;
    public String[] wish;
    public String[] wish_c;

    public String from;

    public int is_friend = 0;

    public int s = 1;
    public String no = "";
    public String spACT = null;
    public String nickname = "";
    public String gender;
    public int age;
    public String astro;
    public String height;

    public String blood;

    public String weight;
    public String country;
    public String city;
    public String signature;
    public String brief;
    public String interested;

    public String murmur_id = "";
    public String moodpost_msg = "";
    public String moodpost_photo = "";
    public String want_to_date_msg = "";
    public String want_to_date_id = "";
    public String want_to_date_type = "0";
    public String want_to_date_time = "0";
    public String want_to_date_pay = "0";

    public int moodpost = 0;
    public int crystal = 0;
    public int ipoint = 0;
    public int photo_auth = 1;
    public String[] photo_s;
    public String[] photo_i;
    public String[] photo;
    public int msg_stared;
    public int canModLoc = 0;
    public int is_online = 0;

    public int pursuitlove_status;
    /**
     * As a non-static inner class, each instance holds a hidden reference to its enclosing
     * profile, which is Serializable and so is written along with it.
     */
    public class pureLove implements Serializable {
        public String title;
        public String status;
        public String m1,m1_value;
        public String m2,m2_value;
        public String m3,m3_value;
        public String m4,m4_value;
        public String m5,m5_value;
    }
    public pureLove pursuitlove = null;

    public int chat_status = 0;
    public int bidding_likes = 1;

    /**
     * Also a non-static inner class, so it is serialized together with its enclosing profile.
     */
    public class Album implements Serializable {
        public String cover;
        public String photos;
    }

    public Album album;
    public String[] photo_open_i;
    public int[] photo_open;

    public int likes = 0;

    public String birth;
    public String sysType;
    public String sysDesc;
    public String iheight;
    public String iweight;

    public String searchTitle;
    public String distance;
    public void Save(Context ctx)
    {
        // An empty user number gives no file name to save under, so nothing is written; no
        // defaults to an empty string, but a null value would throw here, outside the try.
        if(no.length()<=0) return;
        FileOutputStream fo = null;
        try{
            // The name matches the one Load builds, so Load(ctx, no) returns this copy; an
            // existing file is overwritten.
            File f = new File(ctx.getCacheDir(),"Profile_"+no);
            fo = new FileOutputStream(f);
            ObjectOutputStream os = new ObjectOutputStream(fo);
            os.writeObject(this);
            // Closing the object stream flushes its buffer into the file before fo is closed; the
            // second close of fo in finally has no further effect.
            os.close();
            fo.close();
        }catch (Exception e){
            e.printStackTrace();
            // Errors reach Error_log only on API levels above 10; older ones get just the printed
            // stack trace.
            if(Build.VERSION.SDK_INT>10){
                Error_log.ipart_ErrProcess(e);
            }
        }finally{
            if(fo!=null) try{ fo.close(); }catch (Exception ignored){}
        }
    }
    public static ProfileInfoV2 Load(Context ctx,String toNo){
        File f;
        try{
            f = new File(ctx.getCacheDir(),"Profile_"+toNo);
            // A missing file means no cached profile, and null is returned.
            if(f.exists()==false)
            {
                RareFunction.debug("No Userinfo",4);
                return null;
            }
        }catch (Exception e){
            e.printStackTrace();
            Error_log.ipart_ErrProcess(e);
            return null;
        }
        FileInputStream fi = null;
        try{
            fi = new FileInputStream(f.getAbsolutePath());
            ObjectInputStream oi = new ObjectInputStream(fi);
            RareFunction.debug("Load Userinfo",4);
            return (ProfileInfoV2) oi.readObject();

        }catch (Exception e){
            return null;
        }finally{
            if(fi!=null) try{ fi.close(); }catch (Exception ignored){}
        }
    }
}
