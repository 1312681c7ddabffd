/*
 * Shares decoded bitmaps among callers by string key through a single shared manager. loadInto
 * finds or creates a ManagedBitmap in entries and raises its reference count, then hands back a
 * BitmapRequest whose release comes back to release(), which drops the entry once the count
 * reaches zero. request and startLoad start a LoadTask on the shared loader thread, or run it
 * inline when already on that thread; the task decodes through the entry's loader, adds the byte
 * size to consumedSize and wakes waiters. lruList keeps entries in access order so
 * recycleLeastUsed can free the oldest ones when consumedSize nears maxSize.
 */
package com.ixdedex.halib.img;

import android.graphics.Bitmap;
import android.os.Debug;
import android.util.Log;

import com.ixdedex.halib.img.ManagedBitmap.BitmapLock;
import com.ixdedex.halib.img.ManagedBitmap.ManagedBitmapListener;
import com.ixdedex.halib.util.RefHandle;
import com.ixdedex.halib.util.RefHandle.ReleaseListener;
import com.ixdedex.halib.util.SimpleAsyncTask;
import com.ixdedex.halib.util.SimpleAsyncTask.Status;
import com.ixdedex.halib.util.SimpleThreadExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

public class BitmapManager {
	private static final String TAG = "MBmpMgr";
	private static final BitmapManager INSTANCE = new BitmapManager();
	protected static long startTime = System.currentTimeMillis();

	protected static SimpleThreadExecutor loadTaskExecutor = new SimpleThreadExecutor(); 

	public abstract static class LoadCallback {
		public void onComplete() {
		}
	}

	public static final BitmapManager getInstance() {
		return INSTANCE;
	}

	HashMap<String, ManagedBitmap> entries = new HashMap<String, ManagedBitmap>();
	/**
	 * Access-ordered (third argument true), so iteration runs from least to most recently used;
	 * the values are unused, and the map is guarded by locking the map itself.
	 */
	LinkedHashMap<ManagedBitmap, Object> lruList = new LinkedHashMap<ManagedBitmap, Object>(0, 0.75f, true);
	/**
	 * Budget in bytes: 10*6*1024*1024 = 62,914,560, i.e. 60 MiB; loads compare consumedSize plus
	 * the entry's size against it.
	 */
	int maxSize = 10 * 6 * 1024 * 1024;
	/**
	 * Sum of the byteCount of loaded bitmaps, added in loadBitmap; atomic because loads run on
	 * loader threads while callers read it.
	 */
	AtomicInteger consumedSize = new AtomicInteger(0);



	protected BitmapManager() {
	}


	public BitmapRequest load(String uri) {
		BitmapRequest ref = new BitmapRequest();
		return loadInto(uri, ref);
	}




	/**
	 * The manager lock makes lookup-or-create and the count increment one step, so two callers
	 * with the same key share one entry and a concurrent release can't remove it between them. The
	 * count is also changed under the entry's own lock, as release does. Nothing is loaded here;
	 * that waits for request or startLoad.
	 */
	public BitmapRequest loadInto(String key, BitmapRequest ref) {
		ManagedBitmap entry;

		synchronized (this) {
			entry = entries.get(key);
			if (entry == null) {
				entry = new ManagedBitmap(key, this);
				entries.put(key, entry);
			}
			synchronized (entry) {
				entry.refCount++;
			}
		}
		ref.set(entry, releaseListener, null);

		return ref;
	}

	public void setMaxSize(int c) {
		maxSize = c;
	}


	/**
	 * Starts a background load only when the bitmap is absent or recycled and no task is running;
	 * the listener is queued so onLoaded can tell it. If a bitmap is already loaded, the listener
	 * is not registered.
	 */
	public void request(ManagedBitmap entry, ManagedBitmapListener listener) {
		synchronized (entry) {
			if (entry.bitmap == null || entry.bitmap.isRecycled()) {
				entry.bitmap = null;

				if (listener != null) {
					entry.listeners.add(listener);
				}
				if (entry.loadTask == null) {
					// lastAccessTime acts as a retry-not-before time: after a failed load it is
					// pushed into the future, so requests until then add the listener but start
					// nothing.
					if (System.currentTimeMillis() >= entry.lastAccessTime) {
						entry.loadTask = new LoadTask(entry);
						entry.loadTask.execute(loadTaskExecutor);
					}
				}
			}
		}
	}

	ReleaseListener<ManagedBitmap> releaseListener = new ReleaseListener<ManagedBitmap>() {
		@Override
		public void onRelease(ManagedBitmap value, Object arg) {
			release(value);
		}
	};

	/**
	 * Returns true only when this call took the count to zero; the entry then leaves entries and
	 * lruList, so a later loadInto with the same key creates a fresh entry.
	 */
	protected boolean release(ManagedBitmap value) {
		boolean recycledIt = false;
		synchronized (this) {
			synchronized (value) {
				value.refCount--;
				if (value.refCount == 0) {
					recycledIt = true;
				}
			}
			if (recycledIt) {
				entries.remove(value.key);
				value.release();
				synchronized (lruList) {
					lruList.remove(value);
				}

			}
		}
		return recycledIt;
	}

	public int getMaxSize() {
		return maxSize;
	}



	public void startLoad(ManagedBitmap entry) {

		// 실행 스레드에서는 loadTask를 바로 수행하고,
		// 그 외에는 로드를 요청한 뒤 완료될 때까지 대기한다
		
		synchronized (entry) {
			if (loadTaskExecutor.isExecutorThread()) {
				// Inline loading requires that no task is already running; a pending one is
				// cancelled and replaced so the load happens now.
				if (entry.loadTask != null && entry.loadTask.getStatus() != Status.PENDING) {
					throw new IllegalStateException("bug.!");
				}

				if (entry.loadTask != null) {
					entry.loadTask.cancel();
				}
				entry.loadTask = new LoadTask(entry);
				// executor runs the task synchronously on this thread while the entry lock is
				// still held, which Java monitors allow loadBitmap to take again.
				entry.loadTask.execute(executor);

			} else {
				request(entry, null);
				// Waits only if the load is still outstanding; wait gives up the entry lock so
				// loadBitmap can take it to publish the result.
				if ((entry.bitmap == null || entry.bitmap.isRecycled()) && entry.loadTask != null) {
					try {
						// Woken by notifyAll at the end of loadBitmap. An interrupt ends the wait
						// silently, so callers must check the bitmap again.
						entry.wait();
					} catch (InterruptedException e) {
					}
				}
			}
		}
	}

	/**
	 * Frees least recently used entries until consumedSize falls to maxSize minus needSize; a
	 * needSize of 0 means free a fifth of the budget. With the default 62,914,560 budget, 0
	 * becomes 12,582,912, and the loop stops once consumption is at or below 50,331,648. Returns
	 * whether any entry was recycled.
	 */
	boolean recycleLeastUsed(int needSize) {
		if (needSize < 0) {
			throw new IllegalStateException("needSize must be >= 0 ");
		}
		if (needSize > maxSize) {
			Log.w(TAG, String.format("recycleLRU() needSize must be <= MaxLimitMemorySize %d <= %d", needSize, maxSize));
		}
		if (needSize == 0) {
			needSize = (maxSize * 2) / 10;
		}

		boolean recycledIt = false;
		int prevSize = consumedSize.get();
		// Clamped at 0, so a needSize over the budget (only logged above) means freeing as much as
		// possible.
		int committedSize = Math.max(0, maxSize - needSize);



		// No manager lock here: a load run inline from startLoad already holds its entry, and
		// taking the manager after an entry would deadlock with release() and loadInto().
		{
			ArrayList<ManagedBitmap> tempList = null;
			synchronized (lruList) {
				// The snapshot lets recycle run without holding lruList and lets the loop remove
				// entries while it iterates.
				tempList = new ArrayList<ManagedBitmap>(lruList.keySet());
			}

			for(ManagedBitmap e :  tempList) {
				// recycle(false) may decline; only entries it accepts leave the list and count
				// toward reaching the target.
				if (e.recycle(false)) {
					synchronized (lruList) {
						lruList.remove(e);
					}
					recycledIt = true;
					int consumed1 = consumedSize.get();

					if (consumed1 <= committedSize) {
						break;
					}
				}
			}
			System.gc();

			int consumed2 = consumedSize.get();
			Log.i(TAG, String.format("Recycled %dk->%dk (%dk)",  prevSize/1024,  consumed2/1024,  (prevSize-consumed2)/1024));
		}

		return recycledIt;
	}


	public void recycleUnused() {
		synchronized (this) {
			// Every entry is offered recycle(false); unlike recycleLeastUsed, lruList is left as
			// it is.
			for (ManagedBitmap e : entries.values()) {
				e.recycle(false);
			}
		}
	}

	/**
	 * get on an access-ordered map moves an existing key to the most recent end; an entry not in
	 * the map is not added.
	 */
	public void touch(ManagedBitmap value) {
		synchronized (lruList) {
			lruList.get(value);
		}
	}

	public void dumpStatus() {
		// Logs native heap free=allocated/total in KiB, then each entry, with unreferenced ones at
		// debug level.
		Log.i(TAG, "NativeHeap - " + (Debug.getNativeHeapFreeSize() / 1024) + "=" + (Debug.getNativeHeapAllocatedSize() / 1024) + "/" + (Debug.getNativeHeapSize() / 1024));

		synchronized(this) {
			Log.i(TAG, "MBitmap in slot");
			for (ManagedBitmap e : entries.values()) {
				if (e.refCount == 0) {
					Log.d(TAG, e.toString());
				} else {
					Log.i(TAG, e.toString());
				}
			}
		}
	}

	public int getConsumedSize() {
		return consumedSize.get();
	}


	/**
	 * Runs each task on the caller's thread before execute returns, which makes startLoad's inline
	 * path synchronous.
	 */
	Executor executor = new Executor() {
		@Override
		public void execute(Runnable r) {
			r.run();
		}
	};

	private class LoadTask extends SimpleAsyncTask {
		public LoadTask(ManagedBitmap param) {
			super(param);
		}

		/**
		 * Listeners are told when the load stands (not cancelled and still referenced) or when the
		 * entry has no usable bitmap; otherwise the fresh bitmap is dropped through recycle,
		 * forced when no references remain. Listeners are called on a copy, after the entry lock
		 * is dropped.
		 */
		protected void onLoaded(Bitmap bitmap, boolean cancelled) {
			ManagedBitmap entry = (ManagedBitmap)getParam();

			if (cancelled) {
				Log.d(TAG, String.format("[%s] - Loading canceled", entry.key));
			}

			HashSet<ManagedBitmapListener> listenerList = null;

			synchronized(entry) {
				if ((!cancelled && entry.refCount != 0) || entry.bitmap == null || entry.bitmap.isRecycled()) {
					listenerList = new HashSet<ManagedBitmapListener>(entry.listeners.snapshot());
				} else {
					entry.recycle(entry.refCount == 0);
				}
			}
			if (listenerList != null) {
				for(ManagedBitmapListener listener : listenerList) {
					listener.onBitmapChanged(entry);
				}
			}
		}
		@Override
		protected void onFinish(Object result, boolean isCancelled) {
			onLoaded((Bitmap)result, isCancelled);
		}

		@Override
		protected Object doInBackground() {
			return loadBitmap();
		}

		/**
		 * Runs on the loader thread, or inline under the entry lock from startLoad. It frees space
		 * first if the entry's last known byteCount would reach the budget, then tries to decode.
		 * An OutOfMemoryError triggers gc and LRU recycling and another try, stopping when nothing
		 * could be freed and canCancel returns false. Other failures are retried while
		 * loader.onError returns true. The result is published under the entry lock with
		 * notifyAll, even when it is null.
		 */
		protected Bitmap loadBitmap() {
			ManagedBitmap entry = (ManagedBitmap)getParam();
			Bitmap bitmap = null;
			boolean needRecycleBeforeLoad = false;
			BitmapLoader loader = null;

			synchronized(entry) {
				loader = entry.loader;
				needRecycleBeforeLoad = (maxSize <= consumedSize.get() + entry.byteCount);
			}

			if (needRecycleBeforeLoad) {
				recycleLeastUsed(entry.byteCount);
			}

			if (loader != null) {
				for (;;) {
					if (isCancelled()) {
						break;
					}

					// bitmap decode
					bitmap = null;

					boolean needRecycle = false;

					try {
						bitmap = loader.load(entry);
						if (bitmap == null) {
							throw new Exception("loadBitmap() returned null.");
						}
						synchronized(lruList) {
							// Marks the entry as most recently used, so recycleLeastUsed reaches
							// it last.
							lruList.put(entry,   null);
							lruList.get(entry);
						}
						break;
					} catch (OutOfMemoryError e) {
						Log.d(TAG, "ConsumedMemorySize = " + consumedSize.get());
						needRecycle = true;
					} catch (Exception e) {
						Log.e(TAG, "loadBitmap() is failed", e);
						if (!isCancelled() && !loader.onError(entry, e)) {
							// Long.MAX_VALUE means never retry; adding it to the current time
							// would overflow to a negative value that request would treat as
							// already passed.
							if (entry.reclaimDelay == Long.MAX_VALUE) {
								entry.lastAccessTime = Long.MAX_VALUE;
							} else {
								entry.lastAccessTime = System.currentTimeMillis() + entry.reclaimDelay;
							}
							break;
						}
					}

					if (needRecycle) {
						System.gc();
						if (!recycleLeastUsed(entry.byteCount)) {
							Log.w(TAG, "loadBitmap() is failed by out of memory "+entry.getKey());
							if (!loader.canCancel(entry)) {
								dumpStatus();
								break;
							}
						}
					}
				}
			}
			synchronized (entry) {
				// A cancelled load discards its bitmap, so it is neither published nor counted.
				if (isCancelled()) {
					if (bitmap != null) {
						BitmapUtils.recycleQuietly(bitmap);
					}
					bitmap = null;
				}
				if (bitmap != null) {
					// Size in bytes is the row stride times the row count, e.g. 100x50 ARGB_8888
					// gives 400*50 = 20,000, which is then added to consumedSize.
					entry.byteCount = bitmap.getRowBytes()*bitmap.getHeight();
					entry.accounted = true;

					consumedSize.addAndGet(entry.byteCount);
				}

				entry.bitmap = bitmap;
				entry.loadTask = null;

				// Wakes startLoad callers blocked in entry.wait().
				entry.notifyAll();
			}

			return bitmap;
		}


	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	/**
	 * A counted reference to one entry; releasing it explicitly or, failing that, through
	 * finalization runs the manager's release listener.
	 */
	public static class BitmapRequest extends RefHandle<ManagedBitmap> {
		protected BitmapRequest() {
		}

		protected BitmapRequest(ManagedBitmap entry, ReleaseListener<ManagedBitmap> listener) {
			super(entry, listener);
		}

		public boolean lock(BitmapLock lock) {
			return getEntry().fetch(lock);
		}

		@Override
		public synchronized void release() {
			super.doRelease(Boolean.valueOf(true), false);
		}

		@Override
		protected void onFinalize() {
			if (!isReleased()) {
				doRelease(Boolean.valueOf(true), true);
			}
		}

		public synchronized ManagedBitmap getEntry() {
			return getValue();
		}

		// 같은 key로 새 요청을 만든다
		public synchronized BitmapRequest duplicate() {
			ManagedBitmap entry = getValue();
			// Going through load gives the copy its own count, so each request must be released
			// separately.
			return entry != null ? entry.getCache().load(entry.key) : null;
		}

		public BitmapLock newLock() {
			BitmapLock lock = new BitmapLock();
			// Returns null instead of a lock when fetch reports failure.
			return !getEntry().fetch(lock) ? null : lock;
		}
	}
}
