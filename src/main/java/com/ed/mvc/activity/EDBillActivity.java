/*
 * Runs a store screen for memberships and one-time items through Google Play's in-app billing
 * service. On create it binds the billing service and, once the accounts permission is granted,
 * asks the app server for product lists, sending the first Google account name. The reply becomes
 * product rows, priced from Play SKU details or from the server's discount data. Tapping a row
 * starts a Play purchase; the result goes to the server for checking, then one-time items are
 * consumed and a completion screen is shown. Background threads report back through one Handler,
 * and every message it receives hides the loading mask.
 */
package com.ed.mvc.activity;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.galsarex.bill.GoogleBill;
import com.galsarex.bill.Google_Over;
import com.galsarex.bill.util.IabHelper;
import com.galsarex.config.AppConfig;
import com.galsarex.config.UserConfig;
import com.galsarex.function.RareFunction;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.part.IpartActivity;
import com.galsarex.record.Error_log;
import com.ed.mvc.model.IABModel;
import com.ed.mvc.tool.JSONPauser;
import com.ed.mvc.tool.PermissionTool;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;

import galsarex.com.eddate.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import static com.galsarex.function.RareFunction.debug;

/**
 * Also acts as the ServiceConnection for the billing service, so binding, unbinding and the
 * mService field are all managed here.
 */
public class EDBillActivity extends IpartActivity implements ServiceConnection{
    private IabHelper mHelper;
    /**
     * Regular product rows; replaced with a fresh list each time the server's product reply
     * (message 643) arrives, then filled by a Get_ItemLoader thread.
     */
    private ArrayList<IABModel> iabs = new ArrayList<IABModel>();
    /**
     * Limited-offer rows, replaced and filled the same way as iabs but rendered by
     * initLimitProduce.
     */
    private ArrayList<IABModel> limit_iabs = new ArrayList<IABModel>();
    private LinearLayout div_vip_products, vip_products,limit_vip_products;
    private View limit_product_content;
    private TextView tv_limit_title;
    private TextView tv_limit_subtitle;
    String limit_main_title;
    String limit_sub_title;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; each billing call in this
     * class goes through it.
     */
    IInAppBillingService mService = null;
    private Bundle querySkus;
    /**
     * Product id to a number from the server's "iapPrice" object; a purchase is sent to analytics
     * only when its product id is a key here, with this number as the amount.
     */
    private JSONObject IABMap = new JSONObject();
    /**
     * Product ids of the second group of rows, which are built as "inapp" items from discountMsg
     * data alone, with no Play SKU lookup.
     */
    private ArrayList<String> likes = new ArrayList<String>();
    private LinearLayout div_likes_products,likes_products;
    /**
     * Product id to display data (name, amount, currency, discount text) from the server;
     * initProduce reads it for every regular and second-group row.
     */
    JSONObject discountMsg = new JSONObject();
    /**
     * The row last tapped; onActivityResult reads it for analytics, so it must be set before a
     * purchase result comes back.
     */
    private IABModel iabClick;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.z_ed_activity_bill);
        // Binding starts before permission checks so the service can connect while the product
        // request is in flight; onServiceConnected then scans owned items.
        bindService(getExplicitIapIntent(), this, Context.BIND_AUTO_CREATE);
        if(UserConfig.getInstance().isFemale()){
            findViewById(R.id.div_female_info).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.div_male_info).setVisibility(View.VISIBLE);
        }
        // Without the accounts permission init is not run here; it runs later from
        // onRequestPermissionsResult with request code 99.
        if (PermissionTool.isAccountGrantedPermission(self)) {
            init();
        }
        debug("AiOut", "Bill onCreate", 2);
	}

	@Override
	public void onResume() {
		super.onResume();
        // Tells the analytics tracker inherited from the base class which screen is showing.
        ga.setNowScreenName("加值頁");
        debug("AiOut", "Bill onResume", 2);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
        debug("AiOut", "Bill onResume", 2);
	}
	/**
	 * Wires the back button, shows the loading mask and asks the server for the product lists; the
	 * mask stays up until the handler gets its first message.
	 */
	void init(){
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        findViewById(R.id.loading_mask).setVisibility(View.VISIBLE);
        div_vip_products = (LinearLayout)findViewById(R.id.div_vip_products);
        vip_products = (LinearLayout)findViewById(R.id.vip_products);
        limit_vip_products = (LinearLayout)findViewById(R.id.limit_vip_products);
        limit_product_content = findViewById(R.id.limit_product_content);
        tv_limit_title = (TextView)findViewById(R.id.tv_limit_title);
        tv_limit_subtitle = (TextView)findViewById(R.id.tv_limit_subtitle);
        div_likes_products = (LinearLayout)findViewById(R.id.div_likes_products);
        likes_products = (LinearLayout)findViewById(R.id.likes_products);
        String possibleEmail = "";
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = null;
        try{
            // Only the first Google account found is used, both here and when a purchase starts.
            accounts = AccountManager.get(self).getAccountsByType("com.google");
        }catch (Exception e){
            e.printStackTrace();
        }
        if(accounts!=null && accounts.length>0) {
            possibleEmail = accounts[0].name;
        }
        debug("AiOut", "Bill possibleEmail = "+ possibleEmail, 2);
        // An empty name means no Google account, so no request is made and the user is offered the
        // system add-account screen instead; either button closes this activity.
        if (possibleEmail.length() > 0) {
            // The reply comes back on the handler as message 643.
            new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/pay/apps.google.iap.php?", handler, 643, -643)
                    .set_appendData("retry", 0)
                    .set_paraData("developerPayload", possibleEmail)
                    .setGet()
                    .start();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.ezdating_string00000285);
            builder.setMessage(self.getString(R.string.ezdating_string00000370));
            builder.setPositiveButton(R.string.ezdating_string00000148, new AlertDialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[]{"com.google"});
                    startActivity(intent);
                    finish();
                }
            });
            builder.setNegativeButton(R.string.ezdating_string00000005, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            // Not cancelable, so the user must pick one of the two buttons and the activity always
            // ends from this dialog.
            builder.setCancelable(false);
            // Errors from show are swallowed; then no dialog appears and the activity stays open
            // with the loading mask up.
            try {
                builder.show();
            } catch (Exception e) { }
        }

    }
    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        debug("location", "NearByV2 onRequestPermissionsResult requestCode = "+requestCode+" permissions = "+permissions+" grantResults = "+grantResults);
        switch (requestCode) {
            // Request code 99 is the accounts permission request; a grant runs init as onCreate
            // would have.
            case 99:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    init();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.ezdating_string00000437);
                    builder.setMessage(self.getString(R.string.ezdating_string00000557));
                    builder.setPositiveButton(R.string.ezdating_string00000452, new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The positive button rechecks the permission first, since the user
                            // may have granted it meanwhile.
                            if(PermissionTool.isAccountGrantedPermission(self)){
                                init();
                            }else{
                                // When the system will no longer show the rationale, the only way
                                // left to grant is the app's settings page; when it would, the
                                // dialog just closes and nothing else happens.
                                if(!ActivityCompat.shouldShowRequestPermissionRationale(self, Manifest.permission.GET_ACCOUNTS)){
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.parse("package:"+getPackageName());
                                    intent.setData(uri);
                                    startActivityForResult(intent,88);
                                }
                            }
                        }
                    });
                    builder.setNegativeButton(R.string.ezdating_string00000438, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    builder.setCancelable(false);
                    try{
                        builder.show();
                    }catch (Exception e){

                    }

                }
                break;
        }

    }
    /**
     * Fills the limited-offer rows; runs on message 889 after Get_ItemLoader has filled
     * limit_iabs.
     */
    private void initLimitProduce(){
        limit_vip_products.removeAllViews();
        // The section is only ever made visible here, never hidden, so it stays hidden while
        // limit_iabs is empty.
        if(limit_iabs != null && limit_iabs.size()>0){
            limit_product_content.setVisibility(View.VISIBLE);
        }
        tv_limit_title.setText(limit_main_title);
        tv_limit_subtitle.setText(limit_sub_title);
        for(IABModel model :limit_iabs){
            View view =LayoutInflater.from(self).inflate(R.layout.z_ed_listitem_limitiab, null);
            // The greedy pattern takes everything from the first "(" to the last ")" in the Play
            // title.
            Matcher m = Pattern.compile("(\\(.*\\))").matcher(model.title);
            String tempTitle = model.title;
            if(m.find()) {
                // The group text keeps its parentheses, so the built pattern matches that text
                // literally; "Gold (MyApp)" becomes "Gold " with the trailing space kept.
                tempTitle = model.title.replaceAll("\\("+m.group()+"\\)","");
            }
            ((TextView) view.findViewById(R.id.tv_title)).setText(tempTitle);
            ((TextView) view.findViewById(R.id.tv_price)).setText(model.price);
            view.setTag(model);
            limit_vip_products.addView(view);
            view.setOnClickListener(IABClick);
        }

    }
    /**
     * Fills the regular rows from iabs and the second group from likes, hiding either section when
     * its list is empty; called on message 888, or directly when the server sends no regular ids.
     */
    private void initProduce(){
        if(iabs.size() > 0 ){
            div_vip_products.setVisibility(View.VISIBLE);
            vip_products.removeAllViews();
            for(IABModel model :iabs){
                // The name falls back to the Play title when discountMsg has no "iapProductname";
                // the price text comes from discountMsg's "product" field, not from Play.
                String title = discountMsg.optJSONObject(model.productId).optString("iapProductname",model.title) ;
                String currency = discountMsg.optJSONObject(model.productId).optString("currency");
                String discount = discountMsg.optJSONObject(model.productId).optString("discount","");
                View view =LayoutInflater.from(self).inflate(R.layout.z_ed_listitem_iab, null);
                ((TextView) view.findViewById(R.id.tv_title)).setText(title);
                ((TextView) view.findViewById(R.id.tv_price)).setText(discountMsg.optJSONObject(model.productId).optString("product"));
                ((TextView) view.findViewById(R.id.tv_currency)).setText(currency);
                // The discount label shows only for a non-empty "discount" string and is
                // explicitly hidden otherwise.
                if(discount.length() > 0){
                    ((TextView) view.findViewById(R.id.tv_discount)).setVisibility(View.VISIBLE);
                    ((TextView) view.findViewById(R.id.tv_discount)).setText(discount);
                }else{
                    ((TextView) view.findViewById(R.id.tv_discount)).setVisibility(View.GONE);
                }
                view.setTag(model);
                vip_products.addView(view);
                view.setOnClickListener(IABClick);
            }
        }else{
            div_vip_products.setVisibility(View.GONE);
        }
        if(likes.size() > 0 ){
            div_likes_products.setVisibility(View.VISIBLE);
            likes_products.removeAllViews();
            // These rows take name, price ("amount") and currency from discountMsg alone, and an
            // empty name when "iapProductname" is missing.
            for(String productId :likes){
                String  title = discountMsg.optJSONObject(productId).optString("iapProductname","") ;
                String currency = discountMsg.optJSONObject(productId).optString("currency");
                String discount = discountMsg.optJSONObject(productId).optString("discount","");
                View view =LayoutInflater.from(self).inflate(R.layout.z_ed_listitem_iab, null);
                view.findViewById(R.id.div_product).setBackgroundColor(Color.parseColor("#CA4277"));
                ((TextView) view.findViewById(R.id.tv_title)).setText(title);
                ((TextView) view.findViewById(R.id.tv_price)).setText(discountMsg.optJSONObject(productId).optString("amount"));
                ((TextView) view.findViewById(R.id.tv_currency)).setText(currency);
                if(discount.length() > 0){
                    ((TextView) view.findViewById(R.id.tv_discount)).setVisibility(View.VISIBLE);
                    ((TextView) view.findViewById(R.id.tv_discount)).setText(discount);
                }else{
                    ((TextView) view.findViewById(R.id.tv_discount)).setVisibility(View.GONE);
                }
                // A bare model is built so IABClick can read productId and type from the tag as
                // for Play-backed rows; its title stays unset.
                IABModel model = new IABModel();
                model.productId = productId;
                model.type = "inapp";
                view.setTag(model);
                likes_products.addView(view);
                view.setOnClickListener(IABClick);
            }
        }else{
            div_likes_products.setVisibility(View.GONE);
        }
    }
    /**
     * Created with no Looper argument, so it runs on the thread that built the activity; threads
     * post here to touch views. Any message, including billing error codes with no matching case,
     * hides the loading mask.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            debug("AiOut", "Bill handler("+msg.what+")" + " = "+ msg.getData(), 2);
            findViewById(R.id.loading_mask).setVisibility(View.GONE);
            switch (msg.what) {
                // Server reply to the product request from init.
                case 643://IAP
                    querySkus = new Bundle();
                    try {
                        // New lists are made before the loaders start, so each loader fills the
                        // instance the fields then hold.
                        iabs = new ArrayList<IABModel>();
                        limit_iabs = new ArrayList<>();
                        JSONObject result = new JSONObject(msg.getData().getString("result"));
                        // Anything other than s == 1 leaves the screen with no rows drawn.
                        if (result.optInt("s") == 1) {
                            if(result.has("iapPrice")){
                                IABMap = result.optJSONObject("iapPrice");
                                debug("AiOut", "Bill IABMap = "+ IABMap);
                            }
                            if(result.has("discountMsg"))
                                discountMsg = result.optJSONObject("discountMsg");
                            // The same "iap" object is parsed three times, into the second group,
                            // regular ids and limited ids.
                            likes = JSONPauser.BillLikesPauser(result.getJSONObject("iap").toString());
                            ArrayList<String> vip = JSONPauser.BillVipPauser(result.getJSONObject("iap").toString());
                            ArrayList<String> limited = JSONPauser.BillLimitVipPauser(result.getJSONObject("iap").toString());
                            // Limited offers also need "limitMsg" titles; if either is missing,
                            // getString throws, the catch logs it and the limited loader never
                            // starts.
                            if(limited != null && limited.size()>0) {
                                try{
                                    Bundle querySkus = new Bundle();
                                    querySkus.putStringArrayList("ITEM_ID_LIST", limited);
                                    limit_main_title = result.getJSONObject("limitMsg").getString("main_title");
                                    limit_sub_title = result.getJSONObject("limitMsg").getString("sub_title");
                                    Get_ItemLoader iabloader = new Get_ItemLoader(querySkus, limit_iabs, true);
                                    iabloader.start();
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                            // With no regular ids there is no loader to post 888, so rendering
                            // happens right away.
                            if (vip.size() > 0) {
                                Bundle querySkus = new Bundle();
                                querySkus.putStringArrayList("ITEM_ID_LIST", vip);
                                Get_ItemLoader iabloader = new Get_ItemLoader(querySkus, iabs, false);
                                iabloader.start();
                            } else {
                                initProduce();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 888:
                    initProduce();
                    break;
                case 889:
                    initLimitProduce();
                    break;
                // Server verdict on a purchase from checkGooglePay or checkAutoGooglePay; the
                // flags sent with the request come back in the message data.
                case 8111:
                    try {
                        JSONObject result = new JSONObject(msg.getData().getString("result"));
                        // On s == 1 a consumable purchase is consumed, and for a purchase just
                        // made the completion screen opens with request code 14433, whose result
                        // closes this activity.
                        if (result.getInt("s") == 1) {
                            if (msg.getData().getBoolean("isDel")) {
                                new ConsumingPurchase(msg.getData().getString("purchaseToken")).start();
                            }
                            if (msg.getData().getBoolean("show")) {
                                self.startActivityForResult(new Intent(self,Google_Over.class),14433);
                            }
                        } else if (result.getInt("s") == -4) {
                            if (msg.getData().getBoolean("isDel")) {
                                new ConsumingPurchase(msg.getData().getString("purchaseToken")).start();
                            }
                        } else {
                            // Other codes show the server's "sysDesc" as a toast, or a generic
                            // error dialog when it is null.
                            if (result.isNull("sysDesc")) {
                                RareFunction.showMessageDialog(self,getString(R.string.ezdating_string00000201),"galsarex_error00001181");
                            } else {
                                RareFunction.ToastMsg(self, result.getString("sysDesc"));
                            }
                        }
                    } catch (org.json.JSONException je) {
                        Error_log.ipart_ErrProcess(9994, je, msg, msg.getData().getString("result"));
                        Error_log.send_WebViewreport(995, "[SOS ValueAdd Can`t parse JSON]", msg.getData().getString("result"));
                    } catch (Exception e) {
                        Error_log.ipart_ErrProcess(9994, e, msg, msg.getData().getString("result"));
                    }
                    break;
            }
        }
    };
    /**
     * Starts a purchase for the tapped row; the tag must be an IABModel and a Google account must
     * exist, since accounts[0] is read with no length check.
     */
    View.OnClickListener IABClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            IABModel model = (IABModel)v.getTag();
            iabClick = model;
            Account[] accounts = AccountManager.get(self).getAccountsByType("com.google");
            // The account name goes as the last argument of buy_item, which reaches getBuyIntent
            // as its developer payload; only type "subs" is treated as a subscription.
            buy_item(model.productId, accounts[0].name,(model.type.equals("subs"))? true:false,model.type);
        }
    };
    /**
     * Looks up Play SKU details for one id list and adds the results to the given list, then posts
     * 889 for limited offers or 888 for regular ones.
     */
    class Get_ItemLoader extends Thread{

        private boolean isLimit =false;
        private Bundle querySkus;
        private ArrayList<IABModel> iabs;
        public Get_ItemLoader(Bundle querySkus,ArrayList<IABModel> iabs,boolean isLimit){
            this.querySkus = querySkus;
            this.iabs = iabs;
            this.isLimit = isLimit;
        }

        @Override
        public void run() {
            try{
                debug("AiOut", "Bill mService = "+ mService +" querySkus = "+querySkus, 2);
                // The same id list is asked for as "subs" and then as "inapp"; Play returns
                // details only for ids of the type asked, so a mixed list is covered by the two
                // calls, with subscriptions first.
                Bundle skuDetails = mService.getSkuDetails(3, getPackageName(), "subs", querySkus);
                int response = skuDetails.getInt("RESPONSE_CODE");
                debug("AiOut", "Bill subss RESPONSE_CODE = "+ response, 2);
                // A non-zero code skips that type silently and the loader still posts its render
                // message.
                if (response == 0) {
                    ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                    debug("AiOut", "Bill getSkuDetails.subs = "+ responseList, 2);
                    iabs.addAll(JSONPauser.IABsPauser(responseList.toString()));
                }
                skuDetails = mService.getSkuDetails(3, getPackageName(), "inapp", querySkus);
                response = skuDetails.getInt("RESPONSE_CODE");
                debug("AiOut", "Bill inapp RESPONSE_CODE = "+ response, 2);
                if (response == 0) {
                    ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                    debug("AiOut", "Bill getSkuDetails.inapp = "+ responseList, 2);
                    iabs.addAll(JSONPauser.IABsPauser(responseList.toString()));
                }
                if(isLimit) handler.sendEmptyMessage(889);
                else handler.sendEmptyMessage(888);
            }catch (Exception e){
                // Any failure, including mService not yet connected, is logged here and no render
                // message is sent.
                Error_log.ipart_ErrProcess(e);
            }
        }

    };
	/**
	 * Asks the billing service for a purchase intent and launches it; the result arrives in
	 * onActivityResult as 1002 for subscriptions or 1001 otherwise.
	 */
	public void buy_item(String item_id,String base64EncodedPublicKey,boolean isSubs,String itemType) {
        debug("AiOut", "buy_item :" + item_id + " base64EncodedPublicKey = " + base64EncodedPublicKey+ " isSubs =  " + isSubs, 2);
		// Null or empty payloads return before any billing call, so nothing visible happens.
		if(base64EncodedPublicKey == null) return ;
		if("".equals( base64EncodedPublicKey )) return ; 
		try {
		  
	        debug("AiOut", "item_id:" + item_id,2);
			
			 int rp = 0;
		     // Version 3 of the billing interface; the same version is used for every call in this
		     // class.
		     android.os.Bundle rb = (android.os.Bundle)mService.getBuyIntent(3, getPackageName(),
		     item_id, itemType, base64EncodedPublicKey);
		     rp = rb.getInt("RESPONSE_CODE");
		     debug("AiOut", "response2:" + rp,2);
		     if(rp == 0 ){
		          PendingIntent pendingIntent = rb.getParcelable("BUY_INTENT");
		          startIntentSenderForResult(pendingIntent.getIntentSender(),
		          (isSubs)? 1002 :1001, new Intent(), Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue(),
		          Integer.valueOf(0).intValue());
		     	
		     }else{
		    	 // Code 7 (item already owned in the billing API) is dropped; other failures go to
		    	 // the handler, which only hides the loading mask for them.
		    	 if( rp != 7  ){
		    		 Message msg = new Message();
		    		 msg.what = rp;
		    		 handler.sendMessage(msg);
		    	 }
		     }
			
		} catch (RemoteException e) {
            Error_log.ipart_ErrProcess(e);
		} catch (IntentSender.SendIntentException e) {
            Error_log.ipart_ErrProcess(e);
		}
	}
	/**
	 * With the service ready, a thread scans one-time items the account already owns so they can
	 * be checked and consumed.
	 */
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
        debug("AiOut", "Bill onServiceConnected", 2);
        this.mService = IInAppBillingService.Stub.asInterface(service);
        Get_ShopList shoplist = new Get_ShopList();
        shoplist.start();
	}
	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Unbinds at once, so the later unbind in onDestroy may throw; that is why it is wrapped
		// there.
		unbindService( this );
        mService = null;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try{ unbindService( this ) ; }catch (Exception e){}
	}   

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        debug("AiOut","bill requestCode: " + requestCode+" resultCode = "+resultCode, 2);
        // 14433 is the completion screen opened after a verified purchase; its return closes this
        // screen with a slide animation.
        if (requestCode == 14433) {
            this.finish();
            overridePendingTransition(R.anim.slid_right, R.anim.slid_out_right);
        }
        // 1001 is a one-time purchase; a null data intent, as when the flow is dismissed without
        // results, skips everything.
        if ( requestCode == 1001 && data != null ) {
            debug("AiOut", "bill RESPONSE_CODE: " + data.getIntExtra("RESPONSE_CODE", 0),2);
            debug("AiOut", "bill resultCode: " + resultCode, 2);
            debug("AiOut", "bill: " + data.getExtras(), 2);

            if (resultCode == RESULT_OK) {
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                debug("AiOut", "bill INAPP_PURCHASE_DATA: " + purchaseData, 2);
                debug("AiOut", "bill dataSignature:" + dataSignature,2);

                String orderId = "";
                try{
                    JSONObject jo = new JSONObject(purchaseData);
                    debug("AiOut", "bill productId: "+jo.getString("productId"), 2);
                    // Sent with show true and isDel true, so a verified reply consumes the item
                    // and opens the completion screen.
                    checkGooglePay(jo.getString("purchaseToken"),purchaseData,dataSignature, true);
                    orderId = jo.optString("orderId");
                }
                catch (JSONException e){
                    Error_log.ipart_ErrProcess(e);
                }
                // Analytics run only for products priced in IABMap, reporting that number as an
                // HKD amount to both analytics services.
                if(IABMap.has(iabClick.productId)){
                    AppEventsLogger logger = AppEventsLogger.newLogger(this);
                    Bundle params = new Bundle();
                    params.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, "HKD");
                    params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, iabClick.type);
                    params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, iabClick.productId);
                    logger.logEvent(AppEventsConstants.EVENT_NAME_PURCHASED, IABMap.optInt(iabClick.productId), params);
                    ga.sendEC(orderId,iabClick.title,iabClick.productId,iabClick.type,IABMap.optInt(iabClick.productId),"HKD");
                    ga.sendEvent("加值頁","購買vip", iabClick.productId +"["+UserConfig.getInstance().UNO+"]", 1);
                }
            } else {
                // A failed or cancelled purchase forwards its billing code to the handler, which
                // only hides the loading mask.
                Message msg = new Message();
                msg.what = data.getIntExtra("RESPONSE_CODE", 0);
                handler.sendMessage(msg);
            }
        }
        // 1002 is a subscription; instead of reading the result intent, every owned subscription
        // is fetched and sent to the server.
        if ( requestCode == 1002 && data != null ) {
            debug("AiOut", "bill RESPONSE_CODE2: " + data.getIntExtra("RESPONSE_CODE", 0),2);
            debug("AiOut", "bill resultCode2: " + resultCode, 2);
            debug("AiOut", "bill bundle: " + data.getExtras(), 2);

            try {
                Bundle ownedItems = mService.getPurchases(3, getPackageName(), "subs", null);
                debug("AiOut", "bill ownedItems: " + ownedItems, 2);
                int response = ownedItems.getInt("RESPONSE_CODE");
                AccountManager accountManager = AccountManager.get( self );
                Account[] accounts =  accountManager.getAccountsByType("com.google");
                if (response == 0) {
                    ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    for (int i = 0; i < ownedSkus.size(); i++) {
                        try{
                            debug("bill ownedSkus:["+ ownedSkus.get(i) +"]", 2);
                            debug("bill purchaseDataList:["+purchaseDataList.get(i)+"]", 2);
                            debug("bill signatureList:["+signatureList.get(i)+"]", 2);
                            GoogleBill.items.put(ownedSkus.get(i), purchaseDataList.get(i));
                            // Sent with isDel false, because subscriptions are not consumed; show
                            // is true, so a verified reply opens the completion screen.
                            checkAutoGooglePay(new JSONObject(purchaseDataList.get(i)).getString("purchaseToken"),purchaseDataList.get(i), signatureList.get(i), true);

                            String orderId = "";
                            try{
                                JSONObject jo = new JSONObject(purchaseDataList.get(i));
                                orderId = jo.optString("orderId");
                            }
                            catch (JSONException e){
                                Error_log.ipart_ErrProcess(e);
                            }
                            if(IABMap.has(iabClick.productId)){
                                AppEventsLogger logger = AppEventsLogger.newLogger(this);
                                Bundle params = new Bundle();
                                params.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, "HKD");
                                params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, iabClick.type);
                                params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, iabClick.productId);
                                logger.logEvent(AppEventsConstants.EVENT_NAME_PURCHASED, IABMap.optInt(iabClick.productId), params);
                                ga.sendEC(orderId,iabClick.title,iabClick.productId,iabClick.type,IABMap.optInt(iabClick.productId),"HKD");
                                ga.sendEvent("加值頁","購買vip", iabClick.productId +"["+UserConfig.getInstance().UNO+"]", 1);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                } else {
                    Message msg = new Message();
                    msg.what = data.getIntExtra("RESPONSE_CODE", 0);
                    handler.sendMessage(msg);
                }
            } catch (RemoteException e) {
                Error_log.ipart_ErrProcess( e );
            }
        }
    }
    /**
     * Posts a message no case handles; its only effect is the hide of the loading mask every
     * message gets.
     */
    public void callProcessBox(){

        Message msg = new Message();
        msg.what = -9991;
        handler.sendMessage(msg);
    }
    /**
     * Posts the purchase data and signature to the server for checking; the token and flags ride
     * along so the 8111 reply knows whether to consume and whether to show the completion screen.
     */
    void checkGooglePay(String pToken, String gD, String gS, boolean show){
        callProcessBox();
        debug("bill gD = "+ gD, 2);
        debug("bill gS = "+ gS, 2);
        HttpLoader httpLoader = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/pay/apps.google.checkout.php?",handler, 8111);
        httpLoader.set_paraData("gD", gD);
        httpLoader.set_paraData("gS", gS);
        httpLoader.set_appendData("purchaseToken", pToken);
        httpLoader.set_appendData("show", show);
        httpLoader.set_appendData("isDel", true);
        httpLoader.setPost().start();
    }
    /**
     * Same check as checkGooglePay but with isDel false, for subscriptions, which must not be
     * consumed.
     */
    void checkAutoGooglePay(String pToken, String gD, String gS, boolean show){
        callProcessBox();
        HttpLoader httpLoader = new HttpLoader(
                AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/pay/apps.google.checkout.php?"
                ,handler, 8111);
        httpLoader.set_paraData("gD", gD);
        httpLoader.set_paraData("gS", gS);
        httpLoader.set_appendData("purchaseToken", pToken);
        httpLoader.set_appendData("show", show);
        httpLoader.set_appendData("isDel", false);
        httpLoader.setPost().start();
    }
    /**
     * Owned one-time items by SKU, filled by Get_ShopList; a repeated SKU replaces the earlier
     * entry.
     */
    HashMap<String, GooglePlayItem> owned_list = new HashMap<String, GooglePlayItem>();
    class GooglePlayItem {
        String sku, signature;
        JSONObject purchaseData;
        public GooglePlayItem(String sku, JSONObject purchaseData, String signature) {
            this.sku = sku;
            this.purchaseData = purchaseData;
            this.signature = signature;
        }
    }
    /**
     * Runs after the service connects; each owned one-time item is recorded and re-sent to the
     * server with show false, so a verified reply consumes it without opening the completion
     * screen.
     */
    class Get_ShopList extends Thread {
        @Override
        public void run() {
            try {
                Bundle ownedItems = mService.getPurchases(3,
                        getPackageName()
                        , "inapp", null);

                int response = ownedItems.getInt("RESPONSE_CODE");
                if (response == 0) {
                    ArrayList<String> ownedSkus = ownedItems
                            .getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    ArrayList<String> purchaseDataList = ownedItems
                            .getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> signatureList = ownedItems
                            .getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    String continuationToken = ownedItems
                            .getString("INAPP_CONTINUATION_TOKEN");
                    debug("AiOut", "bill continuationTokens:["+continuationToken+"]");
                    for (int i = 0; i < purchaseDataList.size(); ++i) {
                        String purchaseData = purchaseDataList.get(i);
                        // When the service returns no signature list, the text "null" is sent as
                        // the signature.
                        String signature = (signatureList != null) ? signatureList.get(i): "null";
                        String sku = ownedSkus.get(i);
                        GoogleBill.items.put(sku, purchaseData);
                        owned_list.put(sku,new GooglePlayItem(sku, new JSONObject(purchaseData), signature));
                        // The token is read back from the stored copy; a purchase without
                        // "purchaseToken" throws JSONException and ends the loop for the remaining
                        // items.
                        checkGooglePay(owned_list.get(sku).purchaseData.getString("purchaseToken"), purchaseData, signature, false);
                        debug("AiOut", sku + ":[" + purchaseData+"]"
                                + "(signature:" + signature+")", 2);
                    }

                }
            } catch (RemoteException e) {
                Error_log.ipart_ErrProcess( e );
            } catch (JSONException e) {
                Error_log.ipart_ErrProcess( e );
            }
        }
    }
    /**
     * Consumes a one-time purchase by its token so it can be bought again.
     */
    class ConsumingPurchase extends Thread{
        String  token = null;
        String item_id = null;
        boolean autoBuy = false;
        public ConsumingPurchase(String t){//一次性
            token = t;
        }
        /**
         * With an item id, any id containing "auto" is skipped before the consume call.
         */
        public ConsumingPurchase(String t, String item_id){//for auto
            token = t;
            this.item_id = item_id;
            this.autoBuy = true;
        }
        public void run() {
            if(item_id != null){
                if(item_id.indexOf("auto")> -1) return;
            }
            try {
                debug("Token:"+token);
                int response = mService.consumePurchase(3, getPackageName(), token);
                debug("AiOut", "DEL response:" + response, 1);
                // Failures go to the handler as their billing code, which only hides the loading
                // mask; success sends nothing.
                if(response != 0){
                    Message msg = new Message();
                    msg.what = response;
                    handler.sendMessage(msg);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the intent used to bind the billing service, made explicit because newer Android
     * versions reject binding with an implicit service intent.
     */
    private Intent getExplicitIapIntent() {
        PackageManager pm = self.getPackageManager();
        Intent serviceIntent = RareFunction.getExplicitIapIntent(self);
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(serviceIntent, 0);
        if ( pm == null ) {
            return serviceIntent;
        }
        // Unless exactly one service matches, the intent from RareFunction is returned as it
        // stands.
        if (resolveInfo == null || resolveInfo.size() != 1) {
            return serviceIntent;
        }

        ResolveInfo serviceInfo = resolveInfo.get(0);
        String packageName = serviceInfo.serviceInfo.packageName;
        String className = serviceInfo.serviceInfo.name;
        ComponentName component = new ComponentName(packageName, className);

        Intent explicitIapIntent = new Intent();
        explicitIapIntent.setComponent(component);
        return explicitIapIntent;
    }

}
