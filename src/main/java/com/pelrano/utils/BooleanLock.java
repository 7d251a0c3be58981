package com.pelrano.utils;

/**
 * Running flag that guards a task against being started again while it runs; the object itself
 * can also serve as a monitor.
 */
public class BooleanLock {

    /**
     * Volatile so a change made on one thread is seen at once by the others.
     */
    private volatile boolean running;

    public BooleanLock() {
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning() {
        running = true;
    }

    public void setFinished() {
        running = false;
    }
}
