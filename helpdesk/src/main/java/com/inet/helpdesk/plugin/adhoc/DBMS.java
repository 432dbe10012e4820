package com.inet.helpdesk.plugin.adhoc;

import com.inet.helpdesk.config.DatabaseConfigInfo;

/**
 * Data base management systems on who to match the wrapper dataviews.
 */
public enum DBMS {

    /**
     * Each constant name also forms a dataview suffix such as "_mssql.dataview", so renaming a
     * constant changes which files are filtered.
     */
    mssql(DatabaseConfigInfo.DatabaseType.inetdae7.name()),
    oracle(DatabaseConfigInfo.DatabaseType.inetora.name()),
    mysql(DatabaseConfigInfo.DatabaseType.mysql.name()),
    mariadb(DatabaseConfigInfo.DatabaseType.mariadb.name());

    private final String hdDriver;

    DBMS(String hdDriver) {
        this.hdDriver = hdDriver;
    }

    /**
     * Find the DBMS for the given driver
     *
     * @param driver the name of the HelpDesk database driver
     * @return the found database or null of not found
     */
    public static DBMS getDBMSforType(String driver) {
        // Driver names must match exactly, case included; a null or unknown driver returns null
        // rather than throwing.
        for (DBMS dbType : values()) {
            if (dbType.hdDriver.equals(driver)) {
                return dbType;
            }
        }
        return null;
    }
}
