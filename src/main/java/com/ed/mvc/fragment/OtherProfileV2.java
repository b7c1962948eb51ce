/*
 * Shows another user's profile, chosen by the "Tno" argument, with a photo pager, profile details
 * and actions to like, chat, report, block and favourite that user. onActivityCreated runs init,
 * which sizes the square photo header, shows a spinner and calls LoadProdile. That starts a worker
 * thread which posts the cached ProfileInfoV2 as message 99 and then requests the profile from the
 * server. The Handler runs on the UI thread and routes every result: it parses the server reply
 * into the shared profile field, redraws with initView, refreshes the favourite label and caches
 * the profile. Locked photos send a private-photo request whose reply comes back through the same
 * Handler as message 4 or -4.
 */
package com.ed.mvc.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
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
import com.galsarex.function.CommonFunction;
import com.galsarex.function.DialogBuilder;
import com.galsarex.function.RareFunction;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.obj_gson.ProfileInfoV2;
import com.galsarex.part.IpartFragment;
import com.galsarex.part.MainActivity;
import com.galsarex.ui.MyScrollView;
import com.ed.mvc.controller.AccountKitController;
import com.ed.mvc.controller.IMV3Controller;
import com.ed.mvc.controller.InterestController;
import com.ed.mvc.listener.MyScrollListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import galsarex.com.eddate.R;

import org.json.JSONObject;

/**
 * Implements MyScrollListener so that the scroll view registered in init delivers its offsets to
 * onScrollChanged, which moves the header.
 */
public class OtherProfileV2 extends IpartFragment implements MyScrollListener {
/**
 * Created lazily by getPrivate and reused on later requests; it stays null until the first
 * private-photo request, which is why the handler checks for null before dismissing.
 */
private ProgressDialog m_progress;
    private View html;
    /**
     * Number of the profile being shown, read from the arguments with a default of 0. It is used
     * as the cache key, the "fno" request parameter, the favourite-status key and the id for
     * report, block and chat.
     */
    private int Tno;
    /**
     * Filled first from the cache on the worker thread, then replaced on the UI thread by the
     * parsed server reply; the listeners set in initView read whatever value it holds when they
     * are tapped.
     */
    private ProfileInfoV2 profile;
    /**
     * Only widthPixels is used: it sizes the square header and sets the metadata offset below it.
     */
    private DisplayMetrics display;

    private ViewPager pager_photos;
    private Button btn_fav;
    private  View progress;

    /**
     * div_submenu is toggled by the more-menu icon and hidden again after a block is confirmed.
     */
    private View div_profile_header, div_metadata, div_submenu;

    private TextView photonumber;

    private PhotoPagerAdapter photosAdapter;
    private InterestController interestController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.z_ed_frag_otherprofilev2, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        RareFunction.debug("profilev2 onActivityCreated ");
        // If checkMobileAuth returns true, the fragment asks to close and init is skipped.
        if (new AccountKitController(self).checkMobileAuth()) {
            self.onBackPressed();
            return;
        }
        // Runs only after the auth check passes, and after the view exists, because init calls
        // getView and getActivity.
        init();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Needs non-null arguments and a created view. The spinner is made visible before LoadProdile,
     * so it stays up until the handler gets message 99, 1 or -1. initStatus reads only the stored
     * favourite status, so it can run before any profile has arrived.
     */
    void init() {
        Tno = getArguments().getInt("Tno", 0);
        html = getView();
        // An empty listener still makes the view clickable, so taps on the header are consumed by
        // it instead of reaching views behind it.
        html.findViewById(R.id.head).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        display = getActivity().getResources().getDisplayMetrics();
        ((MyScrollView)getView().findViewById(lib.image.R.id.scrollView)).setOnScrollChangeListener(this);

        interestController=new InterestController();
        interestController.setContent(self,null);
        pager_photos = (ViewPager) getView().findViewById(R.id.pager_photos);
        pager_photos.setOnPageChangeListener(photochange);
        btn_fav = (Button) getView().findViewById(R.id.btn_fav);
        div_profile_header = getView().findViewById(R.id.div_profile_header);
        div_metadata = getView().findViewById(R.id.div_metadata);
        div_submenu=getView().findViewById(R.id.div_submenu);
        photonumber=(TextView) getView().findViewById(R.id.photonumber);
        getView().findViewById(R.id.btn_home).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                self.onBackPressed();
            }
        });
        // Makes the header a square as wide as the screen; a 1080-pixel-wide display gives a
        // 1080x1080 header.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(display.widthPixels, display.widthPixels);
        div_profile_header.setLayoutParams(params);
        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // The top margin is the header height minus the name strip height, so the name block
        // overlaps the bottom of the photo; for example, 1080 - 120 = 960 pixels.
        params.setMargins(0, display.widthPixels - self.getResources().getDimensionPixelSize(R.dimen.profile_name_height), 0, 0);
        div_metadata.setLayoutParams(params);
        progress=html.findViewById(R.id.progress);
        progress.setVisibility(View.VISIBLE);
        LoadProdile();
        initStatus();
        if (self!=null)
            self.OpenTag();
    }

    /**
     * Runs on the thread started by LoadProdile, so it does not touch views directly. A cached
     * profile is passed to the UI only through message 99. The HttpLoader gets 1 as the code the
     * handler treats as a returned profile and -1 as the code for failure.
     */
    Runnable initProfileRunnable = new Runnable() {
        @Override
        public void run() {
            // show the cached profile first, then refresh it from the server
            profile = ProfileInfoV2.Load(self, "" + Tno);

            if (profile != null) {
                handler.sendEmptyMessage(99);
            }
            new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN_MOBILEAPI + "/gt3/user?"
                    , handler
                    , 1
                    , -1)
                    .set_paraData("fno", Tno)
                    .setGet()
                    .start();
        }
    };

    /**
     * Moves the cache read and the request start off the UI thread; all results come back through
     * the handler.
     */
    private void LoadProdile() {
        new Thread(initProfileRunnable).start();
    }
    /**
     * Counts taps on the title. DebugRunable sets it back to 1 five seconds after the first tap of
     * a burst, and isDebugRun keeps more than one reset from being queued at a time.
     */
    int Debug=1;
    boolean isDebugRun=false;
    Runnable DebugRunable=new Runnable() {
        @Override
        public void run() {
            Debug=1;
            isDebugRun=false;
        }
    };

    /**
     * Called for both message 99 (cached) and message 1 (server), so it can run twice. Each run
     * builds a new adapter and replaces every listener, so the later profile wins. profile must be
     * non-null when it is called.
     */
    private void initView() {
        photosAdapter = new PhotoPagerAdapter(profile.photo, profile.photo_open, profile.photo_auth);
        pager_photos.setAdapter(photosAdapter);
        // The counter appears only when there is more than one photo; with three photos it reads
        // "1/3" on the first page.
        if (profile.photo!=null && profile.photo.length>1){
            photonumber.setVisibility(View.VISIBLE);
            photonumber.setText(pager_photos.getCurrentItem() + 1 + "/" + profile.photo.length);
        }else {
            photonumber.setVisibility(View.GONE);
        }
        ((TextView) html.findViewById(R.id.tv_window_title)).setText(profile.nickname);
        ((TextView) html.findViewById(R.id.bigname)).setText(profile.nickname);
        ((TextView) html.findViewById(R.id.bigage)).setText(profile.age + "");
        ((TextView) html.findViewById(R.id.tv_city)).setText(profile.city_c + " " + profile.astro_c);
        ((TextView) html.findViewById(R.id.tv_sign)).setText(profile.signature);
        // Each tap flips the submenu between visible and gone.
        html.findViewById(R.id.iv_moremenu).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (div_submenu.getVisibility()!=View.VISIBLE){
                    div_submenu.setVisibility(View.VISIBLE);
                }else {
                    div_submenu.setVisibility(View.GONE);
                }
            }
        });
        html.findViewById(R.id.btn_report).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ga.sendEvent("他人檔案","檢舉","UserId["+Tno+"]",1);
                CommonFunction.takeReport(self, String.valueOf(Tno),null,null,null);
            }
        });
        final TextView tv_like= (TextView) html.findViewById(R.id.tv_like);
        // interested equal to "0" means the like is not yet given. bidding_likes is shown only
        // above 1: a value of 5 shows "5", while 1 or 0 shows an empty label.
        if ("0".equals(profile.interested)) {
            tv_like.setBackgroundResource(R.drawable.icon_profile_yes_off);
            if (profile.bidding_likes > 1)
                tv_like.setText("" + profile.bidding_likes);
            else
                tv_like.setText("");
            tv_like.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    interestController.YES(profile);
                    // Marks the like locally and saves the cache, so a later cached load draws the
                    // "on" icon and skips this listener.
                    profile.interested = "1";
                    profile.Save(self);
                    ga.sendEvent("他人檔案", "想見面", "UserId[" + Tno + "]", 1);
                    if (profile.gender.equals("F")) {
                        RareFunction.ToastMsg(self, getString(R.string.ezdating_string00000197));
                    } else {
                        RareFunction.ToastMsg(self, getString(R.string.ezdating_string00000197));
                    }
                    tv_like.setBackgroundResource(R.drawable.icon_profile_yes_on);
                    tv_like.setText("");
                }
            });
        } else {
            tv_like.setBackgroundResource(R.drawable.icon_profile_yes_on);
            tv_like.setText("");
        }
        // Chat is hidden when the current user has the same gender as this profile; the listener
        // below is still attached to the hidden view.
        if (UserConfig.getInstance().gender.equals(profile.gender)) {
            html.findViewById(R.id.tv_chat).setVisibility(View.GONE);
        }
        html.findViewById(R.id.tv_chat).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ga.sendEvent("他人檔案", "聊天", "UserId[" + Tno + "]", 1);

                // If the first call throws, it is retried with an empty nickname. The last
                // argument is true for female users or users with vip equal to 1.
                try {
                    self.Chat1by1V2Click(String.valueOf(Tno), 0, profile.nickname, UserConfig.getInstance().isFemale() || UserConfig.getInstance().vip==1);
                } catch (Exception ex) {
                    self.Chat1by1V2Click(String.valueOf(Tno), 0, "", UserConfig.getInstance().isFemale() || UserConfig.getInstance().vip==1);
                }
            }
        });

        // The mood section appears only for a non-empty message; its photo is loaded by Glide with
        // a centre crop.
        if (profile.moodpost_msg != null && profile.moodpost_msg.length() > 0) {
            html.findViewById(R.id.div_moodpost).setVisibility(View.VISIBLE);
            ImageView mood=(ImageView)html.findViewById(R.id.iv_mood);
            ((TextView) html.findViewById(R.id.tv_mood)).setText(profile.moodpost_msg);
            html.findViewById(R.id.div_moodpost).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    self.MurMur_OtherClick(Tno, true);
                    ga.sendEvent("他人檔案", "自拍", null, 1);
                }
            });

            RequestOptions options = RequestOptions.bitmapTransform(new MultiTransformation<>(new CenterCrop())); // 圖片轉換參數
            Glide.with(mood.getContext()).load(profile.moodpost_photo).apply(options).into(mood); // 加载图片
        } else
            html.findViewById(R.id.div_moodpost).setVisibility(View.GONE);

        // A non-empty want_to_date_pay turns on the date section. want_to_date_type is parsed as
        // an int and used as an index into DatingSetup's type array to choose the icon.
        if (profile.want_to_date_pay.length() > 0) {
            DatingSetup setup = new DatingSetup();
            ((ImageView) html.findViewById(R.id.iv_icon1)).setImageResource(setup.type[Integer.valueOf(profile.want_to_date_type)]);
            ((TextView) html.findViewById(R.id.date_msg)).setText(profile.want_to_date_msg);
            html.findViewById(R.id.div_date).setVisibility(View.VISIBLE);
            html.findViewById(R.id.div_sub_date).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    self.DateOneProfileClick(profile.want_to_date_id, profile.no);
                }
            });
        } else {
            html.findViewById(R.id.div_date).setVisibility(View.GONE);
        }

        // Becomes true if any of the figure, race, marriage or wish rows is shown; the enclosing
        // div_other_data is hidden when none of them is.
        boolean other_data_display = false;
        if (profile.figure_c != null && profile.figure_c.length() > 0) {
            ((TextView) html.findViewById(R.id.tv_figure)).setText(profile.figure_c);
            html.findViewById(R.id.div_figure).setVisibility(View.VISIBLE);
            other_data_display = true;
        } else {
            html.findViewById(R.id.div_figure).setVisibility(View.GONE);
        }
        if (profile.race_c != null && profile.race_c.length() > 0) {
            ((TextView) html.findViewById(R.id.tv_race)).setText(profile.race_c);
            html.findViewById(R.id.div_race).setVisibility(View.VISIBLE);
            other_data_display = true;
        } else {
            html.findViewById(R.id.div_race).setVisibility(View.GONE);
        }
        if (profile.marriage_c != null && profile.marriage_c.length() > 0) {
            ((TextView) html.findViewById(R.id.tv_marriage)).setText(profile.marriage_c);
            html.findViewById(R.id.div_marriage).setVisibility(View.VISIBLE);
            other_data_display = true;
        } else {
            html.findViewById(R.id.div_marriage).setVisibility(View.GONE);
        }
        // Joins wishes with commas, drops the trailing comma and then turns commas into line
        // breaks: ["A","B"] gives "A,B," then "A,B" then "A\nB". A null or empty array leaves it
        // empty, and the wish row is hidden.
        StringBuffer wish = new StringBuffer();
        if (profile.wish_c != null)
            for (String s : profile.wish_c) {
                wish.append(s + ",");
            }
        if (wish.length() > 0)
            wish.delete(wish.length() - 1, wish.length());
        if (wish.toString().replaceAll(",", "\n").length() > 0) {
            html.findViewById(R.id.div_wish).setVisibility(View.VISIBLE);
            ((TextView) html.findViewById(R.id.tv_wish)).setText(wish.toString().replaceAll(",", "\n"));
            other_data_display = true;
        } else {
            html.findViewById(R.id.div_wish).setVisibility(View.GONE);
        }
        if (other_data_display)
            html.findViewById(R.id.div_other_data).setVisibility(View.VISIBLE);
        else
            html.findViewById(R.id.div_other_data).setVisibility(View.GONE);

        if (profile.brief != null && profile.brief.length() > 0) {
            html.findViewById(R.id.div_aboutme).setVisibility(View.VISIBLE);
            ((TextView) html.findViewById(R.id.tv_aboutme)).setText(profile.brief);
        } else {
            html.findViewById(R.id.div_aboutme).setVisibility(View.GONE);
        }
        // Drawn last so the block button reflects the is_black value of the profile just loaded.
        setBlockView();

        // repeated taps on the title within a few seconds reveal the user number
        html.findViewById(R.id.tv_window_title).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fourth tap within the five-second window reveals the number: the first three
                // taps raise Debug from 1 to 4, and the fourth sees Debug >= 4 while tv_uno is
                // still hidden. Once it is shown, further taps only keep counting.
                if (Debug>=4 && html.findViewById(R.id.tv_uno).getVisibility()!=View.VISIBLE){
                    ((TextView)html.findViewById(R.id.tv_uno)).setText(String.valueOf(profile.no));
                    ((TextView)html.findViewById(R.id.tv_uno)).setVisibility(View.VISIBLE);
                }else {
                    Debug++;
                    if (!isDebugRun){
                        isDebugRun=true;
                        // Queued on the same handler, so the reset runs on the UI thread together
                        // with the taps.
                        handler.postDelayed(DebugRunable,5000);
                    }
                }
            }
        });

    }

    /**
     * When is_black is 1 the button shows the blocked text and gets no listener. Otherwise the
     * listener checks is_black again at tap time before asking for confirmation.
     */
    private void setBlockView() {
        Button btn = (Button) html.findViewById(R.id.btn_block);
        if (profile.is_black == 1) {
            btn.setText(R.string.ezdating_string00000391);
            btn.setOnClickListener(null);
        } else {
            btn.setText(R.string.ezdating_string00000040);
            btn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (profile.is_black == 0) {
                        ga.sendEvent("他人檔案", "封鎖", "UserId[" + Tno + "]", 1);
                        block();
                    }

                }
            });
        }
    }

    /**
     * Asks for confirmation first. On yes, the block request is started with this handler, and the
     * button plus submenu are updated right away rather than when a reply arrives.
     */
    private void block() {
        final DialogBuilder talk = new DialogBuilder(self, 0);
        talk.setMessage(getString(R.string.ezdating_string00000234))
                .setYesClick(getString(R.string.ezdating_string00000148), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        talk.dismiss();
                        CommonFunction.addBadFriend(String.valueOf(Tno), handler);
                        Button btn = (Button) html.findViewById(R.id.btn_block);
                        btn.setText(R.string.ezdating_string00000391);
                        btn.setOnClickListener(null);
                        div_submenu.setVisibility(View.GONE);
                    }
                })
                .setNoClick(getString(R.string.ezdating_string00000005),
                        new OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                talk.dismiss();
                            }
                        })
                .show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Turns the main menu off while this profile is in front; onPause turns it back on. If
        // MainActivity.getMain() yields null, the NullPointerException is printed instead of
        // stopping the app.
        try {
            MainActivity.getMain().setMenuEnable(false);
        }
        catch(NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            MainActivity.getMain().setMenuEnable(true);
        }
        catch(NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * arg0 is the zero-based page index, so the third page shows "3/" followed by the photo count.
     */
    OnPageChangeListener photochange = new OnPageChangeListener() {
        @Override
        public void onPageSelected(int arg0) {
            photonumber.setText(arg0+1+"/"+profile.photo.length);
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    };

    /**
     * With a status of 0x13, 0x13 & 0x10 equals 0x10 and the favourite label is used; with 0x03
     * the result is 0 and the other label is used. The listener is set again on each call but is
     * always the same favClick object.
     */
    private void initStatus() {
        // bit 0x10 of the fav status marks the user as a favourite
        if ((IMV3Controller.getInstance(self).getFavStatus("" + Tno) & 0x10)==0x10)
            btn_fav.setText(self.getString(R.string.ezdating_string00000404));
        else
            btn_fav.setText(self.getString(R.string.ezdating_string00000403));
        btn_fav.setOnClickListener(favClick);
    }

    /**
     * Moves the header down by half of the scroll offset, so it scrolls at half speed: t = 400
     * gives a top margin of 200. The square size is rebuilt on each call.
     */
    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        RareFunction.debug("profilev2 scroll y = " + t);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(display.widthPixels, display.widthPixels);
        params.setMargins(0, t/2, 0, 0);
        div_profile_header.setLayoutParams(params);
    }

    /**
     * The no-argument constructor binds to the looper of the thread that builds the fragment, so
     * messages from the worker thread and HttpLoader are handled there.
     */
    private android.os.Handler handler = new android.os.Handler(){
        @Override
        public void handleMessage(Message message) {
            RareFunction.debug("AiOut", "profile handler(" + message.what + ") = " + message.getData(), 2);
            switch (message.what) {
                // The private-photo request failed: the dialog is closed if it exists and a
                // generic error toast is shown.
                case -4:
                    if (m_progress != null) {
                        m_progress.dismiss();
                    }
                    if (self != null)
                        RareFunction.ToastMsg(self, self.getString(R.string.ezdating_string00000236));
                    break;
                // The profile request failed: the closed-profile panel is shown and the spinner is
                // hidden.
                case -1:
                    html.findViewById(R.id.div_close_file).setVisibility(View.VISIBLE);
                    progress.setVisibility(View.GONE);
                    break;
                case 1:
                    try {
                        RareFunction.debug("AiOut", "Normal return", 3);
                        // The JSON in "result" replaces any cached profile. A null parse result
                        // closes all fragments and returns before any view is touched.
                        profile = new Gson().fromJson(message.getData().getString("result"), new TypeToken<ProfileInfoV2>() {
                        }.getType());
                        if (profile == null) {
                            self.ClosedisplayALLFragment();
                            return;
                        }
                        // The server's chat_status is stored before initStatus, so the favourite
                        // label comes from the fresh value. Save then updates the cache for the
                        // next cached load.
                        IMV3Controller.getInstance(self).setFavStatus("" + Tno, profile.chat_status);
                        initView();
                        initStatus();
                        profile.Save(self);
                        progress.setVisibility(View.GONE);

                    } catch (Exception e) {
                        // On a parse or drawing error only the spinner is hidden, so any view
                        // drawn from the cache stays on screen.
                        e.printStackTrace();
                        progress.setVisibility(View.GONE);
                    }
                    break;
                case 4:
                    if (m_progress != null) {
                        m_progress.dismiss();
                    }
                    try {
                        String result = message.getData().getString("result");
                        JSONObject jobj = new JSONObject(result);
                        // Field "s" picks the toast: 1 is success, -9 has its own message, and
                        // anything else (including a missing field, which defaults to -1) gets the
                        // generic error.
                        int s = jobj.optInt("s", -1);
                        if (s == 1)
                            RareFunction.ToastMsg(self, self.getString(R.string.ezdating_string00000449));
                        else if (s == -9)
                            RareFunction.ToastMsg(self, self.getString(R.string.ezdating_string00000446));
                        else
                            RareFunction.ToastMsg(self, self.getString(R.string.ezdating_string00000236));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 99:
                    // Draws the cached profile and hides the spinner; the server reply may redraw
                    // it later as message 1. The case then runs into the default break.
                    initView();
                    progress.setVisibility(View.GONE);
                default:
                    break;
            }
        }
    };

    View.OnClickListener favClick=new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The event is chosen from the bit before toggling, so removing a favourite logs the
            // removal event. After FavStatusClick, initStatus reads the status again to update the
            // label.
            if ((IMV3Controller.getInstance(self).getFavStatus("" + Tno)& 0x10)==0x10)
                ga.sendEvent("他人檔案","取消最愛","UserId["+Tno+"]",1);
            else
                ga.sendEvent("他人檔案","加入最愛","UserId["+Tno+"]",1);
            IMV3Controller.getInstance(self).FavStatusClick(""+Tno);
            initStatus();
        }
    };

    private void getPrivate() {
        // Only female users or users with vip equal to 1 may request private photos; others get a
        // toast and nothing is sent.
        if (!(UserConfig.getInstance().isFemale() || UserConfig.getInstance().vip==1)) {
            RareFunction.ToastMsg(self, self.getString(R.string.ezdating_string00000456));
            return;
        }
        if (m_progress == null) {
            m_progress = new ProgressDialog(self);
            m_progress.setMessage(getResources().getString(R.string.ezdating_string00000259));
        }
        m_progress.show();
        // POSTs uId to the private-photo endpoint; the handler receives 4 for a reply and -4 for
        // failure.
        new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_IMV2_DOMAIN + AppConfig.IMV2_REGPRIVATE, handler, 4, -4)
                .set_paraData("uId", Tno).setPost().start();
    }

   /**
    * Builds one page per photo. photo_open is read by the same index as photos, and photo_auth
    * applies to all of them.
    */
   class PhotoPagerAdapter extends PagerAdapter {
        private String[] photos;
        private int[] photo_open;
        private int photo_auth;
        private final LayoutInflater inflater = LayoutInflater.from(OtherProfileV2.this.self);

        public PhotoPagerAdapter(String[] photos, int[] open, int auth){
            // Copies the arrays, so later changes to the profile's arrays do not change pages
            // already in the adapter.
            this.photos = photos == null ? null : photos.clone();
            this.photo_open = open == null ? null : open.clone();
            this.photo_auth = auth;
        }

        /**
         * Unlike the constructor, this overload clones without null checks, so both arrays must be
         * non-null.
         */
        public void notifyDataSetChanged(String[] photos, int[] open, int auth) {
            this.photos = photos.clone();
            this.photo_open = open.clone();
            photo_auth = auth;
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // With no photo array the pager shows zero pages.
            if (photos == null) {
                return 0;
            }
            return photos.length;
        }

        /**
         * Removes the page view returned by instantiateItem; isViewFromObject relies on the page
         * object and its view being the same object.
         */
        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            //noinspection ConstantConditions
            collection.removeView((View) view);
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            View view = inflater.inflate(R.layout.z_ed_listitem_profilephoto, null);
            ImageView iv_photo = (ImageView) view.findViewById(R.id.photo);
            View div_authorize = view.findViewById(R.id.authorize);
            View iv_lock = view.findViewById(R.id.lock);
            // The authorize overlay appears only when the photo is closed and photo_auth is 0, and
            // tapping it calls getPrivate. The lock appears for every closed photo: with open 0
            // and auth 1, only the lock shows.
            if (photo_open[position] == 0 && photo_auth == 0) {
                div_authorize.setVisibility(View.VISIBLE);
                div_authorize.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getPrivate();
                    }
                });
            }else {
                div_authorize.setVisibility(View.GONE);
            }
            if (photo_open[position] == 0) {
                iv_lock.setVisibility(View.VISIBLE);
            }else {
                iv_lock.setVisibility(View.GONE);
            }
            String photo_path= photos[position];
            RequestOptions options = RequestOptions.bitmapTransform(new MultiTransformation<>(new CenterCrop())); // 圖片轉換參數
            Glide.with(iv_photo.getContext()).load(photo_path).apply(options).into(iv_photo); // 加载图片
            // The view is added to the pager and then returned as the page key, which
            // isViewFromObject compares by identity.
            collection.addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

    }
}
