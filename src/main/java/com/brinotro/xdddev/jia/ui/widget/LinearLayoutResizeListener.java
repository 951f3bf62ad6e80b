package com.brinotro.xdddev.jia.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout that reports its new bounds each time its size or position changes, e.g. when the
 * soft keyboard pushes the publish screen's bottom toolbar up.
 */
public class LinearLayoutResizeListener extends LinearLayout {

	public interface ParamsChangedListener {
		void onChangedListener(int l, int t, int r, int b);
	}

	private ParamsChangedListener mListener;

	public LinearLayoutResizeListener(Context context) {
		super(context);
	}

	public LinearLayoutResizeListener(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setParamsChangedListener(ParamsChangedListener listener) {
		mListener = listener;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (changed && mListener != null) {
			mListener.onChangedListener(l, t, r, b);
		}
	}
}
