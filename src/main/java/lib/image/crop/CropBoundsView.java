/*
 * Draws the crop overlay onto a parent view's canvas: a full-size bitmap tinted translucent black
 * with the crop area cut out, then a white outline and rule-of-thirds guides over cropRect. The
 * overlay is built in the constructor and repainted in place by the setters for tint, cut-out
 * shape and padding, which invalidate the parent when there is one. The cut-out is cropRect, or a
 * circle centred in the overlay when the shape flag is set.
 */
package lib.image.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;

public class CropBoundsView {

	private boolean isShowShapeIconColorFilter = false;// 圓形模式下外面是否染色
	private boolean isShowLines = true;// 是否顯示分割線
	private boolean isShowDarkFilter = true;// 是否顯示深色濾鏡

	private Context context;
	private View parentView;
	private int viewWidth;
	private int viewHeight;

	/**
	 * Holds the tint with the crop area transparent; draw() blits it at 0,0 each frame.
	 */
	private Bitmap mixedBitmap;
	private Canvas mixedCanvas;
	private Rect cropRect;
	/**
	 * Four guide lines, computed once from cropRect in the constructor.
	 */
	private Line[] lines;
	private Paint whiteRectPaint;

	private Paint iconPaint;
	/**
	 * Pixel inset used only for the circular cut-out's radius.
	 */
	private int padding;

	public CropBoundsView(Context context, View parentView, int viewWidth, int viewHeight, Rect cropRect) {
		this.context = context;
		this.parentView = parentView;
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		this.cropRect = cropRect;
		init();
	}

	private void init() {
		mixedBitmap = null;
		initWhiteRectPaint();
		prepareMixedBitmap();
	}

	private void initWhiteRectPaint() {
		whiteRectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		whiteRectPaint.setColor(Color.WHITE);
		// A stroke width of 0 draws a hairline.
		whiteRectPaint.setStrokeWidth(0);
		whiteRectPaint.setStyle(Paint.Style.STROKE);
	}

	private void prepareMixedBitmap() {
		if (parentView == null) {
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			// Without a parent view the overlay spans the whole display instead of the given size.
			prepareMixedBitmap(metrics.widthPixels, metrics.heightPixels);
		} else {
			prepareMixedBitmap(viewWidth, viewHeight);
		}
	}

	private void prepareMixedBitmap(int width, int height) {
		// 圓形模式，圓形顯示範圍
		float density = context.getResources().getDisplayMetrics().density;
		// 8 dp in pixels: a density of 2 gives 16.
		padding = (int)(8 * density);

		mixedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		mixedCanvas = new Canvas(mixedBitmap);
		// The 0x77 alpha on black gives the dimming outside the crop area.
		mixedCanvas.drawColor(0x77000000);
		iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		iconPaint.setColor(Color.TRANSPARENT);
		// CLEAR erases what it draws over, so shapes drawn with this paint punch transparent
		// holes.
		iconPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		// 將裁切的部分去除半透明濾鏡
		if (isShowShapeIconColorFilter) {
			// A 1080 by 1920 overlay with padding 16 gets a circle centred at 540, 960 with radius
			// 524.
			mixedCanvas.drawCircle(width / 2, height / 2, Math.min(width, height) / 2 - padding, iconPaint);
		} else {
			mixedCanvas.drawRect(cropRect, iconPaint);
		}

		if (isShowLines) {
			int width2 = cropRect.width();
			int height2 = cropRect.height();

			lines = new Line[4];
			// For left 100 and width 300 the vertical guides fall at x 200 and 300; the horizontal
			// ones split the height the same way.
			lines[0] = new Line(cropRect.left + width2 * 1 / 3f, cropRect.top, cropRect.left + width2 * 1 / 3f, cropRect.bottom);
			lines[1] = new Line(cropRect.left + width2 * 2 / 3f, cropRect.top, cropRect.left + width2 * 2 / 3f, cropRect.bottom);
			lines[2] = new Line(cropRect.left, cropRect.top + height2 * 1 / 3f, cropRect.right, cropRect.top + height2 * 1 / 3f);
			lines[3] = new Line(cropRect.left, cropRect.top + height2 * 2 / 3f, cropRect.right, cropRect.top + height2 * 2 / 3f);
		}
	}

	public void draw(Canvas canvas) {
		canvas.drawBitmap(mixedBitmap, 0, 0, null);
		if (isShowLines) {
			// When lines are hidden only the overlay is drawn.
			canvas.drawRect(cropRect, whiteRectPaint);
			for (Line line : lines) {
				line.drawLine(canvas, whiteRectPaint);
			}
		}
	}

	public Rect getCropRect() {
		return cropRect;
	}

	public void setIsShowShapeIconColorFilter(boolean isShowShapeIconColorFilter) {
		this.isShowShapeIconColorFilter = isShowShapeIconColorFilter;
		redrawMixedBitmap();
	}

	public void setIsShowLines(boolean isShowLines) {
		// Guides are drawn in draw(), so toggling needs only an invalidate, not an overlay
		// repaint.
		if (this.isShowLines == isShowLines) {
			return;
		}
		this.isShowLines = isShowLines;
		if (parentView != null) {
			parentView.invalidate();
		}
	}

	public void setShowDarkFilter(boolean showDarkFilter) {
		if (isShowDarkFilter == showDarkFilter) {
			return;
		}
		this.isShowDarkFilter = showDarkFilter;
		redrawMixedBitmap();
	}

	private void redrawMixedBitmap() {
		if (isShowDarkFilter) {
			// Clearing first is needed because the translucent color would otherwise blend with
			// the old pixels instead of replacing them.
			mixedCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			mixedCanvas.drawColor(0x77000000);
		} else {
			// With the dark filter off, everything outside the cut-out is opaque black.
			mixedCanvas.drawColor(Color.BLACK);
		}

		// 將裁切的部分去除半透明濾鏡
		if (isShowShapeIconColorFilter) {
			// The circle is sized from the overlay bitmap, matching prepareMixedBitmap.
			int width = mixedBitmap.getWidth();
			int height = mixedBitmap.getHeight();
			mixedCanvas.drawCircle(width / 2, height / 2, Math.min(width, height) / 2 - padding, iconPaint);
		} else {
			mixedCanvas.drawRect(cropRect, iconPaint);
		}


		if (parentView != null) {
			parentView.invalidate();
		}
	}

	public void setPadding(int padding) {
		// Repaints at once, though padding shows only in circle mode.
		this.padding = padding;
		redrawMixedBitmap();
	}

	class Line {
		float startX;
		float startY;
		float endX;
		float endY;

		public Line(float startX, float startY, float endX, float endY) {
			this.startX = startX;
			this.startY = startY;
			this.endX = endX;
			this.endY = endY;
		}

		public void drawLine(Canvas canvas, Paint paint) {
			canvas.drawLine(startX, startY, endX, endY, paint);
		}
	}
}
