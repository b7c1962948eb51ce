/*
 * dp times densityDpi over 160: 10 dp at 480 dpi gives 30 px.
 */
package com.ed.mvc.tool;

import android.content.Context;

public class MathTool {
	public static float convertDpToPixel(float dp, Context context) {
		return dp * context.getResources().getDisplayMetrics().densityDpi / 160f;
	}
}
