/*
 * Wraps an Android WebView for in-app pages. Construction copies the HTTP client's cookie store
 * into the WebView cookie manager, enables JavaScript, installs the chrome and page clients, and
 * registers a bridge object under the name "ipart". It then loads the URL with a version parameter
 * appended. Page scripts call the bridge to copy text, share, open native screens, read and write
 * a Bundle of string parameters, or start a purchase-type request. That request runs through
 * HttpLoader behind a progress dialog and answers the Handler, which closes the dialog and routes
 * a 3111 result to a billing screen.
 */
package com.galsarex.moudle;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.galsarex.action.Action2013_inviteCode;
import com.galsarex.bill.Action_NewWindow;
import com.galsarex.bill.Bill_Page1;
import com.galsarex.bill.Bill_Page2;
import com.galsarex.config.AppConfig;
import com.galsarex.config.UserConfig;
import com.galsarex.dating.DatingV2_CreateDate;
import com.galsarex.function.RareFunction;
import com.galsarex.murmur.PostMurMur;
import com.galsarex.obj_class.IF_FragmentWebView;
import com.galsarex.part.MainActivity;
import com.galsarex.record.Error_log;

import galsarex.com.eddate.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import org.apache.http.cookie.Cookie;
import org.json.JSONException;
import org.json.JSONObject;

public class IpartWebView {
	/**
	 * Activity that hosts the dialogs; every screen this class launches is started from it with
	 * request code 117.
	 */
	Activity context;
	private android.webkit.WebView OriginWebview=null;
	/**
	 * Non-null only while a progress dialog exists; dismissProcessBox resets it to null so the
	 * next callProcessBox builds a fresh one.
	 */
	private ProgressDialog m_progress = null;
	/**
	 * Shared by setBundle/getBundle and the bridge's setPara/getPara; null means no parameters
	 * yet.
	 */
	Bundle bundle;
	String Url;
	
	public class IpartJavaScriptInterface {
		@JavascriptInterface
		public void Logout()
		{
			
		}
		@JavascriptInterface
		public void CopyToClipBoard(String  _key,String value)
		{
					// ClipData and android.content.ClipboardManager exist only from API 11, so
					// older devices skip the copy without any message.
					if(android.os.Build.VERSION.SDK_INT >= 11)
					{
						try
						{
						ClipboardManager manager = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
					    // _key becomes the clip label and value the copied text.
					    ClipData data = ClipData.newPlainText(_key, value); 
					    manager.setPrimaryClip(data);
						}
						catch (Exception e)
						{
							Error_log.ipart_ErrProcess(e);
						}
					}
					
		}
		@JavascriptInterface
		public void ShareTo(String subject,String content)
		{
			try
			{
			// One ACTION_SEND intent carrying subject and text is built up front. Every option
			// except SMS reuses it, and SMS builds its own intent from the captured text.
			final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			emailIntent.putExtra(Intent.EXTRA_TEXT,content );
			final String text=content;
			// Positions matter: the switch below maps indexes 0 to 6 to these entries, so
			// inserting or reordering an item means renumbering the cases.
			CharSequence[] items = {"galsarex_error00001598",
					"E-Mail",
					"Line",
					"Facebook Messenger",
					"WhatApp",
					"galsarex_error00001597",
					context.getString(R.string.ezdating_string00000172)
					};
			new AlertDialog.Builder(context).setItems(items, new DialogInterface.OnClickListener() 
			{					
				public void onClick(DialogInterface dialog, int which) 
				{							
					switch(which)
					{
					case 0: //sms
						dialog.dismiss();
						// SMS uses ACTION_VIEW on an "sms:" URI with the text under "sms_body",
						// not the shared send intent.
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.putExtra("sms_body", text);
						intent.setData(Uri.parse("sms:"));
						context.startActivityForResult(intent,117);
						break;
					case 1: //email
						dialog.dismiss();	
						emailIntent.setType("text/plain");
						
						// Targeted options first check that the app's package is installed and
						// otherwise show a toast. Starting an explicit class in a missing package
						// would throw ActivityNotFoundException.
						if(RareFunction.CheckPackageExist(context, "com.google.android.gm")){
							emailIntent.setClassName("com.google.android.gm","com.google.android.gm.ComposeActivityGmail");
							context.startActivityForResult(emailIntent,117);
							
						}else{
							RareFunction.ToastMsg(context, "galsarex_error00001599");
						}
				
						break;
					case 2: //line
						dialog.dismiss();	
						emailIntent.setType("text/plain");
						
						if(RareFunction.CheckPackageExist(context, "jp.naver.line.android")){
							emailIntent.setClassName("jp.naver.line.android","jp.naver.line.android.activity.selectchat.SelectChatActivity");
							context.startActivityForResult(emailIntent,117);
							
						}else{
							RareFunction.ToastMsg(context, "galsarex_error00001599");
						}
				
						break;
						
					case 3: //facebook	
						dialog.dismiss();		
						try{
							emailIntent.setType("text/plain");
							if(RareFunction.CheckPackageExist(context, "com.facebook.orca")){
								emailIntent.setClassName("com.facebook.katana","com.facebook.composer.shareintent.ImplicitShareIntentHandler");
								context.startActivityForResult(emailIntent,117);
								
							}else{
								RareFunction.ToastMsg(context, "galsarex_error00001599");
							}		
							
						}catch(Exception e){
							RareFunction.ToastMsg(context, "galsarex_error00001599");
						} 					
						break;
					case 4: //whatapp
						dialog.dismiss();	
						emailIntent.setType("text/plain");
						
						if(RareFunction.CheckPackageExist(context, "com.whatsapp")){
							emailIntent.setClassName("com.whatsapp","com.whatsapp.ContactPicker");
							context.startActivityForResult(emailIntent,117);
							
						}else{
							RareFunction.ToastMsg(context, "galsarex_error00001599");
						}
				
						break;
						
					case 5: //wechat	
						dialog.dismiss();	
						emailIntent.setType("text/plain");
						
						if(RareFunction.CheckPackageExist(context, "com.tencent.mm")){
							emailIntent.setClassName("com.tencent.mm","com.tencent.mm.ui.tools.ShareImgUI");
							context.startActivityForResult(emailIntent,117);
							
						}else{
							RareFunction.ToastMsg(context, "galsarex_error00001599");
						}
				
						break;							
					case 6: //other
						dialog.dismiss();
						emailIntent.setType("text/plain");
						// The last option passes the send intent to the system chooser, so any app
						// accepting text/plain can take it.
						context.startActivityForResult(Intent.createChooser(emailIntent,"galsarex_error00001595"),117);
						break;
					}
				}
				}).show();
			}
			catch (Exception e)
			{
				Error_log.ipart_ErrProcess(e);
			}
			
		}
		@JavascriptInterface
		public void OpenMoodPost(final String ArticleId,final String uno)
		{
			RareFunction.debug("OpenMoodPost",3);
			// With no main activity the request is dropped silently.
			if(MainActivity.getMain()!=null)
			{
				MainActivity.getMain().runOnUiThread(new Runnable() {
					@Override
					public void run() {
			    	  MainActivity.getMain().MurMur_OneALlClick(ArticleId, uno);
					}
				});
			}
			
		}
		@JavascriptInterface
		public void OpenMsgList()
		{
			RareFunction.debug("OpenMsgList",3);
		}
		@JavascriptInterface
		public void CallMoodPost(String promotion)
		{
			Intent intent = new Intent(context, PostMurMur.class);		
			intent.putExtra("promotion", promotion);
			context.startActivityForResult(intent,117);
		}
		@JavascriptInterface
		public void openProfile(final String fno){	
			
			try
			{
				RareFunction.debug("openProfile fno:"+fno,3);
			
				// parseInt throws for non-numeric input, which lands in the catch and shows a
				// toast. For example, "abc" gives the toast, "0" or "-3" does nothing, and "42"
				// calls OtherProfileClick(42) if CheckSelfData(2) returns true.
				if(Integer.parseInt(fno) >0){	
					if(MainActivity.getMain()!= null)
					{
						if(MainActivity.getMain().CheckSelfData(2) )
						{			
							
							context.runOnUiThread(new Runnable() {
								@Override
								public void run() {
						      		MainActivity.getMain().OtherProfileClick(Integer.parseInt(fno));
						      		
								}
							});	
							
						}}else{
							// This else belongs to the getMain() null check, not to CheckSelfData.
							RareFunction.debug("NULL:"+fno,3);
						}
					
				}
				
			} 
			catch(NumberFormatException ex)
			{
					RareFunction.ToastMsg(OriginWebview.getContext(), "user not exist");
			}
		}
		@JavascriptInterface
		public void openNewDate(String text){
			
			Intent intent = new Intent(context,DatingV2_CreateDate.class);								
			context.startActivityForResult(intent,117);
		}
		@JavascriptInterface
		public void CheckCode(String htmlcode)
		{
			// Receives the full page HTML that IpartWebViewClient.onPageFinished sends after each
			// page. It is logged against Url, the URL given at construction, not the page
			// currently shown.
			Error_log.HTML_Check(Url, htmlcode);
		}
		@JavascriptInterface
		public void chatting(String jsonParam) {
			RareFunction.ToastMsg(context, jsonParam);
		}
				
		@JavascriptInterface
		public void newWindow(String url) {
			
			Intent intent = new Intent(context, Action_NewWindow.class);
			intent.putExtra("url",url);
			context.startActivityForResult(intent,117);	
			
		}
		
		@JavascriptInterface
		public void newWindow2Browser(String url) {
			
				try {
					Intent intent = null;
					// Links outside the cookie domain open unchanged in an external viewer. Links
					// inside it get the session cookies appended as query parameters so the
					// session carries over.
					if(!isCookieDomainUrl(url)){
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						context.startActivityForResult(intent,117);
						return;
					}
					StringBuffer param=new StringBuffer();
					param.append("SID="+URLEncoder.encode(RareFunction.getCookie("SID"),"UTF-8")+"&");
					// REF and PHPSESSID are decoded before encoding, so an already-encoded cookie
					// is not encoded twice, while SID is encoded as stored. For example, REF
					// "a%2Fb" decodes to "a/b" and is sent as "a%2Fb", not "a%252Fb".
					param.append("REF="+URLEncoder.encode(URLDecoder.decode(RareFunction.getCookie("REF"),"UTF-8"),"UTF-8")+"&");
					param.append("PHPSESSID="+URLEncoder.encode(URLDecoder.decode(RareFunction.getCookie("PHPSESSID"),"UTF-8"),"UTF-8")+"&");
					
				    // The joiner depends on whether a query already exists. "page?x=1" becomes
				    // "page?x=1&SID=…&REF=…&PHPSESSID=…&", and "page" becomes "page?SID=…&…&",
				    // each keeping a trailing "&".
				    if(url.indexOf("?") > -1){
					    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url+"&"+param.toString()));
					}else{
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url+"?"+param.toString()));					
					}
		              context.startActivityForResult(intent,117);
				} catch (UnsupportedEncodingException e) {
					Error_log.ipart_ErrProcess(e);
				}
		}	
		
		
		@JavascriptInterface
		public void newWindow(String url, String title) {
			
			Intent intent = new Intent(context, Action_NewWindow.class);
			intent.putExtra("url",url);
			intent.putExtra("title",title);
			context.startActivityForResult(intent,117);	
			
		}
		
		
		@JavascriptInterface
		public void setPara(String tag, String value) {
			// The first call creates the bundle; later calls with the same tag overwrite its
			// value.
			if(bundle == null) bundle = new Bundle();
			
			bundle.putString(tag, value);
		}
		
		@JavascriptInterface
		public String getPara(String tag) {
			
			// Returns "" before any bundle exists; once one exists, an unknown tag gives
			// Bundle.getString's null.
			if(bundle == null) 	return "";			
			else return bundle.getString(tag);
				
			
		}	
		
		@JavascriptInterface
		public String getPara() {
			
			// Each entry is read with getString. An entry added through setBundle that is not a
			// String reads as null, and JSONObject.put with null leaves that key out. An empty
			// bundle gives "{}", and an exception gives "".
			if(bundle == null) 	return "{}";			
			else {
				try{
					JSONObject jobj = new JSONObject();
					
					for (String key : bundle.keySet()) {
						jobj.put(key, bundle.getString(key));
				    }
					return jobj.toString();
				}catch(Exception e)
				{
					e.printStackTrace();
				}
			}					
		    
			return "";
		}	
				
		@JavascriptInterface
		public void openValueAdd(String mode){
					
			// Returns at once; the result arrives later through handler.
			loadPurchaseType(mode);			
		}	
		
		@JavascriptInterface
		public void openInviteCode(){
					
			Intent intent=new Intent(context, Action2013_inviteCode.class);		
			context.startActivityForResult(intent,117);
		}
	}
	
	/*Handler*/
    Handler handler = new Handler()
    {
        // Bound to the looper of the thread that builds this object. Every message closes the
        // progress dialog, including the -3111 failure code given to HttpLoader, but only 3111 is
        // parsed.
        public void handleMessage(Message msg)
        {
        	
    		dismissProcessBox();
    		
        	if(msg.what==3111){
    			parsePurchaseType(msg);
    		}    	
        }
                
    };
	
		
    /**
     * This form turns zoom support and built-in zoom controls on.
     */
    public IpartWebView(android.webkit.WebView webview,Activity context,String url,IF_FragmentWebView IFF) 
	{
		init(webview,context,url,IFF,true);
	}
	
	public IpartWebView(android.webkit.WebView webview,Activity context,String url,IF_FragmentWebView IFF,boolean buildZoom) 
	{
		init(webview,context,url,IFF,buildZoom);
	}
	
	private void init(android.webkit.WebView webview,Activity context,String url,IF_FragmentWebView IFF,boolean buildZoom) 
	{
		// IFF gets the starting URI before anything loads; IpartWebViewClient keeps it current on
		// later pages.
		if(IFF!=null){
			IFF.setUri(Uri.parse(url));
		}	
		this.context = context;
		
		Url = url;
		
		RareFunction.debug("AiOut"," load ["+url+"]",2);
		
		OriginWebview = webview;
		
		// Passing true also clears disk-cached files, so the first page is fetched fresh.
		OriginWebview.clearCache(true);
		
		CookieSyncManager.createInstance(context);        
        CookieManager cookieManager = CookieManager.getInstance();

		// copy the HTTP client's cookies into the web view
		if(HttpLoader.m_cookieStore != null)
		{
		// Synchronizing on the shared store serializes this copy with any other code locking the
		// same object.
		synchronized(HttpLoader.m_cookieStore)
		{
			// From API 14 all WebView cookies are removed first, so the WebView ends with exactly
			// the HTTP client's set; older versions only drop expired ones.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
			{
				cookieManager.removeAllCookie();
			}
			else	cookieManager.removeExpiredCookie();
			
			List<Cookie> Cookies = HttpLoader.m_cookieStore.getCookies();
			for(Cookie entry : Cookies)
			{
				// Each cookie is written as "name=value; domain=d" under AppConfig.COOKIE_DOMAIN
				// and synced straight away, so it is in place before loadUrl runs.
				String temp = entry.getName() + "=" + entry.getValue() + "; domain=" + entry.getDomain();
				RareFunction.debug("AiOut",entry.getName() + "; domain=" + entry.getDomain(),2);
				cookieManager.setCookie(AppConfig.COOKIE_DOMAIN, temp);
				CookieSyncManager.getInstance().sync();	
			}
		}
		}

		WebSettings webSettings = OriginWebview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadsImagesAutomatically(true);		
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setSupportZoom(buildZoom);
		webSettings.setBuiltInZoomControls(buildZoom);
		OriginWebview.requestFocus(View.FOCUS_DOWN);
		
		
		// Scale 1 together with a wide viewport and overview mode opens the page zoomed out to the
		// screen width.
		OriginWebview.setInitialScale(1);
		
		OriginWebview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		OriginWebview.setWebChromeClient(new IpartWebChromeClient(context));	
		 
		 OriginWebview.setWebViewClient(new IpartWebViewClient(context,IFF));
		// Page scripts and the CheckCode injection in IpartWebViewClient both depend on this
		// "ipart" name.
		OriginWebview.addJavascriptInterface(new IpartJavaScriptInterface(), "ipart");		
		
		// The version is joined with "&", so the URL passed in is expected to already carry a
		// query string.
		OriginWebview.loadUrl(url+"&version="+AppConfig.VerName);	
		
	}
		
	
	// Goes back on the webView if user clicks the back button.
    public boolean goBack()
    {
        // True means the WebView consumed the back press by moving back in its history; false
        // leaves back handling to the caller.
        if(OriginWebview.canGoBack() == true){
        	OriginWebview.goBack();
        	return true;
        } 
        else{
        	return false;
        } 
          
    }

    // Loads the given URL in the web view.
    public void loadUrl(String url)
    {
    	OriginWebview.loadUrl(url);	
    }
    
    public android.webkit.WebView getOriginWebview()
    {
    	return OriginWebview;
    }
    
		
	/**
	 * Replacing the view does not rerun init, so the new view gets none of the settings, clients,
	 * bridge or cookies set up there.
	 */
	public void setOriginWebview(android.webkit.WebView originWebview) {
		 OriginWebview = originWebview;
	}
	
	
	public void setBundle(Bundle bundle) {
		this.bundle = bundle;
	}

	/**
	 * Compares hosts case-insensitively, accepting the exact domain or any subdomain. A leading
	 * dot is dropped and a full URL in COOKIE_DOMAIN is reduced to its host. With ".Example.com",
	 * "m.example.com" and "example.com" match, but "badexample.com" does not, because the suffix
	 * must be ".example.com".
	 */
	private boolean isCookieDomainUrl(String url) {
		String host = Uri.parse(url).getHost();
		String domain = AppConfig.COOKIE_DOMAIN;
		if(domain != null && domain.indexOf("://") > -1) domain = Uri.parse(domain).getHost();
		if(host == null || domain == null) return false;
		host = host.toLowerCase(Locale.US);
		domain = domain.toLowerCase(Locale.US);
		if(domain.startsWith(".")) domain = domain.substring(1);
		if(domain.length() == 0) return false;
		return host.equals(domain) || host.endsWith("." + domain);
	}

	public Bundle getBundle() {
		return bundle;
	}


	/**
	 * Reuses a dialog that is still open. The dialog cannot be cancelled, so only
	 * dismissProcessBox, reached through the handler, closes it.
	 */
	public void callProcessBox() 
	{
		if(m_progress == null ){
		     m_progress = new ProgressDialog(context);}
		    m_progress.setMessage(context.getString(R.string.ezdating_string00000259));
		    m_progress.setCancelable(false);
		    m_progress.show();
	}
	public void dismissProcessBox() 
	{ 
		if(m_progress!=null){
		m_progress.dismiss();m_progress = null;}
	}
	
	/**
	 * Posts to the purchase-type endpoint. HttpLoader answers handler with 3111 on success and
	 * -3111 on failure. parsePurchaseType later reads product_ct, product_name and product_txt
	 * from the message data under these keys.
	 */
	public void loadPurchaseType(final String mode){
		try
		{
			callProcessBox();
			
			HttpLoader	m_HttpLoader;
			m_HttpLoader=new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/pay/android/apps_ptype.api.php?",handler,3111,-3111);		
			
			m_HttpLoader.set_paraData("CID", RareFunction.getMD5("CID_SALT_PLACEHOLDER"+UserConfig.getInstance().UNO));	
			m_HttpLoader.set_paraData("SID", RareFunction.getCookie("SID"));
			m_HttpLoader.set_paraData("REF", URLDecoder.decode(RareFunction.getCookie("REF"),"UTF-8"));
			m_HttpLoader.set_paraData("site", "tw");				
			m_HttpLoader.set_paraData("mode", mode);
			
			//append data
			m_HttpLoader.set_appendData("product_ct", mode);
			m_HttpLoader.set_appendData("product_name", "");
			m_HttpLoader.set_appendData("product_txt", "");
			m_HttpLoader.setPost();
			m_HttpLoader.start();			
						
		} 
		catch (UnsupportedEncodingException e)
		{
			Error_log.ipart_ErrProcess(e);
		}
	}
	
	/**
	 * Routes on "s". A value of 1 with RUrl missing or null opens Bill_Page2 with the raw JSON and
	 * product fields, while 1 with RUrl set opens Bill_Page1. A value of 2 shows RMsg as a toast,
	 * and any other value opens Bill_Page1. A missing "s" or unparsable text throws JSONException
	 * and is reported with the raw result.
	 */
	void parsePurchaseType(Message msg){
		
		try 
		{
			
		JSONObject jsonMain = new JSONObject(msg.getData().getString("result"));

		Intent intent=null; 
		if(jsonMain.getInt("s")==1)
		{
			// isNull is true both for an absent key and for an explicit JSON null.
			if(jsonMain.isNull("RUrl")){  
				intent=new Intent(this.context, Bill_Page2.class);		   		   		   
				intent.putExtra("json", msg.getData().getString("result"));
				intent.putExtra("select_region_txt", "tw");
				intent.putExtra("select_region_val", "tw");				
				intent.putExtra("product_ct", msg.getData().getString("product_ct"));
				intent.putExtra("product_name", msg.getData().getString("product_name"));
				intent.putExtra("product_txt", msg.getData().getString("product_txt"));		        					         								
				this.context.startActivityForResult(intent,117);				
			}else
			{
				intent=new Intent(this.context, Bill_Page1.class);
				this.context.startActivityForResult(intent,117);     	        		
			}
		}
		else if(jsonMain.getInt("s")==2){		
			RareFunction.ToastMsg(this.context,jsonMain.getString("RMsg"));
		} 
		else{   	        	
			intent=new Intent(this.context, Bill_Page1.class);
			this.context.startActivityForResult(intent,117);
		}
		
		
		} catch (JSONException e) {
			Error_log.ipart_ErrProcess(e,msg);
			Error_log.send_WebViewreport(995,
						"[SOS ValueAdd Can`t parse JSON]",msg.getData().getString("result"));
		} 
        catch (Exception e) 
        {
        	Error_log.ipart_ErrProcess(e,msg.getData().getString("result"));
        }
		
		
	}
	
	
	
}
