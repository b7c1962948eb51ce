package com.galsarex.gd_tool;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

/**
 * The crop frame of PhotoGDEdit. It is as large as the area the image is centred in, and its
 * limits (left, top, right, bottom) are the image's bounds there. The frame starts on those
 * bounds; a drag near a corner moves that corner, a drag inside moves the whole frame, always
 * within the limits. getPoints gives the frame's corners clockwise from the top left.
 */
public class DrawView extends View {
	private final int[] limit;
	private int left, top, right, bottom;
	private final float cornerRadius;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/** -1 none, 0..3 a corner (clockwise from the top left), 4 the whole frame. */
	private int dragging = -1;
	private float lastX, lastY;

	public DrawView(Activity activity, int left, int top, int right, int bottom) {
		super(activity);
		limit = new int[] { left, top, right, bottom };
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		cornerRadius = 16 * activity.getResources().getDisplayMetrics().density;
	}

	/** The corners of the frame: top left, top right, bottom right, bottom left. */
	public Point[] getPoints() {
		return new Point[] { new Point(left, top), new Point(right, top), new Point(right, bottom), new Point(left, bottom) };
	}

	/** The image's bounds: left, top, right, bottom. */
	public int[] getLimit() {
		return limit.clone();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The limits are centred in the area, so it spans both margins.
		setMeasuredDimension(resolveSize(limit[0] + limit[2], widthMeasureSpec),
				resolveSize(limit[1] + limit[3], heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0x99000000);
		canvas.drawRect(limit[0], limit[1], limit[2], top, paint);
		canvas.drawRect(limit[0], bottom, limit[2], limit[3], paint);
		canvas.drawRect(limit[0], top, left, bottom, paint);
		canvas.drawRect(right, top, limit[2], bottom, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(cornerRadius / 4);
		paint.setColor(0xFFFFFFFF);
		canvas.drawRect(left, top, right, bottom, paint);
		paint.setStyle(Paint.Style.FILL);
		for (Point p : getPoints()) {
			canvas.drawCircle(p.x, p.y, cornerRadius / 2, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX(), y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			dragging = -1;
			Point[] points = getPoints();
			for (int i = 0; i < points.length; i++) {
				if (Math.abs(points[i].x - x) <= cornerRadius * 2 && Math.abs(points[i].y - y) <= cornerRadius * 2) {
					dragging = i;
					break;
				}
			}
			if (dragging < 0 && x > left && x < right && y > top && y < bottom)
				dragging = 4;
			lastX = x;
			lastY = y;
			return dragging >= 0;
		case MotionEvent.ACTION_MOVE:
			int dx = (int) (x - lastX), dy = (int) (y - lastY);
			move(dx, dy);
			lastX += dx;
			lastY += dy;
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = -1;
			return true;
		}
		return super.onTouchEvent(event);
	}

	private void move(int dx, int dy) {
		int min = (int) (cornerRadius * 2);
		if (dragging == 4) {
			dx = Math.max(limit[0] - left, Math.min(limit[2] - right, dx));
			dy = Math.max(limit[1] - top, Math.min(limit[3] - bottom, dy));
			left += dx;
			right += dx;
			top += dy;
			bottom += dy;
			return;
		}
		if (dragging == 0 || dragging == 3)
			left = Math.max(limit[0], Math.min(right - min, left + dx));
		if (dragging == 1 || dragging == 2)
			right = Math.min(limit[2], Math.max(left + min, right + dx));
		if (dragging == 0 || dragging == 1)
			top = Math.max(limit[1], Math.min(bottom - min, top + dy));
		if (dragging == 2 || dragging == 3)
			bottom = Math.min(limit[3], Math.max(top + min, bottom + dy));
	}
}
