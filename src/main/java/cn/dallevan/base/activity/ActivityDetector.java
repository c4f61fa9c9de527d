/*
 * Counts the activities of the current Application that have started but not yet stopped, and
 * tells every added Callback when that count leaves zero (foreground) or returns to zero
 * (background). getInstance makes the single instance lazily and, on every call, binds it to the
 * context that AppContextHelper holds. So AppContextHelper.init must run before tracking can
 * begin. Callbacks run synchronously inside the lifecycle events.
 */
package cn.dallevan.base.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import cn.dallevan.base.utils.AppContextHelper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the app's activities and tells its callbacks when the app goes to the foreground (the
 * first activity started) or to the background (the last one stopped).
 */
public class ActivityDetector {

    public interface Callback {
        void onForegroundChanged(boolean isForeground);
    }

    /**
     * Does nothing; extend it and override what is needed.
     */
    public static class SimpleCallback implements Callback {
        @Override
        public void onForegroundChanged(boolean isForeground) {
        }
    }

    private static ActivityDetector instance;

    /**
     * A CopyOnWriteArrayList lets notifyForeground iterate while another thread adds callbacks; a
     * callback added during a notification is not seen by that pass.
     */
    private final List<Callback> callbacks = new CopyOnWriteArrayList<Callback>();
    private Application application;
    /**
     * Activities started and not yet stopped in the followed application; reset to 0 when another
     * application is followed.
     */
    private int started;

    /**
     * The one instance, following the application that AppContextHelper holds now.
     */
    public static synchronized ActivityDetector getInstance() {
        if (instance == null) {
            instance = new ActivityDetector();
        }
        // Runs on every call, so a later init with a different Application moves the registration;
        // while the context is still null nothing is registered.
        instance.follow(AppContextHelper.appContext());
        return instance;
    }

    private void follow(Context context) {
        // Only an Application can register lifecycle callbacks, and the identity check keeps the
        // same one from being registered twice.
        if (context instanceof Application && context != application) {
            if (application != null) {
                application.unregisterActivityLifecycleCallbacks(lifecycle);
            }
            application = (Application) context;
            started = 0;
            application.registerActivityLifecycleCallbacks(lifecycle);
        }
    }

    public void addCallback(Callback callback) {
        if (callback != null) {
            callbacks.add(callback);
        }
    }

    private void notifyForeground(boolean isForeground) {
        for (Callback callback : callbacks) {
            callback.onForegroundChanged(isForeground);
        }
    }

    private final Application.ActivityLifecycleCallbacks lifecycle = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityStarted(Activity activity) {
            // Post-increment, so only the move from 0 to 1 notifies: A starts (0 to 1,
            // foreground), then B starts before A stops (1 to 2, silent).
            if (started++ == 0) {
                notifyForeground(true);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // The guard keeps the count from going negative when an activity stops that started
            // before registration; B stops (2 to 1, silent), then A stops (1 to 0, background).
            if (started > 0 && --started == 0) {
                notifyForeground(false);
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };
}
