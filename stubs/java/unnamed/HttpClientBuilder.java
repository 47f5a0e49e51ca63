package unnamed;

import java.util.List;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

/** Stand-in for the bundled OkHttp's client builder, handing on to OkHttp's own. */
public final class HttpClientBuilder {
    public final OkHttpClient.Builder builder = new OkHttpClient.Builder();
    public final List<Interceptor> interceptors = builder.interceptors();
}
