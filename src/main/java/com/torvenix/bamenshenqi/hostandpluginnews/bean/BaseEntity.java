/*
 * Immutable message for the host: a status code choosing the kind of message, plus its untyped
 * payload.
 */
package com.torvenix.bamenshenqi.hostandpluginnews.bean;

/**
 * 插件消息：256 登录，512 支付
 */
public class BaseEntity {
    private final int status;
    private final Object content;

    public BaseEntity(int status, Object content) {
        this.status = status;
        this.content = content;
    }

    public int getStatus() {
        return status;
    }

    public Object getContent() {
        return content;
    }
}
