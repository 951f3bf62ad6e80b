/*
 * Pop-up menu for choosing what kind of entry to compose, laid out as a ViewPager of icon grids
 * with a circle indicator. init inflates composer_menu into this view, builds the pager adapter
 * from four entries and loads the in and out animations. open and close first tell the status
 * listener and then start an animation. That animation's listener does the actual showing and
 * hiding: the in animation makes the menu visible and reveals the pager when it ends, and the out
 * animation sets the menu GONE only when it finishes.
 */
package com.brinotro.xdddev.jia.ui.composer;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.brinotro.xdddev.jia.R;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class ComposerMenu extends LinearLayout {

    /**
     * Held per instance. Each init loads both and binds their listeners to this instance.
     */
    private Animation                        mAnimComposerPopupIn;

    private Animation                        mAnimComposerPopupOut;

    private ViewPager                        mPager;

    private ComposerMenuPagerAdapter         mPagerAdapter;

    private CirclePageIndicator              mIndicator;

    private OnMenuStatusChangedListener      onMenuStatusChangedListener;

    public ComposerMenu(Context context) {
        super(context);
        init(context);
    }

    public ComposerMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * The menu becomes visible only in the in animation's start callback, so the listener is told
     * before anything is shown.
     */
    public void open() {
        if (onMenuStatusChangedListener != null) {
            onMenuStatusChangedListener.OnMenuStatusChanged(this, true);
        }
        startAnimation(mAnimComposerPopupIn);
    }

    /**
     * The menu stays VISIBLE, and isShowing stays true, until the out animation ends.
     */
    public void close() {
        if (onMenuStatusChangedListener != null) {
            onMenuStatusChangedListener.OnMenuStatusChanged(this, false);
        }
        startAnimation(mAnimComposerPopupOut);
    }

    public boolean isShowing() {
        return (getVisibility() == View.VISIBLE);
    }

    /**
     * Runs from both constructors; the layout is inflated with this view as its root, so its
     * children attach directly under the menu.
     */
    private void init(Context context) {
        mAnimComposerPopupIn = AnimationUtils.loadAnimation(context, R.anim.composer_popup_in);
        mAnimComposerPopupOut = AnimationUtils.loadAnimation(context, R.anim.composer_popup_out);
        mAnimComposerPopupIn.setAnimationListener(new InAnimationListener());
        mAnimComposerPopupOut.setAnimationListener(new OutAnimationListener());
        LayoutInflater inflater = LayoutInflater.from(context);
        View parent = inflater.inflate(R.layout.composer_menu, this);

        mPager = (ViewPager) parent.findViewById(R.id.composer_menu_pager);
        mPagerAdapter = new ComposerMenuPagerAdapter(context, buildItems());
        mPager.setAdapter(mPagerAdapter);

        mIndicator = (CirclePageIndicator) parent.findViewById(R.id.composer_menu_indicator);
        mIndicator.setViewPager(mPager);
        // The indicator shows only when there is more than one page; the four entries fit in one
        // page of eight, so here it is GONE.
        mIndicator.setVisibility((mPagerAdapter.getCount() > 1) ? View.VISIBLE : View.GONE);
    }

    public void setOnMenuStatusChangedListener(OnMenuStatusChangedListener listener) {
        this.onMenuStatusChangedListener = listener;
    }

    /**
     * Forwards to the pager adapter, which exists once the constructor has run.
     */
    public void setOnComposerMenuItemClickListener(OnComposerMenuItemClickListener listener) {
        if (mPagerAdapter != null) {
            mPagerAdapter.setOnComposerMenuItemClickListener(listener);
        }
    }

    /**
     * This order is the order of the cells in the grid; each id is the value the click listener
     * receives.
     */
    private List<ComposerMenuItem> buildItems() {
        List<ComposerMenuItem> result = new ArrayList<ComposerMenuItem>();
        
        result.add(new ComposerMenuItem(R.id.composer_entry_video, R.drawable.composer_icon_video,getContext().getString(R.string.publish_title_entry_video)));
        result.add(new ComposerMenuItem(R.id.composer_entry_photo, R.drawable.composer_icon_photo,
                getContext().getString(R.string.publish_title_entry_photo)));
        result.add(new ComposerMenuItem(R.id.composer_entry_voice, R.drawable.composer_icon_voice,
                getContext().getString(R.string.publish_title_entry_voice)));
        result.add(new ComposerMenuItem(R.id.composer_entry_text, R.drawable.composer_icon_text,
                getContext().getString(R.string.publish_title_entry_text)));
        return result;
    }

    public interface OnMenuStatusChangedListener {
        public void OnMenuStatusChanged(ComposerMenu composerMenu, boolean open);
    }

    private class InAnimationListener implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {
            ComposerMenu.this.setVisibility(VISIBLE);
            // The pager stays hidden during the pop-in so the grid items can run their own entry
            // animation afterwards.
            mPager.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            mPager.setVisibility(View.VISIBLE);
            // Only pages already instantiated are in the adapter's map, so this can be null, and
            // the step is then skipped.
            GridView gv = mPagerAdapter.getGridViewAtPosition(mPager.getCurrentItem());
            if (gv != null) {
                int height = mPager.getHeight();
				int width = mPager.getWidth();
                LinearLayout.LayoutParams linearParams =new LinearLayout.LayoutParams(width,height);
				gv.setLayoutParams(linearParams);
                showAnimation(gv);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

    }

    private class OutAnimationListener implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Hiding happens here rather than in close so the out animation stays visible while it
            // plays.
            ComposerMenu.this.setVisibility(GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void showAnimation(final ViewGroup layout) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            final View child = layout.getChildAt(i);
            child.setVisibility(View.INVISIBLE);
            int time = (i * 65);
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    child.setVisibility(View.VISIBLE);
                    ObjectAnimator ran = ObjectAnimator.ofFloat(child, "translationY", 600, 0);
                    ran.setDuration(400);
                    ComposerMenuPagerAdapter.KickBackAnimator ani = mPagerAdapter.new KickBackAnimator();
                    ani.setDuration(300);
                    ran.setEvaluator(ani);
                    ran.start();
                }

            }, time);
        }
    }

}
