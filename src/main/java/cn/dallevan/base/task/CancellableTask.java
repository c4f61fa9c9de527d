package cn.dallevan.base.task;

import java.util.concurrent.Future;

/**
 * A task that TaskPool.submitTask runs; it keeps the future so that cancel can stop it.
 */
public abstract class CancellableTask implements Runnable {
    /**
     * Set by TaskPool.submitTask; null while the task was not submitted.
     */
    public Future<?> future;

    /**
     * Cancels the submitted task, interrupting it when it runs already.
     *
     * @return false when it was not submitted or could not be cancelled
     */
    public boolean cancel() {
        return future != null && future.cancel(true);
    }
}
