package com.brinotro.xdddev.jia.recruitment.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

/**
 * Base for the pages of the recruitment and toy sections, the fragment sibling of BaseActivity:
 * the same hooks run in the same order (setLayout, initView, otherLogic, setListener) and UiHandler
 * messages go to progressResult. mInstance is the host activity, which the pages pass on to
 * okHttpBussiness as a BaseActivity.
 */
public abstract class BaseFragment extends Fragment {

    protected Activity mInstance;

    public UiHandler mUiHandler;

    public LayoutInflater mInflater;

    private ViewGroup mContainer;

    private View mContentView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mInstance = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mInstance = getActivity();
        mInflater = inflater;
        mContainer = container;
        if (mUiHandler == null) {
            mUiHandler = new UiHandler(this);
        }
        // setLayout must call setContentView before initView looks up any views.
        setLayout();
        initView();
        otherLogic();
        setListener();
        return mContentView;
    }

    protected abstract void setLayout();

    protected abstract void initView();

    protected abstract void otherLogic();

    protected abstract void setListener();

    protected abstract void progressResult(Message msg);

    protected void setContentView(int resId) {
        mContentView = mInflater.inflate(resId, mContainer, false);
    }

    public View findViewById(@IdRes int id) {
        return mContentView == null ? null : mContentView.findViewById(id);
    }

    @SuppressWarnings("unchecked")
    protected <VT extends View> VT getViewById(@IdRes int id) {
        return (VT) findViewById(id);
    }

    /**
     * Runs each time the page becomes the one the user sees: on resume while it is the visible
     * pager page (and not hidden), and when a pager switches to it while resumed.
     */
    protected void onResumeLazy() {
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getUserVisibleHint() && !isHidden()) {
            onResumeLazy();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        boolean wasVisible = getUserVisibleHint();
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && !wasVisible && isResumed() && !isHidden()) {
            onResumeLazy();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && isResumed() && getUserVisibleHint()) {
            onResumeLazy();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Replies that arrive after the views are gone are dropped.
        if (mUiHandler != null) {
            mUiHandler.removeCallbacksAndMessages(null);
        }
        mContentView = null;
    }

    /**
     * The fragment is held only weakly. A message reaches progressResult only while the fragment
     * still has its views.
     */
    public static class UiHandler extends Handler {
        private final WeakReference<BaseFragment> fragment;

        public UiHandler(BaseFragment fragment) {
            super(Looper.getMainLooper());
            this.fragment = new WeakReference<BaseFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BaseFragment f = fragment.get();
            if (f != null && f.isAdded() && f.mContentView != null) {
                f.progressResult(msg);
            }
        }
    }
}
