/*
 * Process-wide update info held in one eagerly created instance. Its public fields are written by
 * whatever fetched the update and read by others, such as the update dialog. Nothing synchronises
 * access to them.
 */
package com.torvenix.sdk;

/**
 * 插件更新信息，由检查更新接口填充
 */
public final class PluginConfig {
    private static final PluginConfig instance = new PluginConfig();

    public String downloadUrl; // 插件下载地址
    public String md5;
    public int packageSize;
    public String updateContent;
    public int updateType; // 1: 先询问是否下载
    public String packageVersionName;

    public static PluginConfig getInstance() {
        return instance;
    }

    @Override
    public String toString() {
        // Lists every field, for logging.
        return "PluginConfig{downloadUrl=" + downloadUrl + ", md5=" + md5 + ", packageSize=" + packageSize
                + ", updateContent=" + updateContent + ", updateType=" + updateType
                + ", packageVersionName=" + packageVersionName + "}";
    }
}
