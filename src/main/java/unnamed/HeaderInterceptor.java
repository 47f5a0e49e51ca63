/*
 * Adds headers to outgoing HTTP requests by host. Each request's host is checked against the
 * configured set; a match is rebuilt with every custom header, and header() replaces any header of
 * the same name.
 */
package unnamed;

import java.io.IOException;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds HttpInterceptorConfig.customHeaders to each request whose host is in interceptedHosts.
 * Other requests pass unchanged.
 */
public final class HeaderInterceptor implements Interceptor {
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        // An exact host match: a subdomain of a listed host is not intercepted.
        if (!HttpInterceptorConfig.interceptedHosts.contains(request.url().host())) {
            return chain.proceed(request);
        }
        Request.Builder builder = request.newBuilder();
        for (Map.Entry<String, String> entry : HttpInterceptorConfig.customHeaders.entrySet()) {
            builder.header(entry.getKey(), entry.getValue());
        }
        return chain.proceed(builder.build());
    }
}
