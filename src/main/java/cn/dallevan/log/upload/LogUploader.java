/*
 * Sends a list of log records to the remote log.collect.sdklog call as one batch under the
 * dataStructure parameter, and reports the result through two overridable hooks. A null or
 * unsuccessful result counts as a failure. For records sent without a source file, the base
 * failure hook pushes each record back into the cache so that it can be retried later.
 */
package cn.dallevan.log.upload;

import cn.dallevan.base.param.SDKParams;
import cn.dallevan.base.remote.RemoteObject;
import cn.dallevan.log.LogConverter;
import cn.dallevan.log.model.LogBatch;
import cn.dallevan.log.model.LogRecord;
import cn.dallevan.log.cache.LogCache;

import java.io.File;
import java.util.List;

public class LogUploader {
    protected final LogCache cache;

    public LogUploader(LogCache cache) {
        this.cache = cache;
    }

    public void upload(List<LogRecord> logs) {
        sendLogs(logs, null);
    }

    public void sendLogs(final List<LogRecord> logs, final File fromFile) {
        LogBatch batch = LogConverter.toBatch(logs);
        SDKParams postParams = new SDKParams();
        postParams.put("dataStructure", batch);
        RemoteObject<UploadResult> remoteObj = RemoteObject.create(
                "log.collect.sdklog", UploadResult.class, postParams);
        remoteObj.getAsync(new RemoteObject.GetCallback<UploadResult>() {
            @Override
            public void done(UploadResult result) {
                handleResult(result);
            }

            public void handleResult(UploadResult obj) {
                if (obj != null && obj.success()) {
                    onUploadSuccess(logs, fromFile);
                } else {
                    onUploadFailure(logs, fromFile);
                }
            }
        });
    }

    protected void onUploadSuccess(List<LogRecord> logs, File fromFile) {
        //nothing
    }

    protected void onUploadFailure(List<LogRecord> logs, File fromFile) {
        // When a file is given, the file itself still holds the records, so nothing is pushed
        // here.
        if (fromFile == null) {
            for (LogRecord log : logs) {
                cache.push(log);
            }
        }
    }
}
