package unnamed;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.MethodChannel;

import okhttp3.OkHttpClient;

/**
 * Конфигурация interceptor'а.
 *
 * Содержит:
 * - Map кастомных заголовков
 * - Список URL
 */
public abstract class HttpInterceptorConfig {
    private static final String TAG = "MapLibreCustomHttpInterceptor";

    public static final HashMap<String, String> customHeaders = new HashMap<>();

    public static final ArrayList<String> interceptedHosts = new ArrayList<>();

    /**
     * Настройка перехватчика с заголовками и списком хостов.
     *
     * Что делает:
     * - Сохраняет заголовки и список хостов
     * - Пересоздает HTTP клиент с перехватчиком
     * - Логирует имена заголовков
     *
     * Параметры:
     * - headers: Map с заголовками
     * - hosts: Список URL
     * - result: Результат настройки
     */
    public static void configure(
            HashMap<String, String> headers, List<String> hosts, final MethodChannel.Result result) {
        // Both collections are cleared first, so each call replaces the earlier headers and hosts
        // instead of merging with them.
        customHeaders.clear();
        interceptedHosts.clear();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            customHeaders.put(entry.getKey(), entry.getValue());
            // Only header names are logged, never their values.
            Log.d(TAG, "Setting custom header: " + entry.getKey());
        }
        for (String host : hosts) {
            interceptedHosts.add(host);
        }
        OkHttpClient.Builder customBuilder;
        try {
            customBuilder = new OkHttpClient.Builder();
            HeaderInterceptor headerInterceptor = new HeaderInterceptor();
            customBuilder.interceptors().add(headerInterceptor);
        } catch (Exception e) {
            Log.e(TAG, "Error creating HTTP client: " + e.getMessage());
            // By this point the new headers and hosts are already stored. The old client stays in
            // place and result is not called.
            throw new RuntimeException(e);
        }
        HttpConfig.client = customBuilder.build();
        // result is called only after the new client is installed.
        result.success(null);
    }
}
