/*
 * Runs one Robolectric test that plays the game side of the SDK against a single StubServer,
 * stopped in finally. The flows run in a fixed order, and start comes first so the context and the
 * game's values are in place before anything else touches the SDK. Each flow prints what it
 * observed instead of asserting, so the test fails only on a thrown exception. remoteCalls maps
 * LOG to ParamsRequest, and logCollection later counts the stub's requests under that same name.
 * downloads runs last and waits on both files.
 */
package example;

import android.content.Context;

import cn.dallevan.base.download.DownloadCallback;
import cn.dallevan.base.download.DownloadConfig;
import cn.dallevan.base.download.DownloadManager;
import cn.dallevan.base.download.DownloadTask;
import cn.dallevan.base.file.DestPath;
import cn.dallevan.base.file.FileHandle;
import cn.dallevan.base.param.SDKParams;
import cn.dallevan.base.remote.RemoteObject;
import cn.dallevan.base.remote.RemoteRequest;
import cn.dallevan.base.remote.RemoteRequestFactory;
import cn.dallevan.base.security.file.SafetyFile;
import cn.dallevan.base.taskpool.TaskPool;
import cn.dallevan.base.utils.AppContextHelper;
import cn.dallevan.base.utils.DeviceUtil;
import cn.dallevan.base.utils.persist.PersistStore;
import cn.dallevan.base.utils.pref.PrefStore;
import cn.dallevan.base.log.IStatData;
import cn.dallevan.base.log.LogHelper;
import cn.dallevan.crash.CrashManager;
import cn.dallevan.ftimpl.protocol.ParamsRequest;
import cn.dallevan.ftimpl.protocol.host.DefaultHostProvider;
import cn.dallevan.log.LogCollector;
import cn.dallevan.log.LogFileManager;
import cn.dallevan.log.upload.UploadResult;

import com.uc.crashsdk.export.CrashApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stub.StubServer;

/**
 * Plays the game app that links the SDK in: gives the SDK its context and the game's values, wires
 * its parts together and runs the main flows against the stub server, printing what came back.
 * Run it with: mvn -B test -Dtest=SdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    /**
     * Serves as the remote request name mapped to ParamsRequest and as the key under which the
     * stub's ft part keeps received requests.
     */
    private static final String LOG = "log.collect.sdklog";

    @Test
    public void run() throws Exception {
        // One server serves every flow; stopping it in finally frees it even when a flow throws.
        StubServer server = new StubServer();
        try {
            Context context = RuntimeEnvironment.getApplication();
            start(context, server);
            deviceInfo();
            safetyFile(context);
            crash(context);
            ExampleWaApp.demo(server, context);
            remoteCalls(server);
            logCollection(server);
            downloads(context, server);
        } finally {
            server.stop();
        }
    }

    /** What a game does at its start: the SDK gets the context and the game's values. */
    private static void start(Context context, StubServer server) {
        AppContextHelper.init(context);
        // Game id, channel and version are stored in PersistStore, and the client and session
        // values in PrefStore, before any SDK flow runs.
        PersistStore.put("ft_game_id", 1024);
        PersistStore.put("ft_channel_id", "example_channel");
        PersistStore.put("ft_game_ver_name", "1.0.0");
        PrefStore.versionStore.put("cn.dallevan.pref.cver", "3.0.0");
        PrefStore.sessionPrefs.put("cn.dallevan.pref.si", "example-session-1");
        LogHelper.setLogCollector(LogCollector.getInstance());
        System.out.println("[start] stub server at " + server.baseUrl());
    }

    private static void deviceInfo() {
        System.out.println("[device] model=" + DeviceUtil.getModel() + " brand=" + DeviceUtil.getModelBrand()
                + " os=" + DeviceUtil.getSystemVersion());
        // getUUID is called twice so the output shows whether it stays the same across calls.
        System.out.println("[device] uuid=" + DeviceUtil.getUUID() + " (again: " + DeviceUtil.getUUID() + ")");
        System.out.println("[device] screen=" + DeviceUtil.getDeviceWidth() + "x" + DeviceUtil.getDeviceHeight()
                + " landscape=" + DeviceUtil.isScreenL() + " installId=" + DeviceUtil.getInstallId());
        System.out.println("[device] time(UTC+8)=" + DeviceUtil.getCurrentTime() + " totalMem=" + DeviceUtil.getTotalMem()
                + " androidId=" + DeviceUtil.getAndroidId());
    }

    /**
     * Writes through SafetyFile, reads back, then changes the file behind its back and reads again
     * to show how it treats the changed content.
     */
    private static void safetyFile(Context context) throws Exception {
        File file = new File(context.getFilesDir(), "example/profile.dat");
        SafetyFile safety = new SafetyFile(new FileHandle(file.getPath()), "example_profile");
        System.out.println("[safety] write=" + safety.write("level=7;coins=1200".getBytes("UTF-8")));
        System.out.println("[safety] read=" + new String(safety.read(), "UTF-8"));
        // Opened in append mode, so the original bytes stay and one extra byte is added at the
        // end.
        java.io.FileOutputStream out = new java.io.FileOutputStream(file, true);
        out.write('x');
        out.close();
        System.out.println("[safety] read after tampering=" + safety.read() + " file exists=" + file.exists());
    }

    private static void crash(Context context) {
        CrashManager.getInstance().init(context);
        // TaskPool is given the CrashManager that was just initialized as its crash handler.
        TaskPool.setCrashHandler(CrashManager.getInstance());
        System.out.println("[crash] header infos held by the crash SDK: " + CrashApi.getInstance().getHeaderInfos());
    }

    /** Remote calls set up as a game's start would: a small one and a gzipped one. */
    private static void remoteCalls(StubServer server) throws Exception {
        // The host is stored before the factory is set up and any request is made, so the calls go
        // to the stub's ft/ path.
        PersistStore.put(DefaultHostProvider.HOST_KEY, server.baseUrl() + "ft/");
        RemoteRequestFactory.init(Collections.<String, Class<? extends RemoteRequest>>singletonMap(LOG, ParamsRequest.class));
        for (int size : new int[]{5, 5000}) {
            SDKParams params = new SDKParams();
            // A char array starts filled with '\0', so replacing it gives size x characters, e.g.
            // "xxxxx" for 5.
            params.put("blob", new String(new char[size]).replace('\0', 'x'));
            // A fresh latch per size makes the two calls run one after the other; a timeout is not
            // checked.
            final CountDownLatch done = new CountDownLatch(1);
            RemoteObject.<UploadResult>create(LOG, UploadResult.class, params).getAsync(new RemoteObject.GetCallback<UploadResult>() {
                @Override
                public void done(UploadResult result) {
                    System.out.println("[remote] state=" + result.composeMsg() + " success=" + result.success());
                    done.countDown();
                }
            });
            done.await(10, TimeUnit.SECONDS);
        }
    }

    /** Logs and stats through LogHelper; shutdown uploads them to the stub. */
    private static void logCollection(StubServer server) throws Exception {
        PersistStore.put("ft_remote_sysconfig_succ", Boolean.TRUE);
        // A stat source with biz id 1 and biz type 2, used by all three stat calls below.
        IStatData login = new IStatData() {
            public int getBizId() {
                return 1;
            }

            public int getBizType() {
                return 2;
            }
        };
        LogHelper.e("example error");
        LogHelper.ex(new IllegalStateException("example crash"));
        LogHelper.stat(login).withResCode(200).withExtra("user", "u1").send();
        LogHelper.statSucc(login);
        LogHelper.statFail(login);
        LogCollector.getInstance().shutdown();
        LogFileManager files = new LogFileManager();
        // Polls every 50 ms while ready or in-progress log files remain, for at most 200 rounds,
        // that is about 10 seconds, and stops as soon as both lists are empty.
        for (int i = 0; i < 200 && files.listReadyLogs().size() + files.listIngLogs().size() > 0; i++) {
            Thread.sleep(50);
        }
        System.out.println("[log] stub kept " + server.ft.received(LOG).size() + " requests in all;"
                + " files left: " + files.listReadyLogs() + files.listIngLogs());
    }

    /** Two files from the stub into a folder: progress, end state, size on disk against the source. */
    private static void downloads(Context context, StubServer server) throws Exception {
        final File src = context.getCacheDir();
        String out = context.getFilesDir() + "/downloads";
        // The stub serves files from the cache dir, where the loop below writes the sources.
        server.files().serveFrom(src);
        DownloadManager.getInstance().init(new DownloadConfig(new FileHandle(out + "/tasks"), new DestPath(out), true, 2));
        // One count per file, taken when its task first reports a state other than DOWNLOADING.
        final CountDownLatch done = new CountDownLatch(2);
        for (final String name : new String[]{"level2.pak", "voice.pak"}) {
            // Zero-filled sources sized by name length: level2.pak has 10 characters, so 300000
            // bytes; voice.pak has 9, so 270000 bytes; they are written before their download
            // starts.
            java.nio.file.Files.write(new File(src, name).toPath(), new byte[name.length() * 30000]);
            DownloadManager.getInstance().start(server.baseUrl() + "files/" + name, null, new DownloadCallback() {
                // Each callback keeps its own percent list, so the two files' progress never
                // mixes.
                String progress = "";

                @Override
                public void onProgress(int percent) {
                    progress += " " + percent;
                }

                @Override
                public void onStateChanged(DownloadTask task, DownloadTask.State oldState) {
                    if (task.getState() != DownloadTask.State.DOWNLOADING) {
                        System.out.println("[download] " + name + " " + task.getState() + ", progress %:" + progress + ", "
                                + new File(task.getDestFile()).length() + " bytes on disk, source " + new File(src, name).length());
                        done.countDown();
                    }
                }
            });
        }
        // Waits up to 30 seconds for both end states; a timeout is not checked, and the method
        // returns either way.
        done.await(30, TimeUnit.SECONDS);
    }
}
