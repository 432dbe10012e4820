package com.inet.helpdesk.plugins.setupwizard.steps.database.post;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.plugins.setupwizard.steps.database.DatabaseConfigLoader;
import com.inet.helpdesk.plugins.setupwizard.steps.database.DatabaseConnectionFactory;
import com.inet.helpdesk.plugins.setupwizard.steps.database.DatabaseSetupStep;
import com.inet.setupwizard.api.SetupLogger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Update the database from a previous to the current version
 */
public class PostUpgradeSteps {

  private static Map<PostUpgradeCheck, PostUpgradeAction> upgradeSteps = new LinkedHashMap<>();

  static {
    upgradeSteps.put(versionBelow(261), new ObsoleteQueryRemover());
    upgradeSteps.put(versionBelow(273), (PostUpgradeAction)(configLoader, dbSetupStep, progress) -> {
      String fixStatement = "UPDATE tblOptionen SET GebID = null, ItiID = null";
      try (Connection connection = configLoader.getConnectionFromCurrentConfiguration();
          Statement statement = connection.createStatement()) {
        statement.executeUpdate(fixStatement);
      } catch (ClassNotFoundException e) {
        throw new SQLException(e);
      }
    });
    // after every database migration, and after the removal above: writes the current texts of tblQueries
    upgradeSteps.put(configLoader -> true, new ResetTblQueries());
  }

  private static PostUpgradeCheck versionBelow(int version) {
    return configLoader -> {
      try {
        return getCurrentRelease(configLoader) < version;
      } catch (Exception e) {
        SetupLogger.LOGGER.error(e);
        return true;
      }
    };
  }

  private static int getCurrentRelease(DatabaseConnectionFactory configLoader) throws Exception {
    Configuration current = ConfigurationManager.getInstance().getCurrent();
    DatabaseConfigLoader loader = new DatabaseConfigLoader();
    DatabaseConfigInfo configInfo = loader.loadConfig(current);
    return readRelease(configLoader, configInfo);
  }

  /**
   * read the installed version of the helpdesk from the database
   * 
   * @param factory to connect
   * @param configInfo the database configuration
   * @return the version number
   * @throws Exception if any sql operation fails or the database can not be accessed
   */
  public static int readRelease(DatabaseConnectionFactory factory, DatabaseConfigInfo configInfo) throws Exception {
    String sql = "";
    switch (configInfo.getDriver()) {
      case mysql:
      case mariadb:
        sql = "SELECT `Release` FROM tblOptionen";
        break;
      default:
        sql = "SELECT Release FROM tblOptionen";
        break;
    }
    try (Connection connection = factory.createConnection(configInfo);
        Statement statement = connection.createStatement()) {
      try (ResultSet resultSet = statement.executeQuery(sql)) {
        resultSet.next();
        return resultSet.getInt(1);
      }
    }
  }

  /**
   * runs all transformations after the upgrade of the helpdesk
   * 
   * @param configLoader the configuration to get the database connection
   * @param dbSetupStep the callback
   * @param progressStart the starting percentage for the callback
   * @param progressEnd the ending percentage for the callback
   * @throws SQLException if the alter operations did fail
   */
  public static void runUpgrades(DatabaseConnectionFactory configLoader,
                                 DatabaseSetupStep dbSetupStep,
                                 int progressStart,
                                 int progressEnd) throws SQLException {
    double progress = progressStart;
    double increment = (progressEnd - progressStart) / (double)upgradeSteps.size();
    for (Map.Entry<PostUpgradeCheck, PostUpgradeAction> entry : upgradeSteps.entrySet()) {
      if (entry.getKey().check(configLoader)) {
        entry.getValue().run(configLoader, dbSetupStep, (int)progress);
      }
      progress += increment;
    }
  }

  /**
   * checks the need of upgrade operations for a given database connection
   */
  public interface PostUpgradeCheck {

    /**
     * returns true if that upgrade should be executed
     *
     * @param configLoader The config for the database
     * @return true to execute the upgrade,<br>
     *         false to skip it.
     * @throws SQLException if any sql operation fails
     */
    boolean check(DatabaseConnectionFactory configLoader) throws SQLException;
  }

  /**
   * the upgrade
   */
  public interface PostUpgradeAction {

    /**
     * run the upgrade
     * 
     * @param connectionFactory to connect to the database
     * @param dbSetupStep the step for the callback
     * @param startProgress the start percentage for the callback
     * @throws SQLException is thrown if the upgrade failed
     */
    void run(DatabaseConnectionFactory connectionFactory, DatabaseSetupStep dbSetupStep, int startProgress)
      throws SQLException;

  }
}
