package com.inet.helpdesk.config;

import java.util.Objects;

import com.inet.annotations.JsonData;
import com.inet.mail.api.SecurityUtils;

/**
 * One database connection of the configuration entry "dbsConfigs"; the connection of the help desk itself is named
 * "HDS". The password is kept encoded.
 */
@JsonData
public class DatabaseConfigInfo {

    /**
     * The database systems and drivers of a connection.
     */
    public enum DatabaseType {
        /** MS SQL Server */
        inetdae7,
        /** Oracle */
        inetora,
        /** MySQL */
        mysql,
        /** MariaDB */
        mariadb,
        /** an ODBC data source */
        odbc,
        /** any driver with a custom URL */
        other,
        /** not known */
        unknown
    }

    /**
     * The result of the last check of a connection.
     */
    public enum Status {
        /** the connection works */
        Valid,
        /** the connection fails */
        Invalid,
        /** not checked */
        Unknown
    }

    private String       dbName          = "";

    private DatabaseType driver          = DatabaseType.inetdae7;

    private String       host            = "";

    private String       port            = "";

    private String       catalog         = "";

    private String       sid             = "";

    private String       user            = "";

    private String       encodedPassword = "";

    private String       customUrl;

    private Status       status          = Status.Unknown;

    /** @return the name of the connection, e.g. "HDS" */
    public String getDbName() {
        return dbName;
    }

    /** @param dbName the name of the connection */
    public void setDbName( String dbName ) {
        this.dbName = nonNull( dbName );
    }

    /** @return the database system */
    public DatabaseType getDriver() {
        return driver;
    }

    /** @param driver the database system */
    public void setDriver( DatabaseType driver ) {
        this.driver = driver;
    }

    /** @return the host, never null */
    public String getHost() {
        return host;
    }

    /** @param host the host */
    public void setHost( String host ) {
        this.host = nonNull( host );
    }

    /** @return the port, or the instance name of MS SQL, never null */
    public String getPort() {
        return port;
    }

    /** @param port the port, or the instance name of MS SQL */
    public void setPort( String port ) {
        this.port = nonNull( port ).trim();
    }

    /** @return the database (catalog), or the data source of ODBC, never null */
    public String getCatalog() {
        return catalog;
    }

    /** @param catalog the database (catalog) */
    public void setCatalog( String catalog ) {
        this.catalog = nonNull( catalog );
    }

    /** @return the SID of Oracle, never null */
    public String getSid() {
        return sid;
    }

    /** @param sid the SID of Oracle */
    public void setSid( String sid ) {
        this.sid = nonNull( sid );
    }

    /** @return the user, never null */
    public String getUser() {
        return user;
    }

    /** @param user the user */
    public void setUser( String user ) {
        this.user = nonNull( user );
    }

    /** @return the password in clear text */
    public String getDecodedPassword() {
        return encodedPassword == null || encodedPassword.isEmpty() ? "" : SecurityUtils.decodePassword( encodedPassword );
    }

    /** @param password the password in clear text */
    public void setDecodedPassword( char[] password ) {
        this.encodedPassword = SecurityUtils.encodePassword( password );
    }

    /** @return the encoded password */
    public String getEncodedPassword() {
        return encodedPassword;
    }

    /** @param password the encoded password */
    public void setEncodedPassword( String password ) {
        this.encodedPassword = nonNull( password );
    }

    /** @return the URL that the user entered instead of host, port and database, or null */
    public String getCustomUrl() {
        return customUrl;
    }

    /** @param customUrl the URL that replaces host, port and database; empty means none */
    public void setCustomUrl( String customUrl ) {
        this.customUrl = customUrl == null || customUrl.trim().isEmpty() ? null : customUrl.trim();
    }

    /** @return the result of the last check */
    public Status getStatus() {
        return status;
    }

    /** @param status the result of the last check */
    public void setStatus( Status status ) {
        this.status = status;
    }

    /**
     * @return the catalog for calls of the database's meta data, null if none is configured
     */
    public String getCatalogForConnection() {
        return catalog.isEmpty() ? null : catalog;
    }

    /**
     * @return the type of the database system as {@link com.inet.helpdesk.shared.util.SqlUtilities} counts it: 2 MS
     *         SQL Server, 3 Oracle, 4 MySQL or MariaDB, 0 other
     */
    public int getBackendType() {
        switch( driver ) {
            case inetdae7:
                return 2;
            case inetora:
                return 3;
            case mysql:
            case mariadb:
                return 4;
            default:
                return 0;
        }
    }

    /**
     * @return the name of the JDBC driver class of the database system
     */
    public String getDriverClassName() {
        switch( driver ) {
            case inetora:
                return "com.inet.ora.OraDriver";
            case mysql:
                return "com.mysql.cj.jdbc.Driver";
            case mariadb:
                return "org.mariadb.jdbc.Driver";
            case odbc:
                return "sun.jdbc.odbc.JdbcOdbcDriver";
            case other:
            case unknown:
                return "";
            case inetdae7:
            default:
                return "com.inet.tds.TdsDriver";
        }
    }

    /**
     * @return the JDBC URL of the connection: the custom URL if there is one, else the URL made of host, port and
     *         database
     */
    public String getUrl() {
        if( customUrl != null ) {
            return customUrl;
        }
        return createUrl( true );
    }

    /**
     * @return the JDBC URL of the server without the database, to check the server or to create the database
     */
    public String getUrlWithoutDB() {
        if( customUrl != null ) {
            return customUrl;
        }
        return createUrl( false );
    }

    private String createUrl( boolean withDatabase ) {
        switch( driver ) {
            case mysql:
            case mariadb:
                // a MariaDB session gets the SQL mode that ServerUtilities.generateConnectionProperties gives a session of
                // MySQL's driver (the program writes '' into number columns as MySQL then takes it), and an explicit 0 stays
                // the key of an AUTO_INCREMENT column, as the database updater's inserts keep it (the default values' rows 0)
                return "jdbc:" + driver.name() + "://" + host + (port.isEmpty() ? "" : ":" + port) + "/" + (withDatabase ? catalog : "")
                                + (driver == DatabaseType.mariadb ? "?sessionVariables=sql_mode='NO_BACKSLASH_ESCAPES,NO_AUTO_VALUE_ON_ZERO'" : "");
            case inetora:
                return "jdbc:inetora:" + host + (port.isEmpty() ? "" : ":" + port) + (sid.isEmpty() ? "" : ":" + sid);
            case odbc:
                return "jdbc:odbc:" + catalog;
            case other:
            case unknown:
                return "";
            case inetdae7:
            default:
                // a port that is no number names an instance of the server
                String server = port.isEmpty() ? host : port.chars().allMatch( Character::isDigit ) ? host + ":" + port : host + "\\" + port;
                return "jdbc:inetdae7:" + server + (withDatabase && !catalog.isEmpty() ? "?database=" + catalog : "");
        }
    }

    private static String nonNull( String value ) {
        return value == null ? "" : value;
    }

    @Override
    public int hashCode() {
        return Objects.hash( dbName, driver, host, port, catalog, sid, user, customUrl );
    }

    @Override
    public boolean equals( Object obj ) {
        if( this == obj ) {
            return true;
        }
        if( !(obj instanceof DatabaseConfigInfo) ) {
            return false;
        }
        DatabaseConfigInfo other = (DatabaseConfigInfo)obj;
        return Objects.equals( dbName, other.dbName ) && driver == other.driver && Objects.equals( host, other.host ) && Objects.equals( port, other.port )
                        && Objects.equals( catalog, other.catalog ) && Objects.equals( sid, other.sid ) && Objects.equals( user, other.user )
                        && Objects.equals( getDecodedPassword(), other.getDecodedPassword() ) && Objects.equals( customUrl, other.customUrl );
    }
}
