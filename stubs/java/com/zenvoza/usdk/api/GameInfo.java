/*
 * Stand-in for the game framework's game info, which the game submits after entering a server.
 */
package com.zenvoza.usdk.api;

public class GameInfo {
    private final String serverId;
    private final String serverName;
    private final String roleId;
    private final String roleName;

    public GameInfo(String serverId, String serverName, String roleId, String roleName) {
        this.serverId = serverId;
        this.serverName = serverName;
        this.roleId = roleId;
        this.roleName = roleName;
    }

    public String getServerId() {
        return serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getRoldName() {
        return roleName;
    }
}
