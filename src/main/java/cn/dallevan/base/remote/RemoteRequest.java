package cn.dallevan.base.remote;

import cn.dallevan.base.param.SDKParams;
import cn.dallevan.base.security.EncryptSpec;

import okhttp3.RequestBody;

/**
 * The request side of a remote object: where it goes, what it sends, and how it was encrypted.
 */
public interface RemoteRequest {
    void init(SDKParams params);

    /**
     * @return the URL of the entrance, or null when there is none
     */
    String getURL(String entrance);

    RequestBody getBody();

    EncryptSpec getEncryptSpec();
}
