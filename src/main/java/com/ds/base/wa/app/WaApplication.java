/*
 * Keeps one registered application object and process-wide static state (context, upload period,
 * error code, user id), and drives periodic uploads. initialize must run first: it stores the
 * context and app, and inits ComponentManager. startAutoUpload then acts once: it calls
 * uploadPending, starts Dispatcher and, for a positive period, schedules an UploadTask that
 * reschedules itself on one shared Timer. Subclasses supply the key, server URL, headers, file
 * storage, compression, encryption and sending.
 */
package com.ds.base.wa.app;

import android.content.Context;
import android.os.Looper;

import com.ds.base.wa.WaEntry;
import com.ds.base.wa.component.ComponentManager;
import com.ds.base.wa.component.WaStatService;
import com.ds.base.wa.config.WaSetting;
import com.ds.base.wa.crypto.CryptoUtil;
import com.ds.base.wa.dispatch.Dispatcher;
import com.ds.base.wa.net.WaNet;
import com.ds.base.wa.thread.ThreadHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public abstract class WaApplication {

	/**
	 * Created lazily by the first startAutoUpload; each UploadTask schedules its successor on it,
	 * so all upload checks run on its single thread.
	 */
	private static Timer uploadTimer;

	/**
	 * Outcome of one send call: response bytes, code, any exception and retry count.
	 */
	public static class UploadResult {
		public byte[] data;
		public int code;
		public Exception exception;
		public int retryCount;
	}

	private static WaApplication instance = null;

	private static Context appContext = null;
	private static boolean inited = false;
	/**
	 * Delay in milliseconds as passed to Timer.schedule; zero or less means no timer is started.
	 */
	private static long autoUploadPeriod = 0;
	private static int lastErrorCode;
	private static String userId;

	public static void initialize(Context context, WaApplication app) {
		initialize(context, app, false);
	}

	public static void initialize(Context context, WaApplication app,
			boolean autoDisableUploadByService) {
		appContext = context;
		instance = app;
		ComponentManager.getInstance().init(context);
		WaSetting.setAutoDisableUploadByService(autoDisableUploadByService);
	}

	public static WaApplication getInstance() {
		return instance;
	}

	public static Context getContext() {
		return appContext;
	}

	private static class UploadTask extends TimerTask {
		@Override
		public void run() {
			// Time since the last upload decides the next delay. With period 60000 and 50000
			// elapsed, it waits 60000+100-50000 = 10100 ms; a negative gap, from the clock going
			// backwards, just waits a full period.
			long uploadedPeriod = System.currentTimeMillis()
					- WaNet.getLastUploadTime();
			if (uploadedPeriod < 0) {
				uploadTimer.schedule(new UploadTask(), autoUploadPeriod);
			} else if (uploadedPeriod >= autoUploadPeriod){
				WaEntry.sendMessage(WaEntry.MSG_UPLOAD);
				uploadTimer.schedule(new UploadTask(), autoUploadPeriod);
			} else {
				uploadTimer.schedule(new UploadTask(), autoUploadPeriod + 100 - uploadedPeriod);
			}
		}
	}

	public static void startAutoUpload() {
		// Returns silently until initialize has registered an app.
		if (null == instance) {
			return;
		}

		if (inited) {
			return;
		}

		// inited is read again under the class lock and set by the first start, so later calls
		// start no second upload chain.
		synchronized(WaApplication.class) {
			if (!inited && instance != null) {
				inited = true;
				instance.uploadPending();
				Dispatcher.start();
				if (autoUploadPeriod > 0) {
					if (uploadTimer == null) {
						uploadTimer = new Timer();
					}
					uploadTimer.schedule(new UploadTask(), autoUploadPeriod);
				}
			}
		}
	}

	public static void setAutoUploadPeriod(long period) {
		autoUploadPeriod = period;
	}

	/**
	 * Resetting to false lets the next startAutoUpload run its start steps again, scheduling one
	 * more task on the existing timer.
	 */
	public static void setInited(boolean inited) {
		WaApplication.inited = inited;
	}

	public static void setLastErrorCode(int lastErrorCode) {
		// 不在 ThreadHelper 的线程上调用时, 回调 setDeviceId("")
		if (ThreadHelper.getLooper() != Looper.myLooper()) {
			getInstance().setDeviceId("");
		}
		WaApplication.lastErrorCode = lastErrorCode;
	}

	public static int getLastErrorCode() {
		if (ThreadHelper.getLooper() != Looper.myLooper()) {
			getInstance().setDeviceId("");
		}
		return lastErrorCode;
	}

	public static void setUserId(String ap) {
		userId = ap;
	}

	public static String getUserId() {
		return userId;
	}

	public abstract String getAppKey();

	public abstract String getServerUrl();

	public abstract String getDeviceId();

	public abstract HashMap<String, String> getHeaders();

	public abstract void uploadPending();

	public abstract boolean saveToFile(byte[] data, File f);

	public abstract byte[] readFile(File f);

	public abstract String[] getFilterKeys();

	public abstract Class<? extends WaStatService> getStatServiceClass();

	public abstract byte[] compress(byte[] data);

	public abstract byte[] encrypt(byte[] data);

	/**
	 * 使用给定密钥对数据进行加密
	 */
	protected byte[] encryptData(byte[] data, byte[] encryptKey) {
		return CryptoUtil.encrypt(data, encryptKey);
	}

	public abstract byte[] decrypt(byte[] data);

	public abstract boolean isAutoUploadEnabled();

	/**
	 * Called with the URL and the bytes to upload.
	 */
	public abstract UploadResult send(String serverUrl, byte[] buff);

	public abstract boolean isDebugMode();

	public abstract void setDeviceId(String deviceId);
}
