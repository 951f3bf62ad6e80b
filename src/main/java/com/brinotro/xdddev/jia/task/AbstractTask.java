/*
 * Base for cancellable background tasks. cancel sets a volatile flag that another thread can set
 * while execute runs, and subclasses call checkCancel inside execute to abort by throwing
 * XddProtocolAbortedException. broadcastProgress sends an app-wide broadcast whose action and
 * extra key are prefixed with the package name.
 */
package com.brinotro.xdddev.jia.task;

import android.content.Intent;

import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.exception.XddProtocolAbortedException;
import com.brinotro.xdddev.jia.util.SystemUtil;

public abstract class AbstractTask {

    /**
     * Volatile so a cancel made on another thread is seen by the thread running execute.
     */
    private volatile boolean canceled = false;

    /**
     * Sentinel progress values outside 0..100: -2 for a cancel and 101 for done.
     */
    public static final int PROGRESS_CANCEL = -2;
    public static final int PROGRESS_DONE = 101;

    public static final String INTENT_ACTION_TASK_PROGRESS = SystemUtil.getPackageName() + ".action.task_observer";
    public static final String EXTRA_PROGRESS = SystemUtil.getPackageName() + ".extra.taskobserver.progress";

    public void cancel() {
        canceled = true;
    }

    protected void checkCancel() {
        if (canceled) {
            throw new XddProtocolAbortedException();
        }
    }

    public boolean isCanceled() {
        return canceled;
    }

    public abstract void execute() throws Exception;

    protected void broadcastProgress(int progress) {
        Intent intent = new Intent(AbstractTask.INTENT_ACTION_TASK_PROGRESS);
        intent.putExtra(AbstractTask.EXTRA_PROGRESS, progress);
        XddApp.context.sendBroadcast(intent);
    }

}
