/*
 * Single callback receiving the login result as an Android Bundle.
 */
package com.torvenix.sdk;

import android.os.Bundle;

public interface BMLoginCallbackListener {
    void onLoginSuccess(Bundle bundle);
}
