package com.inet.helpdesk.adhoc.server;

import com.inet.helpdesk.config.DatabaseConfigInfo;

/**
 * Type of database
 */
public enum DBMS {
    /**
     * Microsoft SQL database. Corresponding Helpdesk database type: inetdae7
     */
    mssql(DatabaseConfigInfo.DatabaseType.inetdae7.name()),
    /**
     * Oracle database. Corresponding Helpdesk database type: inetora
     */
    oracle(DatabaseConfigInfo.DatabaseType.inetora.name()),
    /**
     * Mysql database. Corresponding Helpdesk database type: mysql
     */
    mysql(DatabaseConfigInfo.DatabaseType.mysql.name());

    private final String hdDriver;

    private DBMS(String hdDriver) {
        this.hdDriver = hdDriver;
    }

    /**
     * Return the DBMS value related to the hd driver parameter
     * 
     * @param driver
     *            The hd driver.
     * @return Return the DBMS value related to the hd driver parameter
     */
    public static DBMS getDBMSforType(String driver) {
        // Compares against Helpdesk driver type names, not constant names. A null or unmapped
        // driver, such as other, returns null, so callers must keep their previous value.
        for (DBMS dbType : values()) {
            if (dbType.hdDriver.equals(driver)) {
                return dbType;
            }
        }
        return null;
    }
}
