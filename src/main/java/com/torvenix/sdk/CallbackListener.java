/*
 * Base callback with an empty body for every login, logout, real-name, payment and error event. A
 * subclass overrides just the events it needs, and the rest are ignored.
 */
package com.torvenix.sdk;

import android.os.Bundle;

/**
 * 登录、支付结果回调，按需覆写
 */
public class CallbackListener {

    public void onLoginSuccess(Bundle bundle) {
    }

    public void onLoginError(BMError error) {
    }

    public void onLogoutSuccess() {
    }

    public void onRealNameAuthSuccess(Bundle bundle) {
    }

    public void onOpenError(BMError error) {
    }

    public void onPaymentSuccess(int status, String message, String data) {
    }

    public void onPaymentError(int status, String message, String data) {
    }

    public void onPayCancel(String data) {
    }

    public void onError(Throwable e) {
    }
}
