package com.ds.base.wa.component;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ds.base.wa.WaEntry;
import com.ds.base.wa.app.WaApplication;
import com.ds.base.wa.thread.ThreadHelper;

/**
 * Runs one upload marked FLAG_SERVICE for each start, then stops.
 */
public class WaStatService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (WaApplication.getInstance() != null) {
            WaEntry.sendMessage(WaEntry.MSG_UPLOAD, WaEntry.FLAG_SERVICE);
        }
        // the wa thread runs its tasks in order: this comes after the upload
        ThreadHelper.post(0, new Runnable() {
            @Override
            public void run() {
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }
}
