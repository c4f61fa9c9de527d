/*
 * Runs DownloadManager against a StubServer that serves files written into the Robolectric
 * application's cache directory. Each test writes seeded random source bytes, starts downloads
 * through a manager whose tasks file and "out" folder sit in that directory, and then polls task
 * states and compares the downloaded bytes with the source. Recorder callbacks append "name:STATE"
 * strings to the shared events list. A held Recorder blocks the download inside its first progress
 * callback until the test opens it, which lets a test pause or release a task partway through. The
 * server also records each request's Range header, which the resume tests compare.
 */
package cn.dallevan.base.download;

import static org.junit.Assert.*;

import cn.dallevan.base.download.DownloadTask.State;
import cn.dallevan.base.file.DestPath;
import cn.dallevan.base.file.FileHandle;
import cn.dallevan.base.utils.AppContextHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;

import stub.StubServer;

/** Each test inits a new manager of its own. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    /**
     * Callbacks add to this list while the test thread compares the whole list, so a copy-on-write
     * list lets both happen without extra locking.
     */
    private final List<String> events = new CopyOnWriteArrayList<String>();
    private StubServer server;
    private File dir;
    private byte[] data;

    @Before
    public void setUp() throws Exception {
        AppContextHelper.init(RuntimeEnvironment.getApplication());
        dir = RuntimeEnvironment.getApplication().getCacheDir();
        server = new StubServer();
        server.files().serveFrom(dir);
        // a.bin has 200000 bytes and is the default source that most tests download.
        data = source("a.bin", 200000);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Seeding Random with the size makes the contents repeatable, so two sources of the same size
     * get the same bytes. The file lands in the served directory, and the returned bytes are what
     * downloads are compared against.
     */
    private byte[] source(String name, int size) throws Exception {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        Files.write(new File(dir, name).toPath(), data);
        return data;
    }

    private String url(String name) {
        return server.baseUrl() + "files/" + name;
    }

    /**
     * The tests expect this configuration to run only one download at a time, and their state
     * checks rely on that. Passing autoRestore as true makes init pick up the tasks file.
     */
    private DownloadManager manager(boolean autoRestore) {
        DownloadManager manager = new DownloadManager();
        manager.init(new DownloadConfig(new FileHandle(dir + "/tasks"), new DestPath(dir + "/out"), autoRestore, 1));
        return manager;
    }

    /**
     * Reads the whole destination file the task reports, so a partial file shows up as a length or
     * content mismatch.
     */
    private static byte[] read(DownloadTask task) throws Exception {
        return Files.readAllBytes(new File(task.getDestFile()).toPath());
    }

    /**
     * Fails the test if the latch stays closed for 20 seconds. An interrupt is rethrown as
     * AssertionError, so callers such as onProgress need not declare InterruptedException.
     */
    private static void await(CountDownLatch latch) {
        try {
            assertTrue(latch.await(20, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Polls every 20 ms, up to 1000 times (about 20 s), and then asserts, so a timeout reports the
     * last state seen instead of hanging.
     */
    private static void awaitState(DownloadTask task, State state) throws InterruptedException {
        for (int i = 0; i < 1000 && task.getState() != state; i++) {
            Thread.sleep(20);
        }
        assertEquals(state, task.getState());
    }

    /** Adds "name:STATE" to events; a held one's progress waits for open. */
    private class Recorder implements DownloadCallback {
        /**
         * progressed opens on the first progress call. open gates every progress call, and once it
         * is counted down, later calls return at once.
         */
        final CountDownLatch progressed = new CountDownLatch(1);
        final CountDownLatch open = new CountDownLatch(1);
        final String name;

        Recorder(String name, boolean held) {
            this.name = name;
            if (!held) {
                open.countDown();
            }
        }

        /**
         * The test thread waits on progressed while this runs, so this call is not on the test
         * thread. Blocking here stalls the transfer until open is counted down.
         */
        @Override
        public void onProgress(int progress) {
            progressed.countDown();
            await(open);
        }

        @Override
        public void onStateChanged(DownloadTask task, State oldState) {
            events.add(name + ":" + task.getState());
        }
    }

    @Test
    public void downloadsIntoDefaultDirWithProgress() throws Exception {
        // A null destination sends the file into the configured out folder under its URL name,
        // out/a.bin.
        DownloadTask task = manager(false).start(url("a.bin"), null, new Recorder("a", false));
        awaitState(task, State.FINISHED);
        assertEquals(Arrays.asList("a:DOWNLOADING", "a:FINISHED"), events);
        assertArrayEquals(data, Files.readAllBytes(new File(dir, "out/a.bin").toPath()));
    }

    @Test
    public void secondStartWaitsIdleUntilFirstFinishes() throws Exception {
        source("b.bin", 1000);
        DownloadManager manager = manager(false);
        Recorder first = new Recorder("a", true);
        manager.start(url("a.bin"), null, first);
        DownloadTask second = manager.start(url("b.bin"), null, new Recorder("b", false));
        await(first.progressed);
        assertEquals(State.IDLE, second.getState());
        first.open.countDown();
        awaitState(second, State.FINISHED);
        assertEquals(Arrays.asList("a:DOWNLOADING", "a:FINISHED", "b:DOWNLOADING", "b:FINISHED"), events);
    }

    @Test
    public void pauseThenStartResumesWithRange() throws Exception {
        DownloadManager manager = manager(false);
        Recorder recorder = new Recorder("a", true);
        DownloadTask task = manager.start(url("a.bin"), null, recorder);
        await(recorder.progressed);
        manager.pause(task.getId());
        recorder.open.countDown();
        long partial = new File(task.getDestFile()).length();

        manager.start(url("a.bin"), null, new Recorder("again", false));
        awaitState(task, State.FINISHED);
        // The first request sent no Range header, which the server records as "null".
        assertEquals(Arrays.asList("null", "bytes=" + partial + "-"), server.files().ranges);
        assertArrayEquals(data, read(task));
        assertEquals(Arrays.asList("a:DOWNLOADING", "a:PAUSED", "again:DOWNLOADING", "again:FINISHED"), events);
        // the resumed run gave its slot back
        source("c.bin", 10);
        awaitState(manager.start(url("c.bin"), null, null), State.FINISHED);
    }

    @Test
    public void releaseRemovesTask() throws Exception {
        DownloadManager manager = manager(false);
        Recorder recorder = new Recorder("a", true);
        DownloadTask task = manager.start(url("a.bin"), null, recorder);
        await(recorder.progressed);
        manager.release(task.getId());
        recorder.open.countDown();
        assertEquals(State.RELEASE, task.getState());
        assertTrue(manager.getTasks().isEmpty());
        assertEquals(Arrays.asList("a:DOWNLOADING"), events);
    }

    @Test
    public void restoreRunsEverySavedDownloadingTaskOneSlotAtATime() throws Exception {
        byte[][] sources = {data, source("b.bin", 100000), source("c.bin", 2000)};
        new File(dir, "out").mkdirs();
        String saved = "";
        for (int i = 0; i < 3; i++) {
            // "abc".charAt(i) picks a, b and c in turn, matching sources[i].
            String name = "abc".charAt(i) + ".bin";
            Files.write(new File(dir, "out/" + name).toPath(), Arrays.copyOf(sources[i], 1000));
            saved += (i == 0 ? "[" : ",") + "{\"id\":" + i + ",\"url\":\"" + url(name) + "\",\"destFile\":\""
                    + dir + "/out/" + name + "\",\"state\":\"" + (i < 2 ? "DOWNLOADING" : "IDLE") + "\"}";
        }
        Files.write(new File(dir, "tasks").toPath(), (saved + "]").getBytes("UTF-8"));
        DownloadManager manager = manager(true);
        // the saved IDLE one runs when a slot frees, and each gives its slot back
        for (int i = 0; i < 3; i++) {
            DownloadTask task = manager.findTaskByUrl(url("abc".charAt(i) + ".bin"));
            awaitState(task, State.FINISHED);
            assertArrayEquals(sources[i], read(task));
        }
        source("d.bin", 10);
        awaitState(manager.start(url("d.bin"), null, null), State.FINISHED);
    }

    @Test
    public void startBeforeInitIsNullAndMissingFileFails() throws Exception {
        assertNull(new DownloadManager().start(url("missing.bin"), null, null));
        awaitState(manager(false).start(url("missing.bin"), null, null), State.FAILED);
    }

    @Test
    public void initRestoresSavedTasksAndRelaunchesDownloading() throws Exception {
        DownloadManager first = manager(false);
        Recorder recorder = new Recorder("a", true);
        DownloadTask task = first.start(url("a.bin"), null, recorder);
        await(recorder.progressed);
        // one tick of the save timer: 5 s on Robolectric's clock, which stands still otherwise
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        // Waits up to 10 s for the timer's save to leave a non-empty tasks file before pausing, so
        // the second manager has a saved task to restore.
        for (int i = 0; i < 500 && new TaskFileParser().parse(new FileHandle(dir + "/tasks")).isEmpty(); i++) {
            Thread.sleep(20);
        }
        first.pause(task.getId());
        recorder.open.countDown();
        long partial = new File(task.getDestFile()).length();

        // A new manager with autoRestore reads the same tasks file. Its resumed request is the
        // second one the server saw, so index 1 must carry the partial offset.
        DownloadTask restored = manager(true).findTaskByUrl(url("a.bin"));
        awaitState(restored, State.FINISHED);
        assertEquals("bytes=" + partial + "-", server.files().ranges.get(1));
        assertArrayEquals(data, read(restored));
    }
}
