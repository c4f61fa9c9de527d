/*
 * Serializes one request (id, client info, data) to JSON and gzips it when it is larger than a
 * shared size limit. It then encrypts the result with an Encryptor and wraps it in a PostBody
 * together with the key, the IV and the protocol version. The EncryptSpec is captured during
 * encryption and read back through getEncryptSpec, so it is set only after toRequestBody has run.
 */
package cn.dallevan.ftimpl.protocol;

import android.util.Base64;
import android.util.Pair;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import cn.dallevan.base.log.LogHelper;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import cn.dallevan.base.security.EncryptMode;
import cn.dallevan.base.security.EncryptSpec;
import cn.dallevan.base.security.RequestProtocolVersion;
import cn.dallevan.base.utils.Check;
import cn.dallevan.base.utils.GsonUtil;
import cn.dallevan.base.utils.StringUtil;
import cn.dallevan.base.utils.ZipUtil;
import cn.dallevan.ftimpl.security.Encryptor;

import java.io.IOException;
import java.util.UUID;

public class RequestBuilder {
    /**
     * Limit in bytes, 4096 by default and shared by every builder; a 5000-byte JSON body is
     * gzipped, while a 4096-byte one is not.
     */
    private static long maxBodyLength = 1024 * 4;

    public static void setMaxBodyLength(long maxBodyLength) {
        RequestBuilder.maxBodyLength = maxBodyLength;
    }

    private static final Object EMPTY = new Object();

    private EncryptSpec encryptSpec;

    public RequestBuilder setData(Object data) {
        // Null is replaced by the shared empty object, so "data" never holds null.
        this.data = data == null ? EMPTY : data;
        return this;
    }

    @Expose
    @SerializedName("id")
    private String requestId = UUID.randomUUID().toString().replace("-", "");

    @Expose
    @SerializedName("client")
    private Object client = ClientInfo.getInstance();

    @Expose
    @SerializedName("data")
    private Object data = EMPTY;

    protected String encrypt(Encryptor security, byte[] data, EncryptMode mode) {
        Pair<EncryptSpec, byte[]> pair = security.encrypt(data);
        this.encryptSpec = pair.first;
        // The mode travels in the "df" URL parameter and is checked again when the reply is
        // decoded.
        this.encryptSpec.setMode(mode);
        // Base64.DEFAULT output contains line breaks.
        return new String(Base64.encode(pair.second, Base64.DEFAULT));
    }

    protected PostBody toPostBody(Encryptor security) throws IOException {
        String content = GsonUtil.gson().toJson(this);

        LogHelper.d("FTRequest", "Data:" + content);

        // Uses the platform default charset.
        byte[] data = content.getBytes();

        Check.d(data != null);

        EncryptMode mode = EncryptMode.RA;

        // bodies above the limit are gzipped before encryption
        if (data.length > maxBodyLength) {
            data = ZipUtil.gzip(data);
            mode = EncryptMode.GZ_RA;
        }

        String payload = encrypt(security, data, mode);

        Check.d(!StringUtil.isEmpty(payload));

        // Must come after encrypt, which is what sets encryptSpec.
        PostBody postData = new PostBody();
        postData.version = RequestProtocolVersion.getCurrentVersion().flag();
        postData.iv = this.encryptSpec.getIv();
        postData.encryptKey = this.encryptSpec.getEncryptKey();
        postData.payload = payload;

        return postData;
    }

    public RequestBody toRequestBody(Encryptor security){
        RequestBody body;
        try {
            PostBody postData = toPostBody(security);
            body = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), GsonUtil.gson().toJson(postData).getBytes());
        } catch (Throwable e) {
            // Any failure yields a null body, and the spec may be left unset.
            e.printStackTrace();
            body = null;
        }

        return body;
    }

    public EncryptSpec getEncryptSpec() {
        return encryptSpec;
    }

    public static class PostBody {
        // 版本
        @Expose
        @SerializedName("v")
        private int version;

        // 加密密钥
        @Expose
        @SerializedName("k")
        private String encryptKey;

        // 加密向量
        @Expose
        @SerializedName("i")
        private String iv;

        // payload
        @Expose
        @SerializedName("d")
        private String payload;
    }
}
