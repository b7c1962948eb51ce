/*
 * Dialog-styled screen for the statement sent with an interest. If the controller holds saved
 * statements, the user picks one and chooses whether to keep using it. Otherwise the user writes a
 * new one, which is posted to the server. The send paths and the show_next button store a
 * statement id and a future timestamp in InterestController before closing. When the post's reply
 * arrives, the handler clears the shared statement list and calls getCusStmt.
 */
package com.ed.mvc.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.galsarex.config.AppConfig;
import com.galsarex.function.RareFunction;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.part.IpartActivity;
import com.ed.mvc.controller.InterestController;
import com.ed.mvc.model.CusStmtModel;

import galsarex.com.eddate.R;

import java.util.ArrayList;

public class InterestMessageActivity extends IpartActivity {

    private CheckBox checkmsg;
    private Button btn_send;
    private TextView cus_stmts;
    private InterestController interestController;
    private String[] cusStmtSs;
    private ArrayList<CusStmtModel> cusStmtModels;
    /**
     * One day in milliseconds: 24×60×60×1000 = 86,400,000.
     */
    final long oneday = 24 * 60 * 60 * 1000;

    private Integer[] positions;
    private CusStmtModel focusStmt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.z_ed_dialog_insertermsg);
        initView();
    }

    void initView() {
        // Set before any branch, so every way of finishing returns this result code to the caller.
        setResult(779988);
        // Copies the controller's static list, so later changes to that field, such as the handler
        // setting it to null, do not affect this screen.
        cusStmtModels = new ArrayList<CusStmtModel>(InterestController.cusStmtModels);
        interestController = new InterestController();
        interestController.setContent(self, null);
        checkmsg = (CheckBox) findViewById(R.id.checkmsg);
        btn_send = (Button) findViewById(R.id.btn_send);
        // The show_next button is hidden only when the caller passes goneNext as true.
        if(getIntent()!=null && getIntent().getBooleanExtra("goneNext",false)){
            findViewById(R.id.show_next).setVisibility(View.GONE);
        }else{
            findViewById(R.id.show_next).setVisibility(View.VISIBLE);
        }

        if (cusStmtModels.size() > 0) {
            findViewById(R.id.div_tv_stmt).setVisibility(View.VISIBLE);
            findViewById(R.id.div_edit_stmt).setVisibility(View.GONE);
            checkmsg.setVisibility(View.VISIBLE);
            findViewById(R.id.tv_postmessage).setVisibility(View.GONE);
            btn_send.setText(R.string.ezdating_string00000084);
            String CusStmtId = interestController.getCusStmtId();

            // Defaults to the first model. It is replaced by the enabled model whose seq_id, as
            // text, equals the stored id. With no match, the first model stays selected.
            focusStmt = cusStmtModels.get(0);
            ArrayList<String> stmt_list = new ArrayList<String>();
            RareFunction.debug("stmt focusStmt(0).CusStmtId = " + CusStmtId);
            for (int i = 0; i < cusStmtModels.size(); i++) {
                // Models with status 0 are left out of the picker list.
                if (cusStmtModels.get(i).status == 0)
                    continue;
                stmt_list.add(cusStmtModels.get(i).word);

                if (("" + cusStmtModels.get(i).seq_id).equals(CusStmtId)) {
                    focusStmt = cusStmtModels.get(i);
                    RareFunction.debug("stmt focusStmt.CusStmtId = " + focusStmt.seq_id);
                    RareFunction.debug("stmt focusStmt.word = " + focusStmt.word);
                }

            }
            cusStmtSs = new String[stmt_list.size()];

            for (int i = 0; i < stmt_list.size(); i++) {
                cusStmtSs[i] = stmt_list.get(i);
            }

            cus_stmts = (TextView) findViewById(R.id.cus_stmts);
            cus_stmts.setText(focusStmt.word);
            cus_stmts.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(self);
                    builder.setItems(cusStmtSs, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The 'which' argument contains the index position
                            // of the selected item
                            String selCs = cusStmtSs[which];
                            // Maps the picked text back to a model by word. With duplicate words,
                            // the first match in cusStmtModels wins.
                            for (CusStmtModel sm : cusStmtModels) {
                                if (sm.word.equals(selCs)) {
                                    focusStmt = sm;
                                    break;
                                }
                            }
                            cus_stmts.setText(focusStmt.word);
                        }
                    });
                    builder.show();
                }
            });
            btn_send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // When checked, the chosen statement's id is kept. When unchecked, the id is
                    // cleared and the timestamp is pushed 3 days ahead: 1000×60×60×24×3 =
                    // 259,200,000 ms, which still fits in int arithmetic.
                    if (checkmsg.isChecked()) {
                        interestController.setCusStmtId("" + focusStmt.seq_id);
                        finish();
                    } else {
                        interestController.setCusStmtId("");

                        // 　3天內不再顯示
                        long sTime = System.currentTimeMillis() + (1000*60*60*24*3);
                        interestController.setCusStmtShowNext(sTime);
                        finish();
                    }
                }
            });
        } else {
            btn_send.setText(R.string.ezdating_string00000425);
            findViewById(R.id.div_tv_stmt).setVisibility(View.GONE);
            findViewById(R.id.div_edit_stmt).setVisibility(View.VISIBLE);
            checkmsg.setVisibility(View.GONE);
            final EditText cus_edit = (EditText) findViewById(R.id.cus_edit);
            findViewById(R.id.tv_postmessage).setVisibility(View.VISIBLE);

            btn_send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // An empty field shows a toast and keeps the dialog open.
                    if (cus_edit.getText().length() > 0) {
                        // The screen closes right after the post starts, and the reply still
                        // reaches this activity's handler; only code 100 is acted on.
                        new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/user/app_user_mod_stmt_custom.php?t=set", handler, 100, -100)
                                .set_paraData("word", cus_edit.getText().toString())
                                .setPost()
                                .start();
                        // 　24小时内不显示
                        long sTime = System.currentTimeMillis() + oneday;
                        interestController.setCusStmtShowNext(sTime);
                        finish();
                    } else {
                        RareFunction.ToastMsg(self, self.getString(R.string.ezdating_string00000144));
                    }
                }
            });
        }

        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        findViewById(R.id.show_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // finish only schedules the close, so the two calls after it still run: the id is
                // cleared and the timestamp is set one day ahead.
                finish();
                interestController.setCusStmtId("");
                long sTime = System.currentTimeMillis() + oneday;
                interestController.setCusStmtShowNext(sTime);
            }
        });
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Code -100 and every other code are ignored.
            if (msg.what == 100) {
                if (interestController != null) {
                    // The static list is dropped before getCusStmt is called, so entries loaded
                    // before the new statement was posted are not kept there.
                    InterestController.cusStmtModels=null;
                    interestController.getCusStmt();
                }
            }
        }
    };

}
