/*
 * Keeps the local instant-message store in step with the server through a repeating poll. The
 * constructor reads the saved poll timestamp, requests the conversation list and starts a worker
 * thread. The list reply, handled as message 11, rebuilds the activity's list and the List table
 * and then starts polling. Each poll runs on a single-thread executor and parses messages plus
 * sender profiles, queuing them on two concurrent queues that the worker drains into the
 * databases. The pid field gates the loop: listen proceeds only while it is -1, and 999 also stops
 * Firstlisten.
 */
package com.galsarex.imv2;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.galsarex.config.AppConfig;
import com.galsarex.config.UserConfig;
import com.galsarex.db.IMDB;
import com.galsarex.db.iPartDB;
import com.galsarex.function.RareFunction;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.notify_work.GcmActionRecevier;
import com.galsarex.obj_class.GCM_BOX;
import com.galsarex.obj_class.IMV2_UserList;
import com.galsarex.obj_class.Profile;
import com.galsarex.obj_class.TsRevList;
import com.galsarex.part.MainActivity;
import com.galsarex.record.Error_log;

import galsarex.com.eddate.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class IMV2_Center {
	MainActivity self;
	/**
	 * Both queues are filled on other threads and drained by IMWorker, and the concurrent
	 * implementation lets that happen without extra locking.
	 */
	Queue<IMV2_MessageInfo> MSG_Stack = new ConcurrentLinkedQueue<IMV2_MessageInfo>();
	Queue<Profile> Profile_stack = new ConcurrentLinkedQueue<Profile>();
	/**
	 * Holds the last nxtTs returned by the server, which is mirrored into the IMV2_TS preference
	 * after each successful poll.
	 */
	long ts=0;
	IMDB dbx=null;
	iPartDB db=null;
	IMWorker worker;
	/**
	 * Records when the latest poll started. listen drops calls within 100 ms of it, and
	 * CheckListen restarts polling once it is older than 15 seconds.
	 */
	long listen_ts=System.currentTimeMillis();
	/**
	 * Uses the no-argument Handler constructor, so its messages are handled on the looper of the
	 * thread that builds this center.
	 */
	this_handler handler=new this_handler();
	public static final String IM_OBJ = "IM_OBJ";//message的key
	public static final String IM_LISTOBJ = "IM_LISTOBJ";//user_list的key
	public static final int IM_NOTIFY = 8888;//message的notify
	public static final int IM_LISTNOTIFY = 9999;//user_list的notify
	/**
	 * A value of -1 lets polling continue, and 999 is set by Callfinsih. ListenPauser resets it to
	 * -1 at the start of every reply.
	 */
	int pid=-1;
	
	private ExecutorService GeneralService;

	public IMV2_Center(MainActivity self) {
		this.self=self;
		// One thread serializes the polls: each submitted task finishes its request and
		// ListenPauser before the next queued task starts.
		GeneralService = Executors.newFixedThreadPool(1);
		ts=getTs();
		dbx=new IMDB(self);
		db=new iPartDB(self);
		// The list request runs asynchronously, and only its reply (message 11) calls Firstlisten
		// to begin polling.
		getList();
		worker=new IMWorker();
		worker.start();
	}
	public void stopWorker(){
		// The worker notices the interrupt only while it sleeps between empty queue checks, and
		// then it closes its own databases.
		worker.interrupt();
	}
	@SuppressLint("HandlerLeak")
	class this_handler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// A poll that produced no data retries after 4 seconds.
			case -1:
				postDelayed(new Runnable(){
					@Override
					public void run() {
						listen();
					}
				}, 4000);
				break;
			case 1:
				listen();
				break;
			case 11://GetList
				
				try{
					Bundle data=msg.getData();
					JSONObject json=new JSONObject(data.getString("result"));
					if(json.getInt("s")==1){
						final JSONArray response=json.getJSONArray("d");
						self.arrayList=new TsRevList<IMV2_UserList>();
						// The table is emptied before rows are re-added, so friends missing from
						// this reply drop out of it.
						dbx.delete("List", null, null);
						for(short i=0 ; i<response.length(); i++){
							try{
								JSONObject row=response.getJSONObject(i);
								if(row.getInt("block_data")==0){
									IMV2_UserList ui = new IMV2_UserList(row.getLong("ts"));
									ui.id = String.valueOf(UserConfig.getInstance().UNO);
									ui.fid = String.valueOf(row.getString("friend_id"));
									ui.name = row.getString("nickname");
									ui.photo = row.getString("photo");
									ui.user_job = row.getString("job");
									ui.address = row.isNull("address") ? "" : row.getString("address");
									ui.msg_type=row.getInt("msg_type");
									ui.sex = row.getString("gender");
									ui.age = row.getInt("age");
									ui.unread_count = row.getInt("unread_count");
									ui.status = row.getInt("status");
									ui.vip_level = row.getInt("vip");
									ui.isOpen=row.getInt("isOpen");
									if(!row.isNull("CloseByUser"))ui.close_by_user=row.getInt("CloseByUser");
									if(!row.isNull("msg_data"))ui.msg = row.getString("msg_data");
									if(!row.isNull("ts"))ui.ts = row.getLong("ts");
									
									if(Integer.parseInt(ui.id) < 0) ui.name = "From Group "+ ui.name;
	
									// add the entry only when no entry with the same friend id is listed yet
									synchronized (self.arrayList) {
										boolean isString_Equal = false;
										// The duplicate check is a linear scan over the current
										// list, and the first entry seen for a friend id is the
										// one kept.
										for(IMV2_UserList UL : self.arrayList){
											try{
												if(ui.fid.equals(UL.fid)) isString_Equal = true;
											}catch(Exception e1){
												Error_log.ipart_ErrProcess(e1);
											}
										}
										if(!isString_Equal){
											RareFunction.debug("1111:" + ui.fid, 4);
											self.arrayList.add(ui);
										}
									}
									// Each row is written with replace on a background AsyncTask,
									// so these writes may still be running after Firstlisten has
									// been called.
									new AsyncTask<JSONObject, Void, Void>(){

										@Override
										protected Void doInBackground(JSONObject... params) {
											JSONObject row = params[0];
											ContentValues cv = new ContentValues();
											cv.put("owner", UserConfig.getInstance().UNO);
											try{
												cv.put("friend_id", row.getString("friend_id"));
												cv.put("my_last_post_ts", row.getLong("my_last_post_ts"));
												cv.put("friend_lastpost_ts", row.getLong("friend_lastpost_ts"));
												cv.put("owner_read_ts", row.getLong("owner_read_ts"));
												cv.put("friend_read_ts", row.getLong("friend_read_ts"));
												cv.put("unread_count", row.getInt("unread_count"));
												cv.put("status", row.getInt("status"));
												cv.put("msg_type", row.getInt("msg_type"));
												cv.put("msg_state", row.getInt("msg_state"));
												cv.put("ts", row.getLong("ts"));
												cv.put("msg_data", row.getString("msg_data"));
												dbx.replace("List", cv);
											}catch(Exception e){
												Error_log.ipart_ErrProcess(e);
											}
											return null;
										}
									}.execute(row);
								}else{
									// Rows flagged block_data are removed from the table rather
									// than listed.
									dbx.delete("List", "friend_id", new String[]{row.getString("friend_id") });
								}
							}
							catch(Exception e){
								e.printStackTrace();
							}	
						}
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
				// This runs even when parsing failed, so polling starts whatever the list reply
				// contained.
				Firstlisten();
				break;
			}
		}
	}
	
	void make_Notify(GCM_BOX box){
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(self.getApplicationContext());
		Intent intent = new Intent(self,GcmActionRecevier.class);
		intent.putExtra("box",box);
		intent.setAction(box.msgType);
		PendingIntent action = PendingIntent.getBroadcast(self, 12345, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.addAction(R.drawable.popwin_icon_3, self.getString(R.string.ezdating_string00000180), action);
	}
	
	void notify_ChatUI(IMV2_MessageInfo obj){
		Intent intent = new Intent();
		intent.putExtra(IM_OBJ, obj);
	}
	//檢查訊息是否已經存在
	boolean CheckMsgExist(String msg_id, String temp_key){
		if(dbx == null) dbx = new IMDB(self);
		/* 如果是自己出去的訊息，不管有沒有找到，全部變成沒有 temp_key */
		if(!"".equals(temp_key)){
			ContentValues cv = new ContentValues();
			cv.put("mid", msg_id);
			cv.put("temp_mid", "");
			// A message this client sent comes back carrying its temp key. Rewriting the matching
			// row's mid makes it count as existing, so it is not inserted a second time.
			if(dbx.update("Message", cv, "temp_mid", new String[]{ temp_key }) > 0){
				//這邊就不用處理 temp_key，最後 Update 的時候清除即可。
				return true;
			}
		}
		/* 如果 mid 是空字串，這邊得當成有收到，不用處理 */
		if( "".equals(msg_id)) return true;
		
		/* 從DB去看有沒有這個MSG ID */
		String sql = "SELECT * FROM Message WHERE mid='"+ String.valueOf(msg_id).replace("'", "''") +"';";
		String[][] row = dbx.select(sql);
		// A null or empty result means the message is new.
		return (row != null && row.length > 0);
	}
	boolean SaveMessage(IMV2_MessageInfo obj){
		// New messages are only queued here, and the database insert happens later on IMWorker.
		if( ! CheckMsgExist(obj.msg_id , obj.temp_key )){
			RareFunction.debug("it is new Message", 4);
			notify_ChatUI(obj);
			MSG_Stack.add(obj);
			return true;
		}else{
			RareFunction.debug("it is old Message", 4);
			return false;
		}
	}
	long getTs(){
		RareFunction.debug("DDDD:" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(self.getSharedPreferences("ipart", 0).getLong("IMV2_TS", System.currentTimeMillis() - 1036800000L))) + "  " + ts, 5);
		// When no timestamp has been saved yet, this falls back to the current time minus a fixed
		// offset.
		return self.getSharedPreferences("ipart", 0).getLong("IMV2_TS", System.currentTimeMillis() - 1036800000L);
	}
	void Firstlisten() {
		// Setting this before submitting means CheckListen sees a fresh start even while the task
		// is still waiting in the executor.
		listen_ts = System.currentTimeMillis();
		GeneralService.submit(new Runnable(){
			public void run() {
				if(UserConfig.getInstance().CCUID == null)return;
				if(ts ==0L) ts=getTs();
				RareFunction.debug("IMV2", "pid = "+ pid);
				if(pid == 999) return; // 正常結束，不用繼續。
				// The "nokeep" mode is the only difference from listen's request. A null bundle
				// counts as a failure and triggers the 4-second retry through handler message -1.
				Bundle data = new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN_IMAPI, handler, 1, -1)
				.set_paraData("CCUID", UserConfig.getInstance().CCUID).set_paraData("lang", UserConfig.getInstance().mobile_charset)
				.set_paraData("ts", getTs()).set_paraData("mode", "nokeep").setGet().RunINMainThread();		
				if(data == null)handler.sendEmptyMessage(-1); 
				else ListenPauser(data);
			}
		});
	}
	
	
	void listen() {
		GeneralService.submit(new Runnable(){
			public void run() {
				// Calls too close together are dropped: a poll started at t and called again at
				// t+50 ms does nothing. ListenPauser's one-second sleep keeps the normal loop
				// above this limit.
				if(System.currentTimeMillis() - listen_ts <= 100) return;
				listen_ts = System.currentTimeMillis();
				if(UserConfig.getInstance().CCUID == null || self == null)return;
				if(ts ==0L)ts=getTs();
				RareFunction.debug("IMV2", "pid = "+ pid);
				
				// Any pid other than -1, such as 999 after Callfinsih, ends the loop here.
				if(pid != -1) return;
				Bundle data = new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN_IMAPI, handler, 1, -1)
				.set_paraData("CCUID", UserConfig.getInstance().CCUID).set_paraData("lang", UserConfig.getInstance().mobile_charset)
				.set_paraData("ts", getTs()).setGet().RunINMainThread();		
				if(data == null) handler.sendEmptyMessage(-1); 
				else ListenPauser(data);
			}
		});
	}

	private void ListenPauser(Bundle data){
		try {
			// Clearing pid first lets the listen call at the end of this method proceed.
			pid=-1;
			JSONObject json=new JSONObject(data.getString("result"));
			RareFunction.debug("IMVBundle", "ListenPauser json = "+ json);
			if(json.getInt("s")==1){
				ts=json.getLong("nxtTs");
				JSONObject ppl = null;
				// The ppl object maps friend ids to profile data. A message whose sender is absent
				// from it keeps the default udata values, including block_data and isOpen.
				if(!json.isNull("ppl")) ppl = json.getJSONObject("ppl");
				JSONArray response=json.getJSONArray("d");
				if(db == null) db = new iPartDB(self);
				if(dbx == null) dbx=new IMDB(self);
				for(short i=0;i<response.length();i++){
					try {
						JSONObject row=new JSONObject(response.getString(i));
						IMV2_MessageInfo obj = new IMV2_MessageInfo(row.getLong("ts"));
						obj.owner = String.valueOf(UserConfig.getInstance().UNO);
						obj.udata.user_no = obj.friend_id = row.getString("friend_id");
						obj.sender = row.getString("sender");
						obj.msg_id = row.getString("msg_id");
						obj.msg_type = row.getInt("msg_type");
						obj.msg = row.getString("msg_data");
						obj.msg_extradata = row.getString("msg_extradata");
						obj.msg_state = row.getInt("msg_state");
						if(!row.isNull("temp_key")) obj.temp_key = row.getString("temp_key");
						obj.ts = row.getLong("ts");
						if(ppl != null && !ppl.isNull(obj.udata.user_no)){
							JSONObject user= ppl.getJSONObject(obj.udata.user_no);
							obj.udata.user_sex = user.getString("gender");
							obj.udata.user_nickname = user.getString("nickname");
							obj.udata.vip_level = user.getInt("vip");
							obj.udata.user_age = user.getInt("age");
							obj.udata.user_job = user.getString("job");
							obj.udata.address = user.isNull("address")? "" : user.getString("address");
							obj.udata.photo = user.getString("photo");
							obj.udata.isOpen=user.getInt("isOpen");
							obj.udata.block_data=user.getInt("block_data");
						}
						// Only unblocked, open senders produce a profile update and a saved
						// message. Senders with isOpen 0 have their stored messages deleted, and
						// blocked senders lose their list entry.
						if(obj.udata.block_data==0){
							if(obj.udata.isOpen==1){
								Profile obj2= new Profile(Integer.parseInt(obj.friend_id));
								// A profile already stored keeps its image, while a newly created
								// one also takes the photo from the reply.
								if(obj2.Load(db)){
									obj2.nickname=obj.udata.user_nickname;
									obj2.gender=obj.udata.user_sex;
									obj2.vip=obj.udata.vip_level;
									obj2.age=obj.udata.user_age;
									obj2.job=obj.udata.user_job;
									obj2.address=obj.udata.address;
									
								}else{
									obj2.nickname=obj.udata.user_nickname;
									obj2.gender=obj.udata.user_sex;
									obj2.vip=obj.udata.vip_level;
									obj2.age=obj.udata.user_age;
									obj2.job=obj.udata.user_job;
									obj2.address=obj.udata.address;
									obj2.img=obj.udata.photo;
								}
								Profile_stack.add(obj2);
								// The existence check and queueing run on the UI thread,
								// separately from this executor task.
								self.runOnUiThread(new Runnable(){
									@Override
									public void run() {
										SaveMessage(obj);
									}
								});
							}else if(obj.udata.isOpen==0) dbx.delete("Message", "friend_id", new String[]{obj.friend_id });
						}else{
							dbx.delete("List", "friend_id", new String[]{obj.friend_id });
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if(db != null) db.close();
				if(dbx != null) dbx.close();
				RareFunction.debug("DDDD2:" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ts)) + "  "+ ts, 5);
				// commit writes synchronously, so the new timestamp is stored before the next poll
				// reads it through getTs.
				self.getSharedPreferences("ipart", 0).edit().putLong("IMV2_TS", ts).commit();
			}else{
				self.runOnUiThread(new Runnable(){
					@Override
					public void run() {
					}
				});
				RareFunction.debug("IMV2Center", "self  = " + self);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// dbx is closed again under its own lock after every reply, including failed ones.
		if(dbx != null)
			synchronized (dbx) {
				dbx.close();
			}
		
		// After a one-second pause the next poll is submitted. Because this code runs inside an
		// executor task, the new task starts only after this one returns.
		try{Thread.sleep(1000);}catch(Exception e){}
		listen();
	}
	
	public void Callfinsih() {
		// Setting 999 stops Firstlisten, and listen also stops as long as pid stays at that value.
		pid = 999;
	}
	public void CheckListen(){
		// With the last start at t, a call at t+16 s restarts polling through Firstlisten, while a
		// call at t+10 s does nothing.
		if(System.currentTimeMillis() - listen_ts > 15000) Firstlisten();
	}
	void getList(){
		// Reply and failure reach the handler as messages 11 and -11, and only 11 has a case
		// there.
		new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN_IMAPI, handler, 11, -11)
		.set_paraData("CCUID", UserConfig.getInstance().CCUID).set_paraData("lang", UserConfig.getInstance().mobile_charset)
		.set_paraData("type", "getList").setGet().start();
	}
	
	/**
	 * Drains both queues using its own database instances. Messages take priority, each pass
	 * handles one item, and the thread sleeps 150 ms only when both queues are empty.
	 */
	class IMWorker extends Thread {
		@Override
		public void run() {
			IMDB dbx=new IMDB(self);
			iPartDB db=new iPartDB(self);
			try {
				while (true) {
					if(Profile_stack == null) Profile_stack = new LinkedList<Profile>();
					if(MSG_Stack == null) MSG_Stack = new LinkedList<IMV2_MessageInfo>();
					if(MSG_Stack.size() > 0){
						try{
							IMV2_MessageInfo obj = MSG_Stack.poll();
							ContentValues cv = new ContentValues();
							cv.put("owner", UserConfig.getInstance().UNO);
							cv.put("friend_id", obj.friend_id);
							cv.put("sender", obj.sender);
							cv.put("mid", obj.msg_id);
							cv.put("temp_mid", obj.temp_key);
							cv.put("msg_type", obj.msg_type);
							cv.put("msg_data", obj.msg);
							cv.put("msg_state", obj.msg_state);
							cv.put("msg_extradata", obj.msg_extradata);
							cv.put("ts", obj.ts);
							// If the insert throws, the error is logged and the message is lost,
							// since it has already been polled from the queue.
							dbx.insert("Message", cv);
						}catch(Exception e){
							Error_log.ipart_ErrProcess(e);
						}
					}else if(Profile_stack.size() > 0){
						try{
							Profile obj = Profile_stack.poll();
							obj.Save(db);
						}catch(Exception e){
							Error_log.ipart_ErrProcess(e);
						}
					}else{
						// This sleep is the only point where stopWorker's interrupt ends the loop.
						sleep(150);
					}
				}
			} catch (InterruptedException e) {
				db.close();
				dbx.close();
				return;
			}
		}
	}
}
