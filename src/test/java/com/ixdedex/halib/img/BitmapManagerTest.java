package com.ixdedex.halib.img;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapManagerTest {
    final BitmapManager manager = new BitmapManager() {};
    /** Each load makes a 100x100 ARGB_8888 bitmap: 40,000 bytes. */
    final BitmapLoader loader = new BitmapLoader() {
        @Override
        protected Bitmap load(ManagedBitmap source) {
            return Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        }
    };

    /** Held, since a request that is dropped releases its entry when finalized. */
    final List<BitmapManager.BitmapRequest> requests = new ArrayList<>();

    ManagedBitmap load(String key, ManagedBitmap.BitmapLock lock) {
        requests.add(manager.load(key));
        ManagedBitmap entry = requests.get(requests.size() - 1).getEntry();
        entry.setLoader(loader, new BitmapManager.LoadCallback() {});
        assertTrue(entry.fetch(lock));
        return entry;
    }

    @Test
    public void loadingPastTheBudgetRecyclesLeastUsedUnlockedEntries() {
        manager.setMaxSize(100000);
        ManagedBitmap.BitmapLock held = new ManagedBitmap.BitmapLock();
        ManagedBitmap a = load("a", held);
        ManagedBitmap.BitmapLock lock = new ManagedBitmap.BitmapLock();
        ManagedBitmap b = load("b", lock);
        lock.clear();
        ManagedBitmap c = load("c", lock);
        lock.clear();
        assertEquals(120000, manager.getConsumedSize());

        // over budget: the next load first frees a fifth of it, least recently used first, skipping locked entries
        ManagedBitmap d = load("d", lock);
        assertTrue(a.hasBitmap());
        assertTrue(held.isUsable());
        assertFalse(b.hasBitmap());
        assertTrue(c.hasBitmap());
        assertTrue(d.hasBitmap());
        assertEquals(120000, manager.getConsumedSize());
    }
}
