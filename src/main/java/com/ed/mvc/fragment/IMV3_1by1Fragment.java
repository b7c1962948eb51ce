/*
 * Shows and drives a one-to-one chat with the user whose number is held in the static tno.
 * onActivityCreated reads the fragment arguments and registers a broadcast receiver, then calls
 * initView and init. init loads local messages on the GeneralService pool; handler case 1 then
 * runs FirstCheckRunnable, which fetches the server copy, stores it through getOneListPauser and
 * hands the merged list to case 2. Text, sticker, photo and voice sends each build an
 * IMV2_MessageInfo, append it to msgs marked uploading and finish the request on the pool, setting
 * msg_id to the server id or to errorMid_id plus temp_key. Pool threads report back to the UI only
 * through handler messages and runOnUiThread, and ChatAdapter draws from its own sorted copy of
 * msgs.
 */
package com.ed.mvc.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.baoyz.widget.PullRefreshLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;
import com.galsarex.config.AppConfig;
import com.galsarex.config.UserConfig;
import com.galsarex.db.ChatPicDB;
import com.galsarex.db.iPartDB;
import com.galsarex.function.CommonFunction;
import com.galsarex.function.DialogBuilder;
import com.galsarex.function.RareFunction;
import com.galsarex.function.StringParser;
import com.galsarex.im.Feeling;
import com.galsarex.im.FeelingAdapter;
import com.galsarex.imv2.IMV2_MessageInfo;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.moudle.PicText;
import com.galsarex.obj_class.ChatPic;
import com.galsarex.obj_class.Profile;
import com.galsarex.part.HorizontalPager;
import com.galsarex.part.IpartFragment;
import com.galsarex.part.MainActivity;
import com.galsarex.photo.PhotoShow;
import com.galsarex.record.Error_log;
import com.ed.mvc.activity.EDBillActivity;
import com.ed.mvc.activity.IMFavDialogActivity;
import com.ed.mvc.adapter.CusMessageAdapter;
import com.ed.mvc.adapter.LocalImagesAdapter;
import com.ed.mvc.controller.AccountKitController;
import com.ed.mvc.controller.IMV3Controller;
import com.ed.mvc.controller.ImagePickerController;
import com.ed.mvc.controller.RecorderController;
import com.ed.mvc.listener.RecorderListener;
import com.ed.mvc.tool.DeviceTool;
import com.ed.mvc.tool.JSONPauser;
import com.ed.mvc.tool.MathTool;
import com.ed.mvc.tool.MyStyleDrawable;
import com.ed.mvc.tool.OpenGallery;
import com.ed.mvc.tool.PermissionTool;
import com.ed.mvc.type.RecorderStatus;
import com.kbeanie.multipicker.api.ImagePicker;

import galsarex.com.eddate.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.image.PhotoEditorActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * self and ga are not declared in this class, so they come from the IpartFragment hierarchy; self
 * is used as the host Activity for dialogs, system services, runOnUiThread and
 * startActivityForResult.
 */
public class IMV3_1by1Fragment extends IpartFragment {

    @BindView(R.id.pagger)
    HorizontalPager pagger;
    @BindView(R.id.tv_window_title)
    TextView tv_window_title;
    /**
     * Grid of images sent or received in this chat, laid out three per row by initLocalImages and
     * refreshed by handler case 10.
     */
    @BindView(R.id.local_images_rec)
    RecyclerView local_images_rec;

    /**
     * Editor and button that add a new phrase to the custom-message list in the emoticon panel
     * (see initCusMsg).
     */
    @BindView(R.id.cus_msg_edit)
    EditText cus_msg_edit;
    @BindView(R.id.cus_msg_send)
    Button cus_msg_send;
    /**
     * Main conversation list backed by ChatAdapter; its scroll listener is attached only in
     * handler case 1, after the first local load, so older pages cannot be requested before then.
     */
    @BindView(R.id.list)
    ListView list;
    /**
     * Message input; its unsent text is kept in SharedPreferences under "lastMessage_" + tno and
     * restored by init.
     */
    @BindView(R.id.edt_msg)
    EditText edt_msg;
    /**
     * Press-and-hold button for voice recording, handled by btn_recorderTouch.
     */
    @BindView(R.id.btn_recorder)
    Button btn_recorder;
    /**
     * Shows recording time as mm:ss while recorderRunnable runs, and "00:00" once it ends.
     */
    @BindView(R.id.recorder_time)
    TextView recorder_time;

    /**
     * Banner for an incoming message that arrives while the user is scrolled away from the bottom;
     * chatScroll hides it once the last row is on screen.
     */
    @BindView(R.id.showtext)
    TextView showtext;
    @BindView(R.id.btn_fav)
    Button btn_fav;
    /**
     * Shows how many messages from other conversations arrived while this chat was open.
     */
    @BindView(R.id.newchatcount)
    TextView newchatcount;

    @BindView(R.id.gv_photos)
    GridView gv_photos;
    @BindView(R.id.black_view)
    View black_view;
    /**
     * Spinner for loading older messages; handleMessage hides it at the start of every message it
     * processes.
     */
    @BindView(R.id.beforeProgress)
    ProgressBar beforeProgress;
    /**
     * Sub-menu opened and closed by checkSubMenu from the more-menu icon.
     */
    @BindView(R.id.div_submenu)
    View div_submenu;
    @BindView(R.id.tab_feel)
    TextView tab_feel;
    @BindView(R.id.tab_msg)
    TextView tab_msg;
    /**
     * Hint shown in the image grid when localImages is null or empty.
     */
    @BindView(R.id.tv_nopic)
    TextView tv_nopic;
    /**
     * Pull-to-refresh container; initRefresh makes it stop right away, so pulling shows only the
     * animation.
     */
    @BindView(R.id.refresh)
    PullRefreshLayout refresh;
    /**
     * Voice recorder panel, opened and closed by changing its height (showRecorder, closeRecoder)
     * rather than its visibility.
     */
    @BindView(R.id.div_recorder)
    View div_recorder;
    /**
     * Emoticon panel; div_feelview further down is bound to the same view id, so both fields refer
     * to one view.
     */
    @BindView(R.id.div_feel)
    View div_feel;
    /**
     * List of custom phrases; tapping one appends it to edt_msg.
     */
    @BindView(R.id.cusmsg_list)
    ListView cusmsg_list;


    /**
     * Partner's user number as a string. Being static, it is shared by every instance and read
     * directly by SendRecorder and onDestroy; onDestroy resets it to "". It must be numeric
     * because the profile click and the favourite dialog pass it to Integer.parseInt.
     */
    public static String tno="";
    /**
     * Partner's display name, shown as the window title on pager screen 0.
     */
    public String name = "";
    /**
     * Read from the arguments with default 0; a send that gets s == -2 from the server sets it to
     * 5.
     */
    public int close_by_user = -1;
    public boolean isOpen = false;
    /**
     * Root view cached by initView so later callbacks can call findViewById without calling
     * getView again.
     */
    private View html;

    /**
     * Created lazily by agreePrivate and dismissed by handler case 6 or -6.
     */
    private ProgressDialog m_progress;
    /**
     * "ppl" object from the latest chat-detail response, keyed by user number; outgoing messages
     * read their sender data from it. It stays null until getOneListPauser first parses a response
     * that has it.
     */
    private JSONObject ppl;
    /**
     * URL of the next older page, built from the response's "nextKey"; when it is null or empty,
     * LoadBefore does nothing.
     */
    private String nxtUri;

    /**
     * The fragment's working list of messages. Pool threads replace it in initMessage, and the UI
     * thread appends to it, merges into it and removes from it. The adapter works on a sorted
     * copy, so changes here show only after adapter.notifyDataSetChanged(msgs).
     */
    private ArrayList<IMV2_MessageInfo> msgs = new ArrayList<>();

    private ChatAdapter adapter;
    /**
     * Keeps FirstCheckRunnable from running while a load is in progress; the initMessage task sets
     * it and handler cases 1 and 2 clear it.
     */
    private boolean isLoading = false;
    /**
     * Keeps a second LoadBefore from starting while one is running; handler cases -3 and 3 clear
     * it, as does the empty-result path in LoadBefore.
     */
    private boolean beforeLoading = false;
    /**
     * Set by LoadBefore when no older local messages remain; after that, chatScroll stops asking
     * for more.
     */
    private boolean isTopEnd = false;
    private  SharedPreferences chat_sp;

    private IMV3Controller imv3;
    private iPartDB iPartdb;
    private ChatPicDB db;

    /**
     * Fixed pool of three threads created in init and shut down in onDestroy. All network and
     * database work goes through it, so up to three sends can run at once and finish in any order;
     * the adapter re-sorts its copy on each notify.
     */
    private ExecutorService GeneralService;

    /**
     * Added to System.currentTimeMillis() when an outgoing message is first stamped with setTs. A
     * message made at time t holds t + 1471228928 until a successful send replaces ts with the
     * server's value.
     */
    private final long temptime = 1471228928L;
    private boolean isEnd;
    /**
     * Failure marker: a message that could not be sent gets msg_id = this prefix + temp_key.
     * ChatAdapter tests msg_id.contains(prefix) to show the warning icon that offers resend or
     * delete.
     */
    private final String errorMid_id = "298rDJFHH";
    /**
     * Recorder button bounds captured on ACTION_DOWN in parent coordinates; ACTION_UP tests the
     * release point against them to choose between sending and cancelling.
     */
    private Rect rect;
    Uri chioceImage;

    /**
     * Count of messages received from other users' chats while this one is open (see
     * ChatBroadcastReceiver).
     */
    private int newchatCount = 0;
    /**
     * Partner-side and own message counts. Handler case 4 shows the favourite dialog only when
     * both are at least 5. initMsgCount adds the whole list to them on every handler case 2
     * without resetting them first.
     */
    private int friendMsgCount = 0;
    private int myMsgCount = 0;
    /**
     * Image paths or URLs for the grid, replaced from the pool by imv3.GetLocalImage and appended
     * to after photo sends and received photos.
     */
    private ArrayList<String> localImages = new ArrayList<>();
    private GridLayoutManager gridLayoutManager;
    LocalImagesAdapter localImagesAdapter;
    private CusMessageAdapter cusMessageAdapter;

    private OpenGallery openGallery;
    private ImagePicker imagePicker;
    private ImagePickerController imagePickerController;
    private RecorderController recorderController;
    /**
     * Block state from the server's "block" field. The block button moves it 0→1 or 2→3 when
     * adding and 1→0 or 3→2 when removing; ParseCloseByUser treats "1" and "3" alike and gives "2"
     * its own text.
     */
    private String block="0";
    /**
     * Android recreates fragments through the public no-argument constructor, so the chat's inputs
     * come from getArguments() rather than from constructor parameters.
     */
    public IMV3_1by1Fragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.imv2_detail, null);
        ButterKnife.bind(this, view);
        return view;
    }

    /**
     * Setup order is arguments, receiver, initRefresh, initView, then init. initView must come
     * before init because it creates adapter and the listeners, and the background loads started
     * by init report to handler cases that use them.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // When checkMobileAuth() returns true the fragment asks the activity to go back, but the
        // method does not return, so the rest of the setup still runs.
        AccountKitController accountKitController = new AccountKitController(self);
        //判斷是否需要驗證
        if(accountKitController.checkMobileAuth()) {
            self.onBackPressed();
        }

        // The arguments must be present and hold "tno" and "name"; close_by_user defaults to 0 and
        // isopen to false when missing.
        tno = getArguments().getString("tno");
        name = getArguments().getString("name");
        close_by_user = getArguments().getInt("close_by_user", 0);
        isOpen = getArguments().getBoolean("isopen", false);
        // Listens for AppConfig.BROADCAST_SENDMESSAGE intents; onDestroy unregisters the receiver
        // inside a try so a second unregister cannot throw out of it.
        if(self != null)
            self.registerReceiver(ChatBroadcastReceiver,new IntentFilter(AppConfig.BROADCAST_SENDMESSAGE));

        // Global flags telling the rest of the app that a chat with tno is open; onDestroy clears
        // both.
        AppConfig.isInChat = true;

        initRefresh();
        initView();
        init();

        // The title follows the pager: screen 0 shows the partner's name, every other screen shows
        // one fixed string resource.
        pagger.setOnScreenSwitchListener(new HorizontalPager.OnScreenSwitchListener() {
            public void onScreenSwitched(final int screen) {
                if (screen == 0) {
                    tv_window_title.setText(name);
                } else {
                    tv_window_title.setText(self.getString(R.string.ezdating_string00000489));
                }
            }
        });
        AppConfig.chatingUno = tno;

    }




    /**
     * Sets the custom drawable and colour for the pull-to-refresh control. The listener turns
     * refreshing off at once, so the gesture loads nothing.
     */
    void initRefresh() {
        final MyStyleDrawable drawable = new MyStyleDrawable(self, refresh);
        refresh.setRefreshDrawable(drawable);

        // 設定刷新動畫顏色
        refresh.setColorSchemeColors(getResources().getColor(R.color.refresh_drawable_arraw));

        // 下拉刷新回呼
        refresh.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //仿refresh
                refresh.setRefreshing(false);
            }
        });
    }

    private void initView() {
        // getView() is already non-null here because onActivityCreated runs after onCreateView has
        // returned the view.
        html = getView();

        getView().findViewById(R.id.ibtn_photo).setOnClickListener(uploadClickListener);

        tv_window_title.setText(name);
        // recorderListener is a field initializer, so it is set before onActivityCreated and can
        // be handed to the controller here.
        recorderController=new RecorderController(self,recorderListener);

        openGallery = new OpenGallery(this);
        imagePicker = new ImagePicker(self);
        imagePickerController = new ImagePickerController(this);

        // msgs is still empty at this point; the adapter is filled later through
        // notifyDataSetChanged(msgs) from the handler cases.
        adapter = new ChatAdapter(msgs);
        list.setAdapter(adapter);

        // The dimming overlay works as an outside tap: it hides itself and the emoticon panel,
        // collapses the recorder and hides the keyboard.
        black_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    black_view.setVisibility(View.GONE);
                    div_feel.setVisibility(View.GONE);
                    closeRecoder();

                    InputMethodManager imm = (InputMethodManager) self.getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(edt_msg.getWindowToken(), 0);

            }
        });

        edt_msg.setOnClickListener(edt_msg_click);
        // Focusing the input closes the recorder and the emoticon panel so they do not compete
        // with the keyboard for space.
        edt_msg.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    closeRecoder();
                    div_feel.setVisibility(View.GONE);
                }
            }
        });

        btn_recorder.setOnTouchListener(btn_recorderTouch);
        getView().findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Sends only text that is not blank after trimming; for example "   " has length 3
                // but trims to "", so nothing is sent and the panels stay as they are.
                if (edt_msg.getText().length() > 0
                        && edt_msg.getText().toString().trim().length() > 0) {
                    // Clears the saved draft before sending; commit() writes synchronously, so the
                    // empty value is stored before sendMessage clears the input.
                    chat_sp.edit().putString("lastMessage_"+tno, "").commit();
                    String text = edt_msg.getText().toString().trim();
                    sendMessage(text);
                    div_feel.setVisibility(View.GONE);
                    div_submenu.setVisibility(View.GONE);
                }
            }
        });

        getView().findViewById(R.id.icon).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Toggles the emoticon panel. Opening it also shows the overlay, collapses the
                // recorder and hides the keyboard; closing it here hides only the panel.
                if (div_feel.getVisibility() == View.VISIBLE){
                    div_feel.setVisibility(View.GONE);
                }
                else{
                    div_feel.setVisibility(View.VISIBLE);
                    black_view.setVisibility(View.VISIBLE);
                    if (edt_msg != null && self != null) {
                        closeRecoder();
                        InputMethodManager imm = (InputMethodManager) (self)
                                .getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(edt_msg.getWindowToken(), 0);
                    }
                }
            }
        });

        getView().findViewById(R.id.iv_moremenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkSubMenu();
            }
        });

        // Integer.parseInt(tno) throws NumberFormatException if tno is not numeric, which would
        // break the profile button.
        getView().findViewById(R.id.btn_profile).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ga.sendEvent("聊天室", "他人檔案", "UserId["+tno+"]", 1);
                self.OtherProfileClick(Integer.parseInt(tno));

                InputMethodManager imm = (InputMethodManager) self.getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(edt_msg.getWindowToken(), 0);
            }
        });

        getView().findViewById(R.id.btn_report).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ga.sendEvent("聊天室", "檢舉", "UserId["+tno+"]", 1);
                CommonFunction.takeReport(self, tno, "chat", null, null);
            }
        });

        getView().findViewById(R.id.btn_block).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // States "1" and "3" offer removal of the block and the others offer adding one.
                // Each yes-button updates block locally right away and calls ParseCloseByUser to
                // redraw the bottom bar and button label.
                if ("1".equals(block) || "3".equals(block)) {
                    new DialogBuilder(self, 0).setMessage(getString(R.string.ezdating_string00000235)).setYesClick(getString(R.string.ezdating_string00000148), new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            CommonFunction.delBlockFriend(String.valueOf(tno), handler);
                            // Removing a block maps "1" to "0" and "3" to "2".
                            block = "1".equals(block) ? "0" : "2";
                            ParseCloseByUser();
                        }
                    }).setNoClick(getString(R.string.ezdating_string00000005), null).show();
                } else {

                    new DialogBuilder(self, 0).setMessage(getString(R.string.ezdating_string00000234)).setYesClick(getString(R.string.ezdating_string00000148), new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            CommonFunction.addBadFriend(tno);
                            RareFunction.ToastMsg(self, self.getString(R.string.ezdating_string00000198));
                            // Adding a block maps "0" to "1" and any other value, in practice "2",
                            // to "3".
                            block = "0".equals(block) ? "1" : "3";
                            ParseCloseByUser();
                        }
                    }).setNoClick(getString(R.string.ezdating_string00000005), null).show();

                }

            }
        });
        getView().findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                self.onBackPressed();

            }
        });

        getView().findViewById(R.id.mic).setOnClickListener(mic_click);

        // Blank placeholder so the counter keeps its width until ChatBroadcastReceiver writes
        // "(n)".
        newchatcount.setText("    ");

        // The root view must be focusable and hold focus for its OnKeyListener to receive the back
        // key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                RareFunction.debug("onkey");
                // Back is consumed only to close an open emoticon panel and its overlay; returning
                // false otherwise lets the activity handle back as usual.
                if( keyCode == KeyEvent.KEYCODE_BACK ) {
                    if (div_feel.getVisibility() == View.VISIBLE) {
                        RareFunction.debug("onkey KEYCODE_BACK");
                        div_feel.setVisibility(View.GONE);
                        black_view.setVisibility(View.GONE);
                        return true;
                    }
                    else{
                        return false;
                    }
                }
                else {
                    return false;
                }
            }
        });


        edt_msg.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any text swaps the mic button for the send button. An empty box uses INVISIBLE
                // for send, which keeps its layout space, and brings the mic back.
                if (s.length() > 0){
                    html.findViewById(R.id.btn_send).setVisibility(View.VISIBLE);
                    html.findViewById(R.id.mic).setVisibility(View.GONE);
                }
                else{
                    html.findViewById(R.id.btn_send).setVisibility(View.INVISIBLE);
                    html.findViewById(R.id.mic).setVisibility(View.VISIBLE);
                }
            }
        });
    }

    View.OnClickListener mic_click = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The recorder panel opens only when PermissionTool reports the record permission as
            // granted; otherwise the click does nothing here.
            if(PermissionTool.isRecordGrantedPermission(self)){
                    showRecorder();
            }
        }
    };

    // 選擇拍照或從相簿上傳圖片
    private View.OnClickListener uploadClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (PermissionTool.isPhotoGrantedPermission(self)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(self);
                builder.setTitle(R.string.ezdating_string00000215);
                builder.setItems(R.array.upload_picture_choice, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            if (PermissionTool.isCameraGrantedPermission(self)) {
                                imagePickerController.openCamera(7001, false);
                            }
                        } else if (which == 1) {
                            openGallery.openGalleryIntent(7002, imagePicker, false);
                        }
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        }
    };

    /**
     * Called from every onResume, so the input bar is re-evaluated after returning from billing.
     * Users who are neither vip == 1 nor female get the inputs hidden and the billOpen button
     * shown; every open button leads to checkRelation. Everyone else gets the normal input bar,
     * with send hidden until text is typed.
     */
    void checkBTN_OPEN() {
        if (UserConfig.getInstance().vip != 1 && !UserConfig.getInstance().isFemale()) {

            html.findViewById(R.id.ibtn_photo).setVisibility(View.GONE);
            html.findViewById(R.id.icon).setVisibility(View.GONE);
            html.findViewById(R.id.edt_msg).setVisibility(View.GONE);
            html.findViewById(R.id.btn_send).setVisibility(View.GONE);
            html.findViewById(R.id.mic).setVisibility(View.GONE);
            html.findViewById(R.id.billOpen).setVisibility(View.VISIBLE);
            html.findViewById(R.id.billOpen).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    checkRelation();
                }
            });

            html.findViewById(R.id.div_open).setVisibility(View.GONE);
            html.findViewById(R.id.div_open).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    checkRelation();
                }
            });

            html.findViewById(R.id.bigopen).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    checkRelation();
                }
            });
        } else {

            html.findViewById(R.id.div_open).setVisibility(View.GONE);

            html.findViewById(R.id.billOpen).setVisibility(View.GONE);
            html.findViewById(R.id.edt_msg).setVisibility(View.VISIBLE);
            html.findViewById(R.id.btn_send).setVisibility(View.INVISIBLE);
            html.findViewById(R.id.mic).setVisibility(View.VISIBLE);

            html.findViewById(R.id.ibtn_photo).setVisibility(View.VISIBLE);

            html.findViewById(R.id.icon).setVisibility(View.VISIBLE);



        }
    }

    /**
     * Posts sid = tno and t = "chat" to the pay-check endpoint; the answer arrives in handler case
     * 12.
     */
    void checkRelation() {
        new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/user/app_pay_ipoint_checkV2.php?", handler, 12).set_paraData("sid", tno).set_paraData("t", "chat").setPost().start();
    }

    /**
     * Tapping the input closes the recorder, emoticon panel and overlay even when the input
     * already has focus, a case the focus listener would miss.
     */
    View.OnClickListener edt_msg_click = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
                closeRecoder();
                div_feel.setVisibility(View.GONE);
                black_view.setVisibility(View.GONE);
        }
    };

    /**
     * Press records, release inside the button sends, release outside cancels. Returning false
     * lets the Button's own touch handling run as well; because a Button consumes ACTION_DOWN, the
     * later up and cancel events still reach this listener.
     */
    View.OnTouchListener btn_recorderTouch = new View.OnTouchListener() {//为任意的View綁定滑動的觸發事件


        @Override
        public boolean onTouch(View iv, MotionEvent event) {
            final int action = event.getAction();

            switch (action & MotionEvent.ACTION_MASK) {

                case MotionEvent.ACTION_DOWN:
                    RareFunction.debug("recorder", "ACTION_DOWN ");
                    //这里不处理滑动，所以return false，如果需要滑动，return ture
                    iv.setPressed(true);
                    //区域
                    rect = new Rect(iv.getLeft(), iv.getTop(), iv.getRight(), iv.getBottom());
                    //改变背景

                    btn_recorder.setBackgroundResource(R.drawable.icon_recording_on);
                    //開始錄音
                    recorderController.startRecorder();
                    //是否在錄音
                    isRecording=true;
                    // recorderStart feeds both the on-screen timer and the duration that
                    // recorderComplete sends with the clip.
                    recorderStart = System.currentTimeMillis();
                    recorder_time.setTextColor(Color.parseColor("#5f3b94"));
                    // A new thread per press polls isRecording; it ends when a release or cancel
                    // sets the flag to false.
                    new Thread(recorderRunnable).start();

                    break;
                // ACTION_UP has no break: it falls into ACTION_CANCEL, where isRecording is
                // already false so nothing is cancelled twice, and then into ACTION_OUTSIDE, which
                // clears the pressed state.
                case MotionEvent.ACTION_UP:
                    RareFunction.debug("recorder", "ACTION_UP ");
                    if (!rect.contains(iv.getLeft() + (int) event.getX(), iv.getTop()
                            + (int) event.getY())) {
                        RareFunction.debug("recorder", "moved outside bounds ");
                        recorderController.cancelRecorder();
                        ga.sendEvent("聊天室", "取消錄音", "UserId[" + tno + "]", 1);
                    } else {
                        recorderController.stopRecorder();
                        ga.sendEvent("聊天室", "送出錄音", "UserId[" + tno + "]", 1);
                    }
                    isRecording=false;
                    btn_recorder.setBackgroundResource(R.drawable.icon_recording_off);
                // Reached directly when the system cancels the gesture, for example when a parent
                // takes over the touch; a recording still running is discarded.
                case MotionEvent.ACTION_CANCEL:
                    if (isRecording) {
                        recorderController.cancelRecorder();
                        isRecording=false;
                        btn_recorder.setBackgroundResource(R.drawable.icon_recording_off);
                    }
                case MotionEvent.ACTION_OUTSIDE:
                    //松開手後置為原色
                    iv.setPressed(false);

                    break;
            }
            return false;
        }
    };

    /**
     * isRecording is written on the UI thread and read by the timer thread's loop; recorderStart
     * is set on press and read by both the timer and recorderComplete.
     */
    long recorderStart=0;
    boolean isRecording=false;
    /**
     * Every 100 ms it formats the elapsed milliseconds as mm:ss with a UTC Time, so no timezone
     * offset is added; 75,300 ms shows as "01:15". When recording stops, it resets the label to
     * "00:00" in grey.
     */
    Runnable recorderRunnable = new Runnable() {

        @Override
        public void run() {


            while (isRecording) {
                long d = System.currentTimeMillis() - recorderStart;
                Time time = new Time(Time.TIMEZONE_UTC);
                time.set(d);
                final  String s = time.format("%M:%S");
                // The text is computed on the worker thread, but the TextView may only be changed
                // on the UI thread.
                self.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        recorder_time.setText(s);
                    }
                });

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            self.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    recorder_time.setText("00:00");
                    recorder_time.setTextColor(Color.parseColor("#9b9b9b"));
                }
            });
        }
    };

    /**
     * Callbacks from RecorderController: timeError shows a toast, recorderComplete sends the
     * finished clip, and notifiStatus redraws rows when playback status changes.
     */
    RecorderListener recorderListener = new  RecorderListener() {

        @Override
        public void timeError(){
            RareFunction.debug("recorder","recorderComplete timeError ");
            RareFunction.ToastMsg(IMV3_1by1Fragment.this.self,IMV3_1by1Fragment.this.self.getString(R.string.ezdating_string00000411));
        }

        @Override
        public void recorderComplete(File amrFile){
            long now = System.currentTimeMillis();
            // Integer division drops the fraction: a press held for 4,900 ms is sent as 4 seconds.
            long d = (now - recorderStart)/1000;
            GeneralService.submit(SendRecorder(amrFile,d));
            RareFunction.debug("recorder","recorderComplete amrFile.path = "+amrFile.getAbsolutePath());
        }

        @Override
        public void notifiStatus() {
            adapter.notifyDataSetChanged(msgs);
        }
    };

    /**
     * Builds the work that sends one voice clip on a pool thread. It adds a pending bubble on the
     * UI thread, uploads the clip as Base64, then posts a type-4 chat message with the returned
     * url and length. Any failure along the way ends with msg_id = errorMid_id + temp_key, and
     * handler case 4 finally redraws the list.
     */
    Runnable SendRecorder(final File amrFile,final long d){
        return new Runnable() {

            @Override
            public void run() {

                long time = System.currentTimeMillis();
                final IMV2_MessageInfo u = new IMV2_MessageInfo(time);
                u.localRecorder = amrFile;
                u.udata.user_no = u.sender = u.owner = String.valueOf(UserConfig.getInstance().UNO);
                u.friend_id = IMV3_1by1Fragment.tno;
                u.msg_id = "";
                u.temp_key = String.valueOf(time);
                // Voice is type 32 in the local message model, while the send request below uses
                // type 4 for the same clip.
                u.msg_type = 32; //类型为语音
                u.msg_extradata = "";
                u.msg_state = 0; // 0:自己發言
                u.second = (int)d;
                u.setTs(time + temptime);
                // Sender details are looked up in ppl under the user's own number. If ppl is null
                // or has no such entry, udata keeps only user_no; if a field is missing, only the
                // fallback photo is set.
                if (ppl != null && !ppl.isNull(u.udata.user_no) ) {
                    try {
                        JSONObject peer = ppl.getJSONObject(u.udata.user_no);
                        u.udata.user_sex = UserConfig.getInstance().gender;
                        u.udata.user_nickname = UserConfig.getInstance().nickname;
                        u.udata.vip_level = UserConfig.getInstance().vip;
                        u.udata.user_age = peer.getInt("user_age");
                        u.udata.user_job = "";
                        u.udata.address = peer.isNull("user_city") ? "" : peer.getString("user_city");
                        u.udata.photo = peer.getString("user_photo");
                        u.udata.isOpen = 1;
                    } catch (Exception e) {
                        u.udata.photo = UserConfig.getInstance().img;
                    }
                }

                u.isUploading = true; //上傳中

                // msgs is changed on the UI thread; the row has to appear before the upload, which
                // runs synchronously on this pool thread.
                self.runOnUiThread(new Runnable(){

                    @Override
                    public void run() {

                        msgs.add(msgs.size(),u);
                        adapter.notifyDataSetChanged(msgs);
                        list.setSelection(msgs.size());
                        edt_msg.setText("");
                    }
                });
                String audioType = "chat";
                // RunINMainThread returns the response Bundle to this thread; the "result" string
                // is parsed below.
                Bundle result = new HttpLoader(AppConfig.HOST_UPLOAD_ADUIO_DOMAIN, handler, 6699)
                        .set_appendData("sound_sec", d)
                        .set_paraData("audioData",DeviceTool.EncodeOtherFileToBASE64(amrFile))
                        .set_paraData("audioType",audioType)
                        .setPostJson().RunINMainThread();

                try {
                    // A null result makes getString throw, which the catch below turns into the
                    // failure id.
                    JSONObject json1 = new JSONObject(result.getString("result"));
                    // Success needs both s == 1 and a non-empty url; otherwise the clip is marked
                    // failed without being sent as a message.
                    if(json1.optInt("s")==1 ){
                        String url = json1.optString("url","");
                        if(!url.equals("")) {
                            JSONObject js = new JSONObject();
                            js.put("url",url);
                            js.put("sec", String.valueOf(d));
                            Bundle result1 = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_IMV2_DOMAIN + AppConfig.IMV2_SENDMESSAGE, null, 6666)
                                    .set_paraData("uId", tno)
                                    .set_paraData("msg", js.toString())
                                    .set_paraData("type",4) // 类型为语音
                                    .setPost().RunINMainThread();
                            if(result1==null){
                                u.msg_id = errorMid_id+u.temp_key;
                            }else{
                                JSONObject json2 = new JSONObject(result1.getString("result"));
                                int ss = json2.optInt("s", 0);
                                // s == 1 takes msg_id from "uId" and ts from "ts". A missing ts
                                // becomes Long.MAX_VALUE, which puts the message after all others
                                // once sorted. s == -2 also marks the chat closed (close_by_user =
                                // 5, isEnd).
                                if (ss == 1) {
                                    u.msg_id = json2.optString("uId", errorMid_id+u.temp_key);
                                    u.ts = Long.valueOf(json2.optString("ts", "9223372036854775807"));
                                } else if (ss == -2) {
                                    close_by_user = 5;
                                    isEnd = true;
                                    u.msg_id = errorMid_id + u.temp_key;
                                } else {
                                    u.msg_id = errorMid_id+u.temp_key;
                                }
                                // The clip is stored locally only when the second request returned
                                // a Bundle; the earlier failure paths leave it in memory only.
                                imv3.saveMessage(u, true);

                            }

                        }else{
                            u.msg_id = errorMid_id+u.temp_key;
                        }

                    }else {
                        u.msg_id = errorMid_id+u.temp_key;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    u.msg_id = errorMid_id+u.temp_key;
                }

                u.isUploading = false;
                // Handler case 4 runs on the UI thread, redraws the list and may open the
                // favourite dialog.
                Message msg = new Message();
                msg.what = 4;
                msg.obj = u;
                handler.sendMessage(msg);
            }
        };
    }

    /**
     * Hides the keyboard and opens the recorder by giving div_recorder the recorder_height. When
     * the keyboard was accepting text, the resize waits 500 ms so the keyboard is gone before the
     * panel grows.
     */
    private void showRecorder(){
        InputMethodManager imm = (InputMethodManager) self.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edt_msg.getWindowToken(), 0);

        edt_msg.setHint(R.string.ezdating_string00000427);
        if(imm.isAcceptingText()){
            //visible
            RareFunction.debug("Software Keyboard was shown");

            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, self.getResources().getDimensionPixelSize(R.dimen.recorder_height));
                    param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    div_recorder.setLayoutParams(param);
                    div_feel.setVisibility(View.GONE);
                    black_view.setVisibility(View.GONE);
                }
            },500);

        }else{
            //not visible
            RareFunction.debug("Software Keyboard was not shown");
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, self.getResources().getDimensionPixelSize(R.dimen.recorder_height));
            param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            div_recorder.setLayoutParams(param);
            div_feel.setVisibility(View.GONE);
            black_view.setVisibility(View.GONE);
        }

    }
    /**
     * Collapses the recorder to height 0 and clears the hint that showRecorder set.
     */
    private void closeRecoder(){
        edt_msg.setHint("");
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 0);
        param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        div_recorder.setLayoutParams(param);
    }


    /**
     * Both GONE and INVISIBLE count as hidden, so one tap on a hidden menu always shows it.
     */
    private void checkSubMenu(){

        if (div_submenu == null) {
            return;
        }

        if (div_submenu.getVisibility() != View.GONE && div_submenu.getVisibility() != View.INVISIBLE) {
            div_submenu.setVisibility(View.GONE);
        } else {
            div_submenu.setVisibility(View.VISIBLE);
        }

    }


    /**
     * Maps block to the bottom input bar, a toast and the block-button label. "1" and "3" hide the
     * bar, "2" hides it with a different toast, and "0" shows it; any other value leaves the
     * screen unchanged.
     */
    void ParseCloseByUser() {
        if ("1".equals(block) || "3".equals(block)) {
            html.findViewById(R.id.div_bottom).setVisibility(View.GONE);
            Toast.makeText(self, self.getString(R.string.ezdating_string00000429), Toast.LENGTH_LONG).show();
            ((Button) html.findViewById(R.id.btn_block)).setText(R.string.ezdating_string00000143);
        } else if ("2".equals(block)) {
            html.findViewById(R.id.div_bottom).setVisibility(View.GONE);
            Toast.makeText(self, self.getString(R.string.ezdating_string00000307), Toast.LENGTH_LONG).show();
            ((Button) html.findViewById(R.id.btn_block)).setText(R.string.ezdating_string00000040);
        } else if ("0".equals(block)) {
            html.findViewById(R.id.div_bottom).setVisibility(View.VISIBLE);
            ((Button) html.findViewById(R.id.btn_block)).setText(R.string.ezdating_string00000040);
        }
    }
    /**
     * Creates the databases, the draft store, the three-thread pool and the controller before the
     * loaders that use them. imv3 must exist before initFeelTab, which hands it to
     * CusMessageAdapter, and the pool before initLocalImages and initMessage submit to it.
     */
    private void init(){
        iPartdb = new iPartDB(self);
        db = new ChatPicDB(self);
        chat_sp = getActivity().getSharedPreferences("chat_text", Activity.MODE_PRIVATE);

        GeneralService = Executors.newFixedThreadPool(3);
        imv3 = IMV3Controller.getInstance(self);

        // Restoring a non-empty draft fires the TextWatcher, so the send button shows in place of
        // the mic.
        edt_msg.setText(chat_sp.getString("lastMessage_" + IMV3_1by1Fragment.tno, ""));

        initFeelTab();
        initLocalImages();
        initMessage();
        initStatus();


    }

    /**
     * Loads stored messages on a pool thread, replaces msgs and posts handler case 1, which starts
     * the server check. Handler case 12 also calls it when the pay check returns s == -1; once the
     * pool is shut down it does nothing.
     */
    private void initMessage(){
        if (GeneralService.isShutdown()) {
            return;
        }
        GeneralService.submit(new Runnable() {
            @Override
            public void run() {
                // Set before the load so FirstCheckRunnable cannot start until case 1 clears the
                // flag.
                isLoading = true;
                msgs = imv3.GetLocalMessage(tno);
                RareFunction.debug("IMV3 initMessage");
                handler.sendEmptyMessage(1);
            }
        });
    }

    /**
     * The adapter starts on the empty list. The pool thread replaces localImages, and handler case
     * 10 passes the new list to the adapter and shows or hides the no-picture hint.
     */
    private void initLocalImages(){
        gridLayoutManager = new GridLayoutManager(self, 3);
        local_images_rec.setLayoutManager(gridLayoutManager);
        localImagesAdapter = new LocalImagesAdapter(localImages);
        local_images_rec.setAdapter(localImagesAdapter);


        GeneralService.submit(new Runnable() {
            @Override
            public void run() {
                localImages = imv3.GetLocalImage(tno);
                RareFunction.debug("IMV3 localImages.size = "+String.valueOf(localImages));
                handler.sendEmptyMessage(10);
            }
        });
    }

    /**
     * Runs on the UI thread: builds a pending type-1 text message stamped with time + temptime,
     * appends it and clears the input. The network send then runs on the pool through
     * SendMessageRunnable.
     */
    private void sendMessage(String msg) {
        long time = System.currentTimeMillis();
        IMV2_MessageInfo u = new IMV2_MessageInfo(time);
        RareFunction.debug("IMV2","Send msg = "+ msg);
        u.udata.user_no = u.sender = u.owner = String.valueOf(UserConfig.getInstance().UNO);
        u.friend_id = tno;
        u.msg_id = "";
        u.temp_key = String.valueOf(time);
        u.msg_type = 1;
        u.msg = msg;
        u.msg_extradata = "";
        u.msg_state = 0; // 0:自己發言
        u.setTs(time + temptime);
        if (ppl != null && !ppl.isNull(u.udata.user_no) ) {
            try {
                JSONObject peer = ppl.getJSONObject(u.udata.user_no);
                u.udata.user_sex = UserConfig.getInstance().gender;
                u.udata.user_nickname = UserConfig.getInstance().nickname;
                u.udata.vip_level = UserConfig.getInstance().vip;
                u.udata.user_age = peer.getInt("user_age");
                u.udata.user_job = "";
                u.udata.address = peer.isNull("user_city") ? "" : peer.getString("user_city");
                u.udata.photo = peer.getString("user_photo");
                u.udata.isOpen = 1;
            } catch (Exception e) {
                u.udata.photo = UserConfig.getInstance().img;
            }

        }

        u.isUploading = true; //上傳中
        msgs.add(msgs.size(),u);
        adapter.notifyDataSetChanged(msgs);
        list.setSelection(msgs.size());
        edt_msg.setText("");

        GeneralService.submit(SendMessageRunnable(u,u.msg,null));
    }

    /**
     * Exactly one of msg or icon drives the request. Text goes as type 1; an icon goes as type 2,
     * both as an "icon" parameter and as the JSON {"id": icon}. With both null the task returns at
     * once, without saving, redrawing or clearing isUploading.
     */
    Runnable SendMessageRunnable(final IMV2_MessageInfo u, final String msg, final String icon) {
        return new Runnable() {
            @Override
            public void run() {
                HttpLoader httpLoader = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_IMV2_DOMAIN + AppConfig.IMV2_SENDMESSAGE, null, 6666)
                        .set_paraData("uId", tno)
                        .setPost();
                if ( msg != null ){
                    httpLoader.set_paraData("msg", msg)
                            .set_paraData("type",1); //type = 1
                } else if ( icon != null) {
                    httpLoader.set_paraData("icon", icon);
                    try {
                        JSONObject js = new JSONObject();
                        js.put("id",icon);
                        httpLoader.set_paraData("msg",js.toString())
                            .set_paraData("type",2); //type = 2
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    return ;
                }

                // Blocking call on the pool thread; a null Bundle means no response.
                Bundle bundle = httpLoader.RunINMainThread();

                if(bundle==null){
                    u.msg_id = errorMid_id+u.temp_key;
                } else {
                    try {
                        // 抽樣約 5% 回報 API 回應時間
                        if ((int) (Math.random() * 100.0 + 1.0) <= 5) {
                            String Category = "[發送訊息](" + AppConfig.SIDE + "/chat/?type=sendmsg)";
                            ga.sendUserTiming("APIResponseTiming", bundle.getLong("usedtime"), Category, bundle.getInt("STATUSCODE_RESULT") + "");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        JSONObject json = new JSONObject(bundle.getString("result"));
                        int ss = json.optInt("s", 0);
                        // On success the server id replaces the local one and temp_key is emptied.
                        // The server's ts replaces the local stamp, or the current time if "ts" is
                        // missing.
                        if (ss == 1) {
                            u.msg_id = json.optString("uId");
                            u.temp_key = "";
                            u.ts = Long.valueOf(json.optString("ts", String.valueOf(System.currentTimeMillis())));
                        } else if (ss == -2) {
                            close_by_user = 5;
                            isEnd = true;
                            u.msg_id = errorMid_id + u.temp_key;
                        } else {
                            u.msg_id = errorMid_id+u.temp_key;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        u.msg_id = errorMid_id+u.temp_key;
                    }
                }

                // Saved in every path that reaches here, failures included, so a failed text keeps
                // its failure id in storage and shows the warning again after a reload.
                imv3.saveMessage(u, true);
                u.isUploading = false;
                Message msg = new Message();
                msg.what = 4;
                msg.obj = u;
                handler.sendMessage(msg);
            }
        };
    }

    /**
     * Loads the page older than limitTime, the ts of the top row. It stores the server page
     * through getOneListPauser, which also moves nxtUri on, refreshes the image grid, and reads
     * stored messages older than limitTime. An empty read marks the top as reached; otherwise
     * handler case 3 adds them.
     */
    Runnable LoadBefore(final long limitTime) {
        return new Runnable() {
            public void run() {
                // Without a next-page URL there is nothing older on the server; with beforeLoading
                // set a load is already running.
                if (nxtUri == null || nxtUri.length() == 0 || beforeLoading) {
                    return;
                }
                IMV3_1by1Fragment.this.self.runOnUiThread(new Runnable() {
                    public void run() {
                        beforeProgress.setVisibility(View.VISIBLE);
                    }
                });
                beforeLoading = true;
                RareFunction.debug("IMV3", "beforeMsgs.size = " + msgs.size());
                // nxtUri already carries nextKey in its query; uId is added as a further
                // parameter.
                Bundle bundle = new HttpLoader(nxtUri, null, 6666).set_paraData("uId", tno).RunINMainThread();
                // Handler case -3 clears beforeLoading, so the next scroll to the top tries again.
                if (bundle == null) {
                    Bundle _bundle = new Bundle();
                    _bundle.putLong("ts", limitTime);
                    Message msg = new Message();
                    msg.what = -3;
                    msg.setData(_bundle);
                    handler.sendMessage(msg);
                } else {
                    getOneListPauser(bundle);
                    IMV3_1by1Fragment.this.localImages = imv3.GetLocalImage(tno);
                    IMV3_1by1Fragment.this.handler.sendEmptyMessage(10);
                    ArrayList<IMV2_MessageInfo> beforeMsgs = imv3.GetLocalBeforeMessage(tno, limitTime);
                    if (beforeMsgs.size() == 0) {
                        beforeLoading = false;
                        isTopEnd = true;
                        IMV3_1by1Fragment.this.self.runOnUiThread(new Runnable() {
                            public void run() {
                                beforeProgress.setVisibility(View.GONE);
                            }
                        });
                        return;
                    }
                    Bundle _bundle = new Bundle();
                    _bundle.putLong("ts", limitTime);
                    Message msg = new Message();
                    msg.what = 3;
                    msg.obj = beforeMsgs;
                    msg.setData(_bundle);
                    handler.sendMessage(msg);
                }
            }
        };
    }

    /**
     * Requires CCUID and no load in progress. It fetches the chat detail, stores it with
     * getOneListPauser, reloads images and sends the full stored list to handler case 2. With no
     * response it posts -9, which the handler only uses to hide the spinner.
     */
    Runnable FirstCheckRunnable = new Runnable() {

        @Override
        public void run() {
            RareFunction.debug("IMV3", "LocalMsg.size = " + msgs.size());

            if (UserConfig.getInstance().CCUID == null) {
                return;
            }

            if (isLoading) {
                return;
            }
            isLoading = true;

            Bundle result = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_IMV2_DOMAIN + AppConfig.IMV2_CHATDETAIL, null, 6666)
                    .set_paraData("uId", tno)
                    .RunINMainThread();

            if ( result == null ) {
                handler.sendEmptyMessage(-9);
                return;
            }

            // True when nothing was stored locally before the fetch, so case 2 jumps to the newest
            // message after the first server load.
            boolean fl = msgs.size() > 0 ? false : true;
            getOneListPauser(result);

            try{
                localImages = imv3.GetLocalImage(tno);
                IMV3_1by1Fragment.this.handler.sendEmptyMessage(10);
            }catch (Exception e){
                e.printStackTrace();
            }

            Message msg = new Message();
            msg.obj = imv3.GetLocalMessage(tno);
            Bundle bundle = new Bundle();

            bundle.putBoolean("shouldScroll", fl);
            RareFunction.debug("IMV3 shouldScroll = "+fl);

            msg.what = 2; // 資料已取出
            msg.setData(bundle);
            handler.sendMessage(msg);
            RareFunction.debug("IMV3", "FirstCheckRunnable(4-" + 4 + ")");

        }
    };

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the fragment. Pool
     * threads send their results here so that views and msgs are changed on that thread.
     */
    Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            beforeProgress.setVisibility(View.GONE);
            switch (msg.what) {

                case -3: // loading earlier messages failed; a later scroll tries again
                    beforeLoading = false;
                    break;
                // Failure code that agreePrivate passes to HttpLoader: closes the progress dialog
                // and shows an error toast.
                case -6:
                    if (m_progress != null) {
                        m_progress.dismiss();
                    }

                    if ( self != null ) {
                        RareFunction.ToastMsg(self, self.getString(R.string.ezdating_string00000236));
                    }
                    break;
                // First local load is done: clears isLoading, attaches the scroll listener, shows
                // msgs at the bottom and starts the server check, unless the pool was already shut
                // down.
                case 1: //第一次進chat
                    RareFunction.debug("IMV3 FirstLocalLoad");
                    isLoading = false;
                    list.setOnScrollListener(chatScroll);
                    adapter.notifyDataSetChanged(msgs);
                    list.setSelection(msgs.size());
                    if (!GeneralService.isShutdown()) {
                        GeneralService.submit(FirstCheckRunnable);
                    }
                    break;
                case 10:
                    RareFunction.debug("IMV3 localImagesAdapter notifyDataSetChanged");
                    if (localImages == null || localImages.size() == 0) {
                        tv_nopic.setVisibility(View.VISIBLE);
                        // "##" in the string resource is replaced by a line break before it is
                        // shown.
                        tv_nopic.setText(self.getString(R.string.ezdating_string00000488).replaceAll("##","\n"));
                    } else {
                        tv_nopic.setVisibility(View.GONE);
                    }

                    localImagesAdapter.notifyDataSetChanged(localImages);
                    break;
                // Merges the stored list with msgs: any message in msgs that containsMessage
                // cannot find in the stored list is added to it. If storage returns A and B, and
                // msgs holds B plus a pending C with empty msg_id, the result is A, B and C, so
                // in-flight messages survive the refresh.
                case 2:

                    if (msg.obj != null) {
                        ArrayList<IMV2_MessageInfo> fresh = (ArrayList<IMV2_MessageInfo>) msg.obj;
                        for (IMV2_MessageInfo m : msgs) {
                            if (!containsMessage(fresh, m)) {
                                fresh.add(m);
                            }
                        }
                        msgs = fresh;
                    }
                    RareFunction.debug("IMV3 FirstAPILoad msg.getData() = "+msg.getData());
                    if (msg.getData() == null || msg.getData().getBoolean("shouldScroll",false)){
                        list.setSelection(msgs.size());
                    }

                    adapter.notifyDataSetChanged(msgs);
                    isLoading = false;

                    // Refreshes the favourite label, the block UI and the message counts, all of
                    // which may have changed in getOneListPauser.
                    initStatus();
                    ParseCloseByUser();
                    initMsgCount();
                    break;

                // Older messages are added to the end of msgs; the adapter's sort places them in
                // order. setSelectionFromTop(n, 0) then puts the former top row at the top again;
                // after 20 older rows, row 20 is the one the user was looking at.
                case 3:

                    beforeLoading = false;
                    if ( msg.obj == null){
                        break;
                    }
                    ArrayList<IMV2_MessageInfo> beforeMsgs = (ArrayList<IMV2_MessageInfo>)msg.obj;

                    if(beforeMsgs != null){

                        msgs.addAll(beforeMsgs);
                        adapter.notifyDataSetChanged(msgs);

                        int beforeSize = beforeMsgs.size() > 0 ? beforeMsgs.size() : 0;
                        list.setSelectionFromTop(beforeSize,0);
                    }

                    break;

                // Runs after each own send finishes. It counts the send, then opens
                // IMFavDialogActivity when bit 0x10 (16, the bit getOneListPauser sets from
                // "favorite") is clear, the controller allows the dialog, and both message counts
                // are at least 5. Errors are logged and the list is redrawn either way.
                case 4:

                    RareFunction.debug("IMV3 Fri = "+friendMsgCount +" My = "+myMsgCount);
                    IMV2_MessageInfo msg_me =(IMV2_MessageInfo)msg.obj;
                    if ( msg.obj == null ){
                        break;
                    }
                    try {

                        //跳交友徵選窗
                        myMsgCount++;
                        int status = imv3.getFavStatus(msg_me.friend_id);
                        if ((status & 0x00010) != 0x00010 && imv3.showFavDialogAble(msg_me.friend_id) && friendMsgCount >= 5 && myMsgCount >= 5) { // Check 已被我加到交友徵選

                            Intent iFav = new Intent(self, IMFavDialogActivity.class);
                            // friend_id must be numeric; the profile is loaded from iPartdb, where
                            // getOneListPauser saved it.
                            Profile profile = new Profile(Integer.parseInt(msg_me.friend_id));
                            profile.Load(iPartdb);
                            iFav.putExtra("profile", profile);
                            self.startActivityForResult(iFav,0);

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    adapter.notifyDataSetChanged(msgs);
                    break;
                case 5:
                    RareFunction.debug("chat msgs.size = "+msgs.size());
                    adapter.notifyDataSetChanged(msgs);
                    break;
                // Success code that agreePrivate passes to HttpLoader: closes the progress dialog.
                case 6:
                    if (m_progress != null) {
                        m_progress.dismiss();
                    }
                    break;
                // Handles an upload result delivered to the handler: on s == 1 with a non-empty
                // url it posts a type-3 chat message holding that url, without waiting for the
                // answer.
                case 6688: //上傳單張圖片
                    try {
                        JSONObject json1 = new JSONObject(msg.getData().getString("result"));
                        if(json1.optInt("s")==1 ){
                            String url = json1.optString("url","");
                            if(!url.equals("")) {
                                JSONObject js = new JSONObject();
                                js.put("url",url);

                                new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_IMV2_DOMAIN + AppConfig.IMV2_SENDMESSAGE, null, 6666)
                                        .set_paraData("uId", tno)
                                        .set_paraData("msg", js.toString())
                                        .set_paraData("type",3)
                                        .setPost().start();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Same as case 6688 for voice: on s == 1 with a url it posts a type-4 message with
                // the url and the sound_sec value from the message data.
                case 6699: //上傳錄音
                    try {
                        JSONObject json1 = new JSONObject(msg.getData().getString("result"));
                        long d = msg.getData().getLong("sound_sec",0);
                        if(json1.optInt("s")==1 ){
                            String url = json1.optString("url","");
                            if(!url.equals("")) {
                                JSONObject js = new JSONObject();
                                js.put("url",url);
                                js.put("sec", String.valueOf(d));
                                new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_IMV2_DOMAIN + AppConfig.IMV2_SENDMESSAGE, null, 6666)
                                        .set_paraData("uId", tno)
                                        .set_paraData("msg", js.toString())
                                        .set_paraData("type",4)
                                        .setPost().start();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Pay-check answer from checkRelation. s == -1 reloads the messages; any other
                // value opens the relation dialog with the raw result and the "pos" value. Parse
                // errors are logged with that raw result.
                case 12: // 儲值可不可以，如果不行要彈出付費開起通知
                    String result = msg.getData()
                            .getString("result");
                    try {
                        if (Integer.parseInt((new JSONObject(result)).getString("s")) == -1 ) {
                            initMessage();
                        } else { // 彈出窗
                            Bundle bundle = new Bundle();
                            bundle.putInt("pos", msg.getData().getInt("pos"));
                            CommonFunction.OpenRelationCheck(self, result, bundle, "聊天室");
                        }
                    } catch (Exception e) {
                        Error_log.ipart_ErrProcess(e, result);
                    }
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Applies one chat-detail or next-page response. It returns early when "ppl" is null, leaving
     * nxtUri, block and favourite flags unchanged. Otherwise it stores the next-page URL, block
     * value and favourite bits, then saves every item in "data" when s >= 0. Any exception is
     * printed and swallowed.
     */
    private void getOneListPauser(Bundle bundle) {
        try {
            if(bundle.getString("result")!=null) {
                JSONObject json = new JSONObject(bundle.getString("result"));

                if ( json.isNull("ppl")) {
                    return ;
                }

                ppl = json.getJSONObject("ppl");

                // Without "nextKey" nxtUri becomes null, which stops later LoadBefore calls.
                if ( json.has("nextKey") ) {
                    String nextKey = json.getString("nextKey");
                    nxtUri = AppConfig.HttpProtocol + AppConfig.HOST_IMV2_DOMAIN + AppConfig.IMV2_CHATDETAIL + "nextKey=" + nextKey;
                } else {
                    nxtUri = null;
                }


                String favorite = json.optString("favorite", "0");
                String fanSubscribe = json.optString("fanSubscribe", "0");
                block = json.optString("block", "0");

                // "favorite" = "1" sets bit 4 (16) and "fanSubscribe" = "1" sets bit 5 (32); both
                // give 48. The 0x00010 tests elsewhere read bit 4.
                int favFlags = 0;
                if ("1".equals(favorite)) {
                    favFlags |= 1 << 4;
                }
                if ("1".equals(fanSubscribe)) {
                    favFlags |= 1 << 5;
                }

                imv3.setFavStatus(tno, favFlags);

                JSONArray data = json.getJSONArray("data");
                int total = json.getInt("s");

                if(total >= 0) {
                    // count is a short, so the loop relies on "data" holding fewer than 32,768
                    // items.
                    short count = 0;
                    for( count=0; count < data.length(); count++) {
                        IMV2_MessageInfo m = JSONPauser.MessagePauser(data.getString(count), ppl);
                        imv3.saveMessage(m, true);
                        // Saving the partner profile lets the favourite dialog load it by user
                        // number.
                        m.friendProfile.Save(iPartdb);

                    }
                }

                // An empty page posts 301, which the handler uses only to hide the spinner.
                if (data.length() == 0) { // json item 為0
                    handler.sendEmptyMessage(301);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A match is the same object, or a non-empty msg_id equal to that of an item in the list. A
     * message with empty msg_id, such as one still uploading, matches only itself.
     */
    private boolean containsMessage(ArrayList<IMV2_MessageInfo> list, IMV2_MessageInfo m) {
        for (IMV2_MessageInfo x : list) {
            if (x == m || (m.msg_id != null && m.msg_id.length() > 0 && m.msg_id.equals(x.msg_id))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A message counts as the partner's when its sender equals tno and as one's own otherwise;
     * results add to the running totals.
     */
    private void initMsgCount() {
        for (IMV2_MessageInfo ms : msgs) {
            if (tno.equals(ms.sender)) {
                friendMsgCount++;
            } else {
                myMsgCount++;
            }
        }
    }


    AbsListView.OnScrollListener chatScroll = new AbsListView.OnScrollListener() {
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if ( UserConfig.getInstance().CCUID != null) {
                // Loads older messages when scrolling stops with row 0 visible, as long as the
                // list is not empty, the top has not been reached and CCUID is set. The ts passed
                // is that of item 0 in the adapter's sorted copy.
                if ( scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && view.getFirstVisiblePosition() == 0 && adapter.getCount() > 0 && adapter.getItem(0) != null && !isTopEnd ) {// 捲到最上方時載入更早的訊息
                    GeneralService.submit(LoadBefore(adapter.getItem(0).ts));
                }
            }
        }//end onScrollStateChanged

        public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {

            // When the last row is visible, the new-message banner has nothing left to point to
            // and is hidden.
            if ( (firstVisibleItem + visibleItemCount) == totalItemCount ) {
                if ( showtext.getVisibility() == View.VISIBLE ) {
                    showtext.setVisibility(View.GONE);
                }
            }

        }//end onScroll
    };//end OnScrollListener

    /**
     * Turns the main menu off while the chat is shown; a NullPointerException when no main
     * activity exists is caught and printed. checkBTN_OPEN runs on each resume so the input bar
     * matches the current vip state.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {
            MainActivity.getMain().setMenuEnable(false);
        }catch(NullPointerException e){
            e.printStackTrace();
        }
        ga.setNowScreenName("聊天室");
        checkBTN_OPEN();
        if(self!=null && edt_msg !=null){
            InputMethodManager imm = (InputMethodManager) self.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(edt_msg.getWindowToken(), 0);
        }

    }//end onResume

    /**
     * Turns the main menu back on and posts the clear-unread request for tno. Its result code 222
     * has no handler case, so only the spinner is hidden.
     */
    @Override
    public void onPause() {
        super.onPause();

        try {
            MainActivity.getMain().setMenuEnable(true);
        }catch(NullPointerException e){
            e.printStackTrace();
        }

        try {
            new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_IMV2_DOMAIN + AppConfig.IMV2_CLEARUNREAD, handler, 222).set_paraData("uId", tno).setPost().start();
            InputMethodManager imm = (InputMethodManager) self.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(edt_msg.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Renders the chat rows from its own sorted copy of the messages, own messages on the right
     * and others on the left. Each row is one inflated layout holding both sides, and every bind
     * shows one side and hides the other.
     */
    class ChatAdapter extends BaseAdapter {
        private long now;
        /**
         * Milliseconds in a day (24 × 60 × 60 × 1000 = 86,400,000), used to tell day boundaries
         * apart for date headers.
         */
        private long onedate = 86400000;
        private LayoutInflater inflater;
        private ArrayList<IMV2_MessageInfo> msgs = new ArrayList<IMV2_MessageInfo>();
        MultiTransformation transformations = new MultiTransformation<>(new CenterCrop());

        /**
         * Copies the given list so later changes to the fragment's msgs do not show until
         * notifyDataSetChanged(msgs) is called. It also loads the warnings strings used by
         * warningClick.
         */
        public ChatAdapter(ArrayList<IMV2_MessageInfo> msgs) {
            if (msgs != null) {
                this.msgs = new ArrayList<IMV2_MessageInfo>(msgs);
            }
            inflater = LayoutInflater.from(self);
            now = System.currentTimeMillis();
            warnings = self.getResources().getStringArray(R.array.warnings);
        }

        /**
         * Centre-crop options applied to every Glide load in this adapter.
         */
        RequestOptions options =  RequestOptions.bitmapTransform(transformations);

        @Override
        public int getCount() {
            if (msgs == null) {
                return 0;
            } else {
                return msgs.size();
            }
        }

        /**
         * A null argument keeps the previous copy. The copy is sorted with the messages' natural
         * order before the list view is told to redraw.
         */
        public void notifyDataSetChanged(ArrayList<IMV2_MessageInfo> msgs){
            if (msgs != null) {
                this.msgs = new ArrayList<IMV2_MessageInfo>(msgs);
            }
            if (this.msgs != null) Collections.sort(this.msgs);
            super.notifyDataSetChanged();

        }
        @Override
        public IMV2_MessageInfo getItem(int position) {
            return msgs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Resolves a drawable by lower-cased name, so "Drawing301" looks up drawing301.
         * getIdentifier returns 0 when nothing matches, and an exception also yields 0, which
         * callers treat as not found.
         */
        public int getDrawable(String fname){
            int nResource = 0;
            try {
                nResource = self.getResources().getIdentifier(fname.toLowerCase(),"drawable",self.getPackageName());
            } catch (Exception e) {
                nResource = 0;
            }

            return nResource;
        }

        /**
         * Rows are recycled through Holder, so each branch resets the visibility, text, alpha and
         * listeners it may have changed; otherwise a recycled row would keep state from another
         * message.
         */
        @Override
        public View getView(int position, View v, ViewGroup parent) {
            final IMV2_MessageInfo msg = getItem(position);

            Holder holder;
            if (v == null) {
                holder = new Holder();
                v = inflater.inflate(R.layout.z_ed_list_chatitem_v3, null);
                holder.chat_left = v.findViewById(R.id.chat_left);
                holder.chat_right = v.findViewById(R.id.chat_right);

                holder.left_lock = (ImageView) v.findViewById(R.id.left_lock);
                holder.right_lock = (ImageView) v.findViewById(R.id.right_lock);

                holder.left_photo = (ImageView) v.findViewById(R.id.left_photo);
                holder.left_iv = (ImageView) v.findViewById(R.id.left_iv);
                holder.right_iv = (ImageView) v.findViewById(R.id.right_iv);

                holder.leftname = (TextView) v.findViewById(R.id.leftname);
                holder.left_msg = (TextView) v.findViewById(R.id.left_msg);
                holder.left_time = (TextView) v.findViewById(R.id.left_time);

                holder.right_time = (TextView) v.findViewById(R.id.right_time);
                holder.right_msg = (TextView) v.findViewById(R.id.right_msg);
                holder.warning = (ImageView) v.findViewById(R.id.warning);

                holder.right_icn_recorder = (ImageView) v.findViewById(R.id.right_icn_recorder);
                holder.div_right_msg = v.findViewById(R.id.div_right_msg);

                holder.date = (TextView) v.findViewById(R.id.date);


                holder.right_progress = (ProgressBar) v.findViewById(R.id.right_progress);
                holder.left_progress = (ProgressBar) v.findViewById(R.id.left_progress);
                holder.left_icn_recorder = (ImageView) v.findViewById(R.id.left_icn_recorder);
                holder.sendPrivate = (TextView) v.findViewById(R.id.sendPrivate);
                holder.div_left_msg = v.findViewById(R.id.div_left_msg);
                holder.left_photo.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        self.OtherProfileClick(Integer.parseInt(msg.friend_id));
                    }
                });

                v.setTag(holder);
            } else {
                holder = (Holder) v.getTag();
            }
            holder.date.setVisibility(View.GONE);

            // Rows still uploading never show a date. Otherwise a header appears on row 0 and
            // whenever ts / 86,400,000 differs from the previous row's. For example 172,800,000
            // and 259,199,999 are both day 2, so no header, while 259,200,000 starts day 3 and
            // gets one. Day numbers come from epoch milliseconds, so boundaries fall at UTC
            // midnight.
            if(msg.isUploading == false) { // 出現時間
                if (position == 0) {
                    holder.date.setVisibility(View.VISIBLE);

                    SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd (E)");
                    Date date = new Date(msg.ts);
                    holder.date.setText(sdf2.format(date));
                } else {
                    IMV2_MessageInfo PreMsg = getItem(position - 1);
                    // 與上一則不同天才顯示日期
                    if ((msg.ts / onedate) != (PreMsg.ts / onedate)) {

                        holder.date.setVisibility(View.VISIBLE);
                        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd (E)");
                        Date date = new Date(msg.ts);
                        holder.date.setText(sdf2.format(date));
                    } else {
                        holder.date.setVisibility(View.GONE);
                    }
                }
            }else{
                holder.date.setVisibility(View.GONE);
            }
            // 右邊自己的訊息
            if (msg.sender.equals("" + UserConfig.getInstance().UNO)) {
                holder.right_progress.setVisibility(View.GONE);
                holder.right_icn_recorder.setVisibility(View.GONE);
                holder.div_right_msg.setVisibility(View.VISIBLE);
                holder.chat_left.setVisibility(View.GONE);
                holder.chat_right.setVisibility(View.VISIBLE);
                holder.right_iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                // The regex "\\n" matches a newline, which becomes <br/> before PicText builds the
                // displayed text.
                holder.right_msg.setText(new PicText(self, msg.msg.replaceAll("\\n", "<br/>")).getText());
                CommonFunction.setCopyEvent(holder.right_msg);

                holder.right_msg.setVisibility(View.VISIBLE);
                holder.right_iv.setImageResource(R.drawable.t);
                holder.right_iv.setVisibility(View.GONE);
                holder.right_iv.setOnClickListener(null);
                holder.right_lock.setVisibility(View.GONE);

                // A failed message shows the warning icon instead of a time. The message is stored
                // as the icon's tag so warningClick knows which one to resend or delete.
                if (msg.msg_id.contains(errorMid_id)) { // 發送失敗
                    holder.right_time.setVisibility(View.GONE);
                    holder.warning.setVisibility(View.VISIBLE);
                    holder.warning.setTag(msg);
                    holder.warning.setOnClickListener(warningClick);
                } else {
                    if ( msg.isUploading == true ) { //上傳中
                        holder.right_time.setVisibility(View.GONE);
                        holder.warning.setVisibility(View.GONE);
                    } else {
                        holder.right_time.setVisibility(View.VISIBLE);
                        holder.warning.setVisibility(View.GONE);
                        holder.right_time.setText(StringParser.TimeFormatV3(self, msg.ts));
                    }
                }
                // Stickers try msg_extradata as a URL first, then a drawable named after msg, then
                // icon_resid.
                if (msg.msg_type == 2) {//mean use sticker

                    holder.right_iv.setVisibility(View.VISIBLE);
                    holder.right_msg.setVisibility(View.GONE);
                    holder.right_msg.setOnClickListener(null);
                    holder.div_right_msg.setVisibility(View.GONE);

                    if (msg.msg_extradata != null && msg.msg_extradata.length() > 0) {
                        Glide.with(holder.right_iv.getContext()).load(msg.msg_extradata).apply(options).into(holder.right_iv);
                    }else if(getDrawable(msg.msg) != 0) {
                        Glide.with(holder.right_iv.getContext()).load(getDrawable(msg.msg)).apply(options).into(holder.right_iv);
                    }else {
                        holder.right_iv.setImageResource(msg.icon_resid);
                    }
                } else {
                    // Non-sticker own messages: a non-zero icon_resid wins; then type 4 is a
                    // photo, 32 voice and 64 a private-access message. Any other type stays as
                    // plain text.
                    if (msg.icon_resid != 0) {
                        Glide.with(holder.right_iv.getContext()).load(msg.icon_resid).apply(options).into(holder.right_iv);
                        holder.right_iv.setVisibility(View.VISIBLE);
                        holder.right_msg.setVisibility(View.GONE);
                        holder.div_right_msg.setVisibility(View.GONE);
                        holder.right_msg.setOnClickListener(null);
                    }else if ( msg.msg_type == 4 ){ //表示為圖片訊息

                        holder.right_iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        holder.right_iv.setVisibility(View.VISIBLE);
                        holder.right_msg.setVisibility(View.GONE);
                        holder.div_right_msg.setVisibility(View.GONE);

                        // Full-screen viewing is only offered once the photo was sent, since
                        // msg_extradata holds the url only then.
                        if (!msg.msg_id.contains(errorMid_id)) { // 發送成功
                            holder.right_iv.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View arg0) {
                                    Intent intent = new Intent(self, PhotoShow.class);
                                    intent.putExtra("photos", new String[]{msg.msg_extradata});
                                    intent.putExtra("index", 0);
                                    self.startActivityForResult(intent, 117);
                                }
                            });
                        }else{
                            holder.right_iv.setOnClickListener(null);
                        }

                        // setAlpha(int) takes 0–255; 180 dims the picture while it uploads.
                        if ( msg.isUploading == true) {
                            holder.right_iv.setAlpha(180);
                        } else {
                            holder.right_iv.setAlpha(255);
                        }

                        // A local file path is preferred so the picture shows before the upload
                        // returns; otherwise the remote url in msg_extradata is loaded.
                        if( msg.reallyPhoto.length() > 0 ) {
                            String msgimg = "file:///" + msg.reallyPhoto;
                            Glide.with(holder.right_iv.getContext()).load(new File(msg.reallyPhoto)).apply(options).into(holder.right_iv);
                        } else {
                            Glide.with(holder.right_iv.getContext()).load(msg.msg_extradata).apply(options).into(holder.right_iv);
                        }

                    }else if ( msg.msg_type == 32 ){ //表示為語音訊息
                        holder.right_msg.setVisibility(View.VISIBLE);
                        if(msg.recorderStatus== RecorderStatus.STOP){
                            holder.right_progress.setVisibility(View.GONE);
                            holder.right_icn_recorder.setVisibility(View.VISIBLE);
                            holder.right_icn_recorder.setImageResource(R.drawable.icon_record_play);
                        }else if(msg.recorderStatus==RecorderStatus.PLAYING){
                            holder.right_progress.setVisibility(View.GONE);
                            holder.right_icn_recorder.setVisibility(View.VISIBLE);
                            holder.right_icn_recorder.setImageResource(R.drawable.icon_record_pause);
                        }else if(msg.recorderStatus==RecorderStatus.DOWNLOADING){
                            holder.right_progress.setVisibility(View.VISIBLE);
                            holder.right_icn_recorder.setVisibility(View.GONE);
                        }

                        int s = (msg.playingsecond==-1)?msg.second:msg.playingsecond;
                        Time time = new Time(Time.TIMEZONE_UTC);
                        time.set(s*1000);
                        String ss = time.format("%M:%S");
                        holder.right_msg.setText(ss);
                        holder.div_right_msg.setTag(msg);
                        holder.div_right_msg.setOnClickListener(RecorderClick);
                    }else if ( msg.msg_type == 64 ){//表示為私密開啟訊息訊息
                        holder.right_lock.setVisibility(View.VISIBLE);
                        try {
                            JSONObject js = new JSONObject(msg.msg);
                            String status =  js.optString("status");
                            String content =  js.optString("content");
                            holder.right_msg.setText(new PicText(self,content).getText());

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
            } else { // 表示左邊的聊天訊息
                // Left side: resets the recycled views, then fills the partner's name, time and
                // avatar from friendProfile.
                holder.left_iv.setImageResource(R.drawable.t);
                holder.left_icn_recorder.setVisibility(View.GONE);
                holder.left_progress.setVisibility(View.GONE);
                holder.chat_left.setVisibility(View.VISIBLE);
                holder.chat_right.setVisibility(View.GONE);
                CommonFunction.setCopyEvent(holder.left_msg);
                holder.left_msg.setText(new PicText(self, msg.msg.replaceAll("\\n","<br/>")).getText());
                holder.left_msg.setVisibility(View.VISIBLE);
                holder.div_left_msg.setVisibility(View.VISIBLE);
                holder.left_lock.setVisibility(View.GONE);

                holder.left_iv.setVisibility(View.GONE);
                holder.left_iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                holder.leftname.setText(msg.friendProfile.nickname);
                holder.left_time.setText(StringParser.TimeFormatV3(self, msg.ts));
                holder.left_iv.setOnClickListener(null);
                holder.sendPrivate.setVisibility(View.GONE);

                Glide.with(holder.left_photo.getContext()).load(msg.friendProfile.img).apply(options).into(holder.left_photo);

                // Rows with msg_state -1 keep the plain-text layout set above.
                if(msg.msg_state!=-1) {

                    // Order of checks: raw icon bytes, then icon_resid, then photo (4), sticker
                    // (2), voice (32) and private message (64).
                    if(msg.iconByte != null){
                        Glide.with(holder.left_iv.getContext()).load(msg.iconByte).apply(options).into(holder.left_iv);
                        holder.left_iv.setVisibility(View.VISIBLE);
                        holder.div_left_msg.setVisibility(View.GONE);
                        holder.left_msg.setVisibility(View.GONE);
                        holder.left_msg.setOnClickListener(null);
                    }else if (msg.icon_resid != 0) {
                        holder.div_left_msg.setVisibility(View.GONE);
                        Glide.with(holder.left_iv.getContext()).load(msg.icon_resid).apply(options).into(holder.left_iv);
                        holder.left_iv.setVisibility(View.VISIBLE);
                        holder.left_msg.setVisibility(View.GONE);
                        holder.left_msg.setOnClickListener(null);
                    } else if ( msg.msg_type == 4 ) {
                        holder.div_left_msg.setVisibility(View.GONE);
                        holder.left_iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        holder.left_msg.setVisibility(View.GONE);
                        holder.left_iv.setVisibility(View.VISIBLE);
                        holder.left_iv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                Intent intent = new Intent(self, PhotoShow.class);
                                intent.putExtra("photos", new String[]{msg.msg_extradata});
                                intent.putExtra("index", 0);
                                self.startActivityForResult(intent, 117);
                            }
                        });
                        if ( msg.isUploading == true) {
                            holder.left_iv.setAlpha(180);
                        } else {
                            holder.left_iv.setAlpha(255);
                        }
                        if( msg.reallyPhoto.length() > 0 ) {
                            String msgimg = "file:///" + msg.reallyPhoto;
                            Glide.with(holder.left_iv.getContext()).load(new File(msg.reallyPhoto)).apply(options).into(holder.left_iv);
                        } else {
                            Glide.with(holder.left_iv.getContext()).load(msg.msg_extradata).apply(options).into(holder.left_iv);
                        }
                    } else if ( msg.msg_type == 2 ){
                        holder.div_left_msg.setVisibility(View.GONE);
                        holder.left_msg.setVisibility(View.GONE);
                        holder.left_iv.setVisibility(View.VISIBLE);
                        Glide.with(holder.left_iv.getContext()).load(msg.msg_extradata).apply(options).into(holder.left_iv);
                    }else if ( msg.msg_type == 32 ) {
                        holder.left_msg.setVisibility(View.VISIBLE);
                        if(msg.recorderStatus== RecorderStatus.STOP){
                            holder.left_progress.setVisibility(View.GONE);
                            holder.left_icn_recorder.setVisibility(View.VISIBLE);
                            holder.left_icn_recorder.setImageResource(R.drawable.icon_record_play_p);
                        }else if(msg.recorderStatus==RecorderStatus.PLAYING){
                            holder.left_progress.setVisibility(View.GONE);
                            holder.left_icn_recorder.setVisibility(View.VISIBLE);
                            holder.left_icn_recorder.setImageResource(R.drawable.icon_record_pause_p);
                        }else if(msg.recorderStatus==RecorderStatus.DOWNLOADING){
                            holder.left_progress.setVisibility(View.VISIBLE);
                            holder.left_icn_recorder.setVisibility(View.GONE);
                        }

                        int s = (msg.playingsecond==-1)?msg.second:msg.playingsecond;
                        RareFunction.debug(".000000 left.msg.msgid = "+msg.msg_id);
                        RareFunction.debug(".000000 left.msg.second = "+msg.second);
                        Time time = new Time(Time.TIMEZONE_UTC);
                        time.set(s*1000);
                        String ss = time.format("%M:%S");
                        RareFunction.debug(".000000 left.msg.s = "+ss);
                        holder.left_msg.setText(ss);
                        holder.div_left_msg.setTag(msg);
                        holder.div_left_msg.setOnClickListener(RecorderClick);
                    }else if ( msg.msg_type == 64 ) {
                        // The lock icon shows only to users with vip == 1 who are not female.
                        if(UserConfig.getInstance().vip == 1 && !UserConfig.getInstance().isFemale()) {
                            holder.left_lock.setVisibility(View.VISIBLE);
                        }
                        try {
                            JSONObject js = new JSONObject(msg.msg);
                            String status =  js.optString("status");
                            String content =  js.optString("content");
                            holder.left_msg.setText(new PicText(self, content).getText());
                            // status "0" shows the sendPrivate button, which runs agreePrivate.
                            if("0".equals(status)){
                                holder.sendPrivate.setVisibility(View.VISIBLE);
                                holder.sendPrivate.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        agreePrivate();

                                    }
                                });
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            return v;
        }


        /**
         * The tag is the message set in getView; only voice messages are passed to playAMR.
         */
        View.OnClickListener RecorderClick = new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                IMV2_MessageInfo temp = (IMV2_MessageInfo) view.getTag();
                if(temp.msg_type==32) {
                    recorderController.playAMR(temp);
                }
            }
        };

        /**
         * Menu for a failed own message. Item 0 resends according to type; item 1 deletes it,
         * removing it from storage except for photo and voice, which are only taken out of the
         * list.
         */
        View.OnClickListener warningClick =  new View.OnClickListener() {

            @Override
            public void onClick(final View view) {

                AlertDialog.Builder b = new AlertDialog.Builder(self);
                b.setItems(warnings, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        final IMV2_MessageInfo tag = (IMV2_MessageInfo) view.getTag();
                        switch (which) {
                            case 0:
                                // 重新發送
                                tag.isUploading = true;
                                adapter.notifyDataSetChanged(msgs);
                                if (tag.msg_type == 4) {
                                    GeneralService.submit(uploadPicRunnable(tag));
                                } else if (tag.msg_type == 1 ) {
                                    GeneralService.submit(SendMessageRunnable(tag,tag.msg,null));
                                } else if (tag.msg_type == 2 ) {
                                    GeneralService.submit(SendMessageRunnable(tag,null,tag.msg));
                                } else if ( tag.msg_type == 32 ) {
                                    // Voice resends build a new message in SendRecorder, so the
                                    // old entry is removed first to avoid a duplicate row. Photo,
                                    // text and sticker reuse the same object.
                                    IMV3_1by1Fragment.this.msgs.remove(tag);
                                    GeneralService.submit(SendRecorder(tag.localRecorder,tag.second));
                                }
                                break;
                            case 1:
                                //刪除這則
                                if (tag.msg_type != 4 && tag.msg_type != 32) {
                                    imv3.deleteMsgFromDB(tag);
                                }
                                IMV3_1by1Fragment.this.msgs.remove(tag);
                                adapter.notifyDataSetChanged(IMV3_1by1Fragment.this.msgs);
                                break;
                            default:
                                break;

                        }
                        d.dismiss();
                    }
                });

                b.show();

            }

        };
        String[] warnings;

        /**
         * View references cached per inflated row so getView does not repeat findViewById when
         * rows are recycled.
         */
        class Holder {
            public ImageView left_iv;
            public ImageView right_iv;
            public TextView right_msg;
            public ImageView right_icn_recorder;
            public View div_right_msg;

            public ImageView right_lock;

            public TextView right_time;
            public ImageView warning;

            public ImageView left_photo;

            public View chat_left;
            public View chat_right;

            public TextView left_msg;
            public ImageView left_lock;
            public TextView leftname;
            public TextView left_time;
            public TextView date;

            public ProgressBar right_progress;
            public ProgressBar left_progress;
            public ImageView left_icn_recorder;
            public TextView sendPrivate;
            public View div_left_msg;
        }
    }

    /**
     * Uses the same rule as checkBTN_OPEN: a user who is not female and not vip == 1 gets a toast
     * and no request. Otherwise it shows a progress dialog and posts the approval; codes 6 and -6
     * match the handler cases that close that dialog.
     */
    private void agreePrivate(){
        if(!UserConfig.getInstance().isFemale() && UserConfig.getInstance().vip!=1) {
            RareFunction.ToastMsg(self, self.getString(R.string.ezdating_string00000456));
            return;
        }

        if ( m_progress == null ) {
            m_progress = new ProgressDialog(self);
            m_progress.setMessage(getResources().getString(R.string.ezdating_string00000259));
        }
        m_progress.show();
        new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_IMV2_DOMAIN + AppConfig.IMV2_AUTHPRIVATE, handler, 6, -6)
                .set_paraData("uId",tno)
                .setPost()
                .start();

    }

    /**
     * Keeps the picked image URI and opens PhotoEditorActivity with the editing extras; the edited
     * image comes back with request code 1978.
     */
    void callEdit(Uri data) {
        chioceImage = data;
        Intent i6 = new Intent(self, PhotoEditorActivity.class);
        i6.putExtra("savadpi", 720);
        i6.putExtra("edittype", 15);
        i6.putExtra("cropType", 1);
        i6.setData(data);

        self.startActivityForResult(i6, 1978);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {

        RareFunction.debug("chat","requestCode = "+requestCode +" resultCode = "+resultCode+" data = "+data);
        // imagePickerController gets the first chance at every result; when it claims one, nothing
        // below runs.
        if(imagePickerController.shouldHandle(requestCode,resultCode,data)){
            return;
        }

        if(requestCode == 3111){
            if (resultCode == Activity.RESULT_OK) {
                imagePicker.submit(data);
            }else{
                openGallery.chooseCencel();
            }
        }else if (resultCode == 99) {
            Intent i4 = new Intent(self, EDBillActivity.class);
            i4.putExtra("from", "聊天室");
            startActivity(i4);

            if (msgs.size() > 0) {
                ga.sendEvent("聊天室", "加值(有訊息)", "UsedId[" + tno + "]", 1);
            } else {
                ga.sendEvent("聊天室", "加值(無訊息)", "UsedId[" + tno + "]", 1);
            }
        } else {


            // 1978 is the editor result: the edited file must exist on disk before uploadPic gets
            // it. A null data or path throws, and the catch shows the same error toast.
            if(requestCode==1978){

                try {
                    chioceImage = data.getData();
                    String realPath = RareFunction.getRealPathFromURI(self,chioceImage);
                    File check = new File(realPath);

                    if (check.exists() == false) {
                        RareFunction.ToastMsg(self, self.getString(R.string.ezdating_string00000326));
                        return;
                    }
                    RareFunction.debug("chat", "realPath7001 = " + realPath);

                    uploadPic(realPath);
                } catch (Exception e) {
                    RareFunction.ToastMsg(self, self.getString(R.string.ezdating_string00000326));
                }
            }
            else if (requestCode == 7001) { // 相片
                try {
                    chioceImage = data.getData();
                    String realPath = RareFunction.getRealPathFromURI(self,chioceImage);
                    RareFunction.debug("chat", "realPath = " + realPath);

                    File check = new File(realPath);
                    if (check.exists() == false) {
                        RareFunction.ToastMsg(self, self.getString(R.string.ezdating_string00000326));
                        return;
                    }

                    callEdit(chioceImage);
                } catch (Exception e) {
                    RareFunction.ToastMsg(self, self.getString(R.string.ezdating_string00000326));
                }
            } else if (requestCode == 7002 && data != null ) { // 相片
                try {

                    chioceImage = data.getData();
                    String realPath = RareFunction.getRealPathFromURI(self,chioceImage);
                    RareFunction.debug("chat", "realPath7002 = " + realPath);
                    if ( realPath != null) {
                        uploadPic(realPath);
                    }

                } catch (Exception e) {
                    RareFunction.ToastMsg(self, self.getString(R.string.ezdating_string00000326));
                }
            }
        }

    }

    /**
     * A missing file returns without adding anything. Otherwise it appends a type-4 message that
     * keeps the local path in reallyPhoto and hands it to uploadPicRunnable. The scroll is delayed
     * 300 ms so the list can lay out the new row first.
     */
    void uploadPic(String photo){
        File pic = new File( photo );
        if( pic.exists() == false ) {
            return ;
        }
        long time = System.currentTimeMillis();
        IMV2_MessageInfo u = new IMV2_MessageInfo(time);
        u.udata.user_no = u.sender = u.owner = String.valueOf(UserConfig.getInstance().UNO);
        u.friend_id = tno;
        u.msg_id = "";
        u.temp_key = String.valueOf(time);
        u.msg_type = 4;
        u.reallyPhoto = photo;
        u.msg_extradata = "";
        u.msg_state = 0; // 0:自己發言
        u.setTs(time + temptime);
        if (ppl != null && !ppl.isNull(u.udata.user_no) ) {
            try {
                JSONObject peer = ppl.getJSONObject(u.udata.user_no);
                u.udata.user_sex = UserConfig.getInstance().gender;
                u.udata.user_nickname = UserConfig.getInstance().nickname;
                u.udata.vip_level = UserConfig.getInstance().vip;
                u.udata.user_age = peer.getInt("user_age");
                u.udata.user_job = "";
                u.udata.address = peer.isNull("user_city") ? "" : peer.getString("user_city");
                u.udata.photo = peer.getString("user_photo");
                u.udata.isOpen = 1;
            } catch (Exception e) {
                u.udata.photo = UserConfig.getInstance().img;
            }
        }

        msgs.add(msgs.size(),u);
        adapter.notifyDataSetChanged(msgs);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                list.setSelection(msgs.size());
            }
        },300);

        GeneralService.submit(uploadPicRunnable(u));

    }


    /**
     * Only runs when the local file still exists; if not, the task ends and the row keeps its
     * current state. It uploads the image as Base64, then posts a type-3 message with the returned
     * url. Only a full success saves the message and adds it to localImages; anything else sets
     * the failure id, and either way handler case 5 redraws.
     */
    Runnable uploadPicRunnable(final IMV2_MessageInfo u) {
        return new Runnable () {

            @Override
            public void run() {
                u.isUploading = true;

                HttpLoader loader =  new HttpLoader(AppConfig.HOST_UPLOAD_IMAGE_DOMAIN, handler, 6688);

                File pic = new File(u.reallyPhoto);
                if( pic.exists() == true ) {
                    loader.set_paraData("imageData",DeviceTool.EncodePhotoToBASE64(pic))
                            .set_paraData("imageType","chat")
                            .setPostJson();
                    // temp_key is attached to the upload as extra data.
                    loader.set_appendData("temp_key",u.temp_key);
                    Bundle result = loader.RunINMainThread();

                    try {
                        JSONObject json1 = new JSONObject(result.getString("result"));
                        String url = json1.optString("url");
                        if (json1.optInt("s") == 1 && url.length() > 0) {

                            JSONObject js = new JSONObject();
                            js.put("url",url);
                            Bundle result1 = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_IMV2_DOMAIN + AppConfig.IMV2_SENDMESSAGE, null, 6666)
                                    .set_paraData("uId", tno)
                                    .set_paraData("msg", js.toString())
                                    .set_paraData("type",3) // 類型為照片
                                    .setPost().RunINMainThread();

                            RareFunction.debug("IMV3 bundle1 = "+result1);
                            // A null result1 throws here and ends in the failure path below.
                            if(result1.getString("result")!=null){
                                ga.sendEvent("聊天室", "送出圖片", "UserId[" + tno + "]", 1);
                                JSONObject json2 = new JSONObject(result1.getString("result"));
                                RareFunction.debug("IMV3 json1 = "+json2);
                                if(json2.optInt("s", 0) == 1){
                                    // A "ts" that is missing or not a number throws, and the
                                    // message is then marked failed even though the server
                                    // accepted it.
                                    u.setTs(Long.parseLong(json2.getString("ts")));
                                    u.msg_extradata = url;

                                    u.isUploading = false;
                                    u.msg_id = json2.getString("uId");
                                    imv3.saveMessage(u, true);

                                    // localImages is changed from this pool thread; handler case
                                    // 10 then redraws the grid on the UI thread.
                                    localImages.add(u.reallyPhoto);
                                    IMV3_1by1Fragment.this.handler.sendEmptyMessage(10);

                                    handler.sendEmptyMessage(5); //refresh chat

                                    return ;
                                }
                            }
                        }
                    } catch (Exception e) {
                        Error_log.ipart_ErrProcess(e);
                    }

                    u.msg_id = errorMid_id+u.temp_key;
                    u.isUploading = false;

                    handler.sendEmptyMessage(5); //refresh chat
                }

            }

        };

    }

    /**
     * Opens the system picker for images from external storage, with the result going to this
     * fragment's onActivityResult.
     */
    void takePicture(int requestCode){
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

        startActivityForResult(intent, requestCode);
    }

    /**
     * Keeps the capture URI returned by RareFunction.openCamera in chioceImage.
     */
    private void openCamera(int requestCode) {

        chioceImage = RareFunction.openCamera(self,requestCode);

    }



    /**
     * Tab icons of the emoticon bar: index 0 closes the panel and is hidden, 1–5 select sets.
     * now_click_pos starts at 1, so set 1 opens first; oldpos is the previously selected tab,
     * needed to switch its icon back off.
     */
    ImageView[] IB_Aarray;
    short now_click_pos = 1;
    short oldpos = 0;
    ArrayList<Feeling> feels = new ArrayList<Feeling>();
    /**
     * Switches the panel between the emoticon grid and the custom phrases and highlights the
     * chosen tab in white. Any other view closes the panel and overlay.
     */
    View.OnClickListener feelTabClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.tab_feel) {
                div_feelview.setVisibility(View.VISIBLE);
                div_msgview.setVisibility(View.GONE);
                tab_feel.setTextColor(Color.WHITE);
                int col = Color.parseColor("#707070");
                tab_msg.setTextColor(col);
            } else if (v.getId() == R.id.tab_msg) {
                div_feelview.setVisibility(View.GONE);
                div_msgview.setVisibility(View.VISIBLE);
                tab_msg.setTextColor(Color.WHITE);
                int col = Color.parseColor("#707070");
                tab_feel.setTextColor(col);
            }else{
                div_feel.setVisibility(View.GONE);
                black_view.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Bound to the same id as div_feel; feelTabClick shows it next to div_msgview.
     */
    @BindView(R.id.div_feel)
    View div_feelview;
    @BindView(R.id.div_msg)
    View div_msgview;


    /**
     * White marks the emoticon tab as active at start, matching the views' initial visibility.
     */
    private void initFeelTab() {
        tab_feel.setOnClickListener(feelTabClick);
        tab_msg.setOnClickListener(feelTabClick);

        tab_feel.setTextColor(Color.WHITE);
        int col = Color.parseColor("#707070");
        tab_msg.setTextColor(col);

        initCusMsg();
        feel_click_init();
    }

    /**
     * Reuses one CusMessageAdapter across calls. Tapping a phrase appends it to the current input,
     * and the send button adds the trimmed new phrase, ignoring blank text.
     */
    private void initCusMsg(){

            if(cusMessageAdapter == null)
                cusMessageAdapter = new CusMessageAdapter(self,imv3);

            cusmsg_list.setAdapter(cusMessageAdapter);

            cusmsg_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    edt_msg.setText(edt_msg.getText() + cusMessageAdapter.getItem(position));
                }
            });

            cus_msg_send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(cus_msg_edit.getText().length()>0 && cus_msg_edit.getText().toString().trim().length()>0) {
                        cusMessageAdapter.addMessage(cus_msg_edit.getText().toString().trim());
                        cus_msg_edit.getText().clear();

                    }
                }
            });

    }

    /**
     * Builds the six tab icons in code inside a horizontal scroller, each at most 25 dp high. Tabs
     * 1–5 update now_click_pos and call setBtnState. Ends by selecting now_click_pos so a grid is
     * filled when the panel first opens.
     */
    private void feel_click_init() {
        HorizontalScrollView hsv = (HorizontalScrollView) html
                .findViewById(R.id.feel_menu);
        hsv.removeAllViews();
        IB_Aarray = new ImageView[6];

        LinearLayout LL_container = new LinearLayout(self);
        LL_container.setOrientation(LinearLayout.HORIZONTAL);
        LL_container.setBackgroundColor(self.getResources().getColor(R.color.chat_feelbar_back));

        for (int i = 0; i < IB_Aarray.length; i++) {
            final short pos = (short) i;
            IB_Aarray[i] = new ImageView(self);
            IB_Aarray[i].setMaxHeight((int) MathTool.convertDpToPixel(25, self));
            switch (i) {
                case 0:
                    IB_Aarray[i].setImageResource(R.drawable.emoticons_btn_1);
                    IB_Aarray[i].setVisibility(View.GONE);
                    break;
                case 1:
                    IB_Aarray[i].setImageResource(R.drawable.s6_icon_off);
                    break;
                case 2:
                    IB_Aarray[i].setImageResource(R.drawable.emoticons_free01_off);
                    break;
                case 3:
                    IB_Aarray[i].setImageResource(R.drawable.emoticons_free03_off);
                    break;
                case 4:
                    IB_Aarray[i].setImageResource(R.drawable.emoticons_free04_off);
                    break;
                case 5:
                    IB_Aarray[i].setImageResource(R.drawable.emoticons_free02_off);
                    break;
            }
            if (i == 0) {
                IB_Aarray[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        div_feel.setVisibility(View.GONE);
                        black_view.setVisibility(View.GONE);
                    }
                });
            } else {
                IB_Aarray[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        now_click_pos = pos;
                        setBtnState(pos);
                    }
                });
            }


            LL_container.addView(IB_Aarray[i]);
        }

        hsv.addView(LL_container);

        setBtnState(now_click_pos);
    }

    /**
     * Switches the old tab's icon to its off image and the new one to on, records the new position
     * in oldpos, then fills the grid with load_feel. Positions outside 0–5 use the default
     * branches, which draw from a ChatPic stored as the tab's tag and skip the last index.
     */
    public void setBtnState(short pos) {
        if(IB_Aarray==null){
            return;
        }
        if (oldpos != pos) {
            switch (oldpos) {
                case 1:
                    IB_Aarray[oldpos].setImageResource(R.drawable.s6_icon_off);
                    break;
                case 2:
                    IB_Aarray[oldpos].setImageResource(R.drawable.emoticons_free01_off);
                    break;
                case 3:
                    IB_Aarray[oldpos]
                            .setImageResource(R.drawable.emoticons_free03_off);
                    break;
                case 4:
                    IB_Aarray[oldpos]
                            .setImageResource(R.drawable.emoticons_free04_off);
                    break;
                case 5:
                    IB_Aarray[oldpos]
                            .setImageResource(R.drawable.emoticons_free02_off);
                    break;
                case 0:
                    IB_Aarray[0].setImageResource(R.drawable.emoticons_btn_1);
                    break;
                default:
                    if(IB_Aarray != null && IB_Aarray[oldpos] != null && oldpos != IB_Aarray.length-1) {
                        if(IB_Aarray[oldpos].getTag()==null){
                            break;
                        }
                        ChatPic pic = (ChatPic) IB_Aarray[oldpos].getTag();
                        IB_Aarray[oldpos].setImageDrawable(new BitmapDrawable(RareFunction.decodeToBmp(pic.pic_byte_off)));
                    }
                    break;
            }
        }
        oldpos = pos;
        switch (pos) {
            case 0:
                IB_Aarray[pos].setImageResource(R.drawable.emoticons_btn_1);
                break;
            case 1:
                IB_Aarray[pos].setImageResource(R.drawable.s6_icon_on);
                break;
            case 2:
                IB_Aarray[pos].setImageResource(R.drawable.emoticons_free01_on);
                break;
            case 3:
                IB_Aarray[pos].setImageResource(R.drawable.emoticons_free03_on);
                break;
            case 4:
                IB_Aarray[pos].setImageResource(R.drawable.emoticons_free04_on);
                break;
            case 5:
                IB_Aarray[pos].setImageResource(R.drawable.emoticons_free02_on);
                break;
            default:
                if(IB_Aarray != null && IB_Aarray[pos] != null && pos != IB_Aarray.length-1) {
                    if(IB_Aarray[pos].getTag()==null){
                        break;
                    }
                    ChatPic pic = (ChatPic) IB_Aarray[pos].getTag();
                    IB_Aarray[pos].setImageDrawable(new BitmapDrawable(RareFunction.decodeToBmp(pic.pic_byte)));
                }
                break;
        }

        load_feel(pos);
    }


    /**
     * Clears feels and refills it for the chosen set, pairing each code string with the drawable
     * at the same index. Each code array must therefore be as long as its resource array. Icon
     * sets use four columns and send on tap; the text set uses three and only appends to the
     * input.
     */
    public void load_feel(int pos) {

        feels.clear();
        switch (pos) {

            case 0:
                break;
            case 1:

                // Set 1: 20 drawables matched by index to codes Drawing301 to Drawing320.
                int[] S6_Iconss = {  R.drawable.s6_01,
                        R.drawable.s6_02,
                        R.drawable.s6_03,
                        R.drawable.s6_04,
                        R.drawable.s6_05,
                        R.drawable.s6_06,
                        R.drawable.s6_07,
                        R.drawable.s6_08,
                        R.drawable.s6_09,
                        R.drawable.s6_10,
                        R.drawable.s6_11,
                        R.drawable.s6_12,
                        R.drawable.s6_13,
                        R.drawable.s6_14,
                        R.drawable.s6_15,
                        R.drawable.s6_16,
                        R.drawable.s6_17,
                        R.drawable.s6_18,
                        R.drawable.s6_19,
                        R.drawable.s6_20
                };
                String[] S6_Iconlist = {
                        "Drawing301","Drawing302","Drawing303","Drawing304","Drawing305",
                        "Drawing306","Drawing307","Drawing308","Drawing309","Drawing310",
                        "Drawing311","Drawing312","Drawing313","Drawing314","Drawing315",
                        "Drawing316","Drawing317","Drawing318","Drawing319","Drawing320",
                };
                for(int i= 0;i<S6_Iconlist.length;i++){
                    Feeling f = new Feeling(S6_Iconlist[i],S6_Iconss[i]);
                    feels.add(f);
                }



                gv_photos.setNumColumns(4);
                gv_photos.setAdapter(new FeelingAdapter(self, R.layout.feel_icon, feels));
                gv_photos
                        .setOnItemClickListener(icon_itemClickListener);
                break;
            case 2:

                // Set 2: 20 drawables matched to Drawing001 to Drawing020.
                int[] f03_byte0 = {R.drawable.drawing001, R.drawable.drawing002, R.drawable.drawing003, R.drawable.drawing004,
                        R.drawable.drawing005, R.drawable.drawing006,R.drawable.drawing007, R.drawable.drawing008,
                        R.drawable.drawing009, R.drawable.drawing010,R.drawable.drawing011, R.drawable.drawing012,
                        R.drawable.drawing013, R.drawable.drawing014,R.drawable.drawing015, R.drawable.drawing016,
                        R.drawable.drawing017, R.drawable.drawing018,R.drawable.drawing019, R.drawable.drawing020};
                String[] f03_pic0 = {"Drawing001", "Drawing002",
                        "Drawing003", "Drawing004", "Drawing005", "Drawing006",
                        "Drawing007", "Drawing008", "Drawing009", "Drawing010",
                        "Drawing011", "Drawing012", "Drawing013", "Drawing014",
                        "Drawing015", "Drawing016", "Drawing017", "Drawing018",
                        "Drawing019", "Drawing020"};

                for(int z=0; z<f03_pic0.length; z++){
                    Feeling f = new Feeling(f03_pic0[z],f03_byte0[z]);
                    feels.add(f);
                }
                gv_photos.setNumColumns(4);
                gv_photos.setAdapter(new FeelingAdapter(self, R.layout.feel_icon, feels));
                gv_photos
                        .setOnItemClickListener(icon_itemClickListener);
                break;
            case 3:
                 // Set 3: 36 drawables matched to Drawing101 to Drawing136.
                 int[] k02_byte1 = {R.drawable.drawing101, R.drawable.drawing102,R.drawable.drawing103,R.drawable.drawing104,R.drawable.drawing105,R.drawable.drawing106,
                        R.drawable.drawing107, R.drawable.drawing108,R.drawable.drawing109,R.drawable.drawing110,R.drawable.drawing111,R.drawable.drawing112,
                        R.drawable.drawing113, R.drawable.drawing114,R.drawable.drawing115,R.drawable.drawing116,R.drawable.drawing117,R.drawable.drawing118,
                        R.drawable.drawing119, R.drawable.drawing120,R.drawable.drawing121,R.drawable.drawing122,R.drawable.drawing123,R.drawable.drawing124,
                        R.drawable.drawing125, R.drawable.drawing126,R.drawable.drawing127,R.drawable.drawing128,R.drawable.drawing129,R.drawable.drawing130,
                        R.drawable.drawing131, R.drawable.drawing132,R.drawable.drawing133,R.drawable.drawing134,R.drawable.drawing135,R.drawable.drawing136};
                        String[] k02_pic ={"Drawing101", "Drawing102",
                        "Drawing103", "Drawing104", "Drawing105", "Drawing106",
                        "Drawing107", "Drawing108", "Drawing109", "Drawing110",
                        "Drawing111", "Drawing112", "Drawing113", "Drawing114",
                        "Drawing115", "Drawing116", "Drawing117", "Drawing118",
                        "Drawing119", "Drawing120",
                        "Drawing121", "Drawing122", "Drawing123", "Drawing124",
                        "Drawing125", "Drawing126", "Drawing127", "Drawing128",
                        "Drawing129", "Drawing130", "Drawing131", "Drawing132",
                        "Drawing133", "Drawing134", "Drawing135", "Drawing136"};
                for(int z = 0; z<k02_pic.length; z++){
                    Feeling f = new Feeling(k02_pic[z],k02_byte1[z]);
                    feels.add(f);
                }
                gv_photos.setNumColumns(4);
                gv_photos.setAdapter(new FeelingAdapter(self, R.layout.feel_icon, feels));
                gv_photos
                        .setOnItemClickListener(icon_itemClickListener);
                break;
            case 4:
                // Set 4: 32 drawables matched to Drawing201 to Drawing232.
                int[] k04_byte1 = {R.drawable.drawing201, R.drawable.drawing202,R.drawable.drawing203,R.drawable.drawing204,R.drawable.drawing205,R.drawable.drawing206,
                        R.drawable.drawing207, R.drawable.drawing208,R.drawable.drawing209,R.drawable.drawing210,R.drawable.drawing211,R.drawable.drawing212,
                        R.drawable.drawing213, R.drawable.drawing214,R.drawable.drawing215,R.drawable.drawing216,R.drawable.drawing217,R.drawable.drawing218,
                        R.drawable.drawing219, R.drawable.drawing220,R.drawable.drawing221,R.drawable.drawing222,R.drawable.drawing223,R.drawable.drawing224,
                        R.drawable.drawing225, R.drawable.drawing226,R.drawable.drawing227,R.drawable.drawing228,R.drawable.drawing229,R.drawable.drawing230,
                        R.drawable.drawing231, R.drawable.drawing232};
                String[] k04_pic =
                        {"Drawing201", "Drawing202",
                                "Drawing203", "Drawing204", "Drawing205", "Drawing206",
                                "Drawing207", "Drawing208", "Drawing209", "Drawing210",
                                "Drawing211", "Drawing212", "Drawing213", "Drawing214",
                                "Drawing215", "Drawing216", "Drawing217", "Drawing218",
                                "Drawing219", "Drawing220",
                                "Drawing221", "Drawing222", "Drawing223", "Drawing224",
                                "Drawing225", "Drawing226", "Drawing227", "Drawing228",
                                "Drawing229", "Drawing230", "Drawing231", "Drawing232"};
                for(int z = 0; z<k04_pic.length;z++){
                    Feeling f = new Feeling(k04_pic[z],k04_byte1[z]);
                    feels.add(f);
                }
                gv_photos.setNumColumns(4);
                gv_photos.setAdapter(new FeelingAdapter(self, R.layout.feel_icon, feels));
                gv_photos
                        .setOnItemClickListener(icon_itemClickListener);
                break;
            case 5: // 顏文字
                // 30 text emoticons, shown as 10 rows of 3; they are inserted as text rather than
                // sent as stickers.
                String[] emoji = {"(｡･ˇ_ˇ･｡)", "(๑╹∀╹๑)", "(･ิω･ิ)", "( ￣(エ)￣)",
                        "...φ(･ω･*)☆", "( ´Д`)y━･~~", "＼(^^＼)", "＼(^o^)／",
                        "(* -_･)oO○", "(^3^)", "(・_・｜", "(・_・)", "(T-T)",

                        "(>_<)", "(*´>д<)", "(::^ω^::)", "Σ(´д｀;)", "(^-^;",
                        "σ(oдolll)", "σ(o'ω'o)", "ヽ(｀Д´)ﾉ", "（#＾ω ＾）",
                        "【o´ﾟ□ﾟ`o】", "( #｀Д´)", "(* - -)", "ヾ(*´∀｀*)ﾉ",
                        "(///▽///)", "(*^o^*)", "(　^ω^)", "(￣ー￣)"};

                for(int i=0; i<emoji.length;i++){
                    Feeling f = new Feeling( emoji[i] );
                    feels.add(f);
                }

                gv_photos.setNumColumns(3);
                gv_photos.setAdapter(new FeelingAdapter(self, R.layout.feel_icon, feels));
                gv_photos.setOnItemClickListener(text_itemClickListener);
                break;
            // Other positions read the set's pictures from db by the ChatPic tag's data_id and the
            // user's UNO. A null result clicks the last tab, so the bar falls back to that set.
            default:
                if(IB_Aarray != null && IB_Aarray[pos] != null && pos != IB_Aarray.length-1) {
                    if(IB_Aarray[pos].getTag()==null){
                        break;
                    }

                    ChatPic tag = (ChatPic) IB_Aarray[pos].getTag();
                    int num = tag.data_id;
                    ChatPic[] pics = db
                            .select_Blob("SELECT entry_ID,entry_DATA FROM cache_receiver_data WHERE library_ID="+num+" and Uno="+UserConfig.getInstance().UNO+";");
                    if( pics != null) {
                        for (int i = 0; i < pics.length; i++) {
                            Feeling feeling = new Feeling(pics[i].data_id,pics[i].pic_byte);
                            feels.add(feeling);
                        }

                        gv_photos.setNumColumns(4);
                        gv_photos.setAdapter(new FeelingAdapter(self, R.layout.feel_icon, feels));
                        gv_photos
                                .setOnItemClickListener(icon_itemClickListener);
                    } else {
                        if( IB_Aarray != null) {
                            IB_Aarray[ IB_Aarray.length - 1].performClick();
                        }
                    }
                }
                break;
        }//end switch

    }



    /**
     * Appends the emoticon text to the input found through the activity. The item id is used as
     * the index into feels, which relies on FeelingAdapter returning the position as the item id.
     */
    private AdapterView.OnItemClickListener text_itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            EditText t1 = (EditText) self.findViewById(R.id.edt_msg);
            t1.setText(t1.getText().toString()
                    + feels.get((int) id).code);
        }

    };

    /**
     * Sends the chosen icon at once as a type-2 message: it clears the input, adds a pending row,
     * closes the panel and submits SendMessageRunnable with the icon code.
     */
    private AdapterView.OnItemClickListener icon_itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            EditText t2 = (EditText) html.findViewById(R.id.edt_msg);
            t2.setText("");
            long time = System.currentTimeMillis();
            final Feeling f = feels.get((int) id);

            RareFunction.debug("feel", "code = "+f.code+" icon_resid = "+f.res_id);

            // 顯示在自己的聊天室裡
            IMV2_MessageInfo u = new IMV2_MessageInfo(time);
            u.udata.user_no = u.sender = u.owner = String.valueOf(UserConfig.getInstance().UNO);
            u.friend_id = tno;
            u.msg_id = "";
            u.temp_key = String.valueOf(time);
            u.msg_type = 2;
            u.msg = f.code;
            u.icon_resid = f.res_id;
            // msg_extradata is null here, so the adapter falls back to the drawable name or
            // icon_resid to draw the sticker.
            u.msg_extradata = null;
            u.msg_state = 0; // 0:自己發言
            u.iconByte = f.res_data;
            u.setTs(time + temptime);
            if (ppl != null && !ppl.isNull(u.udata.user_no)) {
                try {
                    JSONObject peer = ppl.getJSONObject(u.udata.user_no);
                    u.udata.user_sex = UserConfig.getInstance().gender;
                    u.udata.user_nickname = UserConfig.getInstance().nickname;
                    u.udata.vip_level = UserConfig.getInstance().vip;
                    u.udata.user_age = peer.getInt("user_age");
                    u.udata.user_job = "";
                    u.udata.address = peer.isNull("user_city") ? "" : peer.getString("user_city");
                    u.udata.photo = peer.getString("user_photo");
                    u.udata.isOpen = 1;
                } catch (Exception e) {
                    u.udata.photo = UserConfig.getInstance().img;
                }

            }
            u.isUploading = true; //上傳中
            msgs.add(msgs.size(),u);
            adapter.notifyDataSetChanged(msgs);
            list.setSelection(msgs.size());

            RareFunction.debug("AiOut", "IMV3 ICON t = "+tno+" msg = "+f.code+" temp_key = "+u.temp_key, 2);

            div_feel.setVisibility(View.GONE);
            black_view.setVisibility(View.GONE);
            GeneralService.submit(SendMessageRunnable(u,null,u.msg));

        }

    };

    /**
     * Saves the draft, clears the static tno and global chat flags, closes both databases and
     * shuts down the pool. After shutdown, tasks already submitted still run but new submissions
     * are rejected. Unregistering the receiver is wrapped so an error there is ignored.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();

        // Only a non-empty draft is written; an empty box leaves the stored value as it was, which
        // the send button has already cleared.
        if (edt_msg != null && edt_msg.getText().length() > 0) {
            chat_sp.edit().putString("lastMessage_" + IMV3_1by1Fragment.tno, edt_msg.getText().toString()).commit();
        }
        tno = "";
        AppConfig.chatingUno = "";
        AppConfig.isInChat = false;

        if (db != null) {
            db.close();
        }

        if (iPartdb != null) {
            iPartdb.close();
        }

        if (GeneralService != null) {
            GeneralService.shutdown();
        }
        try {
            if(self != null)
                self.unregisterReceiver(ChatBroadcastReceiver);
        }catch (Exception e){
        }

    }


    /*
    * chatBroadcast
    * */
    BroadcastReceiver ChatBroadcastReceiver= new BroadcastReceiver() {

        // A "message" extra goes into this list when it is the partner's message in this chat, or
        // an own type-64 message. A message from another user's chat only raises the counter. An
        // "updateStatus" extra only refreshes the favourite label.
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent==null){
                return ;
            }
            if(intent.hasExtra("message") && list!=null && msgs!=null){

                final IMV2_MessageInfo msg = (IMV2_MessageInfo) intent.getSerializableExtra("message");
                boolean shouldScroll = tno.equals(msg.friend_id);

                if (shouldScroll && !msg.sender.equals(""+UserConfig.getInstance().UNO)) { // 對方在這個聊天室說話
                    friendMsgCount++;
                    // Measured before adding: the list follows the new message only if the last
                    // visible row is at least size - 2. With 30 messages, a last visible row of 28
                    // scrolls to the new one, while 20 shows the banner instead.
                    boolean shouldAdd = list.getLastVisiblePosition() < msgs.size() - 2 ? false : true;
                    msgs.add(msgs.size(), msg);

                    // A received photo also goes into the image grid, using its remote url.
                    if(msg.msg_type == 4){
                        localImages.add(msg.msg_extradata);
                        IMV3_1by1Fragment.this.handler.sendEmptyMessage(10);
                    }
                    adapter.notifyDataSetChanged(msgs);

                    if (shouldAdd == true) {
                        list.setSelection(msgs.size());
                    } else {
                        showtext.setVisibility(View.VISIBLE);

                        if (msg.msg_type == 2) {
                            showtext.setText(msg.friendProfile.nickname+" : "+self.getString(R.string.ezdating_string00000225));
                        }else if(msg.msg_type == 4){
                            showtext.setText(msg.friendProfile.nickname +" : "+self.getString(R.string.ezdating_string00000226));
                        } else {
                            showtext.setText(msg.friendProfile.nickname+" : "+msg.msg);
                        }
                    }
                } else if (!msg.sender.equals(""+UserConfig.getInstance().UNO)) { // 其他聊天室的新訊息
                    newchatCount++;
                    if (newchatCount > 0) {
                        newchatcount.setText("("+newchatCount+")");
                    }
                } else if (msg.msg_type == 64) {
                    // 顯示在自己的聊天室裡
                    boolean shouldAdd = list.getLastVisiblePosition() < msgs.size() - 2 ? false : true;
                    msgs.add(msgs.size(), msg);
                    adapter.notifyDataSetChanged(msgs);

                    if (shouldAdd == true) {
                        list.setSelection(msgs.size());
                    } else {
                        showtext.setVisibility(View.VISIBLE);
                        showtext.setText(msg.msg);
                    }
                }

            } else if(intent.hasExtra("updateStatus")) {
                try {
                    initStatus();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


        }
    };

    /**
     * Bit 0x10 (16) of the favourite status chooses the button label; the click listener is set
     * again on each call.
     */
    private void initStatus() {
        int status = imv3.getFavStatus(tno);
        if ((status & 0x00010) == 0x00010) {
            btn_fav.setText(self.getString(R.string.ezdating_string00000404));
        } else {
            btn_fav.setText(self.getString(R.string.ezdating_string00000403));
        }

        btn_fav.setOnClickListener(favClick);
    }

    /**
     * Toggles the favourite through the controller, then redraws the label from the new status.
     */
    View.OnClickListener favClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int status = imv3.getFavStatus(tno);
            if ((status & 0x00010) == 0x00010) {
                ga.sendEvent("聊天室", "取消最愛", "UserId["+tno+"]", 1);
            } else {
                ga.sendEvent("聊天室", "加入最愛", "UserId["+tno+"]", 1);
            }

            imv3.FavStatusClick(tno);
            initStatus();
        }
    };


    /**
     * Shows a toast when the hardware keyboard is attached or removed; other configuration changes
     * only reach the superclass.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if(newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {

            Toast.makeText(self, "keyboard visible", Toast.LENGTH_SHORT).show();
        } else if(newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {

            Toast.makeText(self, "keyboard hidden", Toast.LENGTH_SHORT).show();

        }
    }
}
