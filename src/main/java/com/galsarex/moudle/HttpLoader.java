/*
 * Runs one HTTP request as a Runnable and posts the outcome to a Handler. The caller chains
 * setters for params, files, extras, method flags and cache, then calls start(). run() picks the
 * method from the HttpType bits and sends the request through IpartHttp or HttpKeepAlive. It fills
 * the bundle with the body, status and elapsed time, and sets what to the success or fail code.
 * All loaders share two static pieces of state: the session CookieStore, which every request sends
 * and a setUpdateCookie request replaces, and URLDB, a reply cache keyed by URL, params, user
 * number and language.
 */
package com.galsarex.moudle;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.galsarex.config.AppConfig;
import com.galsarex.config.UserConfig;
import com.galsarex.function.RareFunction;
import com.galsarex.obj_class.IpartHttpResult;
import com.galsarex.obj_class.KeepRequestNode;
import com.galsarex.record.Error_log;
import com.ed.mvc.controller.LogCollector;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;

public class HttpLoader implements Runnable{
	private Handler m_handler;
	/**
	 * The single message run() sends; arg1 carries the server header value, arg2 the HTTP status,
	 * obj a "[METHOD]url" label.
	 */
	private Message m_message=new Message();	
	/**
	 * Multipart body used by the post+multipart branch; file parts from set_paraData(key, file)
	 * and, at send time, the plain params as text parts all go into it.
	 */
	public MultipartEntity m_entity=new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName("UTF-8"));	
	
	private List<NameValuePair> m_params=new ArrayList<NameValuePair>();
	private boolean isSuccess=false;
	
	private boolean isOnlyCache=false;
	/**
	 * Bits are combined by the setters; run() tests keep-alive (0x20) first, then json (0x40),
	 * put+file, put, delete, post+multipart and post, and the first match wins.
	 */
	private byte HttpType=0x01;//1: get  2:post  4:put  8:delete  16:filepost  32:keep-alive
	private  boolean isUpdateCookie=false;
	private HashMap<String, String> moreHeader=null;
	private int CacheReturnCode=0;	
	String URL=null;
	StringBuilder sb=new StringBuilder();
	/**
	 * Holds the caller's extras and receives the reply; when a bundle is passed to a constructor,
	 * that same object is filled and sent.
	 */
	Bundle bundle=new Bundle();
	long cache_vaild_time=0L;
	private int success_return=1;
	private int fail_return=-1;
	/**
	 * Stays -1 until start() queues this loader; run() sends its message only while it is above
	 * -1, so a loader that is never started, or has been killed, reports nothing to the handler.
	 */
	private int thread_num=-1;
	/**
	 * Raw file body; only the put+file branch sends it.
	 */
	FileEntity fileEntity=null;
	public static HashMap<String, RequestData> URLDB;
	private long StartTime=0L;
	public static final String EXECUTE_RESULT="result";
	public static final String USETIME="usedtime";
	public static final String STATUSCODE_RESULT="STATUSCODE_RESULT";
	/** The session's cookies, sent with every request; null until a login or LoadCookie sets it. */
	public static CookieStore m_cookieStore=null;

	public HttpLoader(String _URL,Handler _handler,int ok_code,int error_code,Bundle bundle)
	{		
		this.bundle=bundle;
		init(_URL,_handler,ok_code,error_code);
	}
	public HttpLoader(String _URL,Handler _handler,int ok_code,int error_code){
		init(_URL,_handler,ok_code,error_code);
	}
	// Without a fail code the failure comes back as the negated ok code, e.g. 71 and -71.
	public HttpLoader(String _URL,Handler _handler,int ok_code,Bundle bundle){
		this.bundle=bundle;
		init(_URL,_handler,ok_code,-ok_code);
	}
	public HttpLoader(String _URL,Handler _handler,int ok_code){
		init(_URL,_handler,ok_code,-ok_code);
	}
	
	public  void init(String _URL,Handler _handler,int _success_return,int _fail_return)
	{		
		try
		{
		// shared cache across loaders, created once
		if(URLDB==null)
		URLDB=new HashMap<String, RequestData>(20);
		}
		catch(Exception e)
		{
			
		}
		if(_URL!=null)
		if((_URL.indexOf("?"))==-1)
		{
			URL=_URL+"?";
		}
		else
		URL=_URL;
		m_handler=_handler;		
		success_return=_success_return;
		fail_return=_fail_return;
	}
	
	@Override
	public void run() {
		// Params are joined unencoded as "&name=value" pairs; GET, DELETE, keep-alive and the
		// cache key append this string to URL, and PUT sends it as its body.
		String Tmp_params="";
		if(m_params.size()>0)
		{			
			for(NameValuePair itm:m_params)
			{
				sb.append("&").append(itm.getName()).append("=").append(itm.getValue());
			}
			Tmp_params=sb.toString();
		}
		IpartHttp iHttp=new IpartHttp();
		if(HttpLoader.m_cookieStore==null)
		{
			RareFunction.debug("COOKIE NULL", 4);
		}
		else
		{
			iHttp.setCookie(HttpLoader.m_cookieStore);
		}
		
		if(moreHeader!=null)
		{
			iHttp.setMoreHeader(moreHeader);
		}
		boolean withCache=false;
		// Caching is on only when SetCache gave a nonzero return code; stale entries are purged
		// before the lookup.
		if(CacheReturnCode!=0)//启用缓存
		{
			
			CheckTimeout();
			RequestData rd;
			synchronized (URLDB) {
				rd=URLDB.get(URL+Tmp_params+UserConfig.getInstance().UNO+"&lang="+AppConfig.Lang);
			}
			if(rd!=null)
			{
				RareFunction.debug("AiOut","CT:"+ (System.currentTimeMillis()-rd.requestTime)+":"+cache_vaild_time,2);
				// Fresh means younger than cache_vaild_time; with a valid time of 0 the difference
				// is never below it, so nothing counts as fresh.
				if(System.currentTimeMillis()-rd.requestTime<cache_vaild_time)
				{
					Message msg=new Message();	
					Bundle b=new Bundle();
					// A cache hit is posted with the cache return code and a used time of 0, apart
					// from the normal result message.
					msg.what=CacheReturnCode;
					b.putString(EXECUTE_RESULT,rd.returnData);
					b.putLong(USETIME, 0);
					msg.setData(b);
					if(m_handler!=null)
					{
						RareFunction.debug("AiOut","Cache Return",2);
						m_handler.sendMessage(msg);		
						withCache=true;		
					}		
				}
			}
		}
		// The network call is skipped only when onlyCache was asked and a cached reply actually
		// reached a handler; otherwise the request runs even after a cache hit, so the handler may
		// get two messages.
		if(!isOnlyCache||!withCache)
		{
		RareFunction.debug("AiOut","Normal Return",2);
		IpartHttpResult ihr=null;
		StartTime=System.currentTimeMillis();
		if((HttpType&0x20)>0)
		{
			// The kept-alive path does not use iHttp, so the cookies are turned into a
			// "name=value;" header by hand after expired ones are dropped.
			StringBuffer sbc=new StringBuffer();
			KeepRequestNode krn=new KeepRequestNode(URL+Tmp_params);
			if(HttpLoader.m_cookieStore!=null)
			{
				synchronized(HttpLoader.m_cookieStore)
				{			
				HttpLoader.m_cookieStore.clearExpired(new Date());
				for(Cookie item:HttpLoader.m_cookieStore.getCookies())
				{					
					sbc.append(item.getName()+"="+item.getValue()+";");
				}		
				}
				krn.Cookie=sbc.toString();
			}
			ihr=HttpKeepAlive.connect(krn);
			
		}
		else
		if((HttpType&0x40)==0x40)//post+json
		{
			// Each param becomes a string member of one JSON object, posted as the UTF-8 body.
			JSONObject json=new JSONObject();
			try {
				for(NameValuePair itm:m_params)
				{
					json.put(itm.getName(), itm.getValue());
				}
				StringEntity jsonEntity=new StringEntity(json.toString(), "UTF-8");
				jsonEntity.setContentType("application/json; charset=UTF-8");
				ihr=iHttp.doPost(URL, jsonEntity, isUpdateCookie);
			} catch (Exception e) {
				Error_log.ipart_ErrProcess(e, URL);
			}
		}
		else
		if((HttpType&20)==20)//put+file
		{
			// Reached when the file bit and the put bit are both set (0x10|0x04).
			ihr=iHttp.doPut(URL, fileEntity);		
		}
		else
		if((HttpType&4)==4)//put
		{			
			StringEntity putBody=null;
			try {
				putBody=new StringEntity(Tmp_params);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			ihr=iHttp.doPut(URL, putBody);		
			
			
		}
		else
		if((HttpType&8)==8)//delete
		{
			ihr=iHttp.doDelete(URL+Tmp_params);
		}
		else
		if((HttpType&18)==18)//post+multipart
		{
			if(m_entity==null)
				m_entity=new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName("UTF-8"));
			try {
				if(m_params.size()>0)
				{			
					
					for(NameValuePair itm:m_params)
					{
						m_entity.addPart(itm.getName(), new StringBody(itm.getValue(), "text/plain", Charset.forName("UTF-8")));
					}
					// The params are cleared once copied into the multipart body.
					m_params.clear();
				}	
			} catch (UnsupportedEncodingException e) {
				Error_log.ipart_ErrProcess(e);
			}
			ihr=iHttp.doPost(URL, m_entity,isUpdateCookie);
		}
		else
		if((HttpType&2)==2)//post
		{
			// Plain post sends the params as a form list and does not use Tmp_params.
			ihr=iHttp.doPost(URL, m_params,isUpdateCookie);
		}
		else
		{
			if(m_params.size()>0)
			{			
			ihr=iHttp.doGet(URL+Tmp_params,isUpdateCookie);
			}
			else
			{
			ihr=iHttp.doGet(URL,isUpdateCookie);	
			}
		}
		// The label tests the post bit first, so file and JSON posts are also labelled POST.
		if((HttpType&2)==2)
		{
			m_message.obj="[POST]"+URL+Tmp_params;	
		}
		else if((HttpType&8)==8)
		{
		m_message.obj="[DELETE]"+URL+Tmp_params;
		}
		else if((HttpType&4)==4)
		{
			m_message.obj="[PUT]"+URL+Tmp_params;	
		}
		else
			m_message.obj="[GET]"+URL+Tmp_params;		
	
			if(ihr!=null)
			{
				try{
				// If reading the server header throws, arg1 is -1 while the status is still
				// recorded.
				m_message.arg1=ihr.getserverHeader();
				}
				catch(Exception e)
				{
					m_message.arg1=-1;
				}
				m_message.arg2=ihr.getState_code();
				bundle.putInt(STATUSCODE_RESULT, ihr.getState_code());
				// Only 200 and 201 can count as success; any other status leaves isSuccess false.
				if(ihr.getState_code()==HttpStatus.SC_OK||ihr.getState_code()==HttpStatus.SC_CREATED)
				{		
					
						// A cookie-updating request replaces the shared store with the reply's own
						// store and persists it, so later requests from every loader send the new
						// session.
						if(isUpdateCookie)
						{
						RareFunction.debug("AiOut","UpdateCookie",3);
						HttpLoader.m_cookieStore=ihr.getCookieStore();
						HttpLoader.m_cookieStore.clearExpired(new Date());
						UserConfig.getInstance().SaveCookie();
						}	
										
				
					bundle.putString(EXECUTE_RESULT, ihr.getResult_str());
					
					RequestData rd=new RequestData();
					rd.returnData=ihr.getResult_str();
					rd.requestTime=System.currentTimeMillis();					
					// A 200 or 201 with a null, empty or "null" (any case) body still counts as a
					// failure and is not cached.
					if(rd.returnData!=null&&!rd.returnData.equalsIgnoreCase("null")&&!rd.returnData.equalsIgnoreCase(""))
					{
						isSuccess=true;							
						if(CacheReturnCode!=0)//启用缓存
						synchronized (URLDB) {
							// The key must be built exactly as in the lookup above, or cached
							// replies are never found.
							URLDB.put(URL+Tmp_params+UserConfig.getInstance().UNO+"&lang="+AppConfig.Lang, rd);
						}
					}
					else
					{
						isSuccess=false;
					}
				}
				else
				{
					RareFunction.debug("NOT 200:",3);
					// Failed calls are reported to the log server; loaders without a handler (the
					// report's own among them) are not, so a failing report is never reported.
					if(m_handler!=null)
					{
						try {
							new LogCollector(URL, HttpType, m_params, ihr, null);
						} catch (Exception e) {
							Error_log.ipart_ErrProcess(e);
						}
					}
				}
				}
				else
				{
				if(ihr!=null)
				{
					if(ihr.getState_code()==HttpStatus.SC_FORBIDDEN)
					{
						RareFunction.debug("SC_FORBIDDEN:",3);	
					}
					
				}
				else RareFunction.debug("IHR NULL",3);	
				isSuccess=false;
			}
			
			// Time is measured from just before the network call, so it excludes the cache check.
			long tmp_Used=System.currentTimeMillis()-StartTime;
			bundle.putLong(USETIME, tmp_Used);
			if(isSuccess)
				m_message.what=success_return;			
			else
				m_message.what=fail_return;
			m_message.setData(bundle);
			
			try {
				// An interrupt during this 10 ms pause skips sending the result.
				Thread.sleep(10);	
				if(m_handler!=null&&thread_num>-1)
				{
					m_handler.sendMessage(m_message);			
				}
				
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	public HttpLoader set_paraData(String ipart_str_key,int ipart_str_value)
	{
		return set_paraData(ipart_str_key,ipart_str_value+"");
	}
	public HttpLoader set_paraData(String ipart_str_key,double ipart_str_value)
	{
		return set_paraData(ipart_str_key,ipart_str_value+"");
	}
	public HttpLoader set_paraData(String ipart_str_key,long ipart_str_value)
	{
		return set_paraData(ipart_str_key,ipart_str_value+"");
	}
	public HttpLoader set_paraData(String ipart_str_key,short ipart_str_value)
	{
		return set_paraData(ipart_str_key,ipart_str_value+"");
	}
	public HttpLoader set_paraData(String ipart_str_key,float ipart_str_value)
	{
		return set_paraData(ipart_str_key,ipart_str_value+"");
	}
	public HttpLoader set_paraData(String ipart_str_key,byte ipart_str_value)
	{
		return set_paraData(ipart_str_key,ipart_str_value+"");
	}
	
	public HttpLoader set_paraData(String ipart_str_key,String ipart_str_value)
	{
		// Values are trimmed; a null value is sent as the literal text "null".
		if(ipart_str_value!=null)
		m_params.add(new BasicNameValuePair(ipart_str_key,ipart_str_value.trim()));
		else
		m_params.add(new BasicNameValuePair(ipart_str_key,"null"));
		return this;
	}
	public HttpLoader set_appendData(String ipart_str_key,String ipart_str_value)
	{
	bundle.putString(ipart_str_key, ipart_str_value);		
	return this;
	}
	//引用纯对象
	public HttpLoader set_appendData(String ipart_str_key,Serializable data)
	{
		bundle.putSerializable(ipart_str_key, data);		
	return this;
	}
	//上传文件
	public HttpLoader set_paraData(File ipart_file)
	{		
		// Sets only the file bit; the file is sent only when setPut is also called, through the
		// put+file branch.
		HttpType|=0x10;	
		fileEntity=new FileEntity(ipart_file,"binary/octet-stream");
		return this;
	}
	//使用key，传文件组对象，直接指定body
	public HttpLoader set_paraData(String fileindex,FileBody fb)
	{
		HttpType|=0x10;	
		if(m_entity==null)
			m_entity=new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName("UTF-8"));
		m_entity.addPart(new FormBodyPart(fileindex,fb));
		return this;		
	}
	//使用key，传文件,默认开启智能文件格式检测
	public HttpLoader set_paraData(String fileindex,File file)
	{
		HttpType|=0x10;	
		return set_paraData(fileindex,file,true);
	}
	//使用key，传文件
	public HttpLoader set_paraData(String fileindex,File file,boolean isSmart)
	{
		HttpType|=0x10;
		if(m_entity==null)
			m_entity=new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName("UTF-8"));
		if(isSmart)
		{
		// With a null key or file nothing is added, though the file bit stays set.
		if(fileindex==null||file==null)
		{
			//none
		}
		else
		{
			String fn=file.getAbsolutePath();
			
			// The extension is taken from the last "." in the absolute path; with no dot it is "",
			// which falls to the default case.
			int si=fn.lastIndexOf(".");
			String subtfn="";
			if(si>-1)
			{
				subtfn=fn.substring(si);
			}			
			
			switch(subtfn.hashCode())
			{
			case 1475827://".jpg"
				RareFunction.debug("AiOut",".jpg",1);
				m_entity.addPart(fileindex, new FileBody(file,"image/jpeg"));
				break;
			case 1481531://".png"
				RareFunction.debug("AiOut",".png",1);
				m_entity.addPart(fileindex, new FileBody(file,"image/png"));
				break;				
			default:					
				RareFunction.debug("AiOut","other",1);
				// Other extensions get a FileBody with its default content type.
				m_entity.addPart(fileindex, new FileBody(file));					
				break;
			}
		}
		}	
		else
		{
			m_entity.addPart(fileindex, new FileBody(file));
		}
		return this;
	}
	
	public HttpLoader set_appendData(String ipart_str_key,int ipart_str_value)
	{
		bundle.putInt(ipart_str_key, ipart_str_value);		
	return this;
	}
	public HttpLoader set_appendData(String ipart_str_key,boolean ipart_str_value)
	{
	bundle.putBoolean(ipart_str_key, ipart_str_value);		
	return this;
	}
		
	public HttpLoader setGet()
	{
		// Replaces every bit, unlike setPut and setPost, which add theirs.
		HttpType=0x01;
		return this;
	}
	
	public HttpLoader setPut()
	{
		HttpType|=0x04;
		return this;
	}
	public HttpLoader setUpdateCookie()
	{
		isUpdateCookie=true;
		return this;
	}
	public HttpLoader setPost()
	{
		HttpType|=0x02;
		return this;
	}
	public HttpLoader setDelete()
	{
		// Replaces every bit, so delete cancels any post, put or file flag set earlier.
		HttpType=0x08;
		return this;
	}
	public HttpLoader setFilePost()
	{
		// Sets post and file bits together and clears the others.
		HttpType=0x12;
		return this;
	}
	//64: post the params as one JSON object
	public HttpLoader setPostJson()
	{
		HttpType|=0x42;
		return this;
	}
	public HttpLoader set_MapparaData(HashMap<String, String> map)
	{
		for(Entry<String, String> e:map.entrySet())
		{
			set_paraData(e.getKey(), e.getValue());
		}
		return this;
	}
	/*
	 * Runs the request on the calling thread and returns the reply bundle, or null when it failed.
	 * The handler gets no result message.
	 */
	public Bundle RunINMainThread()
	{
		// thread_num is still -1 here unless start() was called, so no message goes to the
		// handler; the result is read from isSuccess and the bundle.
		run();
		return isSuccess?bundle:null;
	}
	/*
	 * withCookie: the client sends the session cookies and keeps the ones the server sets.
	 */
	public OkHttpClient getOkHttpClient(boolean withCookie)
	{
		OkHttpClient.Builder builder=new OkHttpClient.Builder()
				.connectTimeout(IpartHttp.CONNECT_TIMEOUT, TimeUnit.MILLISECONDS)
				.readTimeout(IpartHttp.READ_TIMEOUT, TimeUnit.MILLISECONDS);
		if(withCookie)
		{
			builder.addInterceptor(new Interceptor() {
				@Override
				public Response intercept(Chain chain) throws IOException {
					Request request=chain.request();
					// The session store is read at each call, so a store replaced by a later login
					// is picked up by an existing client.
					String cookie=IpartHttp.getCookieHeader(m_cookieStore, request.url().url());
					if(cookie.length()>0)
						request=request.newBuilder().header("Cookie", cookie).build();
					Response response=chain.proceed(request);
					// Cookies the server sets are saved into the shared store after each response.
					IpartHttp.saveCookies(m_cookieStore, request.url().url(), response.headers("Set-Cookie"));
					return response;
				}
			});
		}
		return builder.build();
	}
	/*
	 * Describes this client to the chat server: platform, versions, device and push token.
	 */
	public static String getNodeAgent(Context context)
	{
		JSONObject agent=new JSONObject();
		try {
			agent.put("os", "android");
			agent.put("osVer", Build.VERSION.RELEASE);
			agent.put("model", Build.MODEL);
			agent.put("appVer", AppConfig.VerName);
			agent.put("lang", RareFunction.getLoginLang(context));
			agent.put("device", AppConfig.PSTOKEN);
			agent.put("pushToken", RareFunction.getGCM_TOKEN(context));
		} catch (Exception e) {
			// A failing field is logged, and the object built so far is still returned.
			Error_log.ipart_ErrProcess(e);
		}
		return agent.toString();
	}
	public int start()
	{
		return start((byte)1);
	}
	public int start(byte lev)
	{
		// The returned number identifies the queued job for kill(), and a value above -1 is what
		// lets run() post its message.
		thread_num=ThreadCenter.addThread(lev, this);
		return thread_num;
	}
	public boolean kill()
	{
		boolean is=false;
		if(thread_num>-1)
		{
			int num=thread_num;
			// thread_num is reset before stopping, so a run that still finishes sends no message.
			thread_num=-1;
			is=ThreadCenter.stopThread(num);
		}
		return is;
	}
	public HttpLoader setKeepAlive()
	{
		HttpType|=0x020;
		return this;		
	}
	public HttpLoader setMoreHeader(HashMap<String, String> header)
	{
		moreHeader=header;
		return this;
	}
	
	/*
	 * returnCode=0 不开启
	 * validTime>0 超时时间
	 * onlyCache 不给网络
	 * */
	public HttpLoader SetCache(int returnCode,long validTime,boolean onlyCache)
	{
		CacheReturnCode=returnCode;
		// A non-positive valid time becomes 0, which makes every cached entry stale; e.g. 60000
		// serves entries younger than a minute.
		cache_vaild_time=validTime>0?validTime:0;		
		isOnlyCache=onlyCache;
	return this;
	}
	
	public HttpLoader SetCache(int returnCode,long validTime)
	{
		return SetCache(returnCode,validTime,false);
	}
	public static void CheckTimeout()
	{
		try
		{
		synchronized (URLDB) {
			Set<Entry<String, RequestData>> set=URLDB.entrySet();
			RequestData rd=null;
			for(Iterator<Entry<String, RequestData>> it=set.iterator();it.hasNext();)
			{
				rd=it.next().getValue();
				// Entries older than twelve hours are removed whatever their own valid time.
				if(System.currentTimeMillis()-rd.requestTime>43200000)//半天
				{
					it.remove();				
				}
			}
		}
		}catch(Exception e)
		{
			
		}

	}
	public static void DropHttpCache()
	{
		// Clears every cached reply for all users and languages, e.g. so that the next requests go
		// to the network.
		synchronized (URLDB) {
			URLDB.clear();
		}
	}
}
