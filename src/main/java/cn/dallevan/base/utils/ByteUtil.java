package cn.dallevan.base.utils;

public class ByteUtil {

    /**
     * Reverses the bit order of each byte; applied twice it gives the input back.
     */
    public static byte[] reverseBit(byte[] bytes) {
        byte[] result = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            result[i] = (byte) (Integer.reverse(bytes[i] & 0xff) >>> 24);
        }
        return result;
    }
}
