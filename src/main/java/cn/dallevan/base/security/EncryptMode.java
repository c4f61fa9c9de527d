package cn.dallevan.base.security;

/**
 * How a request body is encrypted: RA, or GZ_RA for a body gzipped first.
 */
public enum EncryptMode {
    RA,
    GZ_RA
}
