/*
 * Stand-in for the game framework's pay parameters: the order data its server made for the channel.
 */
package com.zenvoza.usdk.api;

public class PayParams {
    private final String serverPayData;

    public PayParams(String serverPayData) {
        this.serverPayData = serverPayData;
    }

    public String getServerPayData() {
        return serverPayData;
    }
}
