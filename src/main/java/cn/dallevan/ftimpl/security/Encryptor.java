package cn.dallevan.ftimpl.security;

import android.util.Base64;
import android.util.Pair;

import cn.dallevan.base.security.EncryptMode;
import cn.dallevan.base.security.EncryptSpec;
import cn.dallevan.base.utils.AESUtil;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Mode RA: AES/CBC with a fresh random key and IV for each request; the spec carries them (Base64)
 * so the answer can be decrypted the same way.
 */
public class Encryptor {
    private static final int KEY_LENGTH = 16;
    private final SecureRandom random = new SecureRandom();

    /**
     * @return the spec (mode RA, new key and IV) and the ciphertext
     */
    public Pair<EncryptSpec, byte[]> encrypt(byte[] data) {
        byte[] key = new byte[KEY_LENGTH];
        byte[] iv = new byte[KEY_LENGTH];
        random.nextBytes(key);
        random.nextBytes(iv);
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            EncryptSpec spec = new EncryptSpec(EncryptMode.RA,
                    Base64.encodeToString(key, Base64.NO_WRAP), Base64.encodeToString(iv, Base64.NO_WRAP));
            return new Pair<EncryptSpec, byte[]>(spec, cipher.doFinal(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the plain data, or null when it can't be decrypted with the spec
     */
    public byte[] decrypt(byte[] data, EncryptSpec spec) {
        try {
            return AESUtil.getAESDecodeIV(Base64.decode(spec.getEncryptKey(), Base64.DEFAULT),
                    Base64.decode(spec.getIv(), Base64.DEFAULT), data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
