/*
 * Provides an init method taking an activity, whose body is empty.
 */
package com.galsarex.test;

import android.app.Activity;

public class JohnTestMode {
	
	public void init(Activity activity){
	}
}
