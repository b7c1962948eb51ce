/*
 * Page client for the WebViews set up by IpartWebView. Navigation to "user/app_header_url.php" is
 * handled by its numeric t parameter: it updates the fragment URI, opens the value-add screen, or
 * blocks the load. When a page whose URL contains ".php?action=save" finishes, it rebuilds the
 * shared HttpLoader cookie store from the WebView cookies and saves it. It also restarts the main
 * activity if the server-set language changed; other pages just report their URL to the fragment.
 * After every page it injects script that returns the page HTML through the "ipart" bridge.
 */
package com.galsarex.moudle;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galsarex.config.AppConfig;
import com.galsarex.config.UserConfig;
import com.galsarex.function.CommonFunction;
import com.galsarex.function.RareFunction;
import com.galsarex.obj_class.IF_FragmentWebView;
import com.galsarex.part.MainActivity;
import com.galsarex.record.Error_log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

public class IpartWebViewClient  extends  WebViewClient{
	IF_FragmentWebView IFF=null;
	Activity m_context=null;	
	private Handler handler = new Handler();
	/**
	 * Leaves IFF and m_context null, so shouldOverrideUrlLoading never intercepts and
	 * onPageFinished skips fragment updates.
	 */
	public IpartWebViewClient(){
		
	}
	public IpartWebViewClient(Activity context,IF_FragmentWebView mIFF){
		m_context=context;
		IFF=mIFF;
	}
		
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
	{				
		Error_log.ipart_webViewErr(view,errorCode,description,failingUrl);
		
	}	
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{	
		RareFunction.debug("AiOut"," go to["+url+"]");
		int temp;
		if(IFF!=null){
			if(url!=null&&m_context!=null&&url.indexOf("user/app_header_url.php")>-1){
			// t is the text between "t=" and the next "&" or the end, so
			// "app_header_url.php?t=2&u=5" gives 2. A non-numeric value leaves T_type at 0, which
			// takes the default path.
			temp= url.indexOf("t=");
			int a=url.indexOf("&",temp);
			if(a==-1){
				a=url.length();
			}
			
			int T_type=0;
			try{
				T_type=Integer.parseInt(url.substring(temp+2,a));	
			}catch(NumberFormatException ex){
				
			}
			int b=url.indexOf("u=");	
				a=url.indexOf("&",b);
				if(a==-1){
					a=url.length();
				}
			
			RareFunction.debug("AiOut","t="+T_type);
			
			// Returning true cancels the load. Case 1 hands the URL to the fragment instead, and
			// case 3 just blocks it. Case 2 opens value-add and still lets the page load, while
			// 700 is logged as error 6000.
			switch(T_type)
			{	 
	        	case 1:	        		
	        		IFF.setUri(Uri.parse(url));	            		
	            	return true;
	            	
	        	case 2:	            		
	        		CommonFunction.ValueAdd(m_context);		        
	            	break;	            
	            case 3:	        		
	        		return true;	 	
	            case 700:
	            		//MEANS JSON not exist
	            		Error_log.ipart_webViewErr(view, 6000, "JSON OBJ $ not Exist", url);
	        			break;
			}			
			return super.shouldOverrideUrlLoading(view, url);
		}
		}else{
			RareFunction.debug("AiOut","IFF NULL");
		}
		return  super.shouldOverrideUrlLoading(view, url);
	}
	
	/**
	 * Appends "\n" after every line, including the last. An IOException stops reading and returns
	 * what was read so far.
	 */
	public String convertToString(InputStream in){
		StringBuffer out = new StringBuffer();
	            
	      BufferedReader br = new BufferedReader(
	                  new InputStreamReader(
	                          in));
	         
	      String line = "";
	      try {
				while((line = br.readLine()) != null)
				{
				       out.append(line + "\n");
				}
			} catch (IOException e) {
			}
	            
		return out.toString();     
	}
	
	
	
	@Override
	public void onPageFinished(final WebView view, final String url)
	{
	   view.getSettings().setBlockNetworkImage(false);
		
	   if(url.indexOf(".php?action=save") >-1)
		{
			RareFunction.debug("AiOut","NEED REFRESH COOKIE");
			String cookiejar = CookieManager.getInstance().getCookie(AppConfig.COOKIE_DOMAIN);
			String[] ar = cookiejar != null ? cookiejar.split(";") : null;        
	        if (ar != null)
	        {
				// rebuild the HTTP client's cookie store from the web view cookies
				HttpLoader.m_cookieStore.clear();
	            for(int number=0;number<ar.length;number++)
	    		{
	            	String[] tmp = ar[number].split("=", 2);
	            	String value = tmp.length > 1 ? tmp[1].trim() : "";
	            	RareFunction.debug("AiOut", "IpartHttp Cookie Refresh [" + tmp[0].trim() + "]", 2);
	    			BasicClientCookie newCookie = new BasicClientCookie(tmp[0].trim(), value);
	    			newCookie.setDomain(AppConfig.COOKIE_DOMAIN);
	    			HttpLoader.m_cookieStore.addCookie(newCookie);	
	            }
	            
	            if(HttpLoader.m_cookieStore.getCookies().size() == 0 )
			    {
			    	HttpLoader.m_cookieStore.clearExpired(new Date());
			    	List<Cookie> cookie2 = HttpLoader.m_cookieStore.getCookies();
					for(int i=0;i<cookie2.size();i++)
					{
						RareFunction.debug("AiOut", "IpartHttp Cookie [" + cookie2.get(i).getName() + "]", 2);
					}
			    }
				
			    UserConfig.getInstance().SaveCookie();
				
	        }
			else {
				RareFunction.debug("AiOut", "IpartHttp Cookie Refresh null", 4);
			}
			
			String mob_lang = RareFunction.getCookie("mobile_charset");
			String dev_lnag = RareFunction.getLoginLang(m_context);
			RareFunction.debug("AiOut","lang     :"+mob_lang);			
			RareFunction.debug("AiOut","save_lang:"+dev_lnag);
			// Only a non-empty mobile_charset that differs from the saved login language triggers
			// a restart. It is saved as "lang" in the "ipart" preferences, and if SetLang succeeds
			// MainActivity is relaunched and the current main instance finished.
			if(mob_lang.length() > 0 && ! mob_lang.equals(dev_lnag))	
			{
				SharedPreferences settings = m_context.getSharedPreferences("ipart", Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();				
				editor.putString("lang", mob_lang);				
				editor.commit();
				if(RareFunction.SetLang(m_context,mob_lang))
				{
					Intent intent = new Intent(m_context,MainActivity.class);		
					m_context.startActivityForResult(intent,117);
					MainActivity.getMain().finish();
				}
				
			}
			
		}else
	   {
		   if(IFF!=null){
				IFF.setUri(Uri.parse(url));
				super.onLoadResource(view, url);
			
			}else{
				RareFunction.debug("AiOut","IFF NULL");
			}		   
		}
	   
	   // Runs for every finished page so the HTML reaches IpartJavaScriptInterface.CheckCode; it
	   // relies on the bridge name "ipart".
	   view.loadUrl("javascript:window.ipart.CheckCode(document.documentElement.outerHTML);");
		super.onLoadResource(view, url);
	   
	}
	
}
