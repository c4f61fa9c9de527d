package cn.dallevan.base.security;

import cn.dallevan.base.utils.AppContextHelper;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The SDK's default encryption of local files: AES/CBC with a key derived from the app's package
 * name, and a random IV that leads the ciphertext.
 */
public class CipherManager {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private static final CipherManager instance = new CipherManager();

    public static CipherManager getInstance() {
        return instance;
    }

    private SecretKeySpec key() throws Exception {
        String seed = AppContextHelper.appContext().getPackageName() + "#cn.dallevan";
        return new SecretKeySpec(MessageDigest.getInstance("MD5").digest(seed.getBytes("UTF-8")), "AES");
    }

    /**
     * @return IV followed by the ciphertext, or null on failure
     */
    public byte[] encrypt(byte[] src) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(src);
            byte[] result = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, result, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * @return the plain data, or null when src is not what encrypt gave
     */
    public byte[] decrypt(byte[] src) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(src, 0, IV_LENGTH));
            return cipher.doFinal(src, IV_LENGTH, src.length - IV_LENGTH);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
