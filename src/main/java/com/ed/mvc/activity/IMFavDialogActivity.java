/*
 * Dialog-styled screen that shows a profile's photo and nickname and offers to add that user to
 * favourites. The Profile comes from the intent extra "profile". Its uno is passed as text to
 * IMV3Controller both when the screen opens and when the fav button is pressed.
 */
package com.ed.mvc.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;
import com.galsarex.obj_class.Profile;
import com.galsarex.part.IpartActivity;
import com.ed.mvc.controller.IMV3Controller;

import galsarex.com.eddate.R;

public class IMFavDialogActivity extends IpartActivity {
    private Profile profile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.z_ed_dialog_imfav);
        // The extra must hold a Profile, because the lines below read its fields directly.
        profile = (Profile) getIntent().getSerializableExtra("profile");

        ImageView left_photo = (ImageView) findViewById(R.id.left_photo);
        TextView tv_nickname = (TextView) findViewById(R.id.tv_nickname);
        // Centre-crops the photo to fill the ImageView.
        RequestOptions requestOptions = RequestOptions.bitmapTransform(new MultiTransformation<Bitmap>(new CenterCrop()));
        Glide.with(left_photo.getContext()).load(profile.img).apply(requestOptions).into(left_photo);
        tv_nickname.setText(profile.nickname);

        IMV3Controller.getInstance(self).showFavDialogFlag(profile.uno+"");

        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The fav button records an analytics event, hands the uno to the controller, and then
        // closes the screen just as cancel does.
        findViewById(R.id.btn_fav).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ga.sendEvent("聊天室","加入最愛-彈跳窗", "UserId[" + profile.uno + "]", 1);
                IMV3Controller.getInstance(self).FavStatusClick(profile.uno+"");
                onBackPressed();
            }
        });

    }



}
