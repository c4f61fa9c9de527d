/*
 * Tests WaEntry against the inherited test app and server. Stats are gathered per category,
 * written to files on MSG_SYNC and uploaded as a header line followed by backtick-separated
 * key=value lines. The tests cover service-driven and timer uploads, aggregation, related
 * categories, sampling policies, timing, mobile quota, failure counts, realtime stats, config
 * keys, disabling, listeners, system data and value escaping. Several tests change shared settings
 * such as the tester, the upload period, the inited flag and the auto system config, and restore
 * them in finally blocks so later tests see the defaults.
 */
package com.ds.base.wa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ds.base.wa.app.WaApplication;
import com.ds.base.wa.component.WaStatService;
import com.ds.base.wa.config.HitAttribute;
import com.ds.base.wa.config.WaCategoryConfig;
import com.ds.base.wa.config.WaSetting;
import com.ds.base.wa.file.WaFileUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import example.ExampleWaApp;

public class WaEntryTest extends WaTestBase {

    @Test
    public void uploadPendingStartsTheServiceAndTheTimerUploads() throws Exception {
        // The name given to init appears as an= in the upload header.
        WaEntry.init("game14");
        WaEntry.stat("c14", body().put("k", "v"), new String[0]);
        // MSG_SYNC writes the cached stat to a file so the upload has something to send.
        WaEntry.sendMessage(WaEntry.MSG_SYNC);
        WaEntry.uploadPending(true);
        idle();
        // uploadPending does not start the service right away; it waits for the upload delay.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // Moves the Robolectric clock one second past WaSetting's upload delay so the delayed
        // start fires.
        ShadowSystemClock.advanceBy(Duration.ofMillis(WaSetting.getUploadDelay() + 1000));
        idle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(WaStatService.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records started services, so the test builds WaStatService and calls
        // startCommand itself to run the upload.
        Robolectric.buildService(WaStatService.class, intent).create().startCommand(0, 1);
        idle();
        String got = received();
        // The header line carries ak, di and an, and the record lines follow the newline.
        assertTrue(got, got.startsWith("ak=example-app`di=device-42`an=game14\n") && got.contains("cg=c14`k=v"));

        WaEntry.stat("c14", body().put("k", "timer"), new String[0]);
        WaEntry.sendMessage(WaEntry.MSG_SYNC);
        // A 200 ms period plus resetting the inited flag lets startAutoUpload start the timer
        // again, since autoUploadStartsOnce shows it starts only once.
        WaApplication.setAutoUploadPeriod(200);
        WaApplication.setInited(false);
        WaApplication.startAutoUpload();
        try {
            // The timer runs in real time, so the test polls with Thread.sleep for up to about 5
            // seconds and adds each new batch to got.
            for (int i = 0; i < 100 && !got.contains("k=timer"); i++) {
                Thread.sleep(50);
                got += received();
            }
        } finally {
            // Restores a one-day period and the inited flag so that the timer does not upload
            // during later tests.
            WaApplication.setAutoUploadPeriod(24 * 3600 * 1000L);
            WaApplication.setInited(true);
        }
        assertTrue(got, got.contains("k=timer"));
    }

    @Test
    public void autoUploadStartsOnce() throws Exception {
        // A one-element array lets the anonymous subclass update the counter.
        final int[] starts = new int[1];
        WaApplication.initialize(RuntimeEnvironment.getApplication(), new ExampleWaApp(app.serverUrl) {
            @Override
            public void uploadPending() {
                starts[0]++;
            }
        });
        WaApplication.setInited(false);
        WaApplication.startAutoUpload();
        WaApplication.startAutoUpload();
        // The second startAutoUpload call must not call uploadPending again.
        assertEquals(1, starts[0]);
    }

    @Test
    public void statsAreAggregatedAndBodiesWithKeyValuesSplit() throws Exception {
        for (int i = 1; i <= 2; i++) {
            // Each round adds pv p by 2, sets value v to x1 or x2, adds a sum of 5 or 10, sets
            // long l to i and adds 3 to a.
            WaEntry.stat("c15", body().addPv("p", 2).putValue("v", "x" + i).putSum("s", 5 * i, 1, 5 * i)
                    .putLong("l", i).addLong("a", 3), new String[0]);
        }
        WaEntry.statKey("c15", WaKeyBuilder.create("key"), 4);
        WaEntry.statDefault("c15", body().put("k", "d"));
        WaEntry.statItem("c15", IWaItem.WaItemFactory.create(IWaItem.WaItemFactory.TYPE_PV), body().put("k", "i"));
        WaEntry.stat("c15", body().put("lvl", "1").addPv("p", 1).putSum("s", 7, 1, 7), new String[0]);
        String got = upload();
        // Traced: pv:p=2+2=4, val:v keeps the last x2, sum:s=15,2,10 is 5+10 over two entries with
        // 10 last, lng:l keeps 2 and add:a=3+3=6; the lvl body gets its own (lvl:1) keys.
        assertTrue(got, got.contains("lt=ev`cg=c15`pv:p=4`pv:key=4`pv:p(lvl:1)=1`val:v=x2`sum:s=15,2,10`"
                + "sum:s(lvl:1)=7,1,7`lng:l=2`add:a=6`_n=5"));
        // The lvl value only qualifies key names and never appears as a field of its own.
        assertFalse(got, got.contains("lvl=1"));
        // statDefault and statItem with a PV item each make their own line, with lt=st and lt=pv.
        assertTrue(got, got.contains("lt=st`cg=c15`k=d`_n=1") && got.contains("lt=pv`cg=c15`k=i`_n=1"));
    }

    @Test
    public void relatedCategoryGoesWithItsMainAndAssignedLt() throws Exception {
        WaEntry.setCategoryConfig("odd_name", new WaCategoryConfig());
        // A category whose name contains '_' and has no related category is rejected with a logged
        // error.
        assertTrue(app.errors.contains("independent category contains '_'"));
        WaEntry.setCategoryConfig("m16", new WaCategoryConfig().setAssignedLt("cus").setDirType(WaCategoryConfig.DIR_HIGH));
        // m16_sub is tied to m16, so its lines go into m16's high-priority file with the default
        // lt=ev, while m16 uses its assigned lt=cus.
        WaEntry.setCategoryConfig("m16_sub", new WaCategoryConfig().setRelatedCategory("m16"));
        WaEntry.stat("m16_sub", body().put("k", "sub"), new String[0]);
        WaEntry.stat("m16", body().put("k", "main"), new String[0]);
        WaEntry.sendMessage(WaEntry.MSG_SYNC, WaEntry.FLAG_SYNC);
        // The file is read right after FLAG_SYNC without an idle call, so that sync is expected to
        // have finished by now.
        File[] files = new File(WaFileUtil.getPath(WaCategoryConfig.DIR_HIGH)).listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().startsWith("m16_"));
        String lines = new String(app.readFile(files[0]), "UTF-8");
        assertTrue(lines, lines.contains("lt=cus`cg=m16`k=main") && lines.contains("lt=ev`cg=m16_sub`k=sub"));
    }

    @Test
    public void samplePolicies() throws Exception {
        WaEntry.stat("s16", body().put("k", "v"), new String[0]);
        // A first upload lets the test learn the server date that the ev_sd check below expects.
        upload();
        String date = String.valueOf(server.wa().lastDate());
        WaEntry.setCategoryConfig("s16", new WaCategoryConfig()
                .addHitAttribute("none", ".*", new HitAttribute(HitAttribute.POLICY_NONE, 0).put("owner", "me"))
                .addHitAttribute("in", ".*", new HitAttribute(HitAttribute.POLICY_RATE, 1))
                .addHitAttribute("out", ".*", new HitAttribute(HitAttribute.POLICY_RATE, Integer.MAX_VALUE)));
        // The server-date policy is expected to add ev_sd with the date the server last sent.
        WaCategoryConfig.setHitAttribute("s16", "date", "a", new HitAttribute(HitAttribute.POLICY_SERVER_DATE, 0));
        WaEntry.stat("s16", body().setEventCategory("none").setEventAction("a"), new String[0]);
        WaEntry.stat("s16", body().setEventCategory("in").setEventAction("a"), new String[0]);
        WaEntry.stat("s16", body().setEventCategory("out").setEventAction("a"), new String[0]);
        WaEntry.stat("s16", body().setEventCategory("date").setEventAction("a"), new String[0]);
        WaBodyBuilder onlySampled = body().setEventCategory("none").setEventAction("b");
        // The overload without keys applies the hit attributes to the builder (owner=me below),
        // but its line must not be uploaded.
        WaEntry.stat("s16", onlySampled);
        assertEquals("me", onlySampled.build().getKeyValueMap().get("owner"));
        String got = upload();
        // Key order within a line is not fixed, so either order is accepted.
        assertTrue(got, got.contains("ev_ct=none`owner=me`ev_ac=a") || got.contains("owner=me`ev_ct=none`ev_ac=a"));
        assertTrue(got, got.contains("ev_sr=1`ev_ct=in") || got.contains("ev_ct=in`ev_sr=1"));
        assertTrue(got, got.contains("ev_sd=" + date) && got.contains("ev_ct=date"));
        assertFalse(got, got.contains("ev_ct=out") || got.contains("ev_ac=b"));
    }

    @Test
    public void pullTimeMeasuresSincePushTime() throws Exception {
        WaEntry.pushTime("c17", "load");
        Thread.sleep(60);
        long took = WaEntry.pullTime("c17", "load");
        // The pause is 60 ms, so the elapsed time must be at least 60 ms and well under 5 seconds.
        assertTrue(String.valueOf(took), took >= 60 && took < 5000);
        // The first pullTime consumes the mark, so a second pull returns -1.
        assertEquals(-1, WaEntry.pullTime("c17", "load"));
    }

    @Test
    public void uploadSendsFilesAndChargesTheMobileQuota() throws Exception {
        app.wifi = false;
        // With only mobile data available, the upload is charged against the mobile quota.
        app.mobile = true;
        final List<String> tested = new ArrayList<String>();
        WaEntry.setTester(new WaEntry.IWaTester() {
            public void onStat(com.ds.base.wa.cache.WaCacheItemInterface item, com.ds.base.wa.cache.WaCacheConfig config,
                    com.ds.base.wa.cache.WaBody body, String... keys) {
                // The tester is told about each stat's category and gets the bytes of each upload.
                tested.add("stat " + config.getCategory());
            }

            public void onUpload(int uploadType, ByteArrayOutputStream baos) {
                tested.add(baos.toString());
            }
        });
        try {
            WaEntry.stat("c18", body().put("k", "v"), new String[0]);
            String got = upload();
            assertTrue(got, got.contains("cg=c18`k=v"));
            assertEquals("stat c18", tested.get(0));
            // The bytes the tester saw must match what the server received, apart from surrounding
            // whitespace.
            assertTrue(tested.contains(got.trim()));
        } finally {
            WaEntry.setTester(null);
        }
        int size = server.wa().bodies().get(server.wa().bodies().size() - 1).length;
        // The quota drops by exactly the length of the last body the server received.
        assertEquals(WaSetting.getMaxQuota() - size, WaSetting.getQuota());
        assertTrue(WaSetting.getLastUploadedTime() > 0);
        assertEquals(0, new File(WaFileUtil.getPath(WaCategoryConfig.DIR_NORMAL)).list().length);
        // The normal directory is emptied and one file ends up in the uploaded directory.
        assertEquals(1, new File(WaCategoryConfig.getUploadedPath()).list().length);
    }

    @Test
    public void serviceUploadFailCount() throws Exception {
        WaEntry.stat("f18", body().put("k", "v"), new String[0]);
        WaEntry.sendMessage(WaEntry.MSG_SYNC);
        server.wa().setFailStatus(503);
        // Failing with 503 through the FLAG_SERVICE path raises the fail count to 1 and records
        // the code.
        WaEntry.sendMessage(WaEntry.MSG_UPLOAD, WaEntry.FLAG_SERVICE);
        idle();
        assertEquals(1, WaSetting.getUploadFailCount());
        assertEquals(503, lastErrorCode());
        server.wa().setFailStatus(0);
        // Discards what the server holds, as received() returns only new input, which the polling
        // loop above relies on.
        received();
        WaEntry.sendMessage(WaEntry.MSG_UPLOAD, WaEntry.FLAG_SERVICE);
        idle();
        assertTrue(received().contains("cg=f18`k=v"));
        // A successful upload resets the fail count to 0.
        assertEquals(0, WaSetting.getUploadFailCount());
    }

    private static int lastErrorCode() throws InterruptedException {
        final int[] code = new int[1];
        // The read is posted to the stat thread so it runs after the work queued there; idle then
        // lets the post run.
        com.ds.base.wa.thread.ThreadHelper.post(0, new Runnable() {
            public void run() {
                code[0] = WaApplication.getLastErrorCode();
            }
        });
        idle();
        return code[0];
    }

    @Test
    public void realtimeStatUploadsAtOnceAndIsCachedOnFailure() throws Exception {
        final List<Integer> codes = new ArrayList<Integer>();
        WaEntry.StatParams params = new WaEntry.StatParams();
        // With allowCache off, the stat is sent at once instead of being cached.
        params.allowCache = false;
        params.realtimeStatCallback = new WaEntry.IRealtimeStatCallback() {
            public void onRealtimeStatFinished(int errorCode) {
                codes.add(errorCode);
            }
        };
        WaEntry.stat("c19", params, body().put("k", "now"));
        assertTrue(received().contains("cg=c19`k=now"));
        server.wa().setFailStatus(500);
        // This send fails, so the callback gets STATUS_FAIL and the line is cached for the next
        // upload.
        WaEntry.stat("c19", params, body().put("k", "failed"));
        server.wa().setFailStatus(0);
        assertEquals(2, codes.size());
        assertEquals(0, (int) codes.get(0));
        assertEquals(WaEntry.StatusCode.STATUS_FAIL, (int) codes.get(1));
        String got = upload();
        // Only the failed line is uploaded later; the one that succeeded at once is not sent
        // again.
        assertTrue(got, got.contains("cg=c19`k=failed") && !got.contains("k=now"));
    }

    @Test
    public void configValues() throws Exception {
        // Key 2 sets the compress frequency and key 3 the upload interval, given in seconds (120
        // becomes 120000 ms).
        WaEntry.applyConfigValue(2, "5000");
        WaEntry.applyConfigValue(3, "120");
        // Non-numeric values are logged as errors and leave the earlier values in place.
        WaEntry.applyConfigValue(2, "often");
        WaEntry.applyConfigValue(3, "soon");
        assertEquals(5000, WaSetting.getCompressFrequency());
        assertEquals(120000, WaSetting.getUploadInterval());
        assertTrue(app.errors.contains("often") && app.errors.contains("soon"));
        // Key 4 replaces the an= name in the header.
        WaEntry.applyConfigValue(4, "renamed");
        WaEntry.stat("c20", body().put("k", "v"), new String[0]);
        assertTrue(upload().startsWith("ak=example-app`di=device-42`an=renamed\n"));
    }

    @Test
    public void disabledModuleUploadsNothing() throws Exception {
        // The word "disable" does not turn the module off; the following upload still carries
        // data.
        WaEntry.applyConfigValue(1, "disable");
        WaEntry.stat("c20", body().put("k", "v"), new String[0]);
        assertFalse(upload().isEmpty());
        // Only the FLAG_DISABLED value turns the module off, after which neither cached nor
        // realtime stats go out.
        WaEntry.applyConfigValue(1, String.valueOf(com.ds.base.wa.config.ParamConfig.FLAG_DISABLED));
        WaEntry.stat("c20", body().put("k", "v"), new String[0]);
        WaEntry.StatParams realtime = new WaEntry.StatParams();
        realtime.allowCache = false;
        WaEntry.stat("c20", realtime, body().put("k", "rt"));
        assertEquals("", upload());
        // "0" turns the module back on; the stat cached while it was off is uploaded, and the
        // realtime one is lost.
        WaEntry.applyConfigValue(1, "0");
        String got = upload();
        assertTrue(got, got.contains("cg=c20`k=v") && !got.contains("k=rt"));
    }

    @Test
    public void listenersAndUploadingState() throws Exception {
        final List<String> calls = new ArrayList<String>();
        WaEntry.addListener("c21", new WaEntry.WaListenerInterface() {
            // While uploading, the listener gets the line text and may add a line; once the upload
            // is done it gets the result.
            public void onInvoked(int type, String msg, InvokeHelper helper) {
                if (type == INVOKED_TYPE_UPLOADING) {
                    calls.add(msg);
                    helper.writeLine("u-1");
                } else if (type == INVOKED_TYPE_UPLOADED_RET) {
                    calls.add(helper.isUploaded() + " " + helper.getUploadedInfo() + " " + helper.isDataWrote());
                }
            }
        });
        WaEntry.setUploadingStateProvider(new WaEntry.IWaTester.IUploadingStateProvider() {
            public String getAp() {
                return "wifi-ap";
            }
        });
        WaEntry.stat("c21", body().put("k", "v"), new String[0]);
        String got = upload();
        assertTrue(got, got.contains("cg=c21`uuid=u-1"));
        assertTrue(calls.get(0), calls.get(0).contains("cg=c21`k=v"));
        // Expected to read: uploaded, the upload info of_ok_wifi, and data written.
        assertEquals("true of_ok_wifi true", calls.get(1));
        // The provider's getAp value becomes the user id.
        assertEquals("wifi-ap", WaApplication.getUserId());
        WaEntry.removeListener("c21");
        WaEntry.setUploadingStateProvider(null);
        WaEntry.stat("c21", body().put("k", "v"), new String[0]);
        upload();
        // Once removed, the listener is not called again, so the count stays at 2.
        assertEquals(2, calls.size());
    }

    @Test
    public void systemDataInHeadAndLines() throws Exception {
        WaEntry.setSystemData(new WaEntry.WaSystemData() {
            public String getData(String key) {
                // Values are given only for keys starting with sys22, so no other system keys
                // appear.
                return key.startsWith("sys22") ? key + "-value" : null;
            }
        });
        // The first array adds head keys and the second body keys; with AggTmCfg.END, the last
        // array's keys are added at the end of each line, after _n would otherwise follow.
        WaEntry.setAutoSystemConfig(new String[] {"sys22h"}, new String[] {"sys22b"}, WaEntry.AggTmCfg.END,
                new String[] {"sys22a"});
        try {
            WaEntry.stat("c22", body().put("k", "v"), new String[0]);
            String got = upload();
            assertTrue(got, got.startsWith("ak=example-app`di=device-42`an=test`sys22h=sys22h-value\n"));
            assertTrue(got, got.contains("cg=c22`k=v`sys22b=sys22b-value`sys22a=sys22a-value`_n=1"));
        } finally {
            // Resets the system config so that later headers and lines leave out these keys.
            WaEntry.setAutoSystemConfig(null, null, WaEntry.AggTmCfg.DISABLE, null);
        }
    }

    @Test
    public void normalizeValue() {
        // Backtick, '=', newline and '%' are percent-encoded, so the value cannot break the line
        // format; null becomes "".
        assertEquals("a%60b%3Dc%0Ad%25e", WaEntry.normalizeValue("a`b=c\nd%e"));
        assertEquals("", WaEntry.normalizeValue(null));
    }
}
