package cn.dallevan.ftimpl.protocol.host;

/**
 * Gives the server's base URL for an entrance.
 */
public interface HostProvider {
    /**
     * @return the base URL, or null/empty when there is none
     */
    String getHost(String entrance);
}
