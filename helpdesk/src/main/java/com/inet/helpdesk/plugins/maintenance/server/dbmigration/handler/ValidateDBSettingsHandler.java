/*
 * Checks the migration target settings sent by the client and rejects invalid ones by throwing
 * ClientMessageException with a localized message. Required fields are checked per driver first.
 * Then a DatabaseConfigInfo is built by convertInput and the server is probed with test
 * connections. With action "new", neither the user nor the database may exist yet, but the system
 * login must work. With other actions, the server must be reachable while the target database does
 * not exist. On success the request id is echoed back.
 */
package com.inet.helpdesk.plugins.maintenance.server.dbmigration.handler;

import com.inet.classloader.LoaderUtils;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfo.DatabaseType;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.plugins.maintenance.HelpDeskMaintenanceServerPlugin;
import com.inet.helpdesk.plugins.maintenance.server.dbmigration.data.MigrateDbSettings;
import com.inet.helpdesk.plugins.maintenance.server.dbmigration.data.ValidateDbSettingsResponseData;
import com.inet.http.ClientMessageException;
import com.inet.maintenance.api.MaintenanceHandler;
import com.inet.plugin.ServerPluginManager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Validates the database settings for the migration
 */
public class ValidateDBSettingsHandler extends MaintenanceHandler<MigrateDbSettings, ValidateDbSettingsResponseData> {

    public String getMethodName() {
        return "maintenance_dbmigration_validatedbsettings";
    }

    /**
     * The first failed check throws, so the connection probes never run on input that broke a
     * field rule; the SQL built in the Oracle branch uses enquoteIdentifier for the user name.
     */
    @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "No user values are used for the statement")
    @Override
    public ValidateDbSettingsResponseData invoke( MigrateDbSettings input ) throws ClientMessageException {
        String driver = input.getDriver();
        String catalog = input.getCatalog();
        String useraction = input.getUseraction();
        String user = input.getUser();
        String systemuser = input.getSystemuser();
        String systempassword = input.getSystempassword();
        String password = input.getPassword();
        String host = input.getHost();
        String port = input.getPort();

        // driver is dereferenced by every later check, so a null or blank value must be rejected
        // first.
        if( driver == null || driver.trim().isEmpty()) {
            throw new ClientMessageException( HelpDeskMaintenanceServerPlugin.MSG.getMsg( "dbMigration.error.nodriver" ) );
        }
        if( host == null || host.trim().isEmpty()) {
            throw new ClientMessageException( HelpDeskMaintenanceServerPlugin.MSG.getMsg( "dbMigration.error.nohost" ) );
        }
        // Port may be empty only for mysql, inetdae7, inetora and mariadb, because convertInput
        // fills in a default for these; for example, mysql with a blank port passes here and later
        // gets 3306.
        if( ( port == null || port.trim().isEmpty()) && !(driver.equals( DatabaseType.mysql.name() ) || driver.equals( DatabaseType.inetdae7.name() ) || driver.equals( DatabaseType.inetora.name() ) || driver.equals( DatabaseType.mariadb.name() )) ) {
            //not needed if automatically found
            throw new ClientMessageException( HelpDeskMaintenanceServerPlugin.MSG.getMsg( "dbMigration.error.noport" ) );
        }
        // inetora is not in this list, so an Oracle target may leave the catalog empty.
        if( ( driver.equals( DatabaseType.mysql.name() ) || driver.equals( DatabaseType.inetdae7.name() ) || driver.equals( DatabaseType.mariadb.name() )) && ( catalog == null || catalog.trim().isEmpty() ) ) {
            //catalog is needed as database name
            throw new ClientMessageException( HelpDeskMaintenanceServerPlugin.MSG.getMsg( "dbMigration.error.nocatalog" ) );
        }
        // For mysql and mariadb a user is always required; with action "new" a system user is also
        // required and the user name may have at most 16 characters, so a 17-character name fails.
        if( driver.equals( DatabaseType.mysql.name() ) || driver.equals( DatabaseType.mariadb.name() )) {
            if( user == null || user.trim().isEmpty()) {
                throw new ClientMessageException( HelpDeskMaintenanceServerPlugin.MSG.getMsg( "dbMigration.error.nouser" ) );
            }
            if("new".equals( useraction )) {
                if( systemuser == null || systemuser.trim().isEmpty()) {
                    throw new ClientMessageException( HelpDeskMaintenanceServerPlugin.MSG.getMsg( "dbMigration.error.nosystemuser" ) );
                }
                if(user.length() > 16) {
                    throw new ClientMessageException( HelpDeskMaintenanceServerPlugin.MSG.getMsg( "dbMigration.error.usernametolong", 16 ) );
                }
            }
        }
        // For inetora with action "new", a system user is required and the user name limit is 30
        // characters.
        if( driver.equals( DatabaseType.inetora.name() )) {
            if("new".equals( useraction )) {
                if( systemuser == null || systemuser.trim().isEmpty()) {
                    throw new ClientMessageException( HelpDeskMaintenanceServerPlugin.MSG.getMsg( "dbMigration.error.nosystemuser" ) );
                }
                if(user.length() > 30) {
                    throw new ClientMessageException( HelpDeskMaintenanceServerPlugin.MSG.getMsg( "dbMigration.error.usernametolong", 30 ) );
                }
            }
        }
        // For inetdae7 with action "new", only the length limit of 128 characters is checked here.
        if( driver.equals( DatabaseType.inetdae7.name() )) {
            if("new".equals( useraction )) {
                if( user.length() > 128 ) {
                    throw new ClientMessageException( HelpDeskMaintenanceServerPlugin.MSG.getMsg( "dbMigration.error.usernametolong", 128 ) );
                }
            }
        }
        // Only a new user needs a non-empty password. Other actions except windows may connect with an empty one, but must send one.
        if( ( "new".equals( useraction ) && (password == null || password.trim().isEmpty())) || ( password == null && !"windows".equals( useraction ) ) ) {
            throw new ClientMessageException( HelpDeskMaintenanceServerPlugin.MSG.getMsg( "dbMigration.error.nopassword" ) );
        }
        // Both URLs come from the converted target, so the probes below can compare connecting
        // with and without the database part.
        DatabaseConfigInfo databaseInfo = convertInput( input );
        String urlWithDb = databaseInfo.getUrl();
        String urlWithoutDb = databaseInfo.getUrlWithoutDB();
        ConnectionFactory conFactory = ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class );
        // Each testDBConnection result is read as success when null and as an error message
        // otherwise.
        String msg;
        if( "new".equals( useraction ) ) {
            //First check if database or user exists
            msg = conFactory.testDBConnection( urlWithDb, databaseInfo.getDecodedPassword(), databaseInfo.getUser(), databaseInfo.getDriverClassName(), null );
            if( msg == null ) {
                throw new ClientMessageException( HelpDeskMaintenanceServerPlugin.MSG.getMsg( "dbMigration.error.existinguseranddatabase" ) );
            }
            // For inetdae7 and inetora, a successful login without the database means the user
            // already exists.
            if(driver.equals( DatabaseType.inetdae7.name() ) || driver.equals( DatabaseType.inetora.name() )) {
                msg = conFactory.testDBConnection( urlWithoutDb, databaseInfo.getDecodedPassword(), databaseInfo.getUser(), databaseInfo.getDriverClassName(), null );
                if( msg == null ) {
                    throw new ClientMessageException( HelpDeskMaintenanceServerPlugin.MSG.getMsg( "dbMigration.error.existinguser" ) );
                }
            }
            // The system login must work against the server; its error text is passed into the
            // message.
            msg = conFactory.testDBConnection( urlWithoutDb, systempassword, systemuser, databaseInfo.getDriverClassName(), null );
            if( msg != null ) {
                throw new ClientMessageException( HelpDeskMaintenanceServerPlugin.MSG.getMsg( "dbMigration.error.systemloginfailed", msg ) );
            }
            // Except for Oracle, a successful system login to the target database means the
            // database already exists; the check for that follows after this branch.
            if (!driver.equals( DatabaseType.inetora.name() )) {
                msg = conFactory.testDBConnection( urlWithDb, systempassword, systemuser, databaseInfo.getDriverClassName(), null );
            }
            else {
                // Oracle driver not loaded at this place, so we load it here
                try {
                    // A failure to load the driver class is ignored; a missing driver then
                    // surfaces as a SQLException from getConnection, which the catch below
                    // absorbs.
                    LoaderUtils.classForName(databaseInfo.getDriverClassName(), this);
                }
                catch (Throwable ex) {
                    // Nothing todo here
                }

                // If even connecting fails, the SQLException is treated the same as a missing
                // schema and validation passes.
                try (Connection con = DriverManager.getConnection(urlWithDb, systemuser, systempassword);
                    Statement stmt = con.createStatement()) {
                        //If switching to the schema succeeds, the schema of the user already exists
                        stmt.executeUpdate( "ALTER SESSION SET CURRENT_SCHEMA = " + stmt.enquoteIdentifier( databaseInfo.getUser(), false ) );
                        throw new ClientMessageException( HelpDeskMaintenanceServerPlugin.MSG.getMsg( "dbMigration.error.databaseexists" ) );
                    } catch (SQLException ex) {
                        //the statement failed, so the schema does not exist yet
                }
                // Oracle returns here, so the generic database-exists check below applies only to
                // the other drivers.
                return new ValidateDbSettingsResponseData(input.getRequestID());
            }
            if( msg == null ) {
                throw new ClientMessageException( HelpDeskMaintenanceServerPlugin.MSG.getMsg( "dbMigration.error.databaseexists" ) );
            }
        } else {
            // For existing or windows actions the target database must not exist yet, so a
            // successful login to it is rejected.
            msg = conFactory.testDBConnection( urlWithDb, databaseInfo.getDecodedPassword(), databaseInfo.getUser(), databaseInfo.getDriverClassName(), null );
            if( msg == null ) {
                throw new ClientMessageException( HelpDeskMaintenanceServerPlugin.MSG.getMsg( "dbMigration.error.databaseexists" ) );
            }
            // A failure whose text matches one of these three patterns is reported as a generic
            // failed login instead of the raw driver message.
            if( msg.contains( "Msg 18456" ) || msg.contains( "Access denied for user" ) || msg.contains( "ORA-01017" )) {
                throw new ClientMessageException( HelpDeskMaintenanceServerPlugin.MSG.getMsg( "dbMigration.error.loginfailed" ) );
            }
            // Any other failure is acceptable only if the same credentials reach the server
            // without the database; otherwise the driver's message goes to the client unchanged.
            msg = conFactory.testDBConnection( urlWithoutDb, databaseInfo.getDecodedPassword(), databaseInfo.getUser(), databaseInfo.getDriverClassName(), null );
            if( msg != null ) {
                throw new ClientMessageException( msg );
            }
        }
        // The reply carries only the request id from the input.
        return new ValidateDbSettingsResponseData( input.getRequestID() );
    }

    /**
     * Builds the target configuration shared with StartDbMigrationHandler. Callers must validate
     * first, because a non-windows action with a null password throws NullPointerException and an
     * unknown driver name makes valueOf throw IllegalArgumentException.
     */
    static DatabaseConfigInfo convertInput( MigrateDbSettings input ) {
        DatabaseConfigInfo result = new DatabaseConfigInfo();
        result.setCatalog( input.getCatalog() );
        // With action "windows", neither user nor password is set on the config.
        if(!"windows".equals( input.getUseraction())) {
            result.setUser( input.getUser() );
            result.setDecodedPassword( input.getPassword().toCharArray() );
        }
        String driver = input.getDriver();
        result.setDriver( DatabaseConfigInfo.DatabaseType.valueOf( driver ) );
        result.setHost( input.getHost() );
        result.setSid( input.getSid() );
        String port = input.getPort();
        // Only a null or blank port is replaced; for example, inetora with an empty port gets
        // "1521", while other drivers keep the value as given.
        if(port == null || port.trim().isEmpty()) {
            if( driver.equals( DatabaseType.mysql.name() ) || driver.equals( DatabaseType.mariadb.name() )) {
                port = "3306";
            }
            if( driver.equals( DatabaseType.inetdae7.name() )) {
                port = "1433";
            }
            if( driver.equals( DatabaseType.inetora.name() )) {
                port = "1521";
            }
        }
        result.setPort( port );
        return result;
    }

}
