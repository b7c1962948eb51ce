/*
 * A worker thread that takes ImageBox jobs from the shared IpartImageCenter.stack, or from
 * IpartImageCenter.offline_quene when the stack is empty, and handles each one by its action code.
 * Code 1 loads a remote image from the in-memory bitmapCache, then the on-disk cache, then the
 * network. Code 2 writes held bytes to the disk cache, and code 3 loads a local file or a
 * MediaStore thumbnail. The stack object is both the lock around taking a job and the monitor that
 * idle workers wait on. Results reach the UI through sendBmpToUI, either as a Handler message or
 * by runOnUiThread.
 */
package com.galsarex.moudle;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.os.Message;
import android.provider.MediaStore;

import com.galsarex.config.AppConfig;
import com.galsarex.function.RareFunction;
import com.galsarex.record.Error_log;

import galsarex.com.eddate.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.util.EmptyStackException;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;

/**
 * 图片加载线程
 * 原理:读取工作状态,如果为空跳过
 * 先从Cache读取,返回ok直接送出结果
 * 如果没有再从网络读取
 * 如果ok并写入Cache
 */
class ImageLoadProcess extends Thread{
	/**
	 * Worker id shown in debug logs; worker 0 wakes every 2 s when idle, while any other worker
	 * waits until notified on the stack.
	 */
	public byte TAG=0;
	/**
	 * Created lazily by getByteArrayFromUrlBackup, then closed and set to null after every
	 * request, so each call builds a new client.
	 */
	AndroidHttpClient client=null;
	int Iv_hash=0;
	/**
	 * When true, action 1 skips the memory-cache lookup and goes straight to disk or network.
	 */
	boolean isCancel=false;
	public ImageLoadProcess(){
	}

	//网络读取ByteArr
	public byte[] getByteArrayFromUrl(ImageBox imageBox) {
		if(!AppConfig.NETWORK_WORK)return null;
		if(imageBox.uri==null)return null;
		try{
			// These are JVM-wide properties, so they set keep-alive pooling for every
			// HttpURLConnection in the process, not only this one.
			System.setProperty("http.keepAlive", "true");
			System.setProperty("http.maxConnections","15");
			ByteArrayOutputStream _bas=new ByteArrayOutputStream();
			HttpURLConnection connection=(HttpURLConnection)new URL(imageBox.uri).openConnection();
			connection.setRequestMethod("GET");
			connection.setConnectTimeout(IpartImageCenter.Timeout_Ms);
			connection.setReadTimeout(IpartImageCenter.Timeout_Ms);
			InputStream _is=null;
			try{
				int res=connection.getResponseCode();
				if(res==HttpURLConnection.HTTP_OK){
					_is=connection.getInputStream();
					if(_is!=null){
						byte[] buffer=new byte[4096];
						int readLength=0;
						while((readLength=_is.read(buffer))!=-1){
							_bas.write(buffer,0,readLength);
						}
						_is.close();
					}else{
						//当取回的是空数据
						return null;
					}
					// Only a body over 100 bytes counts as success; an 80-byte 200 response falls
					// through and is reported by the final else as "HOST200_EXCEPTION" with code
					// 3002.
					if(_bas.toByteArray().length>100){
						IpartImageCenter.Download_ok_event();
						return _bas.toByteArray();
					}
					// Boxes tagged OtherProfileCache or Interest fail silently, with no fail event
					// and no report.
					if(!"OtherProfileCache".equals(imageBox.TAG) && !"Interest".equals(imageBox.TAG)){
						IpartImageCenter.Download_fail_event();
						if(connection.getResponseCode()==HttpURLConnection.HTTP_NOT_FOUND){
							Error_log.send_NoticeReport(3002, "HOST404_EXCEPTION", imageBox.uri,imageBox.TAG);
						}else if(connection.getResponseCode()==HttpURLConnection.HTTP_INTERNAL_ERROR){
							Error_log.send_NoticeReport(3005, "HOST500_EXCEPTION", imageBox.uri,imageBox.TAG);
						}else if(connection.getResponseCode()==HttpURLConnection.HTTP_UNAVAILABLE){
							Error_log.send_NoticeReport(3005, "HOST503_EXCEPTION", imageBox.uri,imageBox.TAG);
						}else {
							Error_log.send_NoticeReport(3002, "HOST"+connection.getResponseCode()+"_EXCEPTION", imageBox.uri,imageBox.TAG);
						}
					}
					return null;
				}
				// Only 302 is followed; 301, 307 and other codes take the else branch and are
				// reported as errors.
				if(res==HttpURLConnection.HTTP_MOVED_TEMP){
					Map<String,List<String>> head=connection.getHeaderFields();
					if(head!=null){
						if(head.keySet().contains("Location")){
							String redirect_url=connection.getHeaderField("Location");
							RareFunction.debug("302: "+redirect_url, 4);

							// A 302 rewrites the box to the Location URL and fetches that URL
							// directly in this call.
							imageBox.uri=redirect_url;
							// The nested call opens its own connection; this call's finally still
							// disconnects the original one after it returns.
							return getByteArrayFromUrl(imageBox);
						}
						return null;
					}else{
						return null;
					}
				}else{
					if("OtherProfileCache".equals(imageBox.TAG) || "Interest".equals(imageBox.TAG)){
						return null;
					}
					if(connection.getResponseCode()==HttpURLConnection.HTTP_NOT_FOUND){
						Error_log.send_NoticeReport(3002, "HOST404_EXCEPTION", imageBox.uri,imageBox.TAG);
					}else if(connection.getResponseCode()==HttpURLConnection.HTTP_INTERNAL_ERROR){
						Error_log.send_NoticeReport(3005, "HOST500_EXCEPTION", imageBox.uri,imageBox.TAG);
					}else if(connection.getResponseCode()==HttpURLConnection.HTTP_UNAVAILABLE){
						Error_log.send_NoticeReport(3005, "HOST503_EXCEPTION", imageBox.uri,imageBox.TAG);
					}else {
						Error_log.send_NoticeReport(3002, "HOST"+connection.getResponseCode()+"_EXCEPTION", imageBox.uri,imageBox.TAG);
					}
					IpartImageCenter.Download_fail_event();
					return null;
				}
			}catch(SocketTimeoutException cte){
				IpartImageCenter.Download_fail_event();
				return null;
				
			}catch(Exception e){
				IpartImageCenter.Download_fail_event();
				Error_log.ipart_ErrProcess(3000, e,null, imageBox.uri);
				return null;
			}finally{
				try{
					if(_is!=null)_is.close();
				}catch(Exception e){
				}
				connection.disconnect();
			}
			
		}catch(Exception e){
			Error_log.ipart_ErrProcess(3000, e,null, imageBox.uri);
			return null;
		}
		
	}
	//使用 AndroidHttpClient 的网络读取ByteArr
	public byte[] getByteArrayFromUrlBackup(ImageBox imageBox) {
		if(!AppConfig.NETWORK_WORK)return null;
		if(imageBox.uri==null)return null;
		try{
			ByteArrayOutputStream _bas=new ByteArrayOutputStream();
			HttpParams httpParameters = new BasicHttpParams();
			httpParameters.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, IpartImageCenter.Timeout_Ms);
			httpParameters.setParameter(CoreConnectionPNames.SO_TIMEOUT, IpartImageCenter.Timeout_Ms);
			httpParameters.setLongParameter("http.conn-manager.timeout", IpartImageCenter.Timeout_Ms);
			// The client-level timeouts set here are the ones this request actually uses.
			if(client==null){
				client=AndroidHttpClient.newInstance("Android UserAgent");
				client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, IpartImageCenter.Timeout_Ms);
				client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, IpartImageCenter.Timeout_Ms);
			}
				URI uri=new URI(imageBox.uri);
				HttpGet request=new HttpGet(uri);
				request.setHeader("User-Agent", AppConfig.USER_AGENT_STR);
				try{
					
					HttpResponse response = client.execute(request);
					if(response.getStatusLine().getStatusCode()==200){
						InputStream _is=response.getEntity().getContent();
						byte[] buffer=new byte[4096];
						int readLength=0;
						while((readLength=_is.read(buffer))!=-1){
							_bas.write(buffer,0,readLength);
						}
					}else if(response.getStatusLine().getStatusCode()==302){
						 // The box is requeued with the new URL and this pass yields null.
						 imageBox.uri=response.getFirstHeader("Location").getValue();
						 RareFunction.debug("302: "+imageBox.uri, 4);
						 IpartImageCenter.stack.push(imageBox);
						 IpartImageCenter.Continue();
						 return null;
					}else{
						return null;
					}
					// Same 100-byte success threshold as getByteArrayFromUrl.
					if(_bas.toByteArray().length>100){
						IpartImageCenter.Download_ok_event();
						return _bas.toByteArray();
					}else{
						IpartImageCenter.Download_fail_event();
						return null;
					}
					
				}catch(ConnectTimeoutException cte){
					IpartImageCenter.Download_fail_event();
					return null;
					
				}catch(Exception e){
					return  null;
				}finally{
					client.close();
					client=null;
				}
			
		}catch(Exception e){
			Error_log.ipart_ErrProcess(3000, e,null, imageBox.uri);
		}
		return null;
	}

	/**
	 * Looks in the disk cache first unless noCache is set, and goes to the network only on a miss
	 * when OnlyCache is false. An OnlyCache miss therefore returns null.
	 */
	public Bitmap getBmp(ImageBox imageBox,int TAG){
		//先读取Cache
		Bitmap b=null;
		 try{
			if(!imageBox.noCache){
				byte[] cacheArr=loadCacheDB(imageBox.uri);
				// Cache files of 50 bytes or fewer are treated as a miss.
				if(cacheArr!=null && cacheArr.length>50){
					RareFunction.debug("From Cache DB");
					b=RareFunction.decodeToBmp(cacheArr);
				}
			}
		 }catch(Exception e){
			 e.printStackTrace();
		 }
		if(b==null && imageBox.OnlyCache){
			RareFunction.debug("NO CACHE SKIP");
		}
		if(b==null && !imageBox.OnlyCache){
			byte[] byteArr=getByteArrayFromUrl(imageBox);
			// The raw downloaded bytes go to the cache before decoding, so the cache keeps the
			// full image. Only this network path decodes at needWidth×needHeight; a cache hit is
			// decoded without those sizes.
			if(byteArr==null || byteArr.length<=50)return null;
			RareFunction.debug("From URL");
			IpartImageCenter.add_toCache(byteArr, imageBox.uri);
			b=RareFunction.decodeToBmp(byteArr,imageBox.needWidth,imageBox.needHeight);
		}
		return b;
	}
	
	/**
	 * Reads CACHE_DIR/img/encrypt(url), the same file writeToCacheDB creates; read errors are
	 * logged and give null.
	 */
	public byte[] loadCacheDB(String url) {
		if(url==null)return null;
		byte[] bmp_arr=null;
		try{
		File file=new File(AppConfig.CACHE_DIR,File.separator+"img"+File.separator+RareFunction.encrypt(url));
		
		bmp_arr=RareFunction.getFile(file);
		
		}catch(Exception e){
			Error_log.ipart_ErrProcess(e); 
		}
		return bmp_arr;
	}
	
	/**
	 * Returns the cache file's absolute path, or null on failure.
	 */
	public String writeToCacheDB(byte[] byteArr,String url) {
		try{
			File dir=new File(AppConfig.CACHE_DIR,"img");
			//建立 img 目录
			if(!dir.isDirectory() || dir.exists()){
				try{
					dir.mkdir();
				}catch(Exception e1){
					return null;
				}
			}
			String fine_name=RareFunction.encrypt(url);
			File file=new File(dir,fine_name);
			RareFunction.debug("Write Cache: "+file.getAbsolutePath());
			// The first write wins: an existing 2 KB file is returned untouched, while a file of
			// 100 bytes or less is rewritten.
			if(file.exists() && file.length()>100)return file.getAbsolutePath();
			file.createNewFile();
			OutputStream os=new FileOutputStream(file);
			try{
				os.write(byteArr);
				os.flush();
			}finally{
				os.close();
			}
			return file.getAbsolutePath();
		}catch(Exception e){
			try{
				e.printStackTrace();
			}catch(Exception e1){
				e1.printStackTrace();
				return "";
			}
			return null;
		}
		
	}
	
	public Bitmap getBmp(ImageBox imageBox){
		return getBmp(imageBox,1);
		
	}

	@SuppressWarnings("deprecation")
	public void sendBmpToUI(ImageBox imageBox){
		if(imageBox==null)return ;
		if(imageBox.iv!=null){
			try{
				Activity _act=(Activity)imageBox.iv.getContext();
				if(_act.isFinishing())return;
				if(Build.VERSION.SDK_INT >=17 ){
					if( _act.isDestroyed())return;
				}
			}catch(Exception e){
				//context 可能不是 Activity
			}
		}
		if(imageBox.uri==null)return ;
		if(imageBox.handler!=null){
			Message message=new Message();
			message.what=987;
			message.obj=imageBox;
			imageBox.handler.sendMessage(message);
		}else if(imageBox.m_activity!=null){
			imageBox.m_activity.runOnUiThread(imageBox);
		}
	}
	
	@Override
	public void run() {
		// The loop never exits; the stack is checked before the offline queue, so queued stack
		// jobs always go first.
		while(true){
			try{
			ImageBox imageBox=null;
			synchronized(IpartImageCenter.stack){
				if(IpartImageCenter.stack.size()!=0){
					try{
						imageBox=IpartImageCenter.stack.pop();
						if(imageBox==null){
							RareFunction.debug("["+TAG+"]"+" Event nodata continue",1);
							continue;
						}else{
							RareFunction.debug("["+TAG+"]"+" Event Prepare Load: "+imageBox.uri,1);
						}
					}catch(EmptyStackException ese){
						RareFunction.debug("Event NODATA");
						continue;
					}
				}else if(IpartImageCenter.offline_quene.size()>0){
					RareFunction.debug("["+TAG+"]"+"Event OffLine");
					try{
						imageBox=IpartImageCenter.offline_quene.poll();
					}catch(Exception e){
						
					}
					if(imageBox==null){
						continue;
					}
				}else{
					RareFunction.debug("["+TAG+"]"+"Event Wait");
					// After waking, continue re-runs the checks, because another worker may have
					// taken the job first.
					if(TAG==0)IpartImageCenter.stack.wait(2000);
					else IpartImageCenter.stack.wait();
					continue;
				}
			}
			// The work below runs outside the lock, so other workers can take jobs meanwhile.
			byte action_code=imageBox.action_code;
			switch(action_code){
			case 1: //图片下载
				
				if(imageBox.uri!=null  && !isCancel){
					// The memory cache is keyed by the MD5 of the URL; action 3 keys by file path
					// instead.
					imageBox.bmp=IpartImageCenter.bitmapCache.get(RareFunction.getMD5(imageBox.uri));
				}
				
				if(imageBox.bmp==null){
					try{
						imageBox.bmp=getBmp(imageBox);
						if(imageBox.bmp!=null){
							IpartImageCenter.bitmapCache.put(RareFunction.getMD5(imageBox.uri), imageBox.bmp);
						}
					}catch(Exception e){
						imageBox.bmp=null;
						RareFunction.debug("TRY TO CATCH ERROR");
					}
					
				}
				if(imageBox.bmp==null){
						// Retryable failures go back on the stack with priority set to
						// Integer.MAX_VALUE; OnlyCache boxes are never retried.
						if(imageBox.isContinue() && !imageBox.OnlyCache){
								imageBox.priority=Integer.MAX_VALUE;
								IpartImageCenter.stack.add(imageBox);
						}else{
							//图片实在取不回来-通知图片用了 出错方式
							if(imageBox.iv!=null){
								// The placeholder is only sent when there is a view, and it is not
								// put in bitmapCache.
								imageBox.bmp=BitmapFactory.decodeResource(imageBox.iv.getContext() .getResources(), R.drawable.photo_nophotobg_1);
								sendBmpToUI(imageBox);
							}
							continue;
						}
					}else{
						sendBmpToUI(imageBox);
					}
				break;
			case 2://图片从断网缓存经过
				// Only arrays over 300 bytes are written, followed by a 100 ms pause.
				if(imageBox.byteArr!=null && imageBox.byteArr.length>300){
					RareFunction.debug("Write Cache");
					writeToCacheDB(imageBox.byteArr, imageBox.uri);
					sleep(100);
				}
				break;
			case 3://图片经过硬盘
				if(imageBox.iv==null)break;
				// A file needs its view set; a MediaStore thumbnail is tried only when thumb_id is
				// positive.
				imageBox.bmp=IpartImageCenter.bitmapCache.get(RareFunction.getMD5(imageBox.file.getAbsolutePath()));
				if(imageBox.bmp==null && imageBox.thumb_id>0){
					imageBox.bmp=getThumbImg(imageBox);
				}
				if(imageBox.bmp!=null){
					IpartImageCenter.bitmapCache.put(RareFunction.getMD5(imageBox.file.getAbsolutePath()), imageBox.bmp);
					// The uri is replaced with the file path before delivery, and sendBmpToUI
					// returns early if uri is null.
					imageBox.uri=imageBox.file.getAbsolutePath();
					sendBmpToUI(imageBox);
					break;
				}
				if(imageBox.file==null )break;
				
				byte[] fileBytes=RareFunction.getFile(imageBox.file);
				if(fileBytes==null)break;
				double images_decode_scale=3;
				//按屏幕宽度的三分之一解码
				short decode_size=(short)(int)(Resources.getSystem().getDisplayMetrics().widthPixels/images_decode_scale);
				imageBox.bmp=RareFunction.decodeToBmp(fileBytes,decode_size,(short)(int)(Resources.getSystem().getDisplayMetrics().widthPixels/images_decode_scale));
				IpartImageCenter.bitmapCache.put(RareFunction.getMD5(imageBox.file.getAbsolutePath()), imageBox.bmp);
				imageBox.uri=imageBox.file.getAbsolutePath();
				sendBmpToUI(imageBox);
				break;
			default:
				break;
			}
			}catch(InterruptedException ie){
				continue;
			}catch(Exception e){
				e.printStackTrace();
			}
		}

	}
	/**
	 * Tries MINI_KIND at inSampleSize 3, which is a third of each side, then MICRO_KIND at full
	 * size, and returns null if neither exists. It needs m_activity for the ContentResolver.
	 */
	Bitmap getThumbImg( ImageBox imageBox){
		BitmapFactory.Options opts= new BitmapFactory.Options();
       opts.inSampleSize=3;
        Bitmap miniPixelBmp=MediaStore.Images.Thumbnails.getThumbnail(imageBox.m_activity.getContentResolver(), imageBox.thumb_id,MediaStore.Images.Thumbnails.MINI_KIND, opts); 
        if(miniPixelBmp!=null) {
        	RareFunction.debug("AiOut","Find MINI_KIND"	, 2);
            return miniPixelBmp;
        }
         opts.inSampleSize=1;
         miniPixelBmp=MediaStore.Images.Thumbnails.getThumbnail(imageBox.m_activity.getContentResolver(), imageBox.thumb_id,MediaStore.Images.Thumbnails.MICRO_KIND, opts);
         if(miniPixelBmp!=null) {
        	 RareFunction.debug("AiOut","Find MICRO_KIND"	, 2);
 	        return miniPixelBmp;
 	    }
         RareFunction.debug("AiOut","No Find"	, 2);
           return null;
	}

}
