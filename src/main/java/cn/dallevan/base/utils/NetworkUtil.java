/*
 * Classifies the device's current connection from the ConnectivityManager's active network.
 * activeNetwork gives null when there is no app context, no connectivity service or no active
 * network, and both public checks treat that null as no connection. getNetworkType then narrows a
 * connected network to Wi-Fi, a mobile generation or UNKNOWN, each with a string name and a
 * numeric code.
 */
package cn.dallevan.base.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * 网络状态
 */
public class NetworkUtil {

    /**
     * Each constant carries a lower-case name and a code; codes 0 to 5 follow the generations, and
     * UNKNOWN jumps to 9.
     */
    public enum NetworkType {
        NONE("none", 0),
        WIFI("wifi", 1),
        MOBILE_2G("2g", 2),
        MOBILE_3G("3g", 3),
        MOBILE_4G("4g", 4),
        MOBILE_5G("5g", 5),
        UNKNOWN("unknown", 9);

        private final String name;
        private final int code;

        NetworkType(String name, int code) {
            this.name = name;
            this.code = code;
        }

        public String getName() {
            return name;
        }

        public int getCode() {
            return code;
        }
    }

    @SuppressWarnings("deprecation")
    private static NetworkInfo activeNetwork() {
        Context context = AppContextHelper.appContext();
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and a missing active network both end in a null result here.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    @SuppressWarnings("deprecation")
    public static boolean isNetworkAvailable() {
        NetworkInfo info = activeNetwork();
        // A network that exists but is still connecting or is disconnected gives false.
        return info != null && info.isConnected();
    }

    /**
     * The connected network's type; a mobile network is classed by its radio technology.
     */
    @SuppressWarnings("deprecation")
    public static NetworkType getNetworkType() {
        NetworkInfo info = activeNetwork();
        // Null and unconnected both yield NONE, matching the false that isNetworkAvailable gives
        // for them.
        if (info == null || !info.isConnected()) {
            return NetworkType.NONE;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return NetworkType.WIFI;
        }
        // Types other than Wi-Fi and mobile, such as Ethernet or Bluetooth, are reported as
        // UNKNOWN rather than guessed at.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return NetworkType.UNKNOWN;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return NetworkType.MOBILE_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return NetworkType.MOBILE_3G;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return NetworkType.MOBILE_4G;
            case TelephonyManager.NETWORK_TYPE_NR:
                return NetworkType.MOBILE_5G;
            // A subtype the switch does not list, including NETWORK_TYPE_UNKNOWN (0) or a newer
            // radio, gives UNKNOWN.
            default:
                return NetworkType.UNKNOWN;
        }
    }
}
