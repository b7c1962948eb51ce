/*
 * Callback for a tap on a grid item, given its view and position.
 */
package com.galsarex.obj_class;

import android.view.View;

public interface FadeGridView_OnClickListener {
	void OnItemClick(View view, int position);
}
