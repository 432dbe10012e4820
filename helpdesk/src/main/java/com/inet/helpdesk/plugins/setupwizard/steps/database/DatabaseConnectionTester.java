/*
 * Checks a database configuration from the setup step. It tests a connection through the
 * ConnectionFactory, limits user name length, reads the server's major version and rejects catalog
 * names with forbidden characters. Where database specifics are needed this class gives neutral
 * answers, isSupported false and parseMajorVersion null, so subclasses override those.
 * getDatabaseMajorVersion opens its own JDBC connection, takes the number before the first dot and
 * hands it to parseMajorVersion.
 */
package com.inet.helpdesk.plugins.setupwizard.steps.database;

import com.inet.classloader.LoaderUtils;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.setupwizard.api.SetupLogger;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DatabaseConnectionTester
{

    public boolean isSupported(ConnectionFactory connectionFactory, DatabaseConfigInfoW databaseInfo)
    {
        // In this class no configuration is supported, and both arguments are ignored.
        return false;
    }

    public String testConnection(ConnectionFactory connectionFactory, DatabaseConfigInfo info)
    {
        String pw = info.getDecodedPassword();
        String user = info.getUser();

        // Uses the URL without the database, so server and credentials are checked before a
        // catalog exists; the string is returned exactly as testDBConnection gives it.
        return connectionFactory.testDBConnection(info.getUrlWithoutDB(), pw, user, info.getDriverClassName(), null);
    }

    public int getMaxUserNameLength()
    {
        // The limit used by isUserNameTooLong; a subclass can override it to change the check.
        return 16;
    }

    public boolean isUserNameTooLong(String userName)
    {
        if (userName == null)
        {
            throw new IllegalArgumentException("user name must not be null");
        }
        // Example: a 17-character name exceeds the default 16 and returns true, while exactly 16
        // characters passes.
        return userName.length() > getMaxUserNameLength();
    }

    public String getDatabaseMajorVersion(DatabaseConfigInfo info)
    {
        try
        {
            // Loads the driver class first; a missing class is only logged and the connection is
            // still attempted.
            LoaderUtils.classForName(info.getDriverClassName(), this);
        }
        catch (ClassNotFoundException e)
        {
            SetupLogger.LOGGER.error(e);
        }
        try (Connection dbConnection =
                DriverManager.getConnection(info.getUrlWithoutDB(), info.getUser(), info.getDecodedPassword());)
        {
            DatabaseMetaData metaData = dbConnection.getMetaData();
            String productVersion = metaData.getDatabaseProductVersion();
            if (productVersion == null)
            {
                SetupLogger.LOGGER.warn("[Database] Cannot determine database product version");
                return null;
            }
            // Example: "15.0.2000" gives firstTerm "15" and version 15, "15" with no dot returns
            // null, and "v15.0" fails the number parse.
            int firstDot = productVersion.indexOf('.');
            if (firstDot == -1)
            {
                SetupLogger.LOGGER.warn("[Database] Cannot determine database product version: " + productVersion);
                return null;
            }
            String firstTerm = productVersion.substring(0, firstDot);
            try
            {
                int version = Integer.valueOf(firstTerm);
                return parseMajorVersion(productVersion, version);
            }
            catch (NumberFormatException e)
            {
                SetupLogger.LOGGER.warn("[Database] Cannot determine database product version: " + productVersion);
                SetupLogger.LOGGER.warn(e);
            }
        }
        catch (SQLException e)
        {
            SetupLogger.LOGGER.debug("[Database] Cannot determine database product version: " + e.getMessage());
        }
        // A parse failure or SQLException is logged and ends here with null instead of reaching
        // the caller.
        return null;
    }

    /**
     * Must be overridden to parse the specific database version.
     *
     * @param productVersion the product version
     * @param version the version
     * @return the major version as string
     */
    protected String parseMajorVersion(String productVersion, int version)
    {
        // In this class every version maps to null, so getDatabaseMajorVersion returns null unless
        // a subclass overrides this.
        return null;
    }

    public String validateCatalogName(DatabaseConfigInfo info)
    {
        String catalog = info.getCatalog();
        // Example: catalog "my.db" contains '.', so the message is returned; "helpdesk" passes,
        // and null means the name is accepted.
        char[] invalidChars = "/\\?%*.:|\"<>".toCharArray();

        for (char invalidChar : invalidChars)
        {
            if (catalog.contains(invalidChar + ""))
            {
                return "Forbidden characters for database name: /\\?%*.:|\"<>";
            }
        }
        return null;
    }

}
