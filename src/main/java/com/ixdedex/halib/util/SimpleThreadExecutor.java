/*
 * Executes submitted tasks one at a time, in submission order, on a single worker thread with a
 * caller-chosen name. It uses an unbounded queue. Because the core and maximum sizes are both one,
 * the keep-alive time never ends that worker. The ThreadFactory records each thread it makes, so
 * isExecutorThread can tell callers whether they are running on it.
 */
package com.ixdedex.halib.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SimpleThreadExecutor extends ThreadPoolExecutor {
    private static final int CORE_POOL_SIZE = 1;
    private static final int MAX_POOL_SIZE = 1;

    private static final int KEEP_ALIVE_SECONDS = 10;

    private Thread thread = null;

    public SimpleThreadExecutor() {
        super(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_SECONDS,
                TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        installThreadFactory("SimpleThreadExecutor");
    }

    public SimpleThreadExecutor(final String name) {
        super(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_SECONDS,
                TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        installThreadFactory(name);
    }

    private void installThreadFactory(final String name) {
    	setThreadFactory(new ThreadFactory(){
			@Override
			public Thread newThread(Runnable r) {
                // Overwritten whenever the pool creates a thread, for example after a task throws
                // and its worker is replaced.
                thread = new Thread(r, name);
                return thread;
			}
        });
    }
    
    public boolean isExecutorThread() {
        // Compares thread ids. Returns false before the first task makes the pool create its
        // thread.
        return thread != null && Thread.currentThread().getId() == thread.getId();
    }

    public Thread getThread() {
        return thread;
    }
}
