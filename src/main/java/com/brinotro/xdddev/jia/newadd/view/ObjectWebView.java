package com.brinotro.xdddev.jia.newadd.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView that reports its scroll position changes, so a screen can hide its floating buttons
 * while the reader scrolls down.
 */
public class ObjectWebView extends WebView {

    private OnScrollChangedCallback mOnScrollChangedCallback;

    public ObjectWebView(Context context) {
        super(context);
    }

    public ObjectWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObjectWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mOnScrollChangedCallback != null) {
            mOnScrollChangedCallback.onScroll(l, t, oldl, oldt);
        }
    }

    public void setOnScrollChangedCallback(OnScrollChangedCallback callback) {
        mOnScrollChangedCallback = callback;
    }

    public interface OnScrollChangedCallback {
        /** The new and the previous horizontal and vertical scroll offsets, in pixels. */
        void onScroll(int l, int t, int oldl, int oldt);
    }
}
