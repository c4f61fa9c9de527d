package cn.dallevan.ftimpl.protocol;

import cn.dallevan.base.param.SDKParams;

/**
 * A request that sends the SDKParams given to init as its payload.
 */
public class ParamsRequest extends ApiRequest {
    private SDKParams params;

    @Override
    public void init(SDKParams params) {
        this.params = params;
    }

    @Override
    protected Object getPayload() {
        return params;
    }
}
