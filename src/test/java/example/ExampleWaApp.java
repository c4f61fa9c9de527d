/*
 * Gives the wa SDK its I/O hooks: file writes and reads, gzip, encryption under KEY and an HTTP
 * POST whose reply comes back as an UploadResult. decode undoes encrypt and compress, so a caller
 * can read back the bodies the stub server recorded. demo runs a whole round:
 * WaApplication.initialize before WaEntry.init, category setup, stats, a listener, then MSG_FLUSH.
 * It then waits for the listener and prints what arrived. The volatile wifi and mobile fields are
 * read back by isAutoUploadEnabled and isDebugMode.
 */
package example;

import android.content.Context;

import com.ds.base.wa.WaBodyBuilder;
import com.ds.base.wa.WaEntry;
import com.ds.base.wa.app.WaApplication;
import com.ds.base.wa.component.WaStatService;
import com.ds.base.wa.config.HitAttribute;
import com.ds.base.wa.config.WaCategoryConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The game's WaApplication: POSTs to the wa stub, gzip, encryption under the game's key. */
public class ExampleWaApp extends WaApplication {
    /**
     * encrypt passes these bytes to encryptData, and decrypt uses their MD5 digest as the AES key,
     * so both directions depend on the same array.
     */
    private static final byte[] KEY = "example-game-wa-key".getBytes();

    public final String serverUrl;
    /**
     * Returned by isAutoUploadEnabled; volatile so a change made on the caller's thread is seen by
     * whatever thread the SDK queries it from.
     */
    public volatile boolean wifi = true;
    /**
     * Returned by isDebugMode, and false by default.
     */
    public volatile boolean mobile = false;
    /** What setDeviceId was given: the SDK reports its errors there. */
    public final List<String> errors = new ArrayList<String>();

    public ExampleWaApp(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    @Override public String getAppKey() { return "example-app"; }
    @Override public String getServerUrl() { return serverUrl; }
    @Override public String getDeviceId() { return "device-42"; }
    /**
     * A new map on each call, so send, which calls getHeaders twice per header, never sees a
     * shared mutable map.
     */
    @Override public HashMap<String, String> getHeaders() {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/octet-stream");
        return headers;
    }
    /**
     * Hands the request straight back to WaEntry with true.
     */
    @Override public void uploadPending() { WaEntry.uploadPending(true); }
    @Override public String[] getFilterKeys() { return new String[] {"imei"}; }
    @Override public Class<? extends WaStatService> getStatServiceClass() { return WaStatService.class; }
    @Override public boolean isAutoUploadEnabled() { return wifi; }
    @Override public boolean isDebugMode() { return mobile; }
    /**
     * Synchronized on the app so adds arriving from different threads don't interleave in the
     * ArrayList.
     */
    @Override public synchronized void setDeviceId(String error) { errors.add(error); }
    @Override public byte[] encrypt(byte[] data) { return encryptData(data, KEY); }

    /**
     * The stream is closed in finally even when write fails; any IOException, including failing to
     * open f, yields false.
     */
    @Override
    public boolean saveToFile(byte[] data, File f) {
        try {
            OutputStream out = new FileOutputStream(f);
            try { out.write(data); } finally { out.close(); }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Gives null on any IOException; readAll closes the stream in both cases.
     */
    @Override
    public byte[] readFile(File f) {
        try {
            return readAll(new FileInputStream(f));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * gz.close() has to run before toByteArray because closing writes the gzip trailer, and
     * without it the bytes could not be read back by decode; an IOException yields null.
     */
    @Override
    public byte[] compress(byte[] data) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            GZIPOutputStream gz = new GZIPOutputStream(out);
            gz.write(data);
            gz.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /** Reverses encrypt: the IV, then AES/CBC under the MD5 of the key. */
    @Override
    public byte[] decrypt(byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The MD5 digest is 16 bytes, so this is AES-128; the IV is the body's first 16 bytes.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(KEY), "AES"),
                    new IvParameterSpec(Arrays.copyOf(data, 16)));
            // Only the bytes after the IV are deciphered: a 48-byte body is a 16-byte IV plus two
            // 16-byte cipher blocks, and anything shorter than 16 bytes makes the length negative
            // and lands in the catch, giving null.
            return cipher.doFinal(data, 16, data.length - 16);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes buff as the POST body with every header from getHeaders, and records the status code;
     * an IOException is stored in result.exception instead of being thrown.
     */
    @Override
    public UploadResult send(String url, byte[] buff) {
        UploadResult result = new UploadResult();
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            for (String name : getHeaders().keySet()) {
                conn.setRequestProperty(name, getHeaders().get(name));
            }
            OutputStream out = conn.getOutputStream();
            out.write(buff);
            out.close();
            result.code = conn.getResponseCode();
            // The reply body is read only on 200, so for other codes data keeps its default.
            if (result.code == 200) {
                result.data = readAll(conn.getInputStream());
            }
            conn.disconnect();
        } catch (IOException e) {
            result.exception = e;
        }
        return result;
    }

    /** An uploaded body as text: decrypted and gunzipped. */
    public String decode(byte[] body) throws IOException {
        // If decrypt gives null, the ByteArrayInputStream constructor throws NullPointerException
        // rather than an IOException.
        return new String(readAll(new GZIPInputStream(new ByteArrayInputStream(decrypt(body)))), "UTF-8");
    }

    /**
     * Copies in 8192-byte chunks until read returns -1, and closes the input in finally whether or
     * not reading fails.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** The game's part: set up, record stats in two categories, upload, print what arrived. */
    public static void demo(stub.StubServer server, Context context) {
        final ExampleWaApp app = new ExampleWaApp(server.baseUrl() + "wa");
        WaApplication.initialize(context, app);
        WaEntry.init("example-game");
        // "level" goes with "game"; its level_end events are sampled one in one
        WaEntry.setCategoryConfig("game", new WaCategoryConfig());
        WaEntry.setCategoryConfig("game_level", new WaCategoryConfig().setRelatedCategory("game")
                .addHitAttribute("level", "end.*", new HitAttribute(HitAttribute.POLICY_RATE, 1).put("owner", "levels")));
        // The identical session start event is recorded twice.
        WaEntry.stat("game", WaBodyBuilder.create().setEventCategory("session").setEventAction("start"), new String[0]);
        WaEntry.stat("game", WaBodyBuilder.create().setEventCategory("session").setEventAction("start"), new String[0]);
        // Two level end events go to game_level, one with score 120 and one with 80, each adding 1
        // to plays.
        for (int score : new int[] {120, 80}) {
            WaEntry.stat("game_level", WaBodyBuilder.create().setEventCategory("level").setEventAction("end_1")
                    .addPv("plays", 1).putSum("score", score, 1, score), new String[0]);
        }
        // the listener of "game" hears when the upload that carries its lines has been answered
        final CountDownLatch answered = new CountDownLatch(1);
        // Registered before MSG_FLUSH so the answer to the resulting upload cannot be missed.
        WaEntry.addListener("game", new WaEntry.WaListenerInterface() {
            @Override
            public void onInvoked(int type, String msg, InvokeHelper helper) {
                // Only the upload reply counts down the latch; other invoked types are ignored.
                if (type == INVOKED_TYPE_UPLOADED_RET) {
                    System.out.println("wa upload of game: uploaded " + helper.isUploaded() + ", " + helper.getUploadedInfo());
                    answered.countDown();
                }
            }
        });
        // The count before flushing marks where this round's bodies start, so older ones aren't
        // printed.
        int before = server.wa().bodies().size();
        WaEntry.sendMessage(WaEntry.MSG_FLUSH);
        try {
            // A timeout is not checked: whatever bodies arrived by then are printed.
            answered.await(10, TimeUnit.SECONDS);
            List<byte[]> bodies = server.wa().bodies();
            for (byte[] body : bodies.subList(before, bodies.size())) {
                System.out.println("wa stub received " + body.length + " bytes, decoded:\n" + app.decode(body));
            }
        } catch (Exception e) {
            // Failures, decode errors among them, are printed and not rethrown.
            System.out.println("wa demo failed: " + e);
        }
        // Removed so later uploads in the same process don't reach this listener.
        WaEntry.removeListener("game");
    }
}
