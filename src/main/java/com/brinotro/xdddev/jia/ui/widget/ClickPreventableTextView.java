package com.brinotro.xdddev.jia.ui.widget;

import android.content.Context;
import android.text.Spannable;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * TextView whose own click does not fire when the tap was on a clickable span (a user name or a
 * link) in its text: the span handles that tap alone. Spans must extend TrickyClickableSpan or
 * TrickyUrlSpan for this.
 */
public class ClickPreventableTextView extends TextView implements View.OnClickListener {

	private boolean mPreventClick;
	private View.OnClickListener mClickListener;
	private boolean mIgnoreSpannableClick;

	public ClickPreventableTextView(Context context) {
		super(context);
	}

	public ClickPreventableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ClickPreventableTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The movement method runs first, so a span click marks the next view click to be dropped.
		// While the TextView itself then handles the event, spans must not fire a second time.
		MovementMethod method = getMovementMethod();
		if (method != null && getText() instanceof Spannable) {
			method.onTouchEvent(this, (Spannable) getText(), event);
		}
		mIgnoreSpannableClick = true;
		boolean result = super.onTouchEvent(event);
		mIgnoreSpannableClick = false;
		return result;
	}

	boolean ignoreSpannableClick() {
		return mIgnoreSpannableClick;
	}

	void preventNextClick() {
		mPreventClick = true;
	}

	@Override
	public void setOnClickListener(View.OnClickListener listener) {
		mClickListener = listener;
		super.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (mPreventClick) {
			mPreventClick = false;
		} else if (mClickListener != null) {
			mClickListener.onClick(v);
		}
	}

	/**
	 * Clickable span that keeps the TextView's own click from firing with it.
	 */
	public static abstract class TrickyClickableSpan extends ClickableSpan {

		@Override
		public void onClick(View widget) {
			if (widget instanceof ClickPreventableTextView) {
				ClickPreventableTextView textView = (ClickPreventableTextView) widget;
				if (textView.ignoreSpannableClick()) {
					return;
				}
				textView.preventNextClick();
			}
			onSpanClick(widget);
		}

		public abstract void onSpanClick(View widget);
	}

	/**
	 * Link span that keeps the TextView's own click from firing with it.
	 */
	public static class TrickyUrlSpan extends URLSpan {

		public TrickyUrlSpan(String url) {
			super(url);
		}

		@Override
		public void onClick(View widget) {
			if (widget instanceof ClickPreventableTextView) {
				ClickPreventableTextView textView = (ClickPreventableTextView) widget;
				if (textView.ignoreSpannableClick()) {
					return;
				}
				textView.preventNextClick();
			}
			super.onClick(widget);
		}
	}
}
