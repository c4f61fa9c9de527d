/*
 * Builds a POST request from a registered RemoteRequest, sends it with OkHttp on a
 * DownloadExecutor thread, and hands the parsed response object to a callback. create looks up the
 * request by object name in RemoteRequestFactory and initializes it with optional params. getAsync
 * then schedules execute, which takes the URL, body and decryption spec from that request, posts
 * the body, and turns the returned bytes into an instance of the response class through
 * parseResponse.
 */
package cn.dallevan.base.remote;

import cn.dallevan.base.log.LogHelper;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import cn.dallevan.base.param.SDKParams;
import cn.dallevan.base.security.EncryptSpec;
import cn.dallevan.base.taskpool.DownloadExecutor;
import cn.dallevan.base.utils.StringUtil;

import java.io.IOException;

/**
 * 可远程调用的对象
 * <p/>
 * 此对象必须被注册, 否则抛出IllegalArgumentException
 */
public class RemoteObject<T extends RemoteResponse> {

    private String objectName;
    private RemoteRequest request;
    /**
     * Response type to instantiate by reflection; it is typed loosely, so the unchecked cast in
     * parseResponse is what ties it to T.
     */
    private Class<?> objClass;

    public RemoteObject(String objName, RemoteRequest req, Class<?> objClass) {

        this.objectName = objName;
        this.request = req;
        this.objClass = objClass;

    }

    public static <T extends RemoteResponse> RemoteObject<T> create(String objName, Class<?> objClass) {

        return create(objName, objClass, null);
    }

    /**
     * 创建对象
     *
     * @param objName
     * @param reqParams
     * @return
     */
    @SuppressWarnings("unchecked")
    public static <T extends RemoteResponse> RemoteObject<T> create(String objName, Class<?> objClass, SDKParams reqParams) {

        // A null result means the factory has no request registered under this name, for example
        // when its init was not called first.
        RemoteRequest req = RemoteRequestFactory.getInstance().createRequest(objName);

        if (req == null) {
            throw new IllegalArgumentException("Unknow Object name:" + objName + ",Call RemoteRequestFactory.init method before create RemoteObject.");
        }
        // reqParams may be null, as the two-argument overload passes; the request's own init
        // decides how to handle that.
        req.init(reqParams);

        return new RemoteObject<T>(objName, req, objClass);
    }

    /**
     * 解析数据为对象
     *
     * @param body
     * @param encryptSpec 解密规范
     * @return
     */
    @SuppressWarnings("unchecked")
    protected T parseResponse(byte[] body, EncryptSpec encryptSpec) {

        T response = null;

        try {
            // Needs an accessible no-argument constructor; any failure here is only printed and
            // leaves response null, so the caller receives null.
            response = (T) objClass.newInstance();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (response != null) {
            response.parseBody(body, encryptSpec);
        }

        return response;
    }

    /**
     * 执行实际Get逻辑
     */
    protected void execute(final GetCallback<T> callback) {

        T obj = null;
        try {

            String url = request.getURL(objectName);
            RequestBody reqBody = request.getBody();

            // An empty URL or a null body skips the network call and falls through to the
            // null-body parse below.
            if (!StringUtil.isEmpty(url) && reqBody != null) {

                // A new client is built on every call.
                OkHttpClient client = new OkHttpClient();
                Request req = new Request.Builder().url(url)
                        .post(reqBody)
                        .header("User-Agent", "FT")
                        .build();
                // Call.execute() blocks until the response arrives, so this method must run off
                // the caller's thread, as getAsync arranges.
                ResponseBody respBody = client.newCall(req).execute().body();

                // The decryption spec comes from the request, so the response class decodes the
                // body without knowing which endpoint produced it.
                obj = parseResponse(respBody.bytes(), request.getEncryptSpec());
                respBody.close();//关闭

            }

        } catch (IOException e) {
            LogHelper.w(e.getMessage());
            e.printStackTrace();
        } catch (Throwable e) {
            LogHelper.w(e.getMessage());
            e.printStackTrace();
        }

        // Any failure, including one thrown while parsing, leaves obj null. The response class
        // then parses a null body, so the callback gets a response object instead of null, unless
        // the class can't be instantiated.
        if (obj == null) {
            /**
             * 注意！！此处使用null进行解析数据,根据不同服务器数据对应的解析工作类不同做不同逻辑的解析
             */
            obj = parseResponse(null, request.getEncryptSpec());
        }

        // Runs on the executor thread rather than the caller's, so the callback must arrange any
        // thread switch itself; obj is null only when the response class can't be instantiated.
        callback.done(obj);
    }

    /**
     * 异步获取
     *
     * @param callback
     */
    public void getAsync(final GetCallback<T> callback) {

        // Returns at once; the request, parse and callback all happen later on a DownloadExecutor
        // thread.
        DownloadExecutor.execute(new Runnable() {
            @Override
            public void run() {

                RemoteObject.this.execute(callback);

            }
        });

    }

    /**
     * 远程调用回调
     *
     * @param <T>
     */
    public static interface GetCallback<T> {

        public void done(T t);
    }

    @Override
    public String toString() {

        String ret = "{";
        ret += "RemoteRequest:" + request + ",";
        // objClass must be non-null here, otherwise toString itself throws.
        ret += "ObjClass:" + objClass.toString();
        ret += "}";

        return ret;
    }
}
