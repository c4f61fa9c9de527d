package cn.dallevan.base.task;

/**
 * A unit of work that reports its outcome to a listener.
 */
public abstract class Task<T> implements Runnable {
    protected Callback<T> listener;

    public Task(Callback<T> listener) {
        this.listener = listener;
    }

    public interface Callback<T> {
        void onSuccess(T t);

        void onFailed(T t);
    }
}
