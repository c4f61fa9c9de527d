package cn.dallevan.base.timer;

import android.os.Handler;

import cn.dallevan.base.utils.AsyncHandler;
import cn.dallevan.base.utils.UIHandler;

/**
 * Handler执行周期性的任务
 */
public class HandlerTimer {

    private Handler handler;
    private boolean fireImmediately;
    private Runnable task;

    /**
     * 构造函数
     *
     * @param handler 任务执行的handler
     */
    private HandlerTimer(Handler handler) {
        this.handler = handler;
    }

    /**
     * With fireImmediately, the task also runs once right away, besides the periodic runs.
     */
    private HandlerTimer(Handler handler, boolean fireImmediately) {
        this.handler = handler;
        this.fireImmediately = fireImmediately;
    }

    /**
     * 判断定时器是否挂起
     *
     * @return true - 等待下次执行;false - 未安排或取消
     */
    public synchronized boolean isScheduled() {
        return task != null;
    }

    /**
     * 安排定时任务
     *
     * @param interval 执行间隔，单位毫秒
     * @param runnable 定时执行的任务
     */
    public synchronized void schedule(final long interval, final Runnable runnable) {
        // Only one periodic task per timer is pending; rescheduling drops the previous one.
        if (task != null) {
            cancel();
        }

        if (fireImmediately) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    runnable.run();
                }
            });
        }

        // Reposts itself after each run, so the interval counts from the end of one run. If
        // runnable throws, or the timer was cancelled or rescheduled during the run, it is not
        // reposted.
        task = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                synchronized (HandlerTimer.this) {
                    if (task == this) {
                        handler.postDelayed(this, interval);
                    }
                }
            }
        };

        handler.postDelayed(task, interval);
    }

    /**
     * 取消定时任务
     */
    public synchronized void cancel() {
        if (task != null) {
            // The one-off immediate post is a separate Runnable and is not removed here.
            handler.removeCallbacks(task);
            task = null;
        }
    }

    public boolean isRunning() {
        return task != null;
    }

    /**
     * 以UI Handler执行周期性任务
     */
    public static class UiHandlerTimer extends HandlerTimer {
        public UiHandlerTimer() {
            super(UIHandler.get());
        }

        public UiHandlerTimer(boolean fireImmediately) {
            super(UIHandler.get(), fireImmediately);
        }
    }

    /**
     * 以子线程的Handler执行周期性任务
     */
    public static class AsyncHandlerTimer extends HandlerTimer {
        public AsyncHandlerTimer() {
            super(AsyncHandler.getHandler());
        }

        public AsyncHandlerTimer(boolean fireImmediately) {
            super(AsyncHandler.getHandler(), fireImmediately);
        }
    }
}
