/*
 * Tests ApplicationUtil's queries against Robolectric's shadowed system services. The shadowed
 * ActivityManager supplies the process list for the foreground check and the task list for the top
 * activity and background checks. The KeyguardManager's restricted input mode drives
 * isScreenLocked. A toast is read back after the main looper runs.
 */
package cn.dallevan.base.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ApplicationUtilTest {
    private Application app;
    private ActivityManager am;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppContextHelper.init(app);
        am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
    }

    /**
     * Replaces the process list with a single entry for this package and pid that carries the
     * given importance.
     */
    private void ownProcess(int importance) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), android.os.Process.myPid(), null);
        info.importance = importance;
        shadowOf(am).setProcesses(Collections.singletonList(info));
    }

    @Test
    public void foregroundFollowsOwnProcessImportance() {
        // VISIBLE must count as foreground, and CACHED must not.
        ownProcess(ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE);
        assertTrue(ApplicationUtil.isForegroundRunning());
        ownProcess(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        assertFalse(ApplicationUtil.isForegroundRunning());
    }

    @Test
    public void topComponentAndTasksComeFromRunningTasks() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // No running tasks have been set yet, so there is no top component.
        assertNull(ApplicationUtil.getTopComponent());
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, Activity.class);
        task.baseActivity = new ComponentName("other.app", "other.app.Main");
        shadowOf(am).setTasks(Collections.singletonList(task));
        // The top activity's class matches the built activity, so isTopActivity is true. The
        // result of isBackgroundRunning then depends only on baseActivity.
        assertTrue(ApplicationUtil.isTopActivity(activity));
        assertFalse(ApplicationUtil.isBackgroundRunning());
        // With the base set to this app's own component, isBackgroundRunning turns true. With
        // another app's base, it was false.
        task.baseActivity = task.topActivity;
        assertTrue(ApplicationUtil.isBackgroundRunning());
    }

    @Test
    public void screenLockAndToast() {
        KeyguardManager km = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        // Restricted input mode is what isScreenLocked reads as locked.
        shadowOf(km).setinRestrictedInputMode(true);
        assertTrue(ApplicationUtil.isScreenLocked());

        ApplicationUtil.toast("saved");
        // The toast is shown through the main looper, so it must be idled before it can be read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("saved", ShadowToast.getTextOfLatestToast());
    }
}
