/*
 * Shows a page of Google Play in-app items and subscriptions and runs their purchase flow. On
 * create it asks the server for an IAP key, retrying on failure. It binds the billing service only
 * when the user is not female. Once the service is connected and the key is known, a background
 * task re-checks owned purchases with the server and loads item details to build the clickable
 * rows. Tapping a row asks the server for an order payload, then launches the Play buy intent; the
 * returned purchase goes to the server for checkout and, when accepted, is consumed. Server
 * replies and worker-thread results all go through one Handler keyed by message codes, which also
 * shows and hides the shared progress dialog.
 */
package com.galsarex.bill;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.galsarex.action.Action2013_inviteCode;
import com.galsarex.action.TrueLove100_rules;
import com.galsarex.config.AppConfig;
import com.galsarex.config.UserConfig;
import com.galsarex.function.CommonFunction;
import com.galsarex.function.RareFunction;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.obj_class.NoUnderlineSpan;
import com.galsarex.part.IpartActivity;
import com.galsarex.record.Error_log;

import galsarex.com.eddate.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

// 海外金流頁面
public class Bill_SEAV2 extends IpartActivity implements ServiceConnection {
    Activity m_activity;
    /**
     * Sized to the number of detail entries Play returned, but filled only from index 0 up to the
     * number of matches, so trailing slots can stay null.
     */
    Product[] productArr;

    /**
     * Built in load_List with ITEM_ID_LIST. Get_ItemLoader reuses it for both the inapp and subs
     * detail queries, and case 999788 uses it to order the rows.
     */
    Bundle querySkus;
    /**
     * Despite its name, this holds the developer payload passed to getBuyIntent. Case 7111 sets it
     * to the server's pay_id, a semicolon and the first Google account name, e.g. "P1;name@host".
     */
    String base64EncodedPublicKey = "";
    /**
     * Stays null until onServiceConnected and is reset on disconnect; load_List takes its "no
     * billing" branch when it is null.
     */
    IInAppBillingService mService = null;
    /**
     * Every handler message dismisses and clears this first, so any reply hides the spinner that
     * callProcessBox opened.
     */
    private ProgressDialog m_progress = null;
    /**
     * Keyed by SKU and filled by Get_ShopList; buy_item reads it to find the purchase token of an
     * item Play reports as already owned.
     */
    HashMap<String, GooglePlayItem> owned_list = new HashMap<String, GooglePlayItem>();
    // 是否已 bindService，只有在綁定中才需要 unbindService
    boolean isGoogleConnectOpen = false;

    /**
     * Empty until case 643 stores the server key. The onServiceConnected task polls this field,
     * and GoogleBill.getItemsId uses it to pick the item IDs.
     */
    public String IAP = "";
    /**
     * Set when Play details include one of the three guarantee SKUs; it drives the six-month block
     * and ActionProductClick.
     */
    JSONObject ActionProfuct = null;
    /**
     * Notice text shown as a clickable line when there are no item IDs to load or no billing
     * service.
     */
    String nonPMsg = "";

    /**
     * Sets up the page and starts two async steps: the IAP key request and the billing service
     * bind. Their results meet in onServiceConnected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.valueadd_sea_v2);
        m_activity = this;
        
        Error_log.SaveTrack("金流海外");
        
        // IAP starts empty, so this runs on every create. The reply arrives as 643 on success or
        // -643 on failure, with the "retry" value carried along for the retry limit.
        if ("".equals(IAP)) {
            m_progress = new ProgressDialog(m_activity);
            m_progress.setMessage(getResources().getString(R.string.ezdating_string00000259));
            m_progress.show();
            new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/api/apps/pay/apps.google.iap.php?", handler, 643, -643)
                    .set_appendData("retry", 0).setGet().start();
        }

        // 女性不處理金流
        if (!UserConfig.getInstance().isFemale()) {
            // The flag is set before binding so that onDestroy and onServiceDisconnected know an
            // unbind is due.
            isGoogleConnectOpen = true;
            bindService(RareFunction.getExplicitIapIntent(self), this, Context.BIND_AUTO_CREATE);
        }

        findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.slid_right, R.anim.slid_out_right);
            }
        });

        // 邀請機制
        findViewById(R.id.btn_invite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Opens the invite-code screen and then closes this page at once.
                Intent invite = new Intent(self, Action2013_inviteCode.class);
                startActivityForResult(invite, 117);
                finish();
            }
        });
    }
    
    
    /**
     * Wraps the binder, then on a background thread waits for IAP, starts Get_ShopList and calls
     * load_List. load_List runs on that same background thread and sends its UI work through
     * runOnUiThread and the handler.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        mService = IInAppBillingService.Stub.asInterface(service);
        
        // 等待取得 IAP 後，再讀取已購買清單與 Sku 清單
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Polls every 500 ms with no time limit until case 643 stores a key.
                    while ("".equals(IAP)) {
                        Thread.sleep(500);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                RareFunction.debug("IAP:" + IAP, 2);
                // Get_ShopList runs on its own thread alongside load_List, and both make calls on
                // mService.
                new Get_ShopList().start(); // 已經購買好的物品清單
                load_List();
                return null;
            }
        };
        task.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // 只有connect 有成功過之後，才會有disConnect
        if (isGoogleConnectOpen) {
            // The flag is cleared before unbinding so that onDestroy does not unbind a second
            // time; Android throws IllegalArgumentException when unbinding a connection that is
            // not bound.
            isGoogleConnectOpen = false;
            unbindService(this);
        }
        mService = null;
    }

    @Override
    protected void onDestroy() {
        if (isGoogleConnectOpen) {
            unbindService(this);
        }
        super.onDestroy();
    }

    /**
     * Shows the spinner and posts the purchase JSON (gD) and its signature (gS) to the checkout
     * endpoint. Case 8111 reads purchaseToken, show and isDel back from the reply data. It uses
     * isDel to decide whether to consume the item and show to decide whether to open Google_Over.
     * Get_ShopList calls this off the main thread.
     */
    void checkGooglePay(String orderNO, String googleData, String googleSignature, boolean show) {
        callProcessBox();
        Account[] accounts = AccountManager.get(m_activity).getAccountsByType("com.google");
        HttpLoader http_obj = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/pay/apps.google.checkout.php?", handler, 8111);
        http_obj.set_paraData("gD", googleData);
        http_obj.set_paraData("gS", googleSignature);
        http_obj.set_appendData("purchaseToken", orderNO);
        http_obj.set_appendData("show", show);
        // Takes the first Google account on the device as the email.
        http_obj.set_appendData("email", accounts[0].name);
        http_obj.set_appendData("isDel", true);

        http_obj.setPost().start();
    }

    /**
     * Posts -9991 so the dialog is always created on the UI thread, even when a worker thread
     * calls this.
     */
    public void callProcessBox() {
        Message m = new Message();
        m.what = -9991;
        handler.sendMessage(m);
    }


    /**
     * Handles four cases: 14433 (Google_Over finished), result 117 (passed up from child pages),
     * 1001 (consumable purchase) and 1002 (subscription purchase). These checks are independent
     * ifs, so more than one can run.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 14433) {
            finish();
            overridePendingTransition(R.anim.slid_right, R.anim.slid_out_right);
        }

        // Child pages started with 117 may return 117; the code hands it to this page's caller and
        // closes.
        if (resultCode == 117) {
            setResult(117);
            finish();
        }

        if (requestCode == 1001 && data != null) {
            RareFunction.debug("AiOut", "RESPONSE_CODE: " + data.getIntExtra("RESPONSE_CODE", 0), 2);
            RareFunction.debug("AiOut", "resultCode: " + resultCode, 2);

            // On success, the purchase JSON and signature go to checkGooglePay with show true, so
            // an accepted checkout opens Google_Over.
            if (resultCode == Activity.RESULT_OK) {
                String json = data.getStringExtra("INAPP_PURCHASE_DATA");
                String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                RareFunction.debug("AiOut", "INAPP_PURCHASE_DATA: " + json, 2);
                RareFunction.debug("AiOut", "dataSignature:" + dataSignature, 2);

                try {
                    JSONObject jo = new JSONObject(json);
                    RareFunction.debug("AiOut", "productId: " + jo.getString("productId"), 2);
                    checkGooglePay(jo.getString("purchaseToken"), json, dataSignature, true);
                } catch (JSONException e) {
                    Error_log.ipart_ErrProcess(e);
                }
            } else {
                // A failed or canceled purchase turns RESPONSE_CODE into a handler message. Codes
                // 3 to 7 show a toast; others, such as 1 for a user cancel, match no case and do
                // nothing.
                Message m = new Message();
                m.what = data.getIntExtra("RESPONSE_CODE", 0);
                handler.sendMessage(m);
            }
        } else if (requestCode == 1002 && data != null) {
            RareFunction.debug("AiOut", "RESPONSE_CODE2: " + data.getIntExtra("RESPONSE_CODE", 0), 2);
            RareFunction.debug("AiOut", "resultCode2: " + resultCode, 2);

            // For subscriptions, this reads back every owned subs purchase from the service, not
            // just the one returned. Each one is recorded in GoogleBill.items and passed to
            // checkAutoGooglePay.
            if (resultCode == Activity.RESULT_OK) {
                try {
                    try {
                        Bundle list = null;
                        list = mService.getPurchases(3, m_activity.getPackageName(), "subs", null);
                        int response = list.getInt("RESPONSE_CODE");

                        AccountManager.get(m_activity).getAccountsByType("com.google");
                        
                        if (response == 0) {
                            ArrayList<String> ownedSkus = list.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                            ArrayList<String> purchaseDataList = list.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                            ArrayList<String> signatureList = list.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

                            // The three lists run in parallel: index i refers to the same purchase
                            // in each.
                            for (int i = 0; i < ownedSkus.size(); ++i) {
                                try {
                                    RareFunction.debug("ownedSkus:[" + ownedSkus.get(i) + "]", 2);
                                    RareFunction.debug("purchaseDataList:[" + purchaseDataList.get(i) + "]", 2);
                                    RareFunction.debug("signatureList:[" + signatureList.get(i) + "]", 2);
                                    GoogleBill.items.put(ownedSkus.get(i), purchaseDataList.get(i));
                                    // gD 整包JSON
                                    // gS 整包的簽名
                                    checkAutoGooglePay(new JSONObject(purchaseDataList.get(i)).getString("purchaseToken"),
                                            purchaseDataList.get(i), signatureList.get(i), true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (RemoteException e) {
                        Error_log.ipart_ErrProcess(e);
                    }
                } catch (Exception e) {
                    Error_log.ipart_ErrProcess(e);
                }
            } else {
                Message m = new Message();
                m.what = data.getIntExtra("RESPONSE_CODE", 0);
                handler.sendMessage(m);
            }
        } else {
            RareFunction.debug("AiOut", "Intent data NULL ", 4);
        }
    }

    // 訂閱項目的檢查，只組好參數，不送出
    void checkAutoGooglePay(String orderNO, String googleData, String googleSignature, boolean show) {
        callProcessBox();
        HttpLoader http_obj = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/pay/apps.google_serial.checkout.php?", handler, 8111);
        http_obj.set_paraData("gD", googleData);
        http_obj.set_paraData("gS", googleSignature);

        http_obj.set_appendData("purchaseToken", orderNO);

        http_obj.set_appendData("show", show);
        http_obj.set_appendData("isDel", false);
    }


    /**
     * One displayed item. cid is the SKU sent to GetGoogleOrderNumber, and cid_amount holds Play's
     * formatted price text. Rows built from Play details always get currency "US".
     */
    class Product {
        boolean isGoogle = false;
        // 商品 ID (sku)
        String cid;
        String currency;
        String cid_name;
        String cid_amount;
        String remark;

        public Product(String cid, String currency, String cid_name, String cid_amount, String remark) {
            this.cid = cid;
            this.currency = currency;
            this.cid_name = cid_name;
            this.cid_amount = cid_amount;
            this.remark = remark;
        }

        public Product(String cid, String currency, String cid_name, String cid_amount, String remark, boolean isGoogle) {
            this.cid = cid;
            this.currency = currency;
            this.cid_name = cid_name;
            this.cid_amount = cid_amount;
            this.remark = remark;
            this.isGoogle = isGoogle;
        }
    }

    /**
     * Dismisses any open progress dialog first, then branches on message code. Case -9991 reopens
     * a dialog; -9992 only dismisses one.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (m_progress != null) {
                m_progress.dismiss();
                m_progress = null;
            }
            JSONObject jo = null;
            switch (msg.what) {
                // Checkout reply. An s of 1 means accepted: the code calls CommonFunction.relogin,
                // consumes the purchase when isDel is set, and opens Google_Over when show is set.
                case 8111:
                    try {
                        jo = new JSONObject(msg.getData().getString("result"));
                        if (jo.getInt("s") == 1) {
                            // 資料有變更
                            CommonFunction.relogin(m_activity);
                            if (msg.getData().getBoolean("isDel")) {
                                ConsumingPurchase cp = new ConsumingPurchase(msg.getData().getString("purchaseToken"));
                                cp.start();
                            }

                            if (msg.getData().getBoolean("show")) {
                                m_activity.startActivityForResult(new Intent(m_activity, Google_Over.class), 14433);
                            }
                        } else if (jo.getInt("s") == -4) {
                            if (msg.getData().getBoolean("isDel")) {
                                ConsumingPurchase cp = new ConsumingPurchase(msg.getData().getString("purchaseToken"));
                                cp.start();
                            }
                        } else {
                            // Any other status shows sysDesc as a toast, or a generic dialog when
                            // sysDesc is missing.
                            if (jo.isNull("sysDesc")) {
                                RareFunction.showMessageDialog(m_activity, getString(R.string.ezdating_string00000201), "galsarex_error00001181");
                            } else {
                                RareFunction.ToastMsg(m_activity, jo.getString("sysDesc"));
                            }
                        }
                    } catch (JSONException e) {
                        Error_log.ipart_ErrProcess(e, msg);
                        Error_log.send_WebViewreport(995, "[SOS ValueAdd Can`t parse JSON]", msg.getData().getString("result"));
                    } catch (Exception e) {
                        Error_log.ipart_ErrProcess(e, msg.getData().getString("result"));
                    }
                    break;

                // Order reply from GetGoogleOrderNumber. It builds the payload, then buys the SKU
                // carried back in ITEM_ID. Any SKU containing "auto" in any case takes the
                // subscription path: "vip_Auto_1m" gives true and request code 1002, while
                // "vip_1m" gives 1001.
                case 7111:
                    try {
                        jo = new JSONObject(msg.getData().getString("result"));
                        if (jo.getInt("s") == 1) {
                            String gemail = AccountManager.get(m_activity).getAccountsByType("com.google")[0].name;
                            String pay_id = jo.getString("pay_id");
                            pay_id += ";" + gemail;
                            base64EncodedPublicKey = pay_id;
                            String ITEM_ID = msg.getData().getString("ITEM_ID");
                            buy_item(ITEM_ID, ITEM_ID.toLowerCase().indexOf("auto") > -1);
                        } else {
                            RareFunction.ToastMsg(m_activity, jo.getString("sysDesc"));
                        }

                    } catch (JSONException e) {
                        Error_log.ipart_ErrProcess(e, msg);
                        Error_log.send_WebViewreport(995, "[SOS ValueAdd Can`t parse JSON]", msg.getData().getString("result"));
                    } catch (Exception e) {
                        Error_log.ipart_ErrProcess(e, msg.getData().getString("result"));
                    }
                    break;
                // Success stores the key and notice text. Otherwise it retries while retry is
                // below 3, adding the account email as developerPayload, or "" when no account can
                // be read. Counting 0, 1, 2 and 3, that is at most four requests.
                case 643:
                    try {
                        jo = new JSONObject(msg.getData().getString("result"));
                        if (jo.getInt("s") == 1) {
                            IAP = jo.getString("iap");
                            nonPMsg = jo.getString("nonPMsg");
                            RareFunction.debug("IAP:" + IAP, 2);
                        } else {
                            if (msg.getData().getInt("retry", 0) < 3) {
                                String gemail;
                                try {
                                    gemail = AccountManager.get(m_activity).getAccountsByType("com.google")[0].name;
                                } catch (Exception e) {
                                    gemail = "";
                                }
                                new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/pay/apps.google.iap.php?", handler, 643, -643)
                                        .set_paraData("developerPayload", gemail).set_appendData("retry", msg.getData().getInt("retry", 0) + 1)
                                        .setGet().start();
                            }
                        }
                    } catch (Exception e) {
                        Error_log.ipart_ErrProcess(e, msg);
                    }
                    break;
                // Failure path for the same request. It follows the same retry counter and skips
                // retrying once IAP has been set.
                case -643: {
                    String gemail = "";
                    if ("".equals(IAP) && msg.getData().getInt("retry", 0) < 3) {
                        try {
                            gemail = AccountManager.get(m_activity).getAccountsByType("com.google")[0].name;
                        } catch (Exception e) {
                            gemail = "";
                        }
                        new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/pay/apps.google.iap.php?", handler, 643, -643).set_paraData(
                                "developerPayload", gemail).set_appendData("retry", msg.getData().getInt("retry", 0) + 1).setGet().start();
                    }
                }
                    break;
                // Creates the dialog only while the activity is not finishing, since showing a
                // dialog on a finishing activity can leak its window. The old dialog was already
                // dismissed above, so only one is tracked.
                case -9991:
                    if (!self.isFinishing()) {
                        m_progress = new ProgressDialog(m_activity);
                        m_progress.setMessage(getResources().getString(R.string.ezdating_string00000259));
                        m_progress.show();
                    }
                    break;
                case -9992:
                    if (!self.isFinishing() && m_progress != null) {
                        m_progress.dismiss();
                        m_progress = null;
                    }
                    break;
                // Builds productArr in the server's ID order: the outer loop walks requested IDs,
                // and the inner loop stops at the first matching Play detail. If the server asks
                // for [A,B] and Play returns [B,A], productArr becomes [A,B]. Guarantee SKUs go to
                // ActionProfuct instead of a row, and that check repeats on each outer pass.
                case 999788: {
                    ArrayList<String> skuDetails = (ArrayList<String>) msg.obj;
                    StringBuffer productItems = new StringBuffer();

                    productArr = new Product[skuDetails.size()];
                    String[] googleArr = new String[skuDetails.size()];

                    ArrayList<String> getApp_product_SKUS = querySkus.getStringArrayList("ITEM_ID_LIST");
                    int googleArrIndex = 0;
                    // getApp_product_SKUS 是從server取得的項目清單
                    for (byte i = 0; i < getApp_product_SKUS.size(); ++i) {
                        // GP 的所有清單
                        for (short j = 0; j < skuDetails.size(); ++j) {
                            try {
                                JSONObject object = new JSONObject(skuDetails.get(j));
                                String sku = object.getString("productId");
                                RareFunction.debug(sku + "=" + getApp_product_SKUS.get(i), 1);
                                if ("advancedvip_6_guarantee".equals(sku) || "advancedvip_6_sa_guarantee".equals(sku)
                                        || "diamond_6_guarantee".equals(sku)) {
                                    ActionProfuct = object;
                                } else if (sku.equals(getApp_product_SKUS.get(i))) {
                                    String title = object.getString("title");
                                    String price = object.getString("price");
                                    productItems.append(sku).append(",");
                                    googleArr[googleArrIndex] = title;
                                    productArr[googleArrIndex] = new Product(sku, "US", title, price, object.getString("description"), true);
                                    googleArrIndex++;
                                    break;
                                }
                            } catch (JSONException e) {
                                Error_log.ipart_ErrProcess(e, msg);
                            }
                        }
                    }

                    // The six-month block shows the guarantee item's title and price; if reading
                    // them fails, the price text is cleared.
                    if (ActionProfuct != null) {
                        findViewById(R.id.div_six_month).setVisibility(View.VISIBLE);
                        try {
                            ((TextView) findViewById(R.id.textView7)).setText(ActionProfuct.getString("title"));
                            ((TextView) findViewById(R.id.textView8)).setText(ActionProfuct.getString("price"));
                        } catch (JSONException e) {
                            ((TextView) findViewById(R.id.textView8)).setText("");
                        }
                        findViewById(R.id.div_six_month).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ActionProductClick();
                            }
                        });
                    } else {
                        findViewById(R.id.div_six_month).setVisibility(View.GONE);
                    }
                    findViewById(R.id.pgc2).setVisibility(View.VISIBLE);
                    ArrayList<String> ans = GoogleBill.getItemsId(IAP, "advancedvip");
                    // Rows follow GoogleBill.getItemsId order. A matching product adds one row and
                    // ends that ID's search. A null slot throws, the catch swallows it, and the
                    // break then also ends that search.
                    for (short i = 0; i < ans.size(); ++i) {
                        for (short j = 0; j < productArr.length; ++j) {
                            try {
                                if (!ans.get(i).equals(productArr[j].cid)) {
                                    continue;
                                }
                                makeItemView((LinearLayout) findViewById(R.id.pgc2), productArr[j]);
                            } catch (Exception e) {
                            }
                            break;
                        }
                    }
                }
                    break;
                // Cases 3 to 7 are billing response codes forwarded from service calls and
                // purchase results; each shows its own toast.
                case 5:
                    RareFunction.ToastMsg(m_activity, "galsarex_error00001328");
                    break;
                case 7:
                    RareFunction.ToastMsg(m_activity, "galsarex_error00001326");
                    break;
                case 3:
                    RareFunction.ToastMsg(m_activity, "galsarex_error00001329");
                    break;
                case 4:
                    RareFunction.ToastMsg(m_activity, "galsarex_error00001325");
                    break;
                case 6:
                    RareFunction.ToastMsg(m_activity, "galsarex_error00001327");
                    break;
            }
        }
    };

    /**
     * A two-item list. Choice 0 opens the rules page with request code 117; choice 1 starts an
     * order request for the guarantee product's SKU.
     */
    void ActionProductClick() {
        CharSequence[] features = new CharSequence[] { "galsarex_error00001865", "galsarex_error00000519" };
        AlertDialog.Builder builder = new AlertDialog.Builder(self);
        builder.setItems(features, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        dialog.dismiss();
                        self.startActivityForResult(new Intent(self, TrueLove100_rules.class), 117);
                        break;
                    case 1:
                        // 買保證書
                        try {
                            dialog.dismiss();
                            GetGoogleOrderNumber(ActionProfuct.getString("productId"));
                        } catch (JSONException e) {
                        }
                        break;
                }
            }
        });
        builder.show();
    }


    /**
     * An owned SKU with its parsed purchase JSON and signature, as read by Get_ShopList.
     */
    class GooglePlayItem {
        String sku;
        JSONObject purchaseData;
        String signature;

        public GooglePlayItem(String sku, JSONObject purchaseData, String signature) {
            this.sku = sku;
            this.purchaseData = purchaseData;
            this.signature = signature;
        }
    }

    /**
     * Reads owned inapp purchases and records each in GoogleBill.items and owned_list. Each is
     * sent to checkGooglePay with show false, so an accepted check consumes it without opening the
     * result screen.
     */
    class Get_ShopList extends Thread {
        public void run() {
            try {
                Bundle list = null;
                list = mService.getPurchases(3, getPackageName(), "inapp", null);
                int response = list.getInt("RESPONSE_CODE");
                if (response == 0) {
                    ArrayList<String> ownedSkus = list.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    ArrayList<String> purchaseDataList = list.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> signatureList = list.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    String continuationToken = list.getString("INAPP_CONTINUATION_TOKEN");
                    RareFunction.debug("AiOut", "continuationTokens:[" + continuationToken + "]", 1);

                    for (int i = 0; i < purchaseDataList.size(); ++i) {
                        String puchaseData = purchaseDataList.get(i);
                        // When the signature list is absent, the literal text "null" is sent as
                        // gS.
                        String puchaseSignature = signatureList != null ? signatureList.get(i) : "null";
                        String sku = ownedSkus.get(i);
                        GoogleBill.items.put(sku, puchaseData);
                        owned_list.put(sku, new GooglePlayItem(sku, new JSONObject(puchaseData), puchaseSignature));

                        checkGooglePay(owned_list.get(sku).purchaseData.getString("purchaseToken"), puchaseData, puchaseSignature, false);
                        RareFunction.debug("AiOut", sku + ":[" + puchaseData + "](signature:" + puchaseSignature + ")", 2);
                    }
                }
            } catch (RemoteException e) {
                Error_log.ipart_ErrProcess(e);
            } catch (JSONException e) {
                Error_log.ipart_ErrProcess(e);
            }
        }
    }

    /**
     * Queries inapp details, then subs details, with the same ID list and merges them into one
     * list. Non-zero codes are posted to the handler. The 999788 message is posted only when the
     * merged list has entries.
     */
    class Get_ItemLoader extends Thread {
        public void run() {
            try {
                // Result contains the SKU and price
                Bundle skuDetails = mService.getSkuDetails(3, getPackageName(), "inapp", querySkus);

                int response = skuDetails.getInt("RESPONSE_CODE");
                close_progress();
                ArrayList<String> skuDetailsArr;
                if (response == 0) {
                    skuDetailsArr = skuDetails.getStringArrayList("DETAILS_LIST");
                } else {
                    // An inapp failure starts from an empty list, so subscription details can
                    // still fill it.
                    skuDetailsArr = new ArrayList<String>();
                    Message m = new Message();
                    m.what = response;
                    handler.sendMessage(m);
                }
                // 訂閱部分
                skuDetails = mService.getSkuDetails(3, getPackageName(), "subs", querySkus);
                if (skuDetails.getInt("RESPONSE_CODE") == 0) {
                    ArrayList<String> ans = skuDetails.getStringArrayList("DETAILS_LIST");
                    for (int i = 0; i < ans.size(); ++i) {
                        skuDetailsArr.add(ans.get(i));
                    }
                } else {
                    Message m = new Message();
                    m.what = response;
                    handler.sendMessage(m);
                }
                if (skuDetailsArr.size() > 0) {
                    Message m = new Message();
                    m.what = 999788;
                    m.obj = skuDetailsArr;
                    handler.sendMessage(m);
                }

            } catch (RemoteException e) {
                Error_log.ipart_ErrProcess(e);
            }
        }
    };

    /**
     * Posts the user number, ticket_type 2, the SKU and the account email. ITEM_ID comes back in
     * the 7111 reply so that buy_item knows which SKU to buy.
     */
    public void GetGoogleOrderNumber(String cid) {
        callProcessBox();
        HttpLoader http_obj = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/pay/apps.google.pay_deal.php?", handler, 7111);
        http_obj.set_paraData("NO", String.valueOf(UserConfig.getInstance().UNO));
        http_obj.set_appendData("ITEM_ID", cid);
        http_obj.set_paraData("ticket_type", 2);
        http_obj.set_appendData("email", AccountManager.get(m_activity).getAccountsByType("com.google")[0].name);

        http_obj.setPost().start();
    }

    /**
     * run consumes the stored token through the billing service. A response of 0 needs no more
     * work; any other code goes to the handler for a toast. Only token is read in run.
     */
    class ConsumingPurchase extends Thread {
        String token = null;
        String item_id = null;
        boolean autoBuy = false;

        public ConsumingPurchase(String token) {
            this.token = token;
        }

        public ConsumingPurchase(String token, String item_id) {
            this.token = token;
            this.item_id = item_id;
            autoBuy = true;
        }

        public void run() {
            try {
                RareFunction.debug("Token:" + token);
                int response = mService.consumePurchase(3, getPackageName(), token);
                close_progress();
                RareFunction.debug("AiOut", "DEL response:" + response);
                if (response == 0) {
                    // 消耗成功，不需要其他處理
                } else {
                    Message m = new Message();
                    m.what = response;
                    handler.sendMessage(m);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Posts -9992 so that worker threads close the dialog on the UI thread.
     */
    void close_progress() {
        Message msg = new Message();
        msg.what = -9992;
        handler.sendMessage(msg);
    }

    /**
     * Always asks for an "inapp" buy intent and picks request code 1002 or 1001 from autoBuy.
     * Response 7 means already owned: if owned_list has the SKU and it contains no "auto", its
     * stored token is consumed, and no purchase is launched in this call.
     */
    public void buy_item(String item_id, boolean autoBuy) {
        try {
            callProcessBox();
            RareFunction.debug("AiOut", "item_id:" + item_id, 2);
            Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), item_id, "inapp", base64EncodedPublicKey);

            int response2 = buyIntentBundle.getInt("RESPONSE_CODE");
            RareFunction.debug("AiOut", "response2:" + response2, 2);
            if (response2 == 0) {
                close_progress();
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                startIntentSenderForResult(pendingIntent.getIntentSender(), autoBuy ? 1002 : 1001, new Intent(), Integer.valueOf(0),
                        Integer.valueOf(0), Integer.valueOf(0));
            } else if (response2 == 7) {
                // 已經擁有
                if (owned_list.containsKey(item_id)) {
                    if (item_id.indexOf("auto") == -1) {
                        new ConsumingPurchase(owned_list.get(item_id).purchaseData.getString("purchaseToken"), item_id).start(); // 如果是不能消耗的自動儲值，不要delete
                    }
                }
                close_progress();
            } else {
                Message m = new Message();
                m.what = response2;
                handler.sendMessage(m);
            }
        } catch (RemoteException e) {
            Error_log.ipart_ErrProcess(e);
        } catch (IntentSender.SendIntentException e) {
            Error_log.ipart_ErrProcess(e);
        } catch (JSONException e) {
            Error_log.ipart_ErrProcess(e);
        }
    }

    /**
     * Called from the onServiceConnected background task. When the IAP key yields item IDs and
     * inapp billing is supported, it starts Get_ItemLoader. With no IDs, or no service, it shows
     * nonPMsg as a clickable notice through runOnUiThread.
     */
    public void load_List() {
        if (mService != null) {
            callProcessBox();
            /* 以下為Google Pay內購 */
            /* 取得 GP 可用物品清單 */
            querySkus = new Bundle();
            // getItemsId is called twice: once for the size check and again to fill the bundle.
            boolean list_null = true;
            if (GoogleBill.getItemsId(IAP, "advancedvip").size() > 0) {
                querySkus.putStringArrayList("ITEM_ID_LIST", GoogleBill.getItemsId(IAP, "advancedvip"));
                list_null = false;
            }
            if (!list_null) {
                try {
                    if (mService.isBillingSupported(3, getPackageName(), "inapp") == 0) {
                        Get_ItemLoader gi = new Get_ItemLoader();
                        gi.start();
                    } else {
                        RareFunction.ToastMsg(m_activity, "galsarex_error00001329");
                    }
                } catch (RemoteException e) {
                    Error_log.ipart_ErrProcess(e, "BillActivityError");
                }
            } else {
                close_progress();

                m_activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The spans cover all of nonPMsg: clickable, grey and without underline.
                        // LinkMovementMethod is what lets the ClickableSpan receive taps.
                        TextView txttxt = ((TextView) findViewById(R.id.txttxt));
                        txttxt.setVisibility(View.VISIBLE);
                        SpannableStringBuilder ssb = new SpannableStringBuilder();

                        ssb.append(nonPMsg);

                        // 點選後開啟 Google Play
                        ssb.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                // A tap opens a store page with ACTION_VIEW under request code
                                // 117.
                                Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.ipart.android");
                                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                                self.startActivityForResult(it, 117);
                            }
                        }, 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ssb.setSpan(new ForegroundColorSpan(self.getResources().getColor(R.color.font_666)), 0, ssb.length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ssb.setSpan(new NoUnderlineSpan(), 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        txttxt.setMovementMethod(LinkMovementMethod.getInstance());
                        txttxt.setText(ssb);
                    }
                });
            }
        } else { // 不支援付費
            // mService is null here, for example after a disconnect, so the same notice is shown
            // in place of the item list.
            close_progress();

            m_activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    TextView txttxt = ((TextView) findViewById(R.id.txttxt));
                    txttxt.setVisibility(View.VISIBLE);
                    SpannableStringBuilder ssb = new SpannableStringBuilder();

                    ssb.append(nonPMsg);

                    // 點選後開啟 Google Play
                    ssb.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.ipart.android");
                            Intent it = new Intent(Intent.ACTION_VIEW, uri);
                            self.startActivityForResult(it, 117);
                        }
                    }, 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssb.setSpan(new ForegroundColorSpan(self.getResources().getColor(R.color.font_666)), 0, ssb.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssb.setSpan(new NoUnderlineSpan(), 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    txttxt.setMovementMethod(LinkMovementMethod.getInstance());
                    txttxt.setText(ssb);
                }
            });
        }
    }

    /**
     * Inflates one row with name and price and stores the Product in the view tag so the click
     * handler can read it back. A click starts the order request for that SKU.
     */
    void makeItemView(LinearLayout lly, Product p) {
        View v1 = getLayoutInflater().inflate(R.layout.valueadd_sholist_item, null);
        ((TextView) v1.findViewById(lib.image.R.id.title)).setText(p.cid_name); // product cid_name
        ((TextView) v1.findViewById(R.id.body)).setText(p.cid_amount); // price
        v1.setTag(p);
        v1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Product p = (Product) v.getTag();
                GetGoogleOrderNumber(p.cid);
            }
        });
        lly.addView(v1);
    }
}
