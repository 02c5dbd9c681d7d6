/*
 * Fires an AsyncRequest with method GET and returns at once; the listener hears the result on the
 * main thread.
 */
package com.torvenix.sdk.http;

import java.util.Map;

public final class HttpClient {

    /**
     * GET 请求，参数拼在 URL 上
     */
    public static void request(String url, Map<String, String> params, ApiCallbacks.Listener listener) {
        new AsyncRequest("GET", url, params, listener).execute();
    }
}
