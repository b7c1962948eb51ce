package com.galsarex.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A horizontal ProgressBar that writes its progress as a percentage in its middle. setProgress
 * may be called from any thread; the text is drawn from the current progress.
 */
public class TextProcessbar extends ProgressBar {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public TextProcessbar(Context context) {
		this(context, null);
	}

	public TextProcessbar(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.progressBarStyleHorizontal);
	}

	public TextProcessbar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		paint.setColor(Color.BLACK);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Tall enough for the text, which a thin horizontal bar may not be.
		int textHeight = (int) (paint.descent() - paint.ascent()) + getPaddingTop() + getPaddingBottom();
		if (getMeasuredHeight() < textHeight) {
			setMeasuredDimension(getMeasuredWidth(), resolveSize(textHeight, heightMeasureSpec));
		}
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int max = getMax();
		String text = (max > 0 ? getProgress() * 100 / max : 0) + "%";
		float y = getHeight() / 2f - (paint.descent() + paint.ascent()) / 2f;
		canvas.drawText(text, getWidth() / 2f, y, paint);
	}
}
