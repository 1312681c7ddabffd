/*
 * Runs doInBackground once on an executor the caller supplies and delivers the result in two ways:
 * to blocking getters and, through a Handler on the main looper, to onFinish. execute moves status
 * from NONE to PENDING under mLock, calls onPreExecute on the calling thread, then queues a
 * TaskRunnable. The TaskRunnable marks the task RUNNING, computes the result and sets FINISHED.
 * mLock guards status, cancelled and started. Each move to FINISHED notifies waiters and posts
 * MESSAGE_POST_RESULT. Nothing shown sets status back to NONE, so each instance can run only once.
 */
package com.ixdedex.halib.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.Executor;

public abstract class SimpleAsyncTask<Result, Param> {
	private static final String TAG = "SimpleAsyncTask";

	private static final int MESSAGE_POST_RESULT = 0x1;
	private static final int MESSAGE_POST_CANCEL = 0x2;

	/**
	 * A single static handler serves every task; each message carries its task in msg.obj.
	 */
	private static final MainHandler sHandler = new MainHandler();

	private volatile Status status = Status.PENDING;

	public enum Status {
		NONE, PENDING, RUNNING, FINISHED,
	}

	volatile boolean cancelled = false;
	volatile boolean started = false;
	Object mLock = new Object();
	Result result = null;
	Param param = null;

	public SimpleAsyncTask(Param param) {
		// Overrides the PENDING initializer, so only NONE allows execute().
		this.status = Status.NONE;
		this.param = param;
	}
	
	public final Status getStatus() {
		return status;
	}


	public final SimpleAsyncTask<Result, Param> execute(Executor executor) {
		synchronized (mLock) {
			if (status != Status.NONE) {
				switch (status) {
				case PENDING:
				case RUNNING:
					throw new IllegalStateException("Cannot execute task:" + " the task is already running.");
				case FINISHED:
					throw new IllegalStateException("Cannot execute task:" + " the task has already been executed "
							+ "(If run again, call reset())");
				}
			}
			status = Status.PENDING;
		}

		onPreExecute();
		executor.execute(new TaskRunnable());
		return this;
	}

	public final Result getResultWithTimeout(long timeoutMilis) {
		synchronized (mLock) {
			if (status != Status.FINISHED) {
				try {
					// A timeout of 0 waits without limit, as Object.wait does. If the wait times
					// out or is interrupted, the result held at that moment is returned, which may
					// still be null.
					mLock.wait(timeoutMilis);
				} catch (InterruptedException e) {
				}
			}
		}
		return result;
	}


	protected void onFinish(Result result, boolean cancelled) {
	}

	public Param getParam() {
		return this.param;
	}

	protected void onPreExecute() {
	}

	protected void onStartBackground() {
	}

	protected abstract Result doInBackground();

	protected void onCancelled() {
	}

	public final boolean isCancelled() {
		return cancelled;
	}

	public final boolean cancel() {
		synchronized (mLock) {
			// Returns false when the task was already cancelled or has already finished.
			if (cancelled || status == Status.FINISHED) {
				return false;
			}
			cancelled = true;
			// onCancelled is posted even when doInBackground is already running. The background
			// work is not stopped; it can poll isCancelled().
			sHandler.obtainMessage(MESSAGE_POST_CANCEL, this).sendToTarget();
			// If TaskRunnable has not yet taken mLock, it will see cancelled and return early.
			// That makes this block the only route to FINISHED and to onFinish for such a task.
			// MESSAGE_POST_CANCEL is queued first, so onCancelled runs before onFinish.
			if (!started) {
				status = Status.FINISHED;
				mLock.notifyAll();
				sHandler.obtainMessage(MESSAGE_POST_RESULT, this).sendToTarget();
			}
			return true;
		}
	}

	public final Result getResult() {
		synchronized (mLock) {
			if (status == Status.NONE) {
				throw new IllegalStateException("Cannot get result:" + "call execute()");
			}
			if (status != Status.FINISHED) {
				try {
					// An interrupt ends the wait early and the current result is returned.
					mLock.wait();
				} catch (InterruptedException e) {
				}
			}
		}
		return result;
	}

	private static class MainHandler extends Handler {
		@SuppressWarnings("rawtypes")
		public MainHandler() {
			super(Looper.getMainLooper());
		}

		@SuppressWarnings({"unchecked", "rawtypes"})
		@Override
		public void handleMessage(Message msg) {
			SimpleAsyncTask task = (SimpleAsyncTask) msg.obj;
			switch (msg.what) {
			case MESSAGE_POST_RESULT:
				// The cancelled flag goes along with the result. A task cancelled mid-run
				// therefore reports its computed result with cancelled set to true.
				task.onFinish(task.result, task.cancelled);
				break;
			case MESSAGE_POST_CANCEL:
				task.onCancelled();
				break;
			}
		}
	}

	private class TaskRunnable implements Runnable {
		public void run() {
			// Lowers the priority of the executor's worker thread while it runs this task.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			boolean unexpectedCancelled = true;
			synchronized (mLock) {
				started = true;
				unexpectedCancelled = cancelled;
				// A task cancelled before it started is already FINISHED and stays so.
				if (!unexpectedCancelled)
					status = Status.RUNNING;
			}

			if (unexpectedCancelled) {
				return;
			}
			onStartBackground();
			// A doInBackground() that throws still finishes the task, with a null result.
			try {
				result = doInBackground();
			} finally {
				synchronized (mLock) {
					status = Status.FINISHED;
					mLock.notifyAll();
					// Posted after notifyAll, so threads blocked in getResult may resume before
					// onFinish runs on the main thread.
					sHandler.obtainMessage(MESSAGE_POST_RESULT, SimpleAsyncTask.this).sendToTarget();
				}
			}
		}
	}
}
