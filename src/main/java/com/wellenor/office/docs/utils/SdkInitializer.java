package com.wellenor.office.docs.utils;

import com.wellenor.office.docs.App;


import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import rxhttp.wrapper.param.RxHttp;

/**
 * Sets up the HTTP client behind RxHttp. Relative request paths such as "api/dologin" resolve
 * against {@link #DEFAULT_DOMAIN}. The `docs.server` system property (or the DOCS_SERVER
 * environment variable), e.g. http://127.0.0.1:8000/, sends every request, template API
 * included, to that server instead.
 */
public final class SdkInitializer {
    public static final String DEFAULT_DOMAIN = "https://api.wellenor.example/";

    private SdkInitializer() {
    }

    public static void init(App app) {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> chain.proceed(redirect(chain.request())))
                .build();
        RxHttp.init(client, DEFAULT_DOMAIN);
    }

    private static Request redirect(Request request) {
        String server = System.getProperty("docs.server", System.getenv("DOCS_SERVER"));
        if (server == null || server.isEmpty()) {
            return request;
        }
        HttpUrl target = HttpUrl.get(server);
        HttpUrl url = request.url().newBuilder().scheme(target.scheme()).host(target.host()).port(target.port()).build();
        return request.newBuilder().url(url).build();
    }
}
