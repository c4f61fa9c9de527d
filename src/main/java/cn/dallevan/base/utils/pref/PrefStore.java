/*
 * Wraps a private SharedPreferences file under a fixed name and offers string get, put and remove.
 * The constructor is private, so the three static stores are the only instances. Each call reopens
 * the file through the application context, and writes are committed synchronously before the
 * method returns.
 */
package cn.dallevan.base.utils.pref;

import android.content.Context;
import android.content.SharedPreferences;

import cn.dallevan.base.utils.AppContextHelper;

/**
 * A named shared-preferences file. sessionPrefs keeps the session id ("cn.dallevan.pref.si"),
 * versionStore the SDK version ("cn.dallevan.pref.cver"), MD5_STORE the hashes of SafetyFile.
 */
public class PrefStore {
    public static final PrefStore sessionPrefs = new PrefStore("cn.dallevan.pref.session");
    public static final PrefStore versionStore = new PrefStore("cn.dallevan.pref.version");
    public static final PrefStore MD5_STORE = new PrefStore("cn.dallevan.pref.md5");

    private final String name;

    private PrefStore(String name) {
        this.name = name;
    }

    private SharedPreferences prefs() {
        return AppContextHelper.appContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String get(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public void put(String key, String value) {
        // commit blocks until the write reaches disk; its boolean result is dropped.
        prefs().edit().putString(key, value).commit();
    }

    public void remove(String key) {
        prefs().edit().remove(key).commit();
    }
}
