/*
 * Builds the source and target state descriptions for the dbupdater library and runs its
 * UpdaterCore, either to bring one database up to a structure script or to copy it into another
 * database. The three public entry points differ only in the structure supplier and target they
 * pass, and all of them end in updateorMigrateDB. That method first tries to connect to the
 * source. If that fails, it describes the source by URL and credentials instead, choosing between
 * system and account credentials. An updater failure is rethrown as SQLException, and an opened
 * source connection is closed in the finally block.
 */
package com.inet.helpdesk.data;

import com.inet.dbupdater.UpdaterCore;
import com.inet.dbupdater.UpdaterListener;
import com.inet.dbupdater.data.StateDescription;
import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.DatabaseInfosMariaDB;
import com.inet.dbupdater.databases.DatabaseInfosMsSQL;
import com.inet.dbupdater.databases.DatabaseInfosMySQL;
import com.inet.dbupdater.databases.DatabaseInfosOracle;
import com.inet.dbupdater.dbconnection.DBConnection;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfo.DatabaseType;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.DBUpdateBackdoor;
import com.inet.lib.io.SupplierWithIOException;
import com.inet.lib.json.Json;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

import java.io.File;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of {@link DBUpdateBackdoor}.
 */
public class DBUpdateComponent implements DBUpdateBackdoor {

    /**
     * Updates in place, with no target, against the default structure script, adding the given
     * plugin structures as extra sources.
     */
    @Override
    public void updateDB(DatabaseConfigInfo sourceInfo,
                         String systemUser,
                         String systemPassword,
                         UpdaterListener ulistener,
                         List<SupplierWithIOException<InputStream>> pluginStructures) throws SQLException {
        // A null target makes updateorMigrateDB build a target state that carries only the
        // structure script, so the source database itself is updated.
        updateorMigrateDBWithDefaultStructure(sourceInfo, null, systemUser, systemPassword, ulistener, pluginStructures);
    }

    /**
     * Updates in place using the structure script that the root plugin ships under
     * setup/databasestructure.xml instead of the default one.
     */
    @Override
    public void updateDB(DatabaseConfigInfo sourceInfo,
                         Class<? extends ServerPlugin> rootPlugin,
                         String systemUser,
                         String systemPassword,
                         UpdaterListener ulistener) throws SQLException {
        // The supplier opens the resource stream only when the updater asks for it. An empty list
        // is passed because updateorMigrateDB calls forEach on the plugin structures and cannot
        // take null.
        updateorMigrateDB(sourceInfo,
                          null,
                          () -> rootPlugin.getResource("setup/databasestructure.xml").openStream(),
                          systemUser,
                          systemPassword,
                          ulistener,
                          new ArrayList<>());
    }

    /**
     * Migrates the source database into the one described by targetInfo, using the default
     * structure script and the given plugin structures.
     */
    @Override
    public void migrateDB(DatabaseConfigInfo sourceInfo,
                          DatabaseConfigInfo targetInfo,
                          String systemUser,
                          String systemPassword,
                          UpdaterListener ulistener,
                          List<SupplierWithIOException<InputStream>> pluginStructures) throws SQLException {
        updateorMigrateDBWithDefaultStructure(sourceInfo, targetInfo, systemUser, systemPassword, ulistener, pluginStructures);
    }

    /**
     * Updates or migrates the database using the default structure file of the application.
     * @param sourceInfo source of the database configuration
     * @param targetInfo target of the database configuration, or null for an update in place
     * @param systemUser user that has system privilegs to setup a database. The user must have rights to create and remove databases including users.
     * @param systemPassword user password
     * @param ulistener an optional UpdateListener
     * @param pluginStructures a list of plugin structures
     * @throws SQLException if the update fails
     */
    private void updateorMigrateDBWithDefaultStructure(DatabaseConfigInfo sourceInfo,
                                                       DatabaseConfigInfo targetInfo,
                                                       String systemUser,
                                                       String systemPassword,
                                                       UpdaterListener ulistener,
                                                       List<SupplierWithIOException<InputStream>> pluginStructures) throws SQLException {
        // The default script is loaded through the class loader of this object's runtime class,
        // and the stream is opened lazily by the supplier.
        updateorMigrateDB(sourceInfo,
                          targetInfo,
                          () -> getClass().getClassLoader().getResource("cmd/installHD71.xml").openStream(),
                          systemUser,
                          systemPassword,
                          ulistener,
                          pluginStructures);
    }

    /**
     * Updates a database or converts it from one source to another.
     * @param sourceInfo source of the database configuration
     * @param targetInfo target of the database configuration, or null for an update in place
     * @param structureData database structure of the target. Must not be null.
     * @param systemUser user that has system privilegs to setup a database. The user must have rights to create and remove databases including users.
     * @param systemPassword user password
     * @param ulistener an optional UpdateListener
     * @param pluginStructures a list of plugin structures
     * @throws SQLException if the update fails
     */
    public void updateorMigrateDB(DatabaseConfigInfo sourceInfo,
                                  DatabaseConfigInfo targetInfo,
                                  SupplierWithIOException<InputStream> structureData,
                                  String systemUser,
                                  String systemPassword,
                                  UpdaterListener ulistener,
                                  List<SupplierWithIOException<InputStream>> pluginStructures) throws SQLException {
        String url = sourceInfo.getUrl();
        String user = sourceInfo.getUser();
        String pwd = sourceInfo.getDecodedPassword();
        // Null user or password become empty strings, so both the connection factory and the
        // fallback state description below get non-null credentials.
        if (user == null) {
            user = "";
        }
        if (pwd == null) {
            pwd = "";
        }
        Connection dbCon = null;
        // This outer try exists so the source connection is closed in the finally block on every
        // exit path, including the rethrow and the thrown SQLExceptions.
        try {
            StateDescription currentDB;
            // An SQLException in this block is taken to mean the source database does not exist
            // yet or is not valid, and it switches to the path that describes the database without
            // a connection.
            try {
                ConnectionFactory cf = ServerPluginManager.getInstance().getSingleInstance(ConnectionFactory.class);
                // On success the connection stays open for the rest of the method, because the
                // current state description is built on it.
                dbCon = cf.getConnection(url, pwd, user, sourceInfo.getDriverClassName(), "HDS");
                HDLogger.info("Db Update: source info " + (sourceInfo == null ? "null" : new Json().toJson(sourceInfo)));
                HDLogger.info("Db Update: target info " + (targetInfo == null ? "null" : new Json().toJson(targetInfo)));
                HDLogger.info("Db Update: got connection @ url " + url);
                // No model file is passed, so the current state is described from the live
                // connection alone.
                currentDB = createCurrentStateDescription(sourceInfo, dbCon, null);
            } catch (SQLException sql) {
                HDLogger.info("Db Update: did not get connection @ url " + url + "...doesn't exist yet or is not valid");
                String jdbcUser;
                String jdbcPassword;
                String accountUser;
                String accountPassword;
                // The system account is used only with a non-empty user and a non-null password,
                // so an empty system password still qualifies. The configured account is then
                // passed on as the account user and password.
                if (systemUser != null && !systemUser.isEmpty() && systemPassword != null) {
                    // Admin user
                    jdbcUser = systemUser;
                    jdbcPassword = systemPassword;
                    // The account user to create after database creation
                    accountUser = user;
                    accountPassword = pwd;
                } else if (DatabaseType.inetora.equals(sourceInfo.getDriver())) {
                    // For the inetora driver without system credentials there is no other route,
                    // so the original connection error is rethrown. dbCon is still null here, so
                    // the finally block closes nothing.
                    throw sql;
                } else {
                    // Try to create the database using the configured account.
                    jdbcUser = user;
                    jdbcPassword = pwd;
                    accountUser = null;
                    accountPassword = null;
                }
                // For inetora the catalog is the user name, and every other driver uses the
                // configured catalog. The same rule is applied to the target and in
                // createCurrentStateDescription.
                String catalog = DatabaseType.inetora.equals(sourceInfo.getDriver()) ? sourceInfo.getUser() : sourceInfo.getCatalogForConnection();
                // The URL without the database part is used because the database itself could not
                // be reached. The structure and model slots stay null.
                currentDB = new StateDescription(catalog, sourceInfo.getDriverClassName(),
                        jdbcUser, jdbcPassword, sourceInfo.getUrlWithoutDB(), null, null, accountUser, accountPassword);
            }
            // This check runs only after the connection attempt. Its IllegalStateException is
            // unchecked, so it escapes as is and is not wrapped in an SQLException.
            if (structureData == null) {
                throw new IllegalStateException("DB-Update: missing primary database structure script");
            }
            StateDescription targetState;
            // In an in-place update the target holds only the structure script and the plugin
            // sources, with no connection data.
            if (targetInfo == null) {
                targetState = new StateDescription(null, null, null, null, null, structureData, null, null, null);
            } else {
                String catalog = DatabaseType.inetora.equals(targetInfo.getDriver()) ? targetInfo.getUser() : targetInfo.getCatalogForConnection();
                String jdbcUser;
                String jdbcPassword;
                String accountUser;
                String accountPassword;
                // Unlike the source path, only a non-empty system user is required here. A null
                // system password becomes an empty string, and the target's own account is passed
                // on as the account to create.
                if (systemUser != null && !systemUser.isEmpty()) {
                    jdbcUser = systemUser;
                    jdbcPassword = systemPassword == null ? "" : systemPassword;
                    accountUser = targetInfo.getUser();
                    accountPassword = targetInfo.getDecodedPassword();
                } else {
                    jdbcUser = targetInfo.getUser();
                    jdbcPassword = targetInfo.getDecodedPassword();
                    accountUser = null;
                    accountPassword = null;
                }
                targetState = new StateDescription(catalog, targetInfo.getDriverClassName(),
                        jdbcUser, jdbcPassword, targetInfo.getUrlWithoutDB(), structureData, null,
                        accountUser, accountPassword);
            }
            // Each plugin structure is added as an extra source of the target state, so
            // pluginStructures must not be null.
            pluginStructures.forEach((s) -> targetState.addSourceSupplier(s));
            UpdaterCore updater = new UpdaterCore(currentDB, targetState);
            if (ulistener != null) {
                updater.addUpdaterListener(ulistener);
            }
            // Exceptions thrown by prepare or execute propagate directly. Only a false result from
            // execute goes through the failure handling below.
            updater.prepare();
            HDLogger.info("Db Update: executing");
            boolean success = updater.execute();
            HDLogger.info("Db Update: " + (success ? "success" : "FAILED"));
            // Only the first caught exception becomes the cause of the thrown SQLException, and
            // any further ones are dropped. If none was caught, a generic message is used.
            if (!success) {
                List<Exception> ex = updater.getCatchedExceptions();
                if (ex != null && !ex.isEmpty()) {
                    throw new SQLException(ex.get(0));
                } else {
                    throw new SQLException("Db Update failed");
                }
            }
        } finally {
            if (dbCon != null) {
                try {
                    // A failing close is swallowed so that it cannot replace an exception already
                    // leaving the try block.
                    dbCon.close();
                } catch (SQLException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Wraps the open source connection in a DBConnection with the config's URL and credentials,
     * and picks the dbupdater database-info class matching the driver. Drivers without a case of
     * their own get the generic DatabaseInfos. With a null modelFile, as the only caller passes,
     * the state is built from the database infos alone; otherwise the model file is added.
     */
    private StateDescription createCurrentStateDescription(DatabaseConfigInfo dbInfo, Connection dbCon, File modelFile) {
        DBConnection connectionInfo = new DBConnection(dbCon);
        DatabaseType driver = dbInfo.getDriver();
        connectionInfo.setDatabaseName(DatabaseType.inetora.equals(driver) ? dbInfo.getUser() : dbInfo.getCatalogForConnection());
        connectionInfo.setJdbcDriverClass(null);
        connectionInfo.setJdbcPassword(dbInfo.getDecodedPassword());
        connectionInfo.setJdbcUrl(dbInfo.getUrl());
        connectionInfo.setJdbcUser(dbInfo.getUser());

        DatabaseInfos dbInfos;
        switch (driver) {
            case mysql:
                dbInfos = new DatabaseInfosMySQL(connectionInfo);
                break;
            case mariadb:
                dbInfos = new DatabaseInfosMariaDB(connectionInfo);
                break;
            case inetora:
                dbInfos = new DatabaseInfosOracle(connectionInfo);
                break;
            case inetdae7:
                dbInfos = new DatabaseInfosMsSQL(connectionInfo);
                break;
            default:
                dbInfos = new DatabaseInfos(connectionInfo);
        }

        return modelFile == null ? new StateDescription(dbInfos) : new StateDescription(dbInfos, modelFile);
    }

}
