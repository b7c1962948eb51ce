/*
 * Consumes one given purchase token through the billing service. The constructor binds, and the
 * connection callback starts a thread that consumes the token, reports the outcome and then
 * unbinds.
 */
package com.galsarex.bill;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.galsarex.function.RareFunction;
import com.galsarex.record.Error_log;

public class BillDeleteHelper extends Thread implements ServiceConnection {
	Context m_activity;
	String Token;
	IInAppBillingService mService = null;
	
	public BillDeleteHelper(Context activity,String purchaseToken){
		m_activity = activity;
		// The token is stored before binding starts, so the connection callback can read it.
		Token = purchaseToken;
		m_activity.bindService(RareFunction.getExplicitIapIntent(m_activity),
                    this, Context.BIND_AUTO_CREATE);
		
	}
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		mService = IInAppBillingService.Stub.asInterface(service);
		ConsumingPurchase CP = new ConsumingPurchase(Token);
		CP.start();
		RareFunction.debug("AiOut","IAP DELCheck",4);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Unlike BillChecker, disconnection here only clears the service; unbinding is left to
		// close.
		mService = null;
	}
    
	class ConsumingPurchase extends Thread{
    	String token = null;
    	
    	public ConsumingPurchase(String Token) {token = Token;}
    	public void run() {
    		try {
    				int response = mService.consumePurchase(3, m_activity.getPackageName(), token);
    				RareFunction.debug("AiOut","DEL response:"+response);
    				AccountManager manager = AccountManager.get(m_activity);
    				final Account[] accounts = manager.getAccountsByType("com.google");
    				// Both outcomes are reported, labelled Ok for response 0 and fail for anything
    				// else, with the first Google account name and the token.
    				if (response ==0)
    					Error_log.send_NoticeReport(3838,"IAP ConsumingPurchase Ok:[" + accounts[0].name + ";response:"+response+"]",token);
    				else
    					Error_log.send_NoticeReport(3838,"IAP ConsumingPurchase fail:[" + accounts[0].name + ";response:"+response+"]",token);
    		} catch (RemoteException e) {
    			Error_log.ipart_ErrProcess(e,"ConsumingPurchase ERROR");
    		}
    		// Runs after success and after a RemoteException. Unlike BillChecker.close, close here
    		// does not catch an error from unbindService.
    		close();

    	}

    }
    void close(){
		m_activity.unbindService(this);
	}
}
