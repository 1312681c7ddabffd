/*
 * Robolectric tests of the bitmap loaders, all using the shared BitmapManager singleton.
 * ResourceLoader entries are drawn through ImageDrawable to check size, density scaling and
 * pixels, and to check that releasing the request frees the entry. A custom loader checks that a
 * recycled entry is reloaded on the next draw. MutableLoader checks that pixels survive recycling
 * through the backing file, that parent copies work, and that the byte limit holds. The last test
 * round-trips a bitmap through each SaveType and decodes it back.
 */
package com.ixdedex.halib.img.loaders;

import static org.junit.Assert.*;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Shader;

import com.ixdedex.halib.img.BitmapManager;
import com.ixdedex.halib.img.CachedCanvas;
import com.ixdedex.halib.img.ImageDrawable;
import com.ixdedex.halib.img.ManagedBitmap;
import com.ixdedex.halib.img.loaders.MutableLoader.LoadRequest;
import com.ixdedex.halib.img.loaders.MutableLoader.SaveType;
import com.ixdedex.handmirror.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoadersTest {
    final Application app = RuntimeEnvironment.getApplication();
    final BitmapManager manager = BitmapManager.getInstance();

    @Test
    public void resourceDrawableMeasuresDrawsAndReleasesItsEntry() {
        ResourceLoader.initialize(app);
        BitmapManager.BitmapRequest request = ResourceLoader.getInstance()
                .loadResource(manager, app.getResources(), R.drawable.save, new ResourceLoader.DecodeOptions());
        ManagedBitmap entry = request.getEntry();
        ImageDrawable drawable = new ImageDrawable(app.getResources(), request, false, false);
        // The save drawable is 96 pixels square at the default density. Setting a target density
        // of 320 doubles that to 192, so the drawable scales from a 160 baseline: 96 × 320 / 160 =
        // 192.
        assertEquals(96, drawable.getIntrinsicWidth());
        assertEquals(96, drawable.getIntrinsicHeight());
        drawable.setTargetDensity(320);
        assertEquals(192, drawable.getIntrinsicWidth());

        // With bounds of 96×96, the drawable is compared against a plain decode of the same
        // resource at one opaque-looking point and one transparent corner.
        Bitmap target = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 96, 96);
        drawable.draw(new Canvas(target));
        Bitmap source = BitmapFactory.decodeResource(app.getResources(), R.drawable.save);
        assertEquals(source.getPixel(48, 4), target.getPixel(48, 4));
        assertEquals(Color.TRANSPARENT, target.getPixel(0, 0));

        // Releasing the only request ends the entry. A later load of the same "@Res:" key must
        // then create a new entry rather than return the old one.
        request.release();
        assertFalse(entry.isAlive());
        assertNotSame(entry, manager.load("@Res:" + app.getResources().getResourceName(R.drawable.save)).getEntry());
    }

    @Test
    public void resourcesOfOneNameKeepTheirOwnEntriesAndLoadWithDefaultOptions() {
        ResourceLoader.initialize(app);
        ResourceLoader loader = ResourceLoader.getInstance();
        // The drawable and the xml resource share the name settings but have different ids, so
        // each gets its own entry. The drawable is loaded with null options.
        BitmapManager.BitmapRequest picture = loader.loadResource(manager, app.getResources(), R.drawable.settings, null);
        BitmapManager.BitmapRequest xml = loader.loadResource(manager, app.getResources(), R.xml.settings, new ResourceLoader.DecodeOptions());
        assertNotSame(picture.getEntry(), xml.getEntry());
        // a target without options loads with the defaults, and is cancelled with them
        assertFalse(loader.canCancel(picture.getEntry()));
        loader.onCancelled(picture.getEntry());
    }

    @Test
    public void tiledDrawableDrawsTheReloadedBitmap() {
        ResourceLoader.initialize(app);
        int[] colors = {Color.RED, Color.GREEN};
        int[] loads = {0};
        // Each call of the custom loader reads the next color and bumps the counter, so the first
        // load paints red and the second paints green. A third load would run past the array.
        BitmapManager.BitmapRequest request = ResourceLoader.getInstance().loadCustom(manager, "tile", (entry, target, options) -> {
            Bitmap tile = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
            tile.eraseColor(colors[loads[0]++]);
            return tile;
        }, null);
        ImageDrawable drawable = new ImageDrawable(app.getResources(), request, false, false);
        drawable.setTileModes(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        drawable.setBounds(0, 0, 8, 8);
        Bitmap target = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        drawable.draw(new Canvas(target));
        // The point (6,6) falls in the second repeat of the 4×4 tile inside the 8×8 bounds, so the
        // check shows the repeat tiling is in effect.
        assertEquals(Color.RED, target.getPixel(6, 6));

        // Recycling drops the red bitmap, and the next draw reloads it through the loader, which
        // now returns green.
        assertTrue(request.getEntry().recycle());
        drawable.draw(new Canvas(target));
        assertEquals(Color.GREEN, target.getPixel(6, 6));
    }

    @Test
    public void mutableBitmapSurvivesRecycleThroughItsFile() {
        // a temp folder that does not exist yet has no files to delete
        MutableLoader.initWithPath(new File(app.getFilesDir(), "none/tmp_").getPath(), false, true);
        MutableLoader.init(app, false, true);
        MutableLoader loader = MutableLoader.getInstance();
        // 20 × 10 pixels at 4 bytes each in ARGB_8888 is 800 bytes, the size the over-limit check
        // below expects.
        LoadRequest request = loader.createRequest(manager, 20, 10, Bitmap.Config.ARGB_8888, SaveType.Java_Raw);
        ManagedBitmap.BitmapLock snapshot = request.takeSnapshot();
        CachedCanvas canvas = new CachedCanvas(snapshot);
        canvas.drawColor(Color.BLUE);
        // One pixel is drawn through the canvas and one is written straight to the bitmap, so both
        // paths must survive the round trip through the file.
        snapshot.getBitmap().setPixel(3, 4, Color.RED);
        snapshot.clear();

        // Recycling writes the pixels to the file at the request's path, and the next snapshot
        // decodes them back from it.
        assertTrue(request.getEntry().recycle());
        assertTrue(new File(request.getParam().path).isFile());
        snapshot = request.takeSnapshot();
        assertEquals(Color.RED, snapshot.getBitmap().getPixel(3, 4));
        assertEquals(Color.BLUE, snapshot.getBitmap().getPixel(0, 0));
        snapshot.clear();

        // a request made from a parent starts as a copy of it
        LoadRequest copy = loader.createRequest(manager, request);
        ManagedBitmap.BitmapLock copied = copy.takeSnapshot();
        assertEquals(20, copied.getBitmap().getWidth());
        assertEquals(10, copied.getBitmap().getHeight());
        assertEquals(Color.BLUE, copied.getBitmap().getPixel(0, 0));
        copied.clear();

        // The limit leaves 100 free bytes, less than the 800 a new 20×10 request needs, so the
        // request throws. The failed attempt must leave usedBytes unchanged.
        int used = loader.usedBytes;
        loader.setMaxBytes(used + 100);
        try {
            loader.createRequest(manager, 20, 10, Bitmap.Config.ARGB_8888, SaveType.Java_Raw);
            fail("over the limit");
        } catch (MutableLoader.CacheFullException e) {
            assertEquals(800, e.requested);
        }
        assertEquals(used, loader.usedBytes);
        // both requests are still held here, so no finalizer has given their bytes back meanwhile
        assertTrue(request.getEntry().isAlive() && copy.getEntry().isAlive());

        // the copy holds its parent only until it has the pixels
        ManagedBitmap parent = request.getEntry();
        request.release();
        assertFalse(parent.isAlive());
    }

    @Test
    public void savedBitmapsDecodeInEachFormat() throws Exception {
        // The image is a 4×3 green bitmap with one magenta pixel at (1,2).
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        bitmap.setPixel(1, 2, Color.MAGENTA);
        // For each SaveType, saving must succeed, and decoding must report the same type and give
        // back the 4×3 size.
        for (SaveType type : SaveType.values()) {
            File file = File.createTempFile("bmp", ".tmp");
            assertTrue(MutableLoader.saveBitmapToFile(file.getPath(), bitmap, type));
            SaveType[] found = new SaveType[1];
            Bitmap decoded = MutableLoader.decodeFile(file.getPath(), Bitmap.Config.ARGB_8888, found);
            assertEquals(type, found[0]);
            assertEquals(4, decoded.getWidth());
            assertEquals(3, decoded.getHeight());
            // JPEG is lossy, so exact colors are checked only for the other formats.
            if (type != SaveType.Java_Jpeg) {
                assertEquals(Color.MAGENTA, decoded.getPixel(1, 2));
                assertEquals(Color.GREEN, decoded.getPixel(0, 0));
            }
            file.delete();
        }
        ResourceLoader.initialize(app);
        // Loading a file that does not exist returns null rather than a request.
        assertNull(ResourceLoader.getInstance().loadFile(manager, "/no/such/file.png", new ResourceLoader.DecodeOptions(), true));
    }
}
