/*
 * Shows a paged, pull-to-refresh list of public posts, with a nine-grid photo layout and ad rows
 * mixed in. Rows are kept in a static list that outlives the view. Scrolling near the bottom calls
 * load(), and load() fetches the next page using the cursor nt. Each load's reply goes through a
 * one-off Handler that forwards it to the shared handler only if no newer load has started. The
 * shared handler dispatches on message codes: list pages (1), decoded images (987), pay checks
 * (12, 21), unlocking a post (8888, 88888) and request failure (-1). Locked rows must pass a pay
 * check before they open, and ad rows are sent to AdEvent. The inner adapter binds each row from
 * the list, using a bitmap memory cache keyed by image URI.
 */
package com.galsarex.murmur;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baoyz.widget.PullRefreshLayout;
import com.galsarex.action.Action_PhoneGameList;
import com.galsarex.action.Action_PhoneGameList2;
import com.galsarex.bill.Action_NewWindow;
import com.galsarex.config.AppConfig;
import com.galsarex.config.UserConfig;
import com.galsarex.function.CacheBuilder;
import com.galsarex.function.CommonFunction;
import com.galsarex.function.DialogBuilder;
import com.galsarex.function.MarketSwitch;
import com.galsarex.function.RareFunction;
import com.galsarex.function.StringParser;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.moudle.ImageBox;
import com.galsarex.moudle.IpartImageCenter;
import com.galsarex.moudle.PicText;
import com.galsarex.obj_class.Thumb;
import com.galsarex.obj_gson.IPartApiResult;
import com.galsarex.part.IpartFragment;
import com.galsarex.part.UnreadCenter;
import com.galsarex.record.Error_log;
import com.ed.mvc.model.UnreadItem;
import com.ed.mvc.tool.MyStyleDrawable;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;

import galsarex.com.eddate.R;

import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MurMur_Fav extends IpartFragment
{
  /**
   * Returns a new fragment with no arguments bundle, so it always starts from the static list
   * state.
   */
  public static IpartFragment newInstance()
  {
    return new MurMur_Fav();
  }

  /**
   * This list is static, so every instance shares it and it survives onDestroyView. onResume
   * reloads only when it is empty. Adapter positions, click ids and the "index" values carried
   * through the pay and unlock replies all index into it.
   */
  public static ArrayList<MurMur_ListRes> arrayList = new ArrayList<MurMur_ListRes>();
  MurMur_Fav list;
  /**
   * When non-null, load() sends a plain keep-alive GET to this URL instead of building the
   * parameterised first-page POST.
   */
  static String nxtUrl = null;
  public SwingBottomInAnimationAdapter baseAdapter;
  /**
   * Counts failed list replies. Because of the post-increment, isEnd is set only on the fifth
   * failure: the values 0, 1, 2 and 3 fail the "> 3" test, and the value 4 passes it.
   */
  byte load_count = 0;
  /**
   * Bumped by every load; a reply is handled only if it belongs to the latest load.
   */
  int loadSeq = 0;
  /**
   * Set by load() when a request starts. Cleared by parseMurMur, by the -1 failure message and by
   * pull-to-refresh, so the scroll listener can trigger the next load.
   */
  boolean Loading = false;
  ListView ls;
  boolean isEnd = false;
  TextView tv;
  /**
   * The paging cursor: the ts of the last item parsed, sent as "nt" so the server continues after
   * it. It is static to match the static list, and reload() nulls it to restart from the first
   * page.
   */
  static String nt = null;
  float Ratio = 1.0f;
  /**
   * The first visible position at the last direction change, used by the scroll listener to tell
   * scrolling down from scrolling up.
   */
  int prevPos = 0;
  /**
   * Keyed by image URI (avatar, thumb or ori). Handler case 987 fills it, and getView reads it
   * before queueing a new image load. It is emptied in onDestroyView.
   */
  private LruCache<String, Bitmap> mMemoryCache;
  private PullRefreshLayout refresh;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // Inflated without a parent. The view is kept in the inherited html field, and the handler and
    // adapter look up views through it.
    html = inflater.inflate(R.layout.murmur_like, null);
    // Kept so that the row message listener can pass this fragment to MurMur_OneALlClick.
    list = this;
    UnreadCenter.getInstance(self).ClearWAL_NEW();
    // The loading mask stays up until parseMurMur hides it on a reply, or onResume finds rows
    // already loaded.
    html.findViewById(R.id.loading_mask).setVisibility(View.VISIBLE);
    Ratio = RareFunction.getPixelRatio(self);
    mMemoryCache = CacheBuilder.getImgCacheSpaceStrkey();
    (html.findViewById(R.id.btn_home)).setOnClickListener(new OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        self.OpenLeftMenu();
      }
    });
    if (isAdded())
    {
      UnreadItem item = UnreadCenter.getInstance(self).getUnreadItem();
      // The badge appears only when the three unread counters sum to a positive value. It then
      // shows the fixed letter "N" rather than the count.
      if (item.WAL_LIK + item.WAL_MSG + item.WAL_RPY <= 0)
      {
        html.findViewById(R.id.title_num).setVisibility(View.GONE);
      } else
      {
        html.findViewById(R.id.title_num).setVisibility(View.VISIBLE);
        ((TextView)html.findViewById(R.id.title_num)).setText("N");
      }
    }
    (html.findViewById(R.id.div_menu1)).setOnClickListener(new OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        self.MurMur_NearbyClick();
        ga.sendEvent("自拍", "點擊tab", "見面自拍", 1);
      }
    });
    (html.findViewById(R.id.div_menu2)).setOnClickListener(new OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
      }
    });
    (html.findViewById(R.id.div_menu3)).setOnClickListener(new OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        self.MurMur_MyClick();
        ga.sendEvent("自拍", "點擊tab", "我的自拍", 1);
        tv = (TextView)html.findViewById(R.id.title_num);
      }
    });
    (html.findViewById(R.id.tv_window_title)).setOnClickListener(new OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        html.findViewById(R.id.title_num).setVisibility(View.GONE);
        // Request code 117 is the one onActivityResult checks. A result code of 5550 from any 117
        // launch triggers the unlock request.
        self.startActivityForResult(new Intent(self, MurMur_notice.class), 117);
        self.overridePendingTransition(R.anim.slid_up, R.anim.not_move);
      }
    });

    (html.findViewById(R.id.gdata)).setOnClickListener(new OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        html.findViewById(R.id.title_num).setVisibility(View.GONE);
        self.startActivityForResult(new Intent(self, MurMur_notice.class), 117);
        self.overridePendingTransition(R.anim.slid_up, R.anim.not_move);
      }
    });

    ls = (ListView)html.findViewById(R.id.listView);
    (html.findViewById(R.id.iv_moremenu)).setOnClickListener(new OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // VIP or female users open the post screen directly. Everyone else first gets the relation
        // check, whose reply arrives as message 21.
        if (UserConfig.getInstance().vip == 1 || UserConfig.getInstance().isFemale())
        {
          Intent it = new Intent(self, PostMurMur.class);
          self.startActivityForResult(it, 117);

        } else
        {
          checkRelation();
        }
      }
    });


    ls.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        // The click id is used as the list index. The inner adapter's getItemId returns the
        // position, so for that adapter the two are the same.
        MurMur_ListRes item = arrayList.get((int)id);
        // need_open_type must be an integer string. Any non-zero value marks a locked row. The
        // appended uno, p_type, t and index come back in case 12's reply bundle, so the pay dialog
        // knows which row to unlock.
        int need_type = Integer.parseInt(item.need_open_type);
        if (need_type != 0)
        {
          new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/user/app_pay_ipoint_checkV2.php?", handler, 12)
              .set_paraData("sid", item.no)
              .set_paraData("t", "interest")
              .set_appendData("uno", item.no)
              .set_appendData("p_type", item.need_open_type)
              .set_appendData("t", item.timestamp)
              .set_appendData("index", (int) id)
              .setPost().start();
        } else
        {
          // A null ad_id marks an ordinary user post. Any other row is an ad and goes to AdEvent.
          if (item.ad_id == null)
          {
            try
            {
              // If no is not a valid integer, the exception is swallowed and the click does
              // nothing.
              self.OtherProfileClick(Integer.parseInt(item.no));
            } catch (Exception e)
            {
            }
          }
          else
            AdEvent(item);
        }
      }
    });
    ls.setOnScrollListener(new AbsListView.OnScrollListener()
    {
      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState)
      {

      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
      {
        // Scrolling down closes the tag and scrolling up opens it. An unchanged first position
        // does neither, and prevPos moves only when the direction is acted on.
        if (firstVisibleItem > prevPos)
        {
          self.CloseTag();
          prevPos = firstVisibleItem;
        }
        else
        if (firstVisibleItem < prevPos)
        {
          self.OpenTag();
          prevPos = firstVisibleItem;
        }

        // Loads once the last visible index reaches the second-to-last item. For example, with 20
        // items, first position 15 and 5 visible, 20 >= 19 triggers a load. An empty list (0 >=
        // -1) also qualifies on every scroll callback.
        if (firstVisibleItem + visibleItemCount >= totalItemCount - 1)
        {
          if (!Loading) load();
        }
      }
    });

    // This must run after ls is assigned above, because initAdapter attaches the adapter to that
    // ListView.
    initAdapter();
    initRefresh();
    return html;
  }

  void initRefresh()
  {
    refresh = (PullRefreshLayout)html.findViewById(R.id.refresh);
    MyStyleDrawable drawable = new MyStyleDrawable(self, refresh);
    refresh.setRefreshDrawable(drawable);
    refresh.setColorSchemeColors(getResources().getColor(R.color.refresh_drawable_arraw) );
    refresh.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener()
    {
      @Override
      public void onRefresh()
      {
        // Loading is forced to false so reload's load() starts even while an older request is in
        // flight. The loadSeq check then discards that older reply.
        refresh.setRefreshing(true);
        isEnd = false;
        Loading = false;
        reload();
      }
    });
  }


  /**
   * Asks the pay-check endpoint about the "vipother" relation. The reply is handled as message 81
   * ... as message 21, which opens the relation dialog unless s is -1.
   */
  void checkRelation()
  {
    (new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/user/app_pay_ipoint_checkV2.php?", handler, 21))
        .set_paraData("t", "vipother")
        .setPost().start();
  }

  /**
   * ad_type must parse as an integer. Types 1 and 2 open the two game lists. Types 3 and 4 launch
   * the installed package by explicit component, using ad_startpoint as the class name. If the
   * package is absent, type 3 opens ad_uri in the in-app window and type 4 hands it to
   * ACTION_VIEW. Any other type does nothing.
   */
  void AdEvent(MurMur_ListRes item)
  {
    switch (Integer.parseInt(item.ad_type))
    {
      case 1:
        startActivityForResult(new Intent(self, Action_PhoneGameList2.class), 117);
        break;
      case 2:
        startActivityForResult(new Intent(self, Action_PhoneGameList.class), 117);
        break;
      case 3:
        if (RareFunction.CheckPackageExist(self, item.ad_package_name))
        {
          Intent it = new Intent(Intent.ACTION_MAIN);
          it.setClassName(item.ad_package_name, item.ad_startpoint);
          it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          startActivityForResult(it, 8877);
        } else
        {
          Intent it = new Intent(self, Action_NewWindow.class);
          it.putExtra("url", item.ad_uri);
          self.startActivityForResult(it, 117);
        }
        break;

      case 4:
        if (RareFunction.CheckPackageExist(self, item.ad_package_name))
        {
          Intent it = new Intent(Intent.ACTION_MAIN);
          it.setClassName(item.ad_package_name, item.ad_startpoint);
          it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          startActivityForResult(it, 8877);
        } else
        {
          Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(item.ad_uri));
          startActivityForResult(intent, 8877);
        }
        break;
    }


  }

  @Override
  public void onResume()
  {
    super.onResume();
    ga.setNowScreenName("見面自拍");
    final SharedPreferences sp = self.getSharedPreferences("ipart", Context.MODE_PRIVATE);
    if (sp.getBoolean("isMurMurCocahSee", true))
    {
      html.findViewById(R.id.coach_mask).setVisibility(View.GONE);
      html.findViewById(R.id.coach_btn).setOnClickListener(new OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          sp.edit().putBoolean("isMurMurCocahSee", false).commit();
          html.findViewById(R.id.coach_mask).setVisibility(View.GONE);
        }
      });
    } else
    {
      html.findViewById(R.id.coach_mask).setVisibility(View.GONE);
    }
    // An empty static list means a first visit or a cleared list, so the first page is fetched.
    // Otherwise the existing rows are reused as they are.
    if (arrayList.size() == 0)
    {
      reload();
    }
    if (arrayList.size() > 0 && html != null)
    {
      html.findViewById(R.id.nodata).setVisibility(View.GONE);
      html.findViewById(R.id.loading_mask).setVisibility(View.GONE);
    }
  }

  @Override
  public void onPause()
  {
    super.onPause();
  }


  /**
   * The shared dispatcher for every reply in this file. Image loads and the button-triggered
   * HttpLoader requests post to it directly. List pages arrive through the sequence-checking
   * wrapper that load() creates.
   */
  Handler handler = new Handler()
  {
    @Override
    public void handleMessage(Message msg)
    {
      RareFunction.debug("AiOut", "murfav handler(" + msg.what + ") = " + msg.getData(), 2);
      switch (msg.what)
      {
        case 1://抓資料
          // Request code 774 does not match the 117 branch of this class's override, so only the
          // superclass handling runs.
          onActivityResult(774, 774, null);
          if (refresh != null) refresh.setRefreshing(false);
          parseMurMur(msg);
          IpartImageCenter.Continue();
          break;
        case 987://九宮格
          // Images queued by the multi-photo strip in getView carry index_key 9 and are set
          // straight from the cache. Other images go through setBitmapToViewAndDestory. Either way
          // the bitmap is cached under its URI, so rebinding the row skips the download.
          if (((ImageBox)msg.obj).index_key == 9)
          {
            mMemoryCache.put(((ImageBox)msg.obj).uri, ((ImageBox)msg.obj).bmp);
            ((ImageBox)msg.obj).iv.setImageBitmap(mMemoryCache.get(((ImageBox)msg.obj).uri));
          } else
          {
            mMemoryCache.put(((ImageBox)msg.obj).uri, ((ImageBox)msg.obj).bmp);
            (((ImageBox)msg.obj)).setBitmapToViewAndDestory();
          }
          break;
        case 21:
          try
          {
            // The s field arrives as a string and must parse as an integer. Any value other than
            // -1 opens the relation dialog. Bundle.getInt returns 0 when "pos" is absent.
            JSONObject obj = new JSONObject(msg.getData().getString("result"));
            if (Integer.parseInt(obj.getString("s")) != -1)
            {
              Bundle pk = new Bundle();
              pk.putInt("pos", msg.getData().getInt("pos"));
              CommonFunction.OpenRelationCheck(self, msg.getData().getString("result"), pk, "個性簽名");
            }
          } catch (Exception e)
          {
            Error_log.ipart_ErrProcess(e, msg.getData().getString("result"));
          }
          return;

        // Copies the row identifiers that the click handlers appended, so OpenRelationCheck can
        // identify the locked row when the user pays.
        case 12:
          try
          {
            Bundle pk = new Bundle();
            pk.putString("p_type", msg.getData().getString("p_type"));
            pk.putString("t", msg.getData().getString("t"));
            pk.putString("uno", msg.getData().getString("uno"));
            pk.putInt("index", msg.getData().getInt("index"));
            CommonFunction.OpenRelationCheck(self, msg.getData().getString("result"), pk, "熱門自拍");
          } catch (Exception e)
          {
            Error_log.ipart_ErrProcess(e, msg.getData().getString("result"));
          }
          return;

        case 8888:
          try
          {
            // Clears the guard that the confirm dialog's "yes" button checks, so a new unlock
            // request can be sent after this reply.
            isLoading = false;
            JSONObject obj = new JSONObject(msg.getData().getString("result"));
            switch (obj.getInt("s"))
            {
              // s == 1 asks for confirmation first, and only "yes" sends the unlock request (reply
              // 88888). The isLoading check stops a second tap from sending a duplicate request
              // while one is outstanding.
              case 1:
                if (msg.getData().containsKey("index"))
                {
                  final String uno = msg.getData().getString("uno");
                  final String p_type = msg.getData().getString("p_type");
                  final String t = msg.getData().getString("t");
                  final int index = msg.getData().getInt("index");


                  RareFunction.debug("index: " + index, 3);
                  final DialogBuilder talk = (new DialogBuilder(self, 0));
                  talk.setMessage(obj.getString("sysDesc")).setYesClick(getString(R.string.ezdating_string00000148), new OnClickListener()
                  {
                    @Override
                    public void onClick(View v)
                    {
                      talk.dismiss();
                      if (!isLoading)
                      {
                        isLoading = true;
                        HttpLoader http = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/moodpost/open_msg_public.php?", handler, 88888);
                        http.set_paraData("uno", uno);
                        http.set_paraData("p_type", p_type);
                        http.set_paraData("t", t);
                        http.set_appendData("index", index);
                        http.setPost().start();
                      }
                    }
                  }).setNoClick(getString(R.string.ezdating_string00000005), new OnClickListener()
                  {
                    @Override
                    public void onClick(View v)
                    {
                      talk.dismiss();
                    }
                  }).show();

                }
                break;

              // s == 2 sends the unlock request at once when a row index is known. Without an
              // index the whole list is reloaded.
              case 2:
                if (msg.getData().containsKey("index"))
                {
                  HttpLoader http = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/moodpost/open_msg_public.php?", handler, 88888);
                  http.set_paraData("uno", msg.getData().getString("uno"));
                  http.set_paraData("p_type", msg.getData().getInt("p_type"));
                  http.set_paraData("t", msg.getData().getString("t"));
                  http.set_appendData("index", msg.getData().getInt("index"));
                  http.setPost().start();
                } else
                {
                  reload();
                }
                break;
              default:
                // Other status codes are handed to ValueAdd along with the context.
                CommonFunction.ValueAdd(self, obj.getInt("s"));
                break;
            }
          } catch (JSONException e)
          {
            Error_log.ipart_ErrProcess(e, msg);
          } catch (Exception e)
          {
            Error_log.ipart_ErrProcess(e, msg);
          }
          break;
        // Reply to the unlock request. On success the row at the carried index is overwritten in
        // place with the server's data.
        case 88888:
          try
          {
            isLoading = false;
            JSONObject obj = new JSONObject(msg.getData().getString("result"));
            switch (obj.getInt("s"))
            {
              case 1:
                if (msg.getData().containsKey("index"))
                {
                  JSONObject data = obj.getJSONObject("data");
                  // The index is the adapter position at request time. If the list was reloaded
                  // since, it may point to a different row, or be out of range, in which case the
                  // exception is caught and logged below.
                  MurMur_ListRes msglistres = (MurMur_ListRes)arrayList.get(msg.getData().getInt("index"));
                  msglistres.no = data.getString("no");
                  msglistres.to = String.valueOf(data.getInt("to"));
                  msglistres.to = String.valueOf(data.getInt("to"));
                  msglistres.isOpenMsg = data.getInt("open") == 1 ? true : false;
                  msglistres.good_cnt = data.getString("good_cnt");
                  msglistres.reply_cnt = data.getString("reply_cnt");
                  msglistres.good_state = (data.getInt("good_status") == 1) ? true : false;
                  msglistres.isFemale = "F".equals(data.getString("gender"));
                  msglistres.msg = data.getString("msg");
                  msglistres.title2 = data.getString("title");
                  // Marks the row unlocked, so getView and the click handlers treat it as an open
                  // post from now on.
                  msglistres.need_open_type = "0";
                  if (!data.isNull("distance"))
                  {
                    // Stored with a leading comma. A null distance leaves the previous value
                    // unchanged.
                    msglistres.distance = "," + data.getString("distance");
                  }
                  msglistres.nickname = data.getString("user_nickname");
                  msglistres.img = data.getString("img");

                  if (!data.isNull("image"))
                  {
                    JSONArray img_array = data.getJSONArray("image");
                    msglistres.image = new Thumb[img_array.length()];
                    for (byte i = 0; i < img_array.length(); i++)
                    {
                      msglistres.image[i] = new Thumb();
                      // Each new thumb takes the row's existing ts and no. ts is not updated from
                      // this reply.
                      msglistres.image[i].t = msglistres.ts;
                      msglistres.image[i].thumb = img_array.getJSONObject(i).getString("thumb");
                      msglistres.image[i].ori = img_array.getJSONObject(i).getString("ori");
                      msglistres.image[i].uno = msglistres.no;
                    }
                  }
                  // Notifies the wrapping animation adapter so the unlocked row is rebound.
                  baseAdapter.notifyDataSetChanged();

                } else
                {
                  // 如果無資料, 則重新刷全部
                  reload();
                }
                break;
              default:
                Error_log.ipart_ErrMsg(self, obj.getString("sysType"), obj.getString("sysDesc"));
                break;
            }
          } catch (JSONException e)
          {
            Error_log.ipart_ErrProcess(e, msg);
          } catch (Exception e)
          {
            Error_log.ipart_ErrProcess(e, msg);
          }
          break;

        case -1:
          // Failure reply for a list load. Clearing Loading lets the next scroll near the bottom
          // retry, and the refresh spinner is stopped.
          Loading = false;
          if (refresh != null) refresh.setRefreshing(false);
          break;

      }

    }
  };

  /**
   * A separate guard from Loading. It covers only the unlock request sent from the confirm dialog.
   */
  boolean isLoading = false;

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // Any activity launched with 117 that returns 5550 must supply extras named uno, p_type, t and
    // index. These are sent to unlock the post, and the reply is handled as 88888.
    if (requestCode == 117 && resultCode == 5550)
    {
      (new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/moodpost/open_msg_public.php?", handler, 88888))
          .set_paraData("uno", data.getExtras().getString("uno"))
          .set_paraData("p_type", data.getExtras().getString("p_type"))
          .set_paraData("t", data.getExtras().getString("t"))
          .set_appendData("index", data.getExtras().getInt("index"))
          .setPost().start();
    }
  }

  /**
   * Returns false without sending anything while a load is outstanding. Otherwise it starts one
   * and returns true.
   */
  public boolean load()
  {
    if (!Loading)
    {
      Loading = true;
      // Each call takes a new sequence number. For example, if load 1 is in flight and a refresh
      // starts load 2, the late reply to load 1 sees 1 != 2 and is dropped.
      final int seq = ++loadSeq;
      Handler reply = new Handler()
      {
        @Override
        public void handleMessage(Message msg)
        {
          if (seq == loadSeq) handler.handleMessage(msg);
        }
      };
      if (nxtUrl == null)
      {
        HttpLoader http;
        // The first-page request adds vf=360 for that market, and both variants send -1 as an
        // extra constructor argument. The fourth argument to HttpLoader, -1, matches the failure
        // case in the shared handler.
        if (MarketSwitch.is360())
        {
          http = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/moodpost/get_msg_public.php?vf=360", reply, 1, -1);
        } else
        {
          http = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/moodpost/get_msg_public.php?", reply, 1, -1);
        }
        http.set_paraData("uno", UserConfig.getInstance().UNO);
        // nt is sent only after a page has been parsed. A null nt asks for the first page.
        if (nt != null) http.set_paraData("nt", nt);
        http.set_paraData("page_data", 20);
        http.set_paraData("lat", AppConfig.lat);
        http.set_paraData("lng", AppConfig.lng);
        http.set_paraData("mobile_width", Resources.getSystem().getDisplayMetrics().widthPixels);
        http.set_appendData("searchType", 2);
        http.setPost().start();
      } else
      {
        (new HttpLoader(nxtUrl, reply, 1)).setGet().setKeepAlive().start();
      }
      return true;
    } else
    {
      return false;
    }
  }

  /**
   * Drops the cursor and every row, and redraws the empty list before the new request goes out. It
   * does not clear Loading, so the load() call here starts nothing while another load is in
   * flight.
   */
  void reload()
  {
    nt = null;
    arrayList.clear();
    baseAdapter.notifyDataSetChanged();
    load();
  }

  @Override
  public void onDestroyView()
  {
    // Only the bitmaps are freed. The static row list is kept, so the next view shows it again
    // without a fetch.
    mMemoryCache.evictAll();
    super.onDestroyView();
  }

  void initAdapter()
  {
    // The inner adapter is wrapped in the swing-in animation adapter, which is given the ListView
    // it animates before the list receives the adapter.
    baseAdapter = new SwingBottomInAnimationAdapter(new BaseAdapter());
    baseAdapter.setAbsListView(ls);
    ls.setAdapter(baseAdapter);
  }

  /**
   * Decodes the reply with Gson and branches on s. 1 appends rows and advances the cursor, 0 marks
   * the end, -999 logs the user out, and any other value counts as a failure and shows the
   * server's error. The nodata view is then set from whether the list is empty.
   */
  public void parseMurMur(Message msg)
  {
    try
    {
      Loading = false;
      Gson gson = new Gson();
      IPartApiResult<MurMur_ListRes> json_result = gson.fromJson(msg.getData().getString("result"), new TypeToken<IPartApiResult<MurMur_ListRes>>() { }.getType());
      switch (json_result.s)
      {
        case 1:
          html.findViewById(R.id.loading_mask).setVisibility(View.GONE);
          if (json_result.getData() != null)
          {
            // getData() is cast to LinkedList, so Gson must produce that type here. Each row is
            // given the derived flags (open, liked, female) that getView reads, and nt ends as the
            // last item's ts.
            for (MurMur_ListRes item : (LinkedList<MurMur_ListRes>)json_result.getData())
            {
              nt = item.ts;
              item.isOpenMsg = ("1".equals(item.open)) ? true : false;
              // good_status must be an integer string. Only the value 1 marks the post as liked.
              item.good_state = (Integer.parseInt(item.good_status) == 1) ? true : false;
              item.isFemale = "F".equals(item.gender);
              arrayList.add(item);
            }
            baseAdapter.notifyDataSetChanged();
          } else
          {
            RareFunction.debug("DATA NULL", 3);
          }
          break;
        case 0:
          html.findViewById(R.id.loading_mask).setVisibility(View.GONE);
          if (arrayList.size() == 0)
            html.findViewById(R.id.loading_mask).setVisibility(View.GONE);
          // s == 0 means no more pages.
          isEnd = true;

          break;
        case -999:
          self.LogoutClick("MurMur_Fav");
          break;

        default:

          if (load_count++ > 3)
          {
            isEnd = true;
          }
          Error_log.ipart_ErrMsg(self, json_result.sysType, json_result.sysDesc);
          break;
      }
      // Checked after every parsed reply, whatever its status. The nodata view shows whenever no
      // rows are loaded.
      if (arrayList.size() == 0)
      {
        html.findViewById(R.id.nodata).setVisibility(View.VISIBLE);
      } else
      {
        html.findViewById(R.id.nodata).setVisibility(View.GONE);
      }
    } catch (Exception e)
    {
      // An exception while parsing counts toward the same failure limit as a server error.
      if (load_count++ > 3)
      {
        isEnd = true;
      }
      Error_log.ipart_ErrProcess(e, msg);
    }
  }

  /**
   * Within this file the name BaseAdapter refers to this inner class, which extends the framework
   * class by its full name. It reads the outer static list directly.
   */
  class BaseAdapter extends android.widget.BaseAdapter
  {
    @Override
    public int getCount()
    {
      return arrayList.size();
    }

    @Override
    public Object getItem(int position)
    {
      return arrayList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
      // Returning the position is what lets the item click listener use the click id as a list
      // index.
      return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
      Holder holder;
      // A recycled row already carries its Holder as a tag. A new row gets one from makeItemView.
      if (convertView == null)
      {
        convertView = makeItemView();
      }
      holder = (Holder)convertView.getTag();
      final MurMur_ListRes r = arrayList.get(position);
      if (r != null)
      {
        if (r.vip == 1)
        {
          holder.iv_vip.setVisibility(View.VISIBLE);
        } else
        {
          holder.iv_vip.setVisibility(View.GONE);
        }
        // An open row shows the avatar, like and message controls and the real photo click. A
        // locked row shows a gender placeholder and only the text, with those controls hidden.
        boolean can_show_msg = (Integer.parseInt(r.need_open_type) == 0);
        if (can_show_msg)
        {
          // The avatar is read from the cache first. On a miss it is queued for loading, and the
          // result comes back to the shared handler, which caches it.
          Bitmap isExistCacheBitmap = mMemoryCache.get(r.img);
          if (isExistCacheBitmap == null)
          {
            IpartImageCenter.LoadBmp(handler, holder.iv_photo, r.img, "MurMurFav");
            IpartImageCenter.Continue();
          } else
          {
            holder.iv_photo.setImageBitmap(isExistCacheBitmap);
          }
          // The div_open marker is shown only for posts whose open flag was not "1".
          holder.div_open.setVisibility(r.isOpenMsg ? View.GONE : View.VISIBLE);
          holder.iv_photo.setOnClickListener(new OnClickListener()
          {
            @Override
            public void onClick(View v)
            {
              if (r.ad_id == null)
              {
                self.OtherProfileClick(Integer.parseInt(r.no));
              } else
              {
                AdEvent(r);
              }
            }
          });

          //打出暱稱
          holder.tv_nickname.setText(r.nickname);

          //狀態按鈕
          holder.div_msg
              .setOnClickListener(new OnClickListener()
              {
                @Override
                public void onClick(View v)
                {
                  if (r.ad_id == null)
                  {
                    ga.sendEvent("見面自拍", "單則自拍", "UserId[" + r.no + "]", 1);
                    self.MurMur_OneALlClick(r.timestamp, r.no, list, position);
                  } else
                  {
                    AdEvent(r);
                  }
                }
              });

          // good_cnt and reply_cnt are strings from the server, and String.valueOf of a null
          // string gives "null".
          holder.tv_likenum.setText(String.valueOf(r.good_cnt));
          holder.tv_msgnum.setText(String.valueOf(r.reply_cnt));
          if (r.good_state)
          {
            holder.iv_like.setImageResource(R.drawable.mur_listicon_1_on);
            holder.tv_likenum.setText(String.valueOf(r.good_cnt));
          } else
          {
            holder.iv_like.setImageResource(R.drawable.mur_listicon_1_off);
            holder.tv_likenum.setText(String.valueOf(r.good_cnt));
          }

          if (r.ad_id == null)
          {
            holder.tv_distance_time.setVisibility(View.VISIBLE);
          } else
          {
            holder.tv_distance_time.setVisibility(View.GONE);
          }
          holder.div_like
              .setOnClickListener(new OnClickListener()
              {
                @Override
                public void onClick(View v)
                {
                  if (r.ad_id == null)
                  {
                    HttpLoader http = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/moodpost/add_msg_good.php?", handler, 912);
                    http.set_paraData("ot", r.timestamp);
                    http.set_paraData("o_uno", r.no);
                    http.setPost().start();

                    // The like is toggled locally before the server answers. For example, good_cnt
                    // "7" becomes "8" when liking, and goes back to "7" when unliking. good_cnt
                    // must be an integer string.
                    r.good_state = !r.good_state;
                    if (r.good_state)
                    {
                      r.good_cnt = String.valueOf(Integer.parseInt(r.good_cnt) + 1);
                      holder.iv_like.setImageResource(R.drawable.mur_listicon_1_on);
                      holder.tv_likenum.setText(String.valueOf(r.good_cnt));
                      ga.sendEvent("見面自拍", "按讚", "UserId[" + r.no + "]", 1);
                    } else
                    {
                      r.good_cnt = String.valueOf(Integer.parseInt(r.good_cnt) - 1);
                      holder.iv_like.setImageResource(R.drawable.mur_listicon_1_off);
                      holder.tv_likenum.setText(String.valueOf(r.good_cnt));
                      ga.sendEvent("見面自拍", "取消按讚", "UserId[" + r.no + "]", 1);
                    }
                  } else
                  {
                    AdEvent(r);
                  }
                }
              });
          // Only an empty msg hides the text. The text shown is slice_msg, which is rendered
          // through PicText.
          if ("".equals(r.msg))
          {
            holder.tv_msg.setVisibility(View.GONE);
          } else
          {
            holder.tv_msg.setVisibility(View.VISIBLE);
            holder.tv_msg.setText(new PicText(self, r.slice_msg).getText());
          }
          holder.div_msg.setVisibility(View.VISIBLE);
          holder.div_like.setVisibility(View.VISIBLE);
        } else
        {
          // The listener is cleared because a recycled view may still hold the previous row's
          // avatar click.
          holder.iv_photo.setOnClickListener(null);
          if ("F".equals(r.gender))
          {
            holder.iv_photo.setImageResource(R.drawable.stranggirl);
            holder.tv_nickname.setText(r.nickname);

          } else
          {
            holder.iv_photo.setImageResource(R.drawable.strangman);
            holder.tv_nickname.setText(r.nickname);
          }

          holder.tv_msg.setText(new PicText(self, r.slice_msg).getText());
          holder.tv_msg.setVisibility(View.VISIBLE);
          holder.div_like.setVisibility(View.GONE);
          holder.div_msg.setVisibility(View.GONE);
        }

        //簡要說明
        holder.tv_info.setText(r.city);
        if (r.ad_id == null)
        {
          holder.tv_age.setVisibility(View.VISIBLE);
          holder.tv_ad.setVisibility(View.GONE);
          holder.tv_age.setText(String.valueOf(r.age));
          if (isAdded())
          {
            r.gender.equals("F");
          }
        } else
        {
          holder.tv_age.setVisibility(View.GONE);
          holder.tv_ad.setVisibility(View.VISIBLE);
        }


        //打出發言時間
        holder.tv_distance_time.setText(StringParser.TimeFormat(self, Long.parseLong(r.timestamp.substring(0, 13))));

        if (r.image != null)
        {

          //顯示照片
          switch (r.image.length)
          {
            case 1:
              holder.photos_sum.setVisibility(View.GONE);
              holder.div_photos.setVisibility(View.VISIBLE);
              holder.iv_onephoto.setVisibility(View.VISIBLE);
              holder.div_manyphotos.setVisibility(View.GONE);

              Bitmap isExistCacheBitmap1 = mMemoryCache.get(r.image[0].thumb);
              if (isExistCacheBitmap1 == null)
              {
                IpartImageCenter.LoadBmp(handler, holder.iv_onephoto, r.image[0].thumb, "MurMurFav");
              } else
              {
                holder.iv_onephoto.setImageBitmap(isExistCacheBitmap1);
              }

              // The lock state is captured in a final local so the click listener can use it. A
              // locked row sends the same pay check as a list item click, with the current
              // position as index.
              final boolean can_show_msg2 = (Integer.parseInt(r.need_open_type) == 0);
              try
              {
                holder.iv_onephoto.setOnClickListener(new OnClickListener()
                {
                  @Override
                  public void onClick(View v)
                  {
                    if (r.ad_id == null)
                    {
                      if (can_show_msg2)
                      {
                        Intent intent = new Intent(self, PhotoShowMeMurMur2.class);
                        intent.putExtra("m_item", r);
                        intent.putExtra("index", 0);
                        self.startActivityForResult(intent, 117);
                      } else
                      {
                        new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/user/app_pay_ipoint_checkV2.php?", handler, 12)
                            .set_paraData("sid", r.no)
                            .set_paraData("t", "interest")
                            .set_appendData("uno", r.no)
                            .set_appendData("p_type", r.need_open_type)
                            .set_appendData("t", r.timestamp)
                            .set_appendData("index", position)
                            .setPost().start();
                      }
                    } else
                    {
                      AdEvent(r);
                    }
                  }
                });
              } catch (Exception er)
              {
                er.printStackTrace();
              }


              break;
            case 0:
              holder.div_photos.setVisibility(View.GONE);
              break;
            default:
              holder.div_photos.setVisibility(View.VISIBLE);
              holder.iv_onephoto.setVisibility(View.GONE);
              holder.div_manyphotos.setVisibility(View.VISIBLE);
              // The strip is emptied first, because a recycled row still holds the previous row's
              // thumbnails.
              holder.scroll_manyphoto.removeAllViews();
              holder.photos_sum.setVisibility(View.VISIBLE);
              holder.photos_sum.setText(StringParser.iPairStrFormat(getString(R.string.ezdating_string00000178), String.valueOf(r.image.length)));
              final boolean can_show_msg3 = (Integer.parseInt(r.need_open_type) == 0);
              for (byte i = 0; i < r.image.length; i++)
              {
                View item = LayoutInflater.from(self).inflate(R.layout.murmur_ninepic, null);
                final ImageView img = ((ImageView)item.findViewById(R.id.iv));

                // Each strip cell is as wide as the screen, and it loads the full-size ori image
                // rather than thumb.
                holder.scroll_manyphoto.addView(item, new LinearLayout.LayoutParams(displayMetrics.widthPixels, self.getResources().getDimensionPixelSize(R.dimen.min_mur_height)));
                Bitmap isExistCacheBitmap3 = mMemoryCache.get(r.image[i].ori);
                if (isExistCacheBitmap3 == null) //沒有cache
                {
                  // Index key 9 makes the handler's 987 case set the bitmap directly from the
                  // cache.
                  IpartImageCenter.LoadBmp(handler, img, r.image[i].ori, 9, "MurMur_Fav");
                } else
                {
                  img.setImageBitmap(isExistCacheBitmap3);
                }

                // The byte counter is copied to a final local so that each listener opens the
                // viewer at its own image index.
                final byte ii = i;
                final boolean can_show_msg4 = can_show_msg3;
                try
                {
                  img.setOnClickListener(new OnClickListener()
                  {
                    @Override
                    public void onClick(View v)
                    {
                      if (r.ad_id == null)
                      {
                        if (can_show_msg4)
                        {
                          Intent intent = new Intent(self, PhotoShowMeMurMur2.class);
                          intent.putExtra("m_item", r);
                          intent.putExtra("index", (int) ii);
                          self.startActivityForResult(intent, 117);
                        } else
                        {
                          (new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/user/app_pay_ipoint_checkV2.php?", handler, 12))
                              .set_paraData("sid", r.no)
                              .set_paraData("t", "interest")
                              .set_appendData("uno", r.no)
                              .set_appendData("p_type", r.need_open_type)
                              .set_appendData("t", r.timestamp)
                              .set_appendData("index", position)
                              .setPost().start();
                        }
                      } else
                      {
                        AdEvent(r);
                      }
                    }
                  });
                } catch (Exception x)
                {
                  x.printStackTrace();
                }
              }
              // Called once after all strip images are queued, rather than once per image.
              IpartImageCenter.Continue();
              break;
          }
        } else
        {
          holder.div_photos.setVisibility(View.GONE);
        }

        if (r.ad_id != null)
        {
          holder.div_adarea.setVisibility(View.VISIBLE);
          // Only the exact ad_startpoint string "4.5" selects the first star image. Any other
          // value, null included, selects the second.
          if ("4.5".equals(r.ad_startpoint))
          {
            holder.iv_star.setImageResource(R.drawable.mur_cm_star_1);
          } else
          {
            holder.iv_star.setImageResource(R.drawable.mur_cm_star_2);
          }
          holder.tv_adtext.setText(r.ad_playword);
        } else
        {
          holder.div_adarea.setVisibility(View.GONE);
        }
      }
      return convertView;
    }

    /**
     * Holds a row's child views, so getView does not look them up again on every bind. It is
     * attached to the row as its tag.
     */
    class Holder
    {
      LinearLayout div_open;
      HorizontalScrollView div_manyphotos;
      RelativeLayout div_like, div_msg, div_photos, div_adarea;
      ImageView iv_onephoto, iv_like, iv_msg, iv_photo, iv_vip, iv_star;
      LinearLayout scroll_manyphoto;
      TextView tv_distance_time, tv_info, photos_sum, tv_likenum, tv_msgnum, tv_nickname, tv_adtext, tv_lastmsg, tv_age, tv_msg, tv_ad;
    }


    /**
     * Inflates one row, fills a Holder with its child views and stores the Holder as the row's
     * tag, which getView casts back. The message text also gets the copy handler here.
     */
    View makeItemView()
    {
      Holder holder = new Holder();
      View item = LayoutInflater.from(self).inflate(R.layout.murmur_listitem, null);
      holder.iv_vip = (ImageView)item.findViewById(R.id.iv_vip);
      holder.div_open = (LinearLayout)item.findViewById(R.id.div_open);
      holder.iv_photo = (ImageView)item.findViewById(R.id.iv_photo);//item個人大頭照
      holder.iv_onephoto = (ImageView)item.findViewById(R.id.iv_onephoto);//item單張圖
      holder.iv_like = (ImageView)item.findViewById(R.id.iv_like);
      holder.iv_msg = (ImageView)item.findViewById(R.id.iv_msg);
      holder.tv_likenum = (TextView)item.findViewById(R.id.tv_likenum);
      holder.tv_msgnum = (TextView)item.findViewById(R.id.tv_msgnum);
      holder.tv_nickname = (TextView)item.findViewById(R.id.tv_nickname);
      holder.tv_age = (TextView)item.findViewById(R.id.tv_age);
      holder.tv_lastmsg = (TextView)item.findViewById(R.id.tv_text);
      holder.tv_msg = (TextView)item.findViewById(R.id.tv_msg);
      holder.tv_ad = (TextView)item.findViewById(R.id.tv_ad);
      CommonFunction.setCopyEvent(holder.tv_msg);
      holder.photos_sum = (TextView)item.findViewById(R.id.photos_sum);
      holder.tv_info = (TextView)item.findViewById(R.id.tv_info);
      holder.tv_distance_time = (TextView)item.findViewById(R.id.tv_distance_time);
      holder.div_manyphotos = (HorizontalScrollView)item.findViewById(R.id.div_manyphotos);
      holder.scroll_manyphoto = (LinearLayout)item.findViewById(R.id.scroll_manyphoto);
      holder.div_like = (RelativeLayout)item.findViewById(R.id.div_like);
      holder.div_msg = (RelativeLayout)item.findViewById(R.id.div_msg);
      holder.div_photos = (RelativeLayout)item.findViewById(R.id.div_photos);
      holder.div_adarea = (RelativeLayout)item.findViewById(R.id.div_adarea);
      holder.iv_star = (ImageView)item.findViewById(R.id.iv_star);
      holder.tv_adtext = (TextView)item.findViewById(R.id.tv_adtext);
      item.setTag(holder);
      return item;
    }
  }
}
