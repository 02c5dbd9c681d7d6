/*
 * Serializable crash record. The crash handler fills it, writes it to disk with Java object
 * serialization and reads it back on a later start. Its fields are package-private and exposed
 * only through getters, so only code in this package, such as the crash handler, can set them.
 */
package com.torvenix.bamenshenqi.hostandpluginnews.bean;

import java.io.Serializable;

/**
 * 崩溃日志，保存到本地，下次启动时上传
 */
public class CarshReportEntity implements Serializable {
    /**
     * A fixed serialVersionUID lets a record saved by one build still deserialize after compatible
     * class changes, instead of failing with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    String source;
    String deviceModel;
    String deviceSystem;
    /**
     * The crash handler leaves terminalType, userId, edition and errorCode unset, so its records
     * carry 0 for them.
     */
    int terminalType;
    int userId;
    int gameId;
    String version;
    String versionCode;
    int edition;
    int errorCode;
    String logInfo;
    int platformId;
    int productId;
    String statisticsNo;
    String terminal;

    public String getSource() {
        return source;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getDeviceSystem() {
        return deviceSystem;
    }

    public int getTerminalType() {
        return terminalType;
    }

    public int getUserId() {
        return userId;
    }

    public int getGameId() {
        return gameId;
    }

    public String getVersion() {
        return version;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public int getEdition() {
        return edition;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getLogInfo() {
        return logInfo;
    }

    public int getPlatformId() {
        return platformId;
    }

    public int getProductId() {
        return productId;
    }

    public String getStatisticsNo() {
        return statisticsNo;
    }

    public String getTerminal() {
        return terminal;
    }
}
