package cn.dallevan.base.download;

import cn.dallevan.base.file.DestPath;
import cn.dallevan.base.log.LogHelper;
import cn.dallevan.base.stream.StreamUtil;
import cn.dallevan.base.taskpool.DownloadExecutor;

import com.google.gson.annotations.Expose;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * One download: the URL and the file it goes to. setState(DOWNLOADING) starts the transfer on
 * DownloadExecutor, which resumes from the bytes already in the file and ends FINISHED or FAILED.
 * The @Expose fields are what the task file keeps.
 */
public class DownloadTask {
    private static final String TAG = "download";
    private static final OkHttpClient client = new OkHttpClient();

    public enum State {
        IDLE, DOWNLOADING, PAUSED, FAILED, FINISHED, RELEASE
    }

    @Expose
    private int id;
    @Expose
    private String url;
    @Expose
    private String destFile;
    @Expose
    private State state = State.IDLE;
    /**
     * Size of the whole file, known once the server has answered; 0 before.
     */
    @Expose
    private long totalLength;
    private long downloadedLength;
    private int progress;
    private volatile DownloadCallback callback;
    /**
     * Whether a transfer belongs to the current state (not kept in the task file).
     */
    private boolean running;
    /**
     * Goes up with every state change; a transfer of an older generation stops without writing.
     */
    private int generation;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setCallback(DownloadCallback callback) {
        this.callback = callback;
    }

    public void setDestPath(DestPath destPath) {
        destFile = destPath.toString();
    }

    /**
     * The file goes into dir under the last segment of the URL's path (the task id when the URL
     * has none).
     */
    public void setDestDir(DestPath dir) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        String name = null;
        if (httpUrl != null) {
            List<String> segments = httpUrl.pathSegments();
            name = segments.get(segments.size() - 1);
        }
        destFile = dir.append(name == null || name.isEmpty() ? String.valueOf(id) : name).toString();
    }

    public String getDestFile() {
        return destFile;
    }

    public synchronized State getState() {
        return state;
    }

    /**
     * Readies a task loaded from the task file: its downloaded length is what the file on disk
     * holds.
     */
    public synchronized void prepare() {
        downloadedLength = new File(destFile).length();
        progress = totalLength > 0 ? (int) (downloadedLength * 100 / totalLength) : 0;
    }

    /**
     * Moves the task and tells the callback. DOWNLOADING starts a transfer (refused while one runs,
     * after FINISHED and after RELEASE); PAUSED, RELEASE, FAILED and FINISHED need a running
     * transfer and stop it, PAUSED keeping the partial file; IDLE needs none running.
     *
     * @throws IllegalStateException for any other move
     */
    public void setState(State newState) {
        change(newState, -1);
    }

    /**
     * @param gen -1 from setState; else the generation of the transfer that ends, and nothing
     *            happens when the task has moved on since
     */
    private void change(State newState, int gen) {
        State oldState;
        synchronized (this) {
            if (gen >= 0 && gen != generation) {
                return;
            }
            boolean allowed;
            if (newState == State.DOWNLOADING) {
                allowed = !running && state != State.FINISHED && state != State.RELEASE;
            } else {
                allowed = newState == State.IDLE ? !running : running;
            }
            if (!allowed) {
                throw new IllegalStateException("Task " + id + " can't move from " + state + " to " + newState);
            }
            oldState = state;
            state = newState;
            running = newState == State.DOWNLOADING;
            gen = ++generation;
        }
        DownloadCallback callback = this.callback;
        if (callback != null) {
            callback.onStateChanged(this, oldState);
        }
        if (newState == State.DOWNLOADING) {
            transfer(gen);
        }
    }

    private void transfer(final int gen) {
        DownloadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                State end = State.FAILED;
                Response response = null;
                OutputStream out = null;
                try {
                    File file = new File(destFile);
                    long offset;
                    synchronized (DownloadTask.this) {
                        if (gen != generation) {
                            return;
                        }
                        offset = file.length();
                    }
                    Request.Builder request = new Request.Builder().url(url);
                    if (offset > 0) {
                        request.header("Range", "bytes=" + offset + "-");
                    }
                    response = client.newCall(request.build()).execute();
                    if (response.code() == 200) {
                        // the server sends the whole file again
                        offset = 0;
                    } else if (response.code() != 206) {
                        throw new IOException("HTTP " + response.code() + " for " + url);
                    }
                    ResponseBody body = response.body();
                    long length = body.contentLength();
                    File parent = file.getParentFile();
                    if (parent != null) {
                        parent.mkdirs();
                    }
                    out = new FileOutputStream(file, offset > 0);
                    synchronized (DownloadTask.this) {
                        totalLength = length < 0 ? 0 : offset + length;
                        downloadedLength = offset;
                    }
                    InputStream in = body.byteStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        int percent;
                        synchronized (DownloadTask.this) {
                            if (gen != generation) {
                                // paused, released or started again: stop without writing
                                return;
                            }
                            out.write(buffer, 0, n);
                            downloadedLength += n;
                            percent = totalLength > 0 ? (int) (downloadedLength * 100 / totalLength) : 0;
                            if (percent == progress) {
                                continue;
                            }
                            progress = percent;
                        }
                        DownloadCallback callback = DownloadTask.this.callback;
                        if (callback != null) {
                            callback.onProgress(percent);
                        }
                    }
                    end = State.FINISHED;
                } catch (Exception e) {
                    LogHelper.w(TAG, "Download of " + url + " failed: " + e);
                } finally {
                    StreamUtil.close(out);
                    StreamUtil.close(response);
                }
                change(end, gen);
            }
        });
    }
}
