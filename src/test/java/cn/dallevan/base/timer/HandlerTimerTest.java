/*
 * Tests HandlerTimer. UiHandlerTimer posts to the main looper, which the tests drive with
 * Robolectric's idle and idleFor. schedule(interval, runnable) repeats the runnable every interval
 * until cancel, and a second schedule replaces the first. A task may cancel its own timer.
 * AsyncHandlerTimer runs on a looper thread of its own, and the test moves that timer on by
 * advancing the system clock.
 */
package cn.dallevan.base.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HandlerTimerTest {

    @Test
    public void uiTimerFiresImmediatelyThenEveryIntervalUntilCancelled() {
        final AtomicInteger runs = new AtomicInteger();
        // With true, the first run happens without delay: idle alone gives one run, and 2000 ms
        // more add runs at 1000 and 2000 for a total of 3.
        HandlerTimer timer = new HandlerTimer.UiHandlerTimer(true);
        timer.schedule(1000, new Runnable() {
            @Override
            public void run() {
                runs.incrementAndGet();
            }
        });
        assertTrue(timer.isScheduled());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, runs.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(3, runs.get());

        timer.cancel();
        assertFalse(timer.isScheduled());
        // After cancel, 5000 ms of idling must add no run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(3, runs.get());
    }

    @Test
    public void rescheduleReplacesThePendingTask() {
        final AtomicInteger first = new AtomicInteger();
        final AtomicInteger second = new AtomicInteger();
        // The no-argument timer waits one interval first. Over 250 ms, the second task runs at 100
        // and 200, and the replaced first task never runs.
        HandlerTimer timer = new HandlerTimer.UiHandlerTimer();
        timer.schedule(100, counter(first));
        timer.schedule(100, counter(second));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals(0, first.get());
        assertEquals(2, second.get());
        timer.cancel();
    }

    @Test
    public void taskThatCancelsItsTimerRunsNoMore() {
        final AtomicInteger runs = new AtomicInteger();
        final HandlerTimer timer = new HandlerTimer.UiHandlerTimer();
        timer.schedule(100, new Runnable() {
            @Override
            public void run() {
                // The second run cancels the timer. Without that, 1000 ms at a 100 ms interval
                // would give about 10 runs.
                if (runs.incrementAndGet() == 2) {
                    timer.cancel();
                }
            }
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, runs.get());
    }

    @Test
    public void asyncTimerRunsOnItsOwnThread() throws Exception {
        // A count of 2 needs two runs, so the test checks that the task repeats, not only that it
        // runs once.
        final CountDownLatch latch = new CountDownLatch(2);
        // The array lets the anonymous task hand back the thread it ran on.
        final Thread[] thread = new Thread[1];
        HandlerTimer timer = new HandlerTimer.AsyncHandlerTimer();
        timer.schedule(20, new Runnable() {
            @Override
            public void run() {
                thread[0] = Thread.currentThread();
                latch.countDown();
            }
        });
        // delayed messages follow Robolectric's clock, also on a background looper
        for (int i = 0; i < 100 && latch.getCount() > 0; i++) {
            // Each step moves the clock 20 ms, one interval, and then waits up to 50 ms of real
            // time for the background thread. The loop gives up after 100 steps.
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            latch.await(50, TimeUnit.MILLISECONDS);
        }
        assertEquals(0, latch.getCount());
        timer.cancel();
        // The task must not have run on the main looper's thread.
        assertFalse(Looper.getMainLooper().getThread() == thread[0]);
    }

    private static Runnable counter(final AtomicInteger count) {
        return new Runnable() {
            @Override
            public void run() {
                count.incrementAndGet();
            }
        };
    }
}
