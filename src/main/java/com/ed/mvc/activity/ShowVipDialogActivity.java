/*
 * Plays a staged VIP announcement. It reads a description and a day count from the intent, hides
 * the views to be revealed and rotates action_5's image. It then chains animations: action_1 ends
 * into the profile picture, and that animation's end starts the VIP badge, three decorations and
 * timed reveals of the title, message, action_5 and the close button. Only the close button ends
 * the screen.
 */
package com.ed.mvc.activity;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;
import com.galsarex.config.UserConfig;
import com.galsarex.function.RareFunction;
import com.galsarex.part.IpartActivity;

import galsarex.com.eddate.R;

public class ShowVipDialogActivity extends IpartActivity {

    @BindView(R.id.profile)
    ImageView profile;

    @BindView(R.id.action_1)
    ImageView action_1;
    @BindView(R.id.action_2)
    ImageView action_2;
    @BindView(R.id.action_3)
    ImageView action_3;
    @BindView(R.id.action_4)
    ImageView action_4;
    @BindView(R.id.action_5)
    ImageView action_5;

    @BindView(R.id.action_title)
    TextView action_title;
    @BindView(R.id.action_message)
    TextView action_message;

    @BindView(R.id.btn_start)
    Button btn_start;

    @BindView(R.id.profile_vip)
    ImageView profile_vip;


    /**
     * Rotation applied to action_5's image. postRotate adds to it each time setRotation runs.
     */
    private Matrix matrix = new Matrix();
    /**
     * Scaled angle from the last setRotation call, in degrees.
     */
    private float defaultAngle = 0;

    /**
     * Created with the activity on the main thread, so the delayed reveals run on the UI thread.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.z_ed_dialog_showvip);

        ButterKnife.bind(this);

        String vipDesc = getIntent().getStringExtra("vipDesc");
        // Falls back to 0 when the extra is absent.
        int vipDays = getIntent().getIntExtra("vipDays", 0);
        RareFunction.debug("main getIntent = " + getIntent().getExtras());
        // Every "%s" in the description becomes the day count, so "%s days" with 30 gives "30
        // days". A missing vipDesc extra throws here.
        action_message.setText(vipDesc.replaceAll("%s", vipDays + ""));

        // Views that later animations reveal start hidden, so each one first appears at its own
        // stage.
        profile.setVisibility(View.GONE);
        action_2.setVisibility(View.GONE);
        action_3.setVisibility(View.GONE);
        action_4.setVisibility(View.GONE);
        action_5.setVisibility(View.GONE);
        btn_start.setVisibility(View.GONE);
        action_title.setVisibility(View.GONE);
        action_message.setVisibility(View.GONE);

        // Turns action_5 by 36 degrees before it is ever shown.
        setRotation(10);

        MultiTransformation multi = new MultiTransformation<Bitmap>(new CenterCrop());
        RequestOptions options = RequestOptions.bitmapTransform(multi);
        // The profile image loads while the view is hidden, and it becomes visible in
        // startAnimation2.
        Glide.with(this).load(UserConfig.getInstance().img).apply(options).into(profile);

        startAnimation1();

        btn_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Scales the input by 3.6 degrees per unit, so 10 gives 36. The turn is added on top of the
     * matrix's earlier rotations. A negative input turns by its magnitude, so -10 from a zero
     * angle also turns 36.
     */
    public void setRotation(int degress) {
        if (degress > 0) {
            matrix.postRotate(defaultAngle + degress * 3.6f);
        } else {
            matrix.postRotate(defaultAngle - degress * 3.6f);
        }

        // Stored with its sign, so the next call's sum depends on the direction of this one.
        defaultAngle = degress * 3.6f;

        // The worker thread only hands the update back to the UI thread, where the view must be
        // changed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        action_5.setImageResource(R.drawable.bigmouse);
                        action_5.setImageMatrix(matrix);
                    }
                });
            }
        }).start();
    }


    /**
     * First stage. Its end starts startAnimation2, so the first stages run strictly in sequence.
     */
    void startAnimation1() {
        action_1.setVisibility(View.VISIBLE);
        Animation am = AnimationUtils.loadAnimation(self, R.anim.vip_anim_action1);
        am.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                startAnimation2();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        action_1.startAnimation(am);
    }

    void startAnimation2() {
        // action_1 is hidden as the profile appears in its place.
        action_1.setVisibility(View.GONE);
        profile.setVisibility(View.VISIBLE);
        Animation am = AnimationUtils.loadAnimation(self, R.anim.vip_anim_action_2);
        am.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                startAnimation3();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        profile.startAnimation(am);

    }



    /**
     * Final stage. The badge and three decorations start at once, and the title, message, action_5
     * and button appear 300, 600, 800 and 900 ms after this call.
     */
    void startAnimation3() {

        profile_vip.setVisibility(View.VISIBLE);
        Animation am33 = AnimationUtils.loadAnimation(self, R.anim.vip_anim_action_3);
        profile_vip.startAnimation(am33);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                action_title.setVisibility(View.VISIBLE);
                Animation am6 = AnimationUtils.loadAnimation(self, R.anim.vip_anim_action_9);
                action_title.startAnimation(am6);
            }
        }, 300);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                action_message.setVisibility(View.VISIBLE);
                Animation am6 = AnimationUtils.loadAnimation(self, R.anim.vip_anim_action_9);
                action_message.startAnimation(am6);
            }
        }, 600);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                btn_start.setVisibility(View.VISIBLE);
                Animation am6 = AnimationUtils.loadAnimation(self, R.anim.vip_anim_action_8);
                btn_start.startAnimation(am6);
            }
        }, 900);

        action_2.setVisibility(View.VISIBLE);
        Animation am4 = AnimationUtils.loadAnimation(self, R.anim.vip_anim_action_4);
        action_2.startAnimation(am4);

        action_4.setVisibility(View.VISIBLE);
        Animation am5 = AnimationUtils.loadAnimation(self, R.anim.vip_anim_action_5);
        action_4.startAnimation(am5);

        action_3.setVisibility(View.VISIBLE);
        Animation am6 = AnimationUtils.loadAnimation(self, R.anim.vip_anim_action_6);
        action_3.startAnimation(am6);

        // action_5, already rotated by setRotation, appears 100 ms before the close button.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                action_5.setVisibility(View.VISIBLE);
                Animation am666 = AnimationUtils.loadAnimation(self, R.anim.vip_anim_action_7);
                action_5.startAnimation(am666);
            }
        }, 800);
    }
}
