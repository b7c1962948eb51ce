/*
 * Records voice clips to AMR files and plays clips attached to chat messages, reporting progress
 * through a RecorderListener. A recording runs from startRecorder to stopRecorder or
 * cancelRecorder, and stopRecorder hands the file to the listener only when more than a second has
 * passed. Playback toggles per message: a local file plays at once, while a remote clip is first
 * downloaded into the cache on a worker thread and then played on the UI thread. While a clip
 * plays, a Timer counts the message's remaining seconds down. The Context must be an Activity,
 * because the worker and timer threads post to its UI thread.
 */
package com.ed.mvc.controller;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;

import com.galsarex.config.AppConfig;
import com.galsarex.function.RareFunction;
import com.galsarex.imv2.IMV2_MessageInfo;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.moudle.IpartHttp;
import com.galsarex.record.Error_log;
import com.ed.mvc.listener.RecorderListener;
import com.ed.mvc.type.RecorderStatus;

import galsarex.com.eddate.R;

import java.io.BufferedInputStream;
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

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;

public class RecorderController {

    /**
     * Current playback instance. It is null when nothing is playing, and again after completion, a
     * stop or a failure.
     */
    private MediaPlayer mPlayer;
    private MediaRecorder mediaRecorder;

    private Context mContext;
    private File recodeFile; //语音文件

    /**
     * Only one clip plays at a time: while this is true, a play request for a message not marked
     * PLAYING is ignored.
     */
    private boolean isPlaying = false; //正在播放录音
    /**
     * Stops startRecorder from starting twice. stopRecorder and cancelRecorder clear it.
     */
    private boolean isRecordering = false;

    private RecorderTimerTask timeTask;
    private Timer timer;
    /**
     * Compared with the stop time, so that clips of one second or less are rejected.
     */
    private long startMillis; //录音开始时间的标记
    private RecorderListener listener;

    /**
     * Extension of each recorded file, matching the AMR_NB format set in startRecorder.
     */
    String sub_name=".amr";//amr


    public RecorderController(Context context,RecorderListener listener){
        this.mContext = context;
        this.listener = listener;
    }

    /**
     * Ignored while a recording is running. Each clip gets a new file named after the current
     * millis plus ".amr" under cache/GalsaRex.
     */
    public void startRecorder() {
        if(isRecordering){
            return;
        }
        try {
            isRecordering = true;
            startMillis = System.currentTimeMillis(); //开始录音的时间
            String fileName = System.currentTimeMillis() + sub_name;
            File directory = mContext.getCacheDir();
            File storageDirectory = new File(directory.getAbsolutePath() + "/GalsaRex");

            if (!storageDirectory.exists()) {
                storageDirectory.mkdirs();
            }
            recodeFile = new File(directory.getAbsolutePath() + "/GalsaRex/" + fileName);

            // MediaRecorder needs this order: source, output format, encoder, output file,
            // prepare, start.
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mediaRecorder.setOutputFile(recodeFile.getAbsolutePath());
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Stops and releases the recorder without notifying the listener; the partial file stays in
     * the cache.
     */
    public void cancelRecorder() {
        if (mediaRecorder != null) {
            try {
                isRecordering = false;
                mediaRecorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mediaRecorder.release();
                mediaRecorder = null;
            }
        }

    }

    /**
     * Example: stopping 800 ms after start calls timeError, while stopping 1500 ms after start
     * calls recorderComplete with the file. In both cases the recorder is released even when stop
     * throws, which MediaRecorder does when nothing was captured.
     */
    public void stopRecorder() {
        if (mediaRecorder != null) {
            long endMillis = System.currentTimeMillis();

            if(endMillis-startMillis>1000) {
                try {
                    isRecordering = false;
                    mediaRecorder.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    mediaRecorder.release();
                    mediaRecorder = null;
                }
                //这边检查完成后，要通知外面继续处理
                listener.recorderComplete(recodeFile);
            }else{
                try {
                    isRecordering = false;
                    mediaRecorder.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    mediaRecorder.release();
                    mediaRecorder = null;
                }
                listener.timeError();
            }
        }
    }

    /**
     * 播放AMR录音
     */
    public void playAMR(final IMV2_MessageInfo msg) {
        // A second tap on a playing message stops it. The player is released, the countdown is
        // reset to -1, and the timer is cancelled so no more ticks reach the listener.
        if(msg.recorderStatus==RecorderStatus.PLAYING){
            mPlayer.stop();
            mPlayer.release();
            mPlayer=null;

            msg.recorderStatus=RecorderStatus.STOP;
            msg.playingsecond=-1;
            isPlaying = false;
            listener.notifiStatus();

            if (timer != null) {
                timer.cancel();
                timer = null;
            }

            if (timeTask != null) {
                timeTask.cancel();
                timeTask = null;
            }
        }else {
            if (isPlaying) {
                return;
            }

            isPlaying = true;

            // A recorded clip still on the device is played directly. Otherwise msg_extradata is
            // used as the download URL.
            if (msg.localRecorder != null) {

                playAMR(msg.localRecorder, msg);
            } else {
                Thread t=new Thread(DownloadAMR(msg.msg_extradata,msg));
                t.start();
            }
        }
    }



    /**
     * 播放语音
     */
    public void playAMR(final File recodeFile,final IMV2_MessageInfo msg) {
        // The stream can be closed right after setDataSource, because MediaPlayer keeps its own
        // copy of the descriptor. Preparation is asynchronous and playback starts in onPrepared,
        // so the status changes to PLAYING only once the file is ready.
        mPlayer = new MediaPlayer();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            FileInputStream inputStream = new FileInputStream(recodeFile);
            try {
                mPlayer.setDataSource(inputStream.getFD());
            } finally {
                inputStream.close();
            }
            mPlayer.prepareAsync();
            // On completion the player releases itself, and the message, the flag and the timer
            // return to idle, the same cleanup as a manual stop.
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    RareFunction.debug("recorder onCompletion");
                    mp.release();
                    mPlayer = null;
                    msg.recorderStatus = RecorderStatus.STOP;
                    msg.playingsecond=-1;
                    isPlaying = false;
                    listener.notifiStatus();

                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }

                    if (timeTask != null) {
                        timeTask.cancel();
                        timeTask = null;
                    }
                }
            });

            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    RareFunction.debug("recorder start");
                    msg.recorderStatus = RecorderStatus.PLAYING;
                    timer = new Timer();
                    timeTask = new RecorderTimerTask(msg);
                    // The first tick comes after one second and the rest every second after that,
                    // counting down from the message's length.
                    timer.schedule(timeTask, 1000, 1000);
                    listener.notifiStatus();
                    mp.start();
                }
            });

        } catch (Exception e) {
            // A failure here releases the player and clears isPlaying, so later taps can play
            // again. The message status is left as it was.
            e.printStackTrace();
            mPlayer.release();
            mPlayer = null;
            isPlaying = false;
        }
    }

    /**
     * Ticks on the Timer thread and posts each update to the UI thread. Example: with second = 3
     * the notifications see 3, 2, 1 and 0. After that playingsecond is -1, and later ticks do
     * nothing until completion or a stop cancels the timer.
     */
    private class RecorderTimerTask extends TimerTask {

        private IMV2_MessageInfo msg;

        public RecorderTimerTask(IMV2_MessageInfo msg){
            this.msg = msg;
            this.msg.playingsecond = this.msg.second;
        }

        @Override
        public void run() {
            RareFunction.debug("recorder RecorderTimerTask");

            if(msg.playingsecond>=0){
                ((Activity)mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.notifiStatus();
                        msg.playingsecond--;
                    }
                });
            }

        }
    }

    /**
     * Returns the download job for a remote clip. It runs on its own thread, so every listener
     * call and every playback start is posted to the UI thread.
     */
    Runnable DownloadAMR(final String url, final IMV2_MessageInfo msg){
        return new Runnable() {
            @Override
            public void run() {

                // The cache file name is derived from the URL's file name, so a clip downloaded
                // once is played from disk on later taps.
                String filename = RareFunction.getFileNameFromUrl(url).replaceAll(".amr","1550.amr");
                final File bufFile = new File(mContext.getCacheDir(), filename);
                if(bufFile.exists()){
                    ((Activity)mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            playAMR(bufFile, msg);
                        }
                    });
                }else{
                    // DOWNLOADING is reported before the request starts, so the UI can mark the
                    // message while it waits.
                    msg.recorderStatus=RecorderStatus.DOWNLOADING;
                    ((Activity)mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.notifiStatus();
                        }
                    });
                    try {

                        // HttpLoader only supplies its configured OkHttp client; the request
                        // itself is built here. A non-2xx status is turned into an IOException, so
                        // it takes the same failure path as a network error.
                        HttpLoader mloader=new HttpLoader(url, null, 0, 0);
                        OkHttpClient client = mloader.getOkHttpClient(true);

                        Request request = new Request.Builder()
                                .url(url)
                                .build();
                        Response response = client.newCall(request).execute();
                        try {
                            if (!response.isSuccessful()) {
                                throw new IOException("HTTP " + response.code());
                            }
                            InputStream is = response.body().byteStream();
                            BufferedInputStream bis=new BufferedInputStream(is);

                            final OutputStream os= new FileOutputStream(bufFile);

                            try {
                                byte[] buffer = new byte[1024];
                                int len;
                                // Copies the body in 1 KB chunks. Both streams and the response
                                // body are closed even when the copy fails.
                                while((len=bis.read(buffer))!=-1){
                                    os.write(buffer, 0, len);
                                }
                                os.flush();
                            } finally {
                                os.close();
                                bis.close();
                            }
                        } finally {
                            response.body().close();
                        }

                        ((Activity)mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                playAMR(bufFile, msg);
                            }
                        });
                    }catch(Exception e){
                        // The partial file is deleted, so the next tap downloads again instead of
                        // playing a truncated clip. The flag and status return to idle, and a
                        // toast reports the failure.
                        e.printStackTrace();
                        bufFile.delete();
                        isPlaying = false;
                        msg.recorderStatus=RecorderStatus.STOP;
                        ((Activity)mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.notifiStatus();
                                String msg401=mContext.getString(R.string.ezdating_string00000236);
                                RareFunction.ToastMsg(mContext, msg401);
                            }
                        });
                    }
                }
            }
        };
    }

    /**
     * Fetches a URL with the Apache client and returns the body only for status 200 with more than
     * 100 bytes. Smaller bodies, other statuses, a disabled network flag or any error give null.
     * Whenever a client was created, its connection manager is shut down before the method
     * returns.
     */
    byte[] getByteArrayFromUrl(String url) {
        if (!AppConfig.NETWORK_WORK) {
            return null;
        }
        HttpResponse response = null;

        HttpClient httpClient = null;

        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            IpartHttp allClient;
            allClient = new IpartHttp();

            try {
                httpClient = allClient.getNewHttpClient();
            } catch (Exception e) {
            }
            URI uri = new URI(url);

            HttpGet httpGet = new HttpGet(uri);
            httpGet.setHeader("User-Agent", AppConfig.USER_AGENT_STR);
            response = httpClient.execute(httpGet);

            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                InputStream inputStream = response.getEntity().getContent();

                byte[] buffer = new byte[1024];
                int len;
                while ((len = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, len);
                }

                if (outputStream.toByteArray().length > 100) {
                    httpClient.getConnectionManager().closeExpiredConnections();

                    httpClient.getConnectionManager().shutdown();
                    return outputStream.toByteArray();
                }
                httpClient.getConnectionManager().shutdown();
            }

        } catch (ConnectTimeoutException e) {
        } catch (Exception e) {
            Error_log.ipart_ErrProcess(e, url);
        }

        if (httpClient != null) {

            httpClient.getConnectionManager().closeExpiredConnections();

            httpClient.getConnectionManager().shutdown();
        }
        return null;
    }
}
