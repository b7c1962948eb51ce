/*
 * Collects the reasons for deleting an account and sends the deletion request. The title, numeric
 * code and reason list come from the launching intent; each reason becomes a row whose checkbox
 * tag is the reason id, and checking or unchecking sets or clears that id's bits in r. The delete
 * button needs a nonzero code and at least one reason, asks for confirmation, then POSTs t=block
 * with code, r and an optional free text. A reply with s equal to 1 sets result 999 and closes the
 * screen.
 */
package com.ed.mvc.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.galsarex.config.AppConfig;
import com.galsarex.function.RareFunction;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.part.IpartActivity;

import galsarex.com.eddate.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeleteAccountReportActivity extends IpartActivity {

    @BindView(R.id.report_title)
    TextView report_title;
    @BindView(R.id.report_list)
    LinearLayout report_list;
    @BindView(R.id.btn_delete)
    Button btn_delete;
    @BindView(R.id.btn_home)
    View btn_home;

    String s_report_title = "";
    JSONArray reason;
    private LayoutInflater inflater;
    private EditText o_text;
    private ProgressDialog m_progress;
    /**
     * code defaults to 0, which the delete button treats as having no code; r is the OR of the
     * checked reason ids.
     */
    int code = 0, r = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.z_ed_activity_delac_repory);
        ButterKnife.bind(this);
        // A missing or malformed extra is only logged; the fields keep their defaults.
        try {
            s_report_title = getIntent().getStringExtra("title");
            code = getIntent().getIntExtra("code", 0);
            reason = new JSONArray(getIntent().getStringExtra("reason"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        report_title.setText(s_report_title);
        btn_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Created before initMessage() so the confirm dialog's handler can show it.
        if (m_progress == null) m_progress = new ProgressDialog(self);
        m_progress.setMessage(getResources().getString(R.string.ezdating_string00000259));
        initMessage();
    }

    void initMessage() {
        inflater = LayoutInflater.from(this);
        // Clears earlier rows so the list holds one row per reason entry.
        report_list.removeAllViews();
        for (int i = 0; i < reason.length(); i++) {
            try {
                JSONObject obj = reason.getJSONObject(i);
                RareFunction.debug("Delete reason.obj = " + obj);
                View v = inflater.inflate(R.layout.z_ed_item_deletereport, null);
                TextView tv_message = (TextView) v.findViewById(R.id.tv_message);
                final CheckBox box = (CheckBox) v.findViewById(R.id.check);
                final EditText editText = (EditText) v.findViewById(R.id.editText);
                box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The tag is set below with the row's id, before any tap can fire this
                        // listener.
                        int _b = (int) buttonView.getTag();
                        // Only the row with id 1 toggles its text field, showing it while checked
                        // and hiding it otherwise.
                        if (_b == 1 && isChecked) {
                            editText.setVisibility(View.VISIBLE);
                        } else if (_b == 1) {
                            editText.setVisibility(View.GONE);
                        }
                        if (isChecked) {
                            // Ids act as bit flags: checking ids 1 and 4 gives r = 5, and
                            // unchecking 1 then leaves r = 4.
                            r |= _b;
                        } else {
                            r &= ~_b;
                        }
                    }
                });
                // The id 1 row's field is kept so the confirm handler can read its text; if
                // several rows had id 1, the last one wins.
                if (obj.optInt("id") == 1)
                    o_text = editText;
                tv_message.setText(obj.optString("txt"));
                box.setTag(obj.optInt("id"));
                report_list.addView(v);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        btn_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Covers both a missing code and no reason checked; either case shows a toast
                // instead of the dialog.
                if (code != 0 && r > 0) {
                    new AlertDialog.Builder(v.getContext())
                            .setMessage(self.getString(R.string.ezdating_string00000381))
                            .setPositiveButton(R.string.ezdating_string00000148, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // With bit 1 set the free text is required and sent as o; an
                                    // empty field shows a toast and sends nothing.
                                    if ((r & 1) == 1) {
                                        if (o_text != null && o_text.getText().length() > 0) {
                                            m_progress.show();
                                            // The what codes 2 and -2 route the reply to
                                            // handleMessage.
                                            new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/user/app_user_blockdata.php?", handler, 2, -2)
                                                    .set_paraData("client", "Android")
                                                    .set_paraData("t", "block")
                                                    .set_paraData("code", code)
                                                    .set_paraData("r", r)
                                                    .set_paraData("o", o_text.getText().toString())
                                                    .setPost().start();
                                        } else {
                                            RareFunction.ToastMsg(self, self.getString(R.string.ezdating_string00000487));
                                        }
                                    } else if (r > 0) {
                                        m_progress.show();
                                        new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/user/app_user_blockdata.php?", handler, 2, -2)
                                                .set_paraData("client", "Android")
                                                .set_paraData("t", "block")
                                                .set_paraData("code", code)
                                                .set_paraData("r", r)
                                                .set_paraData("o", "")
                                                .setPost().start();
                                    }
                                }
                            })
                            .setNegativeButton(R.string.ezdating_string00000005, null)
                            .show();
                }else{
                    RareFunction.ToastMsg(self, self.getString(R.string.ezdating_string00000486));
                }
            }
        });
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Dismissed first for every message, so after a failure or a rejection the screen is
            // usable for another try.
            m_progress.dismiss();
            switch (msg.what) {
                case -2:
                    RareFunction.ToastMsg(self, self.getString(R.string.ezdating_string00000236));
                    break;
                case 2:
                    try {
                        JSONObject json = new JSONObject(msg.getData().getString("result"));
                        // Only s equal to 1 finishes with 999, which DeleteAccountActvity forwards
                        // to its own caller.
                        if (json.optInt("s", -1) == 1) {
                            m_progress.dismiss();
                            setResult(999);
                            finish();
                        } else {
                            RareFunction.ToastMsg(self, self.getString(R.string.ezdating_string00000236));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        RareFunction.ToastMsg(self, self.getString(R.string.ezdating_string00000236));
                    }
                    break;
            }
        }
    };
}
