package unnamed;

import okhttp3.OkHttpClient;

/** Stand-in for the bundled OkHttp's client, built by OkHttp from the builder. */
public final class HttpClientWrapper extends OkHttpClient {
    public HttpClientWrapper(HttpClientBuilder builder) {
        super(builder.builder);
    }
}
