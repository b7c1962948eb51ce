/*
 * Receives the install referrer broadcast, reports its campaign parameters to the app's server,
 * then hands the same intent to the Google Analytics CampaignTrackingReceiver and the
 * it.partytrack ReferrerReceiver. sendToIpart stores each parameter it finds in the static
 * MainActivity.campaignData map and posts the parameters with a device identifier and an MD5
 * token. The token hashes the salt, the identifier and five utm values in the fixed order source,
 * medium, term, content, campaign.
 */
package com.galsarex.part;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galsarex.config.AppConfig;
import com.galsarex.function.RareFunction;
import com.galsarex.moudle.AndroidUniqueCode;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.record.Error_log;
import com.google.android.gms.analytics.CampaignTrackingReceiver;

import it.partytrack.sdk.ReferrerReceiver;

import java.net.URLDecoder;
import java.util.Set;

public class GA_recevier extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null) {
			// Each extra is logged as a string for debugging.
			Set<String> keySet = intent.getExtras().keySet();
			for (String key : keySet) {
				RareFunction.debug("GA " + key + " = "+ intent.getExtras().getString(key), 4);
			}
			RareFunction.debug("GA Over", 4);
		}
		sendToIpart(context, intent);
		// Each SDK receiver is called directly with the same intent, after the server report has
		// been started.
		CampaignTrackingReceiver campaignTrackingReceiver = new CampaignTrackingReceiver();
		campaignTrackingReceiver.onReceive(context, intent);
		ReferrerReceiver partyRefTrack = new ReferrerReceiver();
		partyRefTrack.onReceive(context, intent);

	}

	void sendToIpart(Context context, Intent intent) {
		HttpLoader httpLoader = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/error_report/ga.php?", null, 1);

		StringBuffer googleString = new StringBuffer();
		Bundle b = intent.getExtras();

		// The device UUID is cached in AppConfig.PSTOKEN, so later calls reuse it.
		if (AppConfig.PSTOKEN == null) {
			AppConfig.PSTOKEN = AndroidUniqueCode.getDeviceUuid(context);
		}

		httpLoader.set_paraData("imei", AppConfig.PSTOKEN);
		//token = MD5(鹽值 + PSTOKEN + utm_source + utm_medium + utm_term + utm_content + utm_campaign)
		//有referrer時逐一解析其中的參數
		if (b.containsKey("referrer")) {

			// Slots start as empty strings, so a utm key missing from the referrer adds nothing to
			// the hashed text.
			String[] tmpSource = { "", "", "", "", "" }; //utm_source, utm_medium, utm_term, utm_content, utm_campaign

			try {
				// The referrer is URL-encoded as a whole and decoded once before splitting;
				// "utm_source%3Dx%26utm_medium%3Dy" becomes "utm_source=x&utm_medium=y".
				String referrer = URLDecoder.decode(b.getString("referrer"),	"UTF-8");

				String[] excampaign = referrer.split("&");

				for (String e : excampaign) {
					// Limit -1 keeps empty values, so "utm_term=" gives ["utm_term", ""]; a piece
					// with no '=' gets an empty value below.
					String[] ds = e.split("=", -1);
					if (ds.length < 2) {
						ds = new String[] { ds[0], "" };
					}

					// Every pair is sent as its own request parameter, known or not.
					httpLoader.set_paraData(ds[0], ds[1]);

					if ("utm_campaign".equals(ds[0])) {
						
						MainActivity.campaignData.put("utm_campaign", ds[1]);
						tmpSource[4] = ds[1];
						
					} else if ("utm_source".equals(ds[0])) {

						MainActivity.campaignData.put("utm_source", ds[1]);
						tmpSource[0] = ds[1];
					} else if ("utm_medium".equals(ds[0])) {

						MainActivity.campaignData.put("utm_medium", ds[1]);
						tmpSource[1] = ds[1];
					} else if ("utm_term".equals(ds[0])) {

						MainActivity.campaignData.put("utm_term", ds[1]);
						tmpSource[2] = ds[1];
					} else if ("utm_content".equals(ds[0])) {

						MainActivity.campaignData.put("utm_content", ds[1]);
						tmpSource[3] = ds[1];
					} else {
						// Unrecognized keys are stored in campaignData but are left out of the
						// token.
						MainActivity.campaignData.put(ds[0], ds[1]);
					}

				}
				
				String md5String = RareFunction.getMD5("YOUR_TOKEN_SALT"
						+ AppConfig.PSTOKEN + tmpSource[0] + tmpSource[1]
						+ tmpSource[2] + tmpSource[3] + tmpSource[4]);
				httpLoader.set_paraData("token", md5String);
				httpLoader.setPost().start();
			} catch (Exception e) {
				Error_log.ipart_ErrProcess(e);
			}

		} else { //沒有referrer時直接讀取utm參數
			try {
				// Values are read straight from the extras here; a missing key gives null, and
				// concatenation writes it into the hashed string as "null".
				String[] tmpSource = { "", "", "", "", "" };
				MainActivity.campaignData.put("utm_campaign", b.getString("utm_campaign"));
				tmpSource[4] = b.getString("utm_campaign");
				MainActivity.campaignData.put("utm_source", b.getString("utm_source"));
				tmpSource[0] = b.getString("utm_source");
				MainActivity.campaignData.put("utm_medium", b.getString("utm_medium"));
				tmpSource[1] = b.getString("utm_medium");
				MainActivity.campaignData.put("utm_term", b.getString("utm_term"));
				tmpSource[2] = b.getString("utm_term");
				MainActivity.campaignData.put("utm_content", b.getString("utm_content"));
				tmpSource[3] = b.getString("utm_content");
				
				String md5String = RareFunction.getMD5("YOUR_TOKEN_SALT"
						+ AppConfig.PSTOKEN + tmpSource[0] + tmpSource[1]
						+ tmpSource[2] + tmpSource[3] + tmpSource[4]);
				httpLoader.set_paraData("token", md5String);
				httpLoader.setPost().start();
				
			} catch (Exception e) {
				Error_log.ipart_ErrProcess(e);
			}

		}

	}


}
