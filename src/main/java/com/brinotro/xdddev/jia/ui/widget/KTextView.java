package com.brinotro.xdddev.jia.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * One-line TextView that scrolls a text too long for it (marquee) instead of cutting it, without
 * needing focus: used for account names in the security settings rows.
 */
public class KTextView extends TextView {

	public KTextView(Context context) {
		super(context);
		init();
	}

	public KTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public KTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setSingleLine(true);
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
		setMarqueeRepeatLimit(-1);
		setHorizontallyScrolling(true);
	}

	// A marquee runs only in a focused view; the row that holds this one takes the focus.
	@Override
	public boolean isFocused() {
		return true;
	}
}
