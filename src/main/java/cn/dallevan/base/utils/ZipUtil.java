/*
 * Compresses and decompresses whole byte arrays in the gzip format, in memory.
 */
package cn.dallevan.base.utils;

import cn.dallevan.base.stream.StreamUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class ZipUtil {

    public static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        gzip.write(data);
        // close writes the gzip trailer, so it must come before toByteArray.
        gzip.close();
        return out.toByteArray();
    }

    public static byte[] gunzip(byte[] data) throws IOException {
        // Input without a gzip header fails with an IOException from the GZIPInputStream
        // constructor.
        return StreamUtil.readAndClose(new GZIPInputStream(new ByteArrayInputStream(data)));
    }
}
