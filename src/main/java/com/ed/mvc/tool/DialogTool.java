/*
 * Decides when to ask the user for a store rating, and records in shared preferences the
 * first-launch time that this decision depends on. setGoogleScoreTs must have stamped that time
 * before showGoogleScore can ever pass its check. showGoogleScore shows a dialog that cannot be
 * cancelled, and only once a day has passed since the stamp and the tab-change count has reached
 * 3. Either button overwrites the stamp with Long.MAX_VALUE, so the prompt never appears again.
 * Also wraps package lookups, returning null for packages that are not found.
 */
package com.ed.mvc.tool;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.galsarex.function.RareFunction;
import com.galsarex.part.MainActivity;
import com.ed.mvc.activity.ServiceCenterTabActivity;

import galsarex.com.eddate.R;

public class DialogTool {

    /*
        首次打開App的時間
    */
    public static void setGoogleScoreTs(Context c){
        SharedPreferences s = c.getSharedPreferences("GoogleScoreTs", 0);

        // Only the first call stores a time; later calls keep the original first-launch stamp.
        if(s.contains("GoogleScoreTs")){
            return;
        }

        RareFunction.debug("score setGoogleScoreTs");
        s.edit().putLong("GoogleScoreTs", System.currentTimeMillis()).commit();
    }

    /*
        Google Score彈框顯示，在距離首次打開App超過24小時且切換Tab次數在3次以上
    */
    public static void showGoogleScore(final Context context){
        RareFunction.debug("score showGoogleScore");
        final SharedPreferences s = context.getSharedPreferences("GoogleScoreTs", 0);

        // Store value is Long.MAX_VALUE will main show only one
        long interval = System.currentTimeMillis() - s.getLong("GoogleScoreTs", Long.MAX_VALUE);
        // A missing key defaults to Long.MAX_VALUE, and so does the value written after a button
        // press; both make interval hugely negative, so the dialog stays hidden. For example, a
        // stamp 25 hours old gives 90,000,000 ms, which is past the 86,400,000 ms threshold.
        if(interval < 1000 * 60 * 60 * 24 || MainActivity.tabChangCount < 3){
            return;
        }

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context, R.style.AlertDialog);
        builder.setCancelable(false);

        //设置对话框标题
        builder.setTitle(R.string.ezdating_string00000437);
        //设置对话框显示的内容
        builder.setMessage(R.string.ezdating_string00000433);

        //设置取消按钮和处理取消按钮的监听
        builder.setNegativeButton(R.string.ezdating_string00000435, new DialogInterface.OnClickListener() {
            //处理取消按钮事件
            public void onClick(DialogInterface dialog, int which) {
                // Both buttons disable future prompts before leaving; this one opens the service
                // center instead of the store listing.
                s.edit().putLong("GoogleScoreTs", Long.MAX_VALUE).commit();
                context.startActivity(new Intent(context, ServiceCenterTabActivity.class));
            }
        });
        //设置确定按钮和处理其按钮事件的监听
        builder.setPositiveButton(R.string.ezdating_string00000434, new DialogInterface.OnClickListener() {
            //处理确定按钮事件
            public void onClick(DialogInterface dialog, int which) {
                s.edit().putLong("GoogleScoreTs", Long.MAX_VALUE).commit();
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
            }
        });
        builder.show();




    }

    /*
        獲取包的信息
    */
    public static PackageInfo getPackageInfo(Context context,String packageName){
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // A package that is not found yields null instead of an exception, and
            // isPackageInstall relies on that null.
            packageInfo = null;
        }
        return packageInfo;
    }

    private static boolean isPackageInstall(Context context,String packageName) {
        return getPackageInfo(context,packageName) != null;
    }

}
