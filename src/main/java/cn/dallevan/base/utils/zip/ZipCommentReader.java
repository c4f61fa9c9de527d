package cn.dallevan.base.utils.zip;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads the comment of a zip file (an APK) from its end-of-central-directory record.
 */
public class ZipCommentReader {
    private static final int EOCD_SIGNATURE = 0x06054b50;
    private static final int EOCD_LENGTH = 22;

    /**
     * @return the comment bytes, or null when the file has no comment
     */
    public static byte[] readComment(String filePath) throws IOException {
        RandomAccessFile file = new RandomAccessFile(filePath, "r");
        try {
            long length = file.length();
            // the record is at the end, followed only by a comment of at most 0xFFFF bytes
            long start = Math.max(0, length - EOCD_LENGTH - 0xFFFF);
            byte[] tail = new byte[(int) (length - start)];
            file.seek(start);
            file.readFully(tail);
            for (int i = tail.length - EOCD_LENGTH; i >= 0; i--) {
                if (readInt(tail, i) == EOCD_SIGNATURE) {
                    int commentLength = new ZipShort(new byte[]{tail[i + 20], tail[i + 21]}).getValue();
                    if (commentLength == 0 || i + EOCD_LENGTH + commentLength > tail.length) {
                        return null;
                    }
                    byte[] comment = new byte[commentLength];
                    System.arraycopy(tail, i + EOCD_LENGTH, comment, 0, commentLength);
                    return comment;
                }
            }
            return null;
        } finally {
            file.close();
        }
    }

    private static int readInt(byte[] b, int off) {
        return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
    }

    /**
     * A two-byte little-endian value, as zip stores it.
     */
    public static final class ZipShort {
        private final int value;

        public ZipShort(int value) {
            this.value = value & 0xffff;
        }

        public ZipShort(byte[] bytes) {
            this.value = (bytes[0] & 0xff) | (bytes[1] & 0xff) << 8;
        }

        public byte[] getBytes() {
            return new byte[]{(byte) value, (byte) (value >> 8)};
        }

        public int getValue() {
            return value;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ZipShort && ((ZipShort) o).value == value;
        }

        @Override
        public int hashCode() {
            return value;
        }
    }
}
