/*
 * Reads key/value pairs stored in a ZIP comment and exposes three of them: the channel under key
 * "c", an encryption type, and a sub-channel that is Base64-decoded and AES-decrypted.
 * ZipCommentReader supplies the raw comment bytes. ZipPackInfo checks the leading magic value,
 * reads a two-byte length, loads that many bytes as java.util.Properties and keeps any bytes left
 * over. Every lookup reads and parses the comment again; nothing is cached.
 */
package cn.dallevan.base.utils.zip;

import android.content.Context;
import android.util.Base64;

import cn.dallevan.base.log.LogHelper;
import cn.dallevan.base.utils.AESUtil;
import cn.dallevan.base.utils.StringUtil;
import cn.dallevan.base.utils.zip.ZipCommentReader.ZipShort;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.ProtocolException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Properties;
import java.util.Set;

/**
 * 帮助读取渠道
 *
 */
public final class ZipChannelHelper {

    /**
     * 日志标识
     */
    private static final String logTag = "ZipPackInfoHelper";

    /**
     * Marker the comment must start with; ZipPackInfo compares the first getBytes().length bytes
     * with it and throws ProtocolException when they differ.
     */
    private static final ZipShort magicHeader = new ZipShort(0x4D98);

    /**
     * 渠道号的key值
     *
     */
    private static class ChannelKey {
        static final String channel = "c";
    }


    /**
     * 读取对应key的值
     *
     * @param filePath 安装包路径
     * @param key      key
     * @return 对应的值，安装包没有附加信息时为null
     * @throws IOException
     */
    public static String readZipValue(String filePath, String key) throws IOException {
        byte[] zipBytes = ZipCommentReader.readComment(filePath);
        if (zipBytes == null) {
            return null;
        }

        // A comment that exists but is malformed throws from this constructor, while a missing
        // comment returns null.
        ZipPackInfo zipExternalInfo = new ZipPackInfo(zipBytes);

        //log
        Set<Object> keys = zipExternalInfo.properties.keySet();
        // Every parsed pair is logged at debug level before the lookup, including the
        // still-encrypted sub-channel value.
        for (Object obj : keys) {
            LogHelper.d(logTag, "key:" + obj);
            LogHelper.d(logTag, "value:" + zipExternalInfo.properties.getProperty(obj.toString()));
        }

        // Returns null when the key is absent.
        return zipExternalInfo.properties.getProperty(key);
    }

    /**
     * 获取渠道号
     *
     * @param filePath 安装包路径
     * @return 渠道号
     * @throws IOException
     */
    public static String getChannel(String filePath) throws IOException {
        return readZipValue(filePath, ChannelKey.channel);
    }


    private static class ZipPackInfo {
        Properties properties = new Properties();
        byte[] extendData;

        ZipPackInfo(byte[] data) throws IOException {
            if (data == null) {
                throw new IOException("data is null");
            }

            ByteBuffer byteBuffer = ByteBuffer.wrap(data);

            // HEAD
            int headLength = magicHeader.getBytes().length;
            byte[] bytes = new byte[headLength];
            byteBuffer.get(bytes);

            ZipShort head = new ZipShort(bytes);
            if (!magicHeader.equals(head)) {
                throw new ProtocolException("unknow protocl [" + Arrays.toString(data) + "]");
            }

            // There must be more than two bytes after a header of h bytes, so data of exactly h+2
            // bytes throws here even when the length field is 0.
            if (data.length - headLength <= 2) {
                throw new IOException("data.length is less than 2");
            }

            // 区域[2,4) 存储的是属性总长度len
            bytes = new byte[2];
            byteBuffer.get(bytes);
            int len = new ZipShort(bytes).getValue();

            // 校验设定的len的值是否正确，防止数据越界
            if (data.length - headLength - 2 < len) {
                throw new IOException("data.length is not right");
            }

            // 区域[4,4+len) 存储的是属性总信息
            bytes = new byte[len];
            byteBuffer.get(bytes);
            // Properties.load(InputStream) reads the bytes as ISO 8859-1 key=value lines, so other
            // characters must be written as escapes.
            properties.load(new ByteArrayInputStream(bytes));


            // 区域[4+len,...) 是剩余数据
            int leftLen = data.length - headLength - len - 2;
            if (leftLen > 0) {
                extendData = new byte[leftLen];
                byteBuffer.get(extendData);
            }
        }

        @Override
        public String toString() {
            return "ZipPackInfoOut [properties=" + properties + ", extendData=" + Arrays.toString(extendData) + "]";
        }
    }

    /**
     * 获取加密类型
     *
     * @param filePath 安装包路径
     * @return 加密类型
     * @throws IOException
     */
    public static String getEncryptType(String filePath) throws IOException {
        return readZipValue(filePath, "encryptType");
    }

    /**
     * 读取安装包中加密的二级渠道并解密
     *
     * @param context 用于获取apk路径
     * @return 解密之后的二级渠道，失败时为空串
     */
    public static String getSubChannel(Context context) {
        String privateKey = "YOUR_AES_KEY_16B";
        String privateIv = "YOUR_AES_IV_16BY";//加解密向量iv
        String subChannelId = null;
        try {
            // The channel value in this app's own APK is used as the Base64 ciphertext; an
            // IOException is printed and handled like an absent value.
            subChannelId = getChannel(context.getPackageResourcePath());
        } catch (IOException e) {
            e.printStackTrace();
        }
        // 判断Apk是否包含subChannelId,不包含的话,表明没有被打过包
        if (StringUtil.isEmpty(subChannelId)) {
            LogHelper.d(logTag, "do not contains subChannelId");
            subChannelId = "";
        } else {
            //根据密钥解析subChannelId
            byte[] encrypted = Base64.decode(subChannelId.getBytes(), Base64.DEFAULT);
            try {
                byte[] result = AESUtil.getAESDecodeIV(privateKey.getBytes(), privateIv.getBytes(), encrypted);

                subChannelId = new String(result);
                if (StringUtil.isEmpty(subChannelId)) {
                    LogHelper.d(logTag, "the subChannelId decode error");
                    subChannelId = "";
                } else {
                    LogHelper.d(logTag, "the subChanneId is " + subChannelId);
                }
            } catch (Exception e) {
                // A decryption failure is logged and gives the empty string, the same result as a
                // missing or empty sub-channel.
                LogHelper.d(logTag, "the subChannelId decode error:" + e.getMessage());
                e.printStackTrace();
                subChannelId = "";
            }
        }
        return subChannelId;
    }

}
