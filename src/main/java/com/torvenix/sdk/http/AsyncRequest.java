/*
 * Runs one HTTP request as an AsyncTask. doInBackground builds the URL or form body from the
 * params, sends it with HttpURLConnection, and returns the body text, a saved File or an error
 * message. onPostExecute then hands that result to the listener on the main thread. errorCode
 * carries the outcome between the two: 0 means success, while an HTTP status or -1 means failure.
 */
package com.torvenix.sdk.http;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 后台线程发送请求，主线程回调结果
 */
public class AsyncRequest extends AsyncTask<Void, Void, Object> {
    private final String method;
    private final String url;
    private final Map<String, String> params;
    private final ApiCallbacks.Listener listener;
    /**
     * Written on the worker thread and read in onPostExecute; it stays 0 on success.
     */
    private int errorCode;

    public AsyncRequest(String method, String url, Map<String, String> params, ApiCallbacks.Listener listener) {
        this.method = method;
        this.url = url;
        this.params = params;
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Void... voids) {
        HttpURLConnection conn = null;
        try {
            String query = encode(params);
            boolean post = "POST".equals(method);
            // GET puts the encoded params after '?', so {id=7} gives url?id=7. POST and empty
            // params leave the URL untouched.
            conn = (HttpURLConnection) new URL(post || query.isEmpty() ? url : url + "?" + query).openConnection();
            conn.setRequestMethod(method);
            // Allows 10 s to connect and 30 s between reads.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            if (post) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                // For POST the same encoded string is the body, matching the form content type.
                out.write(query.getBytes("UTF-8"));
                out.close();
            }
            int code = conn.getResponseCode();
            // Any status outside 200–299 fails with its reason phrase; 404 gives 404/100 = 4. A -1
            // from an unparsable response also fails, since -1/100 = 0.
            if (code / 100 != 2) {
                errorCode = code;
                return conn.getResponseMessage();
            }
            InputStream in = conn.getInputStream();
            if (listener instanceof ApiCallbacks.ResultHandler) {
                File file = ((ApiCallbacks.ResultHandler) listener).file;
                // Writing to a .part file and then renaming keeps a half-written download off the
                // final path.
                File part = new File(file.getPath() + ".part");
                copy(in, new FileOutputStream(part));
                // A failed rename becomes an IOException, reported as code -1.
                if (!part.renameTo(file)) {
                    throw new IOException("rename failed: " + file);
                }
                return file;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            copy(in, body);
            return body.toString("UTF-8");
        } catch (IOException e) {
            errorCode = -1;
            return e.toString();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (listener == null) {
            return;
        }
        // The result is a String on every failure path, so the cast holds.
        if (errorCode != 0) {
            listener.onFailure(errorCode, (String) result);
        } else {
            listener.onSuccess(result);
        }
    }

    /**
     * Joins entries with '&' in the map's iteration order and URL-encodes keys and values as
     * UTF-8, so {a b=1&2} gives a+b=1%262. A null value is sent as the text null, and null params
     * give an empty string.
     */
    private static String encode(Map<String, String> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
            }
        }
        return sb.toString();
    }

    /**
     * Copies in 8 KB chunks, then closes both streams.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        out.close();
    }
}
