package com.brinotro.xdddev.jia.newadd.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * A settings-style row: an optional left icon and left text, a middle text that takes the free
 * space, and a right text with an optional right icon (usually an arrow). The setters return the
 * row so calls can be chained. Parts that were never set take no space.
 */
public class SuperTextView extends RelativeLayout {

    private ImageView mLeftIcon;
    private TextView mLeftTV;
    private TextView mCenterTV;
    private TextView mRightTV;
    private ImageView mRightIcon;

    private OnSuperTextViewClickListener mListener;

    public SuperTextView(Context context) {
        this(context, null);
    }

    public SuperTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SuperTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        setMinimumHeight(dp(48));
        setPadding(dp(15), dp(8), dp(15), dp(8));
        setGravity(Gravity.CENTER_VERTICAL);

        mLeftIcon = new ImageView(context);
        mLeftIcon.setId(ViewCompat.generateViewId());
        mLeftIcon.setVisibility(GONE);
        LayoutParams leftIconParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        leftIconParams.addRule(ALIGN_PARENT_LEFT);
        leftIconParams.addRule(CENTER_VERTICAL);
        leftIconParams.rightMargin = dp(10);
        addView(mLeftIcon, leftIconParams);

        mLeftTV = newText(context, 15, "#333333");
        LayoutParams leftParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        leftParams.addRule(RIGHT_OF, mLeftIcon.getId());
        leftParams.addRule(CENTER_VERTICAL);
        leftParams.alignWithParent = true;
        addView(mLeftTV, leftParams);

        mRightIcon = new ImageView(context);
        mRightIcon.setId(ViewCompat.generateViewId());
        mRightIcon.setVisibility(GONE);
        LayoutParams rightIconParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rightIconParams.addRule(ALIGN_PARENT_RIGHT);
        rightIconParams.addRule(CENTER_VERTICAL);
        rightIconParams.leftMargin = dp(6);
        addView(mRightIcon, rightIconParams);

        // A missing (GONE) icon or text leaves its neighbour aligned to the row's edge instead.
        mRightTV = newText(context, 14, "#999999");
        mRightTV.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        LayoutParams rightParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rightParams.addRule(LEFT_OF, mRightIcon.getId());
        rightParams.addRule(CENTER_VERTICAL);
        rightParams.alignWithParent = true;
        addView(mRightTV, rightParams);

        mCenterTV = newText(context, 15, "#333333");
        mCenterTV.setSingleLine(true);
        mCenterTV.setEllipsize(TextUtils.TruncateAt.END);
        LayoutParams centerParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        centerParams.addRule(RIGHT_OF, mLeftTV.getId());
        centerParams.addRule(LEFT_OF, mRightTV.getId());
        centerParams.addRule(CENTER_VERTICAL);
        centerParams.alignWithParent = true;
        centerParams.leftMargin = dp(10);
        centerParams.rightMargin = dp(10);
        addView(mCenterTV, centerParams);
    }

    private TextView newText(Context context, int sizeSp, String color) {
        TextView textView = new TextView(context);
        textView.setId(ViewCompat.generateViewId());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        textView.setTextColor(Color.parseColor(color));
        return textView;
    }

    public SuperTextView setLeftString(String text) {
        mLeftTV.setText(text);
        return this;
    }

    public SuperTextView setCenterString(String text) {
        mCenterTV.setText(text);
        return this;
    }

    public SuperTextView setRightString(String text) {
        mRightTV.setText(text);
        return this;
    }

    /** The right text as shown; "" when none was set. */
    public String getRightText() {
        return mRightTV.getText().toString();
    }

    public SuperTextView setLeftIcon(Drawable drawable) {
        mLeftIcon.setImageDrawable(drawable);
        mLeftIcon.setVisibility(drawable == null ? GONE : VISIBLE);
        return this;
    }

    public SuperTextView setRightIcon(Drawable drawable) {
        mRightIcon.setImageDrawable(drawable);
        mRightIcon.setVisibility(drawable == null ? GONE : VISIBLE);
        return this;
    }

    /**
     * Takes a colour value or a colour resource id (callers pass R.color ids).
     */
    public SuperTextView setRightTVColor(int color) {
        mRightTV.setTextColor(resolveColor(color));
        return this;
    }

    /**
     * A tap anywhere on the row goes to the listener. Without a listener the row does not take
     * taps, so they reach its parent (for example a list row).
     */
    public SuperTextView setOnSuperTextViewClickListener(OnSuperTextViewClickListener listener) {
        mListener = listener;
        if (listener == null) {
            setOnClickListener(null);
            setClickable(false);
        } else {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onSuperTextViewClick();
                    }
                }
            });
        }
        return this;
    }

    @SuppressWarnings("deprecation")
    private int resolveColor(int value) {
        // App resource ids all have the package byte 0x7f.
        if ((value >>> 24) == 0x7f) {
            try {
                Resources res = getResources();
                if ("color".equals(res.getResourceTypeName(value))) {
                    return res.getColor(value);
                }
            } catch (Resources.NotFoundException e) {
                // Not an id: a half-transparent colour value.
            }
        }
        return value;
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    /**
     * A class rather than an interface, so callers override only what they need and may call
     * super.
     */
    public static class OnSuperTextViewClickListener {

        public void onSuperTextViewClick() {
        }
    }
}
