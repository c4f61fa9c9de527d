/*
 * Turns an encrypted server reply into a status code, a message and a callback. parseBody reads a
 * JSON envelope, Base64-decodes and decrypts its "d" field with the EncryptSpec of the matching
 * request, and gunzips the result when the mode is GZ_RA. It then reads the "state" object into
 * the shared state field and hands the "data" object to onSuccess or onFailure. The getters all
 * read that one state, which starts as a failure and stays that way when any step stops early.
 */
package cn.dallevan.ftimpl.protocol;

import android.util.Base64;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import cn.dallevan.base.log.LogHelper;
import cn.dallevan.base.remote.RemoteResponse;
import cn.dallevan.base.security.EncryptMode;
import cn.dallevan.base.security.EncryptSpec;
import cn.dallevan.base.utils.Check;
import cn.dallevan.base.utils.GsonUtil;
import cn.dallevan.base.utils.ZipUtil;
import cn.dallevan.ftimpl.security.Encryptor;

import java.io.IOException;

public abstract class BaseResponse
        implements RemoteResponse {
    private static final String TAG = "FTResponse";
    private static final String DEFAULT_MESSAGE = "网络请求发生异常";
    private static final Encryptor encryptor = new Encryptor();

    protected ResponseState state = new ResponseState();

    @Override
    public void parseBody(byte[] body, EncryptSpec encryptSpec) {
        // A null or empty body is reported as code -1 with a connection-error message.
        if (body == null || body.length == 0) {
            state.code = -1;
            state.message = "网络连接发生错误";
        } else if (encryptSpec != null) {
            String ciphertext = new String(body);
            EncryptedBody encrypted = GsonUtil.gson().fromJson(ciphertext, EncryptedBody.class);
            // The envelope's "c" must be 1; when "c" is missing it keeps its default of -1 and the
            // check fails.
            if (!encrypted.isOk()) {
                Check.d(false);
                LogHelper.w(TAG, "request body encrypted with wrong key.");
                return;
            }

            byte[] decoded;
            try {
                decoded = Base64.decode(encrypted.data, Base64.DEFAULT);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            byte[] plaindata = encryptor.decrypt(decoded, encryptSpec);

            if (plaindata == null || plaindata.length == 0) {
                LogHelper.w(TAG, "decrypt body failed.");
                return;
            }

            // Only GZ_RA bodies are gunzipped after decryption; a gunzip failure is reported as
            // 400901.
            if (encryptSpec.getMode() == EncryptMode.GZ_RA) {
                try {
                    plaindata = ZipUtil.gunzip(plaindata);
                } catch (IOException e) {
                    e.printStackTrace();
                    state.code = 400901;
                    return;
                }
            }

            JsonObject root = GsonUtil.toJsonObject(plaindata);
            if (root == null) {
                LogHelper.w(TAG, "Invalid Response body.");
                return;
            }

            try {
                LogHelper.d(TAG, root.toString());
                ResponseState responseState = GsonUtil.gson().fromJson(root.getAsJsonObject("state"), ResponseState.class);
                if (responseState == null) {
                    LogHelper.w(TAG, "Response body without state tag.");
                    return;
                }

                // The server state replaces the default before the callbacks run, so it is kept
                // even when "data" is missing; the return values of onSuccess and onFailure are
                // not used.
                state = responseState;

                JsonObject jsonData = root.getAsJsonObject("data");
                if (jsonData != null) {
                    if (success()) {
                        onSuccess(jsonData);
                    } else {
                        onFailure(jsonData);
                    }
                }
            } catch (Exception e) {
                // Exceptions thrown by the callbacks end up here, after the server state was
                // applied. A success whose data could not be read goes back to the default state.
                e.printStackTrace();
                if (success()) {
                    state = new ResponseState();
                }
            }
        }
    }

    protected boolean onFailure(JsonObject data) {
        return true;
    }

    @Override
    public boolean success() {
        // Only 2000000 counts as success; any other code, including the 400902 default and the
        // 400901 set above, is a failure.
        return state.code == 2000000;
    }

    @Override
    public int stateCode() {
        return state.code;
    }

    @Override
    public String message() {
        return state.message;
    }

    @Override
    public String composeMsg() {
        // Example: the default state gives "(400902)" followed by the default message.
        return "(" + state.code + ")" + state.message;
    }

    protected abstract boolean onSuccess(JsonObject dataTag);


    private static class EncryptedBody {
        @Expose
        @SerializedName("c")
        private int code = -1;

        @Expose
        @SerializedName("d")
        private String data;

        public boolean isOk() {
            return code == 1;
        }
    }

    /**
     * Starts as code 400902 with the default message, so a reply that never reaches the "state"
     * tag reads as a failure.
     */
    private static class ResponseState {
        @Expose
        @SerializedName("code")
        private int code = 400902;
        @Expose
        @SerializedName("msg")
        private String message = DEFAULT_MESSAGE;
    }
}
