/*
 * Runs a two-step account deletion against app_user_blockdata.php. onCreate shows a progress
 * dialog and posts t=apply. A successful reply (what 1) stores the returned code and displays it.
 * The confirm button checks that the typed user number matches UserConfig's UNO and that the typed
 * code matches the stored code, then asks for confirmation in a dialog before posting t=block with
 * that code. A successful reply to that request (what 2) closes the screen and logs the user out
 * through MainActivity. Every reply passes through the one Handler, which first dismisses whatever
 * progress dialog is showing.
 */
package com.galsarex.profile;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.galsarex.config.AppConfig;
import com.galsarex.config.UserConfig;
import com.galsarex.function.DialogBuilder;
import com.galsarex.function.RareFunction;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.part.IpartActivity;
import com.galsarex.part.MainActivity;
import com.galsarex.record.Error_log;

import galsarex.com.eddate.R;

import org.json.JSONObject;

public class Delete_account extends IpartActivity {

    /**
     * One progress dialog shared by both requests. The handler dismisses it and sets it to null,
     * so the next request builds a new one.
     */
    ProgressDialog m_progress = null;
    /**
     * The code that the user must retype before deletion. A successful apply reply overwrites it,
     * so until that reply arrives the typed code is compared against this starting value.
     */
    String code = "jfaofjawiojawo";
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs before the switch, so the spinner is cleared for every reply, whether it
            // succeeds or fails.
            if (m_progress != null) {
                m_progress.dismiss();
                m_progress = null;
            }
            switch (msg.what) {
                // -1 is the last argument given to the apply request's HttpLoader. When it arrives
                // as what, the screen closes.
                case -1:
                    finish();
                    break;
                case 1: //刪除資料申請
                    try {
                        JSONObject services = new JSONObject(msg.getData().getString("result"));
                        // s == 1 accepts the reply; s == -7 shows a toast and keeps the screen
                        // open; any other s closes the screen. A reply that fails to parse, or
                        // lacks s or code, goes to the catch block, which also closes the screen.
                        if (services.getInt("s") == 1) {
                            code = services.getString("code");
                            ((TextView) findViewById(R.id.tv_authcode)).setText(code);
                        } else if (services.getInt("s") == -7) {
                            RareFunction.ToastMsg(self, "galsarex_error00001850");
                        } else {
                            finish();
                        }
                    } catch (Exception e) {
                        finish();
                        Error_log.ipart_ErrProcess(e, msg);
                    }
                    break;
                case 2://刪除資料確認
                    try {
                        JSONObject services = new JSONObject(msg.getData().getString("result"));
                        // On success the activity finishes first, and then the main activity logs
                        // out with the reason "delete_account".
                        if (services.getInt("s") == 1) {
                            finish();
                            MainActivity.getMain().LogoutClick("delete_account");
                        } else if (services.getInt("s") == -7) {
                            RareFunction.ToastMsg(self, "galsarex_error00001850");
                        } else {
                            finish();
                        }
                    } catch (Exception e) {
                        finish();
                        Error_log.ipart_ErrProcess(e, msg);
                    }
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.delete_account);

        // The dialog is shown before the apply request starts, so the handler has something to
        // dismiss when the reply arrives.
        if (m_progress == null) {
            m_progress = (new ProgressDialog(self));
        }
        m_progress.setMessage(getResources().getString(R.string.ezdating_string00000259));
        m_progress.show();
        findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Posts t=apply. The reply reaches the handler with what 1.
        new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/user/app_user_blockdata.php?", handler, 1, -1).set_paraData("t", "apply").setPost().start();

        findViewById(com.facebook.R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // UNO is turned into text before the comparison, so if UNO is 12345 the field must
                // contain exactly "12345", with no spaces around it.
                if (!(String.valueOf(UserConfig.getInstance().UNO)).equals(((EditText) findViewById(R.id.edt_uno)).getText().toString())) {
                    RareFunction.ToastMsg(self, "galsarex_error00001848");
                    return;
                }

                // The match must be exact, including case.
                if (!code.equals(((EditText) findViewById(R.id.edt_code)).getText().toString())) {
                    RareFunction.ToastMsg(self, "galsarex_error00001850");
                    return;
                }

                // The block request is sent only from the yes button; the no button just dismisses
                // the dialog.
                final DialogBuilder talk = new DialogBuilder(self, 0);
                talk.setMessage("galsarex_error00001847")
                        .setYesClick(getString(R.string.ezdating_string00000148), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (m_progress == null) {
                                    m_progress = (new ProgressDialog(self));
                                }
                                m_progress.setMessage(getResources().getString(R.string.ezdating_string00000259));
                                m_progress.show();
                                // Posts t=block together with the stored code. The reply arrives
                                // as what 2.
                                new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/user/app_user_blockdata.php?", handler, 2, -2)
                                        .set_paraData("t", "block")
                                        .set_paraData("code", code)
                                        .setPost().start();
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
    }
}
