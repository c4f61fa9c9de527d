package com.ds.base.wa;

import static org.junit.Assert.assertTrue;

import com.ds.base.wa.app.WaApplication;
import com.ds.base.wa.cache.CacheFlusher;
import com.ds.base.wa.file.WaFileUtil;
import com.ds.base.wa.thread.ThreadHelper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import example.ExampleWaApp;
import stub.StubServer;

/** A game set up against the stub; WaEntry's statics are emptied of earlier tests' data. */
@RunWith(RobolectricTestRunner.class)
public abstract class WaTestBase {
    protected static StubServer server;
    protected ExampleWaApp app;
    private int seen;

    @Before
    public void setUpGame() throws Exception {
        if (server == null) {
            server = new StubServer();
        }
        server.wa().setFailStatus(0);
        app = new ExampleWaApp(server.baseUrl() + "wa");
        WaApplication.initialize(RuntimeEnvironment.getApplication(), app);
        WaEntry.init("test");
        WaEntry.applyConfigValue(1, "0");
        idle();
        CacheFlusher.flush(true);
        WaFileUtil.delete(WaFileUtil.getRoot());
        seen = server.wa().bodies().size();
    }

    /** Waits for what the wa thread has been given so far. */
    protected static void idle() throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        ThreadHelper.post(0, new Runnable() {
            @Override
            public void run() {
                latch.countDown();
            }
        });
        assertTrue(latch.await(10, TimeUnit.SECONDS));
    }

    /** The bodies the stub got since the last call, decoded and joined. */
    protected String received() throws Exception {
        List<byte[]> bodies = server.wa().bodies();
        StringBuilder sb = new StringBuilder();
        for (byte[] body : bodies.subList(seen, bodies.size())) {
            sb.append(app.decode(body)).append('\n');
        }
        seen = bodies.size();
        return sb.toString();
    }

    /** Flushes the caches, uploads and returns what the stub got. */
    protected String upload() throws Exception {
        WaEntry.sendMessage(WaEntry.MSG_SYNC, WaEntry.FLAG_SYNC);
        WaEntry.sendMessage(WaEntry.MSG_UPLOAD);
        idle();
        return received();
    }

    protected static WaBodyBuilder body() {
        return WaBodyBuilder.create();
    }
}
