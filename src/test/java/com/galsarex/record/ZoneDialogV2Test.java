package com.galsarex.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Spinner;

import galsarex.com.eddate.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.Start;

@RunWith(RobolectricTestRunner.class)
public class ZoneDialogV2Test {
	@Test
	public void countryCityAndZoneChosenComeBackToTheCaller() throws Exception {
		Start.freshBackend();
		// the caller hands over the countries as the place call gave them
		String countries = Start.get("/gt/location/index.php?type=big3", null);
		Intent call = new Intent(RuntimeEnvironment.getApplication(), ZoneDialogV2.class).putExtra("json", countries);
		ZoneDialogV2 dialog = Start.screen(ZoneDialogV2.class, call);
		// the member chooses once the dialog shows the first country's cities
		assertTrue(Start.runUntil(10000, () -> ((Spinner) dialog.findViewById(R.id.spn_city)).getCount() > 1));

		choose(dialog, R.id.spn_country, "Japan");
		choose(dialog, R.id.spn_city, "Osaka");
		choose(dialog, R.id.spn_zone, "Chuo");
		dialog.findViewById(R.id.btn_ok).performClick();

		assertTrue(dialog.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		Bundle got = shadowOf(dialog).getResultIntent().getExtras();
		assertEquals("4", got.getString("country"));
		assertEquals("Japan", got.getString("country_c"));
		assertEquals("402", got.getString("city"));
		assertEquals("Osaka", got.getString("city_c"));
		assertEquals("40202", got.getString("zone"));
		assertEquals("Chuo", got.getString("zone_c"));
	}

	/**
	 * Waits for the spinner to list the place (its list comes from the backend) and picks it; a
	 * selection is reported twice here, so a late second list resets the choice and it is made again.
	 */
	private static void choose(Activity dialog, int spinnerId, String place) throws Exception {
		Spinner spinner = dialog.findViewById(spinnerId);
		for (int tries = 0; tries < 5; tries++) {
			assertTrue(place, Start.runUntil(10000, () -> position(spinner, place) > -1));
			spinner.setSelection(position(spinner, place));
			Start.runUntil(1000, () -> false);
			if (place.equals(String.valueOf(spinner.getSelectedItem())))
				return;
		}
		fail(place + " stays unchosen");
	}

	private static int position(Spinner spinner, String place) {
		for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++) {
			if (place.equals(String.valueOf(spinner.getAdapter().getItem(i))))
				return i;
		}
		return -1;
	}
}
