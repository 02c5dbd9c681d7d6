/*
 * Stand-in for the permission library's result callback.
 */
package com.torvenix.permissions;

import java.util.List;

public interface OnPermission {
    /**
     * @param granted 已授予的权限
     * @param all     是否全部授予
     */
    void hasPermission(List<String> granted, boolean all);

    /**
     * @param denied 被拒绝的权限
     * @param never  是否被永久拒绝(不再询问)
     */
    void noPermission(List<String> denied, boolean never);
}
