/*
 * Runs downloads on a fixed pool of threads that can be paused. Each worker passes through
 * beforeExecute before its task; while the shared isPaused flag is set, the worker waits there on
 * a condition, so queued tasks stay unstarted while running ones finish. pause sets the flag and
 * resume clears it and wakes every waiting worker, both under the same lock.
 */
package com.drasara.tswrapper;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A thread pool whose tasks that have not started yet can be held back and let go again
 */
public class PausableThreadPoolExecutor extends ThreadPoolExecutor {

    private boolean isPaused;

    private final ReentrantLock pauseLock = new ReentrantLock();

    private final Condition unpaused = pauseLock.newCondition();

    public PausableThreadPoolExecutor(int poolSize) {
        // Core and maximum size are equal and the queue is unbounded, so execute never rejects a
        // task: tasks beyond poolSize wait in the queue.
        super(poolSize, poolSize, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    }

    /**
     * Creates a pool that runs TSWrapper.NUM_DOWNLOADS downloads at once
     */
    public static PausableThreadPoolExecutor newPausableThreadPool() {
        return new PausableThreadPoolExecutor(TSWrapper.NUM_DOWNLOADS);
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
        pauseLock.lock();
        try {
            // The loop rechecks the flag after every wakeup, so a spurious wakeup or a later pause
            // keeps the worker waiting.
            while (isPaused) {
                unpaused.await();
            }
        } catch (InterruptedException e) {
            // If the worker is interrupted while waiting, its interrupt flag is set again and the
            // task goes on to run even though the pool may still be paused.
            t.interrupt();
        } finally {
            pauseLock.unlock();
        }
    }

    /**
     * Holds the tasks that have not started yet
     */
    public void pause() {
        pauseLock.lock();
        try {
            isPaused = true;
        } finally {
            pauseLock.unlock();
        }
    }

    /**
     * Lets the held tasks run
     */
    public void resume() {
        pauseLock.lock();
        try {
            isPaused = false;
            // signalAll rather than signal, because every worker may be waiting on its own task.
            unpaused.signalAll();
        } finally {
            pauseLock.unlock();
        }
    }
}
