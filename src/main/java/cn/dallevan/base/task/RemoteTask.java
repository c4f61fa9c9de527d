/*
 * Runs a named remote call as a Task. run creates a RemoteObject from the name, response class and
 * optional params, fetches it asynchronously, and routes the result to the listener's onSuccess or
 * onFailed according to isSuccess.
 */
package cn.dallevan.base.task;

import cn.dallevan.base.param.SDKParams;
import cn.dallevan.base.remote.RemoteObject;
import cn.dallevan.base.remote.RemoteResponse;

public class RemoteTask<T extends RemoteResponse> extends Task {

    private String remoteObjName;
    private Class<T> responseClass;
    private SDKParams params;

    public RemoteTask(String remoteObjName, Class<T> responseClass, Task.Callback<T> listener) {
        super(listener);

        this.remoteObjName = remoteObjName;
        this.responseClass = responseClass;

    }

    /**
     * Must be set before run, because run reads params when it creates the RemoteObject; if unset,
     * null is passed to create.
     */
    public void setParams(SDKParams params) {

        this.params = params;
    }

    protected boolean isSuccess(T obj) {

        // Subclasses may override this to judge a response by something other than its own success
        // flag.
        return obj.success();
    }

    @Override
    public void run() {

        RemoteObject<T> remoteObj = RemoteObject.create(remoteObjName, responseClass, params);
        remoteObj.getAsync(new RemoteObject.GetCallback<T>() {

            @Override
            public void done(T t) {

                // Invoked on the download executor's thread, so the listener's callbacks run there
                // too.
                dispatch(t);
            }

            public void dispatch(T obj) {

                if (isSuccess(obj)) {
                    listener.onSuccess(obj);
                } else {
                    listener.onFailed(obj);
                }
            }
        });

    }

    @Override
    public String toString() {

        String ret = "{";
        ret += "Remote:" + remoteObjName;
        ret += "}";

        return ret;
    }
}
