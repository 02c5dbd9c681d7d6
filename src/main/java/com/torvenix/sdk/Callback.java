/*
 * Generic one-shot result callback, used for instance by the update dialog.
 */
package com.torvenix.sdk;

/**
 * 异步结果回调
 */
public interface Callback<T> {
    void onResult(T result);
}
