/*
 * Builds a centred horizontal row of a small spinner and a grey loading label in code, with no
 * layout file. Both children are created once in init; show and close only switch visibility.
 */
package com.brinotro.xdddev.jia.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;

/**
 * In-page loading indicator: a spinner with "正在加载…", shown by show() and removed by close().
 */
public class ProgressView extends LinearLayout {

	public ProgressView(Context context) {
		super(context);
		init(context);
	}

	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
		// Padding is 12 dp in pixels: at density 2 that is 24 px on each side, and the label sits
		// half of it (12 px) right of the spinner.
		int padding = (int) (12 * getResources().getDisplayMetrics().density);
		setPadding(padding, padding, padding, padding);
		ProgressBar bar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		addView(bar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		TextView text = new TextView(context);
		text.setText(R.string.loading_label);
		text.setTextColor(Color.GRAY);
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.leftMargin = padding / 2;
		addView(text, lp);
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void close() {
		// GONE rather than INVISIBLE, so the hidden view takes no room in its parent's layout.
		setVisibility(View.GONE);
	}
}
