/*
 * Tests the static TaskPool. execute and submit must run tasks one after another on a single
 * worker whose thread name starts with "ft-file-pool-". A task from submitTask can be cancelled,
 * which interrupts it while running. After shutdown, submit returns null until init runs again,
 * and threads made after that carry the crash handler set through setCrashHandler. The pool is
 * static, so its state is shared across these tests, and the shutdown test leaves it inited.
 */
package cn.dallevan.base.taskpool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.dallevan.base.crash.ICrashHandler;
import cn.dallevan.base.task.CancellableTask;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class TaskPoolTest {

    @Test
    public void runsTasksInOrderOnOneNamedThread() throws Exception {
        // A plain list is enough here: the one worker thread adds, and the later get on the final
        // future orders the test's reads after those adds.
        final List<String> seen = new ArrayList<String>();
        for (int i = 0; i < 5; i++) {
            final int n = i;
            TaskPool.execute(new Runnable() {
                @Override
                public void run() {
                    seen.add(n + Thread.currentThread().getName());
                }
            });
        }
        // This empty task queues behind the five before it on the same worker, so waiting for its
        // result means all five have run.
        TaskPool.submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get(5, TimeUnit.SECONDS);
        assertEquals(5, seen.size());
        for (int i = 0; i < 5; i++) {
            // For i = 3 the entry must start with "3ft-file-pool-", which proves both the order
            // and the thread name.
            assertTrue(seen.get(i).startsWith(i + "ft-file-pool-"));
        }
    }

    @Test
    public void cancelInterruptsASubmittedTask() throws Exception {
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch interrupted = new CountDownLatch(1);
        CancellableTask task = TaskPool.submitTask(new CancellableTask() {
            @Override
            public void run() {
                started.countDown();
                try {
                    // The sleep is long enough that only an interrupt can end it within the 5 s
                    // wait below.
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    interrupted.countDown();
                }
            }
        });
        assertTrue(started.await(5, TimeUnit.SECONDS));
        // cancel on a running task returns true and must interrupt its thread, which the catch
        // block reports.
        assertTrue(task.cancel());
        assertTrue(interrupted.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void shutdownRefusesTasksUntilInitAndNewThreadsGetTheCrashHandler() throws Exception {
        final AtomicReference<Throwable> caught = new AtomicReference<Throwable>();
        final CountDownLatch crashed = new CountDownLatch(1);
        final Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                caught.set(e);
                crashed.countDown();
            }
        };
        // Only getUncaughtExceptionHandler matters to this test. The other methods are left empty.
        TaskPool.setCrashHandler(new ICrashHandler() {
            public void init(Context context) {
            }

            public void exit() {
            }

            public void insureCrashHandler(Thread thread) {
            }

            public Thread.UncaughtExceptionHandler getUncaughtExceptionHandler() {
                return handler;
            }
        });
        TaskPool.shutdown();
        assertNull(TaskPool.submit(new Runnable() {
            @Override
            public void run() {
            }
        }));

        // init after shutdown makes a new worker thread. The exception thrown on it must reach the
        // handler as the very same object.
        TaskPool.init();
        final RuntimeException boom = new RuntimeException("boom");
        TaskPool.execute(new Runnable() {
            @Override
            public void run() {
                throw boom;
            }
        });
        assertTrue(crashed.await(5, TimeUnit.SECONDS));
        assertSame(boom, caught.get());
    }
}
