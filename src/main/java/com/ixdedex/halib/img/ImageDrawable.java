package com.ixdedex.halib.img;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;

import com.ixdedex.halib.img.BitmapManager.BitmapRequest;
import com.ixdedex.halib.img.ManagedBitmap.BitmapLock;
import com.ixdedex.halib.img.ManagedBitmap.ManagedBitmapListener;
import com.ixdedex.halib.img.loaders.ResourceLoader;

/**
 * A Drawable that draw Bitmaps. Intended for one {@link ManagedBitmap}.
 * <p>
 * Basic drawing flow is:
 * <ol>
 * <li> {@link #draw(Canvas)} is called</li>
 * <li> Fetches {@link Bitmap} from {@link BitmapRequest}</li>
 * <li> If the fetched Bitmap is not ready, this calls stub method to reload the bitmap</li>
 * <li> If the fetched Bitmap is ready, this draws it onto the {@link Canvas}</li>
 * </ol>
 * <p>
 * Some basic functionality like {@link TileMode} are available. i.e. this extends {@link Drawable} not {@link android.graphics.drawable.BitmapDrawable}.
 * <p>
 * Lifetime of {@link Bitmap}s are managed in {@link BitmapManager}.
 */
public class ImageDrawable extends Drawable implements ManagedBitmapListener {
	private static final int PAINT_FLAGS = Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG;


	/**
	 * Shared by all drawables created from the same ConstantState until mutate() gives one its own
	 * copy.
	 */
	static final class DrawState extends ConstantState {
		BitmapRequest source;
		int changingConfigurations;
		int gravity = Gravity.FILL;
		/** True if this calls {@link ManagedBitmap#fetchWithListener(ManagedBitmapListener, BitmapLock)} instead of fetch. */
		boolean useListener;
		/** If true, the bitmap is measured on construction only when the entry already has one. */
		boolean preload;
		TileMode tileModeX;
		TileMode tileModeY;
		/** Target density of this Drawable. */
		int density = DisplayMetrics.DENSITY_DEFAULT;
		Paint paint = new Paint(PAINT_FLAGS);

		DrawState(DrawState other) {
			this(other.source, other.useListener, other.preload);
			changingConfigurations = other.changingConfigurations;
			gravity = other.gravity;
			tileModeX = other.tileModeX;
			tileModeY = other.tileModeY;
			density = other.density;
			// The paint is copied so alpha, filter and shader changes on a mutated drawable stay
			// local; the BitmapRequest stays shared.
			paint = new Paint(other.paint);
		}

		DrawState(BitmapRequest source, boolean useListener, boolean preload) {
			this.source = source;
			this.useListener = useListener;
			this.preload = preload;
		}

		public int getChangingConfigurations() {
			return changingConfigurations;
		}

		public Drawable newDrawable() {
			return new ImageDrawable(this, null);
		}

		public Drawable newDrawable(Resources res) {
			return new ImageDrawable(this, res);
		}
	}

	private DrawState drawState;
	/** If true, size calculation must be done by referencing the associated {@link ManagedBitmap} */
	private boolean needsMeasure = true;
	private int intrinsicWidth = -1;
	private int intrinsicHeight = -1;

	private boolean mutated;
    private boolean boundsDirty;
	private boolean shaderDirty;
	/** The bitmap the paint's shader was built from; a reloaded bitmap needs a new shader. */
	private Bitmap shaderBitmap;
	private final Rect destRect = new Rect();

	/**
	 * One lock reused for every fetch; draw() and measure() always clear it in finally, which
	 * returns the ManagedBitmap lock.
	 */
	ManagedBitmap.BitmapLock bitmapLock = new BitmapLock();

	/** Target density used to scale the bitmap. */
	private int density;

	/**
	 * Instantiates new Drawable.
	 */
	public ImageDrawable(Resources resources, BitmapRequest request, boolean useListener, boolean preload) {
		this(new DrawState(request, useListener, preload), resources);
		// Stores the density chosen by the private constructor (the resources' densityDpi when
		// given) so newDrawable() without resources reuses it.
		drawState.density = density;
	}

	/**
	 * The private constructor.
	 * @param state state of this.
	 * @param resources for retrieving basic contexts.
	 */
	private ImageDrawable(DrawState state, Resources resources) {
		this.drawState = state;
		if (resources != null) {
			density = resources.getDisplayMetrics().densityDpi;
		} else if (state != null) {
			density = state.density;
		} else {
			density = DisplayMetrics.DENSITY_DEFAULT;
		}

		needsMeasure = true;
		ManagedBitmap entry = state.source.getEntry();
		// With preload, an entry without a bitmap (or a null entry) is not fetched here, so
		// construction never starts a load; measuring waits for onBitmapChanged() or the first
		// draw.
		if (!state.preload || entry != null && entry.hasBitmap()) {
			// Measure now unless preloading an entry which has no bitmap yet.
			measure();
		}
		// otherwise it will be measured when the bitmap changes.
	}

	/**
	 * Creates a new Drawable.
	 * @param cache inner cache to use
	 * @param resources basic drawable context
	 * @param resId a resource id of the managed bitmap.
	 * @param asyncRequest true if you want to use {@link ManagedBitmap#fetchWithListener(ManagedBitmapListener, BitmapLock)} instead of fetch
	 * @param preload
	 * @return the new drawable
	 */
	public static ImageDrawable create(BitmapManager cache, Resources resources, int resId, boolean asyncRequest, boolean preload) {
		BitmapRequest entry = ResourceLoader.getInstance().loadResource(cache, resources, resId, new ResourceLoader.DecodeOptions());
		return new ImageDrawable(resources, entry, asyncRequest, preload);
	}

	private boolean fetchBitmap(BitmapLock lock) {
		boolean fetched;
		if (drawState.useListener) {
			// Passes this as the listener so onBitmapChanged() re-measures and invalidates once
			// loading ends.
			fetched = drawState.source.getEntry().fetchWithListener(this, lock);
		} else {
			fetched = drawState.source.getEntry().fetch(lock);
		}
		if (fetched) {
			updateSize(lock);
		}
		return fetched;
	}

	/**
	 * Update its drawing size. It's called every time when the Bitmap is fetched,
	 * <code>needsMeasure</code> is true and successfully got {@link BitmapLock} is not released.
	 * @param lock a lock to hold the measured bitmap contents.
	 */
	private void updateSize(BitmapLock lock) {
		// Scaled to the target density: a 100 px wide bitmap of density 160 measured at 320 gives
		// intrinsicWidth 200.
		if ((needsMeasure || intrinsicWidth == -1 || intrinsicHeight == -1) && lock.isUsable()) {
			needsMeasure = false;
			intrinsicWidth = bitmapLock.getBitmap().getScaledWidth(density);
			intrinsicHeight = bitmapLock.getBitmap().getScaledHeight(density);
		}
	}

	public final Paint getPaint() {
		return drawState.paint;
	}

	public void setTargetDensity(int density) {
		// A canvas without a density reports 0; that is treated as the default density, 160.
		this.density = (density == 0) ? DisplayMetrics.DENSITY_DEFAULT : density;
		needsMeasure = true;
		measure();
	}

	/**
	 * Set density of Drawable based on target {@link Canvas}'s density {@link Canvas#getDensity()}.
	 * @param canvas target canvas.
	 */
	public void setDensityFromCanvas(Canvas canvas) {
		setTargetDensity(canvas.getDensity());
	}

	public void setTileModeX(TileMode mode) {
		setTileModes(mode, drawState.tileModeY);
	}

	/**
	 * Set source mode on drawing themanaged bitmap.
	 * @param xmode a mode used in horizontal tiling mode. {@link TileMode#CLAMP}, {@link TileMode#REPEAT} or {@link TileMode#MIRROR}
	 * @param ymode a mode used in vertical tiling mode.
	 * @see BitmapShader
	 */
	public void setTileModes(TileMode xmode, TileMode ymode) {
		DrawState state = drawState;
		// A missing shader also marks it dirty, so the first call always schedules a rebuild even
		// with unchanged modes.
		if (state.paint.getShader() == null || state.tileModeX != xmode || state.tileModeY != ymode) {
			state.tileModeX = xmode;
			state.tileModeY = ymode;
			shaderDirty = true;
		}
	}

	/**
	 * Set density of Drawable based on target display metrics instead of {@link Canvas}'s density.
	 * @param metrics target metrics. {@link DisplayMetrics#densityDpi} is used.
	 */
	public void setDensityFromMetrics(DisplayMetrics metrics) {
		this.density = metrics.densityDpi;
		needsMeasure = true;
		measure();
	}

	@Override
	public void onBitmapChanged(ManagedBitmap bmp) {
		// Forces measure() to refetch even if a size is known; this may run after
		// fetchWithListener() has returned.
		needsMeasure = true;
		measure();
		invalidateSelf();
	}

	public void setAntiAlias(boolean aa) {
		drawState.paint.setAntiAlias(aa);
	}

	public void setGravity(int gravity) {
		drawState.gravity = gravity;
		boundsDirty = true;
	}

	/**
	 * Sets the vertical tile mode.
	 * @see #setTileModes(TileMode, TileMode)
	 */
	public final void setTileModeY(TileMode mode) {
		setTileModes(drawState.tileModeX, mode);
	}

	/**
	 * Tries to measure size.
	 * @return true if the size is already known or successfully measured. It returns false when the bitmap is not ready yet,
	 * or referenced {@link ManagedBitmap} is already released.
	 */
	public boolean measure() {
		boolean  result = true;
		// Refetches only when the size is unknown or marked stale; otherwise returns true without
		// touching the bitmap.
		if (needsMeasure || intrinsicWidth == -1 || intrinsicHeight == -1) {
			if (fetchBitmap(bitmapLock)) {
				try {
					if (bitmapLock.isUsable()) {
						needsMeasure = false;
						intrinsicWidth = bitmapLock.getBitmap().getScaledWidth(density);
						intrinsicHeight = bitmapLock.getBitmap().getScaledHeight(density);
					} else {
						result = false;
					}
				} finally {
					// Always cleared so the lock taken by the fetch is returned even if measuring
					// throws.
					bitmapLock.clear();
				}
			} else {
				result = false;
			}
		}
		return result;
	}

	public int getGravity() {
		return drawState.gravity;
	}

	public TileMode getTileModeX() {
		return drawState.tileModeX;
	}

	@Override
	public void draw(Canvas canvas) {
		if (fetchBitmap(bitmapLock)) {
			try {
				if (bitmapLock.isUsable()) {
					Bitmap bmp = bitmapLock.getBitmap();
					DrawState state = drawState;
					if (shaderDirty || (state.paint.getShader() != null && bmp != shaderBitmap)) {
						TileMode mx = state.tileModeX;
						TileMode my = state.tileModeY;
						// With both modes unset the bitmap is drawn through gravity; a single
						// unset axis defaults to CLAMP.
						if (mx == null && my == null) {
							state.paint.setShader(null);
						} else {
							// Create one from the tile mode
							if (mx == null) {
								mx = TileMode.CLAMP;
							}
							if (my == null) {
								my = TileMode.CLAMP;
							}
							BitmapShader shader = new BitmapShader(bmp, mx, my);
							state.paint.setShader(shader);
						}
						shaderDirty = false;
						shaderBitmap = bmp;
						// Changing paint, it's important not to forget to invalidate destRect
						copyBounds(destRect);
					}
					if (state.paint.getShader() == null) {
						if (boundsDirty) {
							// Places the intrinsic size inside the bounds; with the default FILL
							// it covers them, e.g. a 100x50 bitmap in 200x200 bounds is drawn at
							// 200x200.
							Gravity.apply(state.gravity, intrinsicWidth, intrinsicHeight, getBounds(), destRect);
							boundsDirty = false;
						}
						// A null source rect draws the whole bitmap scaled into destRect.
						canvas.drawBitmap(bmp, null, destRect, state.paint);
					} else {
						if (boundsDirty) {
							destRect.set(getBounds());
							boundsDirty = false;
						}
						// With a shader the bitmap is tiled across the bounds instead of scaled.
						canvas.drawRect(destRect, state.paint);
					}
				}
			} finally {
				// Released after each draw so the bitmap can be recycled between frames.
				bitmapLock.clear();
			}
		}
	}

	public TileMode getTileModeY() {
		return drawState.tileModeY;
	}

	@Override
	public int getChangingConfigurations() {
		return super.getChangingConfigurations() | drawState.changingConfigurations;
	}

	/**
	 * {@inheritDoc}
	 * @see DrawState
	 */
	@Override
	public final ConstantState getConstantState() {
		// Records the current configuration mask before handing out the shared state.
		drawState.changingConfigurations = super.getChangingConfigurations();
		return drawState;
	}

	@Override
	public int getIntrinsicHeight() {
		return intrinsicHeight;
	}

	@Override
	public int getIntrinsicWidth() {
		return intrinsicWidth;
	}

	@Override
	public int getOpacity() {
		// Always reported translucent, whatever the bitmap's alpha.
		return PixelFormat.TRANSLUCENT;
	}

	/**
	 * Makes this drawable mutable by giving it its own copy of {@link DrawState}.
	 */
	@Override
	public Drawable mutate() {
		// The state is copied only once; later calls return this unchanged.
		if (!mutated && super.mutate() == this) {
			drawState = new DrawState(drawState);
			mutated = true;
		}
		return this;
	}

	/** Called when bounds of the object is changed. */
	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		boundsDirty = true;
	}

	@Override
	public void setAlpha(int alpha) {
		drawState.paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		drawState.paint.setColorFilter(cf);
	}

	@Override
	public void setDither(boolean dither) {
		drawState.paint.setDither(dither);
	}

	@Override
	public void setFilterBitmap(boolean filter) {
		drawState.paint.setFilterBitmap(filter);
	}
}
