/*
 * Robolectric tests of how BitmapManager keeps its byte budget, what recycle does with reusable
 * and loader-less entries, and the order in which the loader thread takes the manager and entry
 * monitors. Every test goes through the load helper, which gets an entry from the manager, gives
 * it a loader that makes a fixed 40,000-byte bitmap, and fetches it under a caller-owned
 * BitmapLock. The locks the caller keeps or clears decide which entries may be recycled. Requests
 * stay in a list for the whole test so that finalization cannot release entries partway through.
 */
package com.ixdedex.halib.img;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapManagerTest {
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own manager
     * with a fresh budget and a consumed size of zero.
     */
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

    /**
     * Returns the entry for key after loading it into lock, and fails the test if the fetch fails.
     * The bitmap stays locked until the caller clears the lock, and the first test shows that a
     * locked entry is skipped when the budget is trimmed.
     */
    ManagedBitmap load(String key, ManagedBitmap.BitmapLock lock) {
        requests.add(manager.load(key));
        ManagedBitmap entry = requests.get(requests.size() - 1).getEntry();
        entry.setLoader(loader, new BitmapManager.LoadCallback() {});
        assertTrue(entry.fetch(lock));
        return entry;
    }

    @Test
    public void loadingPastTheBudgetRecyclesLeastUsedUnlockedEntries() {
        // The budget is 100,000 bytes, room for two whole bitmaps, and the checks below still see
        // 120,000 consumed, so the budget is not enforced before the third load.
        manager.setMaxSize(100000);
        ManagedBitmap.BitmapLock held = new ManagedBitmap.BitmapLock();
        ManagedBitmap a = load("a", held);
        ManagedBitmap.BitmapLock lock = new ManagedBitmap.BitmapLock();
        ManagedBitmap b = load("b", lock);
        // Clearing the lock leaves b unlocked and so open to recycling. The lock object is then
        // reused for c.
        lock.clear();
        ManagedBitmap c = load("c", lock);
        lock.clear();
        // Three bitmaps of 40,000 bytes each.
        assertEquals(120000, manager.getConsumedSize());

        // over budget: the next load first frees a fifth of it, least recently used first, skipping locked entries
        ManagedBitmap d = load("d", lock);
        // a is the oldest entry but is still held, so the trim passes over it. b is the next least
        // recently used entry and is the one recycled.
        assertTrue(a.hasBitmap());
        assertTrue(held.isUsable());
        assertFalse(b.hasBitmap());
        assertTrue(c.hasBitmap());
        assertTrue(d.hasBitmap());
        // 120,000 minus b's 40,000 plus d's 40,000 gives 120,000 again.
        assertEquals(120000, manager.getConsumedSize());
    }

    @Test
    public void nonForcedRecycleKeepsReusableBitmapsAndNeedsNoLoader() {
        ManagedBitmap.BitmapLock lock = new ManagedBitmap.BitmapLock();
        ManagedBitmap kept = load("kept", lock);
        lock.clear();
        kept.setReusable(true);
        // The entry is unlocked and reusable, so a non-forced recycle keeps its bitmap and its
        // 40,000 bytes still count.
        kept.recycle();
        assertTrue(kept.hasBitmap());
        assertEquals(40000, manager.getConsumedSize());

        ManagedBitmap detached = load("detached", lock);
        lock.clear();
        // With no loader attached, recycle still succeeds and drops the bitmap. Consumed is 40,000
        // from kept plus 40,000 from detached, minus the 40,000 freed.
        detached.setLoader(null, null);
        assertTrue(detached.recycle());
        assertFalse(detached.hasBitmap());
        assertEquals(40000, manager.getConsumedSize());
    }

    @Test
    public void loadOnTheLoaderThreadTrimsWhileAnotherThreadHoldsTheManager() throws Exception {
        // At 80,000 the budget holds exactly two bitmaps, so reloading the parent while a and the
        // child are present needs a trim first.
        manager.setMaxSize(80000);
        ManagedBitmap.BitmapLock lock = new ManagedBitmap.BitmapLock();
        load("a", lock);
        lock.clear();
        // the parent was loaded once, so its reload must first trim the budget
        ManagedBitmap parent = load("parent", lock);
        lock.clear();
        assertTrue(parent.recycle());

        // managerHeld holds back the child's loader until the other thread owns the manager's
        // monitor. parentFetched tells that thread the loader has finished fetching the parent.
        CountDownLatch managerHeld = new CountDownLatch(1);
        CountDownLatch parentFetched = new CountDownLatch(1);
        requests.add(manager.load("child"));
        ManagedBitmap child = requests.get(requests.size() - 1).getEntry();
        child.setLoader(new BitmapLoader() {
            @Override
            protected Bitmap load(ManagedBitmap source) {
                try {
                    managerHeld.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                // a copy fetches its parent on the loader thread, which loads it inline
                ManagedBitmap.BitmapLock parentLock = new ManagedBitmap.BitmapLock();
                parent.fetch(parentLock);
                parentLock.clear();
                parentFetched.countDown();
                return Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            }
        }, new BitmapManager.LoadCallback() {});

        // takes the manager, then the entry, as release and loadInto do: the loader thread must
        // never wait for the manager while it holds the parent
        boolean[] deadlock = {false};
        // While it holds the manager, this thread checks the loader thread every 5 ms. It flags a
        // deadlock when that thread is blocked on the manager's monitor while owning the parent's
        // monitor, then returns and releases the manager so the loader can continue.
        Thread other = new Thread(() -> {
            synchronized (manager) {
                managerHeld.countDown();
                long loaderThread = BitmapManager.loadTaskExecutor.getThread().getId();
                try {
                    while (!parentFetched.await(5, TimeUnit.MILLISECONDS)) {
                        // Asking for locked monitors (true) and not synchronizers (false) fills in
                        // getLockedMonitors, and getLockInfo names the monitor the thread is
                        // blocked on.
                        ThreadInfo info = ManagementFactory.getThreadMXBean()
                                .getThreadInfo(new long[] {loaderThread}, true, false)[0];
                        if (info.getLockInfo() != null
                                && info.getLockInfo().getIdentityHashCode() == System.identityHashCode(manager)
                                && Arrays.stream(info.getLockedMonitors())
                                        .anyMatch(m -> m.getIdentityHashCode() == System.identityHashCode(parent))) {
                            deadlock[0] = true;
                            return;
                        }
                    }
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        });
        other.start();
        // Starts the child's load, which runs on the loader thread. No listener is passed, only a
        // fresh lock.
        child.fetchWithListener(null, new ManagedBitmap.BitmapLock());
        // The bounded join keeps a real hang from blocking the test forever. Once the deadlock is
        // flagged the thread has already exited.
        other.join(10000);
        assertFalse("the loader thread waits for the manager while holding the parent", deadlock[0]);
        // With the manager released, the inline parent fetch should finish within 5 seconds.
        assertTrue(parentFetched.await(5, TimeUnit.SECONDS));
    }
}
