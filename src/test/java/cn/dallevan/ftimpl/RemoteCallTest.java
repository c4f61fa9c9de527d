/*
 * Exercises the remote call path against a local StubServer. setUp points the stored host key at
 * the server and registers request names with RemoteRequestFactory. The call helper runs a
 * RemoteTask, waits on a latch for either callback and returns the response from the one the test
 * expected. The tests compare what the server kept with the parsed response, and cover gzip for
 * large bodies, failure states, unregistered names, a missing host and parseBody defaults.
 */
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
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stub.FtEndpoint;
import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RemoteCallTest {
    /**
     * Request name used both when registering with the factory and when reading back what the
     * server received.
     */
    private static final String LOG = "log.collect.sdklog";
    private StubServer server;

    /**
     * Keeps the data object from a successful answer so tests can compare it with the body the
     * server recorded; returning true from onSuccess accepts the data.
     */
    public static class Echo extends BaseResponse {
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
        // Tests overwrite this value later to simulate an empty host or a server that no longer
        // answers.
        PersistStore.put(DefaultHostProvider.HOST_KEY, server.baseUrl() + "ft/");
        Map<String, Class<? extends RemoteRequest>> names = new HashMap<String, Class<? extends RemoteRequest>>();
        names.put(LOG, ParamsRequest.class);
        // Registered so a RemoteTask can be built for it; serverFailureStatesReachOnFailed expects
        // the server to answer it with NOT_SERVED.
        names.put("test.unserved", ParamsRequest.class);
        // Must run before any RemoteTask is built; unregisteredNameThrows relies on its name being
        // absent from this map.
        RemoteRequestFactory.init(names);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs a RemoteTask; the response from the expected callback. */
    private Echo call(String name, Object value, boolean expectSuccess) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        // Slot 0 is filled by onSuccess and slot 1 by onFailed, so the check below can tell which
        // callback fired.
        final Echo[] result = new Echo[2];
        RemoteTask<Echo> task = new RemoteTask<Echo>(name, Echo.class, new Task.Callback<Echo>() {
            public void onSuccess(Echo r) {
                result[0] = r;
                done.countDown();
            }

            public void onFailed(Echo r) {
                result[1] = r;
                done.countDown();
            }
        });
        SDKParams params = new SDKParams();
        params.put("value", value);
        task.setParams(params);
        task.run();
        // The latch is released by either callback; the 10-second limit fails the test instead of
        // letting it hang when neither fires.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // If the other callback fired, the expected slot is still null and this fails.
        assertTrue(result[expectSuccess ? 0 : 1] != null);
        return result[expectSuccess ? 0 : 1];
    }

    @Test
    public void roundTripThroughStubReachesOnSuccess() throws Exception {
        Echo response = call(LOG, 7, true);

        JsonObject kept = server.ft.received(LOG).get(0);
        assertEquals("RA", kept.get("df").getAsString());
        assertEquals(7, kept.getAsJsonObject("data").get("value").getAsInt());
        assertEquals("android", kept.getAsJsonObject("client").get("os").getAsString());
        assertEquals(FtEndpoint.OK, response.stateCode());
        // The id in the answer's data must equal the id the server recorded, which shows the
        // answer belongs to this request.
        assertEquals(kept.get("id"), response.data.get("id"));

        // above 4096 bytes the body is gzipped, and so is the answer
        String blob = new String(new char[4100]).replace('\0', 'x');
        assertEquals(FtEndpoint.OK, call(LOG, blob, true).stateCode());
        kept = server.ft.received(LOG).get(1);
        // Joins df and the sent value so that one assertion checks both.
        assertEquals("GZ_RA " + blob, kept.get("df").getAsString() + " " + kept.getAsJsonObject("data").get("value").getAsString());
    }

    @Test
    public void serverFailureStatesReachOnFailed() throws Exception {
        server.ft.setFailing(LOG, true);
        // setFailing makes the server refuse LOG, which arrives through onFailed with REFUSED.
        assertEquals(FtEndpoint.REFUSED, call(LOG, 1, false).stateCode());
        assertEquals(FtEndpoint.NOT_SERVED, call("test.unserved", 1, false).stateCode());
    }

    @Test(expected = IllegalArgumentException.class)
    public void unregisteredNameThrows() {
        // A null callback is enough here, because the exception is expected before any callback
        // could run.
        new RemoteTask<Echo>("test.not.registered", Echo.class, null).run();
    }

    @Test
    public void noHostOrNoAnswerGivesFailedResponse() throws Exception {
        PersistStore.put(DefaultHostProvider.HOST_KEY, "");
        // With an empty host nothing is sent, and the failed response carries -1.
        assertEquals(-1, call(LOG, 1, false).stateCode());
        server.stop();
        // After stop nothing listens at baseUrl, so the call gets no answer and again yields -1.
        PersistStore.put(DefaultHostProvider.HOST_KEY, server.baseUrl());
        assertEquals(-1, call(LOG, 1, false).stateCode());
    }

    @Test
    public void keysLeftOutKeepTheirDefaultsAndAnUnreadableSuccessFails() throws Exception {
        // The encrypted body has a state msg but no code; it is Base64-encoded under "d" beside
        // "c":1 and parsed with the returned spec.
        Pair<EncryptSpec, byte[]> sealed = new Encryptor().encrypt("{\"state\":{\"msg\":\"m\"},\"data\":{}}".getBytes());
        Echo noCode = new Echo();
        noCode.parseBody(("{\"c\":1,\"d\":\"" + Base64.encodeToString(sealed.second, Base64.NO_WRAP) + "\"}").getBytes(), sealed.first);
        assertEquals("400902 m", noCode.stateCode() + " " + noCode.message());

        // a success whose data the response can't read is no success
        sealed = new Encryptor().encrypt("{\"state\":{\"code\":2000000},\"data\":{}}".getBytes());
        Echo unreadable = new Echo() {
            @Override
            protected boolean onSuccess(JsonObject dataTag) {
                // The data object is empty, so get("id") is null and this call throws; the test
                // expects parseBody to end with 400902 instead of the success code.
                return dataTag.get("id").getAsBoolean();
            }
        };
        unreadable.parseBody(("{\"c\":1,\"d\":\"" + Base64.encodeToString(sealed.second, Base64.NO_WRAP) + "\"}").getBytes(), sealed.first);
        assertEquals(400902, unreadable.stateCode());
    }
}
