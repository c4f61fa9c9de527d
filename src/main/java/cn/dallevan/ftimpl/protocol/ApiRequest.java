/*
 * Builds the URL and encrypted body for one remote call. getURL resolves a host through the shared
 * static HostProvider and builds the body first, so its encryption mode can go into the query.
 * getBody creates the body once through RequestBuilder from getPayload() and keeps the EncryptSpec
 * that is later needed to decrypt the reply.
 */
package cn.dallevan.ftimpl.protocol;

import cn.dallevan.base.log.LogHelper;
import okhttp3.HttpUrl;
import okhttp3.RequestBody;
import cn.dallevan.base.param.SDKParams;
import cn.dallevan.base.remote.RemoteRequest;
import cn.dallevan.base.security.EncryptSpec;
import cn.dallevan.base.utils.Check;
import cn.dallevan.base.utils.StringUtil;
import cn.dallevan.base.utils.pref.PrefStore;
import cn.dallevan.ftimpl.security.Encryptor;
import cn.dallevan.ftimpl.protocol.host.DefaultHostProvider;
import cn.dallevan.ftimpl.protocol.host.HostProvider;

public class ApiRequest
        implements RemoteRequest {
    private static Encryptor encryptor = new Encryptor();
    private static String protocolVersion = "1.0";

    private RequestBody body;
    private EncryptSpec encryptSpec;

    private String cachedUrl;

    /**
     * Static, so a provider set through setHostProvider is used by every ApiRequest whose getURL
     * runs afterwards.
     */
    private static HostProvider hostProvider = new DefaultHostProvider();

    public static void setHostProvider(HostProvider provider) {
        hostProvider = provider;
    }

    protected String resolveHost(String entrance) {
        return hostProvider.getHost(entrance);
    }

    @Override
    public void init(SDKParams params) {
    }

    /**
     * get request-url of module
     *
     * @param entrance entrance uri
     * @return the url, or null when no valid host is available
     */
    @Override
    public final String getURL(String entrance) {
        if (cachedUrl != null) {
            return cachedUrl;
        }

        String host = resolveHost(entrance);

        // A null or empty host ends the call with null before any body is built.
        if (StringUtil.isEmpty(host)) {
            return null;
        }

        // builds the body so that the encrypt spec is ready for the "df" parameter
        getBody();

        // HttpUrl.parse yields null for text that is not a well-formed http or https URL.
        HttpUrl baseUrl = HttpUrl.parse(host);
        if (baseUrl == null) {
            Check.d(false, "HostProvider.getHost return invalid host:" + host);
            return null;
        }

        HttpUrl.Builder builder = baseUrl.newBuilder();
        builder.addPathSegment(entrance)
                .addQueryParameter("ver", protocolVersion)
                .addQueryParameter("df", encryptSpec.getMode().toString())
                .addQueryParameter("cver", PrefStore.versionStore.get("cn.dallevan.pref.cver", ""))
                .addQueryParameter("os", "android");

        String url = builder.build().toString();

        LogHelper.d("FTRequest", "Url:" + url);

        return url;
    }

    /**
     * Defaults to the request object itself, so its serialized fields become the "data" part of
     * the body; subclasses can return another object.
     */
    protected Object getPayload() {
        return this;
    }

    @Override
    public final RequestBody getBody() {
        // Built only once; later calls return the same body, so the encryption spec stays matched
        // to the body that was sent.
        if (this.body == null) {
            RequestBuilder builder = new RequestBuilder().setData(getPayload());
            this.body = builder.toRequestBody(encryptor);
            this.encryptSpec = builder.getEncryptSpec();

            Check.d(this.body != null && encryptSpec != null);
        }
        return body;
    }

    @Override
    public EncryptSpec getEncryptSpec() {
        return this.encryptSpec;
    }
}
