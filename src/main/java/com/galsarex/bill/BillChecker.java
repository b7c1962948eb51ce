/*
 * Reconciles the purchases that the device's billing service already holds with the server.
 * Binding starts in the constructor. Once connected, a worker thread lists in-app items and then
 * subscriptions, stores each SKU's purchase data in GoogleBill.items, posts each purchase to a
 * server checkout endpoint, and then unbinds. Server replies come back through the handler. For
 * in-app items that the server answers with s of 1 or -4, the handler starts a thread that
 * consumes the purchase token; other replies are reported.
 */
package com.galsarex.bill;

import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.galsarex.config.AppConfig;
import com.galsarex.function.CommonFunction;
import com.galsarex.function.RareFunction;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.record.Error_log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BillChecker extends Thread implements ServiceConnection{
	Context m_activity;
	/**
	 * Assigned in onServiceConnected before the worker starts, so the worker threads see it set.
	 */
	IInAppBillingService mService = null;
	
	public BillChecker(Context activity){
		m_activity = activity;
		// A null context skips binding, so no purchase check runs.
		if (m_activity != null)
			m_activity.bindService(RareFunction.getExplicitIapIntent(m_activity),
                    this, Context.BIND_AUTO_CREATE);
	}
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// The worker thread is started here so that the blocking billing and network calls run off
		// the connection callback, which Android delivers on the main thread.
		mService = IInAppBillingService.Stub.asInterface(service);
		Get_ShopList MobiShop_Get = new Get_ShopList();
		MobiShop_Get.start();
		RareFunction.debug("AiOut","IAPCheck",3);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Unbinds when the service drops. close later swallows the error that a second unbind
		// raises.
		mService = null;
		m_activity.unbindService(this);
	}
    
	class Get_ShopList extends Thread{
    	
    	public Get_ShopList(){}
    	
    	public void run() {
    		try {
    				//Check Inapp Item
	    			Bundle ownedItems = mService.getPurchases(3, m_activity.getPackageName(), "inapp", null);
	    			int response = ownedItems.getInt("RESPONSE_CODE");
		            if (response == 0) {
		                ArrayList<String> ownedSkus =
		                   ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
		                ArrayList<String>  purchaseDataList =
		                   ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		                ArrayList<String>  signatureList =
		                   ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		                String continuationToken =
		                   ownedItems.getString("INAPP_CONTINUATION_TOKEN");
		                
		                RareFunction.debug("AiOut","continuationTokens:["+continuationToken+"]");
		                // The three lists are parallel: index i in each describes the same
		                // purchase. Each purchase is recorded in GoogleBill.items under its SKU
		                // before the server check is posted.
		                for (int i = 0; i < purchaseDataList.size(); ++i) {
		                	String purchaseData = purchaseDataList.get(i);
		                	RareFunction.debug("AiOut", ":["+purchaseData+"](signature:)" ,3);
		                	// When the service returns no signature list, the literal text "null"
		                	// is sent as the signature.
		                	String signature = "null";
		                	if (signatureList!= null)
		                		signature = signatureList.get(i);
		                	String sku = ownedSkus.get(i);
		                	GoogleBill.items.put(sku,purchaseData);
		                	checkGooglePay(new JSONObject(purchaseData).getString("purchaseToken"),purchaseData,signature);
		                  	RareFunction.debug("AiOut",sku + ":["+purchaseData+"](signature:"+signature+")",2);
		                }
		            }
    		} catch (Exception e) {
    			Error_log.ipart_ErrProcess(e);
    		}
    		// Runs even if the in-app pass threw, because that pass catches and logs every
    		// exception.
    		try {
				//Check Inapp Subscription
	    			
	    			Bundle ownedItems = mService.getPurchases(3, m_activity.getPackageName(), "subs", null);
	    			int response = ownedItems.getInt("RESPONSE_CODE");
	    			AccountManager manager = AccountManager.get(m_activity);
	    	        manager.getAccountsByType("com.google");
		            if (response == 0) {
		                ArrayList<String> ownedSkus =
		                   ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
		                ArrayList<String>  purchaseDataList =
		                   ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		                ArrayList<String>  signatureList =
		                   ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		                ownedItems.getString("INAPP_CONTINUATION_TOKEN");
		                
		                for (int i = 0; i < ownedSkus.size(); ++i) {
		                	// Each subscription is checked inside its own try, so one malformed
		                	// purchase JSON skips only that entry.
		                	try {
			                	RareFunction.debug("ownedSkus:["+ownedSkus.get(i)+"]" ,2);
			                	RareFunction.debug("purchaseDataList:["+purchaseDataList.get(i)+"]" ,3);
			                	RareFunction.debug("signatureList:["+signatureList.get(i)+"]" ,4);
			                	GoogleBill.items.put(ownedSkus.get(i),purchaseDataList.get(i));
			                	// Subscriptions go to the serial checkout endpoint, and the 8112
			                	// branch of the handler does not consume them.
			                	checkAutoGooglePay(new JSONObject(purchaseDataList.get(i)).getString("purchaseToken"),purchaseDataList.get(i),signatureList.get(i));
		                	} catch (Exception e) {
		                		e.printStackTrace();
		                	}
		                }
		            }
	    		} catch (NumberFormatException e) {
	    			Error_log.ipart_ErrProcess(e);
	    		} catch (RemoteException e) {
	    			Error_log.ipart_ErrProcess(e);
	    		} catch (Exception e) {
	    			Error_log.ipart_ErrProcess(e);
	    		}
    			// Unbinds after both passes, whether or not either pass threw.
    			close();

    	}
    }

    /**
     * Swallows the exception that unbindService raises when this connection is no longer bound,
     * for example after onServiceDisconnected has already unbound it.
     */
    void close(){
		try{
			m_activity.unbindService(this);
		}catch (Exception e) {}
	}
    class ConsumingPurchase extends Thread{
    	String token = null;
    		
    		public ConsumingPurchase(String Token) {token = Token;}
    		public void run() {
    			try {
    				// Consuming the token lets the one-time product be bought again.
    				int response = mService.consumePurchase(3, m_activity.getPackageName(), token);
    					RareFunction.debug("AiOut","DEL response:"+response);
    					
    					// Responses 0 and 8 are not reported. Any other code is sent as a notice
    					// with the first Google account name and the token.
    					if (response !=0 && response != 8)
    						Error_log.send_NoticeReport(3838,"IAP ConsumingPurchase fail:[" + AccountManager.get(m_activity).getAccountsByType("com.google")[0].name + ";"+response, token+"]");
    			} catch (RemoteException e) {
    				Error_log.ipart_ErrProcess(3838,e, null,"ConsumingPurchase ERROR"+token);
    			}
    			

    		}

    	}
    void checkGooglePay(String PurchaseToken, String purchaseData, String dataSignature){
    	// Posts the purchase to the checkout endpoint, and the reply arrives at handler as message
    	// 8111. The purchase fields are sent twice, as gD/gS and under
    	// purchaseToken/purchaseData/purchaseSign. The handler reads these last names back from
    	// the message data.
    	HttpLoader HL = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/pay/apps.google.checkout.php?",handler,8111);
			HL.set_paraData("gD", purchaseData);
			HL.set_paraData("gS", dataSignature);
			HL.set_appendData("purchaseToken", PurchaseToken);
			HL.set_appendData("purchaseData", purchaseData);
			HL.set_appendData("purchaseSign", dataSignature);
			HL.setPost().start();
    }
    void checkAutoGooglePay(String PurchaseToken, String purchaseData, String dataSignature){
    	// Same request as checkGooglePay, but sent to the subscription endpoint and answered as
    	// message 8112.
    	HttpLoader HL = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/pay/apps.google_serial.checkout.php?",handler,8112);
			HL.set_paraData("gD", purchaseData);
			HL.set_paraData("gS", dataSignature);
			HL.set_appendData("purchaseToken", PurchaseToken);
			HL.set_appendData("purchaseData", purchaseData);
			HL.set_appendData("purchaseSign", dataSignature);
			HL.setPost().start();
    }
    /**
     * Created during field initialisation with no Looper argument, so it binds to the Looper of
     * the thread that constructs BillChecker. That thread must have a Looper, and every reply is
     * handled on it.
     */
    Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			
			switch (msg.what){
				case 8111:
					try {
						
						RareFunction.debug("AiOut","8111:"+msg.getData().getString("result"));
						JSONObject jsonObj = new JSONObject(msg.getData().getString("result"));
						// On s of 1 the session is refreshed through relogin and the token is
						// consumed. On -4 the token is consumed without relogin. Any other value
						// is reported together with the signature and purchase data.
						if ( jsonObj.getInt("s") == 1 ){
							CommonFunction.relogin(m_activity);
							ConsumingPurchase CP = new ConsumingPurchase(msg.getData().getString("purchaseToken"));
								CP.start();
						}else if ( jsonObj.getInt("s") == -4 ){
							ConsumingPurchase CP = new ConsumingPurchase(msg.getData().getString("purchaseToken"));
							CP.start();
						}else{
							Error_log.send_NoticeReport(3838,"IAP check err:"+msg.getData().getString("result")+"["+msg.getData().getString("purchaseSign")+"]",msg.getData().getString("purchaseData"));
						}
					} catch (JSONException e) {
						// A reply that is not valid JSON is logged and also sent as a web-view
						// report with the raw text.
						Error_log.ipart_ErrProcess(e, msg.getData().getString("result"));
						Error_log.send_WebViewreport(995, "[SOS ValueAdd Can`t parse JSON]", msg.getData().getString("result"));
					} catch (Exception e) {
						Error_log.ipart_ErrProcess(e, msg.getData().getString("result"));
					}
					break;
				case 8112:
					try {
						
						RareFunction.debug("AiOut","8112:"+msg.getData().getString("result"));
						JSONObject jsonObj = new JSONObject(msg.getData().getString("result"));
						// only unexpected states are reported for subscriptions
						if ( jsonObj.getInt("s") != 1 && jsonObj.getInt("s") != -4 ){
							Error_log.send_NoticeReport(3838,"IAP check err:"+msg.getData().getString("result")+"["+msg.getData().getString("purchaseSign")+"]",msg.getData().getString("purchaseData"));
						}
					} catch (JSONException e) {
						Error_log.ipart_ErrProcess(e, msg.getData().getString("result"));
						Error_log.send_WebViewreport(995, "[SOS ValueAdd Can`t parse JSON]", msg.getData().getString("result"));
					} catch (Exception e) {
						Error_log.ipart_ErrProcess(e, msg.getData().getString("result"));
					}
					
					break;
			}
		}
	};
}
