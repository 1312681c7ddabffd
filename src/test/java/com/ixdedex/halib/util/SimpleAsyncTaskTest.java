/*
 * Checks that a SimpleAsyncTask reaches FINISHED with a null result in two cases: when it is
 * cancelled before its queued runnable runs, and when doInBackground throws.
 */
package com.ixdedex.halib.util;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SimpleAsyncTaskTest {
    @Test
    public void taskCancelledBeforeItStartsOrFailingInTheBackgroundFinishes() {
        List<Runnable> queued = new ArrayList<>();
        SimpleAsyncTask<String, Void> task = new SimpleAsyncTask<String, Void>(null) {
            @Override
            protected String doInBackground() {
                return "done";
            }
        };
        // The executor only collects the runnable and does not run it, so cancel takes effect
        // before the task has started.
        task.execute(queued::add);
        assertTrue(task.cancel());
        // Running the queued runnable after the cancel must still move the task to FINISHED,
        // without producing "done".
        queued.get(0).run();
        assertEquals(SimpleAsyncTask.Status.FINISHED, task.getStatus());
        assertNull(task.getResult());

        SimpleAsyncTask<String, Void> failing = new SimpleAsyncTask<String, Void>(null) {
            @Override
            protected String doInBackground() {
                throw new ArithmeticException("no result");
            }
        };
        try {
            // Runnable::run executes the task inline, so the ArithmeticException comes straight
            // out of execute. The status is still FINISHED afterwards.
            failing.execute(Runnable::run);
            fail("the failure reaches the executor");
        } catch (ArithmeticException expected) {
        }
        assertEquals(SimpleAsyncTask.Status.FINISHED, failing.getStatus());
        assertNull(failing.getResult());
    }
}
