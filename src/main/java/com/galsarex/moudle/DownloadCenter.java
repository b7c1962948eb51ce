/*
 * Runs a download batch on its own thread. addDownBox queues DownloadBox items, and run keeps the
 * worker slots filled with Download_process threads that poll the shared queue until it is empty.
 * It then waits for every worker to end, fills the progress bar and shows a completion dialog. The
 * dialog's button sends 888 to the caller's Main_handler. Workers report each stored item through
 * over_count and message 1 on handler.
 */
package com.galsarex.moudle;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.galsarex.db.ChatPicDB;
import com.galsarex.function.RareFunction;
import com.galsarex.obj_class.DownloadBox;
import com.galsarex.ui.TextProcessbar;

import galsarex.com.eddate.R;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DownloadCenter extends Thread
{
	Activity	context;
	ChatPicDB	db;
	private boolean		inDownload	= false;

	int			over_count	= 0;
	int			get_count	= 0;

	Queue<DownloadBox>	online_quene	= new ConcurrentLinkedQueue<DownloadBox>();

	/**
	 * The length caps concurrent workers. A slot is filled while it is null or its worker has
	 * ended, so each slot runs at most one worker at a time.
	 */
	Download_process[]	DP				= new Download_process[3];

	ProgressDialog		m_progress		= null;
	Handler				Main_handler	= null;

	TextProcessbar		myProgressBar;
	int					myProgress		= 0;																	// 進度條

	public DownloadCenter(Activity context, Handler Main_handler, TextProcessbar myProgressBar)
	{
		this.context = context;
		this.db = new ChatPicDB(context);
		this.Main_handler = Main_handler;
		this.myProgressBar = myProgressBar;
	}

	public void addDownBox(DownloadBox in_value)
	{
		online_quene.add(in_value);
		Message m = new Message();
		m.what = 1;
		// Adding an item enlarges the progress denominator, so the shown percentage can drop.
		handler.sendMessage(m);
	}

	public void run()
	{

		try
		{

			while (online_quene.size() > 0)
			{
				for (byte i = 0; i < DP.length; i++)
				{
					if (DP[i] == null || !DP[i].isAlive())
					{
						DP[i] = new Download_process(this);
						DP[i].setDaemon(true);
						DP[i].setPriority(Thread.MIN_PRIORITY);
						DP[i].start();
					}
				}
				// Dead slots are refilled each second while items remain.
				sleep(1000); // 每次啟動 Download_process 間隔
			}

			// Polls every 500 ms until no slot holds a live worker, so the completion message
			// comes after the last store.
			boolean done = false;
			while (!done)
			{
				done = true;
				for (byte i = 0; i < DP.length; i++)
				{
					if (DP[i] != null && DP[i].isAlive())
						done = false;

				}
				sleep(500);
			}

			myProgressBar.setProgress(100);
			Message m = new Message();
			m.what = -1;
			handler.sendMessage(m);

			RareFunction.debug("AiOut", "下載完成", 2);
		} catch (InterruptedException e)
		{
			;
		}
	}

	// Handler Connect
	Handler	handler	= new Handler()
					{
						// The no-argument Handler binds to the Looper of the thread that
						// constructs DownloadCenter, which must have one, and both cases run on
						// that thread.
						public void handleMessage(Message msg)
						{
							switch (msg.what)
							{

							case 1:

								// Items taken plus items still queued form the divisor. Example:
								// over_count 2, get_count 4 and 2 queued give 200/6 = 33; Math.max
								// keeps the divisor at least 1.
								int Pross = (over_count * 100) / Math.max(1, get_count + online_quene.size());
								myProgressBar.setProgress(Pross);
								break;
							case -1:
								if (m_progress != null)
								{
									m_progress.dismiss();
									m_progress = null;
								}

								// When the activity is finishing no dialog appears, so
								// Main_handler never gets 888.
								if (!context.isFinishing())
								{
									AlertDialog.Builder d = new AlertDialog.Builder(context);
									d.setTitle(context.getResources().getString(R.string.ezdating_string00000201));
									d.setMessage("galsarex_error00000524");
									d.setPositiveButton(R.string.ezdating_string00000148,
											new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											dialog.dismiss();
											if (Main_handler != null)
											{
												Message msg = new Message();
												msg.what = 888;
												Main_handler.sendMessage(msg);
											}
										}
									});
									d.show();
								}
								break;

							}
						};
					};

}
