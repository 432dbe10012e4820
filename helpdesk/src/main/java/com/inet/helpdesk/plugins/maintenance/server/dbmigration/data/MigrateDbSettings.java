package com.inet.helpdesk.plugins.maintenance.server.dbmigration.data;

import com.inet.annotations.JsonData;

/**
 * Data for the {@link StartDbMigrationHandler} and {@link ValidateDBSettingsHandler}
 */
@JsonData
public class MigrateDbSettings {

    /**
     * Must equal a DatabaseType constant name, because convertInput resolves it with valueOf.
     */
    private String driver;

    private String host;

    /**
     * Kept as text. A blank port is replaced by a driver default in
     * ValidateDBSettingsHandler.convertInput.
     */
    private String port;

    private String sid;

    private String catalog;

    private String user;

    private String password;

    private String systemuser;

    private String systempassword;

    /**
     * The handlers compare this with "new" and "windows". "new" requires system credentials and a
     * password. "windows" leaves user and password unset on the converted config.
     */
    private String useraction;

    /**
     * Returned unchanged in ValidateDbSettingsResponseData.
     */
    private int requestid;

    /**
     * Returns the driver
     *
     * @return driver
     */
    public String getDriver() {
        return driver;
    }

    /**
     * Returns the host
     *
     * @return host
     */
    public String getHost() {
        return host;
    }

    /**
     * Returns the port
     *
     * @return port
     */
    public String getPort() {
        return port;
    }

    /**
     * Returns the sid
     *
     * @return sid
     */
    public String getSid() {
        return sid;
    }

    /**
     * Returns the catalog
     *
     * @return catalog
     */
    public String getCatalog() {
        return catalog;
    }

    /**
     * Returns the user
     *
     * @return user
     */
    public String getUser() {
        return user;
    }

    /**
     * Returns the password
     *
     * @return password
     */
    public String getPassword() {
        return password;
    }

    /**
     * Returns the system user
     *
     * @return systemuser
     */
    public String getSystemuser() {
        return systemuser;
    }

    /**
     * Returns the system password
     *
     * @return systempassword
     */
    public String getSystempassword() {
        return systempassword;
    }

    /**
     * Returns the user action
     *
     * @return useraction
     */
    public String getUseraction() {
        return useraction;
    }

    /**
     * Returns the request id
     *
     * @return requestid
     */
    public int getRequestID() {
        return requestid;
    }

    @SuppressWarnings("unused")
    private MigrateDbSettings() {
        //needed for json
    }
}
