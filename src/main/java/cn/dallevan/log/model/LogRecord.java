/*
 * Holds one log entry as a numeric type plus an ordered string map, which Gson names type and
 * keyValue. Each record gets a time entry when it is built. A set of shared device and session
 * values is read once when the class loads. mergeCommonParams copies those values in, and putExtra
 * refuses their keys so that other values cannot clash with them.
 */
package cn.dallevan.log.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import cn.dallevan.base.utils.Check;
import cn.dallevan.base.utils.StringUtil;
import cn.dallevan.base.utils.persist.PersistStore;
import cn.dallevan.base.utils.pref.PrefStore;
import cn.dallevan.ftimpl.protocol.ClientInfo;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class LogRecord {
    @Expose
    @SerializedName("type")
    public int logType;
    /**
     * Filled once in the static block, so values saved later, such as the session value, are not
     * seen here. fillSiIfAbsent reads the current session value instead.
     */
    private static final Map<String, String> commonParams = new LinkedHashMap<String, String>();

    static {
        commonParams.put("gameid", PersistStore.get("ft_game_id", 0).toString());
        commonParams.put("channelid", PersistStore.get("ft_channel_id", ""));
        commonParams.put("si", PrefStore.sessionPrefs.get("cn.dallevan.pref.si", ""));
        commonParams.put("ftVerName", PrefStore.versionStore.get("cn.dallevan.pref.cver", ""));
        commonParams.put("gameVerName", PersistStore.get("ft_game_ver_name", ""));
        commonParams.put("channelVerName", PersistStore.get("ft_channel_ver", ""));
        commonParams.put("net", ClientInfo.getInstance().getDeviceInfo().getNetworkType());
        commonParams.put("imei", ClientInfo.getInstance().getDeviceInfo().getImei());
        commonParams.put("imsi", ClientInfo.getInstance().getDeviceInfo().getImsi());
        commonParams.put("mac", ClientInfo.getInstance().getDeviceInfo().getMacAddress());
    }

    @Expose
    @SerializedName("keyValue")
    private Map<String, String> extras = new LinkedHashMap<String, String>();

    public LogRecord() {
        extras.put("time", String.valueOf(System.currentTimeMillis()));
    }

    public LogRecord(int logType) {
        this.logType = logType;
        extras.put("time", String.valueOf(System.currentTimeMillis()));
    }

    protected void mergeCommonParams() {
        // Overwrites any extras that have the same keys, because putAll replaces existing entries.
        extras.putAll(commonParams);
    }

    public String getLogType() {
        return String.valueOf(logType);
    }

    public String getExtra(String key) {
        return extras.get(key);
    }

    public LogRecord putExtra(String key, String value) {
        // The key is dropped rather than stored, and the record is still returned so that chained
        // calls continue.
        if (commonParams.containsKey(key)) {
            Check.d(false, "Do not put a key that exists in Constants already.");
        } else {
            extras.put(key, value);
        }
        return this;
    }

    /**
     * Both are live views of the map in insertion order, starting with time.
     */
    public Collection<String> getKeys() {
        return extras.keySet();
    }

    public Collection<String> getValues() {
        return extras.values();
    }

    /**
     * Returns false only when neither the record nor the current session store has a non-empty si
     * value. CacheUploader drops such records.
     */
    public boolean fillSiIfAbsent() {
        String val = extras.get("si");
        if (StringUtil.isEmpty(val)) {
            String si = PrefStore.sessionPrefs.get("cn.dallevan.pref.si", "");
            if (!StringUtil.isEmpty(si)) {
                extras.put("si", si);
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return extras.toString();
    }
}
