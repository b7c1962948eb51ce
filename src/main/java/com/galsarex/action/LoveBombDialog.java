/*
 * Runs a screen that sends one request to a chosen number of users in an age range, with a chosen
 * statement and target, paid with free uses, iPoint or crystal. onCreate reads the intent extras
 * "left", "num", "stmt" and "pay_item", sets default choices and wires pickers that update the
 * shared fields, and each picker calls cal_useNum to show the cost. For the two paid types the
 * send button first posts a payment check, whose reply goes to CommonFunction.OpenRelationCheck.
 * send runs directly for free uses, or from onActivityResult for request 117 with result 5550 or
 * 5551. The handler takes the send reply, shows its outcome and finishes on success.
 */
package com.galsarex.action;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ParseException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.galsarex.config.AppConfig;
import com.galsarex.config.SearchConfig;
import com.galsarex.config.UserConfig;
import com.galsarex.function.CommonFunction;
import com.galsarex.function.RareFunction;
import com.galsarex.function.StringParser;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.obj_class.Node;
import com.galsarex.obj_class.SeekBarChangeListener;
import com.galsarex.part.IpartActivity;
import com.galsarex.record.Error_log;
import com.galsarex.ui.SeekBarWithTwoThumb;

import galsarex.com.eddate.R;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the user's choices in fields that the picker listeners write and that cal_useNum, send and
 * the payment check read. The two-thumb age bar reports changes through SeekBarChangeListener.
 */
public class LoveBombDialog extends IpartActivity implements SeekBarChangeListener {
    /**
     * Values compared against pay_type. PAY_IPOINT and PAY_CRY also pick the check parameter and
     * the cost multiplier: 1 per person for iPoint and 300 per person for crystal.
     */
    final String PAY_IPOINT = "iPoint";
    final String PAY_CRY = "crystal";
    final String PAY_FREE = "free";

    /**
     * keys[i] is a statement id and values[i] is its text, both filled in the same order from the
     * "stmt" extra, so one picker index serves both arrays; nums holds the selectable counts from
     * "num" as text.
     */
    String[] keys;
    String[] values;
    String[] nums;

    /**
     * select_optionVal is sent as "statement". select_numsVal is sent as "number" and multiplied
     * for the cost; its default of 10 stays only if onCreate takes no entry from nums.
     */
    String select_optionVal = null;
    int select_numsVal = 10;

    /**
     * Set true by the first target choice and false by any other; send turns it into msgTarget "1"
     * or "0".
     */
    boolean isSendMessageBorad = true;
    /**
     * Compared with equals, which is case-sensitive, so only an exact PAY_IPOINT or PAY_CRY value
     * takes those branches in send, cal_useNum and the button; any other value takes the free
     * branch.
     */
    String pay_type = "ipoint";
    /**
     * Free uses left, read from the "left" extra; a positive value selects free pay and hides the
     * money row.
     */
    int freeCount = 0;
    /**
     * Ages sent as "from" and "to". onCreate sets them to the displayed range, and
     * SeekBarValueChanged changes them.
     */
    int age_s=18, age_e=99;

    /**
     * Pairs a statement id, stored in Node's ts field and read back as x.ts, with its text; used
     * only to stage parsed entries before they are copied into keys and values.
     */
    class Option extends Node {

        public Option(long ts, String value) {
            super(ts);
            this.value = value;
        }

        String value;

    }

    private ProgressDialog m_progress = null;

    /**
     * Builds the screen from the intent extras; any exception in here, such as malformed JSON in
     * "num" or "stmt", is printed and closes the activity.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.lovebomb_dialog);
        try {
            Error_log.SaveTrack("傳情彈");

            findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            //SeekBar初始化
            SeekBarWithTwoThumb myseekbar = (SeekBarWithTwoThumb) findViewById(R.id.view);
            // Thumb positions 0..81 map to ages 18..99, because SeekBarValueChanged adds 18; for
            // example, a thumb at 17 means age 35.
            myseekbar.setValueMax(81);
            myseekbar.setSeekBarChangeListener(this);
            TextView tv_age = (TextView) findViewById(R.id.tv_age_value);
            // AgeStart of 0 means no range was saved, so the bar starts at 18~35, which is thumb
            // positions 0 and 17.
            if (SearchConfig.AgeStart !=0) {
                // Subtracting 18 turns saved ages into thumb positions; a saved 25~40 puts the
                // thumbs at 7 and 22.
                myseekbar.setDefaultMin(SearchConfig.AgeStart - 18);
                myseekbar.setDefaultMax(SearchConfig.AgeEnd - 18);
                tv_age.setText(SearchConfig.AgeStart + "~" + SearchConfig.AgeEnd);
                age_s = SearchConfig.AgeStart;
                age_e = SearchConfig.AgeEnd;
            }
            else{
                myseekbar.setDefaultMin(0);
                myseekbar.setDefaultMax(17);
                tv_age.setText("18~35");
                age_s = 18;
                age_e = 35;
            }

            // Defaults to 0 when the extra is absent, which leads to the paid path.
            freeCount = getIntent().getIntExtra("left", 0);

            if (freeCount > 0) {
                pay_type = PAY_FREE;
            } else {
                pay_type = "iPoint";
            }

            //人數選擇初始化
            JSONArray arr = new JSONArray(getIntent().getStringExtra("num"));
            nums = new String[arr.length()];
            // Stores each integer as text so the same array can feed the picker and later be
            // parsed back into select_numsVal.
            for (byte i = 0; i < arr.length(); i++) {
                nums[i] = String.valueOf(arr.getInt(i));
            }
            final TextView tv_ppl_num = (TextView) findViewById(R.id.tv_pplnum);

            // Free uses start on the first count and paying non-female users on the second, so in
            // that case "num" needs at least two entries; otherwise the index read throws and the
            // screen closes.
            if (freeCount > 0) {
                tv_ppl_num.setText(nums[0]);
                select_numsVal = Integer.parseInt(nums[0]);
            } else if (!UserConfig.getInstance().isFemale()) {
                tv_ppl_num.setText(nums[1]);
                select_numsVal = Integer.parseInt(nums[1]);
            }

            findViewById(R.id.click_ppl).setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(self);
                    DialogInterface.OnClickListener listener = new AlertDialog.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The picker lists nums in order, so which indexes nums directly.
                            select_numsVal = Integer.parseInt(nums[which]);
                            if (tv_ppl_num == null) {
                                RareFunction.debug("null", Log.INFO);
                            } else {
                                tv_ppl_num.setText(nums[which]);
                            }
                            //設定數量後計算花費
                            cal_useNum();
                            dialog.dismiss();

                        }
                    };
                    builder.setItems(nums,listener);
                    builder.show();
                }

            });

            //選項初始化
            arr = new JSONArray(getIntent().getStringExtra("stmt"));
            LinkedList<Option> option = new LinkedList<Option>();
            for (short i = 0; i < arr.length(); i++) {
                option.add(new Option(arr.getJSONObject(i).getLong("id"), arr.getJSONObject(i).getString("txt")));
            }
            keys = new String[option.size()];
            values = new String[option.size()];
            short i = 0;
            for (Option x : option) {
                keys[i] = String.valueOf(x.ts);
                values[i] = x.value;
                i++;
            }

            final TextView tv_text = (TextView) findViewById(R.id.tv_lovebombtext);
            double ran = Math.random();
            // The cap keeps the random default among the first eleven statements; 20 statements
            // with ran 0.5 give pos 5. An empty list gives pos 0, and reading keys[0] then throws,
            // which closes the screen.
            int len = Math.min(values.length, 11);
            // 隨機選一個預設選項 (0 ~ len-1)
            int pos = (int) (len * ran);
            select_optionVal = keys[pos];
            tv_text.setText(values[pos]);

            findViewById(R.id.click_text).setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    if (values != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(self);
                        DialogInterface.OnClickListener listener = new AlertDialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // keys and values share indexes, so the chosen text and the id
                                // stay matched.
                                select_optionVal = keys[which];
                                if (select_optionVal == null) RareFunction.debug("null", Log.INFO);
                                else {
                                    tv_text.setText(values[which]);
                                }
                                dialog.dismiss();
                            }
                        };
                        builder.setItems(values,listener);
                        builder.show();
                    } else {
                        RareFunction.debug("values null", Log.INFO);
                    }

                }

            });

            // Only the index matters: choice 0 sets isSendMessageBorad true and any other choice
            // sets it false. The text is shown as it is.
            final String[] target_arr = new String[]{"galsarex_error00000098", "galsarex_error00001805"};
            findViewById(R.id.click_target).setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(self);
                    DialogInterface.OnClickListener listener = new AlertDialog.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            isSendMessageBorad = which == 0;
                            ((TextView) findViewById(R.id.tv_target)).setText(target_arr[which]);
                            dialog.dismiss();
                        }
                    };
                    builder.setItems(target_arr,listener);
                    builder.show();
                }

            });

            //自動計算傳情彈支付
            cal_useNum();

            // With no free uses, female users get a toast and the screen closes. Others see the
            // money row, whose options depend on "pay_item" (default 3): 1 offers iPoint only, 2
            // offers crystal only, and anything else offers both.
            if (freeCount == 0) {
                if (UserConfig.getInstance().isFemale()) {
                    RareFunction.ToastMsg(self, "galsarex_error00001810");
                    finish();
                } else {
                    findViewById(R.id.div_use_money).setVisibility(View.VISIBLE);

                    if (this.getIntent().getIntExtra("pay_item", 3) == 1) {
                        final String[] money_arr = new String[]{"galsarex_error00000437"};
                        pay_type = "iPoint";
                        // Runs again after pay_type is set so the cost line matches the forced
                        // payment type.
                        cal_useNum();
                        findViewById(R.id.click_money)
                                .setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                                self);
                                        DialogInterface.OnClickListener listener = new AlertDialog.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The list has one entry, so which is always 0 here;
                                                // cal_useNum still refreshes the shown cost.
                                                if (which == 0) {
                                                    pay_type = "iPoint";
                                                }
                                                cal_useNum();
                                                ((TextView) findViewById(R.id.tv_money))
                                                        .setText(money_arr[which]);
                                                dialog.dismiss();
                                            }
                                        };
                                        builder.setItems(money_arr, listener);
                                        builder.show();
                                    }

                                });
                    } else if (this.getIntent().getIntExtra("pay_item", 3) == 2) {
                        final String[] money_arr = new String[]{"galsarex_error00000436"};
                        pay_type = PAY_CRY;
                        // Label and cost are set at once, because with a single option the picker
                        // never needs to be opened.
                        cal_useNum();
                        ((TextView) findViewById(R.id.tv_money)).setText("galsarex_error00000436");
                        findViewById(R.id.click_money).setOnClickListener(new View.OnClickListener(){
                            @Override
                            public void onClick(View v) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(self);
                                DialogInterface.OnClickListener listener = new AlertDialog.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == 0) pay_type = PAY_CRY;
                                        cal_useNum();
                                        ((TextView) findViewById(R.id.tv_money)).setText(money_arr[which]);
                                        dialog.dismiss();
                                    }
                                };
                                builder.setItems(money_arr,listener);
                                builder.show();
                            }
                        });
                    } else {
                        final String[] money_arr = new String[]{"galsarex_error00000437", "galsarex_error00000436"};
                        findViewById(R.id.click_money).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(self);
                                DialogInterface.OnClickListener listener = new AlertDialog.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Cases follow the order of money_arr, so index 0 is
                                        // iPoint and index 1 is crystal.
                                        switch (which) {
                                            case 0:
                                                pay_type = PAY_IPOINT;
                                                break;
                                            case 1:
                                                pay_type = PAY_CRY;
                                                break;

                                        }
                                        cal_useNum();
                                        ((TextView) findViewById(R.id.tv_money)).setText(money_arr[which]);
                                        dialog.dismiss();
                                    }
                                };
                                builder.setItems(money_arr,listener);
                                builder.show();
                            }
                        });
                    }
                }
            } else {
                findViewById(R.id.div_use_money).setVisibility(View.GONE);
            }
            // Paid types first post a check with sid set to count × 1 for iPoint or count × 300
            // for crystal; 20 people check 20 iPoint or 6000 crystal. The reply comes back to
            // handler as message 31 or -31, and free uses call send at once.
            findViewById(R.id.button).setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    if ((PAY_IPOINT).equals(pay_type)) {
                        (new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + LoveBombCheckURL, handler, 31, -31))
                                .set_paraData("sid", select_numsVal * 1)
                                .set_paraData("t", "ipoint")
                                .setPost().start();
                    } else if (PAY_CRY.equals(pay_type)) {
                        (new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + LoveBombCheckURL, handler, 31, -31))
                                .set_paraData("sid", select_numsVal * 300)
                                .set_paraData("t", "crystal")
                                .setPost().start();
                    } else {
                        send();
                    }
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }

    }

    private final static String LoveBombCheckURL = "/user/app_pay_ipoint_checkV2.php?";

    /**
     * Only request 117 with result 5550 or 5551 leads to send; an exception thrown from send is
     * swallowed, so the screen stays open.
     */
    @Override
    public void onActivityResult(int requestCode, int resultcode, Intent data) {
        super.onActivityResult(requestCode, resultcode, data);
        switch (requestCode) {
            case 117:
                switch (resultcode) {
                    case 5550:
                    case 5551:
                        try {

                            send();

                        } catch (Exception e) {

                        }
                        break;
                    default:
                }
                break;
        }
    }

    /**
     * Created during field setup, so it is bound to the thread that builds the activity. Codes 302
     * and -302 answer send, and 31 and -31 answer the payment check.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The send request gave no usable reply: close the progress dialog and show a
                // generic message.
                case -302:
                    if (m_progress != null) {
                        m_progress.dismiss();
                        m_progress = null;
                    }
                    RareFunction.ToastMsg(self, self.getString(R.string.ezdating_string00000236));
                    break;
                case 302:
                    try {
                        if (m_progress != null) {
                            m_progress.dismiss();
                            m_progress = null;
                        }
                        JSONObject jobj = new JSONObject(msg.getData().getString("result"));
                        // Status "s": 1 means sent, -3 and -4 repeat the check with the other
                        // currency, 10 and 11 show a fixed message, and any other value shows the
                        // server's sysDesc text.
                        switch (jobj.getInt("s")) {
                            case 1:
                                RareFunction.ToastMsg(self, "galsarex_error00001136");
                                //紀錄傳情彈發送時間
                                SharedPreferences settings = getSharedPreferences("ipart", MODE_PRIVATE);
                                SharedPreferences.Editor mEditor = settings.edit();
                                // Saved with commit, which writes before finish is called, so the
                                // stored send time is not lost when the screen closes.
                                mEditor.putLong("LoveBombTimeMark", System.currentTimeMillis());
                                mEditor.commit();

                                finish();
                                break;
                            case -3:
                                // 改以iPoint重新檢查付費
                                (new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + LoveBombCheckURL, handler, 31, -31))
                                        .set_paraData("sid", select_numsVal * 1)
                                        .set_paraData("t", "ipoint")
                                        .setPost().start();
                                break;
                            case -4:
                                // 改以水晶重新檢查付費
                                (new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + LoveBombCheckURL, handler, 31, -31))
                                        .set_paraData("sid", select_numsVal * 300)
                                        .set_paraData("t", "crystal")
                                        .setPost().start();
                                break;
                            case 10:
                            case 11:
                                RareFunction.ToastMsg(self,
                                        "galsarex_error00001899");
                                break;
                            default:
                                RareFunction.ToastMsg(self, jobj.getString("sysDesc"));
                                break;
                        }

                    } catch (JSONException e) {
                        Error_log.ipart_ErrProcess(e, msg);

                    } catch (NumberFormatException ex) {
                        Error_log.ipart_ErrProcess(ex, msg);

                    } catch (Exception ex) {
                        Error_log.ipart_ErrProcess(ex, msg);

                    }
                    break;
                case -31:
                    // The progress dialog is only dismissed here, not cleared, so send can reuse
                    // the same instance later.
                    if (m_progress != null) {
                        m_progress.dismiss();
                    }
                    break;
                case 31:
                    try {
                        if (m_progress != null) {
                            m_progress.dismiss();
                        }
                        // Passes the raw check result, the whole message bundle and a fixed label
                        // on; what happens next depends on OpenRelationCheck.
                        CommonFunction.OpenRelationCheck(self, msg.getData().getString("result"), msg.getData(), "打招呼");
                    } catch (ParseException e) {

                        Error_log.ipart_ErrProcess(e, msg.getData().getString("result"));

                    } catch (Exception e) {

                        Error_log.ipart_ErrProcess(e, msg.getData().getString("result"));

                    }
                    break;
                default:
            }
        }
    };



    /**
     * All three branches post the same parameters, passing pay_type unchanged. Each branch then
     * saves the age range and shows a progress dialog that handler closes on 302 or -302.
     */
    void send() {
        if ((PAY_IPOINT).equals(pay_type)) {
            (new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/chat/app_send_love_add.php?", handler, 302, -302))
                    .set_paraData("act", "do")
                    .set_paraData("msgTarget", isSendMessageBorad ? "1" : "0")
                    .set_paraData("from",age_s)
                    .set_paraData("to",age_e)
                    .set_paraData("statement", select_optionVal)
                    .set_paraData("number", select_numsVal)
                    .set_paraData("pay_type", pay_type)
                    .setPost().start();

            // Saving here means the next onCreate starts the bar from this range, through
            // SearchConfig.AgeStart and AgeEnd.
            SearchConfig.AgeStart = age_s;
            SearchConfig.AgeEnd = age_e;
            SearchConfig.Save(self);

            // Created once and reused; the 302 and -302 handler cases set it back to null.
            if (m_progress == null) {
                m_progress = new ProgressDialog(self);
                m_progress.setMessage(getResources().getString(R.string.ezdating_string00000259));
            }
            m_progress.show();
        } else if (PAY_CRY.equals(pay_type)) {
            (new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/chat/app_send_love_add.php?", handler, 302, -302))
                    .set_paraData("act", "do")
                    .set_paraData("msgTarget", isSendMessageBorad ? "1" : "0")
                    .set_paraData("from",age_s)
                    .set_paraData("to",age_e)
                    .set_paraData("statement", select_optionVal)
                    .set_paraData("number", select_numsVal)
                    .set_paraData("pay_type", pay_type)
                    .setPost().start();

            SearchConfig.AgeStart = age_s;
            SearchConfig.AgeEnd = age_e;
            SearchConfig.Save(self);

            if (m_progress == null) {
                m_progress = new ProgressDialog(self);
                m_progress.setMessage(getResources().getString(R.string.ezdating_string00000259));
            }
            m_progress.show();

        } else {
            (new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/chat/app_send_love_add.php?", handler, 302, -302))
                    .set_paraData("act", "do")
                    .set_paraData("msgTarget", isSendMessageBorad ? "1" : "0")
                    .set_paraData("from",age_s)
                    .set_paraData("to",age_e)
                    .set_paraData("statement", select_optionVal)
                    .set_paraData("number", select_numsVal)
                    .set_paraData("pay_type", pay_type)
                    .setPost().start();

            SearchConfig.AgeStart = age_s;
            SearchConfig.AgeEnd = age_e;
            SearchConfig.Save(self);

            if (m_progress == null) {
                m_progress = new ProgressDialog(self);
                m_progress.setMessage(getResources().getString(R.string.ezdating_string00000259));
            }
            m_progress.show();

        }

    }

    /**
     * Writes the cost line from pay_type and select_numsVal, so it must run after either one
     * changes. For example, 30 people show "30" with iPoint and "9000" with crystal; the free
     * branch shows the remaining freeCount.
     */
    void cal_useNum() {
        if ((PAY_IPOINT).equals(pay_type)) {
            ((TextView) findViewById(R.id.tv_usenum_text)).setText(StringParser
                    .iPairStrFormat("galsarex_error00001808",
                            String.valueOf(select_numsVal * 1), "galsarex_error00000437"));
        } else if (PAY_CRY.equals(pay_type)) {
            ((TextView) findViewById(R.id.tv_usenum_text)).setText(StringParser
                    .iPairStrFormat("galsarex_error00001808",
                            String.valueOf(select_numsVal * 300), "galsarex_error00000436"));
        } else {
            ((TextView) findViewById(R.id.tv_usenum_text)).setText(StringParser.iPairStrFormat(this
                            .getString(R.string.ezdating_string00000074),
                    String.valueOf(freeCount)));

        }
    }

    /**
     * Thumb positions become ages by adding 18; positions 2 and 22 give 20~40, and these values
     * are what send submits.
     */
    @Override
    public void SeekBarValueChanged(int minVal, int maxVal) {
        age_s = minVal + 18;
        age_e = maxVal + 18;
        ((TextView)findViewById(R.id.tv_age_value)).setText(age_s+"~"+age_e);
    }
}
