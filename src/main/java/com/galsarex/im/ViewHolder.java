/*
 * Keeps one row's image view and text view together.
 */
package com.galsarex.im;

import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder {
	ImageView ib;
	TextView tv;
}
