// Stand-in for xUtils' PauseOnScrollListener: pauses a TaskHandler's image loads while a list
// scrolls (by touch and/or fling, as chosen) and resumes them when it settles.
package com.lidroid.xutils.bitmap;

import android.widget.AbsListView;

import com.lidroid.xutils.task.TaskHandler;

/**
 * This stub resumes loads when pausing is off for a touch scroll or fling; xUtils then leaves the
 * loads as they are.
 */
public class PauseOnScrollListener implements AbsListView.OnScrollListener {

    private final TaskHandler taskHandler;
    private final boolean pauseOnScroll;
    private final boolean pauseOnFling;

    public PauseOnScrollListener(TaskHandler taskHandler, boolean pauseOnScroll, boolean pauseOnFling) {
        this.taskHandler = taskHandler;
        this.pauseOnScroll = pauseOnScroll;
        this.pauseOnFling = pauseOnFling;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (taskHandler == null) {
            return;
        }
        switch (scrollState) {
            case SCROLL_STATE_TOUCH_SCROLL:
                pauseOrResume(pauseOnScroll);
                break;
            case SCROLL_STATE_FLING:
                pauseOrResume(pauseOnFling);
                break;
            case SCROLL_STATE_IDLE:
            default:
                taskHandler.resume();
                break;
        }
    }

    private void pauseOrResume(boolean pause) {
        if (pause) {
            taskHandler.pause();
        } else {
            taskHandler.resume();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
