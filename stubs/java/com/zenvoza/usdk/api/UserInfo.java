/*
 * Stand-in for the game framework's logged-in user.
 */
package com.zenvoza.usdk.api;

public class UserInfo {
    private final String userId;
    private final String token;

    public UserInfo(String userId, String token) {
        this.userId = userId;
        this.token = token;
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "UserInfo{userId=" + userId + ", token=" + token + "}";
    }
}
