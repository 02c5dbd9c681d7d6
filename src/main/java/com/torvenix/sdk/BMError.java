/*
 * Immutable error carrying only a message, passed to the failure callbacks.
 */
package com.torvenix.sdk;

public class BMError {
    private final String message;

    public BMError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
