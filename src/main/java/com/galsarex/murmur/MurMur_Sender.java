/*
 * Posts a stored mood entry, text plus up to nine pictures, from a background thread. The entry's
 * id selects its rows in the murmur_textandpic and murmur_sendPic tables. run calls sendV2, which
 * starts one upload per existing picture file. It then polls until the handler has collected every
 * upload's answer into Images or failcount, and posts the whole entry to add_msg. The server's
 * verdict arrives at the handler as message 1, which deletes the stored rows on success or on s ==
 * -5 and then calls process.CallEnd. The handler and the sending thread share Images, failcount,
 * isSending, isSendOver and error_code.
 */
package com.galsarex.murmur;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.galsarex.config.AppConfig;
import com.galsarex.db.iPartDB;
import com.galsarex.function.CommonFunction;
import com.galsarex.function.RareFunction;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.part.MainActivity;
import com.galsarex.record.Error_log;

import galsarex.com.eddate.R;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MurMur_Sender extends Thread {
	private static final String DEBUG_TAG = "AiOut";

	/**
	 * data_id of the entry's rows in both tables.
	 */
	int id = -1;
	/**
	 * Decremented by isContinue on each retry. send sets it to -1 when there is nothing to send.
	 */
	private byte retry_count = 50;
	/**
	 * Progress for notice 801, for example 3 of 4 sent gives 75%. Only send fills them; while both
	 * are 0f the cast of 0f/0f yields 0%.
	 */
	float sendCount = 0f, totalCount = 0f;

	/**
	 * isSending is set once the add_msg request has started. isSendOver is set when the server
	 * answers s 1 or -5.
	 */
	boolean isSending = false, isSendOver = false;
	/**
	 * Stays 0 until an upload returns an image path (then 1), and becomes -1 when send finds
	 * neither text nor image. run turns 0 into notice 803 and -1 into notice 804.
	 */
	byte error_code = 0;
	/**
	 * Deadline of 30 * 60 * 1000 = 1,800,000 ms after construction, checked first by isContinue.
	 */
	long exit_Time = 0;
	Context m_context;
	UploadToPhotoCloud process;
	int notifyNum = -1;
	String promotion = null;

	/**
	 * Collected image ids. The handler appends to it while sendV2's thread polls its length.
	 */
	private JSONArray Images = new JSONArray();
	private int uploadcount = 0;
	/** uploads that answered without an image */
	private volatile int failcount = 0;

	boolean showOnce = true;

	public MurMur_Sender(Context m_context, int id, UploadToPhotoCloud process, String promotion) {
		this.id = id;
		this.m_context = m_context;
		this.process = process;
		exit_Time = System.currentTimeMillis() + (30 * 60 * 1000);
		this.promotion = promotion;
		// Starts the companion process here. isContinue later checks that it is still alive.
		process.start();
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the sender, so these
	 * cases run there and not on this Thread. The polling loop in sendV2 depends on that.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			JSONObject resultsJSON = null;
			RareFunction.debug(DEBUG_TAG, "Sender handler(" + msg.what + ") = " + msg.getData(),2);
			switch (msg.what) {
			case 1:
				RareFunction.debug(DEBUG_TAG, "SEND OK",1);
				try {
					resultsJSON = new JSONObject(msg.getData().getString("result"));
					switch (resultsJSON.getInt("s")) {
					// Success shows a notice and deletes the entry's stored text and picture rows.
					case 1:
						isSending = false;
						isSendOver = true;
						try {
							CommonFunction.addSystemNotice(m_context, m_context.getResources().getString(R.string.ezdating_string00000201), m_context.getString(R.string.ezdating_string00000250));
						} catch (Exception e) {
						}
						iPartDB db = new iPartDB(m_context);
						db.delete("murmur_textandpic", "data_id", new String[] { String.valueOf(id) });
						db.delete("murmur_sendPic", "data_id", new String[] { String.valueOf(id) });
						break;
					// Error: the stored rows are kept, so the entry can be sent again.
					case -1:
						isSending = false;
						isSendOver = false;
						Error_log.ipart_ErrMsg(m_context, resultsJSON.getString("sysType"), resultsJSON.getString("sysDesc"));
						break;
					case -5:
						isSending = false;
						isSendOver = true;
						RareFunction.ToastMsg(m_context, m_context.getString(R.string.ezdating_string00000299));
						iPartDB db2 = new iPartDB(m_context);
						db2.delete("murmur_textandpic", "data_id", new String[] { String.valueOf(id) });
						db2.delete("murmur_sendPic", "data_id", new String[] { String.valueOf(id) });
					}
					// Runs for every s value that parsed, including values with no case.
					process.CallEnd();
				} catch (JSONException e) {
					Error_log.ipart_ErrProcess(e, msg);
				}
				break;
			case 3001:
				try {
					// The upload answer's data.image_path is recorded as the picture's
					// image_photo_id.
					String path = new JSONObject(msg.getData().getString("result")).getJSONObject("data").getString("image_path");
					JSONObject obj = new JSONObject();
					obj.put("image_photo_id", path);
					RareFunction.debug(DEBUG_TAG, "Images V2 obj :" + obj,2);
					Images.put(obj);
					error_code = 1;
				} catch (Exception e) {
					// An unparsable answer counts as a failure, so sendV2's wait still reaches its
					// total.
					failcount++;
					Error_log.ipart_ErrProcess(e);
				}
				break;
			case -3001:
				failcount++;
				break;
			case 801:
				try {
					CommonFunction.addSystemNotice(m_context, m_context.getResources().getString(R.string.ezdating_string00000201),
							m_context.getString(R.string.ezdating_string00000297) + "(" + (int) ((sendCount / totalCount) * 100) + "%)");
				} catch (Exception e) {
				}
				break;
			case 803:
				try {
					CommonFunction.addSystemNotice(m_context, m_context.getResources().getString(R.string.ezdating_string00000201), m_context.getString(R.string.ezdating_string00000298));
				} catch (Exception e) {
				}
				break;
			case 804:
				try {
					CommonFunction.addSystemNotice(m_context, m_context.getResources().getString(R.string.ezdating_string00000201), "galsarex_error00001228");
				} catch (Exception e) {
				}
				break;
			case -1:
				RareFunction.debug(DEBUG_TAG, "SEND FAIL",1);
				break;
			case -5:
				isSending = false;
				isSendOver = true;
				RareFunction.ToastMsg(m_context, "galsarex_error00001281");
				iPartDB db = new iPartDB(m_context);
				db.delete("murmur_textandpic", "data_id", new String[] { String.valueOf(id) });
				db.delete("murmur_sendPic", "data_id", new String[] { String.valueOf(id) });
				break;
			}
		}
	};

	/**
	 * Decides whether a polling loop should go on. The checks run in order: deadline, request in
	 * flight, finished, retries left, and otherwise a new send. Starting from 50, the
	 * post-decrement allows 51 calls to reach send before the check -1 < 0 stops it.
	 */
	private boolean isContinue() {
		if (System.currentTimeMillis() > exit_Time) {
			return false;
		} else if (isSending) {
			if (showOnce) {
				showOnce = false;

			}
			return true;
		} else if (isSendOver) {
			return false;
		} else if (retry_count-- < 0) {
			return false;
		} else {
			if (!isSending) {
				send();
			}
			// If the companion process has died, notice 803 is shown and polling stops.
			if (!process.isAlive()) {
				Message msg = new Message();
				msg.what = 803;
				handler.sendMessage(msg);
				return false;
			}
			return true;
		}
	}
	
	private void sendV2(){
		
		Images = new JSONArray();
		
		iPartDB db = new iPartDB(m_context);
		String[][] aa_arr = null;
		String TextData = "";
		// Default when the text row is missing or unparsable. For 9, bits 4 and 2 are clear, so
		// type 8 is sent, and bit 8 is set, so open is 1.
		short priSet = 9;
		aa_arr = db.select("SELECT `msgdata`,`pri_set` FROM murmur_textandpic WHERE data_id=" + id + ";");
		RareFunction.debug(DEBUG_TAG, "Images  data _1 :" + aa_arr,2);
		if (aa_arr != null) {
			if (!"".equals(aa_arr[0][0])) {
				TextData = aa_arr[0][0];
			}
			try {
				priSet = Short.parseShort(aa_arr[0][1]);
			} catch (Exception ignored) {
			}
		}

		// At most nine pictures, in table order.
		aa_arr = db.select("SELECT `image_id`,`image_suffix`,`backet_id`,`file_path` FROM murmur_sendPic WHERE data_id=" + id + " LIMIT 0,9;");

		uploadcount = 0;
		failcount = 0;
		
		// A null result is treated as no pictures.
		for(String[] p : aa_arr == null ? new String[0][] : aa_arr){
			RareFunction.debug(DEBUG_TAG, "Images V2 arr[3] :" + p[3],2);
			// Only files that exist and whose upload was started count. A missing path therefore
			// never holds up the wait below.
			if (uploadPhoto(p[3]))
				uploadcount++;
		}
		boolean hasImage = (uploadcount > 0);
		RareFunction.debug(DEBUG_TAG, "Images V2.length (1):" +Images.length() , 2);
		// wait until every upload has answered through the handler
		while(Images.length() + failcount < uploadcount){
			try {
				RareFunction.debug(DEBUG_TAG, "Images V2 loop .length (1):" +Images.length() , 2);
				sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		RareFunction.debug(DEBUG_TAG, "Images V2 (2):" + Images,2);
		// When every upload failed, nothing is posted and the stored rows stay; error_code is
		// still 0, so run() shows notice 803.
		if (hasImage && Images.length() == 0)
			return;
		HttpLoader parser = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/moodpost/add_msg.php?", handler, 1, -1);
		parser.set_paraData("msg", TextData);
		// Bit 4 takes precedence over bit 2. For example, priSet 6 gives type 1, and priSet 2
		// gives type 2.
		if ((priSet & 0x4) == 0x4) {
			parser.set_paraData("type", 1);
		} else if ((priSet & 0x2) == 0x2) {
			parser.set_paraData("type", 2);
		} else {
			parser.set_paraData("type", 8);
		}
		parser.set_paraData("open", (priSet & 0x8) > 0 ? 1 : 0);
		// 1 whenever any upload was started.
		parser.set_paraData("image_bucket_id", hasImage ? 1 : 0);
		parser.set_paraData("image", Images.toString());
		parser.set_paraData("lat", AppConfig.lat);
		parser.set_paraData("lng", AppConfig.lng);
		if (promotion != null) {
			parser.set_paraData("promotion", promotion);
		}
		parser.setPost().start();
		RareFunction.debug(DEBUG_TAG, "SEND GO",2);
		isSending = true;
	}

	/**
	 * Posts the image ids already stored in murmur_sendPic and uploads nothing itself. It is
	 * driven by isContinue, which calls it again whenever no request is in flight.
	 */
	private void send() {
		RareFunction.debug(DEBUG_TAG, "Sending...",3);
		sendCount = 0f;
		totalCount = 0f;
		iPartDB db = new iPartDB(m_context);
		String[][] aa_arr = null;
		aa_arr = db.select("SELECT `msgdata`,`pri_set` FROM murmur_textandpic WHERE data_id=" + id + ";");
		String TextData = "";
		boolean has_textdata = true;
		RareFunction.debug(DEBUG_TAG, "Images  data _1 :" + aa_arr,2);
		short priSet = 9;
		if (aa_arr != null) {
			if ("".equals(aa_arr[0][0])) {
				has_textdata = false;
			} else {
				TextData = aa_arr[0][0];
			}
			try {
				priSet = Short.parseShort(aa_arr[0][1]);
			} catch (Exception ignored) {
			}
		}
		String back_id = "";
		boolean Allok = true;
		boolean has_image = false;
		aa_arr = db.select("SELECT `image_id`,`image_suffix`,`backet_id`,`file_path` FROM murmur_sendPic WHERE data_id=" + id + " LIMIT 0,9;");
		RareFunction.debug(DEBUG_TAG, "Images  data _2 :" + aa_arr,2);
		if (aa_arr != null) {
			has_image = true;
			totalCount = aa_arr.length;
			Images = new JSONArray();

			for (String[] p : aa_arr) {
				RareFunction.debug(DEBUG_TAG, "arr[3] :" + p[3],2);
				RareFunction.debug(DEBUG_TAG, "arr[0] :" + p[0],2);
				try {
					JSONObject obj = new JSONObject();
					// A row without an image_id clears Allok, which blocks the post entirely.
					if (!"".equals(p[0])) {
						obj.put("image_photo_id", p[0]);
						obj.put("image_photo_suffix", p[1]);
						Images.put(obj);
						sendCount++;
					} else {
						RareFunction.debug(DEBUG_TAG, "Images arr[3] :" + p[3],2);
						Allok = false;
					}
				} catch (JSONException ignored) {
				}
				// Each row overwrites it, so the last row's bucket id is the one posted.
				back_id = p[2];
			}
		}
		RareFunction.debug(DEBUG_TAG, "Images :" + Images,2);
		db.close();
		// Nothing to post. retry_count -1 makes the next isContinue call return false, and
		// error_code -1 leads to notice 804.
		if (!has_textdata && !has_image) {
			isSending = false;
			isSendOver = false;
			error_code = (byte) -1;
			retry_count = (byte) -1;
		} else {
			// Nothing is posted and isSending stays false, so the next isContinue call tries send
			// again until the retries or the deadline run out.
			if (!Allok) {
				RareFunction.debug(DEBUG_TAG, "SEND ZZZ",2);
			} else {

				HttpLoader parser = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/moodpost/add_msg.php?", handler, 1, -1);
				parser.set_paraData("msg", TextData);
				if ((priSet & 0x4) == 0x4) {
					parser.set_paraData("type", 1);
				} else if ((priSet & 0x2) == 0x2) {
					parser.set_paraData("type", 2);
				} else {
					parser.set_paraData("type", 8);
				}
				parser.set_paraData("open", (priSet & 0x8) > 0 ? 1 : 0);
				parser.set_paraData("image_bucket_id", back_id);
				parser.set_paraData("image", Images.toString());
				parser.set_paraData("lat", AppConfig.lat);
				parser.set_paraData("lng", AppConfig.lng);
				
				
				if (promotion != null) {
					parser.set_paraData("promotion", promotion);
				}
				parser.setPost().start();
				RareFunction.debug(DEBUG_TAG, "SEND GO",2);
				isSending = true;
			}
		}
	}

	/**
	 * The flags below are read as soon as sendV2 returns, while the add_msg answer reaches the
	 * handler later. Any exception ends the thread without a message.
	 */
	@Override
	public void run() {
		try {
			sendV2();
			Message msg = new Message();
			msg.what = 801;
			handler.sendMessage(msg);
			if (isSendOver) {
				Message msg2 = new Message();
				msg2.what = 802;
				handler.sendMessage(msg2);
			} else if (error_code == -1) {
				Message msg3 = new Message();
				msg3.what = 804;
				handler.sendMessage(msg3);
			} else if (error_code == 0) {
				Message msg3 = new Message();
				msg3.what = 803;
				handler.sendMessage(msg3);
			}
			if (MainActivity.getMain() != null) {
				RareFunction.debug("Notify num:" + notifyNum, 3);
				// Message 805 is posted from a separate short thread, and only while
				// MainActivity.getMain() returns an instance.
				new Thread() {
					public void run() {
						Message msg = new Message();
						msg.what = 805;
						handler.sendMessage(msg);
					}
				}.start();
			}
			RareFunction.debug(DEBUG_TAG, "SEND END",1);

		} catch (Exception e) {
		}
	}
	
	/**
	 * Sends the file's bytes with PUT. Success comes back to the handler as 3001 and failure as
	 * -3001. It returns false, with no message, when the file does not exist.
	 */
	boolean uploadPhoto(String path) {
		HttpLoader parser = new HttpLoader("https://upload.example/binary-upload", handler, 3001, -3001);
		RareFunction.debug("p.path:" + path,3);
		File p = new File(path);
		if (p.exists()) {
			parser.set_paraData(p);
			parser.setPut().start();
			return true;
		}
		RareFunction.debug("NOT EXIST",4);
		return false;
	}

}
