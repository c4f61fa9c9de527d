package cn.dallevan.base.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one config object per config class.
 */
public class ConfigManager {
    private static final ConfigManager instance = new ConfigManager();

    private final Map<Class<?>, Object> configs = new HashMap<Class<?>, Object>();

    public static ConfigManager getInstance() {
        return instance;
    }

    /**
     * The config of that class, made with its no-argument constructor on first use.
     */
    public synchronized <T> T get(Class<T> clazz) {
        Object config = configs.get(clazz);
        if (config == null) {
            try {
                config = clazz.newInstance();
            } catch (Exception e) {
                throw new IllegalArgumentException("No config of " + clazz, e);
            }
            configs.put(clazz, config);
        }
        return clazz.cast(config);
    }
}
