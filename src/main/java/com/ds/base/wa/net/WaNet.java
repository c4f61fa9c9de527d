/*
 * Collects cached files or single lines on the wa thread, groups their lines by the category in
 * each line's cg field and sends them as one body. During a send, the listener registered for each
 * category in the body gets a Helper through which it can add lines, swap the data or change the
 * head, and is then told the outcome. The result updates the upload error count, the last error
 * code, the upload state and the cached server date. Batch uploads move the chosen files into an
 * uploading directory and move them back on failure, while uploadLine blocks its caller until the
 * wa thread has sent.
 */
package com.ds.base.wa.net;

import android.content.Context;
import android.content.Intent;

import com.ds.base.wa.WaEntry;
import com.ds.base.wa.WaEntry.WaListenerInterface;
import com.ds.base.wa.WaEntry.WaListenerInterface.InvokeHelper;
import com.ds.base.wa.WaUploadState;
import com.ds.base.wa.app.WaApplication;
import com.ds.base.wa.cache.WaSystemDataRegistry;
import com.ds.base.wa.component.WaStatService;
import com.ds.base.wa.config.ConfigLoader;
import com.ds.base.wa.config.HitAttribute;
import com.ds.base.wa.config.WaCategoryConfig;
import com.ds.base.wa.config.WaSetting;
import com.ds.base.wa.file.WaFileUtil;
import com.ds.base.wa.thread.ThreadHelper;
import com.ds.base.wa.util.StringEscaper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Uploads on the wa thread. A body is a head line (ak: app key, di: device id, an: app name, the
 * system head keys) and then the data lines, '\n'-separated; it is compressed, encrypted and
 * sent through WaApplication.send. The answer of a success carries the server date.
 */
public class WaNet {
    /** Upload types the tester's onUpload gets. */
    public static final int UPLOAD_TYPE_BATCH = 0;
    public static final int UPLOAD_TYPE_SERVICE = 1;
    public static final int UPLOAD_TYPE_REALTIME = 2;

    /**
     * Tags for ThreadHelper; the scheduled tag lets scheduleUpload drop a pending upload, and
     * upload and uploadLine share MSG_UPLOAD.
     */
    private static final int MSG_SCHEDULED_UPLOAD = 10;
    private static final int MSG_UPLOAD = 13;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Volatile because it is written on the wa thread and may be read from others.
     */
    private static volatile long lastUploadTime;
    /**
     * One listener per category; adding for a category already present replaces its listener, and
     * every access locks this map because add and remove may run on other threads than send.
     */
    private static final HashMap<String, WaListenerInterface> listeners = new HashMap<String, WaListenerInterface>();

    /**
     * errorCode is 0 or STATUS_FAIL, size is the encrypted body length in bytes, ratio is
     * compressed over raw length.
     */
    private static class Result {
        int errorCode;
        int size;
        float ratio;
    }

    /** When the last upload was sent, successful or not. */
    public static long getLastUploadTime() {
        return lastUploadTime;
    }

    public static void addListener(String category, WaListenerInterface listener) {
        synchronized (listeners) {
            listeners.put(category, listener);
        }
    }

    public static void removeListener(String category) {
        synchronized (listeners) {
            listeners.remove(category);
        }
    }

    /**
     * Makes the next upload due one upload interval after time, in place of one scheduled before.
     * It goes through the game's stat service when it has one and service uploads are not disabled.
     */
    public static void scheduleUpload(long time) {
        // Example: with a 10 min interval and time 4 min ago, the delay is 6 min; a time older
        // than one interval gives 0, so the upload runs at once.
        long delay = Math.max(0, time + WaCategoryConfig.getUploadInterval() - System.currentTimeMillis());
        // Removing first keeps at most one scheduled upload pending.
        ThreadHelper.remove(MSG_SCHEDULED_UPLOAD);
        ThreadHelper.postDelayed(MSG_SCHEDULED_UPLOAD, new Runnable() {
            @Override
            public void run() {
                Context context = WaApplication.getContext();
                Class<? extends WaStatService> service = WaApplication.getInstance().getStatServiceClass();
                if (service != null && !WaSetting.isServiceUploadDisabled()) {
                    try {
                        // Android refuses to start a service while the app is in the background
                        // with IllegalStateException; the catch then falls through to an
                        // in-process upload.
                        context.startService(new Intent(context, service));
                        return;
                    } catch (IllegalStateException e) {
                        // not allowed from the background: uploads here
                    }
                }
                WaEntry.sendMessage(WaEntry.MSG_UPLOAD);
            }
        }, delay);
    }

    /**
     * Uploads the cached files on the wa thread: those of the forced path, then those of the level
     * paths unless forced only, as long as they fit in maxUploadSize (the first always does). They
     * are moved into one directory, which the callback gets; a failure moves them back.
     */
    public static boolean upload(final boolean isWifi, final boolean isMobile, final long maxUploadSize,
            final boolean isForcedOnly, final String forcedPath, final ArrayList<String> levelPaths,
            final boolean isFromService, final WaEntry.IUploadCallback<Object> callback) {
        // Returns true at once; the callback runs later on the wa thread.
        ThreadHelper.post(MSG_UPLOAD, new Runnable() {
            @Override
            public void run() {
                ArrayList<String> paths = new ArrayList<String>();
                // The forced path goes first, so its files are chosen before any level path's when
                // the size limit cuts.
                paths.add(forcedPath);
                if (!isForcedOnly) {
                    paths.addAll(levelPaths);
                }
                uploadFiles(isMobile, maxUploadSize, paths, isFromService, callback);
            }
        });
        return true;
    }

    private static void uploadFiles(boolean isMobile, long maxUploadSize, ArrayList<String> paths,
            boolean isFromService, WaEntry.IUploadCallback<Object> callback) {
        ArrayList<File> files = new ArrayList<File>();
        long size = 0;
        boolean overflow = false;
        for (String path : paths) {
            File[] list = new File(path).listFiles();
            if (list == null) {
                continue;
            }
            // File order is lexicographic by path within each directory.
            Arrays.sort(list);
            for (File file : list) {
                // A file is taken if it fits the bytes left; the first file is taken even when too
                // big, unless maxUploadSize is 0 or less. Example with limit 100: sizes 60, 50, 30
                // take 60 and 30 and set overflow; sizes 120, 50 take only 120.
                if (size + file.length() <= maxUploadSize || (files.isEmpty() && maxUploadSize > 0)) {
                    files.add(file);
                    size += file.length();
                } else {
                    overflow = true;
                }
            }
        }
        if (files.isEmpty()) {
            // Nothing to send: success code, zero size and no directory.
            callback.onUploadFinished(0, 0, 0f, null);
            return;
        }
        File dir = new File(WaFileUtil.getUploadingPath(), String.valueOf(System.currentTimeMillis()));
        dir.mkdirs();
        LinkedHashMap<File, File> moved = new LinkedHashMap<File, File>();
        for (File file : files) {
            // The parent directory name is prefixed so equal names from different dirs don't
            // collide; a file whose rename fails is left in place and not sent.
            File to = new File(dir, file.getParentFile().getName() + "_" + file.getName());
            if (file.renameTo(to)) {
                moved.put(to, file);
            }
        }
        LinkedHashMap<String, ArrayList<String>> lines = new LinkedHashMap<String, ArrayList<String>>();
        for (File file : moved.keySet()) {
            // An unreadable file sends nothing but still counts as moved, so it follows the other
            // files' fate.
            byte[] data = WaApplication.getInstance().readFile(file);
            if (data != null) {
                for (String line : new String(data, UTF8).split("\n")) {
                    if (line.length() > 0) {
                        addLine(lines, line);
                    }
                }
            }
        }
        // Overflow and network decide the info; listeners get it only after a successful send.
        String info = isMobile ? (overflow ? InvokeHelper.E_INFO_OVERFLOW_MOBILE : InvokeHelper.E_INFO_OVERFLOW_OK_MOBILE)
                : (overflow ? InvokeHelper.E_INFO_OVERFLOW_WIFI : InvokeHelper.E_INFO_OVERFLOW_OK_WIFI);
        Result result = send(lines, isFromService ? UPLOAD_TYPE_SERVICE : UPLOAD_TYPE_BATCH, info);
        if (result.errorCode != 0) {
            // kept for the next upload
            for (Map.Entry<File, File> e : moved.entrySet()) {
                e.getKey().renameTo(e.getValue());
            }
            WaFileUtil.delete(dir);
        }
        callback.onUploadFinished(result.errorCode, result.size, result.ratio, dir);
    }

    /**
     * Sends one line at once on the wa thread and waits for it; the callback gets -1 without
     * sending when the device id is empty and that is not allowed.
     */
    public static void uploadLine(final String category, final String line, final boolean allowEmptyUuid,
            final WaEntry.IUploadCallback<Object> callback) {
        // The caller blocks until the task ends, so this must not be called on the wa thread
        // itself, where the task could never run.
        final CountDownLatch done = new CountDownLatch(1);
        ThreadHelper.post(MSG_UPLOAD, new Runnable() {
            @Override
            public void run() {
                try {
                    WaApplication app = WaApplication.getInstance();
                    String uuid = app.getDeviceId();
                    if (!allowEmptyUuid && (uuid == null || uuid.length() == 0)) {
                        callback.onUploadFinished(-1, 0, 0f, null);
                        return;
                    }
                    LinkedHashMap<String, ArrayList<String>> lines = new LinkedHashMap<String, ArrayList<String>>();
                    addLine(lines, line);
                    Result result = send(lines, UPLOAD_TYPE_REALTIME, app.isDebugMode()
                            ? InvokeHelper.E_INFO_OVERFLOW_OK_MOBILE : InvokeHelper.E_INFO_OVERFLOW_OK_WIFI);
                    callback.onUploadFinished(result.errorCode, result.size, result.ratio, null);
                } finally {
                    // In finally so an early return or an exception still releases the caller.
                    done.countDown();
                }
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the caller returns without waiting and the task may
            // still run.
            Thread.currentThread().interrupt();
        }
    }

    private static void addLine(LinkedHashMap<String, ArrayList<String>> lines, String line) {
        // The first cg field names the group, e.g. "ev=a`cg=game" goes to "game"; a line without
        // one goes to the "" group.
        String category = "";
        for (String field : line.split("`")) {
            if (field.startsWith("cg=")) {
                category = field.substring(3);
                break;
            }
        }
        // Insertion order keeps groups in first-seen order, so the body holds lines regrouped by
        // category, not in file order.
        ArrayList<String> list = lines.get(category);
        if (list == null) {
            list = new ArrayList<String>();
            lines.put(category, list);
        }
        list.add(line);
    }

    /** A line of '`'-separated name=value fields, each through StringEscaper. */
    public static String toLine(Map<String, String> fields) {
        // Example: {cg="a=b", ev="x"} gives "cg=a%3Db`ev=x", so neither '=' nor '`' in a value can
        // split a field.
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> f : fields.entrySet()) {
            if (sb.length() > 0) {
                sb.append('`');
            }
            sb.append(StringEscaper.normalize(f.getKey())).append('=').append(StringEscaper.normalize(f.getValue()));
        }
        return sb.toString();
    }

    private static String join(ArrayList<String> lines) {
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            // Separators go only between lines, with none at the end.
            sb.append(sb.length() > 0 ? "\n" : "").append(line);
        }
        return sb.toString();
    }

    private static Result send(LinkedHashMap<String, ArrayList<String>> lines, int uploadType, String info) {
        WaApplication app = WaApplication.getInstance();
        // Insertion order fixes the head line's field order; listeners may add or overwrite fields
        // before it is built.
        LinkedHashMap<String, String> head = new LinkedHashMap<String, String>();
        head.put("ak", app.getAppKey());
        head.put("di", app.getDeviceId());
        head.put("an", WaCategoryConfig.getAppName());
        for (String key : ConfigLoader.getSystemHead()) {
            head.put(key, WaSystemDataRegistry.getData(key));
        }
        ArrayList<Helper> helpers = new ArrayList<Helper>();
        // Only categories present in this body get a Helper, and each Helper holds the same list
        // object that lines maps, so its writes are sent.
        synchronized (listeners) {
            for (String category : lines.keySet()) {
                WaListenerInterface listener = listeners.get(category);
                if (listener != null) {
                    helpers.add(new Helper(category, listener, head, lines.get(category)));
                }
            }
        }
        byte[] replaced = null;
        for (Helper helper : helpers) {
            // Each listener gets its own lines and may write, replace or set head params only
            // during this call; when several replace data, the last one's data replaces every
            // category's lines.
            helper.listener.onInvoked(WaListenerInterface.INVOKED_TYPE_UPLOADING, join(helper.lines), helper);
            helper.writable = false;
            if (helper.replacedData != null) {
                replaced = helper.replacedData;
            }
        }
        // Built after the UPLOADING callbacks so head changes made through any Helper are sent.
        StringBuilder sb = new StringBuilder(toLine(head));
        if (replaced == null) {
            for (ArrayList<String> list : lines.values()) {
                for (String line : list) {
                    sb.append('\n').append(line);
                }
            }
        } else {
            sb.append('\n').append(new String(replaced, UTF8));
        }
        // The stream lets the tester see the body, and anything it writes to it is sent too, since
        // bytes are taken only afterwards.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] body = sb.toString().getBytes(UTF8);
        baos.write(body, 0, body.length);
        for (Helper helper : helpers) {
            helper.listener.onInvoked(WaListenerInterface.INVOKED_TYPE_UPLOADING_END, null, helper);
        }
        WaEntry.IWaTester tester = WaCategoryConfig.getTester();
        if (tester != null) {
            tester.onUpload(uploadType, baos);
        }

        byte[] raw = baos.toByteArray();
        byte[] compressed = app.compress(raw);
        byte[] encrypted = compressed != null ? app.encrypt(compressed) : null;
        // A failed compress or encrypt skips the send, which leaves code 0 and a failure.
        WaApplication.UploadResult answer = encrypted != null ? app.send(app.getServerUrl(), encrypted) : null;
        int code = answer != null ? answer.code : 0;
        // Only code 200 counts as success.
        boolean ok = code == 200;
        String answerText = answer != null && answer.data != null ? new String(answer.data, UTF8).trim() : null;
        if (ok && answerText != null && answerText.length() > 0) {
            HitAttribute.SampleHolder.setCachedServerDate(answerText);
        }
        WaApplication.setLastErrorCode(code);
        WaEntry.IWaTester.IUploadingStateProvider provider = WaCategoryConfig.getUploadingStateProvider();
        WaApplication.setUserId(provider != null ? provider.getAp() : null);
        // Counts failures in a row: a success resets it to 0.
        WaSetting.setUploadErrorCount(ok ? 0 : WaSetting.getUploadErrorCount() + 1);

        Result result = new Result();
        result.errorCode = ok ? 0 : WaEntry.StatusCode.STATUS_FAIL;
        result.size = encrypted != null ? encrypted.length : 0;
        // Example: 1000 raw bytes compressed to 250 give 0.25; an empty body gives 0.
        result.ratio = compressed != null && raw.length > 0 ? (float) compressed.length / raw.length : 0f;
        // Size is reported only for a successful upload.
        WaUploadState.onUploadResult(code, ok ? result.size : 0);
        // Set after every send attempt, whatever its result.
        lastUploadTime = System.currentTimeMillis();
        for (Helper helper : helpers) {
            helper.uploaded = ok;
            // Listeners of a failed send get the invalid info instead of the overflow info.
            helper.info = ok ? info : InvokeHelper.E_INFO_OVERFLOW_INVALID;
            helper.listener.onInvoked(WaListenerInterface.INVOKED_TYPE_UPLOADED_RET, answerText, helper);
        }
        return result;
    }

    /**
     * What a category's listener may do: while UPLOADING, write lines, replace the data or set
     * head params; afterwards, read the outcome.
     */
    private static class Helper implements InvokeHelper {
        final String category;
        final WaListenerInterface listener;
        /**
         * Shared by all Helpers of one send, so a field set through one reaches the single head
         * line.
         */
        final Map<String, String> head;
        final ArrayList<String> lines;
        /**
         * Cleared right after this Helper's UPLOADING call, which closes all writes.
         */
        boolean writable = true;
        boolean wrote;
        byte[] replacedData;
        boolean uploaded;
        String info = E_INFO_OVERFLOW_NONE;

        Helper(String category, WaListenerInterface listener, Map<String, String> head, ArrayList<String> lines) {
            this.category = category;
            this.listener = listener;
            this.head = head;
            this.lines = lines;
        }

        @Override
        public boolean isDataWrote() {
            return wrote;
        }

        /** The data lines sent become data; fields go into the head. */
        @Override
        public boolean replaceDataForTest(byte[] data, Map<String, String> fields) {
            if (!writable) {
                return false;
            }
            replacedData = data;
            if (fields != null) {
                // Fields overwrite head keys already present, such as ak or di.
                head.putAll(fields);
            }
            return true;
        }

        @Override
        public boolean writeLine(String uuid) {
            HashMap<String, String> fields = new HashMap<String, String>();
            fields.put("uuid", uuid);
            // Gives a line such as "cg=<category>`uuid=<uuid>".
            return writeLine(fields);
        }

        @Override
        public boolean writeLine(Map<String, String> scope) {
            if (!writable) {
                return false;
            }
            LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
            // cg stays the first field; a cg key in scope changes its value but not its position.
            fields.put("cg", category);
            fields.putAll(scope);
            lines.add(toLine(fields));
            wrote = true;
            return true;
        }

        @Override
        public void setUploadParams(long etag, int date) {
            // Ignored silently once writing has closed, unlike the writes, which report false.
            if (writable) {
                head.put("etag", String.valueOf(etag));
                head.put("date", String.valueOf(date));
            }
        }

        @Override
        public String getUploadedInfo() {
            return info;
        }

        @Override
        public boolean isUploaded() {
            return uploaded;
        }
    }
}
