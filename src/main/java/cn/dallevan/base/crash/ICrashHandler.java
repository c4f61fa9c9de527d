package cn.dallevan.base.crash;

import android.content.Context;

public interface ICrashHandler {
    void init(Context context);

    void exit();

    /**
     * Puts the crash handler back in place where another one replaced it.
     */
    void insureCrashHandler(Thread thread);

    Thread.UncaughtExceptionHandler getUncaughtExceptionHandler();
}
