package com.ixdedex.halib.img;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Debug;
import android.util.Log;

import com.ixdedex.halib.img.BitmapManager.LoadCallback;
import com.ixdedex.halib.util.RefHandle;
import com.ixdedex.halib.util.SimpleAsyncTask;
import com.ixdedex.halib.util.WeakSet;

import java.util.HashSet;

/**
 * Manages an individual bitmap in {@link BitmapManager}, to manage memory space of the bitmaps.
 * <p>
 * <h1>Life span of the bitmap</h1>
 * <ul>
 * <li>The bitmap is kept while it's locked through {@link #lock()} or a {@link BitmapLock}.</li>
 * <li>To fetch one, {@link #fetch(BitmapLock)} or {@link #fetchWithListener(ManagedBitmapListener, BitmapLock)} can be used. </li>
 * </ul>
 * <p>
 * <h2>Reclaiming</h2>
 * Bitmap can be recycled ({@link #recycle()}) when the memory needed to be reclaimed and it's not locked.
 * Application can re-request it if needed, accepting performance degradation.
 * <p>
 * <h1>Retrieving bitmap</h1>
 * Use {@link #fetch(BitmapLock)} or {@link #fetchWithListener(ManagedBitmapListener, BitmapLock)}
 * to retrieve. If it requires reloading the contents, {@link BitmapLoader#load(ManagedBitmap)} is called to reload it.
 */
public class ManagedBitmap {
	private static final String TAG = "MBitmap";

	final String key;
	Bitmap bitmap;
	final BitmapManager cache;
	volatile int refCount;
	long lastAccessTime = 0;
	long reclaimDelay = 1 * 1000; // When reclaiming, start by only recycling long unused bitmaps.
	WeakSet<ManagedBitmapListener> listeners = new WeakSet<ManagedBitmapListener>();
	LoadCallback loadCallback;
	BitmapLoader loader;
	/**
	 * Changed only under this object's monitor; volatile so toString(), which reads it without the
	 * monitor, sees a current value.
	 */
	private volatile int lockCount = 0;
	/** True if the bitmap is kept on a non-forced recycle. */
	boolean reusable = false;
	/** True when released. Associated assets are recycled. */
	private boolean released = false;
	/**
	 * Set to null on every recycle; an unfinished task is cancelled first.
	 */
	SimpleAsyncTask<Bitmap, ManagedBitmap> loadTask;

	/** Size of this bitmap. It's used with {@link BitmapManager#consumedSize} */
	int byteCount = 0;
	/** Whether this bitmap's size ({@link #byteCount}) is registered in manager. */
	boolean accounted = false;

	/**
	 * A bitmap fetched through {@link ManagedBitmap#fetch(BitmapLock)} handles this to know it's released.
	 */
	private RefHandle.ReleaseListener<Bitmap> releaseCallback = new RefHandle.ReleaseListener<Bitmap>() {

		@Override
		public void onRelease(Bitmap value, Object obj) {
			// Pairs with the lock() taken in fetch() and fetchWithListener(), which hand this
			// callback to the BitmapLock; releasing that lock gives the count back.
			unlock();
		}
	};

	protected ManagedBitmap(String key, BitmapManager cache) {
		this.key = key;
		this.cache = cache;
	}

	public BitmapManager getCache() {
		return cache;
	}

	/**
	 * Adds a listener to this.
	 * 
	 * @param listener
	 */
	public void addListener(ManagedBitmapListener listener) {
		listeners.add(listener);
	}

	/**
	 * Set a new loader into this bitmap. The loader is used to reproduce the bitmap contents if necessary. If this attach the new loader, it
	 * will automatically be used next fetch with {@link #fetch(BitmapLock)} regardless of previous {@link LoadCallback}.
	 * <p>
	 * Be sure that if you intend to notify to listeners, call {@link #fetchWithListener(ManagedBitmapListener, BitmapLock)} with new
	 * {@link ManagedBitmapListener}.
	 * 
	 * @param loader the new loader, or null to detach the current one.
	 * @param newtarget you can retrieve the current {@link LoadCallback} through {@link #getLoadCallback()}.
	 */
	public void setLoader(BitmapLoader loader, LoadCallback newtarget) {
		// The old loader is detached before the new one is attached. Setting the same loader again
		// skips onDetach and passes versionChanged=false to onAttach; a null loader only detaches.
		synchronized (this) {
			BitmapLoader oldLoader = this.loader;
			LoadCallback oldTarget = this.loadCallback;
			this.loader = loader;
			this.loadCallback = newtarget;
			// remove if the previous one is not null AND is not equal to new one.
			if (oldLoader != null && oldLoader != loader) {
				oldLoader.onDetach(this, oldTarget);
			}
			if (loader != null) {
				loader.onAttach(this, loadCallback, oldTarget, oldLoader != loader);
			}
		}
	}

	/**
	 * Marks the bitmap as reusable. A reusable bitmap is not recycled by {@link #recycle()},
	 * only by a forced recycle on {@link #release()}.
	 * @param reusable
	 */
	public void setReusable(boolean reusable) {
		this.reusable = reusable;
	}

	/**
	 * Returns bitmap and increments the lock count to avoid it's recycled just after this is executed.
	 * Call {@link #unlock()} to reduce the lock count.
	 * If lockcount<=0, the bitmap can be recycled.
	 * <p>
	 * When it has no bitmap when called, it automatically starts loading
	 * a new bitmap through the manager.
	 * <p>
	 * This is preferred because you don't need to implement {@link ManagedBitmapListener} and so on.
	 * ImageView(like) class can show loading indicator more easily.
	 * <p>
	 * Always call {@link RefHandle#clear()} after use, when returned <code>bitmap</code> is not null.
	 * <p>
	 * This functionality is mainly for internal use by Drawable class.
	 * To accessa bitmap use {@link #fetchWithListener(ManagedBitmapListener, BitmapLock)}.
	 * @param lock returned lock. If the <code>bitmap</code> is null, it's cleared automatically.
	 * @return true when fetched <code>lock.getValue()</code> is not null.
	 */
	public boolean fetch(BitmapLock lock) {
		if (lock == null) {
			throw new IllegalStateException("Should not be null");
		}
		cache.touch(this);
		synchronized (this) {
			// Locked before the bitmap check so a non-forced recycle() on another thread, which
			// gives up while lockCount > 0, cannot drop the bitmap between the check and
			// lock.set().
			lock();
			if (bitmap == null || bitmap.isRecycled()) {
				/**
				 * NOTE: You may think bitmap should always be null, when the task has not finished, due to the recycle logic.
				 * But it's not assured.
				 * When loading bitmap with a task for some reason, other threads(i.e. UI thread) can call unlock() and recycle() when lock count
				 * becomes to zero.
				 * Then, the bitmap is actually recycled, but loadTask is not null and its status is still running.
				 */
				bitmap = null;
				cache.startLoad(this);
				//bitmap may be null at this point.
			}
			// ImageView(like) has no interest in implementing SimpleAsyncTask status checking.
			lock.set(bitmap, releaseCallback, null);
			boolean result = bitmap != null;
			if (!result) {
				lock.clear();
			}
			return result;
		}
	}

	/**
	 * Fetches a bitmap stored in this. If the bitmap is not ready(being loaded), it requests the bitmap from the manager with the given
	 * listener, which is then notified through {@link ManagedBitmapListener#onBitmapChanged(ManagedBitmap)}.<br>
	 * Add "async-ed ImageContainer(ImageView etc.)" to listeners, and call this method in {@link android.view.View#onDraw(android.graphics.Canvas)}.
	 * <p>
	 * Anyway user's <code>onBitmapChanged()</code> is expected to be <b>VERY SHORT TIME</b> task.
	 * @param listener the listener to be notified bitmap update. It can be null.
	 * @param lock to hold the loaded bitmap after calling the method. If the <code>bitmap</code> is null, it's cleared automatically.
	 * @return true when fetched <code>lock.getValue()</code> is not null. Your listener can be invoked AFTER this returned.
	 */
	public boolean fetchWithListener(ManagedBitmapListener listener, BitmapLock lock) {
		if (lock == null) {
			throw new IllegalStateException("Should not be null");
		}
		cache.touch(this);
		synchronized (this) {
			lock();
			if (bitmap == null || bitmap.isRecycled()) {
				bitmap = null;
				// Unlike fetch(), the listener goes to the manager so it can be told when loading
				// ends; it may be called after this method returns.
				cache.request(this, listener);
				//bitmap may be null at this point.
			}

			// ImageView(like) has no interest in implementing SimpleAsyncTask status checking.
			lock.set(bitmap, releaseCallback, null);
			boolean result = bitmap != null;
			if (!result) {
				lock.clear();
			}
			return result;
		}
	}

	public final String getKey() {
		return key;
	}

	public void removeListener(ManagedBitmapListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Cancels a running load task and recycles the bitmap.
	 * @param forced if false, nothing is done while locked, and a reusable bitmap is kept.
	 * @return true if any recycle task is run.
	 */
	protected boolean recycle(boolean forced) {
		boolean recycled = false;
		synchronized (this) {
			// A forced recycle proceeds even while locked and only logs, so a BitmapLock holder
			// can be left with a recycled bitmap.
			if (lockCount > 0) {
				if (forced) {
					Log.e(TAG, "Recycled but BitmapLock remains...\n", new Throwable());
				} else {
					return recycled;
				}
			}
			// Cancelling an unfinished task counts as a recycle for the return value, even when no
			// bitmap is held.
			if (loadTask != null && loadTask.getStatus() != SimpleAsyncTask.Status.FINISHED) {
				loadTask.cancel();
				if (loader != null) {
					loader.onCancelled(this);
				}
				recycled = true;
			}
			loadTask = null;
			if (hasBitmap()) {
				// A reusable bitmap survives a non-forced recycle. onBeforeRecycle is only called
				// on the non-forced path, never from release().
				if (forced || !reusable) {
					if (!forced && loader != null) {
						loader.onBeforeRecycle(this, bitmap);
					}
					// byteCount is subtracted only once: accounted is cleared with it, and
					// hasBitmap() makes the same correction.
					if (accounted) {
						cache.consumedSize.addAndGet(-byteCount);
						accounted = false;
					}
					// Ensure recycling by checking pre-post NativeHeap size.
					long size = Debug.getNativeHeapAllocatedSize();
					BitmapUtils.recycleQuietly(bitmap);
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && size - Debug.getNativeHeapAllocatedSize() == 0) {
						Log.w(TAG,
								"Called Bitmap.recycle(). But it seems failed (NativeHeap size was not changed). Check this bitmap");
						if (getLoadCallback() != null) {
							getLoadCallback().onComplete();
						}
					}
					recycled = true;
				}
			}
			// The reference is dropped on every path past the lock check, except when a reusable
			// bitmap is kept.
			if (forced || !reusable) {
				bitmap = null;
			}
			return recycled;
		}
	}

	/**
	 * Increases internal lock counter. The <code>bitmap</code> will be preseved until lock count returns to zero.
	 * <p>
	 * <b>When you lock this, be sure to call {@link #unlock()} when unnecessary.</b>
	 * Otherwise bitmap consumes some amount of space until destroying the owner (this) object.
	 * @see BitmapLock
	 * @see #unlock()
	 * @see #fetch(BitmapLock)
	 */
	public void lock() {
		synchronized (this) {
			lockCount++;
		}
	}

	/**
	 * Decrements lock count. When the count reaches zero, this manager can recycle the bitmap.
	 * @return lock count after decrement.
	 */
	public int unlock() {
		synchronized (this) {
			lockCount--;
			return lockCount;
		}
	}

	/**
	 * Returns true if this is reusable.
	 * @see #setReusable(boolean)
	 */
	public boolean getReusable() {
		return reusable;
	}

	/**
	 * See {@link #setLoader(BitmapLoader, LoadCallback)} for details.
	 */
	public BitmapLoader getLoader() {
		synchronized (this) {
			return loader;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		// Recycles and detaches if release() was never called; the finalizer is not guaranteed to
		// run promptly.
		release();
		super.finalize();
	}

	/**
	 * Returns current associating LoadCallback used with loader.
	 * @see #setLoader(BitmapLoader, LoadCallback)
	 */
	public LoadCallback getLoadCallback() {
		synchronized (this) {
			return loadCallback;
		}
	}

	/**
	 * Recycles the bitmap unless it is locked or reusable.
	 * When called, if load task by Bitmap loader is being executed, it is canceled.
	 * 
	 * @return true if any recycle task is run.
	 */
	public boolean recycle() {
		return recycle(false);
	}

	boolean hasBitmap() {
		synchronized (this){
		// Besides answering, this settles accounting: a bitmap that is gone or was recycled
		// elsewhere is removed from consumedSize once.
		boolean result = (bitmap != null && !bitmap.isRecycled());
		if (!result && accounted) {
			cache.consumedSize.addAndGet(-byteCount);
			accounted = false;
		}
		return result;
		}
	}

	/**
	 * Release associated assets. 
	 * Usually this is called from finalizer.
	 * <p>
	 * The process at finalizer is some way bad. It's not guaranteed to be called immediately. So we may leak "natively" allocated heap after
	 * being called from GC.
	 */
	protected void release() {
		synchronized (this) {
			// released is set first so a second call, e.g. explicit and then from the finalizer,
			// does nothing. recycle(true) ignores locks and reusable; setLoader(null, null)
			// detaches the loader. The monitor is reentrant, so the nested synchronized calls do
			// not block.
			if (!released) {
				Log.d(TAG, key + " is released.");
				released = true;
				recycle(true);
				setLoader(null, null);
			}
		}
	}

	/**
	 * Returns false if already {@link #release()} ed.
	 */
	public boolean isAlive() {
		synchronized (this) {
			return !released;
		}
	}

	@Override
	public String toString() {
		// Read without the monitor; meant for logging only.
		String result = String.format("[%s] : ref:%d lock:%d task:%s", key, refCount, lockCount, (loadTask != null
				? loadTask.getStatus()
				: "-"));
		result += (bitmap != null && !bitmap.isRecycled()
				? String.format(" Bmp = [%dx%d] den:%d %s", bitmap.getWidth(), bitmap.getHeight(), bitmap.getDensity(), bitmap.getConfig().name())
				: "");
		return result;
	}

	public static interface ManagedBitmapListener {
		public void onBitmapChanged(ManagedBitmap bmp);
	}

	/**
	 * Reference to manage the Bitmap.
	 * This is used for avoiding that the managed Bitmap is recycled while using it.
	 */
	public static class BitmapLock extends RefHandle<Bitmap> {
		/**
		 * Distinct from RefHandle.ReleaseListener: notified with the lock itself, before the
		 * guarded value is released.
		 */
		public interface ReleaseListener {
			public void onRelease(BitmapLock bitmapLock);
		}

		/**
		 * Printed only when the lock is released from the finalizer, to show where a leaked lock
		 * was created; nothing here sets it.
		 */
		public StackTraceElement[] allocationStack;
		protected HashSet<ReleaseListener> releaseListeners = new HashSet<BitmapLock.ReleaseListener>();

		protected BitmapLock(Bitmap value, RefHandle.ReleaseListener<Bitmap> callback) {
			super(value, callback);
		}

		public BitmapLock() {
		}

		/**
		 * Overridden only to make set() synchronized, like doRelease() and the listener methods.
		 */
		@Override
		public synchronized void set(Bitmap value, RefHandle.ReleaseListener<Bitmap> callback, Object argument) {
			super.set(value, callback, argument);
		}

		public synchronized void addReleaseListener(ReleaseListener listener) {
			if (listener != null) {
				releaseListeners.add(listener);
			}
		}

		@Override
		protected synchronized <M> void doRelease(M argument, boolean fromFinalizer) {
			// Reaching release through the finalizer means the holder never released it, so the
			// bitmap stayed locked until GC.
			if (fromFinalizer) {
				Log.e("BitmapLock", "released from finalizer!!!!!! ");
				if (allocationStack != null) {
					Log.e("BitmapLock", BitmapUtils.stackTraceToString(allocationStack));
				}
			}
			// Listeners run before super.doRelease(), then the set is emptied, so each is notified
			// at most once per registration.
			for (ReleaseListener listener : releaseListeners) {
				listener.onRelease(this);
			}
			releaseListeners.clear();
			super.doRelease(argument, fromFinalizer);
		}

		public synchronized void removeReleaseListener(ReleaseListener listener) {
			releaseListeners.remove(listener);
		}

		/**
		 * Just same as getValue() but returns Bitmap class.
		 * @see RefHandle#getValue()
		 */
		public Bitmap getBitmap() {
			return getValue();
		}

		/**
		 * 
		 * @return true if the fetched bitmap can be used for drawing. i.e. not null, not recycled, this lock is not released.
		 */
		public boolean isUsable() {
			return !isReleased() && getBitmap() != null && !getBitmap().isRecycled();
		}
	}

}
