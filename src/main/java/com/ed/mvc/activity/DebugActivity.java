/*
 * Lets a developer choose which domain key, www or w0, is stored under "domain" in the private
 * DebugMode preferences.
 */
package com.ed.mvc.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import com.galsarex.function.RareFunction;

import galsarex.com.eddate.R;

public class DebugActivity extends Activity {

    private SharedPreferences debug_sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.z_ed_activity_debug);
        debug_sp = getSharedPreferences("DebugMode", Context.MODE_PRIVATE);

        final RadioButton www = (RadioButton) findViewById(R.id.www);
        final RadioButton w0 = (RadioButton) findViewById(R.id.w0);
        // Defaults to www when nothing is saved; a stored value other than www or w0 leaves both
        // buttons unchecked.
        String domain = debug_sp.getString("domain", "www");
        if (domain.equals("www")) {
            www.setChecked(true);
        } else if (domain.equals("w0")) {
            w0.setChecked(true);
        }

        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (w0.isChecked()) {
                    // commit() writes synchronously before finish(), so the value is stored when
                    // the screen closes.
                    debug_sp.edit().putString("domain", "w0").commit();
                } else {
                    debug_sp.edit().putString("domain", "www").commit();
                }
                RareFunction.ToastMsg(DebugActivity.this, "請重新開啟APP");
                finish();
            }
        });
    }
}
