package com.ixdedex.halib.img;

import android.graphics.Bitmap;

import com.ixdedex.halib.img.BitmapManager.LoadCallback;

/**
 * Stub class to load Bitmap image properly.
 * After its execution, managed bitmap will call Observer like {@link BitmapLoader#onError(ManagedBitmap, Exception)}.
 * <p>
 * ManagedBitmap calls onDetach, onAttach, onBeforeRecycle and onCancelled while holding its
 * own monitor; onDetach is also reached from release(), which sets a null loader.
 */
public abstract class BitmapLoader {

	/**
	 * Returns a Bitmap instance which bitmap data are properly set.
	 * Do as heavy process here.  e.g. decoding. storage access
	 * @param source source to be loaded.
	 * @return Bitmap set decoded data.
	 */
	protected abstract Bitmap load(ManagedBitmap source);

	/**
	 * Will be called before recycling the bitmap.
	 * @param source bitmap to be recycled
	 * @param currentBmp loaded and currently available bitmap
	 */
	protected void onBeforeRecycle(ManagedBitmap source, Bitmap currentBmp) {
		//nothing
	}

	/**
	 * Will be called when detached from associated {@link ManagedBitmap}.
	 * @param source target managedbitmap.
	 * @param target the target of a observer which want to listen the contents' changed events. You may need to check whether target != my
	 * data.
	 */
	protected void onDetach(ManagedBitmap source, LoadCallback target) {
		// nothing
	}

	/**
	 * Will be called when the new bitmap loader is set to the bitmap.
	 * setLoader() calls onDetach on the previous loader before onAttach on the new one, and skips
	 * onDetach when the same loader is set again.
	 * @param source bitmap that want to load
	 * @param target the target of a observer which want to listen the contents' changed events. You may need to check whether target!=my
	 * data.
	 * @param oldtarget the previous target
	 * @param versionChanged true if this loader is really different from previous one.
	 */
	protected void onAttach(ManagedBitmap source, LoadCallback target, LoadCallback oldtarget, boolean versionChanged) {
	}

	/**
	 * Will be called when error occured in the load method.
	 * @param source bitmap that want to load
	 * @param ex what happen.
	 */
	protected boolean onError(ManagedBitmap source, Exception ex) {
		// nothing
		return false;
	}

	/**
	 * Returns true if the load task can be cancelled. Returns false by default.
	 * @param obj target bitmap
	 */
	protected boolean canCancel(ManagedBitmap obj) {
		// ManagedBitmap.recycle() cancels an unfinished task and calls onCancelled without
		// consulting this method.
		return false;
	}

	/**
	 * Called when a task has cancelled from recycling.
	 */
	protected void onCancelled(ManagedBitmap source) {
		// NOP
	}

}
