package cn.dallevan.base.remote;

import cn.dallevan.base.security.EncryptSpec;

/**
 * The response side of a remote object. parseBody also takes a null body, for a call that got no
 * answer.
 */
public interface RemoteResponse {
    void parseBody(byte[] body, EncryptSpec encryptSpec);

    boolean success();

    int stateCode();

    String message();

    String composeMsg();
}
