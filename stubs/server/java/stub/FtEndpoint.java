/*
 * Stand-in for the SDK's FT protocol server. POST /ft/<entrance>?ver&df&cver&os with the body
 * {"v","k","i","d"}: "d" is decrypted with the AES key "k" and IV "i" (then gunzipped when df is
 * GZ_RA) into {"id","client","data"}, which is kept per entrance and printed. The answer is
 * {"c":1,"d":base64(encrypted {"state":{"code","msg"},"data":{"id"}})} with the same key, gzipped
 * first when the request was. Uses JDK crypto only, not the SDK's classes.
 */
package stub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class FtEndpoint implements HttpHandler {
    public static final String PATH = "/ft/";
    public static final int OK = 2000000;
    public static final int NOT_SERVED = 4040000;
    public static final int UNREADABLE = 4000000;
    public static final int REFUSED = 5000000;

    private final Set<String> served = new HashSet<String>();
    private final Set<String> failing = new HashSet<String>();
    private final Map<String, List<JsonObject>> received = new HashMap<String, List<JsonObject>>();
    private volatile CountDownLatch held;

    public FtEndpoint() {
        served.add("log.collect.sdklog");
    }

    /** While set, the entrance answers a failure state and keeps nothing. */
    public synchronized void setFailing(String entrance, boolean fail) {
        if (fail) {
            failing.add(entrance);
        } else {
            failing.remove(entrance);
        }
    }

    /** Until release, answers wait; what arrives is still kept at once. */
    public void hold() {
        held = new CountDownLatch(1);
    }

    public void release() {
        held.countDown();
    }

    /** The requests ({"id","client","data"} plus the "df" they came with) kept for the entrance. */
    public synchronized List<JsonObject> received(String entrance) {
        List<JsonObject> list = received.get(entrance);
        return list == null ? new ArrayList<JsonObject>() : new ArrayList<JsonObject>(list);
    }

    private synchronized int accept(String entrance, JsonObject request) {
        if (!served.contains(entrance)) {
            return NOT_SERVED;
        }
        if (failing.contains(entrance)) {
            return REFUSED;
        }
        if (!received.containsKey(entrance)) {
            received.put(entrance, new ArrayList<JsonObject>());
        }
        received.get(entrance).add(request);
        return OK;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String entrance = exchange.getRequestURI().getPath().substring(PATH.length());
        String query = exchange.getRequestURI().getQuery();
        String df = query != null && query.contains("df=GZ_RA") ? "GZ_RA" : "RA";
        String answer;
        try {
            JsonObject post = JsonParser.parseString(
                    new String(StubServer.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)).getAsJsonObject();
            byte[] key = Base64.getMimeDecoder().decode(post.get("k").getAsString());
            byte[] iv = Base64.getMimeDecoder().decode(post.get("i").getAsString());
            JsonObject data = new JsonObject();
            int code;
            try {
                byte[] plain = aes(Cipher.DECRYPT_MODE, key, iv, Base64.getMimeDecoder().decode(post.get("d").getAsString()));
                if ("GZ_RA".equals(df)) {
                    plain = StubServer.readAll(new GZIPInputStream(new ByteArrayInputStream(plain)));
                }
                JsonObject request = JsonParser.parseString(new String(plain, StandardCharsets.UTF_8)).getAsJsonObject();
                request.addProperty("df", df);
                data.add("id", request.get("id"));
                code = accept(entrance, request);
                String text = String.valueOf(request.get("data"));
                System.out.println("[stub ft] " + entrance + " (" + df + ") -> " + code + ": "
                        + (text.length() > 300 ? text.substring(0, 300) + "...(" + text.length() + " chars)" : text));
            } catch (Exception e) {
                code = UNREADABLE;
            }
            CountDownLatch latch = held;
            if (latch != null) {
                latch.await(10, TimeUnit.SECONDS);
            }
            JsonObject state = new JsonObject();
            state.addProperty("code", code);
            state.addProperty("msg", code == OK ? "ok" : "failed: " + code);
            JsonObject body = new JsonObject();
            body.add("state", state);
            body.add("data", data);
            byte[] plain = body.toString().getBytes(StandardCharsets.UTF_8);
            if ("GZ_RA".equals(df)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                GZIPOutputStream gzip = new GZIPOutputStream(out);
                gzip.write(plain);
                gzip.close();
                plain = out.toByteArray();
            }
            answer = "{\"c\":1,\"d\":\"" + Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, key, iv, plain)) + "\"}";
        } catch (Exception e) {
            // no key to answer with
            answer = "{\"c\":0}";
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, out.length);
        OutputStream os = exchange.getResponseBody();
        os.write(out);
        os.close();
    }

    private static byte[] aes(int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }
}
