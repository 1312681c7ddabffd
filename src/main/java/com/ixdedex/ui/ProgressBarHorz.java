/*
 * Draws a horizontal bar from frame and mask bitmaps in three parts (left, stretched middle,
 * right), scaled to the view's inner height. Layout computes the three rectangles. Each draw
 * renders the progress layer into a 256-pixel-wide buffer strip, cuts it to the bar's shape with
 * the masks, copies it to the canvas and then paints the frames on top. Progress is stored in a
 * field and then passed to setProgressInternal, which invalidates and calls the onProgressUpdate
 * hook for subclasses; off the constructing thread the call is posted to the view's queue through
 * a reused ProgressUpdater.
 */
package com.ixdedex.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.ixdedex.halib.img.CachedCanvas;

import java.util.HashSet;

public class ProgressBarHorz extends View {
	public interface OnDrawProgressListener {
		void drawLayer(ProgressBarHorz view, Canvas canvas, int width, int height, int progressWidth);
	}

	/**
	 * Carries a progress value onto the UI thread; after running it parks itself in pendingUpdater
	 * so setProgressAsync can refill and post it again instead of allocating a new one.
	 */
	private class ProgressUpdater implements Runnable {
		private int progress;

		private boolean fromUser;

		ProgressUpdater(int progress, boolean fromUser) {
			this.progress = progress;
			this.fromUser = fromUser;
		}

		public void update(int progress, boolean fromUser) {
			this.progress = progress;
			this.fromUser = fromUser;
		}

		@Override
		public void run() {
			setProgressInternal(progress, fromUser);
			pendingUpdater = this;
		}
	}
	Rect leftRect = new Rect(), midRect = new Rect(), rightRect = new Rect();

	/**
	 * Stays false until the first onLayout; updateBounds does nothing before then.
	 */
	boolean laidOut = false;
	int width = 0, height = 0;
	Rect clipRect = new Rect();

	Drawable backDrawable;
	Drawable progressDrawable;
	Bitmap leftFrame, midFrame, rightFrame;
	Bitmap leftMask, midMask, rightMask;
	int progress = 50;
	int max = 100;
	Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

	Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

	OnDrawProgressListener onDrawProgressListener = null;

	HashSet<Drawable> drawables = new HashSet<Drawable>();

	/**
	 * Id of the thread that built the view, compared in setProgressAsync to choose between a
	 * direct call and a post.
	 */
	long uiThreadId = 0;

	ProgressUpdater pendingUpdater;

	/**
	 * Height the strip buffer was created for; a different current height makes drawProgress
	 * recreate it.
	 */
	private int bufferHeight = 0;
	
	private Bitmap buffer = null;
	
	public ProgressBarHorz(Context context) {
		this(context, null);
	}

	public ProgressBarHorz(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ProgressBarHorz(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		uiThreadId = Thread.currentThread().getId();

		final TypedArray a = context.obtainStyledAttributes(attrs,
				R.Styleable.ProgressBarHorz, defStyle, 0);

		// Defaults are max 100 and progress 0, replacing the field initializer's 50.
		max = a.getInt(R.Styleable.ProgressBarHorz_android_max, 100);
		progress = a.getInt(R.Styleable.ProgressBarHorz_android_progress, 0);

		backDrawable = a.getDrawable(R.Styleable.ProgressBarHorz_backdrawable);
		progressDrawable = a.getDrawable(R.Styleable.ProgressBarHorz_progressdrawable);
		
		a.recycle();

		// With every argument null, all frames and masks come from the default resources.
		loadFrames(null, null, null, null, null, null);
	}

	private void updateBounds(int fullWidth, int fullHeight) {
		// All three frames are needed; if any is missing the stored sizes and rectangles stay as
		// they were.
		if(leftFrame == null || midFrame == null || rightFrame == null)
			return;

		if(!laidOut)
			return;

		width = fullWidth;
		height = fullHeight;

		// Frames are scaled uniformly to the bar height; e.g. a 20x40 left frame at height 80
		// gives scale 2 and a left part 40 wide. The middle rectangle takes whatever lies between
		// the left and right parts.
		float scale = (float) height / leftFrame.getHeight();

		int leftWidth = (int) (leftFrame.getWidth() * scale);
		int rightWidth = (int) (rightFrame.getWidth() * scale);

		leftRect.set(0, 0, leftWidth, height);
		midRect.set(leftWidth, 0, width - rightWidth, height);
		rightRect.set(width - rightWidth, 0, width, height);

		clipRect.set(0, 0, width, height);
	}

	void onProgressUpdate(float progress, boolean fromUser) {}

	/**
	 * Turns progress into a fraction of max for the hook, e.g. 30 of 120 gives 0.25; a max of zero
	 * or less gives 0. It does not store the value, so callers update the progress field first.
	 */
	protected synchronized void setProgressInternal(int progress,
			boolean fromUser) {
		float p = 0;

		if(max > 0)
			p = (float) progress / (float) max;
		else
			p = 0;

		invalidate();
		onProgressUpdate(p, fromUser);
	}

	public void drawProgress(Canvas canvas) {
		canvas.save();
		canvas.clipRect(clipRect);

		final int chunkSize = 256;
		
		// The strip buffer is kept across draws and rebuilt only when the height changes,
		// recycling the old bitmap first.
		if(this.buffer == null || this.bufferHeight != this.height) {
			if(this.buffer != null) {
				this.buffer.recycle();
				this.buffer = null;
			}
			
			this.buffer = Bitmap.createBitmap(chunkSize, this.height, Config.ARGB_8888);
			this.bufferHeight = this.height;
		}
		
		// the progress layer is drawn chunk by chunk and cut to the frame shape by the masks
		for(int i = 0; i < width; i += chunkSize) {
			try {
				Bitmap buff = this.buffer;
				if(buff == null)
					continue;
				
				CachedCanvas bc = new CachedCanvas(buff);
				bc.drawColor(Color.TRANSPARENT, Mode.SRC);
				// Shifting by -i makes this strip show columns i to i+255 of the full layer; e.g.
				// width 600 gives strips at 0, 256 and 512, the last one clipped by clipRect to 88
				// columns.
				bc.translate(-i, 0);
				
				// Progress in pixels, e.g. width 600, progress 30 and max 100 give 180.
				// Multiplying first keeps small fractions from truncating to zero. A max of zero or
				// less gives 0, as in setProgressInternal.
				final int progressWidth = getMax() > 0 ? width * getProgress() / getMax() : 0;
				drawProgressLayer(this, bc, width, height, progressWidth);
				// maskPaint uses DST_IN, so only layer pixels under opaque mask pixels remain.
				bc.drawBitmap(this.leftMask, null, leftRect, this.maskPaint);
				bc.drawBitmap(this.midMask, null, midRect, this.maskPaint);
				bc.drawBitmap(this.rightMask, null, rightRect, this.maskPaint);
				bc.release();

				canvas.drawBitmap(buff, i, 0, null);
			} catch(OutOfMemoryError  ex) {
				// skip this chunk
			}
		}

		// Frames go on top of the masked layer, after all strips.
		if(this.leftFrame != null)
			canvas.drawBitmap(this.leftFrame, null, leftRect, this.framePaint);

		if(this.midFrame != null)
			canvas.drawBitmap(this.midFrame, null, midRect, this.framePaint);
		
		if(this.rightFrame != null)
			canvas.drawBitmap(this.rightFrame, null, rightRect, this.framePaint);

		canvas.restore();
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	public int getMax() {
		return max;
	}

	public int getProgress() {
		return progress;
	}

	/**
	 * Each null argument falls back to its default resource. The drawables are cast to
	 * BitmapDrawable; if a lookup or cast throws, loading stops and the remaining fields keep
	 * their earlier values. All six arguments are then added to the set that verifyDrawable
	 * checks.
	 */
	void loadFrames(BitmapDrawable leftFrameDrawable, BitmapDrawable midFrameDrawable,
			BitmapDrawable rightFrameDrawable, BitmapDrawable leftMaskDrawable,
			BitmapDrawable midMaskDrawable, BitmapDrawable rightMaskDrawable) {
		drawables.clear();
		
		Resources res = this.getResources();
		
		try {
			leftFrameDrawable = (BitmapDrawable) (leftFrameDrawable == null ? res.getDrawable(R.Drawable.ixdedex_bar_left_frame)
					: leftFrameDrawable);
			leftFrame = leftFrameDrawable.getBitmap();
	
			midFrameDrawable = (BitmapDrawable) (midFrameDrawable == null ? res.getDrawable(R.Drawable.ixdedex_bar_mid_frame)
					: midFrameDrawable);
			midFrame = midFrameDrawable.getBitmap();
	
			rightFrameDrawable = (BitmapDrawable) (rightFrameDrawable == null ? res.getDrawable(R.Drawable.ixdedex_bar_right_frame)
					: rightFrameDrawable);
			rightFrame = rightFrameDrawable.getBitmap();
	
			leftMaskDrawable = (BitmapDrawable) (leftMaskDrawable == null ? res.getDrawable(R.Drawable.ixdedex_bar_left_mask)
					: leftMaskDrawable);
			leftMask = leftMaskDrawable.getBitmap();
	
			midMaskDrawable = (BitmapDrawable) (midMaskDrawable == null ? res.getDrawable(R.Drawable.ixdedex_bar_mid_mask)
					: midMaskDrawable);
			midMask = midMaskDrawable.getBitmap();
			
			rightMaskDrawable = (BitmapDrawable) (rightMaskDrawable == null ? res.getDrawable(R.Drawable.ixdedex_bar_right_mask)
					: rightMaskDrawable);
			rightMask = rightMaskDrawable.getBitmap();
		} catch (Exception ex) {
			// keep what was loaded so far
		}
		
		drawables.add(leftFrameDrawable);
		drawables.add(midFrameDrawable);
		drawables.add(rightFrameDrawable);
		drawables.add(leftMaskDrawable);
		drawables.add(midMaskDrawable);
		drawables.add(rightMaskDrawable);
		
		// Set here so the mask blending is in place before the first draw.
		this.maskPaint.setXfermode(new PorterDuffXfermode(Mode.DST_IN));
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		canvas.save();
		// The bar rectangles are computed from the size inside the padding, so drawing starts at
		// the padding corner.
		canvas.translate(getPaddingLeft(), getPaddingTop());
		drawProgress(canvas);
		canvas.restore();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// Must be set before updateBounds, which returns early while it is false.
		laidOut = true;

		int width = right - left - getPaddingLeft() - getPaddingRight();
		int height = bottom - top - getPaddingTop() - getPaddingBottom();
		
		// A size of at least 1 keeps the buffer bitmap height positive when padding fills the
		// view.
		width = Math.max(1, width);
		height = Math.max(1, height);
		
		updateBounds(width, height);
	}

	public void setMax(int max) {
		this.max = max;
		// Reapplies the stored progress against the new max without clamping it.
		setProgressInternal(progress, false);
	}

	public void setOnDrawProgressInner(OnDrawProgressListener listener) {
		this.onDrawProgressListener = listener;
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		return drawables.contains(who) || who == backDrawable
				|| who == progressDrawable || super.verifyDrawable(who);
	}
	
	/**
	 * On the constructing thread the update runs at once; otherwise it is posted, reusing an
	 * updater that has already run if there is one.
	 */
	protected synchronized void setProgressAsync(int progress, boolean fromUser) {
		if(this.uiThreadId == Thread.currentThread().getId())
			setProgressInternal(progress, fromUser);
		else {
			ProgressUpdater updater;

			if(this.pendingUpdater != null) {
				updater = this.pendingUpdater;
				this.pendingUpdater = null;
				updater.update(progress, fromUser);
			} else
				updater = new ProgressUpdater(progress, fromUser);

			post(updater);
		}
	}
	
	/**
	 * Clamps to 0..max and returns if nothing changed, e.g. max 100 and 130 give 100; the stored
	 * value is then applied through setProgressAsync.
	 */
	synchronized void applyProgress(int newProgress, boolean fromUser) {
		int oldProgress = progress;

		if(newProgress < 0)
			newProgress = 0;

		if(newProgress > max)
			newProgress = max;

		if(newProgress == oldProgress)
			return;

		progress = newProgress;

		setProgressAsync(progress, fromUser);
	}

	/**
	 * Stores the value as given, without clamping, and applies it at once on the calling thread.
	 */
	public void setProgress(int i) {
		progress = i;
		setProgressInternal(progress, false);
	}

	/**
	 * A set listener draws the whole layer and gets the width and height fields rather than the
	 * arguments. Otherwise backDrawable fills the bar and progressDrawable covers 0 to
	 * progressWidth.
	 */
	public void drawProgressLayer(ProgressBarHorz view, Canvas canvas, int width, int height, int progressWidth) {
		if(this.onDrawProgressListener != null)
			this.onDrawProgressListener.drawLayer(this, canvas, this.width, this.height, progressWidth);
		else {
			if(this.backDrawable != null) {
				this.backDrawable.setBounds(0, 0, width, height);
				this.backDrawable.draw(canvas);
			}

			if(this.progressDrawable != null) {
				this.progressDrawable.setBounds(0, 0, progressWidth, height);
				this.progressDrawable.draw(canvas);
			}
		}
	}
}
