/*
 * Decodes bitmaps for a BitmapManager from app resources, assets, files or a caller-supplied
 * decoder, optionally downsampled toward a requested size. The loadResource, loadAsset, loadFile
 * and loadCustom methods build a prefixed key, get a request from the manager, and attach a
 * LoadTarget describing the source to its entry through setLoader. onAttach and onDetach keep the
 * targets map in step, so a later call for the same entry updates the existing target. When the
 * manager calls load, it locks the target, runs one bounds-only decode if sampling is on and the
 * original size is unknown, computes inSampleSize, and dispatches on the source type in
 * decodeBitmap. canCancel and onCancelled let a running decode be aborted and raise the sample
 * size for the next decode.
 */
package com.ixdedex.halib.img.loaders;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.ixdedex.halib.img.BitmapLoader;
import com.ixdedex.halib.img.BitmapManager;
import com.ixdedex.halib.img.ManagedBitmap;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class ResourceLoader extends BitmapLoader  {
    private static final String TAG = "ResourceLoader";
    /**
     * Set only by initialize; getInstance returns null until then.
     */
    private static ResourceLoader instance = null;

    /**
     * Used for any target whose options are null; its mode is None, so such targets skip the
     * bounds pass and decode at full size.
     */
    static DecodeOptions defaultOptions = new DecodeOptions();
    /**
     * Used only for the bounds-only pass in load(). It is shared by every target, so that pass
     * holds its lock.
     */
    static DecodeOptions boundsOptions = new DecodeOptions();

    /**
     * Per-entry record of where to decode from, plus the cached original size; it is also the
     * callback handed to setLoader, which is how load() gets it back through getLoadCallback.
     */
    public static class LoadTarget extends BitmapManager.LoadCallback {
        public enum ResourceType {
            None,
            ResourceId,
            Assets,
            File,
            CustomLoad
        }

        /**
         * Opaque to this loader; it is stored and returned but never read here.
         */
        Object tag;
        public LoadTarget(ResourceType type) {
            this.type = type;
        }

        public void setTag(Object tag) {
            this.tag = tag;
        }

        public DecodeOptions getOptions() { return options;}
        public Object getTag() {
            return tag;
        }

        /**
         * Null means defaultOptions is used, both in load() and in canCancel/onCancelled.
         */
        DecodeOptions options = null;

        // Resource
        ResourceType type = ResourceType.None;
        /**
         * ResourceId uses resources and resourceId, Assets uses resources and path, File uses only
         * path, and CustomLoad uses only customDecoder.
         */
        Resources resources;
        int resourceId = 0;
        String path = null;
        BitmapDecoder customDecoder = null;

        /**
         * Stay -1 until the bounds pass fills them; once positive they are kept, so later loads of
         * the same target skip that pass.
         */
        int width;
        int height;
        {
            width = -1;
            height = -1;
        }
    }

    Context context;
    /**
     * Filled by onAttach and emptied by onDetach; the load* methods look here first so repeated
     * calls reuse the attached target.
     */
    Map<ManagedBitmap, LoadTarget> targets = new ConcurrentHashMap<ManagedBitmap, LoadTarget>(new WeakHashMap<ManagedBitmap, LoadTarget>());

    public ResourceLoader(Context context) {
        this.context = context;
    }

    public static ResourceLoader getInstance() {
        return instance;
    }

    /**
     * Keeps the application context rather than the caller's; only the first call creates the
     * instance.
     */
    public static void initialize(Context context) {
        if (instance == null) {
            instance = new ResourceLoader(context.getApplicationContext());
        }
    }

    @Override
    protected Bitmap load(ManagedBitmap entry) {
        Log.i(TAG, "loadBitmap - "+entry.getKey());
        Bitmap bitmap = null;

        LoadTarget target = (LoadTarget)entry.getLoadCallback();
        // The load* methods change this same target under the same lock, so a reconfiguration
        // cannot interleave with a decode.
        synchronized (target) {

            DecodeOptions options = target.options != null ? target.options : defaultOptions;
            // The original size is needed once to compute the sample size
            if (options.mode != DecodeOptions.SampleMode.None && target.width <= 0) {
                synchronized (boundsOptions) {
                    boundsOptions.inJustDecodeBounds = true;
                    // Unscaled, like the sampled decode that computeSampleSize sets up.
                    boundsOptions.inScaled = false;
                    boundsOptions.outWidth = -1;
                    boundsOptions.outHeight = -1;
                    // With inJustDecodeBounds set, the decode returns no bitmap but writes
                    // outWidth/outHeight; if it fails they stay -1 and the pass runs again on the
                    // next load.
                    decodeBitmap(entry, target, boundsOptions);
                    target.width = boundsOptions.outWidth;
                    target.height = boundsOptions.outHeight;
                }
            }

            // Also clears inJustDecodeBounds and mCancel, so a previously cancelled options object
            // can decode again; with mode None that reset is all it does.
            options.computeSampleSize(target.width, target.height);
            bitmap = decodeBitmap(entry, target, options);
        }
        return bitmap;
    }

    protected Bitmap decodeBitmap(ManagedBitmap entry, LoadTarget target, DecodeOptions options) {
        Bitmap bitmap = null;
        switch (target.type) {
        case ResourceId:
            bitmap = BitmapFactory.decodeResource(target.resources, target.resourceId, options);
            break;
        case CustomLoad:
            bitmap = target.customDecoder.decode(entry, target, options);
            break;
        case Assets:
            InputStream is = null;
            try {
                is = target.resources.getAssets().open(target.path);
                bitmap = BitmapFactory.decodeStream(is,null, options);
            } catch(IOException ex) {
            } finally {
                try {if (is != null) is.close();} catch(IOException ex){}
            }
            break;
        case File:
            bitmap = BitmapFactory.decodeFile(target.path, options);
            break;
        case None:
            // Reached only when a LoadTarget was built with ResourceType.None.
            throw new IllegalStateException("ResourceType is none.");
        }
        return bitmap;
    }

    /**
     * Adds a requested size and sampling mode to BitmapFactory.Options; sampleSize caches the
     * computed factor, and 0 means it must be recomputed on the next load.
     */
    public  static  class DecodeOptions extends BitmapFactory.Options {
        /**
         * Either requested side may be UNBOUNDED; that side is then derived from the original
         * aspect ratio.
         */
        public static final int UNBOUNDED = Integer.MAX_VALUE;

        public enum SampleMode {
            None,
            Normal,
            Fast2x
        };

        public SampleMode mode = SampleMode.None;
        int sampleSize = 0;
        int requestedWidth = 0;
        int requestedHeight = 0;

        /**
         * Rejects non-positive sizes and both sides UNBOUNDED; the cached sampleSize is cleared
         * only when the size actually changes, so repeating the same request keeps it.
         */
        public void setRequestedSize(int reqWidth, int reqHeight) {
            if (reqWidth==UNBOUNDED && reqHeight==UNBOUNDED || reqWidth <= 0 || reqHeight <= 0) {
                throw new IllegalStateException("invalid parameters.");
            }
            if (this.requestedWidth != reqWidth || this.requestedHeight != reqHeight) {
                this.requestedWidth = reqWidth;
                this.requestedHeight = reqHeight;
                this.sampleSize = 0;
            }
        }

        /**
         * Example with original 4000x3000 and request 1000xUNBOUNDED: reqHeight = 3000*1000/4000 =
         * 750. Fast2x halves while half still exceeds the target, giving xs=2 and ys=2, so 2.
         * Normal divides the shorter side, giving round(3000/750) = 4.
         */
        void computeSampleSize(int orgWidth, int orgHeight) {
            this.inJustDecodeBounds = false;
            this.mCancel = false;

            if (mode != SampleMode.None) {
                if (sampleSize == 0 && orgWidth > 0) {
                    int reqWidth = requestedWidth==UNBOUNDED ? (orgWidth * requestedHeight)/orgHeight : requestedWidth;
                    int reqHeight = requestedHeight==UNBOUNDED ? (orgHeight * requestedWidth)/orgWidth : requestedHeight;

                    if (mode == SampleMode.Fast2x) {
                        int xs = 1, ys = 1;
                        for (int width = orgWidth; (width/2) > reqWidth; width/=2) xs*=2;
                        for (int height = orgHeight; (height/2) > reqHeight; height/=2) ys*=2;
                        sampleSize = Math.min(xs, ys);
                    } else if (mode == SampleMode.Normal) {
                        if (orgWidth > orgHeight) {
                            sampleSize = Math.round((float)orgHeight / (float)reqHeight);
                        } else {
                            sampleSize = Math.round((float)orgWidth / (float)reqWidth);
                        }
                    }
                    // A request larger than the original rounds to 0 here and is lifted to 1.
                    sampleSize = Math.max(1, sampleSize);
                }
                // Turns off density scaling so the output size comes from the sample size alone.
                this.inScaled = false;
                // Also covers an unknown original size (orgWidth <= 0), where sampleSize is still
                // 0 and the decode falls back to full size.
                this.inSampleSize = Math.max(1, sampleSize);

            }
        }
    }

    /**
     * Used for CustomLoad targets; it receives the same options, including during the bounds pass.
     */
    public interface BitmapDecoder {
        public Bitmap decode(ManagedBitmap bitmap, LoadTarget target, DecodeOptions options);
    }

    public BitmapManager.BitmapRequest loadResource(BitmapManager bitmapManager, Resources resources, int resId, DecodeOptions options)  {
        if (resId == 0) {
            throw new IllegalStateException("Resource ID is zero");
        }

        if (resources == null) {
            // The null-resources case falls back to the loader's context.
            resources = this.context.getResources();
        }

        // The full name (package:type/entry) keeps resources of one entry name apart. Falls back
        // to the numeric id when no name is found. The "@Res:" prefix keeps these keys apart from
        // "@Asset:", "@File:" and "@Custom:" keys.
        String key = String.valueOf(resId);
        // Example: a drawable resolves to a name like pkg:drawable/icon, giving the key
        // "@Res:pkg:drawable/icon".
        try { key = resources.getResourceName(resId);} catch (Exception ex) {}
        key = "@Res:"+key;

        BitmapManager.BitmapRequest request = bitmapManager.load(key);
        ManagedBitmap entry = request.getEntry();

        LoadTarget target = targets.get(entry);
        if (target == null) {
            target = new LoadTarget(LoadTarget.ResourceType.ResourceId);
        }
        synchronized (target) {
            target.options = options;
            target.resources = resources == null ? context.getResources() : resources;
            target.resourceId = resId;
        }

        // setLoader leads to onAttach, which records this target in the targets map.
        request.getEntry().setLoader(this, target);
        return request;
    }

    public BitmapManager.BitmapRequest loadAsset(BitmapManager bitmapManager, Resources resources, String key, String path, DecodeOptions options) {
        BitmapManager.BitmapRequest request = bitmapManager.load(key);
        ManagedBitmap entry = request.getEntry();

        LoadTarget target = targets.get(entry);
        if (target == null) {
            target = new LoadTarget(LoadTarget.ResourceType.Assets);
        }
        synchronized (target) {
            target.resources = resources;
            target.options = options;
            target.path = path;
        }
        request.getEntry().setLoader(this, target);
        return request;
    }

    public BitmapManager.BitmapRequest loadCustom(BitmapManager bitmapManager, String key, BitmapDecoder bitmapDecoder, DecodeOptions options) {
        BitmapManager.BitmapRequest request = bitmapManager.load("@Custom:"+key);
        ManagedBitmap entry = request.getEntry();

        LoadTarget target = targets.get(entry);
        if (target == null) {
            target = new LoadTarget(LoadTarget.ResourceType.CustomLoad);
        }
        synchronized (target) {
            target.options = options;
            target.customDecoder = bitmapDecoder;
        }
        request.getEntry().setLoader(this, target);
        return request;
    }


    public BitmapManager.BitmapRequest loadAsset(BitmapManager bitmapManager, String path, DecodeOptions options)  {
        return loadAsset(bitmapManager, context.getResources(), "@Asset:"+path, path, options);
    }

    public BitmapManager.BitmapRequest loadFile(BitmapManager bitmapManager, String path, DecodeOptions options, boolean importProcess)  {
        BitmapManager.BitmapRequest request = bitmapManager.load("@File:"+path);
        ManagedBitmap entry = request.getEntry();

        LoadTarget target = targets.get(entry);
        if (target == null) {
            target = new LoadTarget(LoadTarget.ResourceType.File);
        }
        synchronized (target) {
            target.options = options;
            target.path = path;
        }
        request.getEntry().setLoader(this, target);

        // With importProcess the entry is fetched at once; on failure the request is released and
        // null is returned, on success the lock is released at once and the request is returned.
        if (importProcess) {
            ManagedBitmap.BitmapLock lock = new ManagedBitmap.BitmapLock();
            if (!request.getEntry().fetch(lock)) {
                request.release();
                request = null;
            } else {
                lock.release();
            }
        }

        return request;
    }


    // override
    @Override
    protected void onDetach(ManagedBitmap bitmap, BitmapManager.LoadCallback callback) {
        targets.remove(bitmap);
    }

    @Override
    protected void onAttach(ManagedBitmap bitmap, BitmapManager.LoadCallback callback, BitmapManager.LoadCallback prevCallback, boolean bFirstAttach) {
        targets.put(bitmap, (LoadTarget)callback);
    }

    @Override
    protected boolean onError(ManagedBitmap bitmap, Exception ex) {
        return false;
    }

    @Override
    protected boolean canCancel(ManagedBitmap bitmap) {
        LoadTarget lt = (LoadTarget)bitmap.getLoadCallback();
        // A target without options loads with defaultOptions, as in load().
        DecodeOptions options = lt.options != null ? lt.options : defaultOptions;
        boolean canCancel = false;
        if (options.mode != DecodeOptions.SampleMode.None) {
            canCancel = true;
        }
        if (canCancel) {
            if (options.mode == DecodeOptions.SampleMode.Fast2x) {
                options.sampleSize *= 2;
            } else if (options.mode == DecodeOptions.SampleMode.Normal) {
                options.sampleSize += 1;
            }
        }
        return canCancel;
    }

    @Override
    protected void onCancelled(ManagedBitmap bitmap) {
        LoadTarget lt = (LoadTarget)bitmap.getLoadCallback();
        (lt.options != null ? lt.options : defaultOptions).requestCancelDecode();
    }
}
