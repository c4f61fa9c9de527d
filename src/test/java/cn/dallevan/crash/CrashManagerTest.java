/*
 * Tests CrashManager and the crash SDK it sets up through CrashApi. Stats pass through a collector
 * installed with LogHelper and are kept only when their biz id is CrashStats.BIZ_ID. The first
 * setUp stores game id 7 and tag files, and then calls init, which emits the init, start and crash
 * statistics that later tests inspect. Crash tests start threads that throw, then check which
 * handlers ran, the log written under the game's logs folder and the stat naming it. Because the
 * stats list and the init are shared, tests read stats by type instead of by position in the whole
 * list.
 */
package cn.dallevan.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import cn.dallevan.base.activity.ActivityDetector;
import cn.dallevan.base.log.ILogCollector;
import cn.dallevan.base.log.LogHelper;
import cn.dallevan.base.utils.AppContextHelper;
import cn.dallevan.base.utils.persist.PersistStore;

import com.uc.crashsdk.export.CrashApi;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * CrashManager inits once per JVM: the first test inits it after leaving in the tag files folder
 * what a last run would (it ended in a Java crash; this process and another one counted crashes).
 */
@RunWith(RobolectricTestRunner.class)
public class CrashManagerTest {
    // crash stats as "bizType/resCode/result/ext"
    private static final List<String> stats = new CopyOnWriteArrayList<String>();
    /**
     * Opened when the collector's exit is called, which the Java crash test expects soon after its
     * handler ran.
     */
    private static final CountDownLatch exited = new CountDownLatch(1);
    /**
     * Stays null until the first setUp has inited the manager. Tests also use it to build the logs
     * path.
     */
    private static Context initContext;
    /**
     * The JVM's handler from before init, which replaces it, is kept here and restored after the
     * class.
     */
    private static Thread.UncaughtExceptionHandler jvmDefault;

    private static final ILogCollector recorder = new ILogCollector() {
        @Override
        public void stat(int bizId, int bizType, int code, int result, Map<String, String> ext) {
            // Only crash stats are kept. ext is copied into a TreeMap so its keys print in sorted
            // order, as in {count=2, kind=crash_fg, type=java}, and a null ext prints as nothing.
            if (bizId == CrashStats.BIZ_ID) {
                stats.add(bizType + "/" + code + "/" + result + "/" + (ext == null ? "" : new TreeMap<String, String>(ext)));
            }
        }

        @Override
        public void error(String content, String clazz, String method) {
        }

        @Override
        public void crash(String content, String clazz, String method) {
        }

        @Override
        public void exit() {
            exited.countDown();
        }
    };

    @Before
    public void setUp() throws Exception {
        AppContextHelper.init(RuntimeEnvironment.getApplication());
        LogHelper.setLogCollector(recorder);
        if (initContext == null) {
            initContext = RuntimeEnvironment.getApplication();
            jvmDefault = Thread.getDefaultUncaughtExceptionHandler();
            // Game id 7 names the tags and logs folders ".../7" that init and the tests use.
            PersistStore.put("ft_game_id", 7);
            PersistStore.put("ft_channel_id", "");
            File tags = new File(initContext.getFilesDir(), "mahatmaSDK/crash/tags/7");
            tags.mkdirs();
            // "2" marks the last run as ending in a Java crash. The first crash_stats line is this
            // app's process, and the ":push" line belongs to another process.
            Files.write(new File(tags, "last_exit").toPath(), "2".getBytes());
            Files.write(new File(tags, "crash_stats").toPath(),
                    "cn.dallevan.sdk 3 2\ncn.dallevan.sdk:push 3 5\n".getBytes());
            CrashManager.getInstance().init(initContext);
        }
    }

    @AfterClass
    public static void restoreJvmDefault() {
        Thread.setDefaultUncaughtExceptionHandler(jvmDefault); // the stand-in's stays out of later classes
    }

    /**
     * Matches on the "bizType/" prefix. The slash keeps type 1 from also matching a type such as
     * 10.
     */
    private static List<String> stats(int bizType) {
        List<String> found = new ArrayList<String>();
        for (String stat : stats) {
            if (stat.startsWith(bizType + "/")) {
                found.add(stat);
            }
        }
        return found;
    }

    @Test
    public void initPutsTheCrashSdkInPlace() {
        // The first init stat must carry code 0, result 1 and a numeric cost.
        assertTrue(stats(CrashStats.TYPE_INIT).get(0).matches("1/0/1/\\{cost=\\d+}"));
        // After init, the manager's handler is the JVM default.
        assertEquals(CrashManager.getInstance().getUncaughtExceptionHandler(), Thread.getDefaultUncaughtExceptionHandler());
        Map<String, String> headers = CrashApi.getInstance().getHeaderInfos();
        assertEquals("7", headers.get("mt_game_id"));
        assertEquals("cn.dallevan.sdk", headers.get("mt_pkg_name"));
    }

    @Test
    public void javaCrashWritesLogAndReachesTheKeptHandler() throws Exception {
        final CountDownLatch handled = new CountDownLatch(1);
        final AtomicReference<Throwable> seen = new AtomicReference<Throwable>();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("boom");
            }
        });
        thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                seen.set(e);
                handled.countDown();
            }
        });
        // After this call, the crash must be logged by the manager and still reach the thread's
        // own handler.
        CrashManager.getInstance().insureCrashHandler(thread);
        thread.start();
        assertTrue(handled.await(10, TimeUnit.SECONDS));
        assertEquals("boom", seen.get().getMessage());
        assertTrue(exited.await(1, TimeUnit.SECONDS));

        List<String> logStats = stats(CrashStats.TYPE_LOG);
        String stat = logStats.get(logStats.size() - 1);
        // The file name sits between "file=" and ", log_id=java}". The TreeMap ordering puts file
        // just before log_id.
        String name = stat.substring(stat.indexOf("file=") + 5, stat.indexOf(", log_id=java}"));
        String log = new String(Files.readAllBytes(
                new File(initContext.getFilesDir(), "mahatmaSDK/crash/logs/7/" + name).toPath()), "UTF-8");
        assertTrue(log.contains("IllegalStateException: boom"));
        assertTrue(log.contains("mt_game_id: 7") && log.contains("mt_ctime: "));
    }

    @Test
    public void crashOnThreadWithoutHandlerIsHandledOnceAndReachesTheGamesDefault() throws Exception {
        final List<Throwable> seen = new CopyOnWriteArrayList<Throwable>();
        // The JVM default is replaced, and the thread gets no handler of its own. The crash must
        // reach this default exactly once and write exactly one log.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                seen.add(e);
            }
        });
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("no handler");
            }
        });
        CrashManager.getInstance().insureCrashHandler(thread);
        File logs = new File(initContext.getFilesDir(), "mahatmaSDK/crash/logs/7");
        // Counting first keeps the check independent of logs from earlier tests.
        int before = logs.exists() ? logs.list().length : 0;
        thread.start();
        thread.join(10000);
        assertEquals(1, seen.size());
        assertEquals("no handler", seen.get(0).getMessage());
        assertEquals(before + 1, logs.list().length);
    }

    @Test
    public void secondInitIsIgnored() {
        int before = stats.size();
        // A second init must emit no stats.
        CrashManager.getInstance().init(RuntimeEnvironment.getApplication());
        assertEquals(before, stats.size());
    }

    @Test
    public void lastExitTypeMapsToStartResults() {
        // a Java crash (2): not a normal exit (101), then its own code
        assertEquals("[2/101/1/, 2/104/1/]", stats(CrashStats.TYPE_START).toString());
    }

    @Test
    public void crashCountsOfAnotherProcessAreNotRecorded() {
        // Only the "cn.dallevan.sdk 3 2" line is reported. The ":push" process's counts add
        // nothing.
        assertEquals("[3/0/1/{count=2, kind=crash_fg, type=java}]", stats(CrashStats.TYPE_CRASH).toString());
        assertEquals("[6/3/1/{count=2}]", stats(CrashStats.TYPE_CRASH_COUNT).toString());
    }

    @Test
    public void activityStartAndStopSwitchForeground() {
        ActivityDetector.getInstance(); // follows this test's application
        // create().start() puts the activity in the started state, so the SDK must report
        // foreground until stop.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).create().start();
        assertTrue(CrashApi.getInstance().isForeground());
        activity.stop();
        assertFalse(CrashApi.getInstance().isForeground());
        activity.start();
        assertTrue(CrashApi.getInstance().isForeground());
    }
}
