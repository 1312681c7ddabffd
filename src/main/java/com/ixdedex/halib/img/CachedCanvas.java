/*
 * Canvas that draws into the bitmap of a BitmapLock and lets go when that lock is released. It
 * registers as the lock's release listener and holds the lock only weakly. doRelease acts once,
 * whether called from release, from the lock's callback or from finalization, and only
 * finalization unregisters from the lock.
 */
package com.ixdedex.halib.img;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;

import com.ixdedex.halib.img.ManagedBitmap.BitmapLock;
import com.ixdedex.halib.img.ManagedBitmap.BitmapLock.ReleaseListener;

import java.lang.ref.WeakReference;

public class CachedCanvas
	extends Canvas
	implements ReleaseListener
{
	static final String TAG = "MCanvas";
	protected WeakReference<BitmapLock> listenerRef = new WeakReference<BitmapLock>(null);

	public CachedCanvas(Bitmap b) {
		super(b);
	}

	public CachedCanvas(BitmapLock stub) {
		super(stub.getBitmap());
		listenerRef = new WeakReference<BitmapLock>(stub);
		stub.addReleaseListener(this);
	}
	protected CachedCanvas() {
	}

	public void release() {
		doRelease(false);
	}


	@Override
	public void onRelease(BitmapLock stub) {
		doRelease(false);
	}

	/**
	 * Guards doRelease so that repeated calls do nothing.
	 */
	boolean released = false;
	synchronized void doRelease(boolean needRemove) {
		if (!released) {
			BitmapLock lock = listenerRef.get();
			if (lock != null && needRemove) {
				lock.removeReleaseListener(this);
			}
			listenerRef = new WeakReference<BitmapLock>(null);

			try {
				super.finalize();
			} catch (Throwable t) {
				Log.e(TAG, "finalizeCustom throws exception");
			}

			released = true;
		}
	}

	@Override
	protected void finalize() {
		doRelease(true);
	}

	@Override
	@Deprecated
	public void setBitmap(Bitmap b) {
		// The target bitmap is fixed at construction; any call throws.
		throw new IllegalStateException("Don't use setBitmap()");
	}

}
