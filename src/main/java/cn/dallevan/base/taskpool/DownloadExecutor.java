package cn.dallevan.base.taskpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The pool for blocking network work (remote calls, downloads, crash log upload). Threads are
 * made as needed, so a long transfer does not hold up the others.
 */
public class DownloadExecutor {
    private static final ExecutorService executor =
            Executors.newCachedThreadPool(new NamedThreadFactory("ft-download-pool-", null));

    public static void execute(Runnable r) {
        executor.execute(r);
    }

    public static Future<?> submit(Runnable r) {
        return executor.submit(r);
    }
}
