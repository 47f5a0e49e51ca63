package unnamed;

import okhttp3.OkHttpClient;

/** Stand-in for the map SDK's HTTP settings: the OkHttp client its requests go through. */
public final class HttpConfig {
    public static OkHttpClient client = new OkHttpClient();
}
