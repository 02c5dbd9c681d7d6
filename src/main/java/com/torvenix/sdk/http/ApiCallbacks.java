/*
 * Callback types for HTTP requests. A ResultHandler makes the request save the response body to a
 * file instead of handing back text.
 */
package com.torvenix.sdk.http;

import java.io.File;

public final class ApiCallbacks {

    public interface Listener {
        /**
         * @param data 响应内容(String)；ResultHandler 为保存的文件(File)
         */
        void onSuccess(Object data);

        void onFailure(int code, String msg);
    }

    /**
     * 把响应内容保存到 dir/fileName 的回调
     */
    public abstract static class ResultHandler implements Listener {
        /**
         * Package-private so AsyncRequest can read the target path. A missing directory makes the
         * request fail with code -1.
         */
        final File file;

        public ResultHandler(String dir, String fileName) {
            file = new File(dir, fileName);
        }
    }
}
