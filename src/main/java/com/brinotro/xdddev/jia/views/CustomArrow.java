/*
 * Draws a filled gray triangle that points in the direction given to setArrowDirect, down by
 * default. The path is built from the view's current width and height. It is rebuilt whenever the
 * size or the direction changes, and onDraw only fills the stored path.
 */
package com.brinotro.xdddev.jia.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class CustomArrow extends View {

	public static class ArrowDirection {
		public static int up = 1;
		public static int down = 2;
		public static int left = 3;
		public static int right = 4;
		
		/**
		 * start and end bound the accepted range, 1 to 4, that setArrowDirect checks.
		 */
		public static int end = right;
		public static int start = up;
	}
	private Path arrowPath;
	private Paint paint;
	private int direction;
	
	public CustomArrow(Context context, AttributeSet attrs) {
		super(context, attrs);
		arrowPath = new Path();
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.GRAY);	
		paint.setStyle(Paint.Style.FILL);
		direction = ArrowDirection.down;
	}
		
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// generatePath reads getWidth and getHeight, so the path must be rebuilt whenever the size
		// changes.
		if( w != oldw || h != oldh ) {
			generatePath();
		}
	}
	
	public void setArrowDirect(int direction) {
		// Values outside start..end are ignored and the current direction is kept.
		if( direction >= ArrowDirection.start && direction <= ArrowDirection.end ) {
			this.direction = direction;
			generatePath();
			invalidate();
		}
	}
	private void generatePath() {
		arrowPath.reset();
		if( direction == ArrowDirection.down ) {
			// down arrow
			arrowPath.moveTo(getWidth()/2, getHeight());
			arrowPath.lineTo(getWidth(), 0);
			arrowPath.lineTo(0, 0);
		} else if( direction == ArrowDirection.up ) {
			// up arrow
			arrowPath.moveTo(getWidth()/2, 0);
			arrowPath.lineTo(getWidth(), getHeight());
			arrowPath.lineTo(0, getHeight());
		} else if( direction == ArrowDirection.left ) {
			// left arrow
		} else if( direction == ArrowDirection.right ) {
			// right arrow
		}
		
		// close() joins the last point back to the tip, so the filled shape is a triangle.
		arrowPath.close();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawPath(arrowPath, paint);
	}
}
