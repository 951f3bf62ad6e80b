package com.brinotro.xdddev.jia.ui.widget.galleryWidget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Pager of the full-screen gallery. Its pages hold zoomable pictures: a zoomed picture is panned
 * by the finger until its edge is reached, and only then does the pager turn the page (the
 * pager asks the picture through canScrollHorizontally).
 */
public class GalleryViewPager extends ViewPager {

	public GalleryViewPager(Context context) {
		super(context);
	}

	public GalleryViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// ViewPager can throw "pointerIndex out of range" when a pinch ends with the other finger;
	// such an event is simply dropped.
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		try {
			return super.onTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * A picture that fits the view at first and can be zoomed by pinching or double-tapping, then
	 * panned. Taps and long presses go to its click and long-click listeners.
	 */
	static class TouchImageView extends ImageView {
		private static final float MAX_SCALE = 4f;
		private static final float DOUBLE_TAP_SCALE = 2.5f;

		// Fits the picture into the view; mSuppMatrix holds the user's zoom and pan on top of it.
		private final Matrix mBaseMatrix = new Matrix();
		private final Matrix mSuppMatrix = new Matrix();
		private final Matrix mDrawMatrix = new Matrix();
		private final float[] mValues = new float[9];
		private final RectF mDisplayRect = new RectF();
		private ScaleGestureDetector mScaleDetector;
		private GestureDetector mGestureDetector;

		TouchImageView(Context context) {
			super(context);
			setScaleType(ScaleType.MATRIX);
			mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
				@Override
				public boolean onScale(ScaleGestureDetector detector) {
					float scale = getScale();
					float factor = detector.getScaleFactor();
					float target = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
					factor = target / scale;
					mSuppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
					applyMatrix();
					return true;
				}
			});
			mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onDown(MotionEvent e) {
					return true;
				}

				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
					if (getScale() > 1f) {
						mSuppMatrix.postTranslate(-distanceX, -distanceY);
						applyMatrix();
					}
					return true;
				}

				@Override
				public boolean onDoubleTap(MotionEvent e) {
					if (getScale() > 1.01f) {
						mSuppMatrix.reset();
					} else {
						mSuppMatrix.postScale(DOUBLE_TAP_SCALE, DOUBLE_TAP_SCALE, e.getX(), e.getY());
					}
					applyMatrix();
					return true;
				}

				@Override
				public boolean onSingleTapConfirmed(MotionEvent e) {
					return performClick();
				}

				@Override
				public void onLongPress(MotionEvent e) {
					performLongClick();
				}
			});
		}

		@Override
		public void setImageDrawable(Drawable drawable) {
			super.setImageDrawable(drawable);
			updateBaseMatrix();
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			updateBaseMatrix();
		}

		private void updateBaseMatrix() {
			// Called from the ImageView constructor through setImageDrawable, before the fields
			// exist.
			if (mBaseMatrix == null) {
				return;
			}
			mSuppMatrix.reset();
			Drawable d = getDrawable();
			int vw = getWidth();
			int vh = getHeight();
			if (d == null || vw <= 0 || vh <= 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
				mBaseMatrix.reset();
			} else {
				mBaseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
						new RectF(0, 0, vw, vh), Matrix.ScaleToFit.CENTER);
			}
			applyMatrix();
		}

		private float getScale() {
			mSuppMatrix.getValues(mValues);
			return mValues[Matrix.MSCALE_X];
		}

		private RectF getDisplayRect() {
			Drawable d = getDrawable();
			if (d == null) {
				return null;
			}
			mDrawMatrix.set(mBaseMatrix);
			mDrawMatrix.postConcat(mSuppMatrix);
			mDisplayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			mDrawMatrix.mapRect(mDisplayRect);
			return mDisplayRect;
		}

		private void applyMatrix() {
			keepInBounds();
			mDrawMatrix.set(mBaseMatrix);
			mDrawMatrix.postConcat(mSuppMatrix);
			setImageMatrix(mDrawMatrix);
		}

		/**
		 * A picture smaller than the view is centred; a larger one may not leave a gap at an edge.
		 */
		private void keepInBounds() {
			RectF rect = getDisplayRect();
			if (rect == null) {
				return;
			}
			int vw = getWidth();
			int vh = getHeight();
			float dx = 0;
			float dy = 0;
			if (rect.height() <= vh) {
				dy = (vh - rect.height()) / 2f - rect.top;
			} else if (rect.top > 0) {
				dy = -rect.top;
			} else if (rect.bottom < vh) {
				dy = vh - rect.bottom;
			}
			if (rect.width() <= vw) {
				dx = (vw - rect.width()) / 2f - rect.left;
			} else if (rect.left > 0) {
				dx = -rect.left;
			} else if (rect.right < vw) {
				dx = vw - rect.right;
			}
			mSuppMatrix.postTranslate(dx, dy);
		}

		@Override
		public boolean canScrollHorizontally(int direction) {
			RectF rect = getDisplayRect();
			if (rect == null) {
				return false;
			}
			if (direction < 0) {
				return rect.left < -1f;
			}
			return rect.right > getWidth() + 1f;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// While two fingers pinch, the pager must not take the gesture for a page turn.
			if (event.getPointerCount() > 1 && getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			mScaleDetector.onTouchEvent(event);
			if (!mScaleDetector.isInProgress()) {
				mGestureDetector.onTouchEvent(event);
			}
			return true;
		}
	}
}
