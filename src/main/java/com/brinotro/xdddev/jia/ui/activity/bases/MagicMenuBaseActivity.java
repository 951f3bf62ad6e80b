/*
 * Keeps a title-bar dropdown menu's focused position alive across pause, resume and activity
 * recreation. mCurrentFocus is the one stored value: it is filled from the saved Bundle (default
 * 0), or else from the caller's initial focus in initTitleMenu. onPause reads the focus back from
 * the bar and onResume pushes it again. Subclasses must call initTitleMenu with their title bar's
 * view id before the menu appears; a MIDDLE button click then opens it.
 */
package com.brinotro.xdddev.jia.ui.activity.bases;

import android.os.Bundle;

import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.ui.widget.TitleBarPopupWindow;
import com.brinotro.xdddev.jia.views.TitleActionBar;

public abstract class MagicMenuBaseActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {
    private static final String SAVED_BUNDLE_MENU_FOCUS_POSITION
        = "com.brinotro.jjgdev.magic_menu.focused_position";

    protected TitleActionBar mTitleActionBar;

    /**
     * -1 means nothing was restored from a Bundle, so the currentFocus passed to initTitleMenu is
     * used instead.
     */
    private int mCurrentFocus = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mCurrentFocus = savedInstanceState.getInt(SAVED_BUNDLE_MENU_FOCUS_POSITION, 0);
        }
    }

    protected void initTitleMenu(int titleBarViewId, String[] menuLabels,
            TitleBarPopupWindow.MenuItemOnClickListener menuOnClickListener, int currentFocus) {
        // getTitleActionBar caches the view, so repeated calls look it up only once.
        if (mTitleActionBar == null) {
            getTitleActionBar(titleBarViewId);
        }
        // A restored focus takes precedence over the caller's default, so a rotated screen keeps
        // the user's menu choice.
        if (mCurrentFocus == -1) {
            mCurrentFocus = currentFocus;
        }
        // With null or empty labels no menu is built, but the focus value is still kept.
        if (menuLabels != null && menuLabels.length > 0) {
            mTitleActionBar.buildTitleMenu(this, menuLabels, menuOnClickListener, mCurrentFocus);
        }
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton button) {
        if (button == TitleActionBar.TitleButton.MIDDLE) {
            if (mTitleActionBar != null) {
                mTitleActionBar.showMenu();
            }
        }
    }

    protected TitleActionBar getTitleActionBar(int titleBarViewId) {
        if (mTitleActionBar == null) {
            mTitleActionBar = (TitleActionBar) findViewById(titleBarViewId);
        }
        return mTitleActionBar;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mTitleActionBar != null) {
            mTitleActionBar.setMenuFocus(mCurrentFocus);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mTitleActionBar != null) {
            mCurrentFocus = mTitleActionBar.getMenuFocus();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // If the bar was never set up, nothing is saved, and a later restore falls back to
        // position 0.
        if (mTitleActionBar != null) {
            outState.putInt(SAVED_BUNDLE_MENU_FOCUS_POSITION, mTitleActionBar.getMenuFocus());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This runs after onCreate and before onResume, so its value is what onResume applies to
        // the bar.
        mCurrentFocus = savedInstanceState.getInt(SAVED_BUNDLE_MENU_FOCUS_POSITION, 0);
    }
}
