/*
 * Payment outcome callback with separate success, error and cancel paths, each tied to an order
 * number.
 */
package com.torvenix.sdk;

public interface BMPaymentCallbackListener {
    void onPaymentSuccess(int status, String message, String orderNum);

    void onPaymentError(int status, String message, String orderNum);

    void onPayCancel(String orderNum);
}
