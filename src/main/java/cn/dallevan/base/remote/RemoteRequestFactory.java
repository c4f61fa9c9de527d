package cn.dallevan.base.remote;

import java.util.HashMap;
import java.util.Map;

/**
 * Knows the request class of each remote object name.
 */
public class RemoteRequestFactory {
    private static final RemoteRequestFactory instance = new RemoteRequestFactory();

    private final Map<String, Class<? extends RemoteRequest>> requests = new HashMap<String, Class<? extends RemoteRequest>>();

    public static RemoteRequestFactory getInstance() {
        return instance;
    }

    /**
     * Registers object names to their request classes; a name given again is replaced.
     */
    public static void init(Map<String, Class<? extends RemoteRequest>> requestClasses) {
        synchronized (instance.requests) {
            instance.requests.putAll(requestClasses);
        }
    }

    /**
     * @return a new request for the name, or null when the name is not registered
     */
    public RemoteRequest createRequest(String objName) {
        Class<? extends RemoteRequest> clazz;
        synchronized (requests) {
            clazz = requests.get(objName);
        }
        if (clazz == null) {
            return null;
        }
        try {
            return clazz.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
