/*
 * Static helpers that ask the system about this app: whether its package owns one of the recent
 * tasks, whether its process is in the foreground or visible, which activity is on top, and
 * whether the keyguard is restricting input. A toast helper is also included, and it posts its
 * work through UIHandler. Every query gets its context or ActivityManager from AppContextHelper,
 * so that helper must be ready before any call. isForegroundRunning and isTopActivity both use
 * getTopComponent, but isForegroundRunning uses it only before M and reads process importance from
 * M on.
 */
package cn.dallevan.base.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.widget.Toast;

import java.util.List;

/**
 * 应用相关工具类
 */
public class ApplicationUtil {

    /**
     * Read once when the class loads; isForegroundRunning looks for this pid in the running
     * process list to find this process's entry.
     */
    private static final int MY_PID = android.os.Process.myPid();

    /**
     * 使用系统提示方式toast
     *
     * @param toastText 提示文本
     */
    @Deprecated
    public static void toast(final String toastText) {
        // 在主线程中显示toast
        UIHandler.post(new Runnable() {
            @Override
            public void run() {
                // The Runnable captures toastText, so the parameter is final, and the toast is
                // built from the application context rather than an activity.
                Toast toast = Toast.makeText(AppContextHelper.appContext(), toastText, Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

    /**
     * 当前应用是否有任务在运行（检查最近的100个任务的根Activity是否属于当前应用）
     *
     * @return 找到属于当前应用的任务时返回true
     */
    @Deprecated
    public static boolean isBackgroundRunning() {
        boolean isBgRunning = false;
        String currentPackageName = AppContextHelper.appContext().getPackageName();
        // Only the base (root) activity of each task is compared, so a task rooted in another
        // app's activity does not count; a null or empty list gives false.
        List<ActivityManager.RunningTaskInfo> list = AppContextHelper.activityManager().getRunningTasks(100);
        if (list != null && list.size() > 0) {
            for (ActivityManager.RunningTaskInfo runningTaskInfo : list) {
                if (runningTaskInfo.baseActivity.getPackageName().equals(currentPackageName)) {
                    isBgRunning = true;
                    break;
                }
            }
        }
        return isBgRunning;
    }

    /**
     * 当前应用程序是否正在前台运行，不代表当前应用的Activity是否处于顶层
     *
     * @return 处于前台或可见状态时返回true
     */
    public static boolean isForegroundRunning() {
        boolean isForeground = false;
        // Before M the package of the top task decides; from M on the importance of this app's own
        // process decides.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            ComponentName cn = getTopComponent();
            if (cn != null) {
                String currentPackageName = AppContextHelper.appContext().getPackageName();
                isForeground = cn.getPackageName().equals(currentPackageName);
            }
        } else {
            ActivityManager am = AppContextHelper.activityManager();
            List<ActivityManager.RunningAppProcessInfo> infos = am.getRunningAppProcesses();
            if (!CollectionUtil.isEmpty(infos)) {
                for (ActivityManager.RunningAppProcessInfo info : infos) {
                    // Only the entry whose pid matches this process counts; any importance other
                    // than foreground or visible leaves the result false.
                    if (info.pid == MY_PID) {
                        switch (info.importance) {
                            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND:
                            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE:
                                isForeground = true;
                                break;
                        }
                    }
                }
            }
        }
        return isForeground;
    }


    /**
     * 指定Activity是否处于顶层
     *
     * @param activity 要判断的Activity
     * @return 处于顶层时返回true
     */
    public static boolean isTopActivity(Activity activity) {
        boolean result = false;

        ComponentName cName = getTopComponent();

        if (cName != null) {
            // The fully qualified runtime class name must equal the top activity's class name
            // exactly; no top component gives false.
            String activityName = activity.getClass().getName();
            result = cName.getClassName().equals(activityName);
        }

        return result;
    }


    /**
     * 获取最顶层的Activity的ComponentName
     *
     * @return 顶层Activity的ComponentName，获取不到时为null
     */
    public static ComponentName getTopComponent() {
        ComponentName cName = null;
        // Asks for a single task and treats the first entry as the top one; returns null when the
        // list is null or empty or its entry is null.
        List<ActivityManager.RunningTaskInfo> list = AppContextHelper.activityManager().getRunningTasks(1);
        if (list != null && list.size() > 0) {
            ActivityManager.RunningTaskInfo runningTask = list.get(0);
            if (runningTask != null) {
                cName = runningTask.topActivity;
            }
        }
        return cName;
    }


    /**
     * 判断屏幕是否处于锁屏状态
     *
     * @return boolean
     */
    @SuppressWarnings("deprecation")
    public static boolean isScreenLocked() {
        KeyguardManager keyguardManager =
                (KeyguardManager) AppContextHelper.appContext().getSystemService(Context.KEYGUARD_SERVICE);
        // The result is true while the keyguard restricts input, and that is taken as the screen
        // being locked.
        return keyguardManager.inKeyguardRestrictedInputMode();
    }

}
