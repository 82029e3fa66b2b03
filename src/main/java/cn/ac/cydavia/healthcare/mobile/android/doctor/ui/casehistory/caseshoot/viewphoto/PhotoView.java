/*
 * A zoomable image view that builds its draw matrix from two parts: baseMatrix fits the picture
 * into the view, and suppMatrix holds the user's pinch, drag and double-tap. Every change goes
 * through applyMatrix, which pushes the picture back on screen before drawing. A new picture or a
 * new size resets both. canScrollHorizontally reports whether hidden parts remain, which lets an
 * enclosing ViewPager take the drag only at an edge.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.casehistory.caseshoot.viewphoto;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 可缩放的大图：两指缩放（1 到 3 倍），放大后单指拖动，双击在原大小和 2 倍之间切换。
 * The picture is fitted to the view; while it is zoomed, a drag moves it until its edge reaches
 * the view's edge, after which the ViewPager around it takes the drag (canScrollHorizontally).
 */
public class PhotoView extends ImageView {

	/**
	 * Scales here are relative to the fitted size, so 3 means three times the fitted picture.
	 */
	private static final float MAX_SCALE = 3f;
	private static final float DOUBLE_TAP_SCALE = 2f;

	/** fits the picture into the view */
	private Matrix baseMatrix = new Matrix();
	/** the user's zoom and drag on top of baseMatrix */
	private Matrix suppMatrix = new Matrix();
	/**
	 * Reused on every draw so no Matrix is allocated per gesture step.
	 */
	private Matrix drawMatrix = new Matrix();
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;

	public PhotoView(Context context) {
		this(context, null);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// MATRIX scale type is needed for setImageMatrix to take effect; super is called because
		// this class does not override setScaleType.
		super.setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context,
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						float scale = getScale();
						float factor = detector.getScaleFactor();
						// Clamp example: at scale 2.5 a factor of 1.5 would give 3.75, so the
						// factor becomes 1.2 and the scale ends at exactly 3; at 1.2 a factor of
						// 0.5 becomes 1/1.2, ending at 1.
						if (scale * factor > MAX_SCALE) {
							factor = MAX_SCALE / scale;
						} else if (scale * factor < 1f) {
							factor = 1f / scale;
						}
						suppMatrix.postScale(factor, factor, detector.getFocusX(),
								detector.getFocusY());
						applyMatrix();
						return true;
					}
				});
		gestureDetector = new GestureDetector(context,
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {
						// At fitted size a drag moves nothing, but it is still consumed.
						if (getScale() > 1f) {
							suppMatrix.postTranslate(-distanceX, -distanceY);
							applyMatrix();
						}
						return true;
					}

					@Override
					public boolean onDoubleTap(MotionEvent e) {
						// Reset returns to the fitted size; otherwise the picture zooms to 2
						// around the tapped point.
						if (getScale() > 1f) {
							suppMatrix.reset();
						} else {
							suppMatrix.postScale(DOUBLE_TAP_SCALE, DOUBLE_TAP_SCALE,
									e.getX(), e.getY());
						}
						applyMatrix();
						return true;
					}
				});
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// Any new picture drops the previous zoom and refits.
		resetMatrix();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		resetMatrix();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		resetMatrix();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Without a picture the touch is not consumed, so it passes to the parent.
		if (getDrawable() == null) {
			return false;
		}
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		return true;
	}

	/**
	 * ViewPager asks its pages this before it takes a drag: a zoomed picture that still has hidden
	 * parts on that side keeps the drag.
	 */
	@Override
	public boolean canScrollHorizontally(int direction) {
		RectF rect = getDisplayRect();
		if (rect == null) {
			return false;
		}
		if (direction < 0) {
			// The half-pixel slack absorbs float rounding: a left edge at -0.3 counts as already
			// at the edge.
			return rect.left < -0.5f;
		}
		return rect.right > getWidth() + 0.5f;
	}

	/** the user's zoom: 1 is the fitted size */
	private float getScale() {
		float[] values = new float[9];
		suppMatrix.getValues(values);
		// Only the X scale is read; every scale applied here is uniform, so it equals the Y scale.
		return values[Matrix.MSCALE_X];
	}

	/** where the picture lies in the view now, or null without a picture */
	private RectF getDisplayRect() {
		Drawable d = getDrawable();
		if (d == null) {
			return null;
		}
		// base first, then supp, the same order applyMatrix uses for drawing.
		Matrix m = new Matrix(baseMatrix);
		m.postConcat(suppMatrix);
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		m.mapRect(rect);
		return rect;
	}

	private void resetMatrix() {
		// The ImageView constructor may set a picture before the fields exist.
		if (baseMatrix == null) {
			return;
		}
		baseMatrix.reset();
		suppMatrix.reset();
		Drawable d = getDrawable();
		int w = getWidth();
		int h = getHeight();
		// Before layout the size is 0; baseMatrix then stays identity until onSizeChanged calls
		// again.
		if (d != null && w > 0 && h > 0 && d.getIntrinsicWidth() > 0
				&& d.getIntrinsicHeight() > 0) {
			baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(),
					d.getIntrinsicHeight()), new RectF(0, 0, w, h),
					Matrix.ScaleToFit.CENTER);
		}
		applyMatrix();
	}

	/**
	 * Keeps the picture on screen (centred along a side where it is smaller than the view, no gap
	 * at the edges where it is larger), then draws it.
	 */
	private void applyMatrix() {
		RectF rect = getDisplayRect();
		if (rect != null) {
			float dx = 0;
			float dy = 0;
			int w = getWidth();
			int h = getHeight();
			// Example: in a 1080-wide view, a picture 800 wide with left at 100 gets dx = 140 -
			// 100 = 40 and is centred; one 2000 wide with left at 50 gets dx = -50, closing the
			// gap.
			if (rect.width() <= w) {
				dx = (w - rect.width()) / 2 - rect.left;
			} else if (rect.left > 0) {
				dx = -rect.left;
			} else if (rect.right < w) {
				dx = w - rect.right;
			}
			if (rect.height() <= h) {
				dy = (h - rect.height()) / 2 - rect.top;
			} else if (rect.top > 0) {
				dy = -rect.top;
			} else if (rect.bottom < h) {
				dy = h - rect.bottom;
			}
			suppMatrix.postTranslate(dx, dy);
		}
		drawMatrix.set(baseMatrix);
		drawMatrix.postConcat(suppMatrix);
		setImageMatrix(drawMatrix);
	}
}
