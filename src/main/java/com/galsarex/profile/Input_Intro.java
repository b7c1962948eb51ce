/*
 * Lets the user write a short self-introduction and returns it to the calling activity. The result
 * is first set to -5, so leaving without pressing register reports that code with no text. The
 * register button returns result 5 with the text in the extra "brief". The text box is filled from
 * an incoming "brief" extra; if there is none and the box is empty, it gets a random sample from
 * the intro_desc array. A dialog listing the intro titles replaces the text with the sample at the
 * same position.
 */
package com.galsarex.profile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.galsarex.part.IpartActivity;

import galsarex.com.eddate.R;

public class Input_Intro extends IpartActivity {

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.register_v2p31);

        final SpannableString content = new SpannableString(getResources().getString(R.string.ezdating_string00000013));
        // The span covers the whole string, from 0 to its length, so the entire button label is
        // underlined.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);

        // Stays the result unless the register button replaces it with 5.
        setResult(-5);
        final EditText edt_intro = (EditText) findViewById(R.id.edt_intro);
        findViewById(R.id.btn_reg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("brief", edt_intro.getText().toString());
                setResult(5, intent);
                finish();
            }
        });
        final Button btn_intro = (Button) findViewById(R.id.btn_intro);
        final String[] intro = getResources().getStringArray(R.array.intro);
        final String[] demo = getResources().getStringArray(R.array.intro_desc);
        btn_intro.setText(content);
        btn_intro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alert = new AlertDialog.Builder(self);
                alert.setItems(intro, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes the title list but is used to pick from demo, so intro and
                        // intro_desc must list entries in the same order.
                        edt_intro.setText(demo[which]);
                    }
                });
                alert.show();
            }
        });
        if (getIntent().hasExtra("brief")) {
            edt_intro.setText(getIntent().getStringExtra("brief"));
        } else if ("".equals(edt_intro.getText().toString())) {
            // Math.random() is in [0, 1), so the index runs from 0 to length - 1. For example,
            // with 5 samples and 0.73, 0.73 * 5 = 3.65, which truncates to 3.
            edt_intro.setText(demo[(int) (Math.random() * demo.length)]);
        }
    }
}
