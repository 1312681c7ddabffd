/*
 * Backs mutable bitmaps in a BitmapManager cache with temporary files, so that a recycled bitmap
 * can be written out and read back on a later load. Requests come from createRequest or submit,
 * which give each bitmap a generated file name under tempPrefix and a CreatingBitmapParam holding
 * its size, config, save format and path. load copies and resizes pixels from a parent request,
 * decodes the saved file, or creates a blank bitmap; onBeforeRecycle writes the pixels back
 * through saveBitmapToFile. onAttach and onDetach keep a running byte count against maxBytes, and
 * getInstance returns null until init or initWithPath has run.
 */
package com.ixdedex.halib.img.loaders;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.ixdedex.halib.img.BitmapLoader;
import com.ixdedex.halib.img.BitmapManager;
import com.ixdedex.halib.img.BitmapManager.BitmapRequest;
import com.ixdedex.halib.img.BitmapManager.LoadCallback;
import com.ixdedex.halib.img.BitmapUtils;
import com.ixdedex.halib.img.ManagedBitmap;
import com.ixdedex.halib.img.ManagedBitmap.BitmapLock;
import com.ixdedex.halib.util.RandomAccessFileInputStream;
import com.ixdedex.halib.util.RandomAccessFileOutputStream;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileChannel.MapMode;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public class MutableLoader extends BitmapLoader {
	/**
	 * Thrown by onAttach with the counts as they stood when the attach was refused.
	 */
	public static class CacheFullException extends RuntimeException {
		private static final long serialVersionUID = -7946648450357956153L;
		public int used, requested, limit;
		public CacheFullException(int used, int requested, int limit) {
			this.used = used;
			this.requested = requested;
			this.limit = limit;
		}

		/**
		 * Number of bytes over the limit, e.g. used 900, requested 200, limit 1000 gives 100.
		 */
		public int getExcess() {
			return used + requested - limit;
		}
	}
	
	/**
	 * The integer values are what writeToParcel stores, and fromValue maps them back.
	 */
	public static enum SaveType {
		Java_Raw(1),
		Java_Png(2),
		Java_Jpeg(3);

		private int value;

		SaveType(int value) {this.value = value;}

		/**
		 * Linear search over the constants; any value without a constant, such as 4, throws
		 * IllegalStateException.
		 */
		public static SaveType fromValue(int i) {
			for(SaveType st : values())
				if(st.value == i)
					return st;
			throw new IllegalStateException("Not supported SaveType");
		}
		public int getValue() {
			return value;
		}
	}

	///////////////// Param /////////////////

	public static class CreatingBitmapParam extends LoadCallback implements Parcelable {
		/**
		 * Shared by all params, so generated names differ within the process even when two are
		 * made in the same millisecond.
		 */
		static final AtomicInteger counter = new AtomicInteger(0);

		protected final String fileId;

		protected int width, height;
		protected Config config;
		/**
		 * Estimated at 4 bytes per pixel for ARGB_8888 and 2 for any other config, e.g. 100x50
		 * ARGB_8888 gives 20000; onAttach and onDetach add and subtract exactly this value.
		 */
		final int byteSize;
		SaveType saveType;
		String path;
		boolean deleteOnRelease;
		/**
		 * True when the in-memory pixels may differ from the file. With saveOnlyModified,
		 * onBeforeRecycle saves only while it is true and then clears it.
		 */
		boolean ready = true;
		/**
		 * Request whose pixels seed this bitmap; it is non-null only until load has copied them.
		 */
		BitmapRequest parent = null;
		private Throwable creationTrace = null;

		public CreatingBitmapParam(String fileId, int width, int height,
				Config config, SaveType saveType, String path, boolean deleteOnRelease) {
			this.creationTrace = new Throwable();
			this.fileId = fileId;
			this.width = width;
			this.height = height;
			this.config = config;
			this.saveType = saveType;
			this.path = path;
			this.deleteOnRelease = deleteOnRelease;
			this.byteSize = this.width * this.height
					* (config == Config.ARGB_8888 ? 4 : 2);
		}

		/**
		 * A negative width means size and config are read from the parent's current bitmap;
		 * createRequest(bmanager, parent) passes -1 for this.
		 */
		public CreatingBitmapParam(String fileId, int width, int height,
				Config config, SaveType saveType, String path, boolean deleteOnRelease, BitmapRequest parent) {
			this.creationTrace = new Throwable();
			if (width < 0) {
				// take the size and config from the parent's bitmap
				BitmapLock lock = new BitmapLock();
				parent.getEntry().fetch(lock);
				Bitmap b = lock.getBitmap();
				this.width = b.getWidth();
				this.height = b.getHeight();
				this.config = b.getConfig();
				// The lock is only needed to read the dimensions, so it is cleared at once.
				lock.clear();
			} else {
				this.width = width;
				this.height = height;
				this.config = config;
			}
			this.fileId = fileId;
			this.saveType = saveType;
			this.path = path;
			this.deleteOnRelease = deleteOnRelease;
			this.byteSize = this.width * this.height
					* (this.config == Config.ARGB_8888 ? 4 : 2);
			// This param holds its own duplicate of the parent request. load releases it once the
			// pixels are copied; finalize releases it if load never ran.
			this.parent = parent.duplicate();
		}

		/**
		 * Counter value, then the current time in hex, e.g. counter 7 at time 255 gives "7_ff".
		 */
		protected static String generateFileName() {
			return String.format("%d_%x", counter.addAndGet(1), System.currentTimeMillis());
		}

		@Override
		public void onComplete() {
			// Both constructors set the trace, so this prints where the param was created.
			if(creationTrace != null) {
				creationTrace.printStackTrace();
			}
		}

		public void deleteFile() {
			// Logs only when the delete succeeds; a missing file is silently ignored.
			if(new File(path).delete())
				Log.v(TAG, String.format("deleted - %s", toString()));
		}

		/**
		 * Synchronized on the param, the same monitor load and onBeforeRecycle hold while they
		 * touch ready.
		 */
		synchronized void markReady() {
			ready = true;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			// Write order must match the read order in createFromParcel; deleteOnRelease, ready
			// and parent are not written.
			out.writeString(fileId);
			out.writeInt(width);
			out.writeInt(height);
			out.writeString(config.name());
			out.writeString(path);
			out.writeInt(saveType.getValue());
			// The unparceled copy is built with deleteOnRelease false as well, so neither side
			// deletes the file on release.
			deleteOnRelease = false;	// copied param don't delete the file.
		}

		public static final Parcelable.Creator<CreatingBitmapParam> CREATOR = new Parcelable.Creator<CreatingBitmapParam>() {
			@Override
			public CreatingBitmapParam createFromParcel(Parcel in) {
				String fileId = in.readString();
				int width = in.readInt();
				int height = in.readInt();
				String config = in.readString();
				String path = in.readString();
				int saveType = in.readInt();
				// Uses the constructor without a parent, so the copy has no parent and starts with
				// ready true.
				return new CreatingBitmapParam(fileId, width, height, Config.valueOf(config), SaveType.fromValue(saveType), 
						path, false);
			}

			@Override
			public CreatingBitmapParam[] newArray(int size) {
				return new CreatingBitmapParam[size];
			}
		};

		synchronized boolean isReady() {
			return ready;
		}

		@Override
		protected void finalize() throws Throwable {
			// Releases the parent duplicate when load never consumed it.
			super.finalize();
			if (parent != null)
				parent.release();
			parent = null;
		}

		@Override
		public String toString() {
			// "@" marks a param that keeps its file on release, "*" one that is ready.
			return String.format("[%s] %dx%d(%s) %s %s [%s%s]", fileId, width, height, config.name(), saveType.name(), 
					path, deleteOnRelease ? "" : "@", ready ? "*" : "");
		}
	}

	/////////////// Save/load ///////////////

	static final byte[] RAW_HEADER = { 'r', 'a', 'w', 'b', 'm', 'p', '\0' }; // raw bitmap without any compression by Java
	static final String TAG = "MutableLoader";

	/**
	 * Gates the verbose load, save and delete logs.
	 */
	public static boolean DEBUG = false;

	@SuppressLint("NewApi")
	public static Bitmap decodeFile(String path, Bitmap.Config requestedConfig, SaveType[] oSaveType) {
		if (!BitmapUtils.isExistingFile(new File(path)))
			return null;
		RandomAccessFile in = null;
		Bitmap result = null;
		try {
			in = new RandomAccessFile(path, "r");
			byte[] header = new byte[RAW_HEADER.length];
			in.read(header, 0, header.length);
			if (Arrays.equals(header, RAW_HEADER)) {
				if (oSaveType != null)
					oSaveType[0] = SaveType.Java_Raw;
				// Fields are read in the order saveBitmapToFile writes them. The config is stored
				// as an enum ordinal and indexes Bitmap.Config.values().
				int byteSize = in.readInt();
				int width = in.readInt(), height = in.readInt(), config = in.readInt();
				result = Bitmap.createBitmap(width, height, Bitmap.Config
						.values()[config]);
				FileChannel channel = in.getChannel();
				// Pixels start right after a 23-byte preamble: 7 header bytes plus four 4-byte
				// ints.
				result.copyPixelsFromBuffer(channel.map(MapMode.READ_ONLY,
						in.getFilePointer(), byteSize));
			} else {
				// Not a raw file, so it rewinds and lets BitmapFactory read from the start.
				in.seek(0);
				Options options = new Options();
				options.inPreferredConfig = requestedConfig;
				// Without scaling, the decoded size matches the stored pixel size.
				options.inScaled = false;

				// Only newer platforms honour inMutable; an immutable result is converted further
				// down.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					options.inMutable = true;

				result = BitmapFactory.decodeStream(
						new RandomAccessFileInputStream(in), null, options);
				if (result != null && oSaveType != null) {
					// A MIME type containing jpeg or jpg gives Java_Jpeg; anything else, including
					// none, gives Java_Png.
					String mimeType = "";
					if(options.outMimeType != null)
						mimeType = options.outMimeType.toLowerCase();
					if (mimeType.contains("jpeg") || mimeType.contains("jpg"))
						oSaveType[0] = SaveType.Java_Jpeg;
					else
						oSaveType[0] = SaveType.Java_Png;
				}
			}
		} catch (Exception e) {
			// On any failure the partly built bitmap is recycled and null is returned.
			Log.e(TAG, "", e);
			if (result != null) {
				BitmapUtils.recycleQuietly(result);
				result = null;
			}
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (Exception e) {
					Log.e(TAG, "", e);
				}
		}
		if (result != null) {
			// A copy to the requested config replaces the decoded bitmap, and the old one is
			// recycled on both success and OutOfMemoryError.
			if (result.getConfig() != requestedConfig) {
				Bitmap old = result;
				try {
					result = old.copy(requestedConfig, true);
					BitmapUtils.recycleQuietly(old);
				} catch (OutOfMemoryError e) {
					BitmapUtils.recycleQuietly(old);
					throw e;
				}
			}
			if (result.isMutable() == false) {
				Log.d(TAG, "convert immutable -> mutable");
				// Still immutable, e.g. from a platform that ignores inMutable, so it goes through
				// makeMutable with the file path.
				result = BitmapUtils.makeMutable(path, result);
			}
		}
		return result;
	}

	public static boolean saveBitmapToFile(String path, final Bitmap bitmap,
			SaveType saveType) {
		boolean result = false;
		RandomAccessFile out = null;
		try {
			out = new RandomAccessFile(path, "rw");

			if (saveType == SaveType.Java_Raw) {
				out.write(RAW_HEADER, 0, RAW_HEADER.length);
				// Row bytes include any row padding, e.g. 400 row bytes times 50 rows gives 20000.
				int byteSize = bitmap.getRowBytes() * bitmap.getHeight();
				out.writeInt(byteSize);
				out.writeInt(bitmap.getWidth());
				out.writeInt(bitmap.getHeight());
				out.writeInt(bitmap.getConfig().ordinal());
				FileChannel channel = out.getChannel();
				// Mapping the region after the 23-byte preamble grows the file to its full length
				// before the pixels are copied in.
				bitmap.copyPixelsToBuffer(channel.map(MapMode.READ_WRITE,
						out.getFilePointer(), byteSize));
				channel.close();
				result = true;
			} else if (saveType == SaveType.Java_Png) {
				result = bitmap.compress(CompressFormat.PNG, 100,
						new RandomAccessFileOutputStream(out));
			} else if (saveType == SaveType.Java_Jpeg) {
				result = bitmap.compress(CompressFormat.JPEG, 100,
						new RandomAccessFileOutputStream(out));
			}
		} catch (Exception e) {
			Log.e(TAG, "", e);
			throw new IllegalStateException("Not implemented yet");
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
		return result;
	}

	//////////// Instance members ////////////

	int maxBytes = Integer.MAX_VALUE;
	/**
	 * Sum of byteSize over attached params, changed only inside synchronized(this) in onAttach and
	 * onDetach.
	 */
	volatile int usedBytes = 0;
	/**
	 * Files are named tempPrefix + fileId + ".tmp", the shape deleteTempFiles matches.
	 */
	String tempPrefix;

	/**
	 * When true, recycling skips the file write unless the param is marked ready.
	 */
	boolean saveOnlyModified = false;

	public MutableLoader(String tempPrefix) {
		this(tempPrefix, false);
	}

	public MutableLoader(String tempPrefix, boolean saveOnlyModified) {
		this.tempPrefix = tempPrefix;
		this.saveOnlyModified = saveOnlyModified;
	}

	@Override
	public Bitmap load(ManagedBitmap entry) {
		CreatingBitmapParam param = (CreatingBitmapParam) entry.getLoadCallback();
		if (DEBUG)
			Log.d(TAG, "loadBitmap -" + param.toString());
		Bitmap result = null;
		long loadingStartTime = System.currentTimeMillis();
		synchronized (param) {
			if (param.parent != null) {
				BitmapLock lock = new BitmapLock();
				param.parent.lock(lock);
				try {
					// Resizes the parent's pixels to this param's size and config.
					Bitmap temp = BitmapUtils.resize(lock.getBitmap(),
							param.width, param.height, param.config);
					result = BitmapUtils.makeMutable(param.path, temp);
					// Pixels copied from the parent exist only in memory, so they must be saved.
					// Releasing and clearing parent makes later loads read the saved file instead.
					param.ready = true;
					// Cleared here, before the parent is released, and again in finally so an
					// exception also frees the lock.
					lock.clear();
					param.parent.release();
					param.parent = null;
				} finally {
					lock.clear();
				}
			} else {
				// No parent: reads the saved file, converting to the param's config.
				result = decodeFile(param.path, param.config, null);
				if (result == null) {
					// No file yet, as on a first load, so a blank bitmap is made and marked ready
					// so it is written on recycle.
					result = Bitmap.createBitmap(param.width, param.height,
							param.config);
					param.ready = true;
				} else {
					// The file's size differs from the param's, so the pixels are resized and the
					// decoded bitmap recycled; each step recycles what it holds before rethrowing
					// OutOfMemoryError.
					if (param.width != result.getWidth()
							|| param.height != result.getHeight()) {
						Bitmap temp;
						try {
							temp = BitmapUtils.resize(result, param.width,
									param.height, param.config);
						} catch (OutOfMemoryError e) {
							BitmapUtils.recycleQuietly(result);
							throw e;
						}
						try {
							BitmapUtils.recycleQuietly(result);
							result = BitmapUtils.makeMutable(param.path, temp);
						} catch (OutOfMemoryError e) {
							BitmapUtils.recycleQuietly(temp);
							throw e;
						}
					}
					// Pixels match the file, so with saveOnlyModified the next recycle skips
					// saving until the param is marked ready.
					param.ready = false;
					if (DEBUG)
						Log.d(TAG, "loading time = " + (System.currentTimeMillis() - loadingStartTime));
				}
			}
		}
		return result;
	}

	private static MutableLoader instance = null;

	public static MutableLoader getInstance() {
		return instance;
	}

	/**
	 * WARNING: it is required to initialize this class before using
	 * it.
	 */
	public static void init(Context context, boolean saveOnlyModified, boolean deleteOnExit) {
		// Temp files live under the app's files directory, in "temp/" with names starting "tmp_".
		File folder = new File(context.getFilesDir(), "temp");
		folder.mkdirs();
		String tempPrefix = new File(folder, "tmp_").getAbsolutePath();
		instance = new MutableLoader(tempPrefix, saveOnlyModified);
		// With deleteOnExit set, leftover temp files are removed at init.
		if(deleteOnExit) instance.clearTempFiles();
	}

	public static void deleteTempFiles(String tempPrefix) {
		// Lists the directory containing the prefix and deletes only plain files whose absolute
		// path starts with the prefix and ends in ".tmp".
		File tmpdir = new File(tempPrefix).getParentFile();
		File[] files = tmpdir.listFiles();
		// A folder that does not exist yet lists nothing.
		if (files == null)
			return;
		for (File file : files) {
			if (file.isFile()) {
				String name = file.getAbsolutePath();
				if (name.startsWith(tempPrefix) && name.endsWith(".tmp")) {
					if (DEBUG)
						Log.d(TAG, "deleteTempFiles - " + name);
					file.delete();
				}
			}
		}
	}

	public static void initWithPath(String tempPrefix, boolean saveOnlyModified, boolean deleteOnExit) {
		// Like init but with a caller-supplied prefix; no directory is created here.
		instance = new MutableLoader(tempPrefix, saveOnlyModified);
		if(deleteOnExit) instance.clearTempFiles();
	}

	public void setMaxBytes(int newValue) {
		// Checked only on the next first attach; lowering it below usedBytes evicts nothing.
		maxBytes = newValue;
	}

	@Override
	protected void onBeforeRecycle(ManagedBitmap entry, Bitmap bitmap) {
		CreatingBitmapParam param = (CreatingBitmapParam) entry.getLoadCallback();
		if (DEBUG)
			Log.d(TAG, "onSaveBitmapInstance - " + param.toString());
		synchronized (param) {
			if (!saveOnlyModified || param.ready) {
				long start = System.currentTimeMillis();
				new File(param.path).getParentFile().mkdirs();
				saveBitmapToFile(param.path, bitmap, param.saveType);
				if (DEBUG)
					Log.d(TAG, "onSaveInstance time = " + (System.currentTimeMillis() - start));
			}
			param.ready = false;
		}
	}

	@Override
	protected void onDetach(ManagedBitmap mbitmap, LoadCallback source) {
		CreatingBitmapParam param = (CreatingBitmapParam) source;
		synchronized (this) {
			usedBytes -= param.byteSize;
		}
		if (mbitmap.isAlive() == false && param.deleteOnRelease) {
			param.deleteFile();
		}
	}

	@Override
	protected void onAttach(ManagedBitmap mbitmap, LoadCallback newValue,
			LoadCallback oldValue, boolean firstAttach) {
		if (firstAttach) {
			CreatingBitmapParam param = (CreatingBitmapParam) newValue;
			synchronized (this) {
				if (usedBytes + param.byteSize > maxBytes)
					throw new CacheFullException(usedBytes, param.byteSize, maxBytes);
				usedBytes += param.byteSize;
			}
		}
	}

	public void setSaveOnlyModified(boolean saveOnlyModified) {
		this.saveOnlyModified = saveOnlyModified;
	}

	public void clearTempFiles() {
		deleteTempFiles(tempPrefix);
	}

	public static class LoadRequest extends BitmapRequest {
		@Override
		public BitmapRequest duplicate() {
			// Builds a new request on the same cache key; the result is null when this request has
			// no entry.
			return copyTask();
		}

		public CreatingBitmapParam getParam() {
			return (CreatingBitmapParam) getEntry().getLoadCallback();
		}

		public MutableLoader getLoader() {
			return (MutableLoader) getEntry().getLoader();
		}

		public boolean isReady() {
			return getParam().isReady();
		}

		public void markReady() {
			getParam().markReady();
		}

		public synchronized LoadRequest copyTask() {
			LoadRequest newTask = null;
			ManagedBitmap oldEntry = getEntry();
			if (oldEntry != null) {
				newTask = new LoadRequest();
				oldEntry.getCache().loadInto(oldEntry.getKey(), newTask);
			}
			return newTask;
		}

		public BitmapLock takeSnapshot() {
			// Fetches the bitmap into a new lock and marks the param ready, so the next recycle
			// saves it even with saveOnlyModified.
			BitmapLock snapshot = new BitmapLock();
			getEntry().fetch(snapshot);
			markReady();
			return snapshot;
		}
	}

	public LoadRequest submit(BitmapManager bmanager, int width, int height,
			Bitmap.Config config) {
		return createRequest(bmanager, width, height, config, SaveType.Java_Raw);
	}

	public LoadRequest createRequest(BitmapManager bmanager, int width,
			int height, Bitmap.Config config, BitmapRequest parent) {
		return createRequest(bmanager, width, height, config, SaveType.Java_Raw, parent);
	}

	public LoadRequest createRequest(BitmapManager bmanager, int width,
			int height, Bitmap.Config config, SaveType saveType) {
		String fid = CreatingBitmapParam.generateFileName();
		// Name is prefix, generated id and ".tmp", e.g. tempPrefix + "7_ff.tmp"; deleteOnRelease
		// true ties the file to the bitmap's life.
		String filename = tempPrefix + fid + ".tmp";
		return submit(bmanager, new CreatingBitmapParam(fid, width, height,
				config, saveType, filename, true));
	}

	public LoadRequest createRequest(BitmapManager bmanager, int width,
			int height, Bitmap.Config config, SaveType saveType,
			BitmapRequest parent) {
		String fid = CreatingBitmapParam.generateFileName();
		String filename = tempPrefix + fid + ".tmp";
		return submit(bmanager, new CreatingBitmapParam(fid, width, height,
				config, saveType, filename, true, parent));
	}

	public LoadRequest createRequest(BitmapManager bmanager, BitmapRequest parent) {
		// Sizes of -1 tell the param constructor to copy size and config from the parent.
		return createRequest(bmanager, -1, -1, null, SaveType.Java_Raw, parent);
	}

	public LoadRequest submit(BitmapManager bmanager, CreatingBitmapParam param) {
		LoadRequest task = new LoadRequest();
		// Cache key is "@mutable:" plus fileId, and setLoader attaches the param as this entry's
		// load callback.
		bmanager.loadInto("@mutable:" + param.fileId, task);
		task.getEntry().setLoader(this, param);
		// With a parent, a snapshot is taken and dropped at once, which marks the param ready.
		if(param.parent != null) {
			task.takeSnapshot().clear();
		}
		return task;
	}
}
