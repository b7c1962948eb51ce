package com.galsarex.dating;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baoyz.widget.PullRefreshLayout;
import com.galsarex.config.AppConfig;
import com.galsarex.config.SearchConfig;
import com.galsarex.config.UserConfig;
import com.galsarex.function.RareFunction;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.moudle.ImageBox;
import com.galsarex.moudle.IpartImageCenter;
import com.galsarex.obj_gson.IPartApiResult;
import com.galsarex.part.IpartFragment;
import com.galsarex.part.UnreadCenter;
import com.galsarex.record.Error_log;
import com.ed.mvc.model.UnreadItem;
import com.ed.mvc.tool.MyStyleDrawable;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import galsarex.com.eddate.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class DatingV2_RobbyList extends IpartFragment {
    private static DatingV2_RobbyList instance = null;

    ListView Sublv_msgs;
    RobbyListAdapter adapter;

    static ArrayList<RobbyListRes> list = new ArrayList<RobbyListRes>();
    static String sort = "";
    String nxtUri = null;


    int CanPostTimeStamp = -1;//可以POST的時間戳記

    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");

    boolean isOneOpen = false;

    private TextView tv_read_cnt2, tv_read_cnt3;


    UnreadCenter.OnBadageInterface onBadageInterface = new UnreadCenter.OnBadageInterface() {
        @Override
        public void onBadageChangeListener(UnreadItem unreadItem) {
            initDATBadage(unreadItem);
        }
    };


    private static long loadTs = 0;


    @Override
    public void onResume() {
        super.onResume();
        ga.setNowScreenName("熱門約會");
        self.OpenTag();


        if (isAdded()) {
            super.onActivityResult(774, 0, null);
        }


    }

    @Override
    public void onPause() {
        super.onPause();


    }


    @Override
    public void onDestroy() {
        super.onDestroy();

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 117 && resultCode == 7756) {
            adapter.notifyDataSetChanged();
        } else if (requestCode == 117 && resultCode == 4475) {
            if (m_progress == null)
                m_progress = new ProgressDialog(self);
            m_progress.setMessage(getResources().getString(R.string.ezdating_string00000259));
            m_progress.show();
            reload();
        } else {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    public static DatingV2_RobbyList newInstance() {
        if (instance == null) {
            instance = new DatingV2_RobbyList();

            Bundle bdl = new Bundle();
            instance.setArguments(bdl);
        }
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        html = inflater.inflate(R.layout.datingv2_robbylist, container, false);

        html.findViewById(R.id.rl_nodata).setVisibility(View.VISIBLE);

        tv_read_cnt2 = (TextView)html.findViewById(R.id.tv_read_cnt2);
        tv_read_cnt3 = (TextView) html.findViewById(R.id.tv_read_cnt3);

        ((Button) html.findViewById(R.id.newdata)).setText( "\u2B06" + self.getString(R.string.ezdating_string00000408).replaceAll("##", self.getString(R.string.ezdating_string00000147)));//new

        if (UserConfig.getInstance().isGuest()) {
            html.findViewById(R.id.ibtn_new).setVisibility(View.GONE);
        } else {
            html.findViewById(R.id.ibtn_new).setVisibility(View.VISIBLE);
        }

        if (m_progress == null)
            m_progress = new ProgressDialog(self);
        m_progress.setMessage(getResources().getString(R.string.ezdating_string00000259));

        //分頁顯示
        html.findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                self.MenuClick();
                self.OpenTag();
            }
        });
        html.findViewById(R.id.chk_type_all).setOnClickListener(new View.OnClickListener() {//熱門約會
            @Override
            public void onClick(View v) {
                if (self != null) {
                    self.DateLobbyClick();
                }
            }
        });

        //My Date
        html.findViewById(R.id.menubutton2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (self != null) {
                    ga.sendEvent("約會", "點擊tab", "我的約會", 1);
                    UnreadCenter.getInstance(self).ClearDAT_MIN();
                    UnreadItem uitem = UnreadCenter.getInstance(self).getUnreadItem();
                    initDATBadage(uitem);
                    self.DateMyClick();
                }
            }
        });


        //見面約會
        html.findViewById(R.id.menubutton3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (self != null) {
                    ga.sendEvent("約會", "點擊tab", "見面約會", 1);
                    UnreadCenter.getInstance(self).ClearDAT_NEW();
                    UnreadItem uitem = UnreadCenter.getInstance(self).getUnreadItem();
                    initDATBadage(uitem);
                    self.DateEachClick();
                }
            }
        });


        adapter = new RobbyListAdapter();

        Sublv_msgs = (ListView) html.findViewById(R.id.view);
        Sublv_msgs.setAdapter(adapter);
        Sublv_msgs.setOnScrollListener(SubPagerScrollListener);

        Sublv_msgs.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position,
                                    long id) {
                if (!isOneOpen) {
                    isOneOpen = true;
                    RobbyListRes res = list.get(position);
                    self.DateOneProfileClick(res.msg_id, res.no);
                    isOneOpen = false;
                }
            }
        });


        Sublv_msgs.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if ((firstVisibleItem + visibleItemCount) >= totalItemCount - 1) {//如果最後一筆已經可以見到
                    if (!"".equals(nxtUri)) { //如果還沒拿到最後的一頁
                        getList(false);
                    }
                }
                if (firstVisibleItem > prevPos) {
                    self.CloseTag();
                    prevPos = firstVisibleItem;
                } else if (firstVisibleItem < prevPos) {
                    self.OpenTag();
                    prevPos = firstVisibleItem;
                }
            }
        }
        );

        html.findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {//Search
                ga.sendEvent("約會", "搜尋", null, 1);
                Intent itnt = new Intent(self, DatingV2_Search.class);
                startActivityForResult(itnt, 117);
            }
        });
        html.findViewById(R.id.ibtn_new).setOnClickListener(new View.OnClickListener() {//New Button

            @Override
            public void onClick(View v) {

                if (CanPostTimeStamp * 1000L < System.currentTimeMillis())
                    self.startActivityForResult(new Intent(self, DatingV2_CreateDate.class), 117);
                else
                    RareFunction.ToastMsg(self, String.format("galsarex_error00001696", df.format(new Date(CanPostTimeStamp * 1000L))));

            }
        });

        html.findViewById(R.id.title_arrow).setOnClickListener(new View.OnClickListener() {//Sort
            @Override
            public void onClick(View v) {
                showSortAlert();
            }
        });

        html.findViewById(R.id.tv_title).setOnClickListener(new View.OnClickListener() {//Sort
            @Override
            public void onClick(View v) {
                showSortAlert();
            }
        });

        if (list.size() == 0 && nxtUri == null) {

            html.findViewById(R.id.loading_mask).setVisibility(View.VISIBLE);
            getList(false);
        } else {
            html.findViewById(R.id.loading_mask).setVisibility(View.GONE);
            html.findViewById(R.id.rl_nodata).setVisibility(View.GONE);
            adapter.notifyDataSetChanged();

            if((System.currentTimeMillis() - loadTs) > AppConfig.loadLimit)
                getList(true);
        }
        initRefresh();

        UnreadCenter.getInstance(self).setSubListener(onBadageInterface);//為了接受刷新通知
        initDATBadage( UnreadCenter.getInstance(self).getUnreadItem());
        return html;
    }

    private PullRefreshLayout refresh;

    void initRefresh() {
        refresh = (PullRefreshLayout) html.findViewById(R.id.refresh);
        MyStyleDrawable drawable = new MyStyleDrawable(this.self, refresh);
        refresh.setRefreshDrawable(drawable);
        refresh.setColorSchemeColors(getResources().getColor(R.color.refresh_drawable_arraw));
        refresh.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                refresh.setRefreshing(true);
                nxtUri = null;
                html.findViewById(R.id.newdata).setVisibility(View.GONE);
                reload();
            }
        });

    }

    void  initDATBadage(UnreadItem uitem)
    {
        if (uitem.DAT_MIN > 0) {
            tv_read_cnt2.setVisibility(View.VISIBLE);
            tv_read_cnt2.setText("N");
        } else {
            tv_read_cnt2.setVisibility(View.GONE);
        }


        RareFunction.debug("Robby DAT_NEW = "+uitem.DAT_NEW);
        if (uitem.DAT_NEW > 0) {
            tv_read_cnt3.setVisibility(View.VISIBLE);
            tv_read_cnt3.setText("N");
        } else {
            tv_read_cnt3.setVisibility(View.GONE);
        }

        TextView tv_unread = (TextView)html.findViewById(R.id.tv_unread);
        if (uitem.USR_VST > 0 && tv_unread != null) {

            tv_unread.setVisibility(View.VISIBLE);
            tv_unread.setText("N");
        } else {
            if(tv_unread != null)
                tv_unread.setVisibility(View.GONE);
        }
    }

    private void showSortAlert() {

        CharSequence[] items = {(sort.length() == 0 ? self.getString(R.string.ezdating_string00000039) + "\u2713" : self.getString(R.string.ezdating_string00000039)),
                (sort.equals("p") ? self.getString(R.string.ezdating_string00000393) + "\u2713" : self.getString(R.string.ezdating_string00000393)),
                (sort.equals("t") ? self.getString(R.string.ezdating_string00000392) + "\u2713" : self.getString(R.string.ezdating_string00000392))};

        new AlertDialog.Builder(self)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        html.findViewById(R.id.loading_mask).setVisibility(View.VISIBLE);
                        switch (which) {
                            case 0:
                                sort = "";
                                ga.sendEvent("約會", "約會排序", "全部", 1);
                                reload();
                                break;
                            case 1:
                                sort = "p";
                                ga.sendEvent("約會", "約會排序", "依人氣", 1);
                                reload();
                                break;
                            case 2:
                                sort = "t";
                                ga.sendEvent("約會", "約會排序", "依時間", 1);
                                reload();
                                break;
                            default:
                                break;
                        }

                        dialog.dismiss();
                    }
                }).show();// 显示对话框
    }

    public void reload() {
        if (pid != -1)
            stale = true;
        nxtUri = null;
        list.clear();
        if(adapter != null)
            adapter.notifyDataSetChanged();
        getList(false);
    }

    class RobbyListAdapter extends BaseAdapter {
        DatingSetup config = new DatingSetup();

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        View makeView() {
            Holder hd = new Holder();

            LayoutInflater mInflater = LayoutInflater.from(getActivity());
            View view = mInflater.inflate(R.layout.datingv2_listitem, null);

            hd.iv_vip = (ImageView) view.findViewById(R.id.iv_vip);
            hd.iv_photo = (ImageView) view.findViewById(R.id.iv_photo);
            hd.iv_icon1 = (ImageView) view.findViewById(R.id.iv_icon1);
            hd.iv_icon2 = (ImageView) view.findViewById(R.id.iv_icon2);
            hd.iv_icon3 = (ImageView) view.findViewById(R.id.iv_icon3);
            hd.iv_online = (ImageView) view.findViewById(R.id.iv_online);

            hd.tv_distance = (TextView) view.findViewById(R.id.tv_distance);
            hd.tv_nickname = (TextView) view.findViewById(R.id.tv_nickname);
            hd.tv_userinfo = (TextView) view.findViewById(R.id.tv_userinfo);
            hd.tv_age = (TextView) view.findViewById(R.id.tv_age);
            hd.tv_msg = (TextView) view.findViewById(R.id.tv_msg);
            hd.tv_ppl_num = (TextView) view.findViewById(R.id.tv_ppl_num);
            hd.tv_time = (TextView) view.findViewById(R.id.tv_time);
            hd.ppl_div = view.findViewById(R.id.ppl_div);

            hd.iv_icon1.setVisibility(View.GONE);
            hd.iv_icon2.setVisibility(View.GONE);
            hd.iv_icon3.setVisibility(View.GONE);


            view.setTag(hd);

            return view;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View cView = convertView;
            if (cView == null) {
                cView = makeView();
            }

            Holder hd = (Holder) cView.getTag();
            if (list.size() > 0) {

                RobbyListRes res = list.get(position);
                if (res.vip == 1) {
                    hd.iv_vip.setVisibility(View.VISIBLE);
                } else {
                    hd.iv_vip.setVisibility(View.GONE);
                }

                if (UserConfig.getInstance().isFemale()) {
                    hd.ppl_div.setVisibility(View.INVISIBLE);
                } else {
                    hd.ppl_div.setVisibility(View.VISIBLE);
                }
                hd.iv_icon1.setImageResource(config.type[Integer.parseInt(res.type)]);
                hd.iv_icon2.setImageResource(config.time[Integer.parseInt(res.time)]);
                hd.iv_icon3.setImageResource(config.person[Integer.parseInt(res.pay)]);

                hd.tv_nickname.setText(res.nickname);
                hd.tv_time.setText(res.show_date);
                hd.tv_userinfo.setText(self.getString(R.string.ezdating_string00000073) + res.area_c);
                hd.tv_msg.setText(res.msg);
                hd.tv_ppl_num.setText(res.people);
                hd.tv_age.setText("" + res.age);
                hd.tv_distance.setText("" + res.distance);

                hd.iv_online.setVisibility("1".equals(res.is_online) ? View.VISIBLE : View.INVISIBLE);

                if (DatingV2_RobbyList.this.isAdded()) {
                    res.gender.equals("F");
                }

                IpartImageCenter.LoadBmp(handler, hd.iv_photo,
                        res.img, "DatingV2Robby");

            }
            return cView;
        }

    }


    ProgressDialog m_progress = null;

    int pid = -1;
    /** true when the list was reset while a page request was in flight; that reply is dropped. */
    boolean stale = false;
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            RareFunction.debug("AiOut", "date one handler(" + msg.what + ") = " + msg.getData(), 2);

            if (m_progress != null) {
                m_progress.dismiss();
                m_progress = null;
            }
            if (msg.what != 987 && stale) {
                stale = false;
                pid = -1;
                getList(false);
                return;
            }

            switch (msg.what) {
                case 987://背景取圖特別處理
                    ((ImageBox) msg.obj).setBitmapToViewAndDestory();
                    break;
                case 2:
                    pid = -1;
                    try {
                        if (refresh != null)
                            refresh.setRefreshing(false);
                        IPartApiResult<RobbyListRes> result = new Gson().fromJson(msg.getData().getString("result"), new TypeToken<IPartApiResult<RobbyListRes>>() {
                        }.getType());
                        try {
                            if ("0".equals(result.can_post))
                                CanPostTimeStamp = Integer.parseInt(result.can_post_ts);
                        } catch (Exception e) {
                        }
                        if (result.isSuccess()) {
                            final List<RobbyListRes> res = result.getData();
                            if(!res.get(0).msg_id.equals(list.get(0).msg_id)){

                                html.findViewById(R.id.newdata).setVisibility(View.VISIBLE);

                                RareFunction.debug("AiOut", "date one handler(" + msg.what + ") nxtUri = " + nxtUri, 2);

                                html.findViewById(R.id.newdata).setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        Iterator<RobbyListRes> it = res.iterator();
                                        nxtUri = result.nxtUri;
                                        if (nxtUri == null)
                                            nxtUri = "";

                                        list = new ArrayList<RobbyListRes>();
                                        while (it.hasNext()) {
                                            list.add(it.next());
                                            it.remove();
                                        }

                                        adapter = new RobbyListAdapter();
                                        Sublv_msgs.setAdapter(adapter);
                                        html.findViewById(R.id.newdata).setVisibility(View.GONE);
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                        Error_log.ipart_ErrProcess(e, msg);

                    }
                    loadTs = System.currentTimeMillis();
                    html.findViewById(R.id.loading_mask).setVisibility(View.GONE);
                    break;
                case 664:
                    if (m_progress == null)
                        m_progress = new ProgressDialog(self);
                    m_progress.setMessage(getResources().getString(R.string.ezdating_string00000259));
                    m_progress.show();
                    break;
                case 665:
                    if (m_progress != null)
                        m_progress.dismiss();
                    break;
                case 1:
                    pid = -1;
                    try {
                        String ResPoint = "[熱門約會列表](" + AppConfig.SIDE + "/want_to_date/get_msg_all.php)";

                        ga.sendUserTiming("APIResponseTiming",
                                msg.getData().getLong("usedtime")
                                , ResPoint, "" + msg.getData().getInt("STATUSCODE_RESULT")
                        );
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        if (refresh != null)
                            refresh.setRefreshing(false);
                        IPartApiResult<RobbyListRes> result = new Gson().fromJson(msg.getData().getString("result"), new TypeToken<IPartApiResult<RobbyListRes>>() {
                        }.getType());
                        try {
                            if("0".equals(result.can_post))
                                CanPostTimeStamp = Integer.parseInt( result.can_post_ts);
                        }catch (Exception ee){
                        }
                        if (result.isSuccess()) {
                            List<RobbyListRes> res = result.getData();
                            nxtUri = result.nxtUri;
                            if (nxtUri == null)
                                nxtUri = "";

                            RareFunction.debug("AiOut", "date one handler(" + msg.what + ") nxtUri = " + nxtUri, 2);

                            if (res == null) {
                                if (list.size() > 0) {
                                    html.findViewById(R.id.rl_nodata).setVisibility(View.GONE);
                                } else {
                                    html.findViewById(R.id.rl_nodata).setVisibility(View.VISIBLE);
                                }
                                break;
                            }

                            Iterator<RobbyListRes> it = res.iterator();
                            while (it.hasNext()) {
                                list.add(it.next());
                                it.remove();
                            }
                            adapter.notifyDataSetChanged();

                            if (list.size() > 0) {
                                html.findViewById(R.id.rl_nodata).setVisibility(View.GONE);
                            } else {
                                html.findViewById(R.id.rl_nodata).setVisibility(View.VISIBLE);

                                if (UserConfig.getInstance().isGuest()) {
                                    html.findViewById(R.id.ibtn_new).setVisibility(View.GONE);
                                } else {
                                    html.findViewById(R.id.ibtn_new).setVisibility(View.VISIBLE);
                                }
                            }
                        } else {

                            if (result.s == -999) {
                                self.LogoutClick("DatingV2_RobbyList");
                            } else {
                                nxtUri = result.nxtUri;
                                if (nxtUri == null)
                                    nxtUri = "";
                                if (list.size() > 0) {
                                    html.findViewById(R.id.rl_nodata).setVisibility(View.GONE);
                                } else {
                                    html.findViewById(R.id.rl_nodata).setVisibility(View.VISIBLE);

                                    if (UserConfig.getInstance().isGuest()) {
                                        html.findViewById(R.id.ibtn_new).setVisibility(View.GONE);
                                    } else {
                                        html.findViewById(R.id.ibtn_new).setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        Error_log.ipart_ErrProcess(e, msg);

                    }
                    loadTs = System.currentTimeMillis();
                    html.findViewById(R.id.loading_mask).setVisibility(View.GONE);
                    break;
                case -1:
                    pid = -1;
                    if (refresh != null)
                        refresh.setRefreshing(false);
                    if (list.size() == 0) {
                        html.findViewById(R.id.rl_nodata).setVisibility(View.VISIBLE);
                        if (UserConfig.getInstance().isGuest()) {
                            html.findViewById(R.id.ibtn_new).setVisibility(View.GONE);
                        } else {
                            html.findViewById(R.id.ibtn_new).setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                case -2:
                    if (refresh != null)
                        refresh.setRefreshing(false);
                    break;

            }


        }
    };


    boolean getList(boolean isReload) {
        if (isReload == true) { //start from top

            SearchConfig.Reload(self);

            final String url = AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/want_to_date/get_msg_all.php?";

            HttpLoader hlder = new HttpLoader(url, handler, 2, -2).setGet();
            getActivity().getSharedPreferences("ipart", 0);
            hlder.set_paraData("s", UserConfig.getInstance().isFemale() ? "M" : "F");
            if (SearchConfig.AgeStart != 0)
                hlder.set_paraData("af", SearchConfig.AgeStart);

            if (SearchConfig.AgeEnd != 0)
                hlder.set_paraData("at", SearchConfig.AgeEnd);

            if (sort.length() > 0)
                hlder.set_paraData("sort", sort);

            if (SearchConfig.DateCountry.equals("all")) {
                hlder.set_paraData("country", SearchConfig.DateCountry);
            } else if (SearchConfig.DateCountry.length() > 0) {
                hlder.set_paraData("country", SearchConfig.DateCountry);
                hlder.set_paraData("city", SearchConfig.DateCity);
            }

            if (SearchConfig.DATE_TYPE != 0)
                hlder.set_paraData("ty", SearchConfig.DATE_TYPE);

            if (SearchConfig.DATE_TIME != 0)
                hlder.set_paraData("ti", SearchConfig.DATE_TIME);

            if (SearchConfig.DATE_PAY != 0)
                hlder.set_paraData("pa", SearchConfig.DATE_PAY);

            hlder.set_paraData("pd", 50);

            pid = hlder.setGet().start();
        } else {
            if (pid == -1) {
                if (nxtUri != null) {

                    pid = new HttpLoader(nxtUri, handler, 1, -1).set_paraData("pd", 50).setGet().setKeepAlive().start();
                } else {

                    SearchConfig.Reload(self);

                    final String url = AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/want_to_date/get_msg_all.php?";

                    HttpLoader hlder = new HttpLoader(url, handler, 1, -1).setGet();
                    getActivity().getSharedPreferences("ipart", 0);
                    hlder.set_paraData("s", UserConfig.getInstance().isFemale() ? "M" : "F");
                    if (SearchConfig.AgeStart != 0)
                        hlder.set_paraData("af", SearchConfig.AgeStart);

                    if (SearchConfig.AgeEnd != 0)
                        hlder.set_paraData("at", SearchConfig.AgeEnd);

                    if (sort.length() > 0)
                        hlder.set_paraData("sort", sort);

                    if (SearchConfig.DateCountry.equals("all")) {
                        hlder.set_paraData("country", SearchConfig.DateCountry);
                    } else if (SearchConfig.DateCountry.length() > 0) {
                        hlder.set_paraData("country", SearchConfig.DateCountry);
                        hlder.set_paraData("city", SearchConfig.DateCity);
                    }

                    if (SearchConfig.DATE_TYPE != 0)
                        hlder.set_paraData("ty", SearchConfig.DATE_TYPE);

                    if (SearchConfig.DATE_TIME != 0)
                        hlder.set_paraData("ti", SearchConfig.DATE_TIME);

                    if (SearchConfig.DATE_PAY != 0)
                        hlder.set_paraData("pa", SearchConfig.DATE_PAY);

                    hlder.set_paraData("pd", 50);
                    RareFunction.debug("AiOut", "date ty = " + SearchConfig.DATE_TYPE, 2);
                    RareFunction.debug("AiOut", "date ti = " + SearchConfig.DATE_TIME, 2);
                    RareFunction.debug("AiOut", "date pa = " + SearchConfig.DATE_PAY, 2);

                    pid = hlder.setGet().start();
                }
                return true;
            }
        }

        return false;
    }


    private AbsListView.OnScrollListener SubPagerScrollListener = new AbsListView.OnScrollListener() {
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {

            if (firstVisibleItem > prevPos) {
                self.CloseTag();
                prevPos = firstVisibleItem;
            } else if (firstVisibleItem < prevPos) {
                self.OpenTag();
                prevPos = firstVisibleItem;
            }
        }//end  public void onScroll

        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }//end  public void onScrollStateChanged

    };//end private OnScrollListener SubPagerScrollListener

    int prevPos = 0;

    class Holder {
        ImageView iv_vip;
        ImageView iv_photo;
        ImageView iv_icon1;
        ImageView iv_icon2;
        ImageView iv_icon3;
        ImageView iv_online;
        TextView tv_distance;
        TextView tv_nickname;
        TextView tv_userinfo;
        TextView tv_age;
        TextView tv_msg;
        TextView tv_ppl_num;
        TextView tv_time;
        View ppl_div;
    }

}
