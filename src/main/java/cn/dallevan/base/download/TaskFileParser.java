package cn.dallevan.base.download;

import cn.dallevan.base.file.FileHandle;
import cn.dallevan.base.log.LogHelper;
import cn.dallevan.base.stream.StreamUtil;
import cn.dallevan.base.utils.GsonUtil;

import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Reads and writes the task file: the tasks as a JSON array of their @Expose fields.
 */
public class TaskFileParser {
    private static final Type TASK_LIST = new TypeToken<List<DownloadTask>>() {
    }.getType();

    /**
     * @return the saved tasks; an empty list when the file is missing or unreadable
     */
    public List<DownloadTask> parse(FileHandle file) {
        List<DownloadTask> tasks = null;
        InputStream in = file.toInputStream();
        if (in != null) {
            try {
                tasks = GsonUtil.gson().fromJson(new String(StreamUtil.readAndClose(in), "UTF-8"), TASK_LIST);
            } catch (Exception e) {
                LogHelper.w("download", "Task file unreadable: " + e);
            }
        }
        return tasks == null ? new ArrayList<DownloadTask>() : tasks;
    }

    /**
     * Replaces the file with the given tasks.
     *
     * @return whether the file was written
     */
    public boolean save(FileHandle file, Collection<DownloadTask> tasks) {
        try {
            byte[] data = GsonUtil.gson().toJson(tasks).getBytes("UTF-8");
            return StreamUtil.writeAndClose(data, file.toOutputStream());
        } catch (Exception e) {
            LogHelper.w("download", "Task file not saved: " + e);
            return false;
        }
    }
}
