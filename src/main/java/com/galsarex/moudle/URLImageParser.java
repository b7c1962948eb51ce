package com.galsarex.moudle;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.view.View;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 圖片網址解析器
 * 
 */
public class URLImageParser implements Html.ImageGetter {
	Context c;
	View container;

	/***
	 * Construct the URLImageParser which will execute AsyncTask and refresh the
	 * container
	 * 
	 * @param container
	 * @param c
	 */
	public URLImageParser(View container, Context c) {
		this.c = c;
		this.container = container;
	}

	/**
	 * Returns an empty placeholder at once. A separate AsyncTask per image downloads it, and
	 * onPostExecute fills in the placeholder on the UI thread.
	 */
	public Drawable getDrawable(String source) {
		URLDrawable urlDrawable = new URLDrawable();

		// get the actual source
		ImageGetterAsyncTask asyncTask = new ImageGetterAsyncTask(urlDrawable);

		asyncTask.execute(source);

		// return reference to URLDrawable which will asynchronously load the
		// image specified in the src tag
		return urlDrawable;
	}

	/**
	 *　圖片擷取異步工作 
	 */
	public class ImageGetterAsyncTask extends AsyncTask<String, Void, Drawable> {
		URLDrawable urlDrawable;

		public ImageGetterAsyncTask(URLDrawable d) {
			this.urlDrawable = d;
		}

		/**　
		 * 後台執行動作 
		 */
		@Override
		protected Drawable doInBackground(String... params) {
			String source = params[0];
			return fetchDrawable(source);
		}

		/****
		 * 後台動作完成後執行動作
		 */
		@Override
		protected void onPostExecute(Drawable result) {
			// A failed fetch leaves the placeholder empty, with no bounds set.
			if (result == null) {
				return;
			}
			// set the correct bound according to the result from HTTP call
			urlDrawable.setBounds(0, 0, 0 + result.getIntrinsicWidth(), 0
					+ result.getIntrinsicHeight());

			// change the reference of the current drawable to the result
			// from the HTTP call
			if (Build.VERSION.SDK_INT >= 16) {
				if (URLImageParser.this.container.getMinimumHeight() < result
						.getIntrinsicHeight()) {
					URLImageParser.this.container
							.setMinimumHeight(result.getIntrinsicHeight());

				}
			} else {

				if (URLImageParser.this.container.getHeight() < result
						.getIntrinsicHeight()) {
					URLImageParser.this.container
							.setMinimumHeight(result.getIntrinsicHeight());

				}

			}
			urlDrawable.drawable = result;

			// redraw the image by invalidating the container
			URLImageParser.this.container.invalidate();
		}

		/***
		 *  獲取網路圖片動作
		 * 
		 * @param urlString  網址
		 */
		public Drawable fetchDrawable(String urlString) { 
			InputStream is = null;
			try {


				// Any failure returns null, including a network error or an undecodable stream,
				// where createFromStream gives null and setBounds throws.
				is = fetch(urlString);
				Drawable drawable = Drawable.createFromStream(is,
						"src");
				drawable.setBounds(0, 0,
						0 + drawable.getIntrinsicWidth(),
						0 + drawable.getIntrinsicHeight());

				return drawable;
			} catch (Exception e) {
				return null;
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
			}
		}

		private InputStream fetch(String urlString) throws MalformedURLException, IOException {
			final DefaultHttpClient httpClient = new DefaultHttpClient();
			boolean opened = false;
			try {
				HttpGet request = new HttpGet(urlString);
				HttpResponse response = httpClient.execute(request);
				InputStream content = response.getEntity().getContent();
				opened = true;
				return new FilterInputStream(content) {
					@Override
					public void close() throws IOException {
						try {
							super.close();
						} finally {
							httpClient.getConnectionManager().shutdown();
						}
					}
				};
			} finally {
				if (!opened) {
					httpClient.getConnectionManager().shutdown();
				}
			}
		}

	}

}
