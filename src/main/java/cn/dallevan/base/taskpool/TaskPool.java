/*
 * Holds one process-wide single-thread executor that runs tasks one at a time in submission order.
 * A static initializer creates it, shutdown discards it, and init can build a fresh one
 * afterwards. Every method that touches the executor is synchronized on the class, so an
 * availability check and the call that follows see the same executor. While the pool is shut down,
 * execute drops the task, submit returns null, and submitTask returns the task without setting its
 * future.
 */
package cn.dallevan.base.taskpool;

import cn.dallevan.base.crash.ICrashHandler;
import cn.dallevan.base.task.CancellableTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 任务池，用于管理任务
 * <p/>
 * 需要自管理，在退出程序时应该关闭线程池
 *
 */
public class TaskPool {

    private static ExecutorService executor;
    private static Thread.UncaughtExceptionHandler uncaughtHandler;

    public static void setCrashHandler(ICrashHandler crashHandler) {

        if (crashHandler != null) {
            // Kept in a field that the thread factory's provider reads on request, not captured at
            // init, so it can be set after the pool already exists.
            uncaughtHandler = crashHandler.getUncaughtExceptionHandler();
        }
    }

    /**
     * 查询任务池是否可用
     *
     * @return
     */
    private static boolean isAvailable() {

        return (executor != null && !executor.isShutdown());
    }

    /* static代码块初始化线程池, 避免未调用init初始化 */
    static {
        init();
    }

    /**
     * 初始化线程池，已可用时不重复创建
     */
    public static synchronized void init() {

        if (!isAvailable()) {
            // One core and one maximum thread with an unbounded queue: tasks run strictly one
            // after another and are never rejected for lack of capacity.
            executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
                    new NamedThreadFactory("ft-file-pool-", new CrashHandlerProvider() {
                        @Override
                        public Thread.UncaughtExceptionHandler getExceptionHandler() {
                            return uncaughtHandler;
                        }
                    }));
        }
    }

    /**
     * 执行任务
     */
    public static synchronized void execute(Runnable r) {

        if (isAvailable()) {
            executor.execute(r);
        }
    }

    /**
     * 提交任务
     */
    public static synchronized Future<?> submit(Runnable r) {

        return isAvailable() ? executor.submit(r) : null;
    }

    /**
     * 提交可关闭的任务，请在Runnable中处理 InterruptedException catch块中的代码
     */
    public static synchronized CancellableTask submitTask(final CancellableTask task) {

        if (isAvailable()) {
            // The Future is stored on the task so it can be cancelled later; when the pool is
            // unavailable the task's future is left as it was.
            task.future = executor.submit(new Runnable() {

                @Override
                public void run() {

                    task.run();
                }
            });
        }

        return task;
    }

    /**
     * 关闭线程池
     */
    public static synchronized void shutdown() {

        if (executor != null) {

            if (!executor.isShutdown()) {
                executor.shutdown();
            }

            // Clearing the field makes isAvailable false, so the next init builds a new executor;
            // shutdown still lets already queued tasks run.
            executor = null;
        }
    }

}
