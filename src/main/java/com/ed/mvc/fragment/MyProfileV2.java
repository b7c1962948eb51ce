/*
 * Shows the profile of the user number held in UserConfig: a square, swipeable photo header over a
 * scrolling block of name, age, city, mood post, date offer, personal details, wishes and about-me
 * text. After init wires the views, initProfileRunnable runs on a background thread. It first
 * posts a cached copy of the profile for a quick render, then requests a fresh copy over HTTP.
 * Both results reach the UI through handler, which parses, stores and binds them via initView. The
 * profile field is shared by the background thread, the handler and the click listeners, which
 * read it when tapped.
 */
package com.ed.mvc.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;
import com.galsarex.config.AppConfig;
import com.galsarex.config.UserConfig;
import com.galsarex.dating.DatingSetup;
import com.galsarex.function.RareFunction;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.obj_gson.ProfileInfoV2;
import com.galsarex.part.IpartFragment;
import com.galsarex.part.MainActivity;
import com.galsarex.photo.uploadMyPhoto;
import com.galsarex.ui.MyScrollView;
import com.ed.mvc.listener.MyScrollListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import galsarex.com.eddate.R;

public class MyProfileV2 extends IpartFragment implements MyScrollListener {
    public static IpartFragment newInstance() {
        return new MyProfileV2();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.z_ed_frag_myprofilev2, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // init must run first, because it fills the view fields that the handler and initView use
        // when the loaded profile arrives.
        init();
        LoadProdile();
    }

    private View progress, html;
    private TextView photonumber;
    private View div_profile_header, div_metadata;
    private ViewPager pager_photos;
    private PhotoPagerAdapter photosAdapter;
    private DisplayMetrics display;

    /**
     * Each call starts its own thread, and results are applied in the order their handler messages
     * arrive.
     */
    private void LoadProdile() {
        (new Thread(initProfileRunnable)).start();
    }

    @Override
    public void onResume() {
        super.onResume();
        ga.setNowScreenName("我的檔案");
        // The menu is disabled while this page is in front and re-enabled in onPause; a
        // NullPointerException from these calls is printed and otherwise ignored.
        try {
            MainActivity.getMain().CloseTag();
            MainActivity.getMain().setMenuEnable(false);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        RareFunction.debug("Profile V2 onResume");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        RareFunction.debug("Profile V2 onActivityResult");
        try {
            MainActivity.getMain().CloseTag();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // Request code 117 is the one passed when the photo upload screen is launched from
        // tv_updatephoto; result codes 54, -54 and 89 each reload the profile, and any other
        // result leaves the page as it is.
        if (requestCode == 117) {
            switch (resultCode) {
                case -54:
                case 54:
                    (new Thread(initProfileRunnable)).start();
                    break;
                case 89:
                    (new Thread(initProfileRunnable)).start();
                    break;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            MainActivity.getMain().setMenuEnable(true);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void init() {

        html = getView();
        // An empty click listener makes the header clickable, so taps on it are consumed rather
        // than reaching the views beneath.
        html.findViewById(R.id.head).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        display = getActivity().getResources().getDisplayMetrics();
        MyScrollView scrollView = (MyScrollView) getView().findViewById(lib.image.R.id.scrollView);
        scrollView.setOnScrollChangeListener(this);

        pager_photos = (ViewPager) getView().findViewById(R.id.pager_photos);
        pager_photos.setOnPageChangeListener(photochange);
        div_profile_header = getView().findViewById(R.id.div_profile_header);
        div_metadata = getView().findViewById(R.id.div_metadata);
        photonumber = getView().findViewById(R.id.photonumber);
        getView().findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                self.onBackPressed();
            }
        });
        // The header is a square as wide as the screen, and the metadata block starts
        // profile_name_height above the header's bottom edge so the name row overlaps the photo.
        // For example, a width of 1080 px and a 120 px name height give a top margin of 960 px.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(display.widthPixels, display.widthPixels);
        div_profile_header.setLayoutParams(lp);
        lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, display.widthPixels - self.getResources().getDimensionPixelSize(R.dimen.profile_name_height), 0, 0);
        div_metadata.setLayoutParams(lp);
        progress = html.findViewById(R.id.progress);
        progress.setVisibility(View.VISIBLE);
    }

    private ProfileInfoV2 profile;
    /**
     * Built with the default constructor, so handleMessage runs on the looper of the thread that
     * created the fragment, and all view changes from the background loader happen there. Message
     * 1 carries a fresh result, 99 means a cached profile is already in the field, and -1 makes
     * div_close_file visible.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {
            RareFunction.debug("AiOut", "profile handler(" + msg.what + ") = " + msg.getData(), 2);
            switch (msg.what) {
                case 1:
                    // Kept so that a failed parse or bind can fall back to whatever was shown
                    // before.
                    ProfileInfoV2 previous = profile;
                    try {
                        RareFunction.debug("AiOut", "Normal return", 3);

                        Gson gson = new Gson();
                        // Message 1 carries the server JSON under "result". If parsing or binding
                        // fails, the previous profile is kept and the progress view is hidden.
                        profile = gson.fromJson(msg.getData().getString("result"), new TypeToken<ProfileInfoV2>() {
                        }.getType());
                        // The listeners read the profile field at tap time, so they send the
                        // latest parsed profile rather than the one current when they were set.
                        html.findViewById(R.id.tv_updatephoto).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(self, uploadMyPhoto.class);
                                intent.putExtra("profile", profile);
                                self.startActivityForResult(intent, 117);
                            }
                        });
                        html.findViewById(R.id.iv_edit).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                self.EditProfile("all", profile);
                            }
                        });
                        // An empty vip_day hides the limit line; otherwise every "##" in the
                        // template is replaced by it, so with "5" a template such as "## days"
                        // becomes "5 days".
                        if (profile.vip_day.length() <= 0) {
                            html.findViewById(R.id.tv_viplimit).setVisibility(View.GONE);
                        } else {
                            html.findViewById(R.id.tv_viplimit).setVisibility(View.VISIBLE);
                            ((TextView) html.findViewById(R.id.tv_viplimit)).setText(self.getString(R.string.ezdating_string00000196).replaceAll("##", profile.vip_day));
                        }
                        initView();
                        // Saving after a successful bind gives the next load a cached copy to show
                        // through message 99.
                        profile.Save(self);
                        progress.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                        profile = previous;
                        // With no earlier profile there is nothing to show, so the pager and both
                        // action buttons are cleared instead.
                        if (profile != null) {
                            initView();
                        } else {
                            pager_photos.setAdapter(null);
                            html.findViewById(R.id.tv_updatephoto).setOnClickListener(null);
                            html.findViewById(R.id.iv_edit).setOnClickListener(null);
                        }
                        progress.setVisibility(View.GONE);
                    }
                    break;
                case 99:
                    // The runnable has already assigned the cached profile, so only binding is
                    // needed here; the HTTP result may replace it afterwards through message 1.
                    initView();
                    progress.setVisibility(View.GONE);
                    break;
                case -1:
                    html.findViewById(R.id.div_close_file).setVisibility(View.VISIBLE);
                    progress.setVisibility(View.GONE);
                    break;
            }
        }
    };
    /**
     * Shared by the first load and by every reload after the upload screen returns.
     */
    Runnable initProfileRunnable = new Runnable() {


        @Override
        public void run() {


            // Assigned directly from the background thread. When the cache is empty, profile stays
            // null and only the HTTP response updates the page. The handler's cases 1 and -1 match
            // the two codes passed to HttpLoader below, which sends the user number as the fno
            // parameter.
            profile = ProfileInfoV2.Load(self, UserConfig.getInstance().UNO + "");
            if (profile != null) {
                handler.sendEmptyMessage(99);
            }

            (new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/gt3/user?", handler, 1, -1)).set_paraData("fno", UserConfig.getInstance().UNO).setGet().start();
        }
    };

    /**
     * Rebuilds every bound view from the profile field, which must be non-null. It is called for
     * cached and fresh data alike, so each section both shows and hides itself to clear what an
     * earlier profile left behind.
     */
    private void initView() {
        // A new adapter is made for each bind; it copies both arrays, so later changes to the
        // profile's arrays do not reach the pages.
        photosAdapter = new PhotoPagerAdapter(profile.photo, profile.photo_open);
        pager_photos.setAdapter(photosAdapter);
        // The counter appears only for two or more photos; with three photos and the pager on its
        // first page it reads "1/3".
        if (profile.photo == null || profile.photo.length <= 1) {
            photonumber.setVisibility(View.GONE);
        } else {
            photonumber.setVisibility(View.VISIBLE);
            photonumber.setText("" + (pager_photos.getCurrentItem() + 1) + "/" + profile.photo.length);
        }
        ((TextView) html.findViewById(R.id.tv_window_title)).setText(profile.nickname);
        ((TextView) html.findViewById(R.id.bigname)).setText(profile.nickname);
        ((TextView) html.findViewById(R.id.bigage)).setText("" + profile.age);
        ((TextView) html.findViewById(R.id.tv_city)).setText(profile.city_c + " " + profile.astro_c);
        ((TextView) html.findViewById(R.id.tv_sign)).setText(profile.signature);
        // The mood section is shown only for a non-empty message, and its photo is center-cropped
        // to the ImageView by Glide.
        if (profile.moodpost_msg != null && profile.moodpost_msg.length() > 0) {
            html.findViewById(R.id.div_moodpost).setVisibility(View.VISIBLE);
            ImageView moodpost_photo = (ImageView) html.findViewById(R.id.iv_mood);
            ((TextView) html.findViewById(R.id.tv_mood)).setText(profile.moodpost_msg);
            html.findViewById(R.id.div_moodpost).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    self.MurMur_OtherClick(UserConfig.getInstance().UNO, true);
                    ga.sendEvent("我的檔案", "自拍", null, 1);
                }
            });
            RequestOptions options = RequestOptions.bitmapTransform(new MultiTransformation(
                    new CenterCrop()
            ));
            Glide.with(moodpost_photo.getContext()).load(profile.moodpost_photo).apply(options).into(moodpost_photo);

        } else {
            html.findViewById(R.id.div_moodpost).setVisibility(View.GONE);
        }
        // want_to_date_pay holds a number as text, and the date section shows only when it is
        // non-empty and parses to zero or more. want_to_date_type is parsed the same way and used
        // as an index into DatingSetup.type to pick the icon.
        if (profile.want_to_date_pay.length() > 0 && Integer.valueOf(profile.want_to_date_pay) > -1) {
            DatingSetup setup = new DatingSetup();
            ImageView iv_icon1 = (ImageView) html.findViewById(R.id.iv_icon1);
            iv_icon1.setImageResource(setup.type[Integer.valueOf(profile.want_to_date_type)]);
            ((TextView) html.findViewById(R.id.date_msg)).setText(profile.want_to_date_msg);
            html.findViewById(R.id.div_date).setVisibility(View.VISIBLE);
            html.findViewById(R.id.div_sub_date).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ga.sendEvent("我的檔案", "約會", null, 1);
                    self.DateMyClickInTask(true);
                }
            });
        } else {
            html.findViewById(R.id.div_date).setVisibility(View.GONE);
        }
        // Set when any of figure, race, marriage or wishes is shown, so the surrounding
        // div_other_data block is hidden when all four are empty.
        boolean otherdata_visible = false;
        if (profile.figure_c != null && profile.figure_c.length() > 0) {
            ((TextView) html.findViewById(R.id.tv_figure)).setText(profile.figure_c);
            html.findViewById(R.id.div_figure).setVisibility(View.VISIBLE);
            otherdata_visible = true;
        } else {
            html.findViewById(R.id.div_figure).setVisibility(View.GONE);

        }
        if (profile.race_c != null && profile.race_c.length() > 0) {
            ((TextView) html.findViewById(R.id.tv_race)).setText(profile.race_c);
            html.findViewById(R.id.div_race).setVisibility(View.VISIBLE);
            otherdata_visible = true;
        } else {
            html.findViewById(R.id.div_race).setVisibility(View.GONE);

        }

        if (profile.marriage_c != null && profile.marriage_c.length() > 0) {
            ((TextView) html.findViewById(R.id.tv_marriage)).setText(profile.marriage_c);
            html.findViewById(R.id.div_marriage).setVisibility(View.VISIBLE);
            otherdata_visible = true;
        } else {
            html.findViewById(R.id.div_marriage).setVisibility(View.GONE);

        }

        // Joins the wishes with commas, drops the trailing comma, then turns every comma into a
        // line break: ["a", "b"] gives "a,b," then "a,b" then "a\nb". A comma inside a wish also
        // becomes a break, and a single empty wish yields "" and hides the section.
        StringBuffer sb = new StringBuffer();
        if (profile.wish_c != null) {
            for (String str : profile.wish_c) {
                sb.append(str + ",");
            }
        }
        if (sb.length() > 0) {
            sb.delete(sb.length() - 1, sb.length());
        }
        if (sb.toString().replaceAll(",", "\n").length() > 0) {
            html.findViewById(R.id.div_wish).setVisibility(View.VISIBLE);
            ((TextView) html.findViewById(R.id.tv_wish)).setText(sb.toString().replaceAll(",", "\n"));
            otherdata_visible = true;
        } else {
            html.findViewById(R.id.div_wish).setVisibility(View.GONE);

        }
        if (otherdata_visible) {
            html.findViewById(R.id.div_other_data).setVisibility(View.VISIBLE);
        } else {
            html.findViewById(R.id.div_other_data).setVisibility(View.GONE);
        }
        if (profile.brief != null && profile.brief.length() > 0) {
            html.findViewById(R.id.div_aboutme).setVisibility(View.VISIBLE);
            ((TextView) html.findViewById(R.id.tv_aboutme)).setText(profile.brief);
        } else {
            html.findViewById(R.id.div_aboutme).setVisibility(View.GONE);
        }
        // Tapping the title repeatedly within 5 seconds reveals the user number
        html.findViewById(R.id.tv_window_title).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Debug starts at 1 and rises by one per tap, and the first tap schedules
                // DebugRunable to reset it after 5 seconds. Taps one to three raise it to 4, so
                // the fourth tap within that window shows tv_uno; once it is shown, further taps
                // only keep counting.
                if (Debug >= 4 && html.findViewById(R.id.tv_uno).getVisibility() != View.VISIBLE) {
                    ((TextView) html.findViewById(R.id.tv_uno)).setText(String.valueOf(UserConfig.getInstance().UNO));
                    ((TextView) html.findViewById(R.id.tv_uno)).setVisibility(View.VISIBLE);
                } else {
                    Debug++;
                    if (!isDebugRun) {
                        isDebugRun = true;
                        handler.postDelayed(DebugRunable, 5000);
                    }
                }

            }
        });
        ((TextView) html.findViewById(R.id.tv_likes)).setText(self.getString(R.string.ezdating_string00001010).replaceAll("##", "" + profile.likes));
    }

    ViewPager.OnPageChangeListener photochange = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            // Reads profile.photo at swipe time, which matches the adapter because both come from
            // the same bind; position 2 of 5 photos reads "3/5".
            photonumber.setText("" + (position + 1) + "/" + profile.photo.length);
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    };

    // Moves the photo header at half the scroll speed
    @Override
    public void onScrollChanged(int x, int y, int oldx, int oldy) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(display.widthPixels, display.widthPixels);
        // For example, y = 300 sets a top margin of 150 px; the header is rebuilt as a full-width
        // square on every scroll event.
        lp.setMargins(0, y / 2, 0, 0);
        div_profile_header.setLayoutParams(lp);
    }

    /**
     * Pages through photos, inflating each page on demand with a lock overlay for photos whose
     * photo_open flag is 0; the page view itself is the key object returned to ViewPager.
     */
    class PhotoPagerAdapter extends PagerAdapter {
        private final LayoutInflater inflater = LayoutInflater.from(self);
        private String[] photos;
        private int[] photo_open;
        private int photo_auth;


        public PhotoPagerAdapter(String[] photos, int[] photo_open) {
            // Null arrays stay null and give a count of zero; non-null arrays are copied so later
            // changes by the caller do not affect the pages.
            this.photos = photos == null ? null : photos.clone();
            this.photo_open = photo_open == null ? null : photo_open.clone();

        }

        /**
         * Unlike the constructor, this requires both arrays to be non-null.
         */
        public void notifyDataSetChanged(String[] photos, int[] photo_open) {
            this.photos = photos.clone();
            this.photo_open = photo_open.clone();
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return photos == null ? 0 : photos.length;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            View html = inflater.inflate(R.layout.z_ed_listitem_profilephoto, null);
            ImageView photo = (ImageView) html.findViewById(R.id.photo);
            View lock = html.findViewById(R.id.lock);
            // photo_open is indexed by the same position as photos, so it needs at least as many
            // entries as photos has.
            if (photo_open[position] == 0) {
                lock.setVisibility(View.VISIBLE);
            } else {
                lock.setVisibility(View.GONE);
            }
            String url = photos[position];
            RequestOptions options = RequestOptions.bitmapTransform(new MultiTransformation(
                    new CenterCrop()
            ));
            Glide.with(photo.getContext()).load(url).apply(options).into(photo);
            view.addView(html);
            return html;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Identity comparison works because instantiateItem returns the inflated page view
            // itself as the key.
            return arg0 == arg1;
        }

    }


    /**
     * Tap counter for the title; isDebugRun ensures that only one reset is pending at a time.
     */
    int Debug = 1;
    boolean isDebugRun = false;
    Runnable DebugRunable = new Runnable() {

        @Override
        public void run() {
            // Resets the counter after the 5-second window so that scattered taps never add up to
            // a reveal.
            Debug = 1;
            isDebugRun = false;
        }
    };
}
