package com.galsarex.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.galsarex.obj_class.SeekBarChangeListener;

/**
 * A seek bar with two thumbs that pick a range of whole values from 0 to setValueMax. The thumbs
 * start at setDefaultMin / setDefaultMax (init() puts them back there). When the user drags a
 * thumb to another value, the listener gets SeekBarValueChanged(min, max).
 */
public class SeekBarWithTwoThumb extends View {
	private static final int TRACK_COLOR = 0xFFCCCCCC, RANGE_COLOR = 0xFFE5395C, THUMB_COLOR = 0xFFFFFFFF;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float radius, trackWidth;
	private int valueMax = 100;
	private int defaultMin = 0, defaultMax = 100;
	private int minValue = 0, maxValue = 100;
	/** The thumb being dragged: 0 none, 1 min, 2 max. */
	private int dragging = 0;
	private SeekBarChangeListener listener;

	public SeekBarWithTwoThumb(Context context) {
		this(context, null);
	}

	public SeekBarWithTwoThumb(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		radius = 12 * density;
		trackWidth = 4 * density;
	}

	public void setSeekBarChangeListener(SeekBarChangeListener listener) {
		this.listener = listener;
	}

	public void setValueMax(int max) {
		valueMax = Math.max(1, max);
		minValue = clamp(minValue);
		maxValue = clamp(maxValue);
		invalidate();
	}

	public void setDefaultMin(int value) {
		defaultMin = value;
		minValue = clamp(value);
		maxValue = Math.max(maxValue, minValue);
		invalidate();
	}

	public void setDefaultMax(int value) {
		defaultMax = value;
		maxValue = clamp(value);
		minValue = Math.min(minValue, maxValue);
		invalidate();
	}

	/** Puts both thumbs back on their defaults. */
	public void init() {
		minValue = clamp(Math.min(defaultMin, defaultMax));
		maxValue = clamp(Math.max(defaultMin, defaultMax));
		invalidate();
	}

	private int clamp(int value) {
		return Math.max(0, Math.min(valueMax, value));
	}

	private float valueToX(int value) {
		float usable = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * radius;
		return getPaddingLeft() + radius + usable * value / valueMax;
	}

	private int xToValue(float x) {
		float usable = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * radius;
		if (usable <= 0)
			return 0;
		return clamp(Math.round((x - getPaddingLeft() - radius) * valueMax / usable));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int h = resolveSize((int) (2 * radius) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
		setMeasuredDimension(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		float x1 = valueToX(minValue), x2 = valueToX(maxValue);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(trackWidth);
		paint.setColor(TRACK_COLOR);
		canvas.drawLine(valueToX(0), cy, valueToX(valueMax), cy, paint);
		paint.setColor(RANGE_COLOR);
		canvas.drawLine(x1, cy, x2, cy, paint);
		for (float x : new float[] { x1, x2 }) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(THUMB_COLOR);
			canvas.drawCircle(x, cy, radius - trackWidth / 2, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(RANGE_COLOR);
			canvas.drawCircle(x, cy, radius - trackWidth / 2, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled())
			return false;
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			float d1 = Math.abs(x - valueToX(minValue)), d2 = Math.abs(x - valueToX(maxValue));
			// On equal thumbs the side of the touch decides, so they can be pulled apart.
			if (d1 < d2 || (d1 == d2 && x < valueToX(minValue)))
				dragging = 1;
			else
				dragging = 2;
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
			moveThumb(x);
			return true;
		case MotionEvent.ACTION_MOVE:
			moveThumb(x);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			moveThumb(x);
			dragging = 0;
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(false);
			return true;
		}
		return super.onTouchEvent(event);
	}

	private void moveThumb(float x) {
		if (dragging == 0)
			return;
		int value = xToValue(x);
		int newMin = minValue, newMax = maxValue;
		if (dragging == 1)
			newMin = Math.min(value, maxValue);
		else
			newMax = Math.max(value, minValue);
		if (newMin != minValue || newMax != maxValue) {
			minValue = newMin;
			maxValue = newMax;
			invalidate();
			if (listener != null)
				listener.SeekBarValueChanged(minValue, maxValue);
		}
	}
}
