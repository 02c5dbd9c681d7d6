/*
 * Immutable login result like the token-based one, but it carries a code in place of the token.
 * Fields are set once in the constructor and nothing is checked, so null strings are returned as
 * given.
 */
package com.torvenix.bamenshenqi.hostandpluginnews.bean;

public class BmNewInfoEntity {
    private final String bmCode;
    private final int uuid;
    private final boolean auth;
    private final String birthday;

    public BmNewInfoEntity(String bmCode, int uuid, boolean auth, String birthday) {
        this.bmCode = bmCode;
        this.uuid = uuid;
        this.auth = auth;
        this.birthday = birthday;
    }

    public String getBmCode() {
        return bmCode;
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
