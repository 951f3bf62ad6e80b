/*
 * Draws a centred percentage label over a horizontal progress bar. The bar paints itself first,
 * then onDraw works out the percentage from progress and max and places the text by its measured
 * bounds.
 */
package com.brinotro.xdddev.jia.newadd.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * A horizontal progress bar with the percentage written in its middle, e.g. "45%". It is
 * horizontal even when the layout gives it no style.
 */
public class MyProgress extends android.widget.ProgressBar {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Rect mTextBounds = new Rect();

    public MyProgress(Context context) {
        this(context, null);
    }

    public MyProgress(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    public MyProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint.setColor(Color.parseColor("#333333"));
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                context.getResources().getDisplayMetrics()));
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int max = getMax();
        // Integer division rounds down: a progress of 37 with a max of 80 gives 3700 / 80 = 46%. A
        // max of 0 shows 0% instead of dividing by zero.
        int percent = max > 0 ? getProgress() * 100 / max : 0;
        String text = percent + "%";
        mPaint.getTextBounds(text, 0, text.length(), mTextBounds);
        // Subtracting the bounds' left and top turns the centred box position into the baseline
        // origin that drawText expects. top is negative, so y ends up below the box's top edge.
        float x = (getWidth() - mTextBounds.width()) / 2f - mTextBounds.left;
        float y = (getHeight() - mTextBounds.height()) / 2f - mTextBounds.top;
        canvas.drawText(text, x, y, mPaint);
    }
}
