/*
 * Validates an Oracle setup for the setup wizard. It first tests the configured user's credentials
 * through the given ConnectionFactory. If that reports an error, it logs in as the system user
 * through the injected DatabaseConnectionFactory and switches the session's current schema to the
 * configured user, and succeeding there counts as a working connection. It also caps user names at
 * 30 characters, rejects servers below major version 9, and rejects user names that contain any of
 * a fixed set of path or wildcard characters.
 */
package com.inet.helpdesk.plugins.setupwizard.steps.database;

import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;
import com.inet.setupwizard.api.SetupLogger;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;

/**
 * Oracle requires CURRENT_SCHEMA changes to query with foreign users with dba role.
 */
public class OracleDatabaseValidator extends DatabaseChecker {
  /**
   * Used only for the fallback login with the system credentials; the direct test uses the factory
   * passed to testSystemConnection.
   */
  private DatabaseConnectionFactory connectionFactory;

  /**
   * create a new instance that uses the given connection factory
   */
  public OracleDatabaseValidator(DatabaseConnectionFactory connectionFactory) {
    this.connectionFactory = connectionFactory;
  }

  @Override
  public boolean testSystemConnection(ConnectionFactory factory, DatabaseConfigInfoW info) {
    String errorMessage = factory.testDBConnection(info.getUrl(),
        info.getDecodedPassword(),
        info.getUser(),
        info.getDriverClassName(),
        null);
    // A null message from testDBConnection is taken as success, so the system-user fallback runs
    // only after an error.
    if (errorMessage == null) {
      return true;
    } else {
      // Keeps driver, host, port and SID from info but swaps in the system user and password, so
      // the fallback logs in with the system account's rights.
      DatabaseConfigInfo oracleConfig = new DatabaseConfigInfo();
      oracleConfig.setDriver(info.getDriver());
      oracleConfig.setHost(info.getHost());
      oracleConfig.setPort(info.getPort());
      oracleConfig.setSid(info.getSid());
      oracleConfig.setUser(info.getSystemUser());
      oracleConfig.setDecodedPassword(info.getDecodedSystemPassword().toCharArray());
      try (Connection connection = this.connectionFactory.createConnection(oracleConfig);
          Statement statement = connection.createStatement()) {
        // Upper-cased with Locale.ROOT to match Oracle's upper-case storage of unquoted names
        // regardless of the default locale, so "helpdesk" becomes HELPDESK; with alwaysQuote
        // false, a name that is already a simple identifier is left unquoted.
        String schema = statement.enquoteIdentifier(info.getUser().toUpperCase(Locale.ROOT), false);
        statement.executeUpdate("ALTER SESSION SET CURRENT_SCHEMA = " + schema);
        return true;
      } catch (SQLException e) {
        // A failing SQL statement is logged at debug level only; a missing driver class is logged
        // as an error; both report failure.
        SetupLogger.LOGGER.debug(e);
        return false;
      } catch (ClassNotFoundException e) {
        SetupLogger.LOGGER.error(e);
        return false;
      }
    }
  }

  @Override
  public int getMaxUserNameLength() {
    return 30;
  }

  @Override
  protected String checkMajorVersion(String versionString, int majorVersion) {
    // For example, a server reporting "8.1.7" with major version 8 gets the localized outdated
    // message; null means the version is accepted.
    if (majorVersion < 9) {
      return HelpDeskSetupWizardPlugin.MSG.getMsg("database.error.outdatedOracleServer", 9, versionString);
    }
    return null;
  }

  @Override
  public String checkDatabaseName(DatabaseConfigInfo config) {
    String user = config.getUser();
    // Each forbidden character is checked against the user name, and the first one found returns
    // the fixed error text.
    for (char c : "/\\?%*.:|\"<>".toCharArray()) {
      if (user.contains(c + "")) {
        return "Forbidden characters for Database name: /\\?%*.:|\"<>";
      }
    }
    return null;
  }
}
