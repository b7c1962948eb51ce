/*
 * Worker thread that drains the queue it shares with its DownloadCenter. It polls an item, fetches
 * its bytes over HTTP and writes them into ChatPicDB. Type 1 items fill a cache_receiver_data row
 * keyed by entry_ID. Type 2 items fetch an on and an off image for a cache_receiver row keyed by
 * library_ID. Each stored item raises the center's over_count and posts message 1 to its handler.
 * A row that can be neither inserted nor updated is re-queued while its try_count allows. The HTTP
 * client is created on the first fetch, reused for the life of the thread and closed when run
 * ends.
 */
package com.galsarex.moudle;

import android.app.Activity;
import android.content.ContentValues;
import android.net.http.AndroidHttpClient;
import android.os.Message;
import android.widget.Toast;

import com.galsarex.config.AppConfig;
import com.galsarex.config.UserConfig;
import com.galsarex.db.ChatPicDB;
import com.galsarex.function.RareFunction;
import com.galsarex.obj_class.DownloadBox;
import com.galsarex.record.Error_log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.Queue;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;

class Download_process extends Thread
{

	DownloadCenter	center			= null;
	AndroidHttpClient	client		= null;
	Queue<DownloadBox>	online_quene	= null;
	Activity	context;
	ChatPicDB	db;

	/**
	 * All workers of one center share its activity, queue and database.
	 */
	public Download_process(DownloadCenter dc)
	{
		center = dc;
		this.context = center.context;
		online_quene = center.online_quene;
		db = center.db;
	}

	public void run()
	{

		try
		{
			DownloadBox TMP_IN;

			// Another worker can empty the queue between the size check and the poll, so poll may
			// return null; that pass then only sleeps.
			while (online_quene.size() > 0)
			{

				synchronized (online_quene)
				{
					TMP_IN = online_quene.poll();
					// get_count counts each item once, on its first poll with try_count 0, so
					// retries do not inflate the progress divisor.
					if (TMP_IN != null && TMP_IN.try_count == 0) center.get_count++;
				}

				if (TMP_IN != null && db != null)
				{
					TMP_IN.bmpRes = getByteArrayFromUrl(TMP_IN.url);

					if (TMP_IN.download_type == 2)
					{
						// With no url2, the first URL is fetched again and used for both images.
						if (TMP_IN.url2 != null)
							TMP_IN.bmpRes2 = getByteArrayFromUrl(TMP_IN.url2);
						else
							TMP_IN.bmpRes2 = getByteArrayFromUrl(TMP_IN.url);
					}

					// A failed or too-short fetch drops the item, as does a type 2 item whose
					// second image failed. Such an item is neither counted nor re-queued.
					if (TMP_IN.bmpRes != null)
					{

						if (TMP_IN.download_type == 1)
						{
							ContentValues initialValues = new ContentValues();
							initialValues.put("entry_ID", TMP_IN.id);
							initialValues.put("Uno", UserConfig.getInstance().UNO);
							initialValues.put("library_ID", TMP_IN.type);
							initialValues.put("url", TMP_IN.url);
							initialValues.put("entry_DATA", TMP_IN.bmpRes);
							// A -1 from insert falls back to updating the row whose entry_ID
							// matches.
							if (db.insert("cache_receiver_data", initialValues) == -1)
							{
								String[] mIndex2 =
								{ TMP_IN.id };
								// Example: try_count 0 passes the check and becomes 1; after the
								// fifth re-queue it is 5, so a sixth failure drops the item.
								if (db.update("cache_receiver_data", initialValues, "entry_ID", mIndex2) < 1)
								{
									// retry up to 5 times
									if (TMP_IN.try_count++ < 5)
									{
										RareFunction.debug("AiOut", "Reload", 3);

										online_quene.add(TMP_IN);
									}
								} else
								{
									Message m = new Message();
									m.what = 1;
									center.over_count++;
									center.handler.sendMessage(m);
								}

							} else
							{
								Message m = new Message();
								m.what = 1;
								center.over_count++;
								center.handler.sendMessage(m);
							}

						} else if (TMP_IN.download_type == 2 && TMP_IN.bmpRes2 != null)
						{

							ContentValues initialValues = new ContentValues();
							initialValues.put("library_ID", TMP_IN.type);
							initialValues.put("Uno", UserConfig.getInstance().UNO);
							initialValues.put("library_ICON_on", TMP_IN.bmpRes);
							initialValues.put("library_ICON_off", TMP_IN.bmpRes2);
							initialValues.put("update_DATE", System.currentTimeMillis());
							if (db.insert("cache_receiver", initialValues) == -1)
							{

								String[] mIndex3 =
								{ TMP_IN.type };
								if (db.update("cache_receiver", initialValues, "library_ID", mIndex3) < 1)
								{
									if (TMP_IN.try_count++ < 5)
									{
										// The toast is posted only while the activity is not
										// finishing; the item is re-queued either way.
										if (!context.isFinishing())
											context.runOnUiThread(new Runnable()
											{
												public void run()
												{
													Toast.makeText(context, "Reloading...", Toast.LENGTH_SHORT).show();
												}
											});

										// 重新加入佇列
										online_quene.add(TMP_IN);
									}
								} else
								{
									Message m = new Message();
									m.what = 1;
									center.over_count++;
									center.handler.sendMessage(m);
								}
							} else
							{
								Message m = new Message();
								m.what = 1;
								center.over_count++;
								center.handler.sendMessage(m);
							}

						}
					}
				}

				sleep(10);
			}

		} catch (Exception e)
		{
			// Any exception ends this worker; while DownloadCenter's first loop runs, it refills
			// the slot.
			;
		}

		if (client != null) client.close();

	}

	public byte[] getByteArrayFromUrl(String url)
	{

		// Returns null without a request when AppConfig.NETWORK_WORK is false.
		if (!AppConfig.NETWORK_WORK) return null;

		HttpResponse response = null;
		try
		{
			ByteArrayOutputStream outstream = new ByteArrayOutputStream();
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			// Set connect param
			if (client == null) client = AndroidHttpClient.newInstance("Android UserAgent");
			// Connect and socket timeouts both use IpartImageCenter.Timeout_Ms.
			client.getParams().setParameter("http.connection.timeout", IpartImageCenter.Timeout_Ms /*
																										 * 連線開啟最長秒數
																										 */);
			client.getParams().setParameter("http.socket.timeout", IpartImageCenter.Timeout_Ms /*
																									 * 串接最長秒數
																									 */);

			URI uri = new URI(url);
			HttpGet getRequest = new HttpGet(uri);
			getRequest.setHeader("User-Agent", AppConfig.USER_AGENT_STR);
			response = client.execute(getRequest);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{
				HttpEntity entity = response.getEntity();
				InputStream inputStream = entity.getContent();
				byte[] buffer = new byte[4096];
				int bytesRead = 0;
				while ((bytesRead = inputStream.read(buffer)) != -1)
				{
					outstream.write(buffer, 0, bytesRead);
				} // end while(...)

				// Bodies of 100 bytes or less count as failures: an 80-byte reply returns null,
				// while a 4,096-byte one returns its bytes.
				if (outstream.toByteArray().length > 100)
					return outstream.toByteArray();
				else
					return null;

			} else
			{
				return null;
			}

		} catch (ConnectTimeoutException cte)
		{
			// Timeouts fall through to null silently; other errors are first logged with the URL
			// through Error_log.
			;
		} catch (Exception E)
		{
			Error_log.ipart_ErrProcess(E, url);
		} finally
		{
			// The body is consumed on every path, so the client's pooled connection is freed for
			// the next fetch.
			try
			{
				if (response != null && response.getEntity() != null) response.getEntity().consumeContent();
			} catch (Exception e)
			{
				;
			}
		}
		return null;
	}

}
