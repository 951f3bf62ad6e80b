/*
 * Runs an AbstractTask on a new XThread, maps its outcome to an int code and an optional
 * XddException, and posts both to a ProtocolCompletion through XddApp.handler. Codes are 0 for
 * success, 50000 for cancellation, the XddException's own code, and 30000 for any other Exception.
 * cancelProtocol interrupts a thread that has not terminated, and TaskThread.interrupt first sets
 * the task's cancel flag so checkCancel calls inside execute abort too.
 */
package com.brinotro.xdddev.jia.task.util;

import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.exception.XddException;
import com.brinotro.xdddev.jia.exception.XddProtocolAbortedException;
import com.brinotro.xdddev.jia.system.XThread;
import com.brinotro.xdddev.jia.task.AbstractTask;
import com.brinotro.xdddev.jia.util.LogUtils;

public class TaskUtil {

    public static TaskThread executeProtocol(AbstractTask task,
                                             ProtocolCompletion completion) {
        // A null task starts no thread and never calls the completion.
        if (task == null) {
            return null;
        }

        TaskThread thread = new TaskThread(task, completion);
        thread.start();
        return thread;
    }

    public static class TaskThread extends XThread {

        final AbstractTask mTask;
        final ProtocolCompletion mCallback;

        TaskThread(AbstractTask task, ProtocolCompletion callback) {
            mTask = task;
            mCallback = callback;
        }

        @Override
        public void run() {
            XddException exception = null;
            // Stays 0 only if execute returns and neither cancellation check throws.
            int errorCode = 0;

            try {
                // Check cancellation before execution
                checkInterrupted();

                mTask.execute();

                // Check cancellation after execution
                checkInterrupted();
            } catch (InterruptedException | XddProtocolAbortedException e) {
                // Cancellation yields 50000 with a null exception, so callbacks can tell it apart
                // from failures.
                errorCode = 50000;
            } catch (XddException e) {
                LogUtils.e("Execute protocol error", e);
                exception = e;
                errorCode = e.getCode();
            } catch (Exception e) {
                LogUtils.e("Execute protocol error", e);
                // Any non-Xdd Exception is wrapped with code 30000 so the callback always gets an
                // XddException on failure.
                errorCode = 30000;
                exception = new XddException(errorCode, e);
            }

            // Reached after success or after any caught Exception.
            onComplete(mCallback, errorCode, exception);
        }

        private void checkInterrupted() throws InterruptedException {
            if (isCancelled()) {
                // Turned into an InterruptedException so run's catch maps it to 50000.
                throw new InterruptedException();
            }
        }

        @Override
        public void interrupt() {
            // The task flag is set before the thread interrupt, so execute's checkCancel calls
            // throw even if the task ignores interrupts.
            mTask.cancel();
            super.interrupt();
        }
    }

    private static void onComplete(final ProtocolCompletion callback, final int code, final XddException exception) {
        if (callback == null) {
            return;
        }
        // Posting to XddApp.handler runs the callback on that handler's thread instead of the
        // worker thread.
        XddApp.handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onComplete(code, exception);
            }
        });
    }

    public interface ProtocolCompletion {
        void onComplete(int code, XddException exception);
    }

    public static void cancelProtocol(XThread protocolThread) {
        if (protocolThread != null) {
            Thread.State threadState = protocolThread.getState();
            // Terminated threads are skipped; any other state is interrupted.
            if (threadState != Thread.State.TERMINATED) {
                protocolThread.interrupt();
            }
        }
    }
}
