/*
 * Lets the user post a quick date from a dialog-styled screen: two text fields start on a random
 * entry from the nowstatus and datetype arrays, each opens a picker list when tapped, and the send
 * button calls post(). post() shows a progress dialog, builds a description from the chosen
 * status, and sends a POST through HttpLoader, whose reply comes back to handler. The handler
 * dismisses and drops the progress dialog. It closes the screen on a failed request or on a reply
 * with s equal to 1, and otherwise toasts the server's sysDesc and stays open.
 */
package com.ed.mvc.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.galsarex.config.AppConfig;
import com.galsarex.dating.DatingSetup;
import com.galsarex.function.RareFunction;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.part.IpartActivity;
import com.galsarex.record.Error_log;

import galsarex.com.eddate.R;

import org.json.JSONObject;

public class DateDialogActivity extends IpartActivity {
    private ProgressDialog m_progress;
    private DatingSetup datingSetup;
    /**
     * Index into datetypes, kept apart from the label because post() sends it as the type code;
     * set randomly in onCreate and updated by the iwant picker.
     */
    private int datatypePosition = 0;

    String[] nowstatus;
    private TextView now;
    private TextView iwant;
    private String[] datetypes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.z_ed_dialog_postdate);

        m_progress = new ProgressDialog(self);
        m_progress.setMessage(getResources().getString(R.string.ezdating_string00000259));


        datingSetup = new DatingSetup();

        nowstatus = getResources().getStringArray(R.array.nowstatus);
        datetypes = getResources().getStringArray(R.array.datetype);


        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        now = ((TextView) findViewById(R.id.now));
        // Math.random() is in [0,1), so the cast gives 0..length-1; e.g. 0.99 with 4 entries gives
        // 3.
        now.setText(nowstatus[(int) (Math.random() *
                nowstatus.length)]);
        datatypePosition = (int) (Math.random() *
                datetypes.length);
        now.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(self);
                // Only the label changes here; post() reads the status back from the TextView's
                // text.
                builder.setItems(nowstatus, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        now.setText(nowstatus[which]);
                    }
                });
                builder.show();
            }
        });
        iwant = ((TextView) findViewById(R.id.iwant));

        iwant.setText(datetypes[datatypePosition]);
        iwant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(self);
                builder.setItems(datetypes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Both the index and the label are updated so the type code sent later
                        // matches what the user sees.
                        datatypePosition = which;
                        iwant.setText(datetypes[which]);
                    }
                });
                builder.show();
            }
        });
        RareFunction.debug("Lang", "RareFunction.getLoginLang(self) = " + RareFunction.getLoginLang(self));
        // The send button is looked up with an id from com.facebook.R rather than the app's own R
        // class.
        findViewById(com.facebook.R.id.button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                post();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        ga.setNowScreenName("快速約會");
    }

    private void post() {
        // the handler drops the dialog after a reply, so a retry needs a new one
        if (m_progress == null) {
            m_progress = new ProgressDialog(self);
            m_progress.setMessage(getResources().getString(R.string.ezdating_string00000259));
        }
        m_progress.show();
        String desp = "";
        // Only the zh_tw login language gets both the status and the wanted date type in the text;
        // any other language gets just the status, joined with a space.
        if (RareFunction.getLoginLang(self).equals("zh_tw")) {
            desp += getString(R.string.ezdating_string00000354) + now.getText().toString() + "，"
                    + getString(R.string.ezdating_string00000367) + iwant.getText().toString() + "。";
        } else {
            desp += getString(R.string.ezdating_string00000354) + " " + now.getText().toString() + "。";
        }
        // The 1 and -1 passed here are the msg.what values handleMessage switches on; the reply
        // body arrives under the "result" key.
        HttpLoader loader = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/want_to_date/add_date.php?", handler,
                1, -1);
        // type is 1-based: position 0 is sent as "1". The other fields carry the same fixed values
        // on every post.
        loader.set_paraData("type", "" + (datatypePosition + 1))
                .set_paraData("time", "2")
                .set_paraData("pay", "1")
                .set_paraData("budget_type", "USD")
                .set_paraData("budget", 0)
                .set_paraData("notice_interest", 1)
                .set_paraData("content", desp)
                .setPost().start();
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            RareFunction.debug("AiOut", "handler(" + msg.what + ") = " + msg.getData(), 2);
            JSONObject json;
            switch (msg.what) {
                // A failed request closes the screen without any message.
                case -1:
                    if (m_progress != null) {
                        m_progress.dismiss();
                        m_progress = null;
                    }
                    finish();
                    break;
                case 1:
                    if (m_progress != null) {
                        m_progress.dismiss();
                        m_progress = null;
                    }
                    try {
                        json = new JSONObject(msg.getData().getString("result"));
                        // Any s other than 1 keeps the screen open and shows the server's sysDesc
                        // text; only s equal to 1 logs the event and closes.
                        if (json.getInt("s") != 1) {
                            RareFunction.ToastMsg(self, json.getString("sysDesc"));
                        } else {

                            ga.sendEvent("快速約會", "發佈約會", null, 1);
                            finish();
                        }
                    } catch (Exception e) {
                        // A malformed or missing result lands here, after the progress dialog is
                        // already gone.
                        Error_log.ipart_ErrProcess(e, msg);
                    }
                    break;
            }
        }
    };
}
