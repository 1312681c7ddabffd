/*
 * A progress bar with a draggable thumb bitmap. The thumb is scaled to the inner height at layout,
 * and each progress update moves thumbOffset, which both places the thumb in onDraw and sets where
 * the filled layer ends. Touches and left/right keys turn a position or a step into progress,
 * which applyProgress clamps before onProgressUpdate reports it to the OnSeekBarChangeListener.
 */
package com.ixdedex.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class SeekBarHorz extends ProgressBarHorz {
	public interface OnSeekBarChangeListener  {
		void onStartTrackingTouch(SeekBarHorz seekBar);
		void onProgressChanged(SeekBarHorz seekBar, int progress, boolean fromUser);
		void onStopTrackingTouch(SeekBarHorz seekBar);
	}

	private OnSeekBarChangeListener seekListener;
	
	private int keyProgressIncrement = 1;

	private Bitmap thumbBitmap;

	Rect thumbRect = new Rect();
	
	int thumbOffset = 0;

	Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
	
	/**
	 * When false, onTouchEvent ignores every touch.
	 */
	boolean touchEnabled = true;
	
	public SeekBarHorz(Context context) {
		this(context, null);
	}

	public SeekBarHorz(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SeekBarHorz(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		final TypedArray a = context.obtainStyledAttributes(attrs,
				R.Styleable.SeekBarHorz, defStyle, 0);
		
		final BitmapDrawable td = (BitmapDrawable) a.getDrawable(R.Styleable.SeekBarHorz_thumbdrawable);
		
		if(td != null)
			this.thumbBitmap = td.getBitmap();
		
		a.recycle();
	}
	
	private void updateThumbOffset(int fullWidth, int fullHeight, float position) {
		int innerWidth = fullWidth - getPaddingLeft() - getPaddingRight() - thumbRect.width();
		// thumbRect is centred on 0, so -thumbRect.left is half its width and the thumb's left
		// edge lands at paddingLeft plus innerWidth times position. E.g. width 220, padding 10
		// each side and a 40 wide thumb give innerWidth 160; position 0.5 gives offset 100, so the
		// thumb spans 90 to 130.
		this.thumbOffset = -thumbRect.left + (int) (innerWidth * position);
		invalidate();	
	}
	
	private void handleTouch(MotionEvent ev) {
		int fullWidth = getWidth();
		int minX = -thumbRect.left;
		int maxX = fullWidth - thumbRect.right;
		int innerWidth = fullWidth - getPaddingLeft() - getPaddingRight() - thumbRect.width();
		int thumbX = (int) ev.getX();
		float progress = 0;
		
		if(thumbX < minX + getPaddingLeft())
			progress = 0;
		else if(thumbX > maxX + getPaddingLeft())
			progress = 1;
		else
			progress = (float) (thumbX - getPaddingLeft() - minX) / (float) innerWidth;
		
		int newProgress = (int) (getMax() * progress);
		applyProgress(newProgress, true);
	}

	private void disallowParentIntercept() {
		if(this.getParent() != null)
			this.getParent().requestDisallowInterceptTouchEvent(true);
	}

	void loadThumb() {
		thumbBitmap = ((BitmapDrawable) getResources().getDrawable(
				R.Drawable.ixdedex_seekbar_thumb)).getBitmap();
	}
	
	@Override
	void onProgressUpdate(float progress, boolean fromUser) {
		super.onProgressUpdate(progress, fromUser);
		// The fraction moves the thumb; the listener receives the stored integer progress.
		updateThumbOffset(getWidth(), getHeight(), progress);
		
		if(this.seekListener != null)
			this.seekListener.onProgressChanged(this, getProgress(), fromUser);
	}
	
	protected void layoutThumb(int h) {
		if(thumbBitmap != null) {
			int innerHeight = h - getPaddingTop() - getPaddingBottom();
			// Keeps the bitmap's aspect ratio; e.g. a 20x30 thumb at inner height 60 is 40 wide
			// and spans -20 to 20.
			int w = (int) ((float) innerHeight / thumbBitmap.getHeight() * thumbBitmap.getWidth());
			thumbRect.set(-w / 2, 0, -w / 2 + w, innerHeight);
			// Reapplies the current progress so the thumb offset matches the new size.
			setProgressInternal(getProgress(), false);
		}
	}
	
	@Override
	public void drawProgressLayer(ProgressBarHorz view, Canvas canvas, int width, int height, int progressWidth) {
		// Passes thumbOffset instead of the computed width so the fill ends at the thumb.
		super.drawProgressLayer(view, canvas, width, height, thumbOffset);
	}
	
	void notifyKeyProgress() {
	}
	
	void notifyStartTracking() {
		if(this.seekListener != null)
			this.seekListener.onStartTrackingTouch(this);
	}
	
	void notifyStopTracking() {
		if(this.seekListener != null)
			this.seekListener.onStopTrackingTouch(this);
	}
	
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
	}

	public int getKeyProgressIncrement() {
		return keyProgressIncrement;
	}
	
	@Override
	protected synchronized void onDraw(Canvas canvas) {	
		super.onDraw(canvas);
		
		if(thumbBitmap != null) {
			canvas.save();
			canvas.translate(getPaddingLeft() + thumbOffset, getPaddingTop());
			canvas.drawBitmap(this.thumbBitmap, null, this.thumbRect, this.thumbPaint);
			canvas.restore();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(isEnabled()) {
			int progress = getProgress();
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
				// Moves only when not already at the bound; a step past it is clamped by
				// applyProgress.
				if(progress > 0) {
					applyProgress(progress - keyProgressIncrement, true);
					notifyKeyProgress();
					return true;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if(progress < getMax()) {
					applyProgress(progress + keyProgressIncrement, true);
					notifyKeyProgress();
					return true;
				}
				break;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		layoutThumb(bottom - top);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if(!this.touchEnabled || !isEnabled())
			return false;
		
		int action = ev.getAction();
		
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			setPressed(true);
			notifyStartTracking();
			handleTouch(ev);
			return true;
		case MotionEvent.ACTION_MOVE:
			handleTouch(ev);
			// Keeps a scrolling parent from taking over the drag.
			disallowParentIntercept();
			return true;
		case MotionEvent.ACTION_UP:
			handleTouch(ev);
			notifyStopTracking();
			setPressed(false);
			invalidate();
			return true;
		// A cancelled gesture ends tracking without applying its last position.
		case MotionEvent.ACTION_CANCEL:
			notifyStopTracking();
			setPressed(false);
			invalidate();
			return true;
		}
		
		return true;
	}

	public void setKeyProgressIncrement(int keyProgressIncrement) {
		// Stores the absolute value, e.g. -5 becomes 5.
		this.keyProgressIncrement = keyProgressIncrement < 0 ? -keyProgressIncrement : keyProgressIncrement;
	}

	@Override
	public synchronized void setMax(int max) {
		super.setMax(max);
		
		// Resets the step to about a twentieth of max, at least 1, when it is 0 or would need more
		// than 20 presses; e.g. max 1000 with step 1 gives 50, while max 10 keeps step 1.
		if(this.keyProgressIncrement == 0 || getMax() / this.keyProgressIncrement > 20)
	        setKeyProgressIncrement(Math.max(1, Math.round(getMax() / 20.0f)));
	}

	public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
		this.seekListener = listener;
	}
}
