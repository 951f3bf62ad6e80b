package com.brinotro.xdddev.jia.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * Pager of the expression panel: one page of icons per item. A fling turns exactly one page,
 * where a plain Gallery would run on over several.
 */
@SuppressWarnings("deprecation")
public class ExpressionGallery extends Gallery {

	public ExpressionGallery(Context context) {
		super(context);
		init();
	}

	public ExpressionGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ExpressionGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setSpacing(0);
		// Pages next to the selected one are not dimmed.
		setUnselectedAlpha(1.0f);
		setCallbackDuringFling(false);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		boolean toLeft = (e1 != null && e2 != null) ? e2.getX() > e1.getX() : velocityX > 0;
		// The key handling scrolls to the neighbouring page with the Gallery's own animation.
		onKeyDown(toLeft ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT,
				new KeyEvent(KeyEvent.ACTION_DOWN, toLeft ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT));
		return true;
	}
}
