/*
 * Collects the client and device description that RequestBuilder sends as the "client" part of
 * each request. A single instance, made lazily, reads the stored version, game, channel and
 * session values plus Build data once. Only the session id is read again later, and only while it
 * is still empty. The nested DeviceInfo gathers hardware, network and screen values when
 * ClientInfo is constructed, and the @SerializedName keys give the short names used in the JSON.
 */
package cn.dallevan.ftimpl.protocol;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import cn.dallevan.base.utils.AppContextHelper;
import cn.dallevan.base.utils.DeviceUtil;
import cn.dallevan.base.utils.NetworkUtil;
import cn.dallevan.base.utils.StringUtil;
import cn.dallevan.base.utils.persist.PersistStore;
import cn.dallevan.base.utils.pref.PrefStore;
import cn.dallevan.base.utils.zip.ZipChannelHelper;

public class ClientInfo {
    @Expose
    @SerializedName("ve")
    private String clientVersion;
    @Expose
    @SerializedName("os")
    private final String osName;
    @Expose
    @SerializedName("fr")
    private final String systemInfo;
    @Expose
    @SerializedName("gameId")
    private String gameId;
    @Expose
    @SerializedName("channelId")
    private String channelId;
    @Expose
    @SerializedName("si")
    private String sessionId;
    @Expose
    @SerializedName("ex")
    private DeviceInfo deviceInfo;

    private ClientInfo() {
        this.clientVersion = PrefStore.versionStore.get("cn.dallevan.pref.cver", "");
        this.osName = "android";

        // system description, eg: "fr": "API Level-22 - Xiaomi 4LTE-5.1"
        StringBuilder sb = new StringBuilder();
        // Build.VERSION.SDK is the API level as a string.
        sb.append("API Level-").append(Build.VERSION.SDK)
                .append(" - ")
                .append(Build.MANUFACTURER).append(" ")
                .append(Build.MODEL).append("-")
                .append(Build.VERSION.RELEASE);
        this.systemInfo = sb.toString();

        // String.valueOf turns a null stored value into the text "null", while channelId below
        // stays null; a stored channel value that is not a String would make the cast throw.
        this.gameId = String.valueOf(PersistStore.get("ft_game_id"));
        this.channelId = (String) PersistStore.get("ft_channel_id");

        // May be empty at first; getInstance fills it in once a session id has been stored.
        this.sessionId = PrefStore.sessionPrefs.get("cn.dallevan.pref.si", "");
        this.deviceInfo = new DeviceInfo();
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    /**
     * Returns the constant rather than the field; both hold "android".
     */
    public String getOsName() {
        return "android";
    }

    public String getSystemInfo() {
        return systemInfo;
    }

    public String getGameId() {
        return gameId;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getPlatform(){
        return "android";
    }

    public String getSystemDescription() {
        return systemInfo;
    }

    private static ClientInfo instance = null;

    /**
     * Creates the instance on the first call and retries the session id on every call; all other
     * fields keep the values read at creation.
     */
    public static ClientInfo getInstance() {
        if (instance == null) {
            instance = new ClientInfo();
        }
        instance.refreshSessionId();

        return instance;
    }

    /**
     * A non-empty id is never replaced, so a later change to the stored id is not picked up by
     * this instance.
     */
    private void refreshSessionId() {
        if (StringUtil.isEmpty(sessionId)) {
            sessionId = PrefStore.sessionPrefs.get("cn.dallevan.pref.si", "");
        }
    }

    public static class DeviceInfo {
        @Expose
        @SerializedName("imei")
        private String imei;
        @Expose
        @SerializedName("imsi")
        private String imsi;
        @Expose
        @SerializedName("model")
        private String model;
        @Expose
        @SerializedName("mf")
        private String manufacturer;
        @Expose
        @SerializedName("net")
        private String networkType;
        @Expose
        @SerializedName("mobile")
        private String mobile;
        @Expose
        @SerializedName("resX")
        private String screenWidth;
        @Expose
        @SerializedName("resY")
        private String screenHeight;
        @Expose
        @SerializedName("mac")
        private String macAddress;
        @Expose
        @SerializedName("orient")
        private String orientation;

        @Expose
        @SerializedName("subChannelId")
        private String subChannelId;

        public DeviceInfo() {
            super();

            // Each value is read once here, so it reflects the device at the moment ClientInfo was
            // first created.
            this.networkType = NetworkUtil.getNetworkType().getName();
            this.imei = DeviceUtil.getIMEI();
            this.imsi = DeviceUtil.getIMSI();
            this.model = Build.MODEL;
            this.manufacturer = Build.MANUFACTURER;
            // Always sent as an empty string.
            this.mobile = "";
            Resources resources = AppContextHelper.resources();
            // Pixel sizes are sent as decimal strings, for example 1080 becomes "1080".
            this.screenWidth = String.valueOf(resources.getDisplayMetrics().widthPixels);
            this.screenHeight = String.valueOf(resources.getDisplayMetrics().heightPixels);
            this.macAddress = DeviceUtil.getMAC();

            this.orientation = currentOrientation();

            this.subChannelId = ZipChannelHelper.getSubChannel(AppContextHelper.appContext());
        }

        private static String currentOrientation() {
            // Any orientation other than portrait, including an undefined one, is reported as "L".
            if (AppContextHelper.resources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                return "P";
            } else {
                return "L";
            }
        }

        public String getNetworkType() {
            return networkType;
        }

        public String getImei() {
            return imei;
        }

        public String getImsi() {
            return imsi;
        }

        public String getMacAddress() {
            return macAddress;
        }

        public String getModel() {
            return model;
        }
    }
}
