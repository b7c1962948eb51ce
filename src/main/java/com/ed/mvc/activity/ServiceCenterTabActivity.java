/*
 * Hosts two tabs that share one container. Choosing a tab swaps the fragment in R.id.content and
 * moves the "on" background to that tab's header. Each fragment is created on first use and reused
 * afterwards, and the ContactUsFragment tab opens first.
 */
package com.ed.mvc.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.ed.mvc.fragment.ContactUsFragment;
import com.ed.mvc.fragment.ResponseListFragment;

import galsarex.com.eddate.R;

public class ServiceCenterTabActivity extends FragmentActivity {

    private View div_menu1, div_menu2;
    private TextView menu1_text, menu2_text;

    private ResponseListFragment responseListFragment;
    private ContactUsFragment contactUsFragment;

    /**
     * div_menu1 selects the ContactUsFragment tab and div_menu2 the ResponseListFragment tab.
     */
    View.OnClickListener TabClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.div_menu1) {
                chooseContactUS();
            } else if (v.getId() == R.id.div_menu2) {
                chooseResponse();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.z_ed_activity_tabservice);

        findView();
        chooseContactUS();
    }

    void findView() {
        div_menu1 = findViewById(R.id.div_menu1);
        menu1_text = (TextView) findViewById(R.id.tv_menu1);
        div_menu2 = findViewById(R.id.div_menu2);
        menu2_text = (TextView) findViewById(R.id.tv_menu2);

        div_menu1.setOnClickListener(TabClick);
        div_menu2.setOnClickListener(TabClick);
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    public void replaceFragment(Fragment fragment) {
        // Replaces whatever currently fills R.id.content. commit only schedules the transaction,
        // so the swap is not applied immediately.
        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
    }

    void chooseContactUS() {
        // Created once and kept, so returning to this tab reuses the same instance.
        if (contactUsFragment == null) {
            contactUsFragment = new ContactUsFragment();
        }
        div_menu1.setBackgroundResource(R.drawable.navtagbg_on);
        div_menu2.setBackgroundResource(R.drawable.navtagbg_off);
        // "#FFFFFF" and Color.WHITE are the same value, so both labels stay white and only the
        // backgrounds mark the active tab.
        menu1_text.setTextColor(Color.parseColor("#FFFFFF"));
        menu2_text.setTextColor(Color.WHITE);
        replaceFragment(contactUsFragment);
    }

    void chooseResponse() {
        if (responseListFragment == null) {
            responseListFragment = new ResponseListFragment();
        }
        div_menu1.setBackgroundResource(R.drawable.navtagbg_off);
        div_menu2.setBackgroundResource(R.drawable.navtagbg_on);
        menu2_text.setTextColor(Color.parseColor("#FFFFFF"));
        menu1_text.setTextColor(Color.WHITE);
        replaceFragment(responseListFragment);
    }
}
