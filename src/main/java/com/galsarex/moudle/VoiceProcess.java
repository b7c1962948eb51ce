/*
 * Records voice clips from the microphone into AMR files, uploads them, and plays clips back,
 * downloading a clip first when its cached copy is missing or empty. start_rec opens a
 * MediaRecorder and a 30-second timer; stop_rec or the timer stops it and starts UPloadSync, whose
 * result arrives at the inner handler as message 1 or -1 and is passed on to the caller's
 * Out_handler as 6654 or -6654. play() resumes a paused player, opens the local file, or runs
 * DLsynctask, which posts start, progress, success and failure events to the same inner handler to
 * swap the button, duration text and progress bar. The static OtherPlaying flag is shared by every
 * instance and stops a second clip from starting while one plays. Players and recorders stay open
 * until release_res runs, either directly or on completion after setKillSelf.
 */
package com.galsarex.moudle;

import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galsarex.config.AppConfig;
import com.galsarex.config.UserConfig;
import com.galsarex.function.CommonFunction;
import com.galsarex.function.RareFunction;
import com.galsarex.part.MainActivity;
import com.galsarex.record.Error_log;

import galsarex.com.eddate.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves either recording (the handler constructor) or playback of one clip (the view
 * constructors); the recording and playback fields are kept side by side on the same object.
 */
public class VoiceProcess {
	/**
	 * File of the current recording; renamed to the server-given name or deleted once the upload
	 * result arrives, and nulled only after a successful rename.
	 */
	File recodeFile;
	Timer timer;
	/**
	 * Running byte count over every download by this instance; it is never reset, so a second
	 * download continues from the first one's total.
	 */
	int downloadSize = 0; // 檔案大小
	/**
	 * Whole seconds parsed from the clip's file name for the duration label.
	 */
	int sec = 0;
	MediaRecorder mediaRecorder = null;
	MediaPlayer mediaPlayer = null;
	boolean isRecord = false;
	boolean isPlaying = false;
	boolean isFileReady = false;
	boolean killSelf = false;
	public File voice = null;
	public String path = null;
	/**
	 * These four codes are the message.what values DLsynctask sends to the inner handler.
	 */
	public final static int VOICE_DLSTART_EVENT = 99874;
	public final static int VOICE_DL_EVENT = 99876;
	public final static int VOICE_DLOK_EVENT = 99875;
	public final static int VOICE_DLFAIL_EVENT = 99877;
	public ProgressBar voice_bar = null;
	public Button btn_play = null;
	public TextView tv_sec = null;
	MainActivity self;
	/**
	 * Shared recording directory for all instances; init sets it to the cache directory on first
	 * use and creates it if absent.
	 */
	public static File myDataPath = null;
	Handler Out_handler = null;
	/**
	 * Resource ids for the playing animation and the idle icon; both stay -1 until init runs.
	 */
	int playing = -1;
	int stoping = -1;
	/**
	 * True while any instance is playing; play() refuses to start while it is set.
	 */
	public static boolean OtherPlaying = false;
	/**
	 * Appended to the download URL only; the saved file name comes from the path without it.
	 */
	String sub_name = ".mp3";

	public int getSecond() {
		return this.sec;
	}

	/**
	 * The switch has only a default branch, so every emo_index gets the same two resources. When
	 * btn_play is set, voice_bar is expected to be set as well, since it is hidden here without a
	 * check.
	 */
	public void init(int emo_index) {
		if (VoiceProcess.myDataPath == null)
			VoiceProcess.myDataPath = AppConfig.CACHE_DIR;
		if (!VoiceProcess.myDataPath.exists())
			VoiceProcess.myDataPath.mkdirs();
		switch (emo_index) {
			default:
				playing = R.anim.voice_playing_you;
				stoping = R.drawable.msg_play_icon;
				break;
		}
		if (btn_play != null) {
			btn_play.setBackgroundResource(stoping);
			voice_bar.setVisibility(View.GONE);
		}
	}

	/** 錄音用 **/
	public VoiceProcess(MainActivity mainActivity, Handler handler) {
		// No views are given, so this instance only records; results go back to the caller through
		// this handler.
		this.Out_handler = handler;
		this.self = mainActivity;
		init(0);
	}

	/**
	 * The label is derived from the file name's last underscore part in milliseconds, e.g.
	 * "..._4200" gives ceil(4.2) = 5 and shows "0:05", while "..._12000" shows "0:12". Any
	 * exception leaves the label unchanged; path stays null, so a missing file cannot be
	 * re-downloaded.
	 */
	public VoiceProcess(MainActivity mainActivity, File voice, Button btn_play, TextView sec, ProgressBar voice_bar, int color_index) {
		this.voice_bar = voice_bar;
		this.btn_play = btn_play;
		this.tv_sec = sec;
		this.path = null;
		this.self = mainActivity;
		init(color_index);
		this.voice = voice;
		if (tv_sec != null) {
			try {
				this.sec = this.getSecondFromName(RareFunction.getFileNameFromUrl(voice.getAbsolutePath()));
				if (this.sec < 10)
				{
					tv_sec.setText("0:0" + this.sec);
				}
				else
				{
					tv_sec.setText("0:" + this.sec);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The local file is placed in the cache directory under the name taken from the URL, the same
	 * name DLsynctask later writes to, so a downloaded clip is found by later play() calls.
	 */
	public VoiceProcess(MainActivity mainActivity, String path, Button btn_play, TextView sec, ProgressBar voice_bar, int color_index) {
		this.voice_bar = voice_bar;
		this.btn_play = btn_play;
		this.tv_sec = sec;
		this.path = path;
		this.self = mainActivity;
		init(color_index);
		this.voice = new File(AppConfig.CACHE_DIR, RareFunction.getFileNameFromUrl(path));
		if (tv_sec != null) {
			this.sec = this.getSecondFromName(RareFunction.getFileNameFromUrl(path));
			if (this.sec < 10) {
				tv_sec.setText("0:0" + this.sec);
			} else {
				tv_sec.setText("0:" + this.sec);

			}
		}
	}

	/**
	 * Created without a Looper argument, so messages run on the thread that built this instance;
	 * upload results use codes 1 and -1, downloads use the VOICE_ codes.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// Upload failure: shows a system notice and forwards -6654 with the recording's
				// path.
				case -1:// 錄音失敗
					msg.getData();
					CommonFunction.addSystemNotice(self, self.getString(R.string.ezdating_string00000201), "galsarex_error00000106");
					Message fail_rec_msg = new Message(); // 給其他人 result=fail
					fail_rec_msg.what = -6654;
					fail_rec_msg.obj = recodeFile.getAbsolutePath();
					Out_handler.sendMessage(fail_rec_msg);
					break;
				// Upload success: the reply JSON carries "s", where 1 means accepted, and "t", the
				// file name to keep in the cache directory.
				case 1:// 錄音OK
					Bundle data = msg.getData();
					String msgDetail = data.getString("result");
					try {
						RareFunction.debug("AiOut", "parseRec-->" + msgDetail);
						JSONObject jobj = new JSONObject(msgDetail);
						File file = jobj.getInt("s") == 1 ? new File(AppConfig.CACHE_DIR, jobj.getString("t")) : null;
						// A name resolving outside the cache directory, such as "../x", is treated
						// like a rejected upload and the recording is deleted.
						if (file != null && isInsideDir(AppConfig.CACHE_DIR, file)) {
							recodeFile.renameTo(file);
							if (Out_handler != null) {
								Message ok_rec_msg = new Message(); // 給其他人 result=ok
								ok_rec_msg.what = 6654;
								ok_rec_msg.arg2 = -1;
								ok_rec_msg.obj = jobj.getString("t");
								Out_handler.sendMessage(ok_rec_msg);
							}
							recodeFile = null;
						} else {
							recodeFile.delete();
						}
					} catch (JSONException e) {
						Error_log.ipart_ErrProcess(e, msg);
					} catch (Exception e) {
						Error_log.ipart_ErrProcess(e, msg);
					}
					RareFunction.debug("AiOut", "錄音OK", 3);
					break;
				case VOICE_DLSTART_EVENT:
					if (btn_play != null) {
						btn_play.setVisibility(View.GONE);
					}
					if (tv_sec != null) {
						tv_sec.setVisibility(View.GONE);
					}
					if (voice_bar != null) {
						voice_bar.setVisibility(View.VISIBLE);
					}
					break;
				case VOICE_DLOK_EVENT:
					if (btn_play != null) {
						btn_play.setVisibility(View.VISIBLE);
					}
					if (tv_sec != null) {
						tv_sec.setVisibility(View.VISIBLE);
					}
					if (voice_bar != null) {
						voice_bar.setVisibility(View.GONE);
					}
					break;
				case VOICE_DL_EVENT:
					// Integer percentage, e.g. arg1 1680 with arg2 3360 gives 50; the clamp
					// matters because downloadSize can pass arg2, e.g. 5000 gives 148, which shows
					// as 100.
					int current = (msg.arg1 * 100 / msg.arg2);
					if (voice_bar != null) {
						if (current > 100) {
							voice_bar.setProgress(100);
						} else if (current < 0) {
							voice_bar.setProgress(0);
						} else {
							voice_bar.setProgress(current);
						}
					}
					break;
				// Failure restores the same views as success; only DLsynctask's success path
				// starts playback.
				case VOICE_DLFAIL_EVENT:
					if (btn_play != null) {
						btn_play.setVisibility(View.VISIBLE);
					}
					if (tv_sec != null) {
						tv_sec.setVisibility(View.VISIBLE);
					}
					if (voice_bar != null) {
						voice_bar.setVisibility(View.GONE);
					}
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. The separator is appended
	 * so a sibling such as /a/cache2/x does not match base /a/cache.
	 */
	private static boolean isInsideDir(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
	}

	/**
	 * Returns true only when a new player was built and started from the local file; resuming and
	 * starting a download both return false. Exceptions from prepare reach the caller.
	 */
	public boolean play() throws IllegalArgumentException, IllegalStateException, IOException {
		if (isPlaying)
			return false;
		if (OtherPlaying)
			return false;
		// A player that still exists was paused by stop(), so start() resumes it where it left
		// off.
		if (mediaPlayer != null) {
			mediaPlayer.start();
			mediaPlayer.setOnErrorListener(this.err1);
			btn_play.setBackgroundResource(playing);
			// The playing resource has to be an AnimationDrawable for this cast; stop() before
			// start() restarts it from the first frame.
			AnimationDrawable vAnimation = (AnimationDrawable) btn_play.getBackground();
			vAnimation.stop();
			vAnimation.start();

			isPlaying = true;
			OtherPlaying = true;
			return false;
		}
		if (voice == null) {
			return false;
		}
		RareFunction.debug("AiOut", "play voice.getAbsolutePath():" + voice.getAbsolutePath(), 2);
		if (voice.isFile() && voice.length() > 0) {
			try {
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setOnErrorListener(this.err1);
			} catch (Exception e1) {
				e1.printStackTrace();
				mediaPlayer.release();
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setOnErrorListener(this.err1);
			}
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
			try {
				FileInputStream fis = new FileInputStream(voice);
				mediaPlayer.setDataSource(fis.getFD());
			} catch (IOException e) {
				voice.delete();
			}

			// On completion the shared flag and icon are reset; with killSelf set the players are
			// released as well.
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer arg0) {
					isPlaying = false;
					OtherPlaying = false;
					btn_play.setBackgroundResource(stoping);
					if (killSelf)
						release_res();
				}
			});
			mediaPlayer.prepare();
			mediaPlayer.start();
			btn_play.setBackgroundResource(playing);
			AnimationDrawable vAnimation = (AnimationDrawable) btn_play.getBackground();
			vAnimation.stop();
			vAnimation.start();
			isPlaying = true;
			OtherPlaying = true;
		} else {
			// A missing or empty file is removed and, for URL-based clips, downloaded; playback
			// then starts in DLsynctask.onPostExecute rather than here.
			voice.delete();
			RareFunction.debug("AiOut", "play voice not file", 2);
			if (this.path == null) {
				RareFunction.debug("AiOut", "bye", 4);
			} else {
				new VoiceProcess.DLsynctask().execute(new String[] { path });
			}
			return false;
		}
		return true;
	}

	/**
	 * Pauses rather than stops, so the player keeps its position for play() to resume.
	 */
	public boolean stop() {
		if (!isPlaying) {
			return false;
		}
		isPlaying = false;
		OtherPlaying = false;
		btn_play.setBackgroundResource(stoping);
		if (mediaPlayer != null) {
			mediaPlayer.pause();
		}
		return true;
	}

	/**
	 * Needs free cache space of 512 as measured by RareFunction; otherwise it sends message 44444
	 * to Out_handler.
	 */
	private boolean check_SDCard() {
		if (!RareFunction.isCacheAvaiableSpace(512)) // not enough cache space
		{
			if (this.Out_handler != null) {
				Message msg = new Message();
				msg.what = 44444;
				this.Out_handler.sendMessage(msg);
			}
			return false;
		}
		return true;
	}

	/**
	 * Returns false when already recording, when space is short or when setup fails; on failure
	 * the half-built recorder is released and its file deleted.
	 */
	public boolean start_rec() // 開始錄音
	{
		if (isRecord) {
			return false;
		}

		if (!check_SDCard()) {
			return false;
		}
		try {
			long nowTime = System.currentTimeMillis();

			// File name is the user number, an underscore and the current time in milliseconds,
			// with the .amr extension.
			recodeFile = new File(VoiceProcess.myDataPath, UserConfig.getInstance().UNO + "_" + nowTime + ".amr");
			if (recodeFile.canWrite()) {
				recodeFile.delete();
			}
			mediaRecorder = new MediaRecorder();
			mediaRecorder.setOnErrorListener(err2);
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC); // 設置音訊來源(麥克風)
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB); // 輸出格式為AMR格式
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB); // 設置音訊編碼方式為AMR
			mediaRecorder.setOutputFile(recodeFile.getAbsolutePath()); // 設置輸出檔案名稱
			mediaRecorder.prepare(); // 緩衝
			mediaRecorder.start(); // 開始錄音
			isRecord = true;
			timer = new Timer();
			// Auto-stop after 30000 ms unless stop_rec cancels the timer first.
			timer.schedule(new RecTimeTask(), 30000);
			return true;
		} catch (Exception e) {
			Toast.makeText(this.self, "galsarex_error00000108", Toast.LENGTH_SHORT).show();
			if (mediaRecorder != null) {
				recodeFile.delete();
				mediaRecorder.reset();
				mediaRecorder.release();
				mediaRecorder = null;
			}
			Error_log.ipart_ErrProcess(e, "this is start_rec() error");
		}
		return false;
	}

	/**
	 * Runs on the Timer thread; the isRecord check keeps it from acting after stop_rec has already
	 * stopped the recording.
	 */
	class RecTimeTask extends TimerTask {
		public void run() {
			if (mediaRecorder == null || !isRecord) {
				return;
			}
			try {
				isRecord = false;
				if (mediaRecorder != null) {
					mediaRecorder.stop();
					mediaRecorder.release();
					mediaRecorder = null;
				}
				// 透過執行緒上傳聲音檔
				new VoiceProcess.UPloadSync().execute(0);
			} catch (Exception e) {
				Error_log.ipart_ErrProcess(e, "Auto Stop");
			}

		}
	}

	/**
	 * The recording's length is measured by opening it in a throwaway MediaPlayer. Clips over 1000
	 * ms are uploaded with their length, e.g. 4200 ms; shorter ones, e.g. 800 ms, only send 444
	 * and 446 to Out_handler.
	 */
	public boolean stop_rec(int notifyID) // 停止錄音
	{
		if (!isRecord) {
			return false;
		}
		try {
			// Local milliseconds value that shadows the seconds field.
			long sec = 0;
			isRecord = false;
			timer.cancel();
			timer = null;
			if (mediaRecorder != null) {
				mediaRecorder.stop();
				mediaRecorder.release();
				mediaRecorder = null;
				MediaPlayer mPlayer = new MediaPlayer();
				try {
					FileInputStream fis = new FileInputStream(recodeFile);
					mPlayer.setDataSource(fis.getFD());
					mPlayer.prepare();
					sec = mPlayer.getDuration();
					mPlayer.release();
				} catch (IllegalArgumentException e1) {
					Error_log.ipart_ErrProcess(e1, "this is stop_rec() error");
				} catch (IllegalStateException e1) {
					Error_log.ipart_ErrProcess(e1, "this is stop_rec() error");
				} catch (IOException e1) {
					Error_log.ipart_ErrProcess(e1, "this is stop_rec() error");
				}
				if (sec > 1000) {
					// 透過執行緒上傳聲音檔
					new VoiceProcess.UPloadSync().execute(notifyID, (int) sec);
				} else {
					Message end_rec_msg = new Message();
					end_rec_msg.what = 444;
					this.Out_handler.sendMessage(end_rec_msg);
					Message hide_pd_msg = new Message();
					hide_pd_msg.what = 446;
					this.Out_handler.sendMessage(hide_pd_msg);
				}
			}
		} catch (Exception e) {
			Toast.makeText(this.self, "galsarex_error00000108", Toast.LENGTH_SHORT).show();
			Error_log.ipart_ErrProcess(e, "this is stop_rec() error");
			return false;
		}
		return true;
	}

	/**
	 * Reads the part between the first and last underscore, e.g. "12_3360_4200" gives 3360. With
	 * no underscore it returns -1; with a single underscore the start index passes the end index
	 * and substring throws.
	 */
	static public int getSizeFromName(String name) {
		if (name != null) {
			int sp = name.indexOf("_") + 1;
			int ep = name.lastIndexOf("_");
			if (sp > -1 && ep > -1)
				return Integer.parseInt(name.substring(sp, ep));
		}
		return -1;
	}

	/**
	 * Reads everything after the last underscore as milliseconds and rounds up to seconds, e.g.
	 * "a_4200" gives 5. Any trailing text such as ".amr" makes parsing fail, which returns 0.
	 */
	static public int getSecondFromName(String name) {
		if (name != null) {
			int sp = name.lastIndexOf("_") + 1;
			int ep = name.length();
			if (sp > -1 && ep > -1) {
				try {
					return (int) Math.ceil(Integer.parseInt(name.substring(sp, ep)) / 1000.0);
				} catch (Exception e) {
					return 0;
				}
			}
		}

		return 0;
	}

	public boolean isPlaying() {
		return isPlaying;
	}

	public void release_res() {
		if (mediaRecorder != null) {
			mediaRecorder.release();
			mediaRecorder = null;
		}
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * Defers release to the completion listener instead of cutting the current clip short.
	 */
	public void setKillSelf() {
		this.killSelf = true;
	}

	/**
	 * value[0] is the notify id and value[1] the length in milliseconds. The auto-stop passes only
	 * the id, so the missing index falls back to 30000.
	 */
	public class UPloadSync extends AsyncTask<Integer, Integer, Integer> { // 傳送語音檔的Thread
		int notify_id = -1;
		int pid = -1;
		int second = 0;
		
		protected Integer doInBackground(Integer... value) {
			this.notify_id = value[0];
			try{
			this.second = value[1];
			}catch(Exception ee)
			{
				this.second = 30000;
			}
			// The loader is given the inner handler and the codes 1 and -1, which match that
			// handler's success and failure cases; pid is kept so onCancelled can stop the thread.
			HttpLoader myLoader = new HttpLoader("http://w20.voicemix.example/soundMixer.php?", handler, 1, -1);
			myLoader.set_paraData("amr", recodeFile);
			myLoader.set_paraData("s", String.valueOf(this.second));
			myLoader.set_appendData("notify_id", this.notify_id);
			pid = myLoader.setFilePost().start();
			return null;
		}

		@Override
		protected void onCancelled() {
			ThreadCenter.stopThread(pid);
			super.onCancelled();
		}
	}

	/**
	 * Downloads the path plus the ".mp3" suffix into the cache file named after the path; on the
	 * UI thread the result string is not used, and the voice file is checked instead.
	 */
	public class DLsynctask extends AsyncTask<String, String, String> { // 下載語音檔的Thread
		String dl_path = "";

		protected String doInBackground(String... data) {
			if (data == null) {
				return null;
			}
			dl_path = data[0];
			try {

				File tmpFile = new File(AppConfig.CACHE_DIR, RareFunction.getFileNameFromUrl(data[0]));
				RareFunction.debug("URL PATH:" + data[0] + sub_name, 1);
				RareFunction.debug("SAVE PATH:" + tmpFile.getAbsolutePath(), 1);
				// A null result makes write throw; the catch below then returns null.
				byte[] bin = getByteArrayFromUrl(data[0] + sub_name);
				tmpFile.createNewFile();
				OutputStream ops = new FileOutputStream(tmpFile);
				try {
					ops.write(bin);
					ops.flush();
				} finally {
					ops.close();
				}
				return tmpFile.getAbsolutePath();
			} catch (Exception e) {
				// Errors are logged only on SDK levels above 10.
				if (Build.VERSION.SDK_INT > 10) {
					Error_log.ipart_ErrProcess(e);
				}
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			if (handler != null) {
				Message msg = new Message();
				msg.what = VoiceProcess.VOICE_DLFAIL_EVENT;
				handler.sendMessage(msg);
			}
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			if (handler != null) {
				Message msg = new Message();
				msg.what = VoiceProcess.VOICE_DLSTART_EVENT;
				handler.sendMessage(msg);
			}
			super.onPreExecute();
		}

		/**
		 * Runs on the UI thread after the download. Success builds a player, starts it, sends
		 * VOICE_DLOK_EVENT and starts the animation; an empty or missing file sends
		 * VOICE_DLFAIL_EVENT and shows a system notice instead.
		 */
		protected void onPostExecute(String result) {
			try {
				RareFunction.debug("FILE [" + voice.length() + "]" + voice.getAbsolutePath(), (voice.isFile() ? 2 : 4));
				if (voice.isFile() && voice.length() > 0) {
					RareFunction.debug("FILE OK:", 2);

					try {
						mediaPlayer = new MediaPlayer();
						mediaPlayer.setOnErrorListener(err1);
					} catch (Exception e1) {
						e1.printStackTrace();
						mediaPlayer.release();
						mediaPlayer = new MediaPlayer();
						mediaPlayer.setOnErrorListener(err1);
					}

					FileInputStream fis = new FileInputStream(voice);
					mediaPlayer.setDataSource(fis.getFD());
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
					mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer arg0) {
							isPlaying = false;
							OtherPlaying = false;
							btn_play.setBackgroundResource(stoping);
							if (killSelf)
								release_res();
						}
					});
					mediaPlayer.prepare();
					mediaPlayer.start();

					if (handler != null) {
						Message msg = new Message();
						msg.what = VoiceProcess.VOICE_DLOK_EVENT;
						handler.sendMessage(msg);
					}
					btn_play.setBackgroundResource(playing);
					AnimationDrawable vAnimation = (AnimationDrawable) btn_play.getBackground();
					vAnimation.stop();
					vAnimation.start();
					isPlaying = true;
					OtherPlaying = true;

				} else {
					RareFunction.debug("FILE NOT OK:", 2);
					if (handler != null) {
						Message msg = new Message();
						msg.what = VoiceProcess.VOICE_DLFAIL_EVENT;
						handler.sendMessage(msg);
					}
					CommonFunction.addSystemNotice(self, self.getString(R.string.ezdating_string00000201), "galsarex_error00000107");
				}
			} catch (IllegalStateException e) {
				Error_log.ipart_ErrProcess(e, "download IllegalStateException fail");
			} catch (IOException e) {
				Error_log.ipart_ErrProcess(e, "download IOException fail");
			} catch (Exception e) {
				Error_log.ipart_ErrProcess(e, "download Exception fail");
			}
			super.onPostExecute(result);
		}

		/**
		 * Returns the body only for status 200 with more than 100 bytes; every other outcome,
		 * including a network flag set to off, returns null.
		 */
		byte[] getByteArrayFromUrl(final String _url) {
			if (!AppConfig.NETWORK_WORK) {
				return null;
			}
			HttpClient down_client = null;
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				IpartHttp mClient = new IpartHttp();
				try {
					down_client = mClient.getNewHttpClient();
				} catch (Exception ce) {
				}
				URI uri = new URI(_url);
				HttpGet get = new HttpGet(uri);
				get.setHeader("User-Agent", AppConfig.USER_AGENT_STR);
				HttpResponse responsePOST = down_client.execute(get);
				if (responsePOST.getStatusLine().getStatusCode() == 200) {
					InputStream in = responsePOST.getEntity().getContent();
					byte[] temp = new byte[1024];
					int rn = 0;
					while ((rn = in.read(temp)) != -1) {
						baos.write(temp, 0, rn);
						downloadSize += rn;
						if (handler != null) {
							Message msg = new Message();
							msg.what = VoiceProcess.VOICE_DL_EVENT;
							msg.arg1 = downloadSize;
							// Each 1024-byte read posts a progress event with the running total
							// and this fixed divisor.
							msg.arg2 = 3360;
							msg.obj = _url;
							handler.sendMessage(msg);
						}
					}
					if (baos.toByteArray().length > 100) {
						down_client.getConnectionManager().closeExpiredConnections();
						down_client.getConnectionManager().shutdown();
						return baos.toByteArray();
					} else {
						down_client.getConnectionManager().shutdown();
					}
				}
			} catch (ConnectTimeoutException ce) {
				// Connection timeouts go to the image center's failure event instead of the error
				// log.
				IpartImageCenter.Download_fail_event();
			} catch (Exception e) {
				Error_log.ipart_ErrProcess(e, _url);
			}
			// Cleanup for every path that did not return data; the success path shuts the client
			// down before returning.
			if (down_client != null) {
				down_client.getConnectionManager().closeExpiredConnections();
				down_client.getConnectionManager().shutdown();
			}
			return null;
		}
	}

	/* 聲音播放異常處理 */
	public MediaPlayer.OnErrorListener err1 = new MediaPlayer.OnErrorListener() {

		@Override
		public boolean onError(android.media.MediaPlayer mp, int pwhat, int pextra) {
			// Returning true marks the error as handled, so the completion listener is not called
			// for it; the flags it would clear are cleared here.
			mp.release();
			// Clearing the field makes the next play() build a fresh player from the file instead
			// of resuming this one.
			mediaPlayer = null;
			isPlaying = false;
			OtherPlaying = false;
			btn_play.setBackgroundResource(stoping);
			Toast.makeText(self, "galsarex_error00000108", Toast.LENGTH_SHORT).show();
			return true;
		}
	};

	/* 聲音錄製異常處理 */
	public MediaRecorder.OnErrorListener err2 = new MediaRecorder.OnErrorListener() {

		@Override
		public void onError(android.media.MediaRecorder mr, int what, int extra) {
			// Releases the recorder it receives and shows the same error toast code as playback
			// errors.
			mr.release();
			Toast.makeText(self, "galsarex_error00000108", Toast.LENGTH_SHORT).show();
		}
	};
}
