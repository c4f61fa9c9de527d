package example;

import android.content.Context;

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
import cn.dallevan.crash.CrashManager;
import cn.dallevan.ftimpl.protocol.BaseResponse;
import cn.dallevan.ftimpl.protocol.ParamsRequest;
import cn.dallevan.ftimpl.protocol.host.DefaultHostProvider;

import com.google.gson.JsonObject;
import com.uc.crashsdk.export.CrashApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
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

    @Test
    public void run() throws Exception {
        StubServer server = new StubServer();
        try {
            Context context = RuntimeEnvironment.getApplication();
            start(context, server);
            deviceInfo();
            safetyFile(context);
            crash(context);
            ExampleWaApp.demo(server, context);
            remoteCalls(server);
        } finally {
            server.stop();
        }
    }

    /** What a game does at its start: the SDK gets the context and the game's values. */
    private static void start(Context context, StubServer server) {
        AppContextHelper.init(context);
        PersistStore.put("ft_game_id", 1024);
        PersistStore.put("ft_channel_id", "example_channel");
        PersistStore.put("ft_game_ver_name", "1.0.0");
        PrefStore.versionStore.put("cn.dallevan.pref.cver", "3.0.0");
        PrefStore.sessionPrefs.put("cn.dallevan.pref.si", "example-session-1");
        System.out.println("[start] stub server at " + server.baseUrl());
    }

    private static void deviceInfo() {
        System.out.println("[device] model=" + DeviceUtil.getModel() + " brand=" + DeviceUtil.getModelBrand()
                + " os=" + DeviceUtil.getSystemVersion());
        System.out.println("[device] uuid=" + DeviceUtil.getUUID() + " (again: " + DeviceUtil.getUUID() + ")");
        System.out.println("[device] screen=" + DeviceUtil.getDeviceWidth() + "x" + DeviceUtil.getDeviceHeight()
                + " landscape=" + DeviceUtil.isScreenL() + " installId=" + DeviceUtil.getInstallId());
        System.out.println("[device] time(UTC+8)=" + DeviceUtil.getCurrentTime() + " totalMem=" + DeviceUtil.getTotalMem()
                + " androidId=" + DeviceUtil.getAndroidId());
    }

    private static void safetyFile(Context context) throws Exception {
        File file = new File(context.getFilesDir(), "example/profile.dat");
        SafetyFile safety = new SafetyFile(new FileHandle(file.getPath()), "example_profile");
        System.out.println("[safety] write=" + safety.write("level=7;coins=1200".getBytes("UTF-8")));
        System.out.println("[safety] read=" + new String(safety.read(), "UTF-8"));
        java.io.FileOutputStream out = new java.io.FileOutputStream(file, true);
        out.write('x');
        out.close();
        System.out.println("[safety] read after tampering=" + safety.read() + " file exists=" + file.exists());
    }

    private static void crash(Context context) {
        CrashManager.getInstance().init(context);
        TaskPool.setCrashHandler(CrashManager.getInstance());
        System.out.println("[crash] header infos held by the crash SDK: " + CrashApi.getInstance().getHeaderInfos());
    }

    /** The game's answer class for "log.collect.sdklog". */
    public static class Answer extends BaseResponse {
        @Override
        protected boolean onSuccess(JsonObject dataTag) {
            return true;
        }
    }

    /** Remote calls: the request name registered and the host set as a game's start would, then a small and a gzipped call. */
    private static void remoteCalls(StubServer server) throws Exception {
        PersistStore.put(DefaultHostProvider.HOST_KEY, server.baseUrl() + "ft/");
        Map<String, Class<? extends RemoteRequest>> names = new HashMap<String, Class<? extends RemoteRequest>>();
        names.put("log.collect.sdklog", ParamsRequest.class);
        RemoteRequestFactory.init(names);
        SDKParams small = new SDKParams();
        small.put("greeting", "hello");
        char[] filler = new char[5000];
        Arrays.fill(filler, 'x');
        SDKParams large = new SDKParams();
        large.put("blob", new String(filler));
        for (SDKParams params : new SDKParams[]{small, large}) {
            final CountDownLatch done = new CountDownLatch(1);
            RemoteObject.<Answer>create("log.collect.sdklog", Answer.class, params).getAsync(new RemoteObject.GetCallback<Answer>() {
                @Override
                public void done(Answer answer) {
                    System.out.println("[remote] state=" + answer.composeMsg() + " success=" + answer.success());
                    done.countDown();
                }
            });
            done.await(10, TimeUnit.SECONDS);
        }
        for (JsonObject kept : server.ft.received("log.collect.sdklog")) {
            System.out.println("[remote] server kept df=" + kept.get("df") + " client.si=" + kept.getAsJsonObject("client").get("si")
                    + " data size=" + kept.get("data").toString().length());
        }
    }
}
