/*
 * Base class for drop-down popups shown under a title-bar anchor view. Subclasses supply the
 * content view, and this class handles showing and dismissing and tells one status listener when
 * the popup opens or closes. open reports true after showing. A dismissal by close, setDisabled or
 * an outside touch reports false through onDismiss.
 */
package com.brinotro.xdddev.jia.ui.widget;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.PopupWindow;

import com.brinotro.xdddev.jia.ui.BaseActivity;

public abstract class TitleBarPopupWindow extends PopupWindow implements android.widget.PopupWindow.OnDismissListener {
    private MenuStatusChangeListener menuStatusChangeListener;
    //默认是开放的
    private boolean mDisabled = false;
    protected BaseActivity mCtxActivity;
    protected View mAnchorView;

    public TitleBarPopupWindow(BaseActivity ctxActivity, View anchorView,
            View contentView, int width, int height, boolean focusable) {
        super(contentView, width, height, focusable);
        mCtxActivity = ctxActivity;
        mAnchorView = anchorView;
        // Registering itself as the dismiss listener sends every dismissal through onDismiss,
        // including those that close() did not start.
        setOnDismissListener(this);
        setOutsideTouchable(true);
        // PopupWindow needs a background drawable before it dismisses on an outside touch, so an
        // empty bitmap drawable is set here.
        setBackgroundDrawable(new BitmapDrawable(ctxActivity.getResources(), (Bitmap)null));
    }

    @Override
    public void onDismiss() {
        if (menuStatusChangeListener != null) {
            menuStatusChangeListener.onMenuStatusChanged(this, false);
        }
    }

    public void setStatusChangeListener(MenuStatusChangeListener statusChangeListener) {
        menuStatusChangeListener = statusChangeListener;
    }

    public void open() {
        showAsDropDown(mAnchorView);
        if (menuStatusChangeListener != null) {
            menuStatusChangeListener.onMenuStatusChanged(this, true);
        }
    }

    public void close() {
        dismiss();
    }

    public boolean isOpened() {
        return isShowing();
    }

    /**
     * Disabling also closes an open popup. Enabling it again does not reopen it.
     */
    public void setDisabled(boolean disabled) {
        mDisabled = disabled;
        if (mDisabled) {
            close();
        }
    }

    public boolean isDisabled() {
        return mDisabled;
    }

    public static interface MenuItemOnClickListener {
    	void onClick(MagicMenu gifImgView, String imgUrl, int rs);
    }
    
    /**
     * open is true when the popup has just been shown and false after any dismissal.
     */
    public static interface MenuStatusChangeListener {
        public void onMenuStatusChanged(TitleBarPopupWindow popupwindow, boolean open);
    }
}
