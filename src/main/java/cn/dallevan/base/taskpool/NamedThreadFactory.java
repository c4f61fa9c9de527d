/*
 * Creates numbered threads under a fixed prefix, starting at 1, and gives each one an
 * uncaught-exception handler when the provider has one.
 */
package cn.dallevan.base.taskpool;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names threads prefix + number and gives each the provider's crash handler.
 */
public class NamedThreadFactory implements ThreadFactory {
    private final String prefix;
    private final CrashHandlerProvider provider;
    /**
     * Atomic, so threads created at once still get distinct numbers.
     */
    private final AtomicInteger number = new AtomicInteger(1);

    public NamedThreadFactory(String prefix, CrashHandlerProvider provider) {
        this.prefix = prefix;
        this.provider = provider;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r, prefix + number.getAndIncrement());
        // Asked for each new thread; a null provider or handler leaves the thread's default.
        Thread.UncaughtExceptionHandler handler = provider == null ? null : provider.getExceptionHandler();
        if (handler != null) {
            thread.setUncaughtExceptionHandler(handler);
        }
        return thread;
    }
}
