/*
 * Immutable login result holding a token, a numeric user id, an auth flag and a birthday string.
 * All four are fixed in the constructor with no checks, so null strings come back unchanged.
 */
package com.torvenix.bamenshenqi.hostandpluginnews.bean;

public class BmInfoEntity {
    private final String token;
    private final int uuid;
    private final boolean auth;
    private final String birthday;

    public BmInfoEntity(String token, int uuid, boolean auth, String birthday) {
        this.token = token;
        this.uuid = uuid;
        this.auth = auth;
        this.birthday = birthday;
    }

    public String getToken() {
        return token;
    }

    public int getUuid() {
        return uuid;
    }

    public boolean isAuth() {
        return auth;
    }

    public String getBirthday() {
        return birthday;
    }
}
