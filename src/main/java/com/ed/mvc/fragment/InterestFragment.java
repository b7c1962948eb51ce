package com.ed.mvc.fragment;

import com.galsarex.Interest.Interest;
import com.galsarex.part.IpartFragment;

/**
 * The interest tab: the swipe cards of Interest under the name MainActivity shows.
 */
public class InterestFragment extends Interest {

	public static IpartFragment newInstance() {
		return new InterestFragment();
	}
}
