/*
 * Names and moves log files through their upload states by suffix. A record file starts as
 * .log.tmp, becomes .log when ready, becomes .log.ing while it is being sent and becomes .log.fail
 * after a failed send. Files live under a base directory, which is external storage when mounted
 * and internal otherwise, followed by the channel id, the game id and the log type code. Listing
 * searches both the external and the internal trees, so files written before a storage change are
 * still found. The recover methods move leftover .ing, .fail or .tmp files back to .log so the
 * next upload pass picks them up.
 */
package cn.dallevan.log;

import android.os.Environment;

import cn.dallevan.base.file.DestPath;
import cn.dallevan.base.log.LogType;
import cn.dallevan.base.utils.Check;
import cn.dallevan.base.utils.DeviceUtil;
import cn.dallevan.base.utils.FileUtil;
import cn.dallevan.base.utils.persist.PersistStore;
import cn.dallevan.ftimpl.storage.FtPaths;

import java.io.File;
import java.io.FileFilter;
import java.util.LinkedList;
import java.util.List;

public class LogFileManager {
    private static final String TMP_SUFFIX = ".log.tmp";
    private static final String ING_SUFFIX = ".log.ing";
    private static final String FAIL_SUFFIX = ".log.fail";
    private static final String LOG_SUFFIX = ".log";

    public boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    //生成新的路径
    private String buildRenamedPath(File file, String suffix) {
        String fileName = file.getName();
        // Cuts the name at its first dot so every state suffix is dropped. For example,
        // 12345.log.ing becomes 12345, which then gets the new suffix, giving 12345.log. A name
        // whose only dot is at index 0 is kept whole.
        int dotIndex = fileName.indexOf(".");
        if (dotIndex > 0) {
            fileName = fileName.substring(0, dotIndex);
        }
        DestPath newPath = new DestPath(file.getParent())
                .append(fileName + suffix);
        return newPath.toString();
    }

    private File renameWithSuffix(File file, String suffix) {
        File newFile = null;
        //如文件不存在，或不是文件，不处理
        if (file != null && file.isFile() && file.exists()) {
            //生成新的路径并重命名
            String newPath = buildRenamedPath(file, suffix);
            newFile = new File(newPath);
            file.renameTo(newFile);
        } else {
            // A null, missing or non-regular file yields null and is reported through Check.d.
            Check.d(false, file);
        }
        return newFile;
    }

    private DestPath buildChannelPath(DestPath path) {
        // Both values come from the persisted store. Until they are saved, the path uses unknow
        // and 0.
        String channelId = PersistStore.get("ft_channel_id", "unknow");
        String gameId = String.valueOf(PersistStore.get("ft_game_id", Integer.valueOf(0)).intValue());
        return path.append(channelId).append(gameId);
    }

    private DestPath getBaseDir() {
        DestPath path;
        if (isExternalStorageMounted()) {
            path = new DestPath(FtPaths.EXTERNAL_DIR);
        } else {
            path = new DestPath(FtPaths.INTERNAL_DIR);
        }
        return path;
    }

    /**
     * Example: a type with code 3 gives base/channel/game/3/<current time>.log.tmp, where
     * DeviceUtil supplies the time text.
     */
    public DestPath createTmpLogPath(LogType logType) {
        DestPath path = getBaseDir();
        return buildChannelPath(path)
                .append(String.valueOf(logType.getCode()))
                .append(DeviceUtil.getCurrentTime() + TMP_SUFFIX);
    }

    public File renameToIng(File file) {
        return renameWithSuffix(file, ING_SUFFIX);
    }

    public File renameToLog(File file) {
        return renameWithSuffix(file, LOG_SUFFIX);
    }

    public File renameToFail(File file) {
        return renameWithSuffix(file, FAIL_SUFFIX);
    }

    private List<File> listFilesWithSuffix(String suffix) {
        List<File> files = new LinkedList<File>();
        SuffixFilter filter = new SuffixFilter(suffix);
        // External files are listed first, and internal ones are appended to the same list.
        if (isExternalStorageMounted()) {
            DestPath path = new DestPath(FtPaths.EXTERNAL_DIR);
            File externalFiles = new File(buildChannelPath(path).toString());
            if (externalFiles.exists()) {
                FileUtil.listFiles(externalFiles, files, filter);
            }
        }
        DestPath path = new DestPath(FtPaths.INTERNAL_DIR);
        File internalFiles = new File(buildChannelPath(path).toString());
        if (internalFiles.exists()) {
            FileUtil.listFiles(internalFiles, files, filter);
        }
        return files;
    }

    /**
     * Only names ending in .log match, which excludes .log.tmp, .log.ing and .log.fail.
     */
    public List<File> listReadyLogs() {
        return listFilesWithSuffix(LOG_SUFFIX);
    }

    public List<File> listIngLogs() {
        return listFilesWithSuffix(ING_SUFFIX);
    }

    public void recoverIngLogs() {
        List<File> ingFiles = listIngLogs();
        for (File file : ingFiles) {
            renameToLog(file);
        }
    }

    public void recoverFailLogs() {
        List<File> failFiles = listFilesWithSuffix(FAIL_SUFFIX);
        for (File file : failFiles) {
            renameToLog(file);
        }
    }

    public void recoverTmpLogs() {
        List<File> tmpFiles = listFilesWithSuffix(TMP_SUFFIX);
        //当前是否有tp文件记录;
        if(tmpFiles==null || tmpFiles.size() ==0){
            return;
        }
        for (File file : tmpFiles) {
            renameToLog(file);
        }
    }

    /**
     * A regular file passes when its name ends with the suffix. A directory passes only if its
     * name parses as an int whose LogType has isNeedUpload true.
     */
    private class SuffixFilter implements FileFilter {
        private String suffix;

        public SuffixFilter(String suffix) {
            this.suffix = suffix;
        }

        @Override
        public boolean accept(File file) {
            if (!file.isDirectory()) {
                return file.getName().endsWith(suffix);
            } else {
                //如果是文件夹，需要是特定的logType才处理
                String strLogType = file.getName();
                try {
                    // Integer.valueOf throws on a non-numeric name, and any exception in this
                    // block rejects the directory.
                    int logType = Integer.valueOf(strLogType);
                    LogType logTypeEnum = LogType.getEnum(logType);
                    if (logTypeEnum.isNeedUpload()) {
                        return true;
                    }
                } catch (Exception e) {
                    return false;
                }
            }
            return false;
        }
    }
}
