/*
 * Asks Google Play's in-app billing service for the purchases this app owns and sends them out as
 * notice reports. The constructor binds to the service. onServiceConnected wraps the binder into
 * mService and starts a Get_ShopList thread, which queries "inapp" and then "subs" purchases and
 * reports each result under the first Google account's name. When both queries are done, the
 * thread unbinds through close().
 */
package com.galsarex.bill;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.galsarex.function.RareFunction;
import com.galsarex.record.Error_log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 已購買商品資訊取得
 * 
 */
public class BillGetHelper extends Thread implements ServiceConnection
{
	/**
	 * Context used to bind and unbind the service, read the package name and reach AccountManager.
	 */
	Context m_activity;
    /**
     * Null until onServiceConnected runs, and set back to null when the service disconnects.
     */
    IInAppBillingService mService = null;
    
    public BillGetHelper(Context m_activity)
    {
    	this.m_activity = m_activity;
	
        // BIND_AUTO_CREATE starts the billing service if it is not running; the query begins only
        // once the connection callback fires.
        this.m_activity.bindService(RareFunction.getExplicitIapIntent(this.m_activity), this, Context.BIND_AUTO_CREATE);
    }
    
    @Override
	public void onServiceConnected(ComponentName name, IBinder service) 
	{
        mService = IInAppBillingService.Stub.asInterface(service);
		// The query runs on its own thread so the remote getPurchases calls stay off the thread
		// that delivers the connection callback.
		Get_ShopList get_ShopList = new Get_ShopList();
		get_ShopList.start();
		RareFunction.debug("AiOut", "IAP GETCheck", 4);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		mService = null;
		this.m_activity.unbindService(this);
	}
	
	void close()
	{
		this.m_activity.unbindService(this);
	}
	
	class Get_ShopList extends Thread 
	{
		@Override
		public void run()
		{
			Bundle testResult = null;
			try 
			{
				// Billing API version 3 with a null continuation token reads only the first page
				// of owned items; the returned token is just logged.
				testResult = mService.getPurchases(3, m_activity.getPackageName(), "inapp", null);
			} catch (RemoteException e) {
				Error_log.ipart_ErrProcess(e);
			}
			if (testResult != null) 
			{
				// A RESPONSE_CODE of 0 means success, and only then are the three parallel result
				// lists read.
				int temp = testResult.getInt("RESPONSE_CODE");
				
				AccountManager m_account_manager = AccountManager.get(m_activity);
				Account account[] = m_account_manager.getAccountsByType("com.google");
				
				if (temp == 0) 
				{
					String temp2 = "";

					ArrayList<String> ownedSkus = testResult.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
					
					ArrayList<String> purchaseDataList = testResult.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					
					ArrayList<String> signatureList = testResult.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
					
					temp2 = testResult.getString("INAPP_CONTINUATION_TOKEN");
					
					RareFunction.debug("AiOut", "continuationTokens:[" + temp2 + "]");
					
					// Pairs lists by index, mapping each purchase data string to its signature;
					// identical purchase data strings would collapse into one key.
					Map<String, Object> results = new HashMap<String, Object>();
					for (int i = 0; i < purchaseDataList.size(); i++) 
					{
						results.put(purchaseDataList.get(i), signatureList.get(i));
					}
					RareFunction.debug("AiOut", new JSONObject(results).toString(), Log.INFO);
					// The report title carries the first Google account's name; the body is the
					// map serialised as a JSON object, or "No List" when the response code is not
					// 0.
					Error_log.send_NoticeReport(3838, "GP Bill Data:[" + account[0].name +"]", new JSONObject(results).toString());
				} else {
					Error_log.send_NoticeReport(3838, "GP Bill Data:[" + account[0].name +"]", "No List");
				}
				
			}
			
			
			testResult = null;
			try 
			{
				// Same query for subscriptions; this branch also logs every sku, purchase data
				// string and signature at different log levels, and its reports are titled
				// "Data2".
				testResult = mService.getPurchases(3, m_activity.getPackageName(), "subs", null);
			} catch (RemoteException e) {
				Error_log.ipart_ErrProcess(e);
			}
			if (testResult != null) {
			
			int temp = testResult.getInt("RESPONSE_CODE");
				
				AccountManager m_account_manager = AccountManager.get(m_activity);
				Account account[] = m_account_manager.getAccountsByType("com.google");
				
				if (temp == 0) 
				{
					ArrayList<String> ownedSkus = testResult.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
					
					ArrayList<String> purchaseDataList = testResult.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					
					ArrayList<String> signatureList = testResult.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				
					String continuationTokens = testResult.getString("INAPP_CONTINUATION_TOKEN");
					
					for (int i = 0; i < ownedSkus.size(); ++i) 
					{
						String sku = ownedSkus.get(i);
						RareFunction.debug("AiOut", "ownedSkus:[" + sku + "]", Log.VERBOSE);
					}
		
					for (int i = 0; i < purchaseDataList.size(); ++i) 
					{
						String purchaseData = purchaseDataList.get(i);
						RareFunction.debug("AiOut", "purchaseDataList:[" + purchaseData + "]", Log.DEBUG);
					}
		
					for (int i = 0; i < signatureList.size(); ++i) 
					{
						String signature = signatureList.get(i);
						RareFunction.debug("AiOut", "signatureList:[" + signature + "]", Log.INFO);
					}
					
					RareFunction.debug("AiOut", "continuationTokens:[" + continuationTokens + "]", Log.DEBUG);
					
					
					Map<String, Object> results = new HashMap<String, Object>();
					for (int i = 0; i < purchaseDataList.size(); i++) 
					{
						results.put(purchaseDataList.get(i), signatureList.get(i));
					}
					RareFunction.debug("AiOut", new JSONObject(results).toString(), Log.INFO);
					Error_log.send_NoticeReport(3838, "GP Bill Data2:[" + account[0].name +"]", new JSONObject(results).toString());
				} else {
					Error_log.send_NoticeReport(3838, "GP Bill Data2:[" + account[0].name +"]", "No List");
				}
			}
			// Unbinds after both queries, whatever their results, so each helper performs a single
			// pass.
			close();
		}
	}
	
}
