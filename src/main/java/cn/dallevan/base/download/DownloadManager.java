package cn.dallevan.base.download;

import cn.dallevan.base.file.DestPath;
import cn.dallevan.base.file.FileHandle;
import cn.dallevan.base.timer.HandlerTimer;
import cn.dallevan.base.log.LogHelper;
import cn.dallevan.base.taskpool.DownloadExecutor;
import cn.dallevan.base.taskpool.TaskPool;
import cn.dallevan.base.utils.Check;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * 下载管理器
 * <p>
 * 注意：线程安全
 */
public class DownloadManager {
    private static final String TAG = "download";
    /**
     * The save timer checks the dirty flag this often. Changes are written at most once per tick,
     * so up to this many milliseconds of changes can be lost.
     */
    private static final long POLL_INTERVAL_MS = 5000L;
    private boolean initialized;
    private DownloadConfig config;
    private Random random = new Random();
    /**
     * Insertion order is kept, so URL lookup, restore and pending start visit tasks oldest first.
     */
    private Map<Integer, DownloadTask> tasks = new LinkedHashMap<>();
    private HandlerTimer.AsyncHandlerTimer saveTimer = new HandlerTimer.AsyncHandlerTimer();
    /**
     * Goes up when a task is launched (back down if it can't enter DOWNLOADING). Goes down in
     * ProxyCallback when a task reaches a terminal or paused state.
     */
    private int runningCount;
    /**
     * Set by every mutation and progress report. Cleared when a save copies the tasks and set
     * again when the write fails, so a failed save is retried on the next tick.
     */
    private boolean dirty;

    public static DownloadManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Copies the task list on a pool thread, under the manager's lock, then writes the copy. The
     * dirty flag is cleared with the copy, so a change made during the write is saved on the next
     * tick; a failed write sets it again.
     */
    private void saveTasks() {
        Check.d(dirty);
        TaskPool.execute(new Runnable() {
            @Override
            public void run() {
                FileHandle taskFilePath = config.getTaskFile();
                Collection<DownloadTask> tasks;
                synchronized (DownloadManager.this) {
                    tasks = new ArrayList<DownloadTask>(DownloadManager.this.tasks.values());
                    dirty = false;
                }
                TaskFileParser parser = new TaskFileParser();
                if (!parser.save(taskFilePath, tasks)) {
                    dirty = true;
                }
            }
        });
    }

    /**
     * Repeated calls return at once and ignore the new config. A null config, task file or default
     * destination throws IllegalArgumentException.
     */
    public synchronized void init(DownloadConfig config) throws IllegalArgumentException {
        if (isInitialized()) {
            return;
        }
        if (config == null || config.getTaskFile() == null || config.getDefaultDestPath() == null) {
            throw new IllegalArgumentException("DownloadManager.init参数无效");
        }
        TaskFileParser parser = new TaskFileParser();
        List<DownloadTask> loadedTasks = parser.parse(config.getTaskFile());
        initTasks(loadedTasks);
        for (DownloadTask task : loadedTasks) {
            tasks.put(task.getId(), task);
        }

        // Must be set before restoreTasks, because launch reads the concurrency limit from config.
        this.config = config;
        // restoreTasks only runs while initialized is still false, so this call is the only one
        // that does any work.
        if (this.config.isAutoRestore()) {
            restoreTasks();
        }

        saveTimer.schedule(POLL_INTERVAL_MS, new Runnable() {
            @Override
            public void run() {
                if (dirty) {
                    saveTasks();
                }
            }
        });
        // Set last, so start, pause and release refuse calls until loading and timer setup are
        // done.
        initialized = true;
    }

    /**
     * Each loaded task is prepared before it is put into the map, and gets a ProxyCallback so that
     * its runs count against the limit like any other.
     */
    private void initTasks(List<DownloadTask> tasks) {
        if (tasks == null) {
            Check.d(false, "TaskFileParser.parse不应该返回null");
            return;
        }
        for (DownloadTask task : tasks) {
            task.prepare();
            task.setCallback(new ProxyCallback(null));
        }
    }

    /**
     * Returns a copy of the tasks, so later additions and removals don't change it.
     */
    public synchronized Collection<DownloadTask> getTasks() {
        return new ArrayList<DownloadTask>(tasks.values());
    }

    /**
     * Returns null before init. A URL already known (case-insensitive) reuses that task and
     * replaces its callback only when a non-null one is given. Either way launch may refuse, and
     * the task then waits for startPending.
     */
    public synchronized DownloadTask start(String url, DestPath destFilePath, DownloadCallback callback) {
        DownloadTask task;
        if (!isInitialized()) {
            Check.d(false, "You must call init method first.");
            LogHelper.d(TAG, "Haven't init when calling start.");
            task = null;
        } else {
            task = findTaskByUrl(url);
            if (task != null) {
                if (callback != null) {
                    task.setCallback(new ProxyCallback(callback));
                }
            } else {
                task = createTask(url);
                task.setCallback(new ProxyCallback(callback));
                if (destFilePath != null) {
                    task.setDestPath(destFilePath);
                } else {
                    task.setDestDir(config.getDefaultDestPath());
                }
                tasks.put(task.getId(), task);
                dirty = true;
            }
            launch(task);
        }

        return task;
    }

    public synchronized void pause(int taskId) {
        if (isValidTaskId(taskId)) {
            DownloadTask task = tasks.get(taskId);
            if (task != null) {
                try {
                    task.setState(DownloadTask.State.PAUSED);
                } catch (Exception e) {
                    // do nothing
                }
            }
        }
    }

    /**
     * The task is removed before RELEASE is set, so ProxyCallback no longer finds it and does not
     * forward RELEASE to the delegate. The running count is still decremented.
     */
    public synchronized void release(int taskId) {
        if (isValidTaskId(taskId)) {
            DownloadTask task = tasks.remove(taskId);
            if (task != null) {
                dirty = true;
                try {
                    task.setState(DownloadTask.State.RELEASE);
                } catch (Exception e) {
                    // do nothing
                }
            }
        }
    }

    private synchronized boolean isInitialized() {
        return initialized;
    }

    private synchronized boolean isValidTaskId(int taskId) {
        if (!isInitialized()) {
            Check.d(false, "You must call init method first.");
            return false;
        }

        if (!tasks.containsKey(taskId)) {
            Check.d(false, "Invalid task id:" + taskId + ", call start method first.");
            return false;
        }

        return true;
    }

    /**
     * Returns the first case-insensitive match in insertion order. A null url matches nothing.
     */
    public synchronized DownloadTask findTaskByUrl(String url) {
        for (DownloadTask task : tasks.values()) {
            if (task.getUrl().equalsIgnoreCase(url)) {
                return task;
            }
        }

        return null;
    }

    /**
     * Ids are drawn from 0 to Integer.MAX_VALUE - 1 and redrawn while taken. The task is not added
     * to the map here.
     */
    private synchronized DownloadTask createTask(String url) {
        int id;
        while (true) {
            id = random.nextInt(Integer.MAX_VALUE);
            if (!tasks.containsKey(id)) {
                break;
            }
        }

        DownloadTask task = new DownloadTask();
        task.setId(id);
        task.setUrl(url);
        return task;
    }

    /**
     * With a limit of 3, a count of 3 or more means no new launch.
     */
    private synchronized boolean isAtCapacity() {
        return runningCount >= config.getMaxConcurrent();
    }

    /**
     * DOWNLOADING tasks from the file are relaunched in order until one is refused. That one and
     * every later DOWNLOADING task become IDLE, so startPending can pick them up when a slot frees.
     */
    private synchronized void restoreTasks() {
        if (isInitialized()) {
            return;
        }

        boolean post = true;
        for (DownloadTask task : tasks.values()) {
            if (task.getState() == DownloadTask.State.DOWNLOADING) {
                if (post) {
                    task.setCallback(new ProxyCallback(null)); // 必须设置新的callback，否则runningCount会出错
                    post = launch(task);
                }
                if (!post) {
                    try {
                        task.setState(DownloadTask.State.IDLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Fills free slots with IDLE tasks in map order and stops at the first refusal.
     */
    private synchronized void startPending() {
        if (isAtCapacity()) {
            return;
        }

        for (DownloadTask task : tasks.values()) {
            if (task.getState() == DownloadTask.State.IDLE) {
                if (!launch(task)) {
                    break;
                }
            }
        }
    }

    /**
     * 启动下载任务
     *
     * @return true - 启动；false - 未启动
     */
    private synchronized boolean launch(final DownloadTask task) {
        boolean canRun;
        if (isAtCapacity()) {
            canRun = false;
        } else {
            canRun = true;
            // The count rises at once, so a launch before the executor runs this sees the slot
            // taken. If setState throws, the slot is given back.
            ++runningCount;
            DownloadExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        task.setState(DownloadTask.State.DOWNLOADING);
                    } catch (Exception e) {
                        e.printStackTrace();
                        synchronized (DownloadManager.this) {
                            --runningCount;
                        }
                    }
                }
            });
        }

        return canRun;
    }

    /**
     * Forwards to an optional delegate, and keeps the dirty flag and running count up to date for
     * managed tasks.
     */
    private class ProxyCallback implements DownloadCallback {

        private DownloadCallback delegate;

        public ProxyCallback(DownloadCallback callback) {
            delegate = callback;
        }

        @Override
        public void onProgress(int progress) {
            if (delegate != null) {
                delegate.onProgress(progress);
            }
            dirty = true;
        }

        @Override
        public void onStateChanged(DownloadTask task, DownloadTask.State oldState) {
            dirty = true;
            // Tasks already released are no longer in the map, so the delegate is not told about
            // them.
            if (delegate != null && tasks.containsKey(task.getId())) {
                delegate.onStateChanged(task, oldState);
            }

            DownloadTask.State currentState = task.getState();
            // Each of these states frees one slot and immediately tries to fill it, under the
            // manager's lock like the launches that take slots.
            switch (currentState) {
                case PAUSED:
                case FAILED:
                case FINISHED:
                case RELEASE:
                    synchronized (DownloadManager.this) {
                        --runningCount;
                        startPending();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The instance is created once, on first getInstance, by class initialization.
     */
    private static class SingletonHolder {
        private static DownloadManager instance = new DownloadManager();
    }
}
