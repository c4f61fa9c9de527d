/*
 * Static readers of device and install facts: telephony and Wi-Fi identifiers, build strings,
 * screen size and orientation, memory and external storage sizes, a persisted random id and an
 * install id. Most methods check AppContextHelper.appContext() first and, when it is null, return
 * a fallback without querying. The fallbacks differ: an empty string, "0" or 0. System services
 * come from AppContextHelper, and the storage methods rely on StorageUtil to say whether the card
 * is mounted. Only the id from getUUID is kept between calls, in shared preferences.
 */
package cn.dallevan.base.utils;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

/**
 * 设备相关信息
 */
public class DeviceUtil {

    /***
     * 获取手机的IMEI号。Device ID (e.g., IMEI for GSM and MEID or for CDMA
     * phones. 获取不到时返回空串。
     * @return IMEI
     */
    public static String getIMEI() {
        String imei = "";
        if (AppContextHelper.appContext() != null) {
            try {
                TelephonyManager tm = AppContextHelper.telephonyManager();
                // Any exception, a SecurityException included, is printed and leaves the empty
                // string; a null device id is also turned into the empty string.
                imei = tm.getDeviceId();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (imei == null) {
                imei = "";
            }
        }
        return imei;
    }

    /*** 获取IMSI号。
     * @return IMSI
     */
    public static String getIMSI() {
        String imsi = "";
        if (AppContextHelper.appContext() != null) {
            try {
                TelephonyManager tm = AppContextHelper.telephonyManager();
                // Unlike getIMEI, a null subscriber id is returned as it is, so callers can get
                // null as well as the empty string.
                imsi = tm.getSubscriberId();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return imsi;
    }

    /**
     * 获取android_id。
     *
     * @return android_id，获取不到时为空串
     */
    public static String getAndroidId() {
        // There is no context check here: contentResolver() is used directly, and only a null
        // result becomes the empty string.
        String androidId = Settings.Secure.getString(AppContextHelper.contentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null) {
            androidId = "";
        }
        return androidId;
    }

    /*** 获取wifi的mac地址。
     * @return mac地址
     */
    public static String getMAC() {
        String macAddress = "";
        if (AppContextHelper.appContext() != null) {
            try {
                WifiManager wifi = AppContextHelper.wifiManager();
                // A null WifiManager or a null connection info keeps the empty string; an
                // exception is printed and also keeps it.
                WifiInfo wifiInfo = (wifi == null) ? null : wifi.getConnectionInfo();
                if (wifiInfo != null) {
                    macAddress = wifiInfo.getMacAddress();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return macAddress;
    }

    /***
     * 获取手机型号  ep:SM900
     * @return 型号
     */
    public static String getModel() {
        return android.os.Build.MODEL;
    }


    /***
     * 获取手机系统版本  ep:4.2.2
     */
    public static String getSystemVersion() {
        return android.os.Build.VERSION.RELEASE;
    }


    /***
     * 获取手机生产厂商，品牌(区分大小写) ep:samsung
     */
    public static String getModelBrand() {
        return android.os.Build.BRAND;
    }

    /**
     * 获取设备的唯一标示，如果是第一次请求，就是生成一个唯一标示，并保存
     *
     * @return 唯一标示
     */
    public static String getUUID() {
        String uuid = "";
        String key = "uuid";
        SharedPreferences sharedPreferences = null;
        if (AppContextHelper.appContext() != null) {
            // Kept in the private "dallevan" preferences under "uuid". It is generated once and then
            // reused until the app's data is cleared. Returns "" when there is no context.
            sharedPreferences = AppContextHelper.appContext().getSharedPreferences("dallevan", Context.MODE_PRIVATE);

            // contains is checked instead of testing for an empty value, so a stored empty string
            // is returned as is and not replaced by a new id.
            if (sharedPreferences.contains(key)) {
                uuid = sharedPreferences.getString(key, "");
            } else {
                uuid = UUID.randomUUID().toString();
                // commit writes synchronously before the id is returned, so later calls read the
                // same stored value.
                sharedPreferences.edit().putString(key, uuid).commit();
            }
        }

        return uuid;
    }


    /*** 获取手机的电话号码
     *
     * @return 电话号码
     */
    public static String getPhoneNumber() {
        String phoneNumber;
        if (AppContextHelper.appContext() == null) {
            // A missing context gives "0", not the empty string; otherwise getLine1Number's result
            // is passed through unchanged.
            phoneNumber = "0";
        } else {
            TelephonyManager tm = AppContextHelper.telephonyManager();
            phoneNumber = tm.getLine1Number();
        }
        return phoneNumber;
    }

    /*** 获取屏幕宽度
     *
     * @return 宽度
     */
    @SuppressWarnings("deprecation")
    public static int getDeviceWidth() {
        int width;
        // Both size methods read the default display through deprecated getters, which is why the
        // warning is suppressed, and return 0 when there is no context.
        if (AppContextHelper.appContext() == null) {
            width = 0;
        } else {
            Display display = AppContextHelper.windowManager().getDefaultDisplay();
            width = display.getWidth();
        }
        return width;
    }

    /*** 获取屏幕高度
     *
     * @return 高度
     */
    @SuppressWarnings("deprecation")
    public static int getDeviceHeight() {
        int height;
        if (AppContextHelper.appContext() == null) {
            height = 0;
        } else {
            Display display = AppContextHelper.windowManager().getDefaultDisplay();
            height = display.getHeight();
        }
        return height;
    }

    /**
     * 是否是横屏模式
     *
     * @return 横屏时返回true
     */
    public static boolean isScreenL() {
        boolean isL = false;
        if (AppContextHelper.appContext() != null) {
            // Only ORIENTATION_LANDSCAPE counts; portrait, an undefined orientation or a missing
            // context give false.
            isL = (AppContextHelper.resources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        }
        return isL;
    }


    /** 获取当前时间
     * @return 东八区时间字符串
     */
    public static String getCurrentTime() {
        // A new formatter is built on every call, and its zone is fixed at GMT+08:00 whatever zone
        // the device uses, so the string is the same on any device at the same instant.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HHmmss");
        format.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
        return format.format(new Date());

    }

    /**
     * 获取安装Id
     *
     * @return 安装Id
     */
    @TargetApi(9)
    public static String getInstallId() {
        String id = "";
        // Above API 9 the id is the package's firstInstallTime in milliseconds as a decimal
        // string; at 9 or below it is the inode of the lib entry under StorageUtil's data path, or
        // "-1" if that read fails.
        if (android.os.Build.VERSION.SDK_INT > 9) {
            String packageName;
            try {
                packageName = AppContextHelper.appContext().getPackageName();
                PackageInfo info = AppContextHelper.appContext().getPackageManager().getPackageInfo(packageName, 0);
                id = String.valueOf(info.firstInstallTime);
            } catch (PackageManager.NameNotFoundException e) {
                // A NameNotFoundException is printed and leaves the empty string.
                e.printStackTrace();
            }
        } else {
            id = String.valueOf(DeviceUtil.getiNode(StorageUtil.getDataPath() + File.separator + "lib"));

        }
        return id;
    }

    /**
     * 获取安装Id
     *
     * @return 安装Id
     */
    @TargetApi(9)
    public static String getInstallId(Context context) {
        // Same steps as getInstallId(), but the package lookup uses the caller's context and does
        // not read AppContextHelper.
        String id = "";
        if (android.os.Build.VERSION.SDK_INT > 9) {
            String packageName;
            try {
                packageName = context.getPackageName();
                PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
                id = String.valueOf(info.firstInstallTime);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            id = String.valueOf(DeviceUtil.getiNode(StorageUtil.getDataPath() + File.separator + "lib"));

        }
        return id;
    }

    /**
     * Reads a file's inode number by reflection on android.os.FileUtils.getFileStatus, which fills
     * a FileStatus object; returns -1 if a class, method or field is missing, if the call returns
     * false, or if any step throws.
     */
    public static int getiNode(String filePath) {
        int result = -1;
        try {
            Class<?> FileUtils = Class.forName("android.os.FileUtils");
            Class<?> FileStatusClz = Class.forName("android.os.FileUtils$FileStatus");

            Method getFileStatus = FileUtils.getMethod("getFileStatus", String.class, FileStatusClz);

            Object obj = FileStatusClz.newInstance();
            // getFileStatus fills obj in place, and ino is read only when the call returns true.
            boolean success = (Boolean) getFileStatus.invoke(FileUtils.newInstance(), filePath, obj);
            if (success) {
                Field ino = FileStatusClz.getField("ino");
                result = ino.getInt(obj);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 设备总内存
     *
     * @return 单位：字节
     */
    public static long getTotalMem() {
        long totalMem = 0;
        if (AppContextHelper.appContext() != null) {
            // MemoryInfo.totalMem exists only from API 16, so older releases and a missing context
            // both return 0.
            if (android.os.Build.VERSION.SDK_INT >= 16) {
                ActivityManager am = AppContextHelper.activityManager();
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(mi);
                totalMem = mi.totalMem;
            }
        }
        return totalMem;
    }

    /**
     * 可分配的内存
     *
     * @return 单位：字节
     */
    public static long getFreeMem() {
        long freeMem = 0;
        if (AppContextHelper.appContext() != null) {
            if (android.os.Build.VERSION.SDK_INT >= 16) {
                ActivityManager am = AppContextHelper.activityManager();
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(mi);
                // Same gate as getTotalMem: 0 below API 16 or without a context; otherwise
                // availMem as reported by the system.
                freeMem = mi.availMem;
            }
        }
        return freeMem;
    }

    /**
     * sim卡的序列号
     *
     * @return 序列号
     */
    public static String getSimSerialNumber() {
        String simSerial;
        if (AppContextHelper.appContext() == null) {
            // As in getPhoneNumber, "0" stands for a missing context, while the telephony result
            // is passed through even if it is null.
            simSerial = "0";
        } else {
            TelephonyManager tm = AppContextHelper.telephonyManager();
            simSerial = tm.getSimSerialNumber();
        }
        return simSerial;
    }

    /**
     * 获取sim卡 运营商名字
     *
     * @return 运营商名字
     */
    public static String getSimOperatorName() {
        String simOperatorName;
        if (AppContextHelper.appContext() == null) {
            simOperatorName = "0";
        } else {
            TelephonyManager tm = AppContextHelper.telephonyManager();
            simOperatorName = tm.getSimOperatorName();
        }
        return simOperatorName;
    }

    /**
     * 内置SD卡的总空间
     *
     * @return 单位：字节
     */
    public static long getSdTotalSize() {
        long size;
        // When StorageUtil reports no mounted card, the result is 0 and StatFs is never created.
        if (!StorageUtil.isSDCardMouted()) {
            size = 0L;
        } else {
            File sdcardDir = Environment.getExternalStorageDirectory();
            StatFs sf = new StatFs(sdcardDir.getPath());
            long blockSize = sf.getBlockSize();
            long blockCount = sf.getBlockCount();
            // Both factors are held as long before multiplying, so 4096-byte blocks times
            // 2,000,000 blocks gives 8,192,000,000 without overflowing int.
            size = blockSize * blockCount;
        }
        return size;
    }

    /**
     * 内置SD卡的可用空间
     *
     * @return 单位：字节
     */
    public static long getSdAvailableSize() {
        long size;
        if (!StorageUtil.isSDCardMouted()) {
            size = 0L;
        } else {
            File sdcardDir = Environment.getExternalStorageDirectory();
            StatFs sf = new StatFs(sdcardDir.getPath());
            long blockSize = sf.getBlockSize();
            long availCount = sf.getAvailableBlocks();
            // Counts only blocks available to apps, so it can be smaller than the card's total
            // free blocks.
            size = availCount * blockSize;
        }
        return size;
    }

}
