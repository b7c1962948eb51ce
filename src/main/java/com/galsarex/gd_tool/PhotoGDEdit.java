/*
 * Loads the image named by the BmpPath extra, rotates it upright and downsamples large files, then
 * fits it into the screen area and lays a DrawView over it with bounds matching the shown image.
 * When OK is pressed, a background task reads the selection points and limits from the DrawView,
 * crops the bitmap, and writes a PNG into the cache directory. It then returns that path with
 * SUCCESS and the original requestCode. On a load or write failure the source path is returned
 * instead. Cancel and Back return CANCEL with no data, and onDestroy recycles the bitmap and
 * dismisses the progress dialog.
 */
package com.galsarex.gd_tool;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Debug;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galsarex.config.AppConfig;
import com.galsarex.function.RareFunction;
import com.galsarex.part.IpartActivity;
import com.galsarex.part.MainActivity;
import com.galsarex.record.Error_log;

import galsarex.com.eddate.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PhotoGDEdit extends IpartActivity {
	Activity m_activity;
	int width = 800;
	int height = 800;
	
	/**
	 * Size of the decoded and possibly rotated bitmap before any resize; the layout math below
	 * uses these values, not the size of the resized bitmap.
	 */
	int bmpW = 0;
	int bmpH = 0;
	/**
	 * Scale from bitmap to display area; it stays 1 when the image already fits, and a value below
	 * 1 selects the shrink branch.
	 */
	float  ratio = 1f;
	int fixDP = 62;
	
	DrawView dv = null;
	Bitmap bmp = null;
	String path = null;
	
	ProgressDialog m_progress = null;		
	
	/**
	 * Echoed back in every SUCCESS result so the caller can match the crop to its request.
	 */
	int requestCode=-1;//原始的requestCode
	byte samplesize = 1;//讀圖使用的縮放量。

	
	/**
	 * Result codes for setResult: SUCCESS carries a "bmp" path extra, and CANCEL is set without an
	 * intent.
	 */
	public static final int 
		SUCCESS=1001,
		CANCEL=2002;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);				
		
		m_activity = this;
		
		MainActivity.ShowPassLock = false;
		
		// Must come before setContentView, which runs further down only once a bitmap was decoded.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		System.gc();
		
		requestCode=this.getIntent().getIntExtra("requestCode",-1);
		
		// Without a source path there is nothing to edit, so the activity closes with no result
		// set.
		if(getIntent().getStringExtra("BmpPath")==null){
			finish();
			return;
		}			
		path = getIntent().getStringExtra("BmpPath");
		
		
		RareFunction.debug("path:"+path,2);			
		
		bmp=null;
	
		try {
			File bmpFile=new File(path);
			
			// A nonzero rotation sends the decoded bitmap through the orientation correction
			// before use.
			int degrees=RareFunction.getBitmapDegrees(path);
				
			BitmapFactory.Options bmpOption;
			
			if(bmpFile.exists()){
	            Double soFree=new Double(Debug.getNativeHeapFreeSize());
	            
	            
	            bmpOption = new BitmapFactory.Options();
	            FileInputStream foStream=new FileInputStream(bmpFile);
	            
	            bmpOption.inSampleSize = 1;//讀圖的縮放量
	            
	            // Files over these sizes decode at a quarter or a half of each dimension to limit
	            // memory; smaller files load at full size.
	            if(bmpFile.length()>2516582L){			            	
	            	bmpOption.inSampleSize*=4;//size>2.4M時
	            }else if(bmpFile.length()>1258291L){
	            	bmpOption.inSampleSize*=2;
	            }
	            
	            if(degrees!=0){
	            	Bitmap bmp_t=BitmapFactory.decodeStream(foStream,null,bmpOption);
	            	
	            	bmp=RareFunction.convertBitmapToCorrectOrientation(bmp_t, degrees);
	            }else{
	            	bmp=BitmapFactory.decodeStream(foStream,null,bmpOption);
	            }
	            foStream.close();
	        }else{
	        	// A missing file leaves bmp null, which the null check below also handles.
	        	finish();
	        }				
		
		} catch (IOException e) {
			
			// A read failure still reports SUCCESS, handing back the untouched source path so the
			// caller can fall back to the original image.
			Intent intent=new Intent();
			intent.putExtra("bmp", path);					//使用使用cache檔案path
			intent.putExtra("requestCode", requestCode);
			PhotoGDEdit.this.setResult(SUCCESS, intent);
			
			PhotoGDEdit.this.finish();
			
		} catch (Exception e) {
			
			Intent intent=new Intent();
			intent.putExtra("bmp", path);					//使用使用cache檔案path
			intent.putExtra("requestCode", requestCode);
			PhotoGDEdit.this.setResult(SUCCESS, intent);
			
			PhotoGDEdit.this.finish();
		}					
		
		
		
		//檢查Bmp是否存在
		if(bmp==null){
			RareFunction.debug("AiOut","bmp NULL",4);
			finish();
		}else{					
			setContentView(R.layout.photo_gdedit);
			
			
		
			//根據圖片大小調整環境顯示比例
			bmpW = bmp.getWidth();
			bmpH = bmp.getHeight();
			
			width  = Resources.getSystem().getDisplayMetrics().widthPixels;
			// Usable height leaves 125dp of the screen height out of the fitting area.
			height = Resources.getSystem().getDisplayMetrics().heightPixels - RareFunction.dip2px(this, 125);
			
			//取bmp與顯示區域的比例
			if(bmpW>bmpH&&bmpW>width){//橫式
				ratio = (float)width/bmpW;
				if(bmpH*ratio> height){ //hight 還是不滿意
					ratio = ratio*(height/(bmpH*ratio));
				}
			}else if(bmpH> height){//直式
				ratio = (float)height/bmpH;
				if(bmpW*ratio>width){
					ratio = ratio*(width/(bmpW*ratio));
				}
			}
			
			RareFunction.debug("ratio:"+ratio);
			dv = null;
			ImageView iv = (ImageView)findViewById(R.id.iv_bg);
			// The DrawView gets left, top, right and bottom bounds computed from the original
			// bitmap size and the ratio, so it covers the image where the view shows it.
			if(ratio<1){//縮小版面		
				if(bmpW < bmpH){//直式讓bmp縮小且置中
					iv.setScaleType(ImageView.ScaleType.FIT_XY);
					
					bmp = RareFunction.reSize(bmp, height);//讓高度fit,超出寬度的部分掃瞄時來除去
					iv.setImageBitmap(bmp);
					
					dv = new DrawView(m_activity
							,(int)((width-(bmpW*ratio))/2f)
							,bmpH>=height?0:(int)((height-bmpH)/2)
							,(int)(width-(width-(bmpW*ratio))/2f)
							,height-(bmpH<height?(int)((height-bmpH)/2):0)						
					);
				}else{							
					bmp = RareFunction.reSize(bmp, width);
					iv.setImageBitmap(bmp);
										
					dv = new DrawView(m_activity
						 ,(bmpW>=width)?0:(int)((width-bmpW)/2) 
						 ,(int)((height-(bmpH*ratio))/2f)
						 ,(bmpW>width)?width:width-(int)((width-bmpW)/2)
						 ,(int)(height-(height-(bmpH*ratio))/2f)
					);
				}
			}else{//顯示在中間
				// An image that fits at ratio 1 is shown unscaled with centred bounds; e.g.
				// 600x400 in a 1080x1700 area gives 240, 650, 840, 1050.
				iv.setImageBitmap(bmp);
				dv = new DrawView(m_activity
						,(width-bmpW)/2
						,(height-bmpH)/2
						,width-(int)((width-bmpW)/2)
						,height-(int)((height-bmpH)/2)
				);
			}	
			
			
			if(m_progress==null){
				m_progress = new ProgressDialog(m_activity);
			}					
            m_progress.setMessage(this.getResources().getString(R.string.ezdating_string00000259));
							
            RelativeLayout rl_body=(RelativeLayout)findViewById(R.id.body);
            RelativeLayout.LayoutParams rl_param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rl_param.addRule(RelativeLayout.CENTER_HORIZONTAL);
            rl_param.addRule(RelativeLayout.CENTER_VERTICAL);
            // Added centred over the body layout so the selection overlay sits on top of the image
            // view.
            rl_body.addView(dv,rl_param);
            
            findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// The dialog stays up until onDestroy dismisses it after the task calls
					// finish.
					m_progress.show();
					new AsyncTask<Void, Void, Void>(){	
						File bufFile;
						Intent it=new Intent();
						
						@Override
						protected void onPreExecute() {
						      super.onPreExecute();
						}
						@Override
						protected void onCancelled() {
							PhotoGDEdit.this.setResult(CANCEL);
							
							it.putExtra("bmp",getIntent().getStringExtra("BmpPath"));

							PhotoGDEdit.this.finish();
							super.onCancelled();
						}				

						 @Override
						protected Void doInBackground(Void... params) {		

							// Points 0 and 2 are passed to cropImage as its top-left and
							// bottom-right corners, together with the bounds from getLimit.
							Point[] p = dv.getPoints();//顯示時的(螢幕)顯示比例
							int top = 0,buttom= 2;

							int[] LRTB = dv.getLimit();
							
							// Each crop goes to a new file named with the current time in the
							// cache directory.
							bufFile=new File(AppConfig.CACHE_DIR,"iPair"+System.currentTimeMillis());
							   
							try { 
								
								bufFile.createNewFile();
								
								if(bufFile.canWrite()){
									OutputStream stream=new FileOutputStream(bufFile);
									
									//圖片調整crop								
									try {
										stream.write(cropImage(bmp,p[top],p[buttom],LRTB));
										stream.flush();
									} finally {
										stream.close();
									}
									
								}else{							
									RareFunction.debug("AiOut","Can`t Write",4);								
									
								}						
								
								// The crop path is returned only when the file is writable;
								// otherwise the caller gets the source path back.
								it.putExtra("bmp", bufFile.canWrite()?bufFile.getAbsolutePath():getIntent().getStringExtra("BmpPath"));
							}					

							catch (Exception e) {
								
								// Any failure while creating or writing falls back to the source
								// path, so onPostExecute still reports SUCCESS.
								it.putExtra("bmp",getIntent().getStringExtra("BmpPath"));
								Error_log.ipart_ErrProcess(e);
							}					

							return null;
						}
						  
						@Override
						protected void onPostExecute(Void result) {
							// Runs on the UI thread after doInBackground and always reports
							// SUCCESS with whichever path was chosen.
							it.putExtra("requestCode", requestCode);
							PhotoGDEdit.this.setResult(SUCCESS, it);
							
							PhotoGDEdit.this.finish();
						}
					}.execute();
						
				}							
            	
            });
            
    		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener(){
    			@Override
    			public void onClick(View arg0) {
    				PhotoGDEdit.this.setResult(CANCEL);
    				PhotoGDEdit.this.finish();	    			
    			}		    			
    		});
		}					
		
	}
	
	/**
	 * Back behaves exactly like the cancel button.
	 */
	@Override
	public void onBackPressed(){
		PhotoGDEdit.this.setResult(CANCEL);
		finish();
	}
	
	@Override
	protected void onDestroy() {
		
		// Frees the pixels of the shown bitmap when the activity closes.
		if(bmp!=null){
			bmp.recycle();
			bmp=null;
		}
		
		if(m_progress!=null){
			m_progress.dismiss();
			m_progress=null;
		}
		
		super.onDestroy();
	}
	
	//剪裁圖片，點1為左上點，點2為右下點
	private byte[] cropImage(Bitmap bitmap,Point p1,Point p2,int[] LRTB){
				
		// The crop origin is the distance of p1 from the left and top limits, and its size is p2
		// minus p1; e.g. p1=(100,200), limits left 40 and top 50, and p2=(500,600) give a 400x400
		// crop starting at (60,150) in the bitmap.
		int 
		//上
		crop_x = (int)Math.round(Math.abs(p1.x-LRTB[0])),
		crop_y = (int)Math.round(Math.abs(p1.y-LRTB[1])),
		//下
		crop_w = (int)Math.round(Math.abs(p2.x-LRTB[2])),
		crop_h = (int)Math.round(Math.abs(p2.y-LRTB[3]));
		crop_w = p2.x-p1.x;
		crop_h = p2.y-p1.y;
		
		// RGB_565 has no alpha channel, so transparent parts of the source come out opaque.
		Bitmap output = Bitmap.createBitmap(crop_w,crop_h, Bitmap.Config.RGB_565);  
		
		Canvas canvas = new Canvas(output);
		  
		Rect srcRect=new Rect(crop_x,crop_y,crop_x+p2.x-p1.x,crop_y+p2.y-p1.y);
		Rect desRect=new Rect(0,0,crop_w,crop_h);
		
		try{
			
			// A drawing failure is only printed, so the output bitmap is still compressed and
			// returned.
			canvas.drawBitmap(bitmap, srcRect, desRect, null);  	
		}catch(Exception e){
			e.printStackTrace();
		}
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
        output.compress(Bitmap.CompressFormat.PNG, 100, baos);
        
        // The input bitmap is recycled here, so it must not be drawn again after a crop.
        bitmap.recycle();

		return baos.toByteArray();
	}
	
}
