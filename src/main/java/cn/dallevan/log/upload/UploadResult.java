package cn.dallevan.log.upload;

import com.google.gson.JsonObject;

import cn.dallevan.ftimpl.protocol.BaseResponse;

/**
 * The answer to a log upload; its success is the server's state.
 */
public class UploadResult extends BaseResponse {
    @Override
    protected boolean onSuccess(JsonObject dataTag) {
        return true;
    }
}
