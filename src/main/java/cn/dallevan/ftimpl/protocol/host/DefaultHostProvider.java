package cn.dallevan.ftimpl.protocol.host;

import cn.dallevan.base.utils.persist.PersistStore;

/**
 * The same base URL for every entrance, from the setting that the game fills at its start.
 */
public class DefaultHostProvider implements HostProvider {
    public static final String HOST_KEY = "ft_server_host";

    @Override
    public String getHost(String entrance) {
        return PersistStore.get(HOST_KEY, "");
    }
}
