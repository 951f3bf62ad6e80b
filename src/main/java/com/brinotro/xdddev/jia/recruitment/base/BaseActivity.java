/*
 * Wraps every screen that extends it in one shared base layout with a title bar of three slots, an
 * overlay and a tip view, and inflates the subclass layout into a content frame inside it.
 * onCreate fixes portrait orientation, registers the activity with XddApp, creates the UI handler
 * and inflater, then calls the four abstract setup steps in a fixed order. Messages posted to
 * mUiHandler reach the subclass through progressResult. Title-slot clicks and the hardware back
 * key both end in overridable hooks, and back() finishes the activity by default.
 */
package com.brinotro.xdddev.jia.recruitment.base;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.newadd.utils.UIUtils;

import java.lang.ref.WeakReference;

public abstract class BaseActivity extends AppCompatActivity {

    protected BaseActivity mInstance = this;

    /**
     * Created in onCreate and emptied in onDestroy; subclasses hand it to requests so results come
     * back through progressResult.
     */
    public UiHandler mUiHandler;

    /**
     * Must be set before setLayout runs, because the overridden setContentView inflates with it.
     */
    public LayoutInflater mInflater;

    /**
     * This and the title-bar and overlay fields below stay null until setContentView has run.
     */
    protected View mRoot;

    protected View mOverlay;

    protected TextView mTvTip;

    protected ImageView mIvTitleLeft;

    protected ImageView mIvTitleMid;

    protected ImageView mIvTitleRight;

    protected TextView mTvTitleLeft;

    protected TextView mTvTitleMid;

    protected TextView mTvTitleRight;

    protected FrameLayout mFlTitleLeft;

    protected FrameLayout mFlTitleMid;

    protected FrameLayout mFlTitleRight;

    protected View mTitleBar;

    protected View mTvBottomLine;

    /**
     * Frame inside the base layout that receives the subclass layout.
     */
    protected FrameLayout mActivityContent;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Requested before super.onCreate so the activity starts in portrait.
        setScreenOreitation();
        super.onCreate(savedInstanceState);
        // Registers the activity with XddApp and marks it as the top one; onDestroy removes it
        // again.
        XddApp.getInstance().addActivity(this);
        XddApp.getInstance().setTopActivity(this);
        mUiHandler = new UiHandler(this);
        mInflater = LayoutInflater.from(this);

        // Subclass steps in fixed order: setLayout must call setContentView so that initView can
        // find views, then otherLogic, then setListener.
        setLayout();
        initView();
        otherLogic();
        setListener();
    }

    private void setScreenOreitation() {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    }

    protected abstract void setLayout();

    protected abstract void initView();

    protected abstract void otherLogic();

    protected abstract void setListener();

    protected abstract void progressResult(Message msg);

    @Override
    public void setContentView(int resId) {
        // The given layout id is not used as the root: the shared base layout is always set first,
        // so the title-bar lookups and the content frame exist before the subclass layout is
        // added.
        super.setContentView(R.layout.activity_base);
        initTitleBar();
        mActivityContent = (FrameLayout) findViewById(R.id.activity_content);
        mRoot = findViewById(R.id.base_root_view);
        mOverlay = findViewById(R.id.base_overlay);
        // Attaches the subclass layout as a child of the content frame; a layout id that cannot be
        // inflated throws here.
        mInflater.inflate(resId, mActivityContent, true);
    }

    private void initTitleBar() {
        mTitleBar = getViewById(R.id.base_title);
        mTvBottomLine = getViewById(R.id.title_bar_bottom_line);
        mIvTitleLeft = getViewById(R.id.title_bar_left_icon);
        mIvTitleMid = getViewById(R.id.title_bar_mid_icon);
        mIvTitleRight = getViewById(R.id.title_bar_right_icon);
        mTvTitleLeft = getViewById(R.id.title_bar_left_tv);
        mTvTitleMid = getViewById(R.id.title_bar_text);
        mTvTitleRight = getViewById(R.id.title_bar_right_tv);
        mFlTitleLeft = getViewById(R.id.title_bar_left_layout);
        mFlTitleMid = getViewById(R.id.title_bar_mid_layout);
        mFlTitleRight = getViewById(R.id.title_bar_right_layout);
        mTvTip = getViewById(R.id.title_tip);

        // Each slot frame forwards its click to an overridable hook, so subclasses change
        // behaviour without touching listeners.
        mFlTitleLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               onTitleBarLeftClick();
            }
        });

        mFlTitleMid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTitleBarMidClick();
            }
        });


        mFlTitleRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTitleBarRightClick();
            }
        });

    }

    /**
     * The left slot acts as back by default, the same action the back key triggers.
     */
    protected void onTitleBarLeftClick(){
        back();
    }

    /**
     * Empty by default, like the right-slot hook; a subclass overrides it to react.
     */
    protected void onTitleBarMidClick(){

    }

    protected void onTitleBarRightClick(){

    }

    /**
     * Hides the whole bar; any later visible* call makes it visible again.
     */
    protected void hideTitleBar() {
        if(mTitleBar!=null) {
            mTitleBar.setVisibility(View.GONE);
        }
    }

    /**
     * Each visible* method shows the whole bar and its slot, and shows either the icon or the text
     * of that slot, never both; the slot frame being null means setContentView has not run and
     * nothing changes.
     */
    protected void visibleTitleLeftIcon(int resId){
        if(mFlTitleLeft!=null) {
            mTitleBar.setVisibility(View.VISIBLE);
            mFlTitleLeft.setVisibility(View.VISIBLE);
            mIvTitleLeft.setVisibility(View.VISIBLE);
            mTvTitleLeft.setVisibility(View.GONE);
            mIvTitleLeft.setImageResource(resId);
        }
    }

    protected void visibleTitleLeftText(String text){
        if(mFlTitleLeft!=null) {
            mTitleBar.setVisibility(View.VISIBLE);
            mFlTitleLeft.setVisibility(View.VISIBLE);
            mIvTitleLeft.setVisibility(View.GONE);
            mTvTitleLeft.setVisibility(View.VISIBLE);
            mTvTitleLeft.setText(text);
        }
    }

    /**
     * Hides only this slot; the bar and the other slots keep their state.
     */
    protected void hideTitleLeft() {
        if(mFlTitleLeft!=null) {
            mFlTitleLeft.setVisibility(View.GONE);
        }
    }
    protected void visibleTitleRightIcon(int resId){ //right
        if(mFlTitleRight!=null) {
            mTitleBar.setVisibility(View.VISIBLE);
            mFlTitleRight.setVisibility(View.VISIBLE);
            mIvTitleRight.setVisibility(View.VISIBLE);
            mTvTitleRight.setVisibility(View.GONE);
            mIvTitleRight.setImageResource(resId);
        }
    }

    protected void visibleTitleRightText(String text){
        if(mFlTitleRight!=null) {
            mTitleBar.setVisibility(View.VISIBLE);
            mFlTitleRight.setVisibility(View.VISIBLE);
            mIvTitleRight.setVisibility(View.GONE);
            mTvTitleRight.setVisibility(View.VISIBLE);
            mTvTitleRight.setText(text);
        }
    }

    protected void hideTitleRight() {
        if(mFlTitleRight!=null) {
            mFlTitleRight.setVisibility(View.GONE);
        }
    }

    protected void visibleTitleMidIcon(int resId){
        if(mFlTitleMid!=null) {
            mTitleBar.setVisibility(View.VISIBLE);
            mFlTitleMid.setVisibility(View.VISIBLE);
            mIvTitleMid.setVisibility(View.VISIBLE);
            mTvTitleMid.setVisibility(View.GONE);
            mIvTitleMid.setImageResource(resId);
        }
    }

    protected void visibleTitleMidText(String text) {
        if (mFlTitleMid != null) {
            mTitleBar.setVisibility(View.VISIBLE);
            mFlTitleMid.setVisibility(View.VISIBLE);
            mIvTitleMid.setVisibility(View.GONE);
            mTvTitleMid.setVisibility(View.VISIBLE);
            mTvTitleMid.setText(text);
        }
    }

    /**
     * Same as the one-argument form, but also sets the text colour, which takes a colour value
     * rather than a resource id.
     */
    protected void visibleTitleMidText(String text,int color) {
        if (mFlTitleMid != null) {
            mTitleBar.setVisibility(View.VISIBLE);
            mFlTitleMid.setVisibility(View.VISIBLE);
            mIvTitleMid.setVisibility(View.GONE);
            mTvTitleMid.setVisibility(View.VISIBLE);
            mTvTitleMid.setText(text);
            mTvTitleMid.setTextColor(color);
        }
    }

    protected void hideTitleMid() {
        if(mFlTitleMid!=null) {
            mFlTitleMid.setVisibility(View.GONE);
        }
    }


    /**
     * Toggles the base overlay view; GONE rather than INVISIBLE, so it takes no space when hidden.
     */
    protected void visibleOverlay(boolean visible) {
        if(visible) {
            mOverlay.setVisibility(View.VISIBLE);
        }else{
            mOverlay.setVisibility(View.GONE);
        }
    }

    protected void visibleTip(boolean visible) {
        if(visible) {
            mTvTip.setVisibility(View.VISIBLE);
        }else{
            mTvTip.setVisibility(View.GONE);
        }
    }

    /**
     * Shared exit for the left title slot and the back key; override to change both at once.
     */
    protected void back() {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here and routed to back(); other keys keep the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Passes the message and the base_recruitment colour resource to UIUtils.showToastSafe_color.
     */
    protected void toast(String msg) {
        if(mInstance!=null)
        UIUtils.showToastSafe_color(msg, R.color.base_recruitment);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        XddApp.getInstance().removeActivity(this);
        // A null token removes every pending callback and message, so no progressResult call
        // arrives after destruction.
        mUiHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Created on the main thread in onCreate, so it handles messages on that thread's looper.
     */
    public class UiHandler extends Handler {
        WeakReference<Activity> context;

        public UiHandler(Activity context) {
            this.context = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Forwards to progressResult only while the activity held by the weak reference has
            // not been collected.
            if (context != null && context.get() != null) {
                progressResult(msg);
            }
        }
    }

    @SuppressWarnings("unchecked")
    protected <VT extends View> VT getViewById(@IdRes int id) {
        return (VT) findViewById(id);
    }
}
