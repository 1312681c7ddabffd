/*
 * Checks the custom widgets on TestActivity's layout: the check box's toggling and listener calls,
 * the seek bar's touch and arrow-key handling at both ends of its range, and that both bars draw
 * with a max of 0. JUnit makes a new instance per test, so each test gets its own activity,
 * already laid out by setup().
 */
package com.ixdedex.ui;

import static com.ixdedex.handmirror.MirrorTestSupport.touch;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    final TestActivity act = Robolectric.buildActivity(TestActivity.class).setup().get();

    @Test
    public void checkBoxClickTogglesStateAndTellsListeners() {
        CheckBox box = act.findViewById(R.Id.checkBox2);
        List<Boolean> changes = new ArrayList<>();
        int[] clicks = {0};
        box.setOnCheckedChangeListener((view, checked) -> changes.add(checked));
        box.setOnClickListener(v -> clicks[0]++);

        box.performClick();
        assertTrue(box.isChecked());
        // The checked state must also reach getDrawableState, not just isChecked.
        assertTrue(Arrays.stream(box.getDrawableState()).anyMatch(s -> s == android.R.attr.state_checked));
        box.performClick();
        assertFalse(box.isChecked());
        // Setting false while already false must not call the listener, so only the two clicks
        // show up as changes.
        box.setChecked(false);
        assertEquals(Arrays.asList(true, false), changes);
        assertEquals(2, clicks[0]);
    }

    @Test
    public void seekBarDragAndKeysStayWithinRange() {
        assertTrue(act.findViewById(com.ixdedex.handmirror.R.id.progressBar) instanceof ProgressBarHorz);
        SeekBarHorz bar = act.findViewById(com.ixdedex.handmirror.R.id.seekBar);
        assertTrue(bar.getWidth() > 0);
        assertEquals(50, bar.getProgress());
        List<String> events = new ArrayList<>();
        bar.setOnSeekBarChangeListener(new SeekBarHorz.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBarHorz seekBar) {
                events.add("start " + seekBar.getProgress());
            }

            public void onProgressChanged(SeekBarHorz seekBar, int progress, boolean fromUser) {
                events.add(progress + " " + fromUser);
            }

            public void onStopTrackingTouch(SeekBarHorz seekBar) {
                events.add("stop " + seekBar.getProgress());
            }
        });

        // A touch 20 pixels past the right edge clamps to 100; start tracking reports the old 50
        // before the change, which is flagged as from the user.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() + 20);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() + 20);
        assertEquals(Arrays.asList("start 50", "100 true", "stop 100"), events);
        // At 100, right is refused and returns false; left is handled and steps down by one, to
        // 99.
        assertFalse(bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)));
        assertEquals(100, bar.getProgress());
        assertTrue(bar.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)));
        assertEquals(99, bar.getProgress());

        // A touch left of the start clamps to 0 on the down event alone; left at 0 is then
        // refused.
        touch(bar, MotionEvent.ACTION_DOWN, -20);
        assertEquals(0, bar.getProgress());
        assertFalse(bar.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)));
        assertEquals(0, bar.getProgress());
    }

    @Test
    public void barsDrawWithAZeroMax() {
        for (int id : new int[] {com.ixdedex.handmirror.R.id.progressBar, com.ixdedex.handmirror.R.id.seekBar}) {
            // Reading the seek bar as a ProgressBarHorz only works because SeekBarHorz is one.
            ProgressBarHorz bar = act.findViewById(id);
            bar.setMax(0);
            // Passes only if draw returns normally with max 0; the bitmap takes the laid-out size,
            // which createBitmap needs above zero.
            bar.draw(new Canvas(Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }
}
