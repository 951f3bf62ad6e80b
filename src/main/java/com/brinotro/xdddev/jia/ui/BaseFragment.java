/*
 * Base fragment for the app's screens. It forwards exception handling, activity launches,
 * transitions and progress-bar calls to the hosting BaseActivity, and it sets the status bar
 * colour and calls the updateUnread hook on each resume. When paused, it interrupts the task
 * threads registered with it. Each forwarding method checks the host first, so a call made while
 * the fragment is detached, or while the activity reports it is not showing, has no effect.
 */
package com.brinotro.xdddev.jia.ui;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.exception.XddException;
import com.brinotro.xdddev.jia.newadd.utils.StatusBarUtils;
import com.brinotro.xdddev.jia.task.util.TaskUtil;

import java.util.ArrayList;
import java.util.List;

public class BaseFragment extends Fragment implements BaseConstants {

	private List<TaskUtil.TaskThread> threads = new ArrayList<TaskUtil.TaskThread>();

	public BaseActivity getBaseActivity() {
        // Returns null while the fragment is not attached. If the host is not a BaseActivity, the
        // cast throws ClassCastException.
        return (BaseActivity) getActivity();
	}

    public void onException(int retryCount, XddException ex, int errorResId) {
        BaseActivity baseActivity = getBaseActivity();
        if (baseActivity==null || !baseActivity.isShowing()) {
            return;
        }
        baseActivity.onException(retryCount,ex,errorResId);
    }

	/**
	 * Threads added here are interrupted in onPause. Interrupting only sets a flag, so a thread
	 * stops only if its own code checks for it.
	 */
	public void registerThread(TaskUtil.TaskThread thread) {
		threads.add(thread);
	}

    public void startActivityWithTitle(Intent intent) {
        BaseActivity baseActivity = getBaseActivity();
        if (baseActivity==null || !baseActivity.isShowing()) {
            return;
        }
        baseActivity.startActivityWithTitle(intent);
    }

    public void startActivityForResultWithTitle(Intent intent, int requestCode) {
        BaseActivity baseActivity = getBaseActivity();
        if (baseActivity==null || !baseActivity.isShowing()) {
            return;
        }
        baseActivity.startActivityForResultWithTitle(intent,requestCode);
    }

    public void overridePendingTransition(int enterAnim, int exitAnim) {
        BaseActivity baseActivity = getBaseActivity();
        if (baseActivity==null || !baseActivity.isShowing()) {
            return;
        }
        baseActivity.overridePendingTransition(enterAnim,exitAnim);
    }

    /**
     * 进度条
     *
     * @param msgId	    显示信息
     * @param tCallbackT2	后台请求
     */
    public void startProgressBar(int msgId,TaskUtil.TaskThread tCallbackT2) {
        BaseActivity baseActivity = getBaseActivity();
        if (baseActivity==null || !baseActivity.isShowing()) {
            return;
        }
        baseActivity.startProgressBar(msgId,tCallbackT2);
    }

    public void closeProgressBar() {
        BaseActivity baseActivity = getBaseActivity();
        if (baseActivity==null || !baseActivity.isShowing()) {
            return;
        }
        baseActivity.closeProgressBar();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The status bar colour is set before updateUnread runs. updateUnread is empty here, so
        // only subclass overrides do any work.
        setStatusBar();
        updateUnread();
    }
    protected void setStatusBar() {
        StatusBarUtils.setColor(getActivity(),getResources().getColor(R.color.new_window_color));
    }
    @Override
    public void onPause() {
        super.onPause();
        for (TaskUtil.TaskThread thread : threads) {
            // Null entries and threads that have already finished are skipped.
            if (thread != null && thread.isAlive()) {
                thread.interrupt();
            }
        }
    }

    public void updateUnread() {}
}
