package cn.dallevan.base.taskpool;

/**
 * Gives the uncaught-exception handler that a new pool thread gets; null leaves the default.
 */
public interface CrashHandlerProvider {
    Thread.UncaughtExceptionHandler getExceptionHandler();
}
