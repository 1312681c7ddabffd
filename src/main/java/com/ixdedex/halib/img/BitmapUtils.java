/*
 * Static bitmap helpers: measuring how much bitmap memory can be allocated, scaling into a new
 * bitmap, converting to a mutable bitmap with a file-backed fallback when memory runs out, and
 * null-tolerant checks and recycling.
 */
package com.ixdedex.halib.img;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.UUID;

public class BitmapUtils {
	public static long checkAvailableMemory() {
		Bitmap[] bitmaps = new Bitmap[10000];
		int count = 0;
		try {
			for (int i=0; i<10000; i++) {
				Bitmap b = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
				if (b == null) {
					break;
				}
				bitmaps[count++] = b;
			}
		} catch (OutOfMemoryError e) {

		} catch(Throwable t) {

		}
		// Each 256x256 ARGB_8888 bitmap holds 256*256*4 = 262,144 bytes, which is 256*1024; the
		// long cast keeps up to 10000 of them from overflowing int.
		long totalCount = (long) count*256*1024;
		// All probe bitmaps are recycled before returning, so the measurement holds on to no
		// bitmap memory.
		for (int i=0; i<count; i++) {
			bitmaps[i].recycle();
			bitmaps[i] = null;
		}
		Log.i("Utils", "CheckAvailableMemory = " + totalCount);
		return totalCount;
	}

	
	static Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

	public static Bitmap resize(Bitmap src, int w, int h, Bitmap.Config c) {
		Rect rc = new Rect(0, 0, w, h);

		Bitmap bitmap = Bitmap.createBitmap(w, h, c);

		Canvas canvas = new Canvas(bitmap);
		// A null source rect draws the whole of src, scaled to fill w by h with the filtering
		// paint.
		canvas.drawBitmap(src, null, rc, paint);

		return bitmap;
	}

	public static Bitmap makeMutable(String cachePath, Bitmap src) {
		// Immutable input is replaced and recycled, so callers must use only the returned bitmap.
		if (src == null || src.isMutable()) {
			return src;
		}
		Bitmap bitmap = null;
		try {
			bitmap = src.copy(src.getConfig(), true);
			recycleQuietly(src);
			return bitmap;
		} catch (OutOfMemoryError err) {

		}

		// cachePath is joined by plain string concatenation, so it needs a trailing separator to
		// name a directory.
		File file = new File(cachePath+UUID.randomUUID().toString()+".tmp");
		File parentDir = file.getParentFile();
		if (parentDir != null) {
			parentDir.mkdirs();
		}
		RandomAccessFile raf = null;
		try {
			try {
				raf = new RandomAccessFile(file, "rw");
				// 캐시에 파일을 매핑해서 버퍼를 만든다.
				int w = src.getWidth();
				int h = src.getHeight();
				Bitmap.Config c =	src.getConfig();
				int density = src.getDensity();
				FileChannel channel = raf.getChannel();
				// The mapped file holds the pixels outside the heap, so src can be recycled before
				// the new bitmap is allocated and the two never need memory at once.
				MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_WRITE, 0, (src.getRowBytes()*h));
				src.copyPixelsToBuffer(buffer);
				recycleQuietly(src);

				bitmap = Bitmap.createBitmap(w, h, c);
				bitmap.setDensity(density);
				buffer.position(0);
				bitmap.copyPixelsFromBuffer(buffer);
				channel.close();
			} catch (OutOfMemoryError err) {
				Log.e("Utils", "No!!!!!!!! bug");
			} catch (Exception e) {
				Log.e("Utils", "No!!!!!! bug");
				// OK file을 사용할 수 없으니 할 수 없다.
			}
		} finally {
			// The temp file is deleted only when it was opened.
			if (raf != null) {
				try {
					raf.close();
				} catch (Exception e2) {

				}
				if (file != null) {
					file.delete();
				}
			}
		}
		return bitmap;
	}

	public static String stackTraceToString(StackTraceElement[] stackTraces) {
		StringBuilder sb = new StringBuilder();
		for (StackTraceElement element : stackTraces) {
			sb.append(element.toString());
			sb.append("\n");
		}
		return sb.toString();
	}

	public static boolean isValid(Bitmap b) {
		return b != null && !b.isRecycled();
	}

	public static boolean isExistingFile(File file) {
		return file.isFile() && file.exists();
	}

	/**
	 * Synchronized on the class, so the recycled check and the recycle call act as one step across
	 * callers.
	 */
	public static synchronized void recycleQuietly(final Bitmap b) {
		if (b == null) {
			return;
		}
		if (!b.isRecycled()) {
			b.recycle();
		}

	}

}
