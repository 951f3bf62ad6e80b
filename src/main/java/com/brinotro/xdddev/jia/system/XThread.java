package com.brinotro.xdddev.jia.system;

/**
 * A worker thread that remembers being interrupted. The interrupt flag of a Thread is cleared
 * when a sleep or wait throws, so loops and progress dialogs check isCancelled instead.
 */
public class XThread extends Thread {

    private volatile boolean cancelled = false;

    public XThread() {
        super();
    }

    @Override
    public void interrupt() {
        cancelled = true;
        super.interrupt();
    }

    public boolean isCancelled() {
        return cancelled || isInterrupted();
    }
}
