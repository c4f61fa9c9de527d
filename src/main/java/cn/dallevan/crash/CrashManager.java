/*
 * Connects the app to a crash-reporting SDK through CrashApi, using a lazily created singleton.
 * init builds the log settings and version info, creates the SDK instance and loads its native
 * library. It then reports startup and crash statistics to CrashStats, attaches game and device
 * header fields, and uploads pending logs on a background executor. The SDK calls back into
 * crashClient when a log is written, before an upload, and when it needs crash counts or
 * crash-time info. insureCrashHandler and onLogGenerated share the saved default and per-thread
 * handlers, so handlers that replaced the SDK's one still receive Java crashes; before init, exit
 * and insureCrashHandler do nothing.
 */
package cn.dallevan.crash;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import cn.dallevan.base.activity.ActivityDetector;
import cn.dallevan.base.crash.ICrashHandler;
import cn.dallevan.base.log.LogHelper;
import cn.dallevan.base.taskpool.DownloadExecutor;
import cn.dallevan.base.utils.AppUtil;
import cn.dallevan.base.utils.DeviceUtil;
import cn.dallevan.base.utils.NetworkUtil;
import cn.dallevan.base.utils.PackageUtil;
import cn.dallevan.base.utils.RHelper;
import cn.dallevan.base.utils.StringUtil;
import cn.dallevan.base.utils.persist.PersistStore;
import cn.dallevan.base.utils.pref.PrefStore;

import com.uc.crashsdk.export.CrashApi;
import com.uc.crashsdk.export.CustomInfo;
import com.uc.crashsdk.export.ICrashClient;
import com.uc.crashsdk.export.VersionInfo;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 崩溃收集模块
 */

public class CrashManager implements ICrashHandler {
    private static final String TAG = CrashManager.class.getSimpleName();

    /**
     * Stays null until createInstance returns, so the null guards make the foreground listener,
     * upload task, exit and crash forwarding do nothing before that.
     */
    private CrashApi crashApi;  // UCM Api
    /**
     * Set before the try block, so a second call returns at once even when the first attempt threw
     * and left crashApi or crashHandler null.
     */
    private boolean initialized = false;    // 是否已初始化
    /**
     * Filled only by insureCrashHandler, when some other code has installed its own global
     * handler. onLogGenerated forwards Java crashes to it after the SDK has written its log.
     */
    private Thread.UncaughtExceptionHandler defaultHandler; // 被替换下来的默认线程处理
    /**
     * Read from the global handler right after SDK setup. insureCrashHandler compares against this
     * reference to detect that the handler was replaced and to put it back.
     */
    private Thread.UncaughtExceptionHandler crashHandler;   // UCM处理的UncaughtExceptionHandler
    /**
     * Weak keys let finished threads drop out of the map instead of being kept alive. The
     * synchronized wrapper covers insureCrashHandler writing from any caller thread while the
     * crash path reads.
     */
    private final Map<Thread, Thread.UncaughtExceptionHandler> threadHandlers = Collections.synchronizedMap(
            new WeakHashMap<Thread, Thread.UncaughtExceptionHandler>()); // 被替换下来的各线程处理

    /**
     * The constructor appends the game/channel suffix to both folders; this happens once because
     * only the singleton is ever constructed.
     */
    private static String logsFolder = "mahatmaSDK/crash/logs"; // 日志存储目录
    private static String tagsFolder = "mahatmaSDK/crash/tags"; // tag文件存储目录

    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes, the daily upload byte cap.
     */
    private static final int MAX_UPLOAD_BYTES = 10 * 1024 * 1024;
    /**
     * Serves as both the local log file limit and the daily upload count limit.
     */
    private static final int MAX_LOG_FILES = 100;
    /**
     * 1000 * 60 = 60,000 ms of upload delay for unexpected exits.
     */
    private static final int DELAY_MILLIS = 1000 * 60;
    private static final String SDK_NAME = "mahatmaSDK";
    private static final String UPLOAD_URL = "http://up4.ucweb.com:8012/upload";
    /**
     * Registered with the SDK in init and matched in onGetCallbackInfo to add crash-time headers.
     */
    private static final String KEY_CUSTOM_JAVA = "custom_java";
    private static final String KEY_OPERATOR = "mt_operator";
    private static final String KEY_ICCID = "mt_iccid";
    private static final String KEY_FREE_SDCARD = "mt_free_sdcard";
    private static final String KEY_FREE_MEM = "mt_free_mem";
    private static final String KEY_SDCARD = "mt_sdcard";
    private static final String KEY_RAM = "mt_ram";
    private static final String KEY_UUID = "mt_uuid";
    private static final String KEY_CTIME = "mt_ctime";
    private static final String KEY_FR = "mt_fr";
    private static final String KEY_OS_VER = "mt_os_ver";
    private static final String KEY_OS = "mt_os";
    private static final String KEY_SI = "mt_si";
    private static final String KEY_VE = "mt_ve";
    private static final String KEY_NET_TYPE = "mt_net_type";
    private static final String KEY_NET = "mt_net";
    private static final String KEY_ORIENT = "mt_orient";
    private static final String KEY_RES_Y = "mt_resY";
    private static final String KEY_RES_X = "mt_resX";
    private static final String KEY_BRAND = "mt_brand";
    private static final String KEY_MODEL = "mt_model";
    private static final String KEY_GAME_ID = "mt_game_id";
    private static final String KEY_GAME_NAME = "mt_game_name";
    private static final String KEY_VERSION_NAME = "mt_version_name";
    private static final String KEY_VERSION_CODE = "mt_version_code";
    private static final String KEY_USER_ID = "mt_user_id";
    private static final String KEY_CHANNEL_ID = "mt_channel_id";
    private static final String KEY_CHANNEL_VER = "mt_channel_ver";
    private static final String KEY_PKG_NAME = "mt_pkg_name";
    private static final String KEY_IMEI = "mt_imei";
    private static final String KEY_IMSI = "mt_imsi";
    private static final String KEY_MAC = "mt_mac";
    private static final String KEY_PREFIX="mt_";

    private int gameId;
    private String gameVerName;
    private String gameVerCode;
    private String channelId;
    private String channelVer;
    private String buildSeq;

    /**
     * Reads the game and channel identity from PersistStore, with defaults when missing (game id
     * 0, build sequence "0"). Example: gameId 123 and channelId "abc" give the suffix "/123/abc",
     * so logs go under "mahatmaSDK/crash/logs/123/abc". With an empty channel id the suffix is
     * only "/123".
     */
    private CrashManager() {
        gameId = PersistStore.get("ft_game_id", 0);
        gameVerName = PersistStore.get("ft_game_ver_name", "");
        gameVerCode = String.valueOf(PersistStore.get("ft_game_ver_code", 0));
        channelId = PersistStore.get("ft_channel_id", "");
        channelVer = PersistStore.get("ft_channel_ver", "");
        buildSeq = PersistStore.get("ft_build_seq", "0");

        // 日志目录按 id/channel 分开
        String idChannelDir = File.separator + String.valueOf(gameId);
        if (!StringUtil.isEmpty(channelId)) {
            idChannelDir += File.separator + channelId;
        }
        logsFolder += idChannelDir;
        tagsFolder += idChannelDir;
    }

    /**
     * The holder class is initialized on the first getInstance call, and JVM class initialization
     * makes the single construction thread safe without locks.
     */
    static private class InstanceHolder {
        private static final CrashManager INSTANCE = new CrashManager();
    }

    public final static CrashManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Must run after the constructor has extended logsFolder and tagsFolder, which holds because
     * it is only called from init on the instance. Both Java and native crashes are passed on to
     * the system handlers after logging.
     */
    private CustomInfo buildCustomInfo() {
        CustomInfo customInfo = new CustomInfo();
        /**
         * java崩溃后是否调用系统的handler进行处理
         */
        customInfo.mCallJavaDefaultHandler = true;
        /**
         * native崩溃后是否调用系统的handler进行处理
         */
        customInfo.mCallNativeDefaultHandler = true;
        /**
         * 是否顺带上传ucebu产生的日志
         */
        customInfo.mUploadUcebuCrashLog = true;
        /**
         * 日志根目录
         */
        customInfo.mCrashLogsFolderName = logsFolder;
        /**
         * tag文件根目录
         */
        customInfo.mTagFilesFolderName = tagsFolder;
        /**
         * 日志文件名前缀
         */
        customInfo.mCrashLogPrefix = SDK_NAME;
        /**
         * 崩溃发生后，将日志文件打包存放
         */
        customInfo.mZipLog = true;
        /**
         * 非预期异常上报延迟时间
         */
        customInfo.mUnexpDelayMillSeconds = DELAY_MILLIS;
        /**
         * 本地保存崩溃日志文件的最大个数
         */
        customInfo.mMaxCrashLogFilesCount = MAX_LOG_FILES;
        /**
         * 单日上传日志的最大个数
         */
        customInfo.mMaxUploadCrashLogCountPerDay = MAX_LOG_FILES;
        /**
         * 单日上传日志的最大字节数
         */
        customInfo.mMaxUploadBytesPerDay = MAX_UPLOAD_BYTES;
        return customInfo;
    }

    /**
     * The library version comes from the same preference key that addHeaderInfos sends as mt_ve.
     * The build sequence is a string resource looked up through RHelper by the name "build_time".
     */
    private VersionInfo buildVersionInfo(Context context) {
        VersionInfo versionInfo = new VersionInfo();
        versionInfo.mVersion = PrefStore.versionStore.get("cn.dallevan.pref.cver", "");// 公共库版本号
        versionInfo.mBuildSeq = context.getString(RHelper.getString("build_time"));// 公共库编译流水号
        versionInfo.mSubVersion = "release";
        return versionInfo;
    }

    /**
     * The order matters: the SDK instance must exist before the native library is reported as
     * loaded, before stats and headers are sent and before uploads start. The global handler is
     * read last, after the SDK has set itself up. Any exception skips the remaining steps and is
     * recorded as a failed init.
     */
    @Override
    public void init(Context context) {
        if (initialized) {
            LogHelper.d(TAG, "crash已经初始化了");
            return;
        }
        initialized = true;
        CrashStats.init();
        try {
            // 创建UCM实例
            crashApi = CrashApi.createInstance(context, buildCustomInfo(), buildVersionInfo(context),
                    crashClient, UPLOAD_URL, true, true, true);
            // Makes the SDK call onGetCallbackInfo with this key when a crash is logged.
            crashApi.registerInfoCallback(KEY_CUSTOM_JAVA, 16);

            // 加载crashsdk.so库，so文件路径在context.getFilesDir()/../lib/下
            loadCrashSo(context);

            // 上报启动统计的结果
            reportStartupStats();
            // 设置公共头信息字段
            addHeaderInfos();
            // 注册前后台监听
            registerForegroundListener();

            // 上传本地的log日志
            uploadPendingLogs();

            // 记录崩溃sdk设置的默认handler
            crashHandler = Thread.getDefaultUncaughtExceptionHandler();
            CrashStats.statInitResult("success");
        } catch (Exception e) {
            // After a failure, crashApi may already exist while crashHandler stays null, and in
            // that state insureCrashHandler does nothing.
            LogHelper.e(TAG, e.getMessage());
            CrashStats.statInitResult("failed");
        }
    }

    // 注册前后台监听
    private void registerForegroundListener() {
        // Keeps the SDK's foreground flag in step with the app state. reportCrashStats relies on
        // the SDK to split counts into foreground and background types.
        ActivityDetector.getInstance().addCallback(new ActivityDetector.SimpleCallback() {
            @Override
            public void onForegroundChanged(boolean isForeground) {
                super.onForegroundChanged(isForeground);
                if (crashApi != null) {
                    LogHelper.d(TAG, "发生前后台切换 : " + isForeground);
                    crashApi.setForeground(isForeground);
                }
            }
        });
    }

    // 上报启动统计
    private void reportStartupStats() {
        // The install flag is set before the counts are reported so this start is marked as a new
        // install. The last exit type is turned into start statistics, the stored crash counts are
        // reported and then reset, and the process is marked as main and in the foreground.
        if (crashApi != null) {
            // 判断是否新安装或覆盖安装
            if (AppUtil.isFirstStartNewInstall() || AppUtil.isFirstStartAfterOverWrite()) {
                crashApi.setNewInstall();
                LogHelper.d(TAG, "覆盖安装");
            }
            AppUtil.saveUpLastTime();
            reportExitType(crashApi.getLastExitType());
            crashApi.reportCrashStats();
            crashApi.resetCrashStats();
            crashApi.setMainProcess();// 直接标识为主进程
            crashApi.setForeground(true);
        }
    }

    // 设置上传日志时附带的头信息
    private void addHeaderInfos() {
        if (crashApi != null) {
            // The module header combines version and build sequence. Example: gameId 123, version
            // "1.2" and buildSeq "7" give key "module_mt123" with value "'ver:1.2/buildSeq:7'".
            // These fields are fixed for the session; values that change, such as memory and
            // network, are added at crash time in onGetCallbackInfo.
            crashApi.addHeaderInfo("module_mt" + gameId, "'ver:" + gameVerName + "/buildSeq:" + buildSeq + "'");
            crashApi.addHeaderInfo(KEY_GAME_ID, String.valueOf(gameId));
            crashApi.addHeaderInfo(KEY_GAME_NAME, AppUtil.getApplicationName());
            crashApi.addHeaderInfo(KEY_VERSION_NAME, gameVerName);
            crashApi.addHeaderInfo(KEY_VERSION_CODE, gameVerCode);
            crashApi.addHeaderInfo(KEY_VE, PrefStore.versionStore.get("cn.dallevan.pref.cver", ""));
            crashApi.addHeaderInfo(KEY_CHANNEL_ID, channelId);
            crashApi.addHeaderInfo(KEY_CHANNEL_VER, channelVer);
            crashApi.addHeaderInfo(KEY_PKG_NAME, PackageUtil.getPackageName());
            crashApi.addHeaderInfo(KEY_IMEI, DeviceUtil.getIMEI());
            crashApi.addHeaderInfo(KEY_IMSI, DeviceUtil.getIMSI());
            crashApi.addHeaderInfo(KEY_MAC, DeviceUtil.getMAC());
            crashApi.addHeaderInfo(KEY_MODEL, DeviceUtil.getModel());
            crashApi.addHeaderInfo(KEY_BRAND, DeviceUtil.getModelBrand());
            crashApi.addHeaderInfo(KEY_RES_X, String.valueOf(DeviceUtil.getDeviceWidth()));
            crashApi.addHeaderInfo(KEY_RES_Y, String.valueOf(DeviceUtil.getDeviceHeight()));
            crashApi.addHeaderInfo(KEY_SI, PrefStore.sessionPrefs.get("cn.dallevan.pref.si", ""));
            crashApi.addHeaderInfo(KEY_OS, "android");
            crashApi.addHeaderInfo(KEY_OS_VER, String.valueOf(android.os.Build.VERSION.SDK_INT));//	系统版本
            crashApi.addHeaderInfo(KEY_FR, "API Level-" + android.os.Build.VERSION.SDK + " - " + Build.MANUFACTURER + " " + Build.MODEL + "-" + Build.VERSION.RELEASE);//	API版本、厂商、机型、系统版本
            crashApi.addHeaderInfo(KEY_UUID, DeviceUtil.getInstallId());
            crashApi.addHeaderInfo(KEY_ICCID, DeviceUtil.getSimSerialNumber());//添加卡iccid
            crashApi.addHeaderInfo(KEY_OPERATOR, DeviceUtil.getSimOperatorName());
        }
    }

    // 客户端退出处理，调用这个方法
    @Override
    public void exit() {
        // Only tells the SDK about a normal exit once init has created the instance.
        if (crashApi != null) {
            crashApi.onExit();
            LogHelper.d(TAG, "退出成功");
        }
    }

    // 上传本地的log日志
    private void uploadPendingLogs() {
        // Runs the upload on the DownloadExecutor so the network work does not block init's
        // caller. crashApi is checked again inside the task when it runs.
        DownloadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // 上传本地的log日志
                if (crashApi != null) {
                    crashApi.uploadCrashLogs();
                }

            }
        });
    }

    // 崩溃sdk的回调接口
    // java崩溃时还需要调用被替换下来的原始handler处理
    private ICrashClient crashClient = new ICrashClient() {
        // 产生崩溃回调
        @Override
        public void onLogGenerated(File logFile, String logId) {
            // LogHelper.exit() runs before the handlers are forwarded. For Java crashes the
            // exception is handed first to the handler saved for the current thread, then to the
            // saved global handler, so both can run for one crash. Native and other log ids are
            // only counted.
            LogHelper.d(TAG, "产生崩溃文件 : " + logFile.getName());
            CrashStats.statLogGenerated(logId, logFile.getName());
            LogHelper.exit();
            // java崩溃时调用原始的handler
            if ("java".equals(logId) && crashApi != null) {
                Throwable e = crashApi.getUncaughtException();
                if (e != null) {
                    // This entry exists only if insureCrashHandler replaced a handler set on this
                    // particular thread.
                    Thread.UncaughtExceptionHandler threadHandler = threadHandlers.get(Thread.currentThread());
                    if (threadHandler != null) {
                        threadHandler.uncaughtException(Thread.currentThread(), e);
                    }
                    if (defaultHandler != null) {
                        defaultHandler.uncaughtException(Thread.currentThread(), e);
                    }
                }
            }
        }

        // 上传日志前回调，返回要上传的文件
        @Override
        public File onBeforeUploadLog(File logFile) {
            // Returns the same file, so every log is uploaded unchanged.
            LogHelper.d(TAG, "准备上传文件 : " + logFile.getName());
            return logFile;
        }

        // SDK重启回调
        @Override
        public void onCrashRestarting(boolean needsUnexpCrash) {
            Log.d(TAG, "崩溃sdk正在重启");
        }

        // 崩溃统计回调
        @Override
        public boolean onAddCrashStats(final String processName, int type, int count) {
            // Zero counts are skipped; the method returns true in every case.
            if (count > 0) {
                reportCrashStats(processName, type, count);
            }
            return true;
        }

        @Override
        public String onGetCallbackInfo(String key) {
            // Runs when the SDK asks for info on a crash. It refreshes the changing state (user,
            // orientation, network, memory, storage, timestamp) as header fields rather than
            // returning it; the returned string is always empty.
            if (KEY_CUSTOM_JAVA.equals(key)) { // 自定义Java崩溃回调，补充崩溃时的状态信息
                crashApi.addHeaderInfo(KEY_USER_ID, PersistStore.get("ft_user_id", ""));
                crashApi.addHeaderInfo(KEY_ORIENT, DeviceUtil.isScreenL() ? "L" : "P");
                crashApi.addHeaderInfo(KEY_NET, NetworkUtil.getNetworkType().getName());
                crashApi.addHeaderInfo(KEY_NET_TYPE, String.valueOf(NetworkUtil.getNetworkType().getCode()));
                crashApi.addHeaderInfo(KEY_RAM, String.valueOf(DeviceUtil.getTotalMem()));
                crashApi.addHeaderInfo(KEY_FREE_MEM, String.valueOf(DeviceUtil.getFreeMem()));
                crashApi.addHeaderInfo(KEY_SDCARD, String.valueOf(DeviceUtil.getSdTotalSize()));
                crashApi.addHeaderInfo(KEY_FREE_SDCARD, String.valueOf(DeviceUtil.getSdAvailableSize()));
                crashApi.addHeaderInfo(KEY_CTIME, String.valueOf(System.currentTimeMillis()));
            }
            return "";
        }
    };

    // 根据上次退出类型上报启动统计
    private void reportExitType(int eType) {
        LogHelper.d(TAG, "exitType:" + eType);
        // Always records 100 for exit type 1 and 101 for any other type. Types 2 to 6 then add one
        // more code. Example: type 3 records 101 and then 105, while type 1 records only 100.
        if (eType != 1) {
            CrashStats.statStartResult(101);
        } else {
            CrashStats.statStartResult(100);
        }
        switch (eType) {
            case 2:
                CrashStats.statStartResult(104);
                break;
            case 3:
                CrashStats.statStartResult(105);
                break;
            case 4:
                CrashStats.statStartResult(106);
                break;
            case 5:
                CrashStats.statStartResult(102);
                break;
            case 6:
                CrashStats.statStartResult(103);
                break;
            default:
                break;
        }
    }

    // 上报本进程的崩溃统计数
    private void reportCrashStats(final String processName, int type, final int count) {
        // Counts for other processes are ignored; only the process named like the package is
        // reported. The labels in the log lines give the meaning of each type.
        if (!TextUtils.isEmpty(processName) && processName.equals(PackageUtil.getPackageName())) {
            switch (type) {
                case 7:
                    LogHelper.d(TAG, "jni前台崩溃数：" + count);
                    CrashStats.statCrash("crash_fg", "native", count);
                    break;
                case 8:
                    LogHelper.d(TAG, "jni后台崩溃数：" + count);
                    CrashStats.statCrash("crash_bg", "native", count);
                    break;
                case 3:
                    LogHelper.d(TAG, "java前台崩溃数：" + count);
                    CrashStats.statCrash("crash_fg", "java", count);
                    break;
                case 4:
                    LogHelper.d(TAG, "java后台崩溃数：" + count);
                    CrashStats.statCrash("crash_bg", "java", count);
                    break;
                case 11:
                    LogHelper.d(TAG, "unexp前台崩溃数：" + count);
                    CrashStats.statCrash("crash_fg", "unexp", count);
                    break;
                case 10:
                    LogHelper.d(TAG, "anr崩溃数：" + count);
                    CrashStats.statAnr(count);
                    break;
                case 2:
                    LogHelper.d(TAG, "前台崩溃总数：" + count);
                    CrashStats.statForegroundTotal(count);
                    break;
                default:
                    break;
            }
            // Runs for every type of this process, including the ones the switch skips, so the raw
            // type and count are always recorded.
            CrashStats.statCrashCount(type, count);
        }
    }

    // 加载crashsdk.so库，so文件路径在context.getFilesDir()/../lib/下
    private void loadCrashSo(Context mContext) {
        boolean isSoLoaded = false;
        try {
            // Example: a files dir of "/data/data/pkg/files" gives
            // "/data/data/pkg/lib/libcrashsdk.so".
            String path = mContext.getFilesDir().getParent() + File.separator + "lib" + File.separator + "libcrashsdk" + ".so";
            File file = new File(path);
            if (file.exists() && file.canRead()) {
                System.load(path);
            } else {
                // If that file is missing or unreadable, the library is loaded by name, which
                // resolves to libcrashsdk.so on the system library path.
                System.loadLibrary("crashsdk");
            }
            isSoLoaded = true;
        } catch (Throwable e1) {
            // Throwable is caught because load failures arrive as errors such as
            // UnsatisfiedLinkError. A failure here does not stop init.
            LogHelper.e(TAG, e1.getMessage());
        }
        /** 加载成功后告知CrashSDK */
        if (isSoLoaded && crashApi != null) {
            // The SDK is told the library is loaded only after a successful load.
            crashApi.crashSoLoaded();
        }
    }

    // 确保崩溃sdk的handler没有被替换，被替换下来的handler保存起来
    @Override
    public void insureCrashHandler(Thread thread) {
        // Does nothing until init has recorded crashHandler. If the global handler was replaced,
        // the replacement is saved as defaultHandler and the SDK handler is put back; the same is
        // done for the given thread's own handler. onLogGenerated later forwards Java crashes to
        // each saved handler. Calling it again is harmless, since a handler equal to crashHandler
        // is left alone.
        if (crashHandler != null) {
            Thread.UncaughtExceptionHandler defaultCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
            if (defaultCrashHandler != null && !defaultCrashHandler.equals(crashHandler)) {
                defaultHandler = defaultCrashHandler;
                Thread.setDefaultUncaughtExceptionHandler(crashHandler);
            }
            if (thread != null) { // 线程单独设置的handler也替换回来
                Thread.UncaughtExceptionHandler threadHandler = thread.getUncaughtExceptionHandler();
                if (threadHandler != null && !threadHandler.equals(crashHandler)) {
                    // Each thread keeps only its latest replaced handler.
                    threadHandlers.put(thread, threadHandler);
                    thread.setUncaughtExceptionHandler(crashHandler);
                }
            }
        }
    }

    @Override
    public Thread.UncaughtExceptionHandler getUncaughtExceptionHandler() {
        // Returns null until init has read the SDK handler.
        return this.crashHandler;
    }
}
