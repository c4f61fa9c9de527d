/*
 * Tests the log pipeline from LogHelper and the LogCollector singleton to files and on to the
 * StubServer. Records are written as hex lines into subdirectories named by type code. In these
 * tests, exit leaves .log.tmp files, and shutdown turns them into .log files and uploads them when
 * a session si, the sysconfig flag and a network are present. A successful upload deletes its file
 * and a refused one leaves a .log.fail file. setUp clears the singleton's leftovers by exiting,
 * draining TaskPool and deleting every file; waitFor, files and fileRecords poll and read those
 * directories.
 */
package cn.dallevan.log;

import android.net.ConnectivityManager;

import cn.dallevan.base.log.IStatData;
import cn.dallevan.base.log.LogHelper;
import cn.dallevan.base.log.LogType;
import cn.dallevan.base.remote.RemoteRequest;
import cn.dallevan.base.remote.RemoteRequestFactory;
import cn.dallevan.base.taskpool.TaskPool;
import cn.dallevan.base.utils.AppContextHelper;
import cn.dallevan.base.utils.ByteUtil;
import cn.dallevan.base.utils.FileUtil;
import cn.dallevan.base.utils.StringUtil;
import cn.dallevan.base.utils.persist.PersistStore;
import cn.dallevan.base.utils.pref.PrefStore;
import cn.dallevan.ftimpl.protocol.ParamsRequest;
import cn.dallevan.ftimpl.protocol.host.DefaultHostProvider;
import cn.dallevan.ftimpl.storage.FtPaths;
import cn.dallevan.log.cache.FileLogCache;
import cn.dallevan.log.cache.LogCache;
import cn.dallevan.log.model.LogRecord;
import cn.dallevan.log.model.LogRecordFactory;
import cn.dallevan.log.upload.CacheUploader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LogCollectionTest {
    /**
     * Name under which uploads are registered and read back from the server.
     */
    private static final String LOG = "log.collect.sdklog";
    private StubServer server;
    private LogCollector collector;

    @Before
    public void setUp() throws Exception {
        AppContextHelper.init(RuntimeEnvironment.getApplication());
        server = new StubServer();
        PersistStore.put(DefaultHostProvider.HOST_KEY, server.baseUrl() + "ft/");
        // The sysconfig flag and the session si are both set here because
        // nothingIsSentWithoutSiSysconfigFlagOrNetwork shows that uploads stop if either is
        // missing.
        PersistStore.put("ft_remote_sysconfig_succ", Boolean.TRUE);
        PrefStore.sessionPrefs.put("cn.dallevan.pref.si", "si-1");
        RemoteRequestFactory.init(Collections.<String, Class<? extends RemoteRequest>>singletonMap(LOG, ParamsRequest.class));
        // The collector is a singleton shared by all tests, which is why setUp has to clear what
        // earlier tests left in it.
        collector = LogCollector.getInstance();
        LogHelper.setLogCollector(collector);
        // earlier tests' records in the singleton: to files, then no files
        collector.exit();
        // drain submits an empty task and waits for it, so work queued on TaskPool ahead of it is
        // expected to have run before the files are deleted.
        drain();
        // Every name ends with "", so this deletes every file in both directories.
        for (File file : files("")) {
            file.delete();
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void logHelperPrintsAfterOpenDebugAndCollectsErrorsAndCrashes() throws Exception {
        // ShadowLog records android.util.Log calls; clearing drops output left by earlier tests.
        ShadowLog.clear();
        LogHelper.d("t", "hidden");
        // Nothing is printed before openDebug, yet this error is still collected and becomes the
        // first ERROR record.
        LogHelper.e("quiet");
        LogHelper.openDebug();
        LogHelper.d("t", "shown");
        LogHelper.e("t", "loud\nline");
        LogHelper.ex(new IllegalStateException("bad state"));
        LogHelper.closeDebug();
        // exit writes the collected records to .log.tmp files, which fileRecords reads below.
        LogHelper.exit();

        List<String> printed = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Only the first line of each message is kept, so the exception's stack trace reduces
            // to its header line.
            printed.add(item.type + " " + item.tag + " " + item.msg.split("\n")[0]);
        }
        // 3 and 6 are the android.util.Log priorities DEBUG and ERROR; the two lines logged before
        // openDebug are absent.
        assertEquals(Arrays.asList("3 FlySDK(t) shown", "6 FlySDK(t) loud", "6 null java.lang.IllegalStateException: bad state"), printed);
        List<LogRecord> errors = fileRecords(".log.tmp", LogType.ERROR_LOG);
        assertTrue(errors.get(0).getExtra("content").endsWith("quiet"));
        // The newline is stored as <br>, and the content is prefixed with the calling class,
        // method and line number.
        assertTrue(errors.get(1).getExtra("content").matches("\\[LogCollectionTest\\.\\w+#\\d+]loud<br>line"));
        LogRecord crash = fileRecords(".log.tmp", LogType.CRASH_LOG).get(0);
        assertTrue(crash.getExtra("content").contains("bad state<br>"));
        // The crash record's class extra names this test class, where the exception was created
        // and logged.
        assertEquals(getClass().getName(), crash.getExtra("class"));
    }

    @Test
    public void statsBecomeStatRecords() throws Exception {
        IStatData pay = new IStatData() {
            public int getBizId() {
                return 12;
            }

            public int getBizType() {
                return 3;
            }
        };
        // The builder's resCode 404, the extra and markException show up in the record as
        // respCode=404, order=A7 and result=-1.
        LogHelper.stat(pay).withResCode(404).withExtra("order", "A7").markException().send();
        // statSucc gives result=1 and statFail gives result=0, both with respCode=0, as the
        // assertions below expect.
        LogHelper.statSucc(pay);
        LogHelper.statFail(pay);
        LogHelper.exit();

        List<LogRecord> stats = fileRecords(".log.tmp", LogType.STAT_LOG);
        assertTrue(stats.get(0).toString().contains(", order=A7, bizId=12, bizType=3, respCode=404, result=-1, gameid="));
        // The record's time extra appears right before bizId, which pins down the key order in
        // toString.
        assertTrue(stats.get(1).toString().contains(stats.get(1).getExtra("time") + ", bizId=12, bizType=3, respCode=0, result=1, gameid="));
        assertTrue(stats.get(2).toString().contains(", respCode=0, result=0, gameid="));
    }

    @Test
    public void recordsGoToFilesPerTypeAndOtherTypesAreRefused() throws Exception {
        // Without si, shutdown writes .log files but does not upload them, so they stay on disk to
        // be counted.
        PrefStore.sessionPrefs.remove("cn.dallevan.pref.si");
        collector.crash("c1", "C", "m");
        collector.stat(1, 2, 3, 1, null);
        collector.exit();
        // One crash file and one stat file: records of different types go to separate files.
        assertEquals(2, files(".log.tmp").size());
        collector.shutdown();
        assertEquals(2, files(".log").size());

        // writeLog is private and is reached by reflection; it refuses a DEBUG record by returning
        // false.
        Method write = LogCollector.class.getDeclaredMethod("writeLog", LogRecord.class);
        write.setAccessible(true);
        assertEquals(false, write.invoke(collector, LogRecordFactory.create(LogType.DEBUG_LOG.getCode(), "d", "C", "m")));
    }

    @Test
    public void uploadSendsRecordsAndDeletesTheirFile() throws Exception {
        collector.error("upload me", "C", "m");
        collector.stat(1, 2, 3, 1, null);
        collector.shutdown();

        // Expects both records to be uploaded and no file left behind.
        waitFor(2, 0);
        String kept = server.ft.received(LOG).toString();
        // Each record is sent as an object with a type and a keyValue map that starts with time.
        assertTrue(kept.contains("{\"type\":5,\"keyValue\":{\"time\""));
        assertTrue(kept.contains("\"content\":\"upload me\",\"class\":\"C\",\"method\":\"m\",\"gameid\""));
        assertTrue(kept.contains("{\"type\":7,\"keyValue\":{\"time\""));
    }

    @Test
    public void failedFileIsRenamedAndANewUploaderSendsItsGoodLinesAgain() throws Exception {
        server.ft.setFailing(LOG, true);
        collector.error("retry me", "C", "m");
        collector.shutdown();
        // The refused upload leaves exactly one file, the .log.fail one.
        waitFor(0, 1);

        // what an interrupted run leaves: an .ing file with a line that is not hex and a cut one, a .tmp file
        File failed = files(".log.fail").get(0);
        byte[] line = Files.readAllBytes(failed.toPath());
        Files.write(new File(failed.getParent(), "2000-01-01_000000.log.ing").toPath(),
                ("not hex\n" + new String(line, 0, 40, "UTF-8")).getBytes("UTF-8"));
        Files.write(new File(failed.getParent(), "2000-01-01_000001.log.tmp").toPath(), line);
        server.ft.setFailing(LOG, false);
        // The cache given to the uploader ignores pushes, so only files already on disk can be
        // uploaded.
        CacheUploader uploader = new CacheUploader(new LogCache() {
            public void push(LogRecord log) {
            }

            public void flush() {
            }
        }, new LogFileManager());
        FileLogCache.setFileManager(new LogFileManager());
        drain();
        // After the pool drains, the .fail, .ing and .tmp files are expected to have become three
        // .log files.
        assertEquals(3, files(".log").size());
        uploader.uploadPending();

        // Two uploads in all: the first was refused, and the retry must carry the record from the
        // failed file.
        waitFor(2, 0);
        assertTrue(server.ft.received(LOG).get(1).toString().contains("\"content\":\"retry me\""));
    }

    @Test
    public void uploadWhileTheLastFileIsSentWaitsForItsAnswer() throws Exception {
        // hold keeps requests unanswered until release is called.
        server.ft.hold();
        collector.error("first", "C", "m");
        collector.shutdown();
        // Polls for up to about 10 seconds until the first upload reaches the server.
        for (int i = 0; i < 500 && server.ft.received(LOG).isEmpty(); i++) {
            Thread.sleep(20);
        }
        collector.error("second", "C", "m");
        // This shutdown comes while the first upload is still unanswered, so the second file must
        // wait.
        collector.shutdown();
        drain();
        Thread.sleep(500);
        // After the half-second pause only the first request has reached the server.
        assertEquals(1, server.ft.received(LOG).size());

        server.ft.release();
        for (int i = 0; i < 200 && server.ft.received(LOG).size() < 2; i++) {
            Thread.sleep(50);
            // Each loop calls shutdown again to retrigger the upload until the second file is sent
            // or about 10 seconds pass.
            collector.shutdown();
        }
        waitFor(2, 0);
        assertTrue(server.ft.received(LOG).get(1).toString().contains("\"content\":\"second\""));
    }

    @Test
    public void nothingIsSentWithoutSiSysconfigFlagOrNetwork() throws Exception {
        // Each of the three shutdowns below lacks one precondition in turn: the si, then the
        // sysconfig flag, then an active network.
        PrefStore.sessionPrefs.remove("cn.dallevan.pref.si");
        collector.error("kept", "C", "m");
        collector.shutdown();
        PrefStore.sessionPrefs.put("cn.dallevan.pref.si", "si-1");
        PersistStore.put("ft_remote_sysconfig_succ", Boolean.FALSE);
        collector.shutdown();
        PersistStore.put("ft_remote_sysconfig_succ", Boolean.TRUE);
        // A null active network makes the device look offline.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService("connectivity")).setActiveNetworkInfo(null);
        collector.shutdown();
        drain();

        // The single record is still on disk as one .log file.
        assertEquals(1, files(".log").size());
        assertTrue(server.ft.received(LOG).isEmpty());
    }

    /** Polls for that many kept uploads and .log.fail files, and no other file. */
    private void waitFor(int uploads, int failed) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // files("") counts every file, so the loop also waits until no file other than the
        // expected .log.fail files remains.
        while ((server.ft.received(LOG).size() < uploads || files("").size() != failed || files(".log.fail").size() != failed)
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Compares all three counts in one string so a failure shows every number.
        assertEquals(uploads + " " + failed + " " + failed,
                server.ft.received(LOG).size() + " " + files("").size() + " " + files(".log.fail").size());
    }

    private static void drain() throws Exception {
        TaskPool.submit(new Runnable() {
            public void run() {
            }
        }).get(10, TimeUnit.SECONDS);
    }

    /**
     * The filter accepts directories; the wanted files sit in subdirectories named by type code,
     * as fileRecords checks.
     */
    private static List<File> files(final String suffix) {
        List<File> found = new ArrayList<File>();
        for (String dir : new String[]{FtPaths.EXTERNAL_DIR, FtPaths.INTERNAL_DIR}) {
            FileUtil.listFiles(new File(dir), found, new FileFilter() {
                public boolean accept(File file) {
                    return file.isDirectory() || file.getName().endsWith(suffix);
                }
            });
        }
        return found;
    }

    private static List<LogRecord> fileRecords(String suffix, LogType type) throws Exception {
        List<LogRecord> records = new ArrayList<LogRecord>();
        for (File file : files(suffix)) {
            // Only files whose parent directory is named after this type's code are read.
            if (file.getParentFile().getName().equals(String.valueOf(type.getCode()))) {
                for (String line : Files.readAllLines(file.toPath())) {
                    // Each line is hex-decoded, bit-reversed with ByteUtil.reverseBit, turned back
                    // into a String and then parsed from JSON into a LogRecord.
                    records.add(LogConverter.fromJson(new String(ByteUtil.reverseBit(StringUtil.fromHexString(line)))));
                }
            }
        }
        return records;
    }
}
