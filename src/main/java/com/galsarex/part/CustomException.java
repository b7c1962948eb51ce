/*
 * Process-wide handler for uncaught exceptions, created lazily as a single shared instance. init
 * stores the context, saves the handler that was installed before, and installs this one, so it
 * has to be called before crashes can be logged. On a crash it logs through Error_log and
 * RareFunction, prints the trace, then passes the exception on to the saved handler.
 */
package com.galsarex.part;

import android.content.Context;

import com.galsarex.function.RareFunction;
import com.galsarex.record.Error_log;

public class CustomException implements Thread.UncaughtExceptionHandler{

	
 // 系統默認UncaughtException處理類
 private Thread.UncaughtExceptionHandler defaultExceptionHandler;
	
 // CustomException實例
 private static CustomException customException = null;
 private  Context mContext;

 /** 保證只有一個CustomException實例 */
 private CustomException() {
 }

 /** 捕獲異常 */
 public void init(Context context) {
  mContext = context;
  // The previous handler is saved before being replaced, so crashes still reach it afterwards.
  defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
  Thread.setDefaultUncaughtExceptionHandler(this);
 }

 /** 獲取CustomException實例,單例模式 */
 public static CustomException getInstance() {
  
	 if (customException == null) {
		 customException = new CustomException();
	 }
	 return customException;	 
 }
 
 /** 當UncaughtException發生時會轉入該重載方法來處理 */
 @Override
 public void uncaughtException(Thread thread, Throwable ex) {

  if (defaultExceptionHandler != null) {
	  
	  Error_log.ipart_ErrProcess(ex);
	  RareFunction.debug("exception >>>>>>>"+ex.getLocalizedMessage(), 4);	  
	  ex.printStackTrace();
	  
   //再交給系統默認的異常處理器來處理
   defaultExceptionHandler.uncaughtException(thread, ex);
  }
  
 } 


}
