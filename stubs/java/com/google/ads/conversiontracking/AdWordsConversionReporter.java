// Stand-in for Google's AdWords conversion tracking (com.google.ads.conversiontracking.AdWordsConversionReporter),
// which no registry serves. Ad services are not rebuilt: the conversion goes to the log only.
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

public class AdWordsConversionReporter {

	public static void reportWithConversionId(Context context, String conversionId, String label, String value,
			boolean isRepeatable) {
		Log.d("AdWords", "conversion " + conversionId + " label=" + label + " value=" + value + " repeatable=" + isRepeatable);
	}
}
