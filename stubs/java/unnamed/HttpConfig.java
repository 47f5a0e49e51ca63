package unnamed;

/** Stand-in for the map SDK's HTTP settings: the OkHttp client its requests go through. */
public final class HttpConfig {
    public static HttpClientWrapper client = new HttpClientWrapper(new HttpClientBuilder());
}
