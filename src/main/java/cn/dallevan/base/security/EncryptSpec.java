package cn.dallevan.base.security;

/**
 * The mode, key and IV of one encrypted exchange; key and IV as Base64 text.
 */
public class EncryptSpec {
    private EncryptMode mode;
    private final String encryptKey;
    private final String iv;

    public EncryptSpec(EncryptMode mode, String encryptKey, String iv) {
        this.mode = mode;
        this.encryptKey = encryptKey;
        this.iv = iv;
    }

    public EncryptMode getMode() {
        return mode;
    }

    public void setMode(EncryptMode mode) {
        this.mode = mode;
    }

    public String getEncryptKey() {
        return encryptKey;
    }

    public String getIv() {
        return iv;
    }
}
