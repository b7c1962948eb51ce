package com.galsarex.Interest;

import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galsarex.part.MainActivity;

import galsarex.com.eddate.R;

import java.util.ArrayList;
import java.util.List;

import backend.Account;
import backend.Backend;
import backend.InterestArea;
import start.Start;

/** What the interest tests share: members, the main screen of one logged in, and what a screen shows. */
final class Meet {
	static Backend backend;
	static InterestArea area;

	private Meet() {
	}

	static void fresh() throws Exception {
		backend = Start.freshBackend();
		area = backend.area(InterestArea.class);
	}

	static Account member(String name, String gender, String birth, String city) {
		Account a = Start.member(name, gender);
		a.birth = birth;
		a.city = city;
		return a;
	}

	/** The main screen of the member, logged in through the login screen, once its first tab has loaded. */
	static MainActivity login(Account a) throws Exception {
		MainActivity main = Start.main(a);
		Start.runUntil(2000, () -> false);
		return main;
	}

	static Fragment shown(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.frag_display);
	}

	/** The names on the cards, the top card first. */
	static List<String> cards(MainActivity main) {
		ViewGroup stack = (ViewGroup) shown(main).getView().findViewById(R.id.div_photo);
		List<String> l = new ArrayList<String>();
		for (int i = stack.getChildCount() - 1; i >= 0; i--) {
			String t = ((TextView) stack.getChildAt(i).findViewById(R.id.tv_nickname)).getText().toString();
			l.add(t.substring(0, t.indexOf('.')));
		}
		return l;
	}
}
