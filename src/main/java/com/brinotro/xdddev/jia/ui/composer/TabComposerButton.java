/*
 * Wraps a composer launcher: the view passed as composerButton rotates while a ComposerMenu opens
 * or closes. Construction wires two listeners onto the menu. A click on the menu calls toggleMenu,
 * and each show or hide status change starts the clockwise or anticlockwise animation on the
 * composer view. toggleMenu opens the menu only when the current profile has a bound school and
 * shows a toast otherwise; closing is never gated.
 */
package com.brinotro.xdddev.jia.ui.composer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.ProfileDao;
import com.brinotro.xdddev.jia.newadd.utils.UIUtils;

public class TabComposerButton extends LinearLayout {
    private ComposerMenu mMenuView;
    private View rotatableView;
    
    /**
     * Loaded once at class initialization and shared by every instance, so XddApp.context must
     * already be set when this class is first touched.
     */
    private static Animation mAnimClockwise;
    private static Animation mAnimAntiClockwise;
    static {
        mAnimAntiClockwise = AnimationUtils.loadAnimation(XddApp.context,
                R.anim.composer_anti_clockwise);
        mAnimClockwise = AnimationUtils.loadAnimation(XddApp.context,
                R.anim.composer_clockwise);
    }

    public TabComposerButton(Context context) {
        super(context);
        // Both framework constructors throw, so this view cannot be inflated from XML; only the
        // three-argument constructor supplies the menu it depends on.
        throw new RuntimeException(
                "TabComposerButton can only be constructed by \"new TabComposerButton(context, menuView)\"");
    }

    public TabComposerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        throw new RuntimeException(
                "TabComposerButton can only be constructed by \"new TabComposerButton(context, menuView)\"");
    }

    public TabComposerButton(Context context, View composerButton,
            ComposerMenu menuView) {
        super(context);

        init(context, composerButton, menuView);
    }

    private void init(Context context, View composerButton,
            ComposerMenu menuView) {
        // With attachToRoot true, the inflated composer_button layout becomes a child of this
        // LinearLayout.
        LayoutInflater.from(context).inflate(R.layout.composer_button, this,
                true);

        rotatableView = composerButton;
        mMenuView = menuView;

        mMenuView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                toggleMenu();
            }
        });

        mMenuView.setOnMenuStatusChangedListener(new ComposerMenu.OnMenuStatusChangedListener() {
            public void OnMenuStatusChanged(ComposerMenu menu, boolean showing) {
                if (showing) {
                    rotatableView.startAnimation(mAnimClockwise);
                } else {
                    rotatableView.startAnimation(mAnimAntiClockwise);
                }
            }
        });
    }

    public void setOnComposerMenuItemClickListener(
            OnComposerMenuItemClickListener listener) {
        if (mMenuView != null) {
            mMenuView.setOnComposerMenuItemClickListener(listener);
        }
    }

    public void toggleMenu() {
        if (!mMenuView.isShowing()) {
            // Opening requires the current profile's bound-school flag; without it a toast is
            // shown and the menu stays closed.
            boolean bindSchool = ProfileDao.getCurrent().hasBindedSchool;
            if(bindSchool) {
                mMenuView.open();
            }else{
                UIUtils.showToastSafe("需要绑定学校才可以发哦~");
            }
        } else {
            mMenuView.close();
        }
    }
}
