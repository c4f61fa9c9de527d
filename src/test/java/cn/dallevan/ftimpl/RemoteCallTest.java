package cn.dallevan.ftimpl;

import android.util.Base64;
import android.util.Pair;

import com.google.gson.JsonObject;

import cn.dallevan.base.param.SDKParams;
import cn.dallevan.base.remote.RemoteRequest;
import cn.dallevan.base.remote.RemoteRequestFactory;
import cn.dallevan.base.security.EncryptSpec;
import cn.dallevan.base.task.RemoteTask;
import cn.dallevan.base.task.Task;
import cn.dallevan.base.utils.AppContextHelper;
import cn.dallevan.base.utils.persist.PersistStore;
import cn.dallevan.ftimpl.protocol.BaseResponse;
import cn.dallevan.ftimpl.protocol.ParamsRequest;
import cn.dallevan.ftimpl.protocol.host.DefaultHostProvider;
import cn.dallevan.ftimpl.security.Encryptor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stub.FtEndpoint;
import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class RemoteCallTest {
    private static final String LOG = "log.collect.sdklog";
    private StubServer server;

    public static class EchoResponse extends BaseResponse {
        JsonObject data;

        @Override
        protected boolean onSuccess(JsonObject dataTag) {
            data = dataTag;
            return true;
        }
    }

    @Before
    public void setUp() throws Exception {
        AppContextHelper.init(RuntimeEnvironment.getApplication());
        server = new StubServer();
        PersistStore.put(DefaultHostProvider.HOST_KEY, server.baseUrl() + "ft/");
        Map<String, Class<? extends RemoteRequest>> names = new HashMap<String, Class<? extends RemoteRequest>>();
        names.put(LOG, ParamsRequest.class);
        names.put("test.unserved", ParamsRequest.class);
        RemoteRequestFactory.init(names);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs a RemoteTask and checks which callback got the response. */
    private EchoResponse call(String name, SDKParams params, boolean expectSuccess) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        final Object[] result = new Object[2];
        RemoteTask<EchoResponse> task = new RemoteTask<EchoResponse>(name, EchoResponse.class, new Task.Callback<EchoResponse>() {
            @Override
            public void onSuccess(EchoResponse r) {
                result[0] = Boolean.TRUE;
                result[1] = r;
                done.countDown();
            }

            @Override
            public void onFailed(EchoResponse r) {
                result[0] = Boolean.FALSE;
                result[1] = r;
                done.countDown();
            }
        });
        task.setParams(params);
        task.run();
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(expectSuccess, result[0]);
        return (EchoResponse) result[1];
    }

    @Test
    public void roundTripThroughStubReachesOnSuccess() throws Exception {
        SDKParams params = new SDKParams();
        params.put("level", 7);
        EchoResponse response = call(LOG, params, true);

        List<JsonObject> kept = server.ft.received(LOG);
        assertEquals(1, kept.size());
        assertEquals("RA", kept.get(0).get("df").getAsString());
        assertEquals(7, kept.get(0).getAsJsonObject("data").get("level").getAsInt());
        assertEquals("android", kept.get(0).getAsJsonObject("client").get("os").getAsString());
        assertEquals(FtEndpoint.OK, response.stateCode());
        assertEquals(kept.get(0).get("id"), response.data.get("id"));
    }

    @Test
    public void bodyAbove4096BytesIsGzipped() throws Exception {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < 5000) {
            sb.append("0123456789");
        }
        SDKParams params = new SDKParams();
        params.put("blob", sb.toString());
        call(LOG, params, true);

        JsonObject kept = server.ft.received(LOG).get(0);
        assertEquals("GZ_RA", kept.get("df").getAsString());
        assertEquals(sb.toString(), kept.getAsJsonObject("data").get("blob").getAsString());
    }

    @Test
    public void serverFailureStatesReachOnFailed() throws Exception {
        server.ft.setFailing(LOG, true);
        assertEquals(FtEndpoint.REFUSED, call(LOG, new SDKParams(), false).stateCode());
        assertEquals(FtEndpoint.NOT_SERVED, call("test.unserved", null, false).stateCode());
        assertTrue(server.ft.received(LOG).isEmpty());
    }

    @Test(expected = IllegalArgumentException.class)
    public void unregisteredNameThrows() {
        new RemoteTask<EchoResponse>("test.not.registered", EchoResponse.class, null).run();
    }

    @Test
    public void noHostOrNoAnswerGivesFailedResponse() throws Exception {
        PersistStore.put(DefaultHostProvider.HOST_KEY, "");
        EchoResponse noHost = call(LOG, null, false);
        assertEquals(-1, noHost.stateCode());

        PersistStore.put(DefaultHostProvider.HOST_KEY, "not a url");
        assertEquals(-1, call(LOG, null, false).stateCode());

        server.stop();
        assertEquals(-1, call(LOG, null, false).stateCode());
    }

    @Test
    public void missingKeysKeepTheDefaults() throws Exception {
        Encryptor encryptor = new Encryptor();
        Pair<EncryptSpec, byte[]> sealed = encryptor.encrypt("{\"state\":{\"msg\":\"no code\"},\"data\":{}}".getBytes("UTF-8"));
        String d = Base64.encodeToString(sealed.second, Base64.NO_WRAP);

        EchoResponse noC = new EchoResponse();
        noC.parseBody(("{\"d\":\"" + d + "\"}").getBytes("UTF-8"), sealed.first);
        assertEquals(400902, noC.stateCode());

        EchoResponse noCode = new EchoResponse();
        noCode.parseBody(("{\"c\":1,\"d\":\"" + d + "\"}").getBytes("UTF-8"), sealed.first);
        assertEquals(400902, noCode.stateCode());
        assertEquals("no code", noCode.message());
        assertTrue(noCode.data == null);
    }
}
